/*
 * Connects an in-app billing helper to native engine code: it sets up the helper, runs purchase,
 * inventory and consume requests on the UI thread, and passes results to native callbacks through
 * NativeThreadAccess.PaymentEvent. It also keeps a map of pending purchases, keyed by an order key
 * taken from the developer payload. After each change the map is written to an app-private
 * semicolon-separated file, and it is read back in init. A finished purchase flow records its
 * response code as pending, and a successful consume removes it again. init sets the static
 * instance, loads the file and creates the helper; release disposes the helper and clears the
 * instance.
 */
package com.lorlenex.tibiame.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorlenex.tibiame.MainActivity;
import com.lorlenex.tibiame.NativeThreadAccess;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PaymentWrapper
{
    /**
     * Request code given to launchPurchaseFlow; onActivityResult passes every request code on to
     * the helper unchanged.
     */
    static final int RC_REQUEST = 10001; // request code for the purchase flow
    IabHelper mHelper;
    /**
     * Set to true only by the setup callback. checkBillingSupported reads it and reports 0 to
     * native code when true and 3 when false.
     */
    boolean mPaymentSupported = false;
    /**
     * Null until the first successful inventory query. After that, each successful query replaces
     * it, and each successful purchase is added to it.
     */
    Inventory mInventory;

    private Activity mActivity;

    /**
     * Cap on the pending map: when an update makes it larger than this, the oldest entry is
     * evicted.
     */
    final int maxPendingPurchases = 100;
    /**
     * Entries older than this many whole days are left out of the file on save, but stay in memory
     * until the next load.
     */
    final int maxPendingPurchaseTimeSpanDays = 31;
    final String pendingPurchasesFilename = "pendingPurchases.csv";

    /**
     * Day precision only, so entries loaded from the file carry midnight of their day in the
     * default time zone.
     */
    final SimpleDateFormat pendingPurchaseTimeFormat = new SimpleDateFormat("yyyy/MM/dd");
    final String lineSeperator = System.getProperty("line.separator");

    /**
     * One tracked order: its key, the last billing response code and the time it was last updated
     * or loaded.
     */
    private class PendingPurchase
    {
        public String mOrderKey;
        public int mResponseCode;
        public Date mLastModifiedTime;

        public PendingPurchase(String orderKey, int responseCode, Date time)
        {
            mOrderKey = orderKey;
            mResponseCode = responseCode;
            mLastModifiedTime = time;
        }
    }

    /**
     * Keyed by order key. loadPendingPurchases replaces the whole map.
     */
    HashMap<String, PendingPurchase > pendingPuchases = new HashMap<String, PendingPurchase >();

    /**
     * put replaces any entry with the same key and refreshes its time. Because a repeated key does
     * not grow the map, it never triggers eviction.
     */
    public void updatePendingPurchase(String orderKey, int responseCode)
    {
        Log.d(TAG, "updatePendingPurchase "+orderKey+" "+responseCode);
        pendingPuchases.put(orderKey, new PendingPurchase(orderKey, responseCode, new Date()));

        if (pendingPuchases != null && pendingPuchases.size() > maxPendingPurchases)
        {
            String oldestOrderKey = null;
            Date oldestTime = null;

            // Linear scan for the earliest time. Only a strictly earlier time replaces the current
            // pick, so among equal times, such as loaded entries sharing a midnight, the first one
            // in HashMap iteration order is evicted.
            for (PendingPurchase pendingPuchase : pendingPuchases.values())
            {
                if (oldestOrderKey == null || pendingPuchase.mLastModifiedTime.compareTo(oldestTime) < 0)
                {
                    oldestOrderKey = pendingPuchase.mOrderKey;
                    oldestTime = pendingPuchase.mLastModifiedTime;
                }
            }

            if (oldestOrderKey != null)
            {
                pendingPuchases.remove(oldestOrderKey);
            }
        }

        // Rewrites the whole file, so the pruning by age in savePendingPurchases also happens
        // here.
        savePendingPurchases();
    }

    public void removePendingPurchase(String orderKey)
    {
        Log.d(TAG, "removePendingPurchase "+orderKey);
        pendingPuchases.remove(orderKey);

        savePendingPurchases();
    }

    /**
     * Starts from an empty map, so a missing file leaves no pending purchases. Lines without
     * exactly three fields, or with a bad code or date, are skipped silently. An order key
     * containing ';' therefore never survives a reload.
     */
    public void loadPendingPurchases()
    {
        pendingPuchases = new HashMap<String, PendingPurchase >();
        try
        {
            // Throws FileNotFoundException until the first save has created the file; that case is
            // swallowed quietly below.
            FileInputStream fis = mActivity.openFileInput(pendingPurchasesFilename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String line = reader.readLine();
            while (line != null){
                String[] values = line.split(";");
                if (values != null && values.length == 3)
                {
                    try
                    {
                        int responseCode = Integer.parseInt(values[1]);
                        Date pendingTime = pendingPurchaseTimeFormat.parse(values[2]);
                        pendingPuchases.put(values[0], new PendingPurchase(values[0], responseCode, pendingTime));
                    }
                    catch (Exception e)
                    {
                    }
                }
                line = reader.readLine();
            }
            // If reading fails partway through, the entries parsed before the failure stay in the
            // map.
            reader.close();
            fis.close();
        }
        catch ( FileNotFoundException e )
        {
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Log.d(TAG, "loadPendingPurchases:");
        for (PendingPurchase pendingPuchase : pendingPuchases.values())
        {
            Log.d(TAG, "PendingPurchase: "+pendingPuchase.mOrderKey+" "+pendingPuchase.mResponseCode+" "+pendingPuchase.mLastModifiedTime.toString());
        }
    }

    /**
     * MODE_PRIVATE truncates the file, so only entries written in this pass remain. Each line has
     * the form key;code;yyyy/MM/dd.
     */
    public void savePendingPurchases()
    {
        try
        {
            Date now = new Date();
            FileOutputStream fos = mActivity.openFileOutput(pendingPurchasesFilename, Context.MODE_PRIVATE);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));
            if (pendingPuchases != null)
            {
                for (PendingPurchase pendingPuchase : pendingPuchases.values())
                {
                    // Integer division counts whole days. For example, an entry 31 days and 23
                    // hours old gives 31 and is kept, while one 32 days old is dropped. A loaded
                    // entry's age counts from midnight of its stored day.
                    long days = (now.getTime() - pendingPuchase.mLastModifiedTime.getTime()) / (24 * 60 * 60 * 1000);
                    if (days <= maxPendingPurchaseTimeSpanDays)
                    {
                        String line = pendingPuchase.mOrderKey + ";" + pendingPuchase.mResponseCode + ";" + pendingPurchaseTimeFormat.format(pendingPuchase.mLastModifiedTime) + lineSeperator;
                        writer.write(line);
                    }
                }
            }
            writer.close();
            fos.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Set by init and cleared by release, so getInstance returns null before init and after
     * release.
     */
    static private PaymentWrapper sInstance = null;
    public static PaymentWrapper getInstance()
    {
        return sInstance;
    }

    /**
     * Must run before the billing calls below, because they use the helper created here and the
     * map loaded here.
     */
    public void init()
    {
        sInstance = this;

        loadPendingPurchases();

        // Reset so billing reads as unsupported until the asynchronous setup reports success.
        mPaymentSupported = false;
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(mActivity, base64EncodedPublicKey);

        // disable debug logging
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {

            @Override
            public void onIabSetupFinished(IabResult result)
            {
                Log.d(TAG, "Setup finished.");

                // Setup failed, or we have been disposed of in the meantime
                if (!result.isSuccess() || mHelper == null)
                {
                    return;
                }

                Log.d(TAG, "Setup successful.");
                mPaymentSupported = true;
            }
        });
    }

    /**
     * Nulling mHelper makes every listener below return early if the helper's callbacks arrive
     * afterwards.
     */
    public void release()
    {
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null)
        {
            mHelper.dispose();
            mHelper = null;
        }

        sInstance = null;
    }

    /**
     * Posts the query to the UI thread through MainActivity.sInstance. The result arrives in
     * mGotInventoryListener, and errors are only printed, because nothing is returned to the
     * caller.
     */
    public void queryPendingReceipts()
    {
        try
        {
            MainActivity.sInstance.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    }
                    catch(final Throwable e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch(final Throwable e)
        {
            e.printStackTrace();
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        // A failed query returns early and keeps the previous mInventory. A successful one
        // replaces it, then sends one native result per owned purchase, always with result code 0.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure())
            {
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            mInventory = inventory;

            // report every purchase that has not been consumed yet to the engine
            final List<Purchase> unfinishedPurchases = mInventory.getAllPurchases();
            for(final Purchase unfinished : unfinishedPurchases){
                Log.d(TAG, "Add unfinished purchase: " + unfinished.mSku + " " + unfinished.mOrderId + " " + unfinished.mPurchaseState + " " + unfinished.mToken + " " + unfinished.mDeveloperPayload);

                try
                {
                    // Each purchase gets its own runnable, which captures that loop's final
                    // variable.
                    NativeThreadAccess.PaymentEvent(new Runnable()
                    {
                        public void run()
                        {
                            nativeInRequestPaymentResult(0, unfinished.mPurchaseState, unfinished.mOrderId, unfinished.mToken, unfinished.mDeveloperPayload, unfinished.mSku, unfinished.mOriginalJson, unfinished.mSignature);
                        }
                    });
                }
                catch(Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    private static final String TAG = "PaymentWrapper";

    /**
     * Returns the first field of a payload that splits into exactly three ';' fields. For example,
     * "K1;a;b" gives "K1", while "K1;a" and null give null. split drops trailing empty strings, so
     * "K1;a;" also gives null.
     */
    public static String extractOrderKey(String aDeveloperLoad)
    {
        if (aDeveloperLoad != null )
        {
            String[] values = aDeveloperLoad.split(";");
            if (values != null && values.length == 3)
            {
                return values[0];
            }
        }
        return null;
    }

    /**
     * Implemented in native code and called only from runnables handed to
     * NativeThreadAccess.PaymentEvent.
     */
    private native void nativeOnIsBillingSupportedResult(int aResult);
    private native void nativeInRequestPaymentResult(int aResultCode, int aPurchaseState, String aOrderKey, String aPurchaseToken, String aDeveloperPayload, String aProductId, String aPurchaseData, String aSignature);

    /**
     * Returns 0 once the event has been handed over and 6 if PaymentEvent threw. The actual
     * support status reaches native code asynchronously and is read when the runnable runs, not at
     * call time.
     */
    public int checkBillingSupported()
    {
        int result = 6;

        Log.d(TAG, "checkBillingSupported() =>" + mPaymentSupported);

        try
        {
            NativeThreadAccess.PaymentEvent(new Runnable()
            {
                public void run()
                {
                    nativeOnIsBillingSupportedResult(mPaymentSupported ? 0 : 3);
                }
            });
            result = 0;
        }
        catch (Exception e)
        {
        }

        return result;
    }

    /**
     * Returns 0 as soon as the launch is posted to the UI thread, even if launchPurchaseFlow later
     * fails there, and 6 only if posting threw. Only a payload of three ';' fields gets a pending
     * entry when the flow finishes.
     */
    public int requestPayment(final String aProductId, final String aPayload)
    {
        int result = 6;

        Log.d(TAG, "requestPayment("+aProductId+","+aPayload+")");

        try
        {
            MainActivity.sInstance.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        mHelper.launchPurchaseFlow(mActivity, aProductId, RC_REQUEST, mPurchaseFinishedListener, aPayload);
                    }
                    catch(final Throwable e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            result = 0;
        }
        catch(final Throwable e)
        {
            e.printStackTrace();
        }

        return result;
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        // Prefers the purchase's own SKU and payload and falls back to the listener arguments. If
        // either is still null, the result is dropped and native code is never told.
        public void onIabPurchaseFinished(final IabResult result, String purchaseSku, String purchaseExtraData, final Purchase purchase)
        {
            if (mHelper == null) return;

            String sku = null;
            String extraData = null;
            if(purchase != null)
            {
                sku = purchase.mSku;
                extraData = purchase.mDeveloperPayload;
            }
            else
            {
                Log.d(TAG, "no sku, extraData available, use last one");
                sku = purchaseSku;
                extraData = purchaseExtraData;
            }

            if (sku == null || extraData == null)
            {
                return;
            }

            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + sku);

            // update pending purchases list

            try
            {
                String orderKey = extractOrderKey(extraData);
                if (orderKey != null)
                {
                    // Recorded for success and failure alike, so getResponseCodeForOrderKey can
                    // later report the failure code.
                    updatePendingPurchase(orderKey, result.mResponse);
                }

                final String finalSku = sku;
                final String finalExtraData = extraData;
                // Only a successful purchase joins the inventory, and confirmPayment can then find
                // it by token and consume it.
                if (result.isSuccess() && purchase != null)
                {
                    mInventory.addPurchase(purchase);
                }

                // tell engine about result
                NativeThreadAccess.PaymentEvent(new Runnable()
                {
                    public void run()
                    {
                        if (purchase != null)
                        {
                            nativeInRequestPaymentResult(result.mResponse, purchase.mPurchaseState, purchase.mOrderId, purchase.mToken, purchase.mDeveloperPayload, purchase.mSku, purchase.mOriginalJson, purchase.mSignature);
                        }
                        else
                        {
                            // With no purchase object, native code receives purchase state 0 and
                            // empty strings for the order id, token, data and signature.
                            nativeInRequestPaymentResult(result.mResponse, 0, "", "", finalExtraData, finalSku, "", "");
                        }
                    }
                });
            }
            catch(Throwable e)
            {
                e.printStackTrace();
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        // Only a successful consume removes the pending entry. After a failure the entry stays,
        // with the response code from the purchase flow.
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess())
            {
                String orderKey =  extractOrderKey(purchase.mDeveloperPayload);
                if (orderKey != null)
                {
                    removePendingPurchase(orderKey);
                }
            }
        }
    };

    /**
     * aNotificationId is used as the purchase token when searching the inventory. Returns 6 if
     * there is no helper or a call threw. Otherwise it returns 0, which means only that a consume
     * was requested or the entry was removed, not that consumption finished.
     */
    public int confirmPayment(String aOrderKey, String aNotificationId)
    {
        int result = 6;

        Log.d(TAG, "confirmPayment("+aOrderKey+","+aNotificationId+")");

        try
        {
            if (mHelper != null)
            {
                Purchase purchase = null;
                if (mInventory != null)
                {
                    // With no inventory yet, purchase stays null and the pending entry is removed
                    // directly below.
                    purchase = mInventory.getPurchaseByToken(aNotificationId);
                }

                if (purchase != null)
                {
                    final Purchase p = purchase;
                    MainActivity.sInstance.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                mHelper.consumeAsync(p, mConsumeFinishedListener);
                            }
                            catch(final Throwable e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                else
                {
                    // maybe it is already consumed, so lets just remove from pending list
                    removePendingPurchase(aOrderKey);
                }

                result = 0;
            }
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the helper's answer. Returns false when there is no helper or the helper threw.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);

        if (mHelper != null)
        {
            try
            {
                return mHelper.handleActivityResult(requestCode, resultCode, data);
            }
            catch ( Throwable e)
            {
            }
        }

        return false;
    }

    /**
     * The result goes out through aResponseCode[0], which may be null to only test for presence.
     * The inventory is searched first and answers 0. For example, if key K1 is pending with code 1
     * but also owned, the result is true with 0. If the key is in neither place, it returns false
     * and leaves the array untouched.
     */
    public boolean getResponseCodeForOrderKey(String aOrderKey, int[] aResponseCode)
    {
        Log.d(TAG, "getResponseCodeForOrderKey: "+aOrderKey);
        // first check in store itself
        if (mInventory != null)
        {
            for (Purchase purchase : mInventory.getAllPurchases())
            {
                String orderKey = extractOrderKey(purchase.mDeveloperPayload);
                if ( orderKey != null && orderKey.equals(aOrderKey))
                {
                    if (aResponseCode != null)
                    {
                        Log.d(TAG, "- BILLING_RESPONSE_RESULT_OK:");
                        aResponseCode[0] = 0;
                    }
                    return true;
                }
            }
        }

        // check it on pending purchases
        if (pendingPuchases != null)
        {
            PendingPurchase pendingPurchase = pendingPuchases.get(aOrderKey);
            if (pendingPurchase != null)
            {
                if (aResponseCode != null)
                {
                    Log.d(TAG, "- " + pendingPurchase.mResponseCode);
                    aResponseCode[0] = pendingPurchase.mResponseCode;
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Only stores the activity; init has to be called before the billing methods can work.
     */
    public PaymentWrapper(Activity activity)
    {
        mActivity = activity;
    }

}
