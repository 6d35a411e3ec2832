// Stand-in for AndroidX WorkManager (served only as an AAR): enqueue creates the request's worker
// and runs it at once on a background thread, one request after another.
package androidx.work;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WorkManager {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Context context;

    private WorkManager(Context context) { this.context = context.getApplicationContext(); }

    public static WorkManager getInstance(Context context) { return new WorkManager(context); }

    public void enqueue(OneTimeWorkRequest request) {
        executor.execute(() -> {
            try {
                Worker worker = request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                        .newInstance(context, new WorkerParameters(request.inputData));
                Log.i("WorkManager", request.workerClass.getSimpleName() + ": " + worker.doWork());
            } catch (ReflectiveOperationException | RuntimeException e) {
                Log.e("WorkManager", request.workerClass.getSimpleName() + " failed", e);
            }
        });
    }
}
