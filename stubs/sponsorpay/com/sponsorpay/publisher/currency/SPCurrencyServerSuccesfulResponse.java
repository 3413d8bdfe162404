// Stand-in for the SponsorPay ad service's SDK (not served by any registry): only what the app calls.
package com.sponsorpay.publisher.currency;

public class SPCurrencyServerSuccesfulResponse
{
	private final double mDeltaOfCoins;

	public SPCurrencyServerSuccesfulResponse(double deltaOfCoins)
	{
		mDeltaOfCoins = deltaOfCoins;
	}

	public double getDeltaOfCoins()
	{
		return mDeltaOfCoins;
	}
}
