package com.welrovex.chaosapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovex.chaos.os.StubIntents;
import com.welrovex.stubs.AdServer;
import com.welrovex.stubs.HostPlatformProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app's launcher activity, or -Dstart.activity, under
 * Robolectric with the stand-in host platform app, ad server and cloned app, prints the visible
 * texts, the host provider's calls and the activities started, and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestDevice.installHostPlatform();
        TestDevice.installClonedApp();
        AdServer adServer = TestDevice.startAdServer();
        Intent intent;
        String name = System.getProperty("start.activity");
        if (name == null || name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> infos = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
            name = infos.get(0).activityInfo.name;
        }
        intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("starting: " + name);
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        View root = activity.getWindow().getDecorView();
        String shown = "";
        ShadowActivity.PermissionsRequest answered = null;
        // runs the main looper and its clock for up to 10 s while the screen's own threads go on;
        // permissions it asks for are granted as a user would
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ShadowActivity.PermissionsRequest asked = TestDevice.grantNewest(activity, answered);
            if (asked != answered) {
                answered = asked;
                System.out.println("permission asked: " + Arrays.toString(asked.requestedPermissions) + " -> granted");
            }
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            if (!texts.toString().equals(shown)) {
                shown = texts.toString();
                System.out.println("screen: " + shown);
            }
        }
        System.out.println("host provider asked: " + HostPlatformProvider.calls);
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("activity started: " + (next.getComponent() != null ? next.getComponent() : next.getAction()));
            StubIntents.StubInfo stub = StubIntents.parseStubInfo(next);
            if (stub != null && stub.componentName != null) {
                System.out.println("  in the virtual space: " + stub.componentName);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
        adServer.stop();
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
