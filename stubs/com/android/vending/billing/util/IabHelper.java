// Stand-in for the billing service's helper library (in-app billing IabHelper). No billing service is
// reached: it answers unpaid. Setup succeeds, the inventory owns nothing and a purchase flow ends in
// failure ("billing unavailable"). Only the static test hooks (grantPurchaseForTest, resetForTest, for
// tests alone) give or take purchases. Every callback is delivered on the main looper.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    private static final String TAG = "IabHelper";

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) { super(message); }
    }

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }

    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static int counter;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debug;
    private boolean setupDone;
    private String asyncOperation;

    /**
     * This stub ignores both arguments; the public IabHelper keeps the context and the key, using
     * the key to check purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Test hook: the stand-in owns the item from now on (until consumed or reset). */
    public static synchronized Purchase grantPurchaseForTest(String sku) {
        Purchase p = new Purchase(sku, "token." + sku + "." + (++counter));
        owned.put(sku, p);
        return p;
    }

    /** Test hook: the stand-in owns nothing again. */
    public static synchronized void resetForTest() {
        owned.clear();
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (setupDone) throw new IllegalStateException("IAB helper is already set up.");
        handler.post(() -> {
            setupDone = true;
            if (listener != null) listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        });
    }

    /**
     * Here the inventory is a copy of the shared owned map taken at call time; the public helper
     * asks the billing service for it on a background thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        begin("refresh inventory");
        final Inventory inventory;
        synchronized (IabHelper.class) {
            inventory = new Inventory(owned);
        }
        finish(() -> listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory));
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        begin("consume");
        boolean removed;
        synchronized (IabHelper.class) {
            removed = owned.containsKey(purchase.getSku()) && owned.get(purchase.getSku()).getToken().equals(purchase.getToken());
            if (removed) owned.remove(purchase.getSku());
        }
        final IabResult result = removed ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku());
        finish(() -> listener.onConsumeFinished(purchase, result));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        begin("launchPurchaseFlow");
        // No purchase screen is started in this stub, and every flow ends in billing unavailable
        // with a null purchase; the public helper starts the store's purchase intent and finishes
        // in handleActivityResult.
        finish(() -> listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable"), null));
    }

    /** The stand-in starts no purchase activity, so no result is ever its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void begin(String operation) throws IabAsyncInProgressException {
        if (!setupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        if (asyncOperation != null)
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation (" + asyncOperation + ") is in progress.");
        asyncOperation = operation;
        if (debug) Log.d(TAG, "Starting async operation: " + operation);
    }

    private void finish(final Runnable callback) {
        handler.post(() -> {
            asyncOperation = null;
            if (callback != null) callback.run();
        });
    }
}
