/*
 * The constructor used decides the kind. run acts only for kind 0, and onClick acts only for kinds
 * 1 and 3, so the same object serves either as a Runnable or as a click listener. Any other kind
 * does nothing.
 */
package l4;

import android.view.View;

import androidx.lifecycle.MutableLiveData;

import com.alvavex.svenbenny.googlebilling.GoogleBillingHandler;
import com.alvavex.svenbenny.mibkit.activities.AlvaVexSharePreviewActivity;
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent;

import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * One small task class shared by three callers, told apart by its kind: 0 runs the query of the
 * owned subscriptions of a billing handler into a LiveData; 1 is the play button of the audio
 * share preview; 3 is the buy button of a subscription (asks the issue manager to purchase it).
 */
public class PurchaseQueryRunnable implements Runnable, View.OnClickListener {
    /**
     * The item type passed to the purchase query, which selects subscriptions rather than one-time
     * products.
     */
    private static final String ITEM_TYPE_SUBS = "subs";
    /**
     * The billing handler, activity or product, cast back according to mKind.
     */
    private final Object mTarget;
    /**
     * Only the kind-0 constructor sets this, to the LiveData passed to the query.
     */
    private final Object mData;
    private final int mKind;

    /**
     * Always kind 0.
     */
    public PurchaseQueryRunnable(GoogleBillingHandler handler, MutableLiveData<List<com.android.billingclient.api.Purchase>> data) {
        mTarget = handler;
        mData = data;
        mKind = 0;
    }

    /**
     * The kind is stored as given; for an activity, only kind 1 is acted on.
     */
    public PurchaseQueryRunnable(AlvaVexSharePreviewActivity activity, int kind) {
        mTarget = activity;
        mData = null;
        mKind = kind;
    }

    public PurchaseQueryRunnable(ProductInfo product, int kind) {
        mTarget = product;
        mData = null;
        mKind = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        if (mKind == 0) {
            // The casts rely on kind 0 coming only from the billing-handler constructor.
            GoogleBillingHandler.runQueryPurchases((GoogleBillingHandler) mTarget, ITEM_TYPE_SUBS,
                    (MutableLiveData<List<com.android.billingclient.api.Purchase>>) mData);
        }
    }

    @Override
    public void onClick(View view) {
        if (mKind == 1) {
            AlvaVexSharePreviewActivity.handlePlayClick((AlvaVexSharePreviewActivity) mTarget, view);
        } else if (mKind == 3) {
            // Posts to the default EventBus; whichever subscriber handles PurchaseProductEvent
            // starts the purchase.
            EventBus.getDefault().post(new PurchaseProductEvent((ProductInfo) mTarget));
        }
    }
}
