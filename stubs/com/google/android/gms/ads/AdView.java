/* Stand-in for the Google Mobile Ads SDK, which is not served here: see MobileAds.java. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/** A plain grey strip of the ad size that "loads" on the next main-loop turn. */
public class AdView extends View {
    private AdListener listener;
    private AdSize adSize;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdUnitId(String adUnitId) {}

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        setMinimumHeight(Math.round(adSize.heightDp * getResources().getDisplayMetrics().density));
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        post(() -> {
            if (destroyed || listener == null) return;
            if (adSize == null) listener.onAdFailedToLoad(new LoadAdError("The ad size must be set before loadAd."));
            else listener.onAdLoaded();
        });
    }

    public void pause() {}

    public void resume() {}

    public void destroy() {
        destroyed = true;
    }
}
