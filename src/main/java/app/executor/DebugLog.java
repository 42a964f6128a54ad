package app.executor;

import android.util.Log;

public class DebugLog {

    public static void log(String message) {
        Log.d("TaskExecutor", message);
    }
}
