package com.store.billing.service;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the store's billing service, to bind under Robolectric. It has no purchase screen
 * and sells nothing: it answers unpaid, and owns only what a test's own call gives it.
 */
public final class StandInStore extends InAppBillingService.Stub {

    private static final int OK = 0, ERROR = 6, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    /** SKU to { purchase data, signature, token }. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    /** A test's own call: the store lists this signed purchase as owned. */
    public synchronized void addOwned(final String purchaseData, final String signature) throws JSONException {
        final JSONObject json = new JSONObject(purchaseData);
        owned.put(json.getString("productId"), new String[]{ purchaseData, signature,
                json.optString("token", json.optString("purchaseToken")) });
    }

    @Override
    public Bundle getSkuDetails(final int apiVersion, final String packageName, final String type, final Bundle skusBundle) {
        final ArrayList<String> details = new ArrayList<String>();
        // Every requested SKU gets an entry, including unknown ones, and each entry has only its
        // productId. The store's answer leaves out unknown SKUs and adds price and title.
        for (final String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            details.add("{\"productId\":" + JSONObject.quote(sku) + "}");
        }
        final Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(final int apiVersion, final String packageName, final String sku, final String type, final String developerPayload) {
        return response(owned.containsKey(sku) ? ITEM_ALREADY_OWNED : ERROR);
    }

    @Override
    public synchronized Bundle getPurchases(final int apiVersion, final String packageName, final String type, final String continuationToken) {
        // The type and the continuation token are ignored, so every owned item comes in one page
        // with no INAPP_CONTINUATION_TOKEN, while the store splits long lists.
        final Bundle bundle = response(OK);
        final ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (final String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(final int apiVersion, final String packageName, final String purchaseToken) {
        for (final Iterator<String[]> it = owned.values().iterator(); it.hasNext(); ) {
            if (it.next()[2].equals(purchaseToken)) {
                it.remove();
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    private static Bundle response(final int code) {
        final Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
