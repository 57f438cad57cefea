// Stand-in for the Google Mobile Ads AdLoader (play-services-ads is not in this build: the ad
// service it talks to cannot be reached here). Each requested ad is a local placeholder, handed to
// the native-ad listener on the main looper; isLoading() stays true until the last one is handed over.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener mNativeListener;
    private int mPending;

    AdLoader(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener) {
        mNativeListener = nativeListener;
    }

    public boolean isLoading() {
        return mPending > 0;
    }

    public void loadAds(AdRequest request, int count) {
        mPending += count;
        for (int i = 0; i < count; i++) {
            mMain.post(() -> {
                mPending--;
                mNativeListener.onUnifiedNativeAdLoaded(new PlaceholderAd());
            });
        }
    }

    public static class Builder {
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener mNativeListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            mNativeListener = listener;
            return this;
        }

        /** A placeholder ad never fails, so the listener is not kept. */
        public Builder withAdListener(AdListener listener) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(mNativeListener);
        }
    }

    /** Text assets only: no icon, rating or advertiser. */
    private static class PlaceholderAd extends UnifiedNativeAd {
        @Override
        public String getHeadline() {
            return "Ad";
        }

        @Override
        public String getBody() {
            return "Sponsored";
        }

        @Override
        public String getCallToAction() {
            return "Open";
        }

        @Override
        public NativeAd.Image getIcon() {
            return null;
        }

        @Override
        public Double getStarRating() {
            return null;
        }

        @Override
        public String getAdvertiser() {
            return null;
        }
    }
}
