/*
 * Sells translation credits through Google Play in-app billing and keeps the translation server's
 * credit count in step with it. initBilling must run first: it creates the credit subject and
 * starts the billing helper, whose setup callback registers a purchase-update receiver and calls
 * refreshCredits. With a stored user id, refreshCredits reads the count from the server; without
 * one, it queries the Play inventory, and an unconsumed credit purchase is first registered with
 * the server, which returns the user id, and only then consumed. Counts reach the screen through
 * the subject returned by getCreditsPromise.
 */
package video.tools.easysubtitles.translation;

import android.app.Activity;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.util.IabBroadcastReceiver;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.helper.ApiConfig;
import video.tools.easysubtitles.helper.JsonRequester;

public class CreditBilling implements IabBroadcastReceiver.IabBroadcastListener {
    private static final String TAG_IN_APP_CREDIT = "ES_IN_APP_TRANS_CREDIT";

    private IabHelper billingClient;
    private IabBroadcastReceiver.IabBroadcastListener receiverListener;
    private IabBroadcastReceiver purchaseReceiver;
    private Activity activity;
    private IabHelper.QueryInventoryFinishedListener inventoryListener;
    /**
     * Carries credit counts to the activity; as a BehaviorSubject a late subscriber still gets the
     * last count, but once onError is called the subject is terminated and no later count is
     * delivered.
     */
    private io.reactivex.subjects.Subject<Integer> creditsPromise;
    /**
     * Product id of the one consumable credit item, used both to launch purchases and to find
     * unconsumed ones in the inventory.
     */
    private static String creditSku = "es_translation_credit";

    public CreditBilling(Activity activity) {
        this.activity = activity;
    }

    public void initBilling() {
        // Recreated on each call, so observers of an earlier subject stop receiving counts;
        // subscribe after initBilling.
        creditsPromise = io.reactivex.subjects.BehaviorSubject.create();

        inventoryListener = (result, inventory) -> onInventoryQueried(result, inventory);

        billingClient = new IabHelper(activity, ApiConfig.getPublicKey());

        // enable debug logging (for a production application, you should set this to false).
        billingClient.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        receiverListener = this;
        // The helper is not ready until onSetupFinished reports success, which is why
        // launchPurchase and refreshCredits catch IllegalStateException.
        billingClient.startSetup(result -> onSetupFinished(result));
    }

    private void onInventoryQueried(IabResult result, Inventory inventory) {
        // A failed query only logs; the credit subject gets neither a value nor an error from it.
        if (result.isFailure()){
            // handle error
            Log.e(TAG_IN_APP_CREDIT, "Failed to query inventory: " + result);
            return;
        }

        // is there an unconsumed credit purchase?
        Log.d(TAG_IN_APP_CREDIT, inventory.toString());
        // Consuming only follows a successful server registration, so if registration fails the
        // purchase stays in the inventory and the next inventory query tries again.
        if (inventory.hasPurchase(creditSku)) {
            registerPurchase(inventory.getPurchase(creditSku).getToken()).subscribe(new io.reactivex.observers.DisposableObserver<Boolean>() {
                @Override
                public void onNext(Boolean value) {
                    Log.d(TAG_IN_APP_CREDIT, "Consuming purchase");
                    try {
                        Log.d(TAG_IN_APP_CREDIT, inventory.toString());
                        // Consuming clears the purchase so the item can be bought again; if
                        // another helper operation is running, the exception is only printed and
                        // the purchase waits for a later query.
                        billingClient.consumeAsync(inventory.getPurchase(creditSku), (purchase, consumeResult) -> onConsumeFinished(purchase, consumeResult));
                    } catch (IabHelper.IabAsyncInProgressException ex) {
                        ex.printStackTrace();
                    }
                }

                private void onConsumeFinished(Purchase purchase, IabResult consumeResult) {
                    Log.d(TAG_IN_APP_CREDIT, "Purchase consumed");
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onError(Throwable t) {

                }
            });
        }
    }

    private void onSetupFinished(IabResult result) {
        Log.d(TAG_IN_APP_CREDIT, "IAP Setup finished.");

        if (!result.isSuccess()) {
            // Oh noes, there was a problem.
            Log.e(TAG_IN_APP_CREDIT, "Problem setting up in-app billing: " + result);
            // Errors the subject, so subscribers learn that no count will come from this session.
            creditsPromise.onError(new Throwable(result.getMessage()));
            return;
        }

        // Have we been disposed of in the meantime? If so, quit.
        if (billingClient == null) return;

        purchaseReceiver = new IabBroadcastReceiver(receiverListener);
        IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        activity.registerReceiver(purchaseReceiver, filter);

        refreshCredits();
    }

    public void launchPurchase() {
        IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = (result, purchase) -> onPurchaseFinished(result, purchase);

        // Generate a random number between 0 and 1 million.
        Random randomNumbers = new Random();
        // Random value from 0 to 999999, sent as the purchase flow's extra string.
        int id = randomNumbers.nextInt(1000000);

        try {
            // The result returns through the activity's onActivityResult, which has to pass it to
            // handleActivityResult for onPurchaseFinished to run; 10002 is the request code
            // linking the two.
            billingClient.launchPurchaseFlow(activity,
                    creditSku,
                    10002,
                    purchaseFinishedListener,
                    Integer.toString(id));
        } catch (IllegalStateException ex) {
            // Billing client setup might have failed (this would be reported earlier).
            // So, just log an error.
            Log.e(TAG_IN_APP_CREDIT, "Error launching purchase flow. Illegal State.");
        } catch (IabHelper.IabAsyncInProgressException exx) {
            Log.e(TAG_IN_APP_CREDIT, "Error launching purchase flow. Another async operation in progress.");
        }
    }

    private void onPurchaseFinished(IabResult result, Purchase purchase) {
        // Only feedback for the user: the credit itself is registered with the server on the
        // inventory path in onInventoryQueried, not here.
        if (result.isFailure()){
            Log.d(TAG_IN_APP_CREDIT, "Error purchasing: " + result);
            Toast.makeText(activity, R.string.MsgFeedbackPurchaseError, Toast.LENGTH_LONG).show();
        } else {
            Log.d(TAG_IN_APP_CREDIT, "Purchase OK");
            Toast.makeText(activity, R.string.MsgFeedbackPurchaseThankYou, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void receivedBroadcast() {
        Log.d(TAG_IN_APP_CREDIT, "Received broadcast notification. Querying inventory.");
        try {
            // Each purchase update re-reads the inventory so a new credit purchase gets registered
            // and consumed.
            billingClient.queryInventoryAsync(inventoryListener);
        } catch (IabHelper.IabAsyncInProgressException exx) {
            Log.e(TAG_IN_APP_CREDIT, "Error querying inventory. Another async operation in progress.");
        }
    }

    public IabHelper getBillingClient() {
        return billingClient;
    }

    public io.reactivex.subjects.Subject<Integer> getCreditsPromise() {
        return creditsPromise;
    }

    public void refreshCredits() {
        Log.d(TAG_IN_APP_CREDIT, "User ID :" + UserIdStore.getUserId(activity));
        // No user id has been stored yet, so the only way to credits is an unconsumed purchase in
        // the inventory; with none there, no count is emitted.
        if (UserIdStore.getUserId(activity) == null) {
            try {
                billingClient.queryInventoryAsync(inventoryListener);
            } catch (IabHelper.IabAsyncInProgressException exx) {
                creditsPromise.onError(exx);
            } catch (IllegalStateException exx) {
                creditsPromise.onError(exx);
            }
        } else {
            JsonRequester r = new JsonRequester(activity);

            // A response without credit_count is only printed and leaves the last count in place;
            // a network error is logged without reaching the subject.
            r.getJson(ApiConfig.getServerUrl() + "/translations/v1/credits/" + UserIdStore.getUserId(activity)).subscribe(new io.reactivex.observers.DisposableObserver<JSONObject>() {
                @Override
                public void onNext(JSONObject obj) {
                    try {
                        creditsPromise.onNext(obj.getInt("credit_count"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable error) {
                    Log.e(TAG_IN_APP_CREDIT, "onError()", error);
                }

                @Override
                public void onComplete() {
                }
            });
        }
    }

    /**
     * Sends a purchase token to the server, which answers with the user id the credits belong to.
     * The PublishSubject only delivers to observers subscribed when the response arrives, so
     * subscribe right after the call; it emits true on success or passes on the request's error.
     */
    public io.reactivex.subjects.Subject<Boolean> registerPurchase(String purchaseID) {
        Log.d(TAG_IN_APP_CREDIT, "Registering purchase: " + purchaseID);
        JsonRequester r = new JsonRequester(activity);
        JSONObject postInfo = new JSONObject();
        io.reactivex.subjects.Subject<Boolean> result = io.reactivex.subjects.PublishSubject.create();

        try {
            postInfo.put("purchase_id", purchaseID);
        } catch (JSONException e) { }

        r.postJson(ApiConfig.getServerUrl() + "/translations/v1/credits/register", postInfo).subscribe(new io.reactivex.observers.DisposableObserver<JSONObject>() {
            @Override
            public void onNext(JSONObject obj) {
                Log.d(TAG_IN_APP_CREDIT, obj.toString());
                try {
                    // Saved before refreshCredits so the refresh takes the server path with this
                    // id; if user_id is missing, the previous id or none is kept and success is
                    // still reported.
                    UserIdStore.saveUserId(activity, obj.getString("user_id"));
                } catch (JSONException e) {
                    Log.e(TAG_IN_APP_CREDIT, e.getMessage());
                    e.printStackTrace();
                }
                refreshCredits();
                result.onNext(true);
            }

            @Override
            public void onError(Throwable error) {
                Log.e(TAG_IN_APP_CREDIT, "onError()", error);
                result.onError(error);
            }

            @Override
            public void onComplete() {
            }
        });

        return result;
    }
}
