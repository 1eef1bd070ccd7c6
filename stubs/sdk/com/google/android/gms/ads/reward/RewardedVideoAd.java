// Stand-in for the Google Mobile Ads SDK's RewardedVideoAd: every load succeeds and every show is watched to the end.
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
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!loading) {
                    return;
                }
                loading = false;
                loaded = true;
                if (listener != null) {
                    listener.onRewardedVideoAdLoaded();
                }
            }
        });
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
