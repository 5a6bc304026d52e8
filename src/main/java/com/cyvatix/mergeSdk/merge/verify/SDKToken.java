/*
 * Parses the merge server's login reply. Success needs state.code equal to 1 and a data object,
 * and only then are the user fields filled; otherwise they stay empty. errorMsg takes state.msg
 * whenever a state object exists, even on success. It keeps the default network-error text only
 * for a null, unparsable or state-less reply.
 */
package com.cyvatix.mergeSdk.merge.verify;

import org.json.JSONObject;

// 合并服务器返回的登录验证结果
public class SDKToken {
    private boolean suc = false;
    private String errorMsg = "网络错误";
    private String userID = "";
    private String sdkUserID = "";
    private String sdkUsername = "";
    private String token = "";
    private String extension = "";

    public SDKToken(String result) {
        try {
            JSONObject root = new JSONObject(result);
            JSONObject state = root.getJSONObject("state");
            errorMsg = state.optString("msg");
            JSONObject data = root.optJSONObject("data");
            // A missing code defaults to 0 and counts as a failure; code 1 with no data object is
            // still a failure.
            if (state.optInt("code", 0) == 1 && data != null) {
                suc = true;
                userID = data.optString("userID");
                sdkUserID = data.optString("sdkUserID");
                sdkUsername = data.optString("sdkUserName");
                token = data.optString("token");
                extension = data.optString("extension");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isSuc() {
        return suc;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getUserID() {
        return userID;
    }

    public String getSdkUserID() {
        return sdkUserID;
    }

    public String getSdkUsername() {
        return sdkUsername;
    }

    public String getToken() {
        return token;
    }

    public String getExtension() {
        return extension;
    }
}
