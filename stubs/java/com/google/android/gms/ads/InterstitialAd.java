package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;

/**
 * STAND-IN for the ads library's interstitial. It serves no ad: a load reports loaded on the main
 * thread, and showing reports opened and then, on the main thread, closed.
 */
public final class InterstitialAd {

    private final Handler mainHandler;
    private AdListener listener = null;
    private boolean loaded = false;

    public InterstitialAd(final Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * The unit id is dropped here, while the ads library keeps it for loading.
     */
    public void setAdUnitId(final String adUnitId) {}

    public void setAdListener(final AdListener listener) {
        this.listener = listener;
    }

    /**
     * A load never fails here: onAdFailedToLoad is never called, while the library calls it when
     * no ad is served.
     */
    public void loadAd(final AdRequest request) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) listener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        if (listener != null) listener.onAdOpened();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdClosed();
            }
        });
    }
}
