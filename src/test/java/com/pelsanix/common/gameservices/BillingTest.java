/*
 * Tests billing end to end against StandInStore. It covers the remove-ads button with and without
 * a network, purchase results checked by signature, owned purchases read from the store and kept
 * in a file across a reset, consumable purchases, and SignatureVerifier directly. Signatures are
 * made with a generated RSA key pair and verified with its public half, which is given to Billing
 * instead of the app's resource key.
 */
package com.pelsanix.common.gameservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.View;

import com.pelsanix.AppTestBase;
import com.pelsanix.Flat_Waves_Live_Wallpaper.R;
import com.pelsanix.settings.Settings;
import com.pelsanix.wallpaper.SettingsActivity;
import com.store.billing.service.StandInStore;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class BillingTest extends AppTestBase {

    /**
     * Both pairs are created together on the first sign call and kept for the class. keys signs
     * valid data; otherKeys makes well-formed signatures from the wrong key.
     */
    private static KeyPair keys, otherKeys;

    private static KeyPair keyPair() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private static String sign(final KeyPair keyPair, final String data) throws Exception {
        // publicKey reads keys, so each test calls sign before publicKey.
        if (keys == null) {
            keys = keyPair();
            otherKeys = keyPair();
        }
        final Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign((keyPair == null ? keys : keyPair).getPrivate());
        signature.update(data.getBytes("UTF-8"));
        // NO_WRAP leaves line breaks out of the base64 text.
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    private static String publicKey() {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    private static String purchase(final String sku, final String token) {
        // Builds the purchase JSON; purchase("no_ads", "token-1") gives
        // {"productId":"no_ads","purchaseState":0,"purchaseToken":"token-1"}.
        return "{\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}";
    }

    private static void purchaseResult(final SettingsActivity activity, final String data, final String signature) {
        // Calls the activity's onActivityResult directly, with request code 10034, RESULT_OK, and
        // the data and signature as extras.
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult",
                ClassParameter.from(int.class, 10034), ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature)));
    }

    @Test
    public void removeAdsShowsTheNetworkDialogOrAsksTheStoreAndAdsStayOn() throws Exception {
        bindStore();
        final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the remove-ads click shows the network error dialog instead of
        // asking the store.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        final SettingsActivity activity = openSettings();
        final View removeAds = header(activity).findViewWithTag(Settings.tagKey);

        removeAds.performClick();
        final android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.common_google_play_services_network_error_title), shadowOf(dialog).getMessage().toString());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        removeAds.performClick();
        settle();
        // With the network back, no new alert appears. Since no purchase result arrives, the
        // button and the ad thread both stay.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        assertTrue(ReflectionHelpers.<Thread>getField(activity, "adThread").isAlive());
    }

    @Test
    public void verifiedPurchaseResultRemovesTheAdsAndAnUnverifiedOneChangesNothing() throws Exception {
        final String data = purchase("no_ads", "token-1");
        final String signature = sign(null, data);
        final SettingsActivity activity = openSettings();
        final View removeAds = header(activity).findViewWithTag(Settings.tagKey);
        final Thread adThread = ReflectionHelpers.getField(activity, "adThread");
        // The screen's Billing is replaced by one built with the test public key and the screen's
        // own purchases array, so its purchase callbacks still reach the screen.
        ReflectionHelpers.setField(activity, "billing",
                new Billing(activity, publicKey(), ReflectionHelpers.<Purchase[]>getField(activity, "purchases")));

        // A signature from the other key, and the right signature over data with a changed token,
        // are both rejected.
        purchaseResult(activity, data, sign(otherKeys, data));
        purchaseResult(activity, data.replace("token-1", "token-2"), signature);
        settle();
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        assertTrue(adThread.isAlive());

        // Only the matching pair hides the button, clears adThread and ends the thread within 2 s.
        purchaseResult(activity, data, signature);
        settle();
        assertEquals(View.GONE, removeAds.getVisibility());
        assertNull(ReflectionHelpers.getField(activity, "adThread"));
        adThread.join(2000L);
        assertFalse(adThread.isAlive());
    }

    @Test
    public void purchaseFromTheStoresListIsKeptInThePurchasesFile() throws Exception {
        final String data = purchase("no_ads", "token-1");
        bindStore().addOwned(data, sign(null, data));
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] result = { false };
        final Billing billing = new Billing(activity, publicKey(), new Purchase[]{ new Purchase("no_ads", false, r -> result[0] = r) });
        // connect reads the store's owned list, whose one verified no_ads entry sets result
        // through the purchase's callback.
        billing.connect();
        settle();
        assertTrue(result[0]);

        // A new process: a new Billing reads the purchase from the file, and the settings screen runs no ads.
        newProcess();
        assertTrue(new Billing(activity, publicKey(), new Purchase[0]).isPurchased("no_ads"));
        newProcess();
        // After a second reset, the settings screen starts with no ad thread and with the button
        // gone.
        final SettingsActivity settings = openSettings();
        assertNull(ReflectionHelpers.getField(settings, "adThread"));
        assertEquals(View.GONE, header(settings).findViewWithTag(Settings.tagKey).getVisibility());
    }

    @Test
    public void consumableIsConsumedThroughTheStoreAndCanBeBoughtAgain() throws Exception {
        final String data = purchase("coins", "token-7");
        final StandInStore store = bindStore();
        store.addOwned(data, sign(null, data));
        final CountDownLatch consumed = new CountDownLatch(1);
        final Billing billing = new Billing(Robolectric.buildActivity(Activity.class).setup().get(), publicKey(),
                new Purchase[]{ new Purchase("coins", true, r -> { if (r) consumed.countDown(); }) });
        billing.connect();
        settle();

        // The latch waits up to 5 s for the callback to report true.
        assertTrue(consumed.await(5L, TimeUnit.SECONDS));
        assertFalse(billing.isPurchased("coins"));
        // The store's list, queried with API version 3 for inapp items, no longer holds the
        // purchase.
        assertTrue(store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void signatureVerifierAcceptsOnlyTheKeysSignatureOnTheSameData() throws Exception {
        final String data = purchase("no_ads", "token-1");
        final String signature = sign(null, data);
        assertTrue(SignatureVerifier.verify(publicKey(), data, signature));
        // A trailing space changes the signed bytes.
        assertFalse(SignatureVerifier.verify(publicKey(), data + " ", signature));
        assertFalse(SignatureVerifier.verify(publicKey(), data, sign(otherKeys, data)));
        // An empty key, data or signature fails before any decoding.
        assertFalse(SignatureVerifier.verify("", data, signature));
        assertFalse(SignatureVerifier.verify(publicKey(), "", signature));
        assertFalse(SignatureVerifier.verify(publicKey(), data, ""));
        // The app's resource key did not make this signature.
        assertFalse(SignatureVerifier.verify(app.getString(R.string.billing_key), data, signature));
        assertFalse(SignatureVerifier.verify("AAAA", data, signature));
        // Text that is not base64 makes decode throw, and verify turns that into false.
        assertFalse(SignatureVerifier.verify(publicKey(), data, "%%not base64%%"));
    }
}
