package com.store.billing.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * STAND-IN for the store's billing service interface, with just the calls that Billing makes.
 * Its Stub serves callers in the same process only, as the stand-in store does.
 */
public interface InAppBillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** RESPONSE_CODE 0 with a BUY_INTENT to start, or an error code; 7 means already owned. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements InAppBillingService {

        private static final String DESCRIPTOR = "com.store.billing.service.InAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static InAppBillingService asInterface(final IBinder binder) {
            // A binder from another process gives null here, while AIDL's generated asInterface
            // wraps it in a proxy.
            return binder == null ? null : (InAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
