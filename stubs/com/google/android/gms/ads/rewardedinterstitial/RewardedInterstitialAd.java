/* Stand-in for the Google Mobile Ads SDK, which is not served here: see MobileAds.java. */
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;

/** Loads on the next main-loop turn; shown once, it pays one reward and is then dismissed. */
public class RewardedInterstitialAd {
    private FullScreenContentCallback callback;
    private boolean shown;

    public static void load(
            Context context,
            String adUnitId,
            AdRequest request,
            RewardedInterstitialAdLoadCallback loadCallback
    ) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new RewardedInterstitialAd()));
    }

    /** The data goes with Google's callback to the site, which this stand-in does not make. */
    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {}

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        boolean again = shown;
        shown = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (again) {
                if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError("The ad has already been shown."));
                return;
            }
            rewardListener.onUserEarnedReward(new RewardItem());
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
