// Stand-in for the ad SDK's AdRequest (see README): it carries nothing, as no ad is ever fetched.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        /**
         * The id is dropped here, unlike the SDK's builder, which keeps it to serve test ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
