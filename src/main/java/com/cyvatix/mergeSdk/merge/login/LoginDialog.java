/*
 * Account and password login dialog. Each show() reloads the saved non-phone accounts and offers
 * their names as autocomplete suggestions. It also pre-fills the most recent account when the user
 * field is empty, and picking a suggestion fills in that account's password. The login button's
 * handler is attached after super.show(), so a click runs login() instead of the default dismiss,
 * and empty input keeps the dialog open. Valid input is packed as JSON and handed to
 * MergeSdkCore's SdkTokenLoginTask.
 */
package com.cyvatix.mergeSdk.merge.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyvatix.mergeSdk.merge.MergeSdkCore;
import com.cyvatix.mergeSdk.merge.SDKTools;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

// 紧急登录:账号密码登录,提供已保存的账号
public class LoginDialog extends AlertDialog {
    final AutoCompleteTextView userView;
    final EditText pwdView;
    private ArrayList<LoginInfo> saved = new ArrayList<>();

    public LoginDialog(Activity activity) {
        super(activity);
        setTitle("账号登录");
        setCancelable(false);
        userView = new AutoCompleteTextView(activity);
        userView.setHint("账号");
        // Suggestions appear after a single typed character.
        userView.setThreshold(1);
        userView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                fillPassword(parent.getItemAtPosition(position).toString());
            }
        });
        pwdView = new EditText(activity);
        pwdView.setHint("密码");
        pwdView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(userView);
        layout.addView(pwdView);
        setView(layout);
        // A null listener only makes the button exist; its real click handler is set in show().
        setButton(BUTTON_POSITIVE, "登录", (OnClickListener) null);
    }

    private void fillPassword(String user) {
        for (LoginInfo info : saved) {
            // The loop keeps scanning after a match, so with duplicate users the last match's
            // password wins.
            if (info.getUser().equals(user)) pwdView.setText(info.getPwd());
        }
    }

    @Override
    public void show() {
        saved = SDKTools.getLoginListFromSharePreferences(getContext(), false);
        ArrayList<String> users = new ArrayList<>();
        for (LoginInfo info : saved) users.add(info.getUser());
        userView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, users));
        if (!saved.isEmpty() && TextUtils.isEmpty(userView.getText())) {
            // The false argument sets the text without filtering, so no suggestion popup opens on
            // show.
            userView.setText(saved.get(0).getUser(), false);
            pwdView.setText(saved.get(0).getPwd());
        }
        super.show();
        // getButton returns the button only after super.show() has built the views; this handler
        // replaces the default one, so the dialog no longer dismisses itself on click.
        getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // Only the user name is trimmed; the password is sent exactly as typed.
        String user = userView.getText().toString().trim();
        String pwd = pwdView.getText().toString();
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pwd)) {
            Toast.makeText(getContext(), "账号和密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            String account = new JSONObject().put("user", user).put("pwd", pwd).toString();
            // Dismissed before the task starts, so the dialog is already gone while the request is
            // running.
            dismiss();
            MergeSdkCore.getInstance().new SdkTokenLoginTask().execute(account);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
