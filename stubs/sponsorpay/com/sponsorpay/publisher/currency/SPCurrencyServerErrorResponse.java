// Stand-in for the SponsorPay ad service's SDK (not served by any registry): only what the app calls.
package com.sponsorpay.publisher.currency;

public class SPCurrencyServerErrorResponse
{
	private final String mErrorMessage;

	public SPCurrencyServerErrorResponse(String errorMessage)
	{
		mErrorMessage = errorMessage;
	}

	public String getErrorMessage()
	{
		return mErrorMessage;
	}
}
