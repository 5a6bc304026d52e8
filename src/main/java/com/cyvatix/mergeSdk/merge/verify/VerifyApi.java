/*
 * Form-encoded HTTP POST client for the merge server. Each action is posted to MERGE_SERVER_URL
 * plus "/" plus the action name, with appID and channelID from MergeSdkCore placed ahead of the
 * caller's fields. The init, verify, login and order calls block the calling thread. The role and
 * report calls run on AsyncTask's thread pool, and their replies are dropped. Any failure is
 * logged and yields null, which SDKToken turns into a failed token.
 */
package com.cyvatix.mergeSdk.merge.verify;

import android.os.AsyncTask;

import com.cyvatix.mergeSdk.merge.MergeSdkCore;
import com.cyvatix.mergeSdk.merge.log.LogUtil;
import com.cyvatix.mergeSdk.merge.param.OrderParams;
import com.cyvatix.mergeSdk.merge.param.UserExtraData;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

// 与合并服务器的通讯,服务器地址为SDK配置中的MERGE_SERVER_URL
public class VerifyApi {

    public static String requestInit() {
        return post("init", Collections.<String, String>emptyMap());
    }

    public static SDKToken verifyToken(String token) {
        return new SDKToken(post("verify", Collections.singletonMap("token", token)));
    }

    public static SDKToken loginWithAccount(String account) {
        // An unparsable account string still sends a login request, just without the user and pwd
        // fields.
        Map<String, String> params = new HashMap<>();
        try {
            JSONObject jo = new JSONObject(account);
            params.put("user", jo.optString("user"));
            params.put("pwd", jo.optString("pwd"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new SDKToken(post("login", params));
    }

    public static String requestOrder(OrderParams data) {
        return post("order", data.getParams());
    }

    public static void submitExtraData(UserExtraData data) {
        postAsync("role", data.getParams());
    }

    public static void report(String roleId) {
        postAsync("report", Collections.singletonMap("roleID", roleId));
    }

    private static void postAsync(final String action, final Map<String, String> params) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                post(action, params);
            }
        });
    }

    private static String post(String action, Map<String, String> params) {
        MergeSdkCore core = MergeSdkCore.getInstance();
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder("appID=" + encode(core.getAppId()) + "&channelID="
                    + encode(core.getChannel()));
            for (Map.Entry<String, String> entry : params.entrySet()) {
                body.append('&').append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            }
            // If MERGE_SERVER_URL is absent, the text "null/action" is not a valid URL, so the
            // request fails into the catch and returns null.
            URL url = new URL(core.getSdkParams().getString("MERGE_SERVER_URL") + "/" + action);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // setDoOutput turns the HttpURLConnection request from GET into POST.
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // A status of 400 or above makes getInputStream throw, so error replies also come back
            // as null.
            try (InputStream in = conn.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // body; an empty body yields "".
                String result = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
                LogUtil.d(action + " result:" + result);
                return result;
            }
        } catch (Exception e) {
            LogUtil.e(action + " failed:" + e);
            return null;
        } finally {
            // Runs on both success and failure, after the reply has been read.
            if (conn != null) conn.disconnect();
        }
    }

    private static String encode(String value) throws Exception {
        // Null values become empty strings, e.g. a null serverID is sent as "serverID=".
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
