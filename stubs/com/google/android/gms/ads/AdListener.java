// Stand-in for Google Mobile Ads (not served here): the called members only; no ad is ever loaded.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
