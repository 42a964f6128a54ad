package com.welrovex.chaos.plugin.stub;

import android.app.Activity;
import android.os.Bundle;

import com.welrovex.chaos.app.proxy.AppManager;
import com.welrovex.chaos.os.StubIntents;

/**
 * Stand-in activity of a stub process: the plugin's activity replaces it at launch. It only runs
 * itself when that swap did not happen; it then registers its token and closes.
 */
public class ActivityStub extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StubIntents.StubInfo stubInfo = StubIntents.parseStubInfo(getIntent());
        if (stubInfo != null) {
            AppManager.getInstance().handleStubActivityCreate(stubInfo, this);
        }
        finish();
    }

    public static class P0 extends ActivityStub {
    }

    public static class P1 extends ActivityStub {
    }

    public static class P2 extends ActivityStub {
    }

    // landscape slots
    public static class PL0 extends ActivityStub {
    }

    public static class PL1 extends ActivityStub {
    }

    public static class PL2 extends ActivityStub {
    }
}
