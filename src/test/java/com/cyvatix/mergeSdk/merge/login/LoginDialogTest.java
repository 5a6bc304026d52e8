/*
 * Exercises the emergency account dialog that init shows when the SDK bundle has game_emergency
 * set, and the saved-account list behind it. The first test checks that SDK calls made while
 * signed out are refused, that empty or wrong credentials leave the dialog open, and that a
 * successful sign-in is saved and offered again after logout. The second test checks how SDKTools
 * orders stored accounts and drops repeats.
 */
package com.cyvatix.mergeSdk.merge.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;

import com.cyvatix.mergeSdk.merge.MergeSdkCore;
import com.cyvatix.mergeSdk.merge.SDKTools;
import com.cyvatix.mergeSdk.merge.param.PayParams;
import com.cyvatix.mergeSdk.merge.param.UserExtraData;
import com.pritario.h5game.MainActivity;
import com.pritario.h5game.TestApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest extends TestApp {

    @Test
    public void emergencyLoginRefusesEmptyFieldsAndWrongPasswordThenSavesAndOffersTheAccount() throws Exception {
        server = TestApp.startServer();
        MainActivity activity = TestApp.launchWithoutGrants();
        MergeSdkCore core = MergeSdkCore.getInstance();
        // Set between launch and grant, because init runs only once the permissions are allowed.
        core.getSdkBundle().putBoolean("game_emergency", true);
        TestApp.grant(activity);
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog);
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();

        core.logout2();
        core.pay2(new PayParams(new JSONObject("{\"price\":6,\"ratio\":10}")), true);
        core.submitExtraData2(new UserExtraData(new JSONObject()));
        // logout2, pay2 and submitExtraData2 are each refused with -40 while nobody is signed in,
        // giving three identical lines.
        assertEquals(3, TestApp.logs("H5Game").stream().filter("onResult: -40 用户未登录"::equals).count());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("账号和密码不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog.userView.setText("player");
        dialog.pwdView.setText("wrong");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> TestApp.logged("onResult: -60 msg:账号或密码错误"));

        core.login2();
        dialog.pwdView.setText("secret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A loaded game page marks the sign-in as finished.
        TestApp.waitFor(() -> TestApp.pageUrl(activity) != null);
        core.logout2();
        TestApp.waitFor(() -> TestApp.logged("onLogout") && dialog.isShowing());
        // After logout the dialog returns, and the account just used is the first suggestion in
        // the user field.
        assertEquals("player", dialog.userView.getAdapter().getItem(0));
    }

    @Test
    public void savedAccountsAreNewestFirstWithoutRepeats() {
        Context context = RuntimeEnvironment.getApplication();
        // a is saved twice with different passwords, so the later entry replaces the earlier one
        // and moves to the front: a:3, then b:2.
        for (String account : new String[] {"a:1", "b:2", "a:3"}) {
            String[] userPwd = account.split(":");
            // Each round passes the list read back from preferences, so every update starts from
            // what was persisted.
            SDKTools.update_loginList(context, SDKTools.getLoginListFromSharePreferences(context, false),
                    userPwd[0], userPwd[1], false);
        }
        ArrayList<LoginInfo> saved = SDKTools.getLoginListFromSharePreferences(context, false);
        assertEquals(2, saved.size());
        assertEquals("a3", saved.get(0).getUser() + saved.get(0).getPwd());
        assertEquals("b2", saved.get(1).getUser() + saved.get(1).getPwd());
    }
}
