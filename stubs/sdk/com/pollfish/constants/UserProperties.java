// Stand-in for the Pollfish SDK's UserProperties: holds nothing, as no survey is ever offered.
package com.pollfish.constants;

public class UserProperties {

    public UserProperties setGender(String gender) {
        return this;
    }

    public UserProperties setFacebookId(String facebookId) {
        return this;
    }
}
