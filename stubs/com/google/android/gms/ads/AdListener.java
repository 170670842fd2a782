/*
 * Stand-in for Google's Mobile Ads SDK, the client of an ad service that is not rebuilt here:
 * the callbacks that an AdView reports to.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
