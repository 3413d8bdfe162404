// Stand-in for the game's native engine, payment side: a Robolectric shadow of PaymentWrapper's
// natives. Each call prints one line and is kept, in order, with the engine's other calls in
// ShadowNativeBridge.CALLS. It computes nothing.
package com.lorlenex.tibiame.payment;

import com.lorlenex.tibiame.ShadowNativeBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PaymentWrapper.class)
public class ShadowPaymentWrapper
{
	@Implementation
	protected void nativeOnIsBillingSupportedResult(int aResult)
	{
		ShadowNativeBridge.record("nativeOnIsBillingSupportedResult(" + aResult + ")");
	}

	@Implementation
	protected void nativeInRequestPaymentResult(int aResultCode, int aPurchaseState, String aOrderKey, String aPurchaseToken,
			String aDeveloperPayload, String aProductId, String aPurchaseData, String aSignature)
	{
		ShadowNativeBridge.record("nativeInRequestPaymentResult(" + aResultCode + ", " + aPurchaseState + ", " + aOrderKey + ", "
				+ aPurchaseToken + ", " + aDeveloperPayload + ", " + aProductId + ", " + aPurchaseData + ", " + aSignature + ")");
	}
}
