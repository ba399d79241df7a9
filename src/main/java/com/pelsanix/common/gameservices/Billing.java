/*
 * Connects to the store's in-app billing service, mirrors products into a static SKU-to-Purchase
 * map, and runs purchase and consume flows against that map. connect() binds the service, and once
 * bound restorePurchases() merges the caller's products with the encrypted local copy, refreshes
 * details and ownership from the store, saves, and notifies listeners of owned items.
 * launchPurchaseFlow() opens the store UI, and its answer must be routed back through
 * onActivityResult(), which checks the signed data and passes the outcome to the matching
 * Purchase. The map is static, so every instance shares it and it outlives any one of them.
 */
package com.pelsanix.common.gameservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pelsanix.Flat_Waves_Live_Wallpaper.R;
import com.store.billing.service.InAppBillingService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Billing
{
	
    private static final class BillingException extends Exception
    {
    	private static final long serialVersionUID = -4463058626913286893L;

		BillingException(Throwable cause) { super(cause); }
		
    	BillingException(String message) { super(message); }
    }
    
	/**
	 * Keyed by SKU; every lookup, merge and save goes through this one map, and entries are only
	 * added or merged, never removed.
	 */
	private static final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();
	
	private final Activity activity;
    private final Purchase[] products;
	/**
	 * Set for good by disconnect(); a late onServiceConnected then ignores the binder, and
	 * connect() throws.
	 */
	private boolean disposed = false;
	/**
	 * Null until the bind completes and again after a disconnect; isReady() refuses work while it
	 * is null.
	 */
	private InAppBillingService service = null;
	private ServiceConnection serviceConnection = null;
	private String publicKey = null;
	private PurchaseCipher cipher = null;
	
	/**
	 * Only stores its arguments; nothing is bound until connect() is called.
	 */
	public Billing(Activity activity, String publicKey, Purchase[] products)
	{
		this.activity = activity;
		this.cipher = new PurchaseCipher(activity);
		this.publicKey = publicKey;
		this.products = products;
	}
	
	/**
	 * Does nothing unless Play Services, a network and a bound service are all present, and the
	 * non-silent check shows a dialog when offline. A non-zero buy-intent code reports failure to
	 * the Purchase, except code 7, which reports it as purchased with no token. On success the
	 * store UI is launched and the result arrives later through onActivityResult().
	 */
	public void launchPurchaseFlow(String sku)
	{
		if (isReady(false))
		{
			final Purchase purchase = findPurchase(sku);
			
			try
			{
				final Bundle bundle = service.getBuyIntent(3, activity.getPackageName(), sku, "inapp", "");
				final int response = getBundleResponseCode(bundle);
				
				// 7: item already owned
				if (response != 0)
					purchase.onPurchaseResult(response == 7, null, this);
				else
				{
					final PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
					
					// Request code 10034 must match the check in onActivityResult(), or the result
					// is never handled.
					activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
							10034, new Intent(), 0, 0, 0);
				}
			}
			catch (IntentSender.SendIntentException | RemoteException ex)
			{
				ex.printStackTrace();
				purchase.onPurchaseResult(false, null, this);
			}
		}
	}
	
	/**
	 * Runs in a fixed order. First the caller's products are registered, merging their listeners
	 * into existing entries, then the saved file is overlaid. When the service is ready, the store
	 * data is refreshed and saved. Store errors are only logged, so the local data still applies.
	 * Listeners of owned products are notified last, so they fire even offline from what the file
	 * held.
	 */
	public Collection<Purchase> restorePurchases()
	{
		final ArrayList<String> purchaseSkus = new ArrayList<>(products.length);
	
		for (Purchase p : products)
		{
			purchaseSkus.add(p.getSku());
			
			final Purchase p2 = purchaseMap.get(p.getSku());
			if (p2 == null)
				purchaseMap.put(p.getSku(), p);
			else
				p2.merge(p);
		}
		
		loadPurchases();
		
		if (isReady(true))
		{
			try
			{
				syncWithStore(purchaseSkus);
			} catch (Billing.BillingException ex) {
				ex.printStackTrace();
			}
			savePurchases();
		}
		
		for (Purchase p : products)
			p.notifyIfPurchased();
		
		// Returns the live values view of the shared map, which later syncs keep changing.
		return purchaseMap.values();
	}
	
	/**
	 * Can trigger a full restore through findPurchase() when the SKU is not yet in the map.
	 */
	public boolean isPurchased(String sku)
	{
		final Purchase p = findPurchase(sku);
		return p != null && p.isPurchased();
	}
	
	/**
	 * Runs the service call on a new thread, so the listener is called on that thread, not the UI
	 * thread. On success the Purchase is marked not owned and the map is saved. On any failure
	 * only the listener hears false.
	 */
	public void consume(final Purchase purchase)
	{
		new Thread()  {
			
			@Override
			public void run()
			{
				try
				{
					consumeToken(purchase.getToken());
					purchase.notifyListener(true);
					savePurchases();
				} catch (Billing.BillingException ex) {
					purchase.notifyListener(false);
					ex.printStackTrace();
				}
			}
			
			void consumeToken(String purchaseToken) throws BillingException {
				// A null or empty token, as after the already-owned response, fails before any
				// service call.
				if (purchaseToken == null || purchaseToken.isEmpty())
					throw new BillingException("bad token");

				final int r;
				
				try {
					r = service.consumePurchase(3, activity.getPackageName(), purchaseToken);
				} catch (RemoteException e) {
					throw new BillingException(e);
				}

				// Any non-zero code from the store counts as a failed consume.
				if (r != 0)
					throw new BillingException("bad response: " + r);
			}
			
		}.start();
	}
    
	boolean isPlayServicesAvailable(boolean silent)
	{
    	return GooglePlayServicesUtil.a(activity) == 0;
	}
	
	/**
	 * Binding is asynchronous. The service field is set later in onServiceConnected, which also
	 * runs restorePurchases(), so purchase calls made before then find the service null and do
	 * nothing.
	 */
	public void connect()
	{
		if (disposed)
			throw new IllegalStateException("Billing was disposed of, so it cannot be used.");
		
		if (service != null)
			return;
		
		serviceConnection = new ServiceConnection() {
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				if (!disposed)
				{
					Billing.this.service = InAppBillingService.Stub.asInterface(service);
					restorePurchases();
				}
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Billing.this.service = null;
			}
		};
		
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Pinning the package limits resolution to the Play Store's own billing service.
		intent.setPackage("com.android.vending");
		
		final List<ResolveInfo> intentServices = activity.getPackageManager().queryIntentServices(intent, 0);
		
		// When nothing matches, nothing is bound but the connection stays set, so disconnect()
		// still tries to unbind it and its catch absorbs the error.
		if (intentServices == null)
			serviceConnection = null;
		else if (!intentServices.isEmpty())
			activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Permanently retires this instance; the static map is left intact, so its purchase state
	 * stays visible to other instances.
	 */
	public void disconnect()
	{
        if(serviceConnection != null)
        {
            try {
            	activity.unbindService(serviceConnection);
            } catch (Throwable ignored) {
            	ignored.printStackTrace();
            }
        }
        disposed = true;
        serviceConnection = null;
        service = null;
	}
    
	/**
	 * Returns false only for other request codes or missing data, so the caller can pass the
	 * result on. A cancelled, failed or unsigned result is swallowed with true, and no listener is
	 * told.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != 10034 || data == null)
			return false;

		// A missing RESPONSE_CODE counts as 0, the same as success.
		int responseCode = getIntentResponseCode(data);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		if (resultCode != Activity.RESULT_OK || responseCode != 0 ||
				purchaseData == null || dataSignature == null)
			return true;
		
		handlePurchaseData(purchaseData, dataSignature);
		
		return true;
	}
	
	private boolean isReady(boolean silent)
	{
		return isPlayServicesAvailable(silent) &&
				isNetworkAvailable(silent) &&
				service != null;
	}
	
	private void handlePurchaseData(String purchaseData, String dataSignature)
	{
		try
		{
			final JSONObject jo = new JSONObject(purchaseData);
			final String productId = jo.optString("productId");
			// optInt yields 0 when purchaseState is absent, so such data counts as completed and
			// the signature check alone decides.
			final boolean isPurchaseSuccessfull = jo.optInt("purchaseState") == 0;
			// Reads "token" and falls back to "purchaseToken", with the empty string when both are
			// absent; for example, {"productId":"gold","purchaseToken":"t1"} gives t1.
			final String purchaseToken = jo.optString("token", jo.optString("purchaseToken"));

			final Purchase purchase = purchaseMap.get(productId);

			// A bad signature and a non-zero state both report false to the same Purchase.
			final boolean isValid = SignatureVerifier.verify(publicKey, purchaseData, dataSignature);
			
			purchase.onPurchaseResult(isValid && isPurchaseSuccessfull, purchaseToken, this);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}
	
    /**
     * Details are refreshed before ownership, so a failed details query skips the ownership pass
     * entirely.
     */
    private void syncWithStore(ArrayList<String> skuList) throws Billing.BillingException
    {
        try
        {
            querySkuDetails(skuList);
            processOwnedItems();
        }
        catch (RemoteException ex)
        {
            throw new BillingException(ex);
        }
    }
    
	/**
	 * A Long code is narrowed to int; any other type throws an unchecked exception out to the
	 * caller.
	 */
	private static int getIntentResponseCode(Intent data)
	{
		Object o = data.getExtras().get("RESPONSE_CODE");
		
		if (o == null)
			return 0;
		else if (o instanceof Integer)
			return ((Integer)o).intValue();
		else if (o instanceof Long)
			return (int)((Long)o).longValue();
		else
			throw new IllegalStateException("Unexpected type for intent response code: " + o.getClass().getName());
	}
    
	private static int getBundleResponseCode(Bundle bundle)
	{
		Object o = bundle.get("RESPONSE_CODE");
		
		if (o == null)
			return 0;
		else if (o instanceof Integer)
			return ((Integer)o).intValue();
		else if (o instanceof Long)
			return (int)((Long)o).longValue();
		else
			throw new IllegalStateException("Unexpected type for bundle response code: " + o.getClass().getName());
	}
	
    /**
     * SKUs the store returns that the map lacks get new entries with no listener, and these then
     * appear in restorePurchases()'s result. A response without DETAILS_LIST becomes an error
     * carrying the bundle's code.
     */
    private void querySkuDetails(ArrayList<String> moreSkus) throws RemoteException, BillingException
    {
        if(!moreSkus.isEmpty())
        {
            final Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", moreSkus);
            final Bundle skuDetails = service.getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);
            
            if(!skuDetails.containsKey("DETAILS_LIST"))
            {
                final int response = getBundleResponseCode(skuDetails);
                throw new BillingException("Bad Response: " + response);
            }
            
            final ArrayList<String> skuDetailsJsonList = skuDetails.getStringArrayList("DETAILS_LIST");
            
            for (String item : skuDetailsJsonList)
            	parseSkuDetails(item);
        }
    }
    
    /**
     * Pages through owned items, starting with a null token and passing each page's continuation
     * token until the store returns none. Data and signatures are paired by index, so both lists
     * must be the same length. An error on a later page stops the loop, but purchases already
     * handled stay applied.
     */
    private void processOwnedItems() throws RemoteException, BillingException
    {
        String continuationToken = null;
        do
        {
            final Bundle purchases = service.getPurchases(3, activity.getPackageName(), "inapp", continuationToken);
            
            final int response = getBundleResponseCode(purchases);
            if(response != 0)
                throw new BillingException("getResponseCodeFromBundle error: " + response);

            if(!purchases.containsKey("INAPP_PURCHASE_ITEM_LIST") ||
               !purchases.containsKey("INAPP_PURCHASE_DATA_LIST") ||
               !purchases.containsKey("INAPP_DATA_SIGNATURE_LIST"))
                    throw new BillingException("Bad Response");

            final ArrayList<String> purchaseDataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            final ArrayList<String> signatureList = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

            for(int i = 0, len = purchaseDataList.size(); i < len; ++i)
                handlePurchaseData(purchaseDataList.get(i), signatureList.get(i));

            continuationToken = purchases.getString("INAPP_CONTINUATION_TOKEN");
        } while(continuationToken != null);
    }
	
	/**
	 * A missing field becomes an empty string; malformed JSON is logged and skipped.
	 */
	private static void parseSkuDetails(String skuDetails)
	{
        try
        {
            JSONObject jo = new JSONObject(skuDetails);
            String sku = jo.optString("productId");
            String price = jo.optString("price");
            String title = jo.optString("title");
            String description = jo.optString("description");
            Purchase purchase = purchaseMap.get(sku);
            
            if(purchase != null)
            	purchase.setDetails(price, title, description);
            else
            	purchaseMap.put(sku, new Purchase(sku, price, title, description));
        }
        catch(JSONException ex)
        {
            ex.printStackTrace();
        }
	}
	
    /**
     * A miss runs a full restorePurchases(), and the result stays null when the SKU is in neither
     * the caller's products, the saved file nor the store data.
     */
    private Purchase findPurchase(String sku)
    {
    	Purchase purchase = purchaseMap.get(sku);
    	
    	if (purchase == null)
    	{
    		restorePurchases();
        	purchase = purchaseMap.get(sku);
    	}
    	return purchase;
    }
    
    /**
     * On the first run the file does not exist, so the open fails, the error is logged and the map
     * is left as it was. Caller products are already in the map, so they keep their listener while
     * the file's token, details and owned flag merge in.
     */
    private void loadPurchases()
    {
        try
        {
            final ObjectInput in = new ObjectInputStream(wrapInput(
            		new FileInputStream(new File(activity.getFilesDir() + "/purchases"))));
            try
            {
                for(Object p : (Object[])in.readObject())
                {
            		final Purchase p2 = purchaseMap.get(((Purchase)p).getSku());
            		if (p2 == null)
            			purchaseMap.put(((Purchase)p).getSku(), (Purchase)p);
            		else
            			p2.merge((Purchase)p);
                }
            }
            finally
            {
                in.close();
            }
        }
        catch(IOException | ClassNotFoundException ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Rewrites the whole file with every map entry. Closing the cipher stream writes its final
     * block, so the finally is needed for a readable file.
     */
    private void savePurchases()
    {
        try
        {
            ObjectOutput out = new ObjectOutputStream(wrapOutput(
            		new FileOutputStream(new File(activity.getFilesDir() + "/purchases"))));
            
            try
            {
                out.writeObject(purchaseMap.values().toArray());
            }
            finally
            {
                out.close();
            }
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }
    
    public void showMessage(CharSequence message, DialogInterface.OnClickListener listener)
    {
        new AlertDialog.Builder(activity)
	    	.setMessage(message)
	    	.setNeutralButton(R.string.close, listener)
	    	.show();
    }
    
	/**
	 * With silent false, an offline state also shows a dialog whose text is looked up by name
	 * among the app's strings.
	 */
	private boolean isNetworkAvailable(boolean silent)
	{
    	ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean connected = (info != null && info.isConnectedOrConnecting());

        if (!connected && !silent)
        {
        	String packageName = activity.getPackageName();
        	int resourceId = activity.getResources().getIdentifier("common_google_play_services_network_error_title", "string", packageName);

        	showMessage(activity.getString(resourceId), null);
        }
        
        return connected;
	}
	
    private InputStream wrapInput(InputStream is)
    {
        return cipher.decryptStream(is);
    }
    
    private OutputStream wrapOutput(OutputStream os)
    {
        return cipher.encryptStream(os);
    }
}
