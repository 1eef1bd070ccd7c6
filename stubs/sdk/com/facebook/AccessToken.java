// Stand-in for the Facebook SDK's AccessToken: nobody is signed in through Facebook.
package com.facebook;

public class AccessToken {

    private AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
