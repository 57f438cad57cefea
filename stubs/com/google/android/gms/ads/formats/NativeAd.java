// Stand-in for the Google Mobile Ads NativeAd (play-services-ads is not in this build: the ad service
// it talks to cannot be reached here). Only its Image asset type is used.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
