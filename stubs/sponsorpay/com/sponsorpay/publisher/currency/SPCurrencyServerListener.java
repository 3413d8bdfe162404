// Stand-in for the SponsorPay ad service's SDK (not served by any registry): only what the app calls.
package com.sponsorpay.publisher.currency;

public interface SPCurrencyServerListener
{
	void onSPCurrencyServerError(SPCurrencyServerErrorResponse error);

	void onSPCurrencyDeltaReceived(SPCurrencyServerSuccesfulResponse response);
}
