/*
 * Flat string map of order fields, filled by setters and posted as the form body of the server's
 * order request through getParams. Numeric setters store decimal strings. money and total are
 * first rounded to a whole number of units.
 */
package com.cyvatix.mergeSdk.merge.param;

import java.util.HashMap;
import java.util.Map;

// 向合并服务器下单的参数,金额单位为分
public class OrderParams {
    private final Map<String, String> params = new HashMap<>();

    public Map<String, String> getParams() {
        // Returns the live map rather than a copy, so a caller's changes reach the request.
        return params;
    }

    public void setIsClientPay(String isClientPay) {
        // A null value is stored as null here and later sent by VerifyApi as an empty string.
        params.put("isClientPay", isClientPay);
    }

    public void setUid(int uid) {
        params.put("uid", String.valueOf(uid));
    }

    public void setNums(int nums) {
        params.put("nums", String.valueOf(nums));
    }

    public void setMoney(float money) {
        // Math.round on a float: 599.5 becomes "600" and 599.4 becomes "599".
        params.put("money", String.valueOf(Math.round(money)));
    }

    public void setTotal(float total) {
        params.put("total", String.valueOf(Math.round(total)));
    }

    public void setGameOrder(String gameOrder) {
        params.put("gameOrder", gameOrder);
    }

    public void setProductID(String productID) {
        params.put("productID", productID);
    }

    public void setProductName(String productName) {
        params.put("productName", productName);
    }

    public void setRoleID(String roleID) {
        params.put("roleID", roleID);
    }

    public void setRoleName(String roleName) {
        params.put("roleName", roleName);
    }

    public void setRoleLevel(int roleLevel) {
        params.put("roleLevel", String.valueOf(roleLevel));
    }

    public void setServerID(String serverID) {
        params.put("serverID", serverID);
    }

    public void setServerName(String serverName) {
        params.put("serverName", serverName);
    }

    public void setNotifyUrl(String notifyUrl) {
        params.put("notifyUrl", notifyUrl);
    }

    public void setExtension(String extension) {
        params.put("extension", extension);
    }
}
