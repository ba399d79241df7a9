package com.google.android.gms.ads;

/**
 * STAND-IN for the ads library's request, with the short member names the shipped library had.
 * No ad service is rebuilt: the request carries nothing.
 */
public final class AdRequest {

    private AdRequest() {}

    public static final class Builder {

        /** Adds a test device. */
        public Builder b(final String device) {
            return this;
        }

        /** Builds the request. */
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
