// Stand-in for AndroidX WorkManager's WorkerParameters (served only as an AAR): what WorkManager
// hands a worker it creates.
package androidx.work;

public final class WorkerParameters {
    final Data inputData;

    WorkerParameters(Data inputData) { this.inputData = inputData; }
}
