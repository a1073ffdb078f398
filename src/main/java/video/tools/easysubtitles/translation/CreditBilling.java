package video.tools.easysubtitles.translation;

import a.a.b_2;

import android.app.Activity;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.a.a.a.a.a_2;
import com.a.a.a.a.c;
import com.a.a.a.a.d;
import com.a.a.a.a.e;
import com.a.a.a.a.f;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.helper.ApiConfig;
import video.tools.easysubtitles.helper.JsonRequester;

public class CreditBilling implements a_2.a_3 {
    private static final String TAG_IN_APP_CREDIT = "ES_IN_APP_TRANS_CREDIT";

    private c billingClient;
    private a_2.a_3 receiverListener;
    private a_2 purchaseReceiver;
    private Activity activity;
    private c.f inventoryListener;
    private a.a.g.c<Integer> creditsPromise;
    private static String creditSku = "es_translation_credit";

    public CreditBilling(Activity activity) {
        this.activity = activity;
    }

    public void initBilling() {
        creditsPromise = a.a.g.a_2.b();

        inventoryListener = (result, inventory) -> onInventoryQueried(result, inventory);

        billingClient = new c(activity, ApiConfig.getPublicKey());

        // enable debug logging (for a production application, you should set this to false).
        billingClient.a(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        receiverListener = this;
        billingClient.a(result -> onSetupFinished(result));
    }

    private void onInventoryQueried(d result, e inventory) {
        if (result.c()){
            // handle error
            Log.e(TAG_IN_APP_CREDIT, "Failed to query inventory: " + result);
            return;
        }

        // is there an unconsumed credit purchase?
        Log.d(TAG_IN_APP_CREDIT, inventory.toString());
        if (inventory.b(creditSku)) {
            registerPurchase(inventory.a(creditSku).c()).a((b_2) new a.a.e.a_2<Void>() {
                @Override
                public void a(Void value) {
                    Log.d(TAG_IN_APP_CREDIT, "Consuming purchase");
                    try {
                        Log.d(TAG_IN_APP_CREDIT, inventory.toString());
                        billingClient.a(inventory.a(creditSku), (purchase, consumeResult) -> onConsumeFinished(purchase, consumeResult));
                    } catch (c.a_2 ex) {
                        ex.printStackTrace();
                    }
                }

                private void onConsumeFinished(f purchase, d consumeResult) {
                    Log.d(TAG_IN_APP_CREDIT, "Purchase consumed");
                }

                @Override
                public void a() {

                }

                @Override
                public void a(Throwable t) {

                }
            });
        }
    }

    private void onSetupFinished(d result) {
        Log.d(TAG_IN_APP_CREDIT, "IAP Setup finished.");

        if (!result.b()) {
            // Oh noes, there was a problem.
            Log.e(TAG_IN_APP_CREDIT, "Problem setting up in-app billing: " + result);
            creditsPromise.a(new Throwable(result.a()));
            return;
        }

        // Have we been disposed of in the meantime? If so, quit.
        if (billingClient == null) return;

        purchaseReceiver = new a_2(receiverListener);
        IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        activity.registerReceiver(purchaseReceiver, filter);

        refreshCredits();
    }

    public void launchPurchase() {
        c.d purchaseFinishedListener = (result, purchase) -> onPurchaseFinished(result, purchase);

        // Generate a random number between 0 and 1 million.
        Random randomNumbers = new Random();
        int id = randomNumbers.nextInt(1000000);

        try {
            billingClient.a(activity,
                    creditSku,
                    10002,
                    purchaseFinishedListener,
                    Integer.toString(id));
        } catch (IllegalStateException ex) {
            // Billing client setup might have failed (this would be reported earlier).
            // So, just log an error.
            Log.e(TAG_IN_APP_CREDIT, "Error launching purchase flow. Illegal State.");
        } catch (c.a_2 exx) {
            Log.e(TAG_IN_APP_CREDIT, "Error launching purchase flow. Another async operation in progress.");
        }
    }

    private void onPurchaseFinished(d result, f purchase) {
        if (result.c()){
            Log.d(TAG_IN_APP_CREDIT, "Error purchasing: " + result);
            Toast.makeText(activity, R.string.MsgFeedbackPurchaseError, Toast.LENGTH_LONG).show();
        } else {
            Log.d(TAG_IN_APP_CREDIT, "Purchase OK");
            Toast.makeText(activity, R.string.MsgFeedbackPurchaseThankYou, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void a() {
        Log.d(TAG_IN_APP_CREDIT, "Received broadcast notification. Querying inventory.");
        try {
            billingClient.a(inventoryListener);
        } catch (c.a_2 exx) {
            Log.e(TAG_IN_APP_CREDIT, "Error querying inventory. Another async operation in progress.");
        }
    }

    public c getBillingClient() {
        return billingClient;
    }

    public a.a.g.c<Integer> getCreditsPromise() {
        return creditsPromise;
    }

    public void refreshCredits() {
        Log.d(TAG_IN_APP_CREDIT, "User ID :" + UserIdStore.getUserId(activity));
        if (UserIdStore.getUserId(activity) == null) {
            try {
                billingClient.a(inventoryListener);
            } catch (c.a_2 exx) {
                creditsPromise.a(exx);
            } catch (IllegalStateException exx) {
                creditsPromise.a(exx);
            }
        } else {
            JsonRequester r = new JsonRequester(activity);

            r.getJson(ApiConfig.getServerUrl() + "/translations/v1/credits/" + UserIdStore.getUserId(activity)).a((b_2) new a.a.e.a_2<JSONObject>() {
                @Override
                public void a(JSONObject obj) {
                    try {
                        creditsPromise.a(obj.getInt("credit_count"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void a(Throwable error) {
                    Log.e(TAG_IN_APP_CREDIT, "onError()", error);
                }

                @Override
                public void a() {
                }
            });
        }
    }

    public a.a.g.c<Void> registerPurchase(String purchaseID) {
        Log.d(TAG_IN_APP_CREDIT, "Registering purchase: " + purchaseID);
        JsonRequester r = new JsonRequester(activity);
        JSONObject postInfo = new JSONObject();
        a.a.g.c<Void> result = a.a.g.b.b();

        try {
            postInfo.put("purchase_id", purchaseID);
        } catch (JSONException e) { }

        r.postJson(ApiConfig.getServerUrl() + "/translations/v1/credits/register", postInfo).a((b_2) new a.a.e.a_2<JSONObject>() {
            @Override
            public void a(JSONObject obj) {
                Log.d(TAG_IN_APP_CREDIT, obj.toString());
                try {
                    UserIdStore.saveUserId(activity, obj.getString("user_id"));
                } catch (JSONException e) {
                    Log.e(TAG_IN_APP_CREDIT, e.getMessage());
                    e.printStackTrace();
                }
                refreshCredits();
                result.a((Void) null);
            }

            @Override
            public void a(Throwable error) {
                Log.e(TAG_IN_APP_CREDIT, "onError()", error);
                result.a(error);
            }

            @Override
            public void a() {
            }
        });

        return result;
    }
}
