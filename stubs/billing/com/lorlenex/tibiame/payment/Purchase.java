// Stand-in for the in-app billing helper (not served by any registry): a purchase, read from the
// store's JSON purchase data.
package com.lorlenex.tibiame.payment;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	String mOrderId;
	String mSku;
	int mPurchaseState;
	String mDeveloperPayload;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	@Override
	public String toString()
	{
		return "Purchase: " + mOriginalJson;
	}
}
