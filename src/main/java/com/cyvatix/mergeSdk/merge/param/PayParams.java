/*
 * Payment request read from the game page's JSON. Missing keys never throw: strings default to
 * empty and numbers to 0, except buyNum, which defaults to 1. Every field is fixed at construction
 * except orderID and extension, the only two with setters.
 */
package com.cyvatix.mergeSdk.merge.param;

import org.json.JSONObject;

public class PayParams {
    private final String productID;
    private final String productName;
    /**
     * Per-unit price; plgPay multiplies it by buyNum to get the amount sent to the payment SDK.
     */
    private final int price;
    private final int buyNum;
    private final int ratio;
    private final String serverID;
    private final String serverName;
    private final String roleID;
    private final String roleName;
    private final int roleLevel;
    private final String payNotifyUrl;
    private String orderID;
    private String extension;

    // 游戏页面传来的支付参数
    public PayParams(JSONObject jo) {
        productID = jo.optString("productID");
        productName = jo.optString("productName");
        // Read as an int, so a JSON value such as 6.5 is truncated to 6 by optInt.
        price = jo.optInt("price");
        // With no buyNum in the JSON, the charged amount is 1 * price.
        buyNum = jo.optInt("buyNum", 1);
        ratio = jo.optInt("ratio");
        serverID = jo.optString("serverID");
        serverName = jo.optString("serverName");
        roleID = jo.optString("roleID");
        roleName = jo.optString("roleName");
        roleLevel = jo.optInt("roleLevel");
        payNotifyUrl = jo.optString("payNotifyUrl");
        orderID = jo.optString("orderID");
        extension = jo.optString("extension");
    }

    public String getProductID() {
        return productID;
    }

    public String getProductName() {
        return productName;
    }

    public int getPrice() {
        return price;
    }

    public int getBuyNum() {
        return buyNum;
    }

    public int getRatio() {
        return ratio;
    }

    public String getServerID() {
        return serverID;
    }

    public String getServerName() {
        return serverName;
    }

    public String getRoleID() {
        return roleID;
    }

    public String getRoleName() {
        return roleName;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public String getPayNotifyUrl() {
        return payNotifyUrl;
    }

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
