package video.tools.easysubtitles.premium;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.appkit.core.activity.LifecycleComponent;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import video.tools.easysubtitles.R;
import video.tools.easysubtitles.helper.ApiConfig;

/**
 * Premium state of the user, read from the in-app billing service: the premium SKU owned means PREMIUM.
 * Until the inventory has been read the user counts as FREE.
 */
public class ActivityGuard implements LifecycleComponent {
    public static final int FREE = 1;
    public static final int PREMIUM = 2;
    static final String SKU_PREMIUM = "premium_upgrade";
    private static final int REQUEST_PURCHASE = 10001;
    private static final String TAG = "ES_ACTIVITY_GUARD";

    private final BehaviorSubject<Integer> status = BehaviorSubject.createDefault(FREE);
    private Activity activity;
    private IabHelper billing;
    private boolean ready;
    private boolean queryOnSetup;

    public void init(Activity activity) {
        this.activity = activity;
    }

    /** Sets up billing and reads the inventory, and again at every onStart. */
    public void start() {
        queryOnSetup = true;
        prepare();
    }

    /** Sets up billing only (a purchase can then be launched); the inventory is not read. */
    public void prepare() {
        if (billing != null) return;
        billing = new IabHelper(activity, ApiConfig.getPublicKey());
        billing.startSetup(result -> {
            if (billing == null) return;
            if (!result.isSuccess()) {
                Log.e(TAG, "Billing setup failed: " + result);
                return;
            }
            ready = true;
            if (queryOnSetup) queryInventory();
        });
    }

    public Observable<Integer> getStatus() {
        return status;
    }

    public boolean isPremium() {
        return Integer.valueOf(PREMIUM).equals(status.getValue());
    }

    /** True for a premium user; a free user is offered premium instead and false is returned. */
    public boolean requirePremium(Activity caller) {
        if (isPremium()) return true;
        new AlertDialog.Builder(caller)
                .setTitle(R.string.Premium)
                .setMessage(R.string.PremiumOffer)
                .setPositiveButton(R.string.PremiumBuy, (dialog, which) -> launchPurchase(caller))
                .setNegativeButton(R.string.Cancel, null)
                .show();
        return false;
    }

    Activity getActivity() {
        return activity;
    }

    private void launchPurchase(Activity caller) {
        try {
            if (billing == null || !ready) throw new IllegalStateException("Billing not set up");
            billing.launchPurchaseFlow(caller, SKU_PREMIUM, REQUEST_PURCHASE, (result, purchase) -> onPurchaseFinished(caller, result, purchase), "");
        } catch (IllegalStateException | IabHelper.IabAsyncInProgressException e) {
            Log.e(TAG, "Error launching purchase flow", e);
            Toast.makeText(caller, R.string.MsgFeedbackPurchaseError, Toast.LENGTH_LONG).show();
        }
    }

    private void onPurchaseFinished(Activity caller, IabResult result, Purchase purchase) {
        if (result.isFailure() || purchase == null || !SKU_PREMIUM.equals(purchase.getSku())) {
            Log.d(TAG, "Error purchasing: " + result);
            Toast.makeText(caller, R.string.MsgFeedbackPurchaseError, Toast.LENGTH_LONG).show();
            return;
        }
        status.onNext(PREMIUM);
        Toast.makeText(caller, R.string.MsgFeedbackPurchaseThankYou, Toast.LENGTH_LONG).show();
    }

    private void queryInventory() {
        try {
            billing.queryInventoryAsync((result, inventory) -> onInventory(result, inventory));
        } catch (IllegalStateException | IabHelper.IabAsyncInProgressException e) {
            Log.e(TAG, "Error querying inventory", e);
        }
    }

    private void onInventory(IabResult result, Inventory inventory) {
        if (billing == null) return;
        if (result.isFailure()) {
            Log.e(TAG, "Failed to query inventory: " + result);
            return;
        }
        int state = inventory.hasPurchase(SKU_PREMIUM) ? PREMIUM : FREE;
        if (state != status.getValue()) status.onNext(state);
    }

    @Override
    public void onStart() {
        // A registered guard not started yet starts now; a started one reads the inventory again, so
        // a purchase made while the activity was away (e.g. on the offer page) shows on return.
        if (billing == null && activity != null) start();
        else if (queryOnSetup && ready) queryInventory();
    }

    @Override
    public void onDestroy() {
        billing = null;
        ready = false;
    }
}
