package com.google.android.gms.ads;

/**
 * STAND-IN for the ads library's request. No ad service is rebuilt: the request carries nothing.
 */
public final class AdRequest {

    private AdRequest() {}

    public static final class Builder {

        /**
         * The test device is ignored here, while the ads library records it.
         */
        public Builder addTestDevice(final String device) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
