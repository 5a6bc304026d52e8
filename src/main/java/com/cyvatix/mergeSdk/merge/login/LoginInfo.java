/*
 * Immutable user and password pair used for the saved-account lists in SDKTools and the login
 * dialog.
 */
package com.cyvatix.mergeSdk.merge.login;

public class LoginInfo {
    private final String user;
    private final String pwd;

    public LoginInfo(String user, String pwd) {
        this.user = user;
        this.pwd = pwd;
    }

    public String getUser() {
        return user;
    }

    public String getPwd() {
        return pwd;
    }
}
