/*
 * Covers signing in again after logout, sign-in by a named method, account switching, and the
 * sign-in paths chosen by channelId. The userId in the page URL shows which sign-in happened: 1001
 * first, then 1002 and 1003. The channel tests set channelId by reflection between launch and
 * grant, so init, which waits for the permissions, sees the changed channel.
 */
package com.pritario.h5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvatix.mergeSdk.merge.MergeSdkCore;
import com.cyvatix.mergeSdk.merge.channel.ChannelLoginHelper;
import com.cyvatix.mergeSdk.merge.param.PayParams;
import com.cyvatix.sdk.pay.CyvaTixPaySDK;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends TestApp {
    @Test
    public void logoutSignsInAgainAndSwitchAccountChangesTheUser() throws Exception {
        server = TestApp.startServer();
        MainActivity activity = TestApp.launchSignedIn();
        MergeSdkCore core = MergeSdkCore.getInstance();
        core.logout2();
        // The app signs in again on onLogout: run the main looper only up to that report, while it is signed out.
        while (!TestApp.logged("onLogout")) shadowOf(Looper.getMainLooper()).runOneTask();
        // A second logout in that window finds nobody signed in and is refused with -40.
        core.logout2();
        assertTrue(TestApp.logged("onResult: -40 用户未登录"));
        // The chosen method is recorded in the MergeSDK log and leads to a new user, 1002.
        core.loginWith("phone");
        TestApp.waitFor(() -> TestApp.pageUrl(activity).contains("userId=1002"));
        assertTrue(TestApp.logs("MergeSDK").contains("login with phone"));
        core.switchAccount();
        TestApp.waitFor(() -> TestApp.pageUrl(activity).contains("userId=1003"));
    }

    @Test
    public void channel15QuickLoginSignsInTheAccountOfTheInitAnswer() throws Exception {
        // With isCheckAccountPwd, the init answer carries the account guest:guest, which channel
        // 15 signs in with directly.
        server = TestApp.startServer("isCheckAccountPwd=1", "user=guest", "pwd=guest");
        MainActivity activity = TestApp.launchWithoutGrants();
        ReflectionHelpers.setField(MergeSdkCore.getInstance(), "channelId", "15");
        TestApp.grant(activity);
        TestApp.waitFor(() -> TestApp.pageUrl(activity) != null);
        assertEquals("guest", server.received("login").get("user"));
        // No verify request, because the quick login does not go through the channel login.
        assertNull(server.received("verify"));
    }

    @Test
    public void aFailedChannel15QuickLoginFallsBackToTheChannelLogin() throws Exception {
        // pwd=changed does not match guest's password in the server's accounts, so the quick login
        // fails and the page loads through the channel login instead.
        server = TestApp.startServer("isCheckAccountPwd=1", "user=guest", "pwd=changed");
        MainActivity activity = TestApp.launchWithoutGrants();
        ReflectionHelpers.setField(MergeSdkCore.getInstance(), "channelId", "15");
        TestApp.grant(activity);
        TestApp.waitFor(() -> TestApp.pageUrl(activity) != null);
        assertEquals("changed", server.received("login").get("pwd"));
    }

    @Test
    public void anotherChannelSentToChannel2SignsInThroughTheChannelHelper() throws Exception {
        // The server sends channel 7 to channel 2, whose sign-in puts ChannelLoginHelper in the
        // pay SDK's listener field.
        server = TestApp.startServer("sdkChannelID=2");
        MainActivity activity = TestApp.launchWithoutGrants();
        ReflectionHelpers.setField(MergeSdkCore.getInstance(), "channelId", "7");
        TestApp.grant(activity);
        TestApp.waitFor(() -> TestApp.pageUrl(activity) != null);
        assertTrue(ReflectionHelpers.getField(CyvaTixPaySDK.getInstance(), "listener") instanceof ChannelLoginHelper);
        MergeSdkCore.getInstance().pay2(new PayParams(new JSONObject("{\"productID\":\"3\",\"price\":6,\"ratio\":1}")), true);
        // A pay on that path still ends unpaid with -30.
        TestApp.waitFor(() -> TestApp.logged("onResult: -30 支付未完成:"));
    }
}
