/*
 * Stand-in for Google's Mobile Ads SDK, the client of an ad service that is not rebuilt here:
 * an ad request, which carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
