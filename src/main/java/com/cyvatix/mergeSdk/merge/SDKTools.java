/*
 * Static helpers over one private SharedPreferences file and the app's manifest meta-data. A
 * device UUID is generated on the first call and then read back from that file on later calls.
 * Saved login accounts are kept as two separate JSON arrays of user/pwd objects, one for phone
 * logins and one for the rest. update_loginList rewrites an array with the given account first and
 * drops any older entry for the same user. getLoginListFromSharePreferences reads the array back
 * in that stored order.
 */
package com.cyvatix.mergeSdk.merge;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvatix.mergeSdk.merge.login.LoginInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.UUID;

public class SDKTools {
    private static final String PREFS_NAME = "merge_sdk";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // 设备唯一标识,首次生成后保存
    public static String creatUUID(Context context) {
        String uuid = getStringKeyForValue(context, "uuid");
        // A missing key reads back as the empty string, so an empty value means no UUID has been
        // stored yet.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            setSharePreferences(context, "uuid", uuid);
        }
        return uuid;
    }

    public static String getMetaData(Context context, String key) {
        Object value = SdkConfigHelper.getInstance().getMetaBundle(context).get(key);
        // An absent key gives null; non-string meta-data such as a number comes back through
        // toString.
        return value == null ? null : value.toString();
    }

    public static String getStringKeyForValue(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void setSharePreferences(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    private static String loginListKey(boolean phone) {
        return phone ? "phone_login_list" : "login_list";
    }

    // 已保存的账号,最近登录的在前
    public static ArrayList<LoginInfo> getLoginListFromSharePreferences(Context context, boolean phone) {
        ArrayList<LoginInfo> list = new ArrayList<>();
        try {
            // An absent list reads as "[]", so a fresh install yields an empty list rather than an
            // exception.
            JSONArray array = new JSONArray(prefs(context).getString(loginListKey(phone), "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject jo = array.getJSONObject(i);
                list.add(new LoginInfo(jo.getString("user"), jo.getString("pwd")));
            }
        } catch (JSONException e) {
            // A malformed entry stops parsing here, but the entries already read before it stay in
            // the returned list.
            e.printStackTrace();
        }
        return list;
    }

    public static void update_loginList(Context context, ArrayList<LoginInfo> list, String user, String pwd,
            boolean phone) {
        JSONArray array = new JSONArray();
        try {
            // The new account goes first, followed by the earlier accounts in their old order
            // minus any with the same user; e.g. stored [b, a] updated with a becomes [a, b].
            array.put(new JSONObject().put("user", user).put("pwd", pwd));
            for (LoginInfo info : list) {
                if (!info.getUser().equals(user)) {
                    array.put(new JSONObject().put("user", info.getUser()).put("pwd", info.getPwd()));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs(context).edit().putString(loginListKey(phone), array.toString()).apply();
    }
}
