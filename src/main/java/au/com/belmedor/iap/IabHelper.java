/*
 * Binds to the store's billing service and keeps its interface in mService, which every later call
 * reads. queryInventory and launchPurchaseFlow report "not connected" while it is null, so
 * startSetup must have reported success first. Results travel as IabResult objects to listener
 * callbacks. Inventory failures are raised as IabException inside the blocking query, and the
 * async wrapper turns them into a result. A purchase spans two calls: launchPurchaseFlow saves the
 * request code and listener, and handleActivityResult, fed from the activity's onActivityResult,
 * matches them and delivers the parsed Purchase.
 */
package au.com.belmedor.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (version 3): binds to it, checks that billing is
 * supported, queries the owned items and their prices, and runs the purchase flow.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Negative codes are made by this helper itself, not returned by the service: -1001 for any
     * exception thrown while talking to it, -1002 for purchase data that cannot be parsed.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * The setup listener runs from the service connection callback, or at once if binding fails.
     * The inventory listener is posted to the main thread.
     */
    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }

    Context mContext;
    boolean mDebugLog = false;
    /**
     * Set when the service connects and cleared when it disconnects. Null means every billing call
     * fails with BILLING_UNAVAILABLE.
     */
    IInAppBillingService mService;
    /**
     * Saved by launchPurchaseFlow only after a buy intent was obtained. handleActivityResult reads
     * both fields to recognise the result of the purchase screen.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context outlives the calling activity, so the bind and package-name
        // lookups do not hold on to it.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) { mDebugLog = enable; }

    /**
     * Logs under the tag IabHelper only after enableDebugLogging(true).
     */
    void logDebug(String msg) { if (mDebugLog) Log.d("IabHelper", msg); }

    /**
     * The outcome arrives asynchronously through the listener, exactly once per successful bind,
     * or immediately if the bind is refused.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection connection = new ServiceConnection() {
            // Clearing mService makes later calls report "not connected" instead of using a dead
            // binder.
            public void onServiceDisconnected(ComponentName name) { mService = null; }

            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts as BILLING_UNAVAILABLE, so a null interface reports unavailable without
                // calling the service.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null)
                        response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    // Any exception, such as a RemoteException from the binder, is reported as
                    // -1001.
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug("Billing supported: " + response);
                // Only code 0 counts as success. Any other code, for example 3 or -1001, is passed
                // through with the not-supported message.
                listener.onIabSetupFinished(new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 is not supported."));
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricting the intent to the store's package makes it explicit, so only that package's
        // service can be bound.
        intent.setPackage("com.android.vending");
        // bindService returns false when no service matches. The failure is then reported
        // synchronously, and onServiceConnected never runs.
        if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE))
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }

    /**
     * Makes blocking binder calls, so it is run off the main thread through queryInventoryAsync.
     * It returns a fresh Inventory, or throws IabException carrying the service's code or -1001.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        if (mService == null) throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not connected.");
        try {
            Inventory inv = new Inventory();
            String pkg = mContext.getPackageName();
            Bundle owned = mService.getPurchases(3, pkg, ITEM_TYPE_INAPP, null);
            // A non-zero code from the service is thrown with that code, so the caller sees, for
            // example, 3 rather than a generic failure.
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK)
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            // Each purchase JSON is keyed by its productId, so two entries with the same id keep
            // only the later one. A missing list throws a NullPointerException, which ends up as
            // -1001 below.
            for (String data : owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST)) {
                Purchase purchase = new Purchase(data);
                inv.mPurchaseMap.put(purchase.getSku(), purchase);
            }
            // Prices are fetched only on request. moreSkus is copied into an ArrayList because
            // putStringArrayList takes that type; a null moreSkus throws and is reported as -1001.
            if (querySkuDetails) {
                Bundle query = new Bundle();
                query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(moreSkus));
                Bundle details = mService.getSkuDetails(3, pkg, ITEM_TYPE_INAPP, query);
                response = details.getInt(RESPONSE_CODE);
                if (response != BILLING_RESPONSE_RESULT_OK)
                    throw new IabException(response, "Error refreshing inventory (querying prices of items).");
                for (String json : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
                    SkuDetails sku = new SkuDetails(json);
                    inv.mSkuMap.put(sku.mSku, sku);
                }
            }
            return inv;
        } catch (IabException e) {
            // Rethrown unchanged so the service's own response code is not replaced by -1001 in
            // the handler below.
            throw e;
        } catch (Exception e) {
            // Covers JSON parse errors, remote exceptions and missing bundle entries alike,
            // keeping the cause.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory.", e);
        }
    }

    /** Queries on a background thread and answers on the main thread. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Bound to the main looper, so the listener always runs on the UI thread, whichever thread
        // called this method.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Starts a new thread on every call; nothing cancels it or stops two queries from
        // overlapping.
        new Thread(new Runnable() {
            public void run() {
                // Starts as success. On failure it is replaced by the exception's result, and the
                // listener then receives that result with a null inventory.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInv = inv;
                handler.post(new Runnable() {
                    public void run() { listener.onQueryInventoryFinished(finalResult, finalInv); }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        try {
            if (mService == null) throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not connected.");
            // Asks for a buy intent for one in-app item, with an empty payload string.
            Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = buy.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK)
                throw new IabException(response, "Unable to buy item");
            PendingIntent pendingIntent = buy.getParcelable(RESPONSE_BUY_INTENT);
            // Stored only once a buy intent is in hand. A failed launch leaves the previous code
            // and listener in place.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The purchase screen's answer comes back to act.onActivityResult under requestCode,
            // which must be passed to handleActivityResult to reach the listener.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IabException e) {
            // Launch failures go straight to the listener with a null purchase; this method never
            // throws.
            listener.onIabPurchaseFinished(e.getResult(), null);
        } catch (Exception e) {
            // Catches errors such as a failed intent send or a remote exception.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to start the purchase."), null);
        }
    }

    /** Hands the store's purchase screen's result to the purchase listener; false if it is not ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false tells the caller the result belongs to another request, including every
        // result that arrives before any purchase has been launched.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        // Defaults to canceled. This covers RESULT_CANCELED, a null intent, and RESULT_OK without
        // purchase data.
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase canceled.");
        Purchase purchase = null;
        // Only RESULT_OK with purchase data counts. If that data fails to parse, the result is
        // -1002 with a null purchase.
        if (resultCode == Activity.RESULT_OK && purchaseData != null) {
            try {
                purchase = new Purchase(purchaseData);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (Exception e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        mPurchaseListener.onIabPurchaseFinished(result, purchase);
        return true;
    }
}
