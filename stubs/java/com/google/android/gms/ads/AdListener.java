package com.google.android.gms.ads;

/**
 * STAND-IN for the ads library's listener.
 */
public abstract class AdListener {

    public void onAdLoaded() {}

    public void onAdOpened() {}

    public void onAdClosed() {}

    public void onAdFailedToLoad(final int errorCode) {}
}
