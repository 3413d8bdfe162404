// Stand-in for the SponsorPay ad service's SDK (not served by any registry): only what the app calls.
package com.sponsorpay.publisher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;

public class SponsorPayPublisher
{
	public static final String ACTION_OFFER_WALL = "com.sponsorpay.publisher.OFFER_WALL";
	public static final String EXTRA_SHOULD_STAY_OPEN = "SHOULD_STAY_OPEN";

	/**
	 * Requests an engagement; with no ad service behind it, the answer is always that no offers are
	 * available. The currency listener hears nothing, as no coins are earned.
	 */
	public static void getIntentForMBEActivity(Activity activity, SPBrandEngageRequestListener listener,
			SPCurrencyServerListener currencyListener)
	{
		listener.onSPBrandEngageOffersNotAvailable();
	}

	public static Intent getIntentForOfferWallActivity(Context context, boolean shouldStayOpen)
	{
		return new Intent(ACTION_OFFER_WALL).putExtra(EXTRA_SHOULD_STAY_OPEN, shouldStayOpen);
	}
}
