// Stand-in for the Facebook SDK's Profile: nobody is signed in through Facebook.
package com.facebook;

public class Profile {

    private Profile() {
    }

    public static Profile getCurrentProfile() {
        return null;
    }
}
