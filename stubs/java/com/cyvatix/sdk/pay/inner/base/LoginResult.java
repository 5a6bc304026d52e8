// Stand-in: sign-in result of the company's account and pay SDK (see CyvaTixPaySDK).
package com.cyvatix.sdk.pay.inner.base;

public class LoginResult {
    private final String userName;
    private final String token;

    public LoginResult(String userName, String token) {
        this.userName = userName;
        this.token = token;
    }

    public String getUserName() {
        return userName;
    }

    public String getToken() {
        return token;
    }
}
