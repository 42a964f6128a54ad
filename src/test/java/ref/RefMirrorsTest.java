package ref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Binder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import ref.android.app.ActivityTaskManager;
import ref.android.app.ActivityThread;
import ref.android.app.ActivityThreadRef;
import ref.android.app.IActivityManager;
import ref.android.app.NewIntentPerformer;
import ref.android.content.IntentRef;
import ref.android.content.pm.ApplicationInfoN;
import ref.android.content.pm.ParceledListSliceRef;
import ref.android.os.ServiceManagerRef;
import ref.android.util.Singleton;
import ref.mirror.android.internal.StyleableRef;

/** The mirrors bind to android-all 15 and act on live framework objects (plain Application: no app start needed). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RefMirrorsTest {

    @Test
    public void activityThreadFieldsReadAndWrite() {
        Object at = ActivityThreadRef.currentActivityThread.invoke();
        assertNotNull(at);
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, ActivityThreadRef.mInitialApplication.get(at));
        ActivityThread.mInitialApplication.set(at, null);
        assertNull(ActivityThreadRef.mInitialApplication.get(at));
        ActivityThread.mInitialApplication.set(at, app);
        assertSame(app, ActivityThreadRef.mInitialApplication.get(at));
        assertNotNull(ActivityThread.mH.get(at));
        assertEquals(159, (int) ActivityThread.H.EXECUTE_TRANSACTION.get());
    }

    @Test
    public void membersMissingOnThisPlatformStayNull() {
        assertNull(ActivityThread.H.LAUNCH_ACTIVITY);
        assertNull(ActivityThread.performNewIntents);
        assertNull(NewIntentPerformer.performNewIntents);
        assertNull(ApplicationInfoN.deviceEncryptedDataDir);
        assertNull(IActivityManager.ProviderHolder.TYPE);
        assertNull(IActivityManager.ProviderHolder.info);
    }

    @Test
    public void overloadPickedByDeclaredParams() {
        Intent intent = new Intent();
        Binder binder = new Binder();
        IntentRef.putExtra.invoke(intent, "b", binder);
        assertSame(binder, intent.getExtras().getBinder("b"));
        assertSame(binder, IntentRef.getIBinderExtra.invoke(intent, "b"));
        assertSame(binder, IntentRef.mExtras.get(intent).getBinder("b"));
    }

    @Test
    public void constructorAndMethodOfParceledListSlice() {
        List<String> data = Arrays.asList("a", "b");
        Object slice = ParceledListSliceRef.ctor.newInstance(data);
        assertEquals(data, ParceledListSliceRef.getList.invoke(slice));
    }

    @Test
    public void styleableIdsReadAsTheSplashDoes() {
        assertTrue(Arrays.equals(com.android.internal.R.styleable.Window, StyleableRef.Window.get()));
        TypedArray a = RuntimeEnvironment.getApplication().obtainStyledAttributes(
                android.R.style.Theme_NoTitleBar_Fullscreen, StyleableRef.Window.get());
        assertTrue(a.getBoolean(StyleableRef.Window_windowFullscreen.get(), false));
        a.recycle();
    }

    @Test
    public void singletonAndServiceManagerMirrors() {
        android.util.Singleton<?> singleton = (android.util.Singleton<?>) ActivityTaskManager.IActivityTaskManagerSingleton.get();
        Object old = Singleton.mInstance.get(singleton);
        Binder marker = new Binder();
        Singleton.mInstance.set(singleton, marker);
        assertSame(marker, singleton.get());
        Singleton.mInstance.set(singleton, old);
        assertNotNull(ServiceManagerRef.checkService.invoke(Context.WINDOW_SERVICE));
        assertNotNull(ServiceManagerRef.sCache.get());
    }
}
