/*
 * Holds one product's SKU, store details, ownership and token, plus an optional listener for
 * purchase outcomes. Billing keeps these in its shared map, joins duplicates with merge(), and
 * saves them by Java serialization. The listener and needsConsume fields are transient, so a
 * loaded copy regains them only by merging with a caller-made one.
 */
package com.pelsanix.common.gameservices;

import java.io.Serializable;

public final class Purchase implements Serializable
{

	private static final long serialVersionUID = -3659877432709010622L;

	public static interface Listener
    {
    	public void onResult(boolean success);
    }
    
    private transient Listener listener = null;
    
    private String mPrice = null;
    private String mTitle = null;
    private String mDescription = null;
    private String mToken = null;
    private boolean mIsPurchased = false;
    private transient boolean needsConsume;
    private final String mSku;

    Purchase(String sku, String price, String title, String description)
    {
    	mSku = sku;
    	needsConsume = false;
    	setDetails(price, title, description);
    }
    
    public Purchase(String sku, boolean needsConsume, Listener listener)
    {
    	mSku = sku;
    	this.needsConsume = needsConsume;
        this.listener = listener;
    }
    
	String getSku()
    {
    	return mSku;
    }
    
    boolean isPurchased()
    {
    	return mIsPurchased;
    }

    String getToken()
    {
        return mToken;
    }
    
    /**
     * Non-null fields of p win; ownership and the consume flag can be set by merging but never
     * cleared.
     */
    void merge(Purchase p)
    {
    	if (p.listener != null)
    		listener = p.listener;
    	
    	if (p.mToken != null)
    		mToken = p.mToken;
    	
    	if (p.mPrice != null)
    		mPrice = p.mPrice;
    	
    	if (p.mToken != null)
    		mToken = p.mToken;
    	
    	if (p.mTitle != null)
    		mTitle = p.mTitle;
    	
    	if (p.mDescription != null)
    		mDescription = p.mDescription;
    	
    	if (p.mIsPurchased)
    		mIsPurchased = true;

    	if (p.needsConsume)
    		needsConsume = true;
    }
    
    void setDetails(String price, String title, String description)
    {
    	mPrice = price;
    	mTitle = title;
    	mDescription = description;
    }
    
    /**
     * A consumable goes to Billing.consume() even when the purchase failed, and its listener hears
     * only that outcome; otherwise the listener hears the result at once.
     */
    void onPurchaseResult(boolean purchased, String token, Billing billing)
    {
    	if (purchased)
    		mIsPurchased = true;
    	
    	if (token != null)
    		mToken = token;
    	
    	if (needsConsume)
    	{
	    	billing.consume(this);
    	}
    	else if (listener != null)
        	listener.onResult(purchased);
    }

	/**
	 * After a successful consume the item is no longer owned, so it can be bought again.
	 */
	void notifyListener(boolean purchased)
    {
		if (purchased)
    		mIsPurchased = false;
		
    	listener.onResult(purchased);
    }

    void notifyIfPurchased()
    {
    	if (mIsPurchased && listener != null)
    		listener.onResult(true);
    }

}
