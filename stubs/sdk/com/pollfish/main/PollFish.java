// Stand-in for the Pollfish SDK: a survey never becomes available, so none is shown.
package com.pollfish.main;

import android.content.Context;

import com.pollfish.constants.UserProperties;

/**
 * isPollfishPresent is fixed at false, and initWith and the builder arguments are ignored.
 */
public class PollFish {

    public static void initWith(Context context, Params params) {
    }

    public static boolean isPollfishPresent() {
        return false;
    }

    public static void show() {
    }

    public static void hide() {
    }

    public static class Params {

        private Params() {
        }
    }

    public static class ParamsBuilder {

        public ParamsBuilder(String apiKey) {
        }

        public ParamsBuilder userProperties(UserProperties userProperties) {
            return this;
        }

        public ParamsBuilder customMode(boolean customMode) {
            return this;
        }

        public Params build() {
            return new Params();
        }
    }
}
