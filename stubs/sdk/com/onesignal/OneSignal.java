// Stand-in for the OneSignal 3.x SDK: push start-up does nothing.
package com.onesignal;

import android.content.Context;

/**
 * Builder options are ignored, and init starts nothing, unlike OneSignal's real init.
 */
public class OneSignal {

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public enum OSInFocusDisplayOption {
        Notification
    }

    public static class Builder {

        private Builder() {
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        public void init() {
        }
    }
}
