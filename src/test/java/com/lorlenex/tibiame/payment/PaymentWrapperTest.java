/*
 * Runs PaymentWrapper inside a live MainActivity under Robolectric. Here IabHelper's store answers
 * unpaid unless a test calls ownPurchase or payNextFlow, and every native callback is recorded as
 * a text line in ShadowNativeBridge.CALLS. Each test sets store state, calls the wrapper's public
 * methods, then checks the return codes and the recorded lines, which it reads in order through
 * TestApp.calls. Pending entries are keyed by the first part of the developer payload, such as K1
 * in "K1;a;b".
 */
package com.lorlenex.tibiame.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lorlenex.tibiame.MainActivity;
import com.lorlenex.tibiame.ShadowNativeBridge;
import com.lorlenex.tibiame.TestApp;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PaymentWrapperTest
{
	private ActivityController<MainActivity> mController;
	private PaymentWrapper mPayment;

	@Before
	public void setUp()
	{
		mController = TestApp.start();
		// The shared instance from getInstance; release clears it, and tearDown stops the
		// activity.
		mPayment = PaymentWrapper.getInstance();
	}

	@After
	public void tearDown()
	{
		TestApp.stop(mController);
	}

	/**
	 * The token also builds the order id and the signature, so purchase("gold", "tok1", "K1;a;b")
	 * has order id GPA.tok1 and signature sig-tok1.
	 */
	private static Purchase purchase(String sku, String token, String payload) throws Exception
	{
		return new Purchase("{\"orderId\":\"GPA." + token + "\",\"productId\":\"" + sku + "\",\"purchaseState\":0,\"developerPayload\":\""
				+ payload + "\",\"purchaseToken\":\"" + token + "\"}", "sig-" + token);
	}

	/**
	 * Formats the exact line ShadowPaymentWrapper records, field by field, with the order id in
	 * the third slot; for the purchase above and code 0 this gives nativeInRequestPaymentResult(0,
	 * 0, GPA.tok1, tok1, K1;a;b, gold, <its JSON>, sig-tok1).
	 */
	private static String result(int code, Purchase p)
	{
		return "nativeInRequestPaymentResult(" + code + ", " + p.mPurchaseState + ", " + p.mOrderId + ", " + p.mToken + ", " + p.mDeveloperPayload
				+ ", " + p.mSku + ", " + p.mOriginalJson + ", " + p.mSignature + ")";
	}

	@Test
	public void billingIsSupportedOnceSetupSucceeded()
	{
		assertEquals(0, mPayment.checkBillingSupported());
		TestApp.awaitCall("nativeOnIsBillingSupportedResult(0)");

		// The fresh wrapper's setup answer is only posted to the main looper, so its check runs
		// before setup has finished: the call still returns 0, but the callback reports 3.
		PaymentWrapper fresh = new PaymentWrapper(mController.get());
		fresh.init();
		assertEquals(0, fresh.checkBillingSupported());
		assertEquals(Arrays.asList("nativeOnIsBillingSupportedResult(0)", "nativeOnIsBillingSupportedResult(3)"),
				TestApp.calls("nativeOnIsBillingSupported", 2));
	}

	@Test
	public void pendingReceiptsReportWhatTheStoreHolds() throws Exception
	{
		// The store is empty here, so this query reports nothing and the single expected line
		// comes from the second query.
		mPayment.queryPendingReceipts();
		Purchase owned = purchase("gold", "tok1", "K1;a;b");
		mPayment.mHelper.ownPurchase(owned);
		mPayment.queryPendingReceipts();

		assertEquals(Arrays.asList(result(0, owned)), TestApp.calls("nativeInRequestPaymentResult", 1));
		int[] code = new int[1];
		assertTrue(mPayment.getResponseCodeForOrderKey("K1", code));
		assertEquals(0, code[0]);
	}

	@Test
	public void unpaidAndPaidPurchaseFlowsAreRecordedAndReported() throws Exception
	{
		mPayment.queryPendingReceipts();
		// The flow ends cancelled, yet requestPayment returns 0; the report has code 1, empty
		// order id, token, JSON and signature, and keeps the payload and SKU.
		assertEquals(0, mPayment.requestPayment("gold", "K1;a;b"));
		// Only the next flow is paid; the wrapper keeps that purchase in mInventory, where it is
		// read back below.
		mPayment.mHelper.payNextFlow("tok2");
		mPayment.requestPayment("silver", "K2;a;b");

		int[] code = new int[1];
		assertTrue(mPayment.getResponseCodeForOrderKey("K1", code));
		assertEquals(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, code[0]);
		assertTrue(mPayment.getResponseCodeForOrderKey("K2", code));
		assertEquals(0, code[0]);
		Purchase paid = mPayment.mInventory.getPurchaseByToken("tok2");
		assertEquals(Arrays.asList("nativeInRequestPaymentResult(1, 0, , , K1;a;b, gold, , )", result(0, paid)),
				TestApp.calls("nativeInRequestPaymentResult", 2));
		assertFalse(mPayment.getResponseCodeForOrderKey("K3", code));
	}

	@Test
	public void confirmingConsumesHeldPurchasesAndDropsPendingEntries() throws Exception
	{
		mPayment.mHelper.ownPurchase(purchase("gold", "tok1", "K1;a;b"));
		mPayment.queryPendingReceipts();
		mPayment.updatePendingPurchase("K1", 7);
		mPayment.updatePendingPurchase("K2", 7);

		// Both calls return 0 and drop their entries, even K2, whose token matches no held
		// purchase.
		assertEquals(0, mPayment.confirmPayment("K1", "tok1"));
		assertEquals(0, mPayment.confirmPayment("K2", "unknown"));
		assertFalse(mPayment.pendingPuchases.containsKey("K1"));
		assertFalse(mPayment.pendingPuchases.containsKey("K2"));
		assertEquals(1, TestApp.calls("nativeInRequestPaymentResult", 1).size());
		// Cleared so that only new calls are checked: the second query reports nothing because
		// consuming tok1 removed it from the store.
		ShadowNativeBridge.CALLS.clear();
		mPayment.queryPendingReceipts();
		mPayment.checkBillingSupported();
		assertEquals(Arrays.asList("nativeOnIsBillingSupportedResult(0)"), TestApp.calls("native", 1));
	}

	@Test
	public void pendingPurchasesFileKeepsAtMostHundredRecentWellFormedEntries() throws Exception
	{
		Activity activity = mController.get();
		SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
		Writer file = new OutputStreamWriter(activity.openFileOutput("pendingPurchases.csv", Context.MODE_PRIVATE));
		for (int age = 1; age <= 100; age++)
		{
			// One line per day back, as key;code;yyyy/MM/dd. The long literal matters: age *
			// 86400000 overflows int from age 25 (25 * 86400000 = 2160000000).
			file.write("old" + age + ";2;" + day.format(new Date(System.currentTimeMillis() - age * 86400000L)) + "\n");
		}
		// The loader must skip all three lines: a single field, an empty date, and a code that is
		// not a number.
		file.write("malformed\nK;1;\nK;x;2026/01/01\n");
		file.close();

		PaymentWrapper loaded = new PaymentWrapper(activity);
		loaded.loadPendingPurchases();
		assertEquals(100, loaded.pendingPuchases.size());
		// A 101st entry evicts the oldest one, old100, so the count stays at 100.
		loaded.updatePendingPurchase("new", 5);
		assertEquals(100, loaded.pendingPuchases.size());
		assertFalse(loaded.pendingPuchases.containsKey("old100"));

		PaymentWrapper next = new PaymentWrapper(activity);
		next.init();
		// Init keeps only entries dated up to 31 days back: old1 to old31 plus new make 32.
		assertEquals(32, next.pendingPuchases.size());
		assertTrue(next.pendingPuchases.containsKey("old31"));
		assertFalse(next.pendingPuchases.containsKey("old32"));
		int[] code = new int[1];
		assertTrue(next.getResponseCodeForOrderKey("new", code));
		assertEquals(5, code[0]);
		next.release();
	}

	@Test
	public void orderKeyIsTheFirstOfExactlyThreeParts()
	{
		assertEquals("K", PaymentWrapper.extractOrderKey("K;a;b"));
		assertNull(PaymentWrapper.extractOrderKey("K;a"));
		assertNull(PaymentWrapper.extractOrderKey("K;a;b;c"));
		assertNull(PaymentWrapper.extractOrderKey(null));
	}

	@Test
	public void activityResultsReachTheHelperUntilReleased()
	{
		Intent flow = new Intent("purchase");
		mController.get().startActivityForResult(flow, PaymentWrapper.RC_REQUEST);
		Shadows.shadowOf(mController.get()).receiveResult(flow, Activity.RESULT_OK, null);
		// The direct call returns false, as IabHelper's handleActivityResult always does here.
		assertFalse(mPayment.onActivityResult(PaymentWrapper.RC_REQUEST, Activity.RESULT_OK, null));

		mPayment.release();
		assertNull(PaymentWrapper.getInstance());
		assertNull(mPayment.mHelper);
		// After release, confirmPayment returns 6 and consumes nothing.
		assertEquals(6, mPayment.confirmPayment("K1", "tok1"));
	}
}
