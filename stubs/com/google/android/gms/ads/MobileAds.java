/*
 * Stand-in for Google's Mobile Ads SDK, the client of an ad service that is not rebuilt here:
 * initialization has nothing to set up.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
