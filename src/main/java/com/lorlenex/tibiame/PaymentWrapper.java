/*
 * Connects Google Play Billing to native game code. An activity builds the wrapper, then init
 * publishes it as the shared instance and opens the billing connection. Results from product,
 * purchase and consume queries go to the native methods, most of them through
 * NativeThreadAccess.PaymentEvent. Purchases arrive by two paths: the purchases-updated listener
 * after a billing flow, and queryPurchases on resume or on a pending-receipt request. Both paths
 * meet in handlePurchases. release ends the connection and clears the client and the shared
 * instance, after which the methods gated on isReadyForUse return 6 or skip their work.
 */
package com.lorlenex.tibiame;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class PaymentWrapper {
    private static final String TAG = "PaymentWrapper";

    /**
     * Assigned in init and cleared in release, so getInstance returns null before init and after
     * release.
     */
    private static PaymentWrapper sInstance;

    /**
     * Tells handlePurchases which listener supplied the list. Lists from a billing-flow update are
     * forwarded even with a non-OK code, while query results are used only on OK.
     */
    private enum HandlePurchasesType
    {
        PurchasesUpdated,
        QueryPurchasesResponse
    }

    private BillingClient mBillingClient;
    private Activity mActivity;
    /**
     * Written only by the billing setup callbacks registered in init, and read by
     * checkBillingSupported.
     */
    boolean mPaymentSupported = false;

    public static PaymentWrapper getInstance() {
        return sInstance;
    }

    /**
     * Only builds the client and does not connect. init must still run to connect and to make the
     * instance reachable through getInstance. Pending purchases are enabled, but
     * handleRequestPurchase only logs them.
     */
    public PaymentWrapper(Activity activity) {
        mActivity = activity;
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                Log.d(TAG, "onPurchasesUpdated(" + billingResult.getResponseCode() + "," + billingResult.getDebugMessage() + "," + (purchases != null? purchases.toString() : "null") + ")");
                handlePurchases(billingResult, purchases, HandlePurchasesType.PurchasesUpdated);
            }
        }).enablePendingPurchases().build();
    }

    /**
     * The instance is published before the validity check, so getInstance works even on a released
     * wrapper. A client that is already ready is not reconnected.
     */
    public void init() {
        Log.d(TAG, "init");
        sInstance = this;
        if (!isValid()) {
            return;
        }
        // Establish a connection to Google Play.
        if (!mBillingClient.isReady()) {
            Log.d(TAG, "init: startConnection for billing client");
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Log.d(TAG, "onBillingSetupFinished(" + billingResult.getResponseCode() + "," + billingResult.getDebugMessage() + ")");
                    // Support needs both an OK setup code and a client that has not been released
                    // in the meantime. Setup finishing after release therefore leaves the flag
                    // false.
                    mPaymentSupported = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && isValid();
                }
                @Override
                public void onBillingServiceDisconnected() {
                    Log.d(TAG, "onBillingServiceDisconnected");
                    // Nothing in this class reconnects after a disconnect; only another init call
                    // starts a new connection.
                    mPaymentSupported = false;
                }
            });
        }
    }

    /**
     * Re-queries owned purchases so that any completed while the app was in the background reach
     * native code.
     */
    public void resume() {
        Log.d(TAG, "resume");
        queryPurchases();
    }

    /**
     * The connection is ended only if it is ready. The client is then dropped so that isValid and
     * isReadyForUse report false from here on.
     */
    public void release() {
        Log.d(TAG, "release");
        if (mBillingClient != null) {
            if (mBillingClient.isReady()) {
                Log.d(TAG, "endConnection for billing client");
                mBillingClient.endConnection();
            }
            mBillingClient = null;
        }
        sInstance = null;
    }

    /**
     * Every path except an empty id array ends in nativeAsyncComplete, so the native side can stop
     * waiting. With an empty array the method returns without calling it.
     */
    public void queryProductDescriptorsAsync(String[] productIds) {
        Log.d(TAG, "queryProductDescriptorsAsync for '" + String.join("','", productIds) + "'");
        // Query product ids for localized prices, titles and descriptions
        if (productIds.length == 0) {
            return;
        }

        // Each id is requested as a one-time in-app product.
        List<QueryProductDetailsParams.Product> paymentProducts = new ArrayList<>();
        for (String productId : productIds) {
            paymentProducts.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());
        }
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(paymentProducts).build();
        // When the client is not connected, completion is signalled with no descriptors sent.
        if (!mBillingClient.isReady()) {
            nativeAsyncComplete();
            return;
        } else {
            mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                    // Each returned product sends its id, name, description and formatted one-time
                    // price. The list can hold fewer entries than the ids requested.
                    Log.d(TAG, "Received " + productDetailsList.size() + " product details");
                    for (ProductDetails productDetails : productDetailsList) {
                        String formattedPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                        String title = productDetails.getName();
                        String description = productDetails.getDescription();
                        nativeSetProductDescriptor(productDetails.getProductId(), title, description, formattedPrice);
                    }
                    nativeAsyncComplete();
                }
            });
        }
        // The query is only queued at this point, so this log runs before the callback has
        // delivered anything.
        Log.d(TAG, "queryProductDescriptorsAsync DONE in java for '" + String.join("','", productIds) + "'");
    }

    public void queryPendingReceipts() {
        Log.d(TAG, "queryPendingReceipts");
        queryPurchases();
    }

    /**
     * The return value only tells whether the event was posted: 0 when posted, 6 when PaymentEvent
     * threw. Support itself reaches native code later, as 0 when mPaymentSupported is set and 3
     * otherwise.
     */
    public int checkBillingSupported() {
        Log.d(TAG, "checkBillingSupported() => " + mPaymentSupported);
        try {
            NativeThreadAccess.PaymentEvent(new Runnable() {
                @Override
                public void run() {
                    nativeOnIsBillingSupportedResult(mPaymentSupported ? 0 : 3);
                }
            });
        } catch (Exception ex) {
            return 6;
        }
        return 0;
    }

    /**
     * Returns 0 once the details query is queued and 6 when the client is not ready. The purchase
     * outcome arrives later through the purchases-updated listener or handleRequestPaymentError.
     */
    public int requestPayment(String productId, String notificationId, String characterName, String world) {
        Log.d(TAG, "requestPayment(" + productId + "," + notificationId + "," + characterName + "," + world + ")");
        if (isReadyForUse()) {
            Log.d(TAG, "requestPayment: ready for use");
            List<String> skuList = new ArrayList<>();
            skuList.add(productId);
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
            mBillingClient.querySkuDetailsAsync(params,
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> skuDetails) {
                    Log.d(TAG, "onSkuDetailsResponse(" + billingResult.getResponseCode() + "," + billingResult.getDebugMessage() + "," + (skuDetails != null? skuDetails.toString() : "") + ")");
                    // A non-OK code or anything other than exactly one product ends the request
                    // here with no native callback.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                    if (skuDetails == null || skuDetails.size() != 1) return;
                    // Readiness is checked again at each async hop, because release can drop the
                    // client between queueing and running.
                    if (isReadyForUse()) {
                        try {
                            // The billing flow is launched from the activity's UI thread.
                            MainActivity.sInstance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isReadyForUse()) {
                                        // The character name and world are packed as "name;world"
                                        // into the account id, and notificationId goes into the
                                        // profile id. handleRequestPurchase splits them back
                                        // apart, for example "Knight;Aurera" becomes name "Knight"
                                        // and world "Aurera".
                                        BillingResult result = mBillingClient.launchBillingFlow(mActivity,
                                                BillingFlowParams.newBuilder().setSkuDetails(skuDetails.get(0))
                                                        .setObfuscatedAccountId(characterName + ";" + world)
                                                        .setObfuscatedProfileId(notificationId)
                                                        .build());
                                        Log.d(TAG, "launchBillingFlow: " + result.getResponseCode() + "," + result.getDebugMessage());
                                        // Only a failed launch is reported here. Results after a
                                        // successful launch, such as a cancel, come through
                                        // onPurchasesUpdated.
                                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                            handleRequestPaymentError(result.getResponseCode());
                                        }
                                    }
                                }
                            });
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            return 0;
        }
        return 6;
    }

    /**
     * The given notificationId is used as the purchase token to consume. The result code and that
     * token are sent back to native code whether or not the consume succeeded. Returns 0 when
     * queued and 6 when not ready.
     */
    public int confirmPayment(final String notificationId) {
        Log.d(TAG, "confirmPayment(" + notificationId + ")");
        if (isReadyForUse()) {
            Log.d(TAG, "confirmPayment: ready for use");
            mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(notificationId).build(),
            new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(final BillingResult billingResult, String s) {
                    Log.d(TAG, "onConsumeResponse(" + billingResult.getResponseCode() + "," + billingResult.getDebugMessage() + "," + s + ")");
                    try {
                        NativeThreadAccess.PaymentEvent(new Runnable() {@Override public void run() {nativeConfirmPaymentResult(billingResult.getResponseCode(), notificationId);}});
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
            return 0;
        }
        return 6;
    }

    /**
     * When the client is not ready, nothing is queried and no result or error is sent.
     */
    private void queryPurchases() {
        if (isReadyForUse()) {
            Log.d(TAG, "queryPurchases: ready for use");
            mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    Log.d(TAG, "onQueryPurchasesResponse(" + billingResult.getResponseCode() + "," + billingResult.getDebugMessage() + "," + list + ")");
                    handlePurchases(billingResult, list, HandlePurchasesType.QueryPurchasesResponse);
                }
            });
        }
    }

    /**
     * Counts purchases that were actually forwarded. Example: a cancelled flow with a null list
     * and a non-OK code forwards nothing, so the count stays 0 and the single error event below is
     * sent. A query response with a non-OK code is dropped without any event.
     */
    private void handlePurchases(BillingResult billingResult, List<Purchase> purchases, HandlePurchasesType handlesType) {
        int purchaseCount = 0;
        int responseCode = billingResult.getResponseCode();
        if (purchases != null) {
            if (responseCode == BillingClient.BillingResponseCode.OK || handlesType == HandlePurchasesType.PurchasesUpdated) {
                for (Purchase purchase : purchases) {
                    if (handleRequestPurchase(responseCode, purchase)) {
                        ++purchaseCount;
                    }
                }
            }
        }
        // Errors are reported on their own only for billing-flow updates where no purchase carried
        // the code already.
        if (purchaseCount == 0 && responseCode != BillingClient.BillingResponseCode.OK && handlesType == HandlePurchasesType.PurchasesUpdated) {
            handleRequestPaymentError(billingResult.getResponseCode());
        }
    }

    private boolean isValid()
    {
        return mBillingClient != null;
    }

    private boolean isReadyForUse() {
        return isValid() && mBillingClient.isReady();
    }

    /**
     * Forwards a purchase when it is PURCHASED, or when the code is non-OK so that native code
     * sees the error with that purchase's data. Pending and unknown states are only logged and not
     * counted. Returns true only after the event was posted.
     */
    private boolean handleRequestPurchase(final int responseCode, Purchase purchase)
    {
        if (purchase != null) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED || responseCode != BillingClient.BillingResponseCode.OK) {
                try {
                    Log.d(TAG, "purchased purchase: " + purchase + " or error: " + responseCode);
                    NativeThreadAccess.PaymentEvent(new Runnable() {
                        @Override
                        public void run() {
                            // Extract data
                            String profileId = "";
                            String characterName = "";
                            String world = "";
                            // Account identifiers are preferred. Any missing part stays an empty
                            // string.
                            AccountIdentifiers ids = purchase.getAccountIdentifiers();
                            if (ids != null) {
                                profileId = ids.getObfuscatedProfileId() != null ? ids.getObfuscatedProfileId() : "";
                                if (ids.getObfuscatedAccountId() != null) {
                                    String[] accountIdArr = ids.getObfuscatedAccountId().split(";");
                                    characterName = accountIdArr.length > 0 ? accountIdArr[0] : "";
                                    world = accountIdArr.length > 1 ? accountIdArr[1] : "";
                                }
                            }
                            else
                            {
                                // Fall back to the developer payload
                                String[] developerPayloadArr = purchase.getDeveloperPayload().split(";");
                                // The payload is read as three fields, "profile;name;world", in a
                                // different order from the two-field account id. For example
                                // "p1;Knight;Aurera" gives profile "p1", name "Knight" and world
                                // "Aurera".
                                profileId = developerPayloadArr.length > 0 ? developerPayloadArr[0] : "";
                                characterName = developerPayloadArr.length > 1 ? developerPayloadArr[1] : "";
                                world = developerPayloadArr.length > 2 ? developerPayloadArr[2] : "";
                            }
                            // A null order id is passed as an empty string rather than null.
                            String orderId = purchase.getOrderId() != null ? purchase.getOrderId() : "";
                            nativeInRequestPaymentResult(responseCode, purchase.getPurchaseState(), orderId, purchase.getPurchaseToken(), profileId,
                                    characterName, world, purchase.getSkus().toArray(new String[0]), purchase.getOriginalJson(), purchase.getSignature());
                        }
                    });
                    return true;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                Log.d(TAG, "pending purchase: " + purchase);
            } else {
                Log.d(TAG, "unknown purchase state: " + purchase);
            }
        } else {
            Log.d(TAG, "null purchase in list of purchases");
        }
        return false;
    }

    /**
     * Sends only the code, with purchase state 0, empty strings and a null product list, so native
     * code can tell it apart from a real purchase.
     */
    private void handleRequestPaymentError(final int responseCode)
    {
        try {
            NativeThreadAccess.PaymentEvent(new Runnable() {
                @Override
                public void run() {
                    nativeInRequestPaymentResult(responseCode, 0, "", "", "", "", "", null, "", "");
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private native void nativeAsyncComplete();
    private native void nativeConfirmPaymentResult(int responseCode, String notificationId);
    /**
     * These signatures must match the native implementations; changing a parameter means changing
     * the native side too.
     */
    private native void nativeInRequestPaymentResult(int responseCode, int purchaseState, String orderId, String purchaseToken, String profileId, String characterName,
                                                     String world, String[] productIdList, String receiptJson, String signature);
    private native void nativeOnIsBillingSupportedResult(int resultCode);
    private native void nativeSetProductDescriptor(String productId, String title, String description, String formattedPrice);
}
