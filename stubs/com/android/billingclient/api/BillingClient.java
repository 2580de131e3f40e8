// Stand-in for Google Play Billing's BillingClient: no Play Store runs here. It answers unpaid;
// only a test's own call to markPaid lets the next purchase flow for a SKU succeed.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class BillingClient {

    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    /** What the store knows of one app: SKUs paid for but not yet delivered, and owned purchases. */
    private static class Store {
        final Set<String> paid = new HashSet<>();
        final List<Purchase> owned = new ArrayList<>();
    }

    private static final WeakHashMap<Context, Store> STORES = new WeakHashMap<>();

    private final Store store;
    private final PurchasesUpdatedListener listener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.store = storeOf(context);
        this.listener = listener;
    }

    private static synchronized Store storeOf(Context context) {
        Context app = context.getApplicationContext();
        Store store = STORES.get(app);
        if (store == null) {
            store = new Store();
            STORES.put(app, store);
        }
        return store;
    }

    /** For tests only: the user pays for the SKU in the next purchase flow. */
    public static void markPaid(Context context, String sku) {
        storeOf(context).paid.add(sku);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * This stub reports setup finished with OK at once, on the calling thread, unlike the Play
     * library, which connects to the store service asynchronously and can report failure or
     * disconnection.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    /**
     * In this stub the listener is called before this method returns and no purchase screen
     * appears, unlike the Play library, which shows the store's purchase UI and reports the result
     * later.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSku();
        for (Purchase purchase : store.owned) {
            if (purchase.getSku().equals(sku)) {
                listener.onPurchasesUpdated(BillingResponse.ITEM_ALREADY_OWNED, null);
                return BillingResponse.ITEM_ALREADY_OWNED;
            }
        }
        if (!store.paid.remove(sku)) {
            listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            return BillingResponse.USER_CANCELED;
        }
        Purchase purchase = new Purchase(sku);
        store.owned.add(purchase);
        List<Purchase> bought = new ArrayList<>();
        bought.add(purchase);
        listener.onPurchasesUpdated(BillingResponse.OK, bought);
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(store.owned));
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
