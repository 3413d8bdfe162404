// Stand-in for the in-app billing helper and the store behind it (not served by any registry). The
// store answers unpaid: a purchase flow ends cancelled by the user and the inventory holds nothing.
// Only a test's own call (ownPurchase, payNextFlow) gives it an owned purchase or a paid flow.
package com.lorlenex.tibiame.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper
{
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, String purchaseSku, String purchaseExtraData, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Inventory mOwned = new Inventory();
	private String mNextPaidToken = null;
	private boolean mDisposed = false;

	/**
	 * Both arguments are dropped; the real helper keeps the key to verify purchase signatures.
	 */
	public IabHelper(Context context, String base64PublicKey)
	{
	}

	public void enableDebugLogging(boolean enable)
	{
	}

	/**
	 * Setup succeeds; like a bound service it answers later, on the main thread.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (!mDisposed)
				{
					listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
				}
			}
		});
	}

	public void dispose()
	{
		mDisposed = true;
	}

	/**
	 * Answers at once on the calling thread; the real helper queries on a background thread and
	 * posts the answer back through a Handler.
	 */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		Inventory inventory = new Inventory();
		for (Purchase purchase : mOwned.getAllPurchases())
		{
			inventory.addPurchase(purchase);
		}
		listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	/**
	 * Ends unpaid, cancelled by the user, unless a test asked for the next flow to be paid.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws JSONException
	{
		if (mNextPaidToken == null)
		{
			listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), sku, extraData, null);
			return;
		}
		JSONObject json = new JSONObject();
		json.put("orderId", "order." + mNextPaidToken);
		json.put("productId", sku);
		json.put("purchaseState", 0);
		json.put("developerPayload", extraData);
		json.put("purchaseToken", mNextPaidToken);
		mNextPaidToken = null;
		Purchase purchase = new Purchase(json.toString(), "");
		mOwned.addPurchase(purchase);
		listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Success"), sku, extraData, purchase);
	}

	/**
	 * Consuming an owned purchase removes it from the store; anything else is not owned.
	 */
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
	{
		// Also answers at once, not from a background thread as the real helper does.
		if (mOwned.getPurchaseByToken(purchase.mToken) != null)
		{
			mOwned.erasePurchase(purchase.mToken);
			listener.onConsumeFinished(purchase, new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.mSku));
		}
		else
		{
			listener.onConsumeFinished(purchase, new IabResult(IabResult.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.mSku));
		}
	}

	/**
	 * No purchase flow waits for an activity result here.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The real helper returns true and finishes its pending flow when the request code is its
		// own.
		return false;
	}

	/** For tests only: the store holds this purchase, as if it was paid earlier. */
	public void ownPurchase(Purchase purchase)
	{
		mOwned.addPurchase(purchase);
	}

	/** For tests only: the next purchase flow is paid, with this purchase token. */
	public void payNextFlow(String token)
	{
		mNextPaidToken = token;
	}
}
