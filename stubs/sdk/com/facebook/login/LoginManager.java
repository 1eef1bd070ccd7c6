// Stand-in for the Facebook SDK's LoginManager: there is no Facebook sign-in to end.
package com.facebook.login;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
    }
}
