package com.pelsanix.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Shows one interstitial at a time. shownFlag is shared by every call and every listener in the
 * process.
 */
public final class InterstitialAds
{
	
	private static final AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice("4D9C651FF1F888062240FD48E70A9870")
			.addTestDevice("65E271ED1D340209AE84CEE3E0A2CB09")
			.addTestDevice("DEEEF295B2DF58E59A8C0792E8D6F5BC")
			.addTestDevice("08DDE2A12E2C37CD98CA154E6A5CA92A")
			.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
			.build();

	// Set from the request until the ad closes or fails, so no second one is requested.
	private static final boolean[] shownFlag = new boolean[] { false };
	
	/**
	 * Does nothing while shownFlag is set. onShown may be null, but onFailed must not be, because
	 * dismiss() runs it unconditionally.
	 */
	public static void show(final Activity activity, final int stringResId, final Runnable onShown, final Runnable onFailed)
	{
		try
		{
			if (!shownFlag[0])
			{
				shownFlag[0] = true;
				activity.runOnUiThread(new Runnable() { public void run() {
					final InterstitialAd ad = new InterstitialAd(activity);
					ad.setAdUnitId(activity.getResources().getString(stringResId));
					ad.setAdListener(new InterstitialListener(activity, ad, onShown, onFailed));
					ad.loadAd(adRequest);
				}});
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			// Clearing the flag here lets a later call try again.
			shownFlag[0] = false;
		}
	}
	
	/**
	 * Keeps the activity and ad together so each callback acts on the same instance.
	 */
	private static final class InterstitialListener extends AdListener
	{

		private final Activity activity;
		private final InterstitialAd ad;
		private final Runnable onShown;
		private final Runnable onFailed;
		
		private InterstitialListener(Activity activity, InterstitialAd ad, Runnable onShown, Runnable onFailed)
		{
			this.activity = activity;
			this.ad = ad;
			this.onShown = onShown;
			this.onFailed = onFailed;
		}
		
		@Override
		public void onAdLoaded()
		{
			shownFlag[0] = true;
			activity.runOnUiThread(new Runnable() { public void run() {
				try
				{
					// Only goes ahead while the activity's window is on screen, else it fails as a
					// load error does. onShown runs before ad.show(), so the caller reacts first.
					if (ad.isLoaded() && activity.getWindow().getDecorView().getRootView().isShown())
					{
						if (onShown != null)
							onShown.run();
						ad.show();
					}
					else
						dismiss();
				}
				catch (Throwable ex)
				{
					ex.printStackTrace();
					// On failure the flag is cleared and this listener detached, so no further
					// callbacks arrive.
					shownFlag[0] = false;
					ad.setAdListener(null);
				}
			}});
		}
		
		@Override
		public void onAdClosed()
		{
			dismiss();
		}
		
		@Override
		public void onAdFailedToLoad(int errorCode)
		{
			dismiss();
		}
		
		@Override
		public void onAdOpened()
		{
			shownFlag[0] = true;
		}
		
		/**
		 * Shared by onAdClosed() and onAdFailedToLoad(int). It clears the flag, detaches the
		 * listener and reports through onFailed.
		 */
		private void dismiss()
		{
			shownFlag[0] = false;
			ad.setAdListener(null);
			onFailed.run();
		}
	}
}
