// Stand-in for the Google Mobile Ads SDK's RewardedVideoAd: every load succeeds (unless a test sets failLoadsWith) and every show is watched to the end.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loading;
    private boolean loaded;

    /** Set by a test to an AdRequest error code (3, no fill): every load then fails a second later, as with no ad to serve. */
    public static int failLoadsWith;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * The load is reported later on the main thread, as a network load would be.
     */
    public void loadAd(String adUnitId, AdRequest adRequest) {
        if (loading) {
            return;
        }
        loading = true;
        final int error = failLoadsWith;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!loading) {
                    return;
                }
                loading = false;
                loaded = error == 0;
                if (listener != null && error != 0) {
                    listener.onRewardedVideoAdFailedToLoad(error);
                } else if (listener != null) {
                    listener.onRewardedVideoAdLoaded();
                }
            }
        }, error == 0 ? 0 : 1000);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Reports, after the caller returns, a video that plays through and is closed. A destroy from
     * one of the callbacks stops the ones after it.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRewardedVideoAdOpened();
                }
                if (listener != null) {
                    listener.onRewardedVideoStarted();
                }
                if (listener != null) {
                    listener.onRewardedVideoCompleted();
                }
                if (listener != null) {
                    listener.onRewarded(new RewardItem());
                }
                if (listener != null) {
                    listener.onRewardedVideoAdClosed();
                }
            }
        });
    }

    public void pause(Context context) {
    }

    public void resume(Context context) {
    }

    public void destroy(Context context) {
        listener = null;
        loading = false;
        loaded = false;
    }
}
