/*
 * Settings screen with a live preview and header on the left and a swappable content pane on the
 * right. It also runs interstitial ads that the "no_ads" purchase can turn off. onCreate builds
 * the layout, then refreshBilling decides whether an AdThread exists. onResume starts that thread
 * once, and it polls every second while the activity is resumed. A successful purchase interrupts
 * the thread and hides the remove-ads view. Dialogs registered through getDialogs are dismissed on
 * destroy and through the task handed to the ad code.
 */
package com.pelsanix.wallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelsanix.Flat_Waves_Live_Wallpaper.R;
import com.pelsanix.ads.InterstitialAds;
import com.pelsanix.common.gameservices.Billing;
import com.pelsanix.common.gameservices.Purchase;
import com.pelsanix.gl.PreviewView;
import com.pelsanix.settings.Settings;

import java.util.ArrayList;
import java.util.Collection;

public final class SettingsActivity extends Activity {

    /**
     * Background loop that checks once per second whether to show an ad, reading the activity's
     * resumed flag and Settings.
     */
    private class AdThread extends Thread {

        private boolean started = false;
        private long lastShownTime = 0L;

        @Override
        public void run() {
            started = true;
            try {
                // Stamping the start time makes the first ad wait at least 30 s after the thread
                // starts rather than comparing against zero.
                lastShownTime = System.currentTimeMillis();
                while (!isDestroyed()) {
                    if (resumed && Settings.shouldShowAds()) {
                        final long currentTime = System.currentTimeMillis();
                        // Settings.checkChangeThreshold gets whether more than 30000 ms passed and
                        // makes the final call; e.g. last shown at 0 and now 31000 passes true.
                        // Only a true result moves the timestamp and shows an ad.
                        if (Settings.checkChangeThreshold(currentTime - lastShownTime > 30000L)) {
                            lastShownTime = currentTime;
                            InterstitialAds.show(
                                    SettingsActivity.this,
                                    R.string.settings_ad,
                                    dismissDialogsTask,
                                    resetAdTimerTask
                            );
                        }
                    }
                    // An interrupt from onDestroy or the purchase listener throws here, is caught
                    // below and ends the thread.
                    Thread.sleep(1000L);
                }
            } catch (final Throwable e) {
                // ignore
            }
        }

        /**
         * Set inside run, so together with isAlive it lets onResume start the thread at most once,
         * since a Thread cannot be restarted.
         */
        boolean isStarted() { return started; }

        /**
         * Pushes the next ad at least 30 s forward and resets the change count kept by Settings.
         */
        void resetAdTimer() {
            lastShownTime = System.currentTimeMillis();
            Settings.resetChangeCount();
        }

    }

    /**
     * Filled by other code through getDialogs; dismissDialogs closes and clears them together.
     */
    private final Collection<Dialog> dialogs = new ArrayList<>();
    /**
     * Shared weight-1 params, so each child of a two-child layout with weight sum 2 takes half the
     * space; update reuses them for new content.
     */
    private final LinearLayout.LayoutParams childLayoutParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            1.0f
    );
    private AdThread adThread = null;
    private PreviewView previewView = null;
    private LinearLayout rootLayout = null;
    private boolean resumed = false;
    private Billing billing = null;

    /**
     * The only purchase handed to Billing.
     */
    private final Purchase[] purchases = new Purchase[] {
            new Purchase("no_ads", false, new Purchase.Listener() {
                @Override
                public void onResult(final boolean result) {
                    if (result) {
                        if (adThread != null) {
                            adThread.interrupt();
                            adThread = null;
                        }
                        // post queues the visibility change on the UI thread through the layout's
                        // handler.
                        rootLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                final View removeAds = rootLayout.findViewWithTag(Settings.tagKey);
                                if (removeAds != null) removeAds.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            })
    };

    private final Runnable dismissDialogsTask = new Runnable() {
        @Override
        public void run() {
            dismissDialogs();
        }
    };

    private final Runnable resetAdTimerTask = new Runnable() {
        @Override
        public void run() {
            if (adThread != null) {
                adThread.resetAdTimer();
            }
        }
    };

    /**
     * Replaces the last child of rootLayout, which starts as the empty content pane, with the
     * given view at the same half width.
     */
    public void update(final View view) {
        rootLayout.removeViewAt(rootLayout.getChildCount() - 1);
        rootLayout.addView(view, childLayoutParams);
    }

    public Collection<Dialog> getDialogs() {
        return dialogs;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Settings.addActivity(this);

        final View headerLayout = Settings.createHeaderView(this);
        final FrameLayout contentLayout = new FrameLayout(this);

        previewView = new PreviewView(this);

        final LinearLayout previewLayout = new LinearLayout(this);
        previewLayout.setOrientation(LinearLayout.VERTICAL);

        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setWeightSum(2.0f);

        previewLayout.addView(previewView, childLayoutParams);
        previewLayout.addView(headerLayout, childLayoutParams);

        rootLayout.addView(previewLayout, childLayoutParams);
        rootLayout.addView(contentLayout, childLayoutParams);

        setContentView(rootLayout);

        // Runs after setContentView so findViewWithTag can search the built view tree.
        refreshBilling();

    }

    private void refreshBilling() {
        boolean disableAds = false;
        final String billingKey = getString(R.string.billing_key);
        // With an empty key no Billing is created, so ads stay enabled.
        if (!billingKey.isEmpty()) {
            if (billing == null) {
                billing = new Billing(this, billingKey, purchases);
            }
        }
        if (billing != null) {
            billing.connect();
            disableAds = billing.isPurchased("no_ads");
        }
        if (!disableAds) {
            if (adThread == null) {
                adThread = new AdThread();
            }
            // Only the remove-ads swatch is tagged Settings.tagKey; the buy-PRO swatch takes its
            // place when a setting is paid, and then there is none.
            final View removeAds = rootLayout.findViewWithTag(Settings.tagKey);
            if (removeAds != null) removeAds.setVisibility(View.VISIBLE);
        } else {
            // A null thread means onResume never starts ads.
            adThread = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        previewView.setActive(true);
        // A finished thread has started set, so it is never started again.
        if (adThread != null && !adThread.isAlive() && !adThread.isStarted()) {
            adThread.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        previewView.setActive(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Settings.removeActivity(this);
        dismissDialogs();
        // The interrupt breaks the one-second sleep right away instead of waiting for the next
        // isDestroyed check.
        if (adThread != null && adThread.isAlive()) {
            adThread.interrupt();
        }
        if (billing != null) {
            billing.disconnect();
            billing = null;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result lets Billing finish a purchase flow it launched.
        if (billing != null) {
            billing.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void dismissDialogs() {
        for (final Dialog dialog : dialogs) {
            dialog.dismiss();
        }
        // Clearing after dismissing stops the same dialogs from being dismissed again on a later
        // call.
        dialogs.clear();
    }

    public boolean hasBillingKey() {
        final String billingKey = getString(R.string.billing_key);
        return !billingKey.isEmpty();
    }

    /**
     * Needs a non-null billing, which exists only when hasBillingKey is true.
     */
    public void purchaseNoAds() {
        billing.launchPurchaseFlow("no_ads");
    }

}
