// Stand-in for the Google Mobile Ads MediaView (play-services-ads is not in this build: the ad
// service it talks to cannot be reached here). The placeholder ads have no media, so it stays empty.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
