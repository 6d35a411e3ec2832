// Stand-in for AndroidX WorkManager's Worker (served only as an AAR): synchronous work that
// WorkManager runs off the main thread.
package androidx.work;

import android.content.Context;

public abstract class Worker {
    private final Context context;
    private final WorkerParameters params;

    public Worker(Context context, WorkerParameters params) {
        this.context = context.getApplicationContext();
        this.params = params;
    }

    public final Context getApplicationContext() { return context; }

    public final Data getInputData() { return params.inputData; }

    public abstract Result doWork();

    public static final class Result {
        private Result() {}

        public static Result success() { return new Result(); }

        @Override public String toString() { return "SUCCESS"; }
    }
}
