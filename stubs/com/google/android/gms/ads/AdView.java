// Stand-in for Google Mobile Ads (not served here): the called members only; no ad is ever loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

// An empty banner view: a load request is taken and stays pending, as nothing can be fetched.
public class AdView extends View {
    private boolean loading;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * The listener is dropped, so neither callback ever fires.
     */
    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest adRequest) {
        loading = true;
    }

    public boolean isLoading() {
        return loading;
    }
}
