package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;

/**
 * STAND-IN for the ads library's interstitial, with the short member names the shipped library
 * had. It serves no ad: a load reports loaded on the main thread, and showing reports opened and
 * then, on the main thread, closed.
 */
public final class InterstitialAd {

    private final Handler mainHandler;
    private AdListener listener = null;
    private boolean loaded = false;

    public InterstitialAd(final Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    /** Sets the ad unit id. */
    public void a(final String adUnitId) {}

    public void a(final AdListener listener) {
        this.listener = listener;
    }

    /** Loads an ad. */
    public void a(final AdRequest request) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) listener.a();
            }
        });
    }

    /** Whether an ad is loaded. */
    public boolean a() {
        return loaded;
    }

    /** Shows the loaded ad. */
    public void b() {
        if (!loaded) return;
        loaded = false;
        if (listener != null) listener.b();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.c();
            }
        });
    }
}
