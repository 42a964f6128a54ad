/*
 * Chooses one shared TaskExecutor when the class loads and runs each submitted Runnable on an
 * Executor made for that call. If the Android Build class loads and reports a nonzero SDK level,
 * the instance is the subclass whose executors post to the main looper's Handler; otherwise
 * execute hands work to a cached thread pool.
 */
package app.executor;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskExecutor {

    private static final TaskExecutor sInstance = createInstance();

    private static TaskExecutor createInstance() {
        // 在 Android 上使用主线程执行器
        try {
            Class.forName("android.os.Build");
            if (Build.VERSION.SDK_INT != 0) {
                return new MainThreadTaskExecutor();
            }
        } catch (ClassNotFoundException e) {
        }
        return new TaskExecutor();
    }

    public static TaskExecutor getInstance() {
        DebugLog.log(sInstance.getClass().toString());
        return sInstance;
    }

    public Executor createExecutor() {
        return Executors.newCachedThreadPool();
    }

    /**
     * createExecutor is called once per submission, so a subclass override alone decides where the
     * runnable runs.
     */
    public void execute(Runnable runnable) {
        Executor executor = createExecutor();
        executor.execute(runnable);
    }

    static class MainThreadTaskExecutor extends TaskExecutor {
        @Override
        public Executor createExecutor() {
            return new HandlerExecutor();
        }

        static class HandlerExecutor implements Executor {
            private final Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void execute(Runnable runnable) {
                handler.post(runnable);
            }
        }
    }
}
