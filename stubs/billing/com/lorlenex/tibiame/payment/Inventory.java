// Stand-in for the in-app billing helper (not served by any registry): the purchases the store holds.
package com.lorlenex.tibiame.payment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory
{
	/**
	 * Keyed by purchase token; the real Inventory keys purchases by SKU.
	 */
	private final Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();

	public List<Purchase> getAllPurchases()
	{
		return new ArrayList<Purchase>(mPurchases.values());
	}

	public Purchase getPurchaseByToken(String token)
	{
		return mPurchases.get(token);
	}

	public void addPurchase(Purchase purchase)
	{
		mPurchases.put(purchase.mToken, purchase);
	}

	void erasePurchase(String token)
	{
		mPurchases.remove(token);
	}
}
