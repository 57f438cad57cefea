// Stand-in for the Google Mobile Ads AdRequest (play-services-ads is not in this build: the ad
// service it talks to cannot be reached here).
package com.google.android.gms.ads;

public class AdRequest {
    AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
