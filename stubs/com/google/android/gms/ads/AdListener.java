// Stand-in for the Google Mobile Ads AdListener (play-services-ads is not in this build: the ad
// service it talks to cannot be reached here).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
