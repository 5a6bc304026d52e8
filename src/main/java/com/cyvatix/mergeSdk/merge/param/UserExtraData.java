/*
 * Role data held as a string map. The constructor copies every top-level key of the page's JSON
 * with its value in string form, and the setters add userID and userName. The whole map is posted
 * to the server as-is. The getters pick out the fields that plgUser forwards to the payment SDK,
 * and absent keys come back as null.
 */
package com.cyvatix.mergeSdk.merge.param;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// 角色数据(创建角色、进入游戏、升级等),由游戏页面以JSON传入
public class UserExtraData {
    private final Map<String, String> params = new HashMap<>();

    public UserExtraData(JSONObject jo) {
        for (Iterator<String> keys = jo.keys(); keys.hasNext(); ) {
            String key = keys.next();
            params.put(key, jo.optString(key));
        }
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setUserID(String userID) {
        params.put("userID", userID);
    }

    public void setUserName(String userName) {
        params.put("userName", userName);
    }

    public String getServerID() {
        return params.get("serverID");
    }

    public String getServerName() {
        return params.get("serverName");
    }

    public String getRoleID() {
        return params.get("roleID");
    }

    public String getRoleName() {
        return params.get("roleName");
    }

    public String getRoleLevel() {
        return params.get("roleLevel");
    }
}
