/*
 * Drives MainActivity under Robolectric against a MergeServer on port 18701. A test calls
 * startServer first, which clears the SDK and EventBus singletons, then launches the app. launch
 * grants the permissions before the activity is built, launchWithoutGrants leaves the request
 * pending until grant answers it, and launchSignedIn also waits for the game page. waitFor runs
 * the main looper while background work finishes, and logged and logs read back what the app wrote
 * to the log.
 */
package com.pritario.h5game;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyvatix.mergeSdk.merge.MergeSdkCore;
import com.cyvatix.mergeSdk.merge.plugin.PluginManager;
import com.cyvatix.mergeSdk.server.MergeServer;
import com.cyvatix.sdk.pay.CyvaTixPaySDK;
import com.pritario.h5game.x5WebView.X5WebView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

// Runs the app as a user would: the merge server stand-in on the port of the SDK settings, then MainActivity.
// Test classes extend it so that the server they start is stopped after each test.
public abstract class TestApp {
    protected MergeServer server;

    @After
    public void stopServer() {
        // A test that never sets server leaves it null.
        if (server != null) server.stop();
    }

    /**
     * The controller of the latest launch; it is static so tests can drive its lifecycle, as
     * RestTest does with pause.
     */
    static ActivityController<MainActivity> controller;
    /**
     * These are the permissions that launch grants, and the exact list the app is expected to
     * request.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    // A fresh app process: no SDK singletons, no EventBus subscribers, cache off.
    public static MergeServer startServer(String... conf) throws Exception {
        // Each of these classes keeps its singleton in a static field named instance, and setting
        // it to null drops the state an earlier test left there.
        for (Class<?> c : new Class<?>[] {MergeSdkCore.class, PluginManager.class, CyvaTixPaySDK.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // Clearing EventBus's default instance drops the subscribers that earlier activities
        // registered.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // Caching off is the state that ShellTest's cache test starts from.
        X5WebView.closeCache = true;
        return serve(conf);
    }

    public static MergeServer serve(String... conf) throws Exception {
        Properties properties = new Properties();
        // Defaults that conf entries such as appID=999 override.
        properties.setProperty("appID", "1001");
        properties.setProperty("appKey", "pritario-h5-key");
        properties.setProperty("accounts", "player:secret,guest:guest");
        for (String entry : conf) {
            // The split is at the first = only, so a value may itself contain =.
            String[] kv = entry.split("=", 2);
            properties.setProperty(kv[0], kv[1]);
        }
        return new MergeServer(properties).start(18701);
    }

    public static MainActivity launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        return launchWithoutGrants();
    }

    public static MainActivity launchWithoutGrants() {
        // setup drives create, start and resume; with the permissions missing, the activity asks
        // for them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    // The user allows the permissions that the app asked for; init starts only then.
    public static void grant(MainActivity activity) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Answers the last permission request with its own request code and both permissions
        // granted, as the system would.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }

    public static MainActivity launchSignedIn() {
        MainActivity activity = launch();
        waitFor(() -> pageUrl(activity) != null);
        return activity;
    }

    public static void waitFor(BooleanSupplier condition) {
        // Ten seconds of wall clock at most, then the test fails with timed out.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Advancing the looper clock by 100 ms runs posted and delayed main-thread tasks, and
            // the sleep lets background threads such as HTTP calls progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static WebView webView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The first content child is the X5WebView, and getView returns the platform WebView that
        // Robolectric can shadow.
        return (WebView) ((X5WebView) content.getChildAt(0)).getView();
    }

    public static String pageUrl(MainActivity activity) {
        // Null until a page has been loaded, which the tests use as the sign-in signal.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    // The app's own report of each IListener call.
    public static boolean logged(String message) {
        return logs("H5Game").contains(message);
    }

    public static List<String> logs(String tag) {
        // Only the message text of each entry for the tag is kept.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }
}
