// Stand-in for the Google Mobile Ads UnifiedNativeAdView (play-services-ads is not in this build: the
// ad service it talks to cannot be reached here). It keeps the asset views registered with it; the
// placeholder ads have no media or click-through to wire up.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class UnifiedNativeAdView extends FrameLayout {
    private View mHeadline, mBody, mCallToAction, mIcon, mStarRating, mAdvertiser;

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(UnifiedNativeAd ad) { }
    public void setMediaView(MediaView v) { }
    public void setHeadlineView(View v) { mHeadline = v; }
    public void setBodyView(View v) { mBody = v; }
    public void setCallToActionView(View v) { mCallToAction = v; }
    public void setIconView(View v) { mIcon = v; }
    public void setStarRatingView(View v) { mStarRating = v; }
    public void setAdvertiserView(View v) { mAdvertiser = v; }

    public View getHeadlineView() { return mHeadline; }
    public View getBodyView() { return mBody; }
    public View getCallToActionView() { return mCallToAction; }
    public View getIconView() { return mIcon; }
    public View getStarRatingView() { return mStarRating; }
    public View getAdvertiserView() { return mAdvertiser; }
}
