// Stand-in for the app store's billing service, written for this project: there is no store here,
// so nothing is ever paid; only a test may put a catalogue or a purchase in place.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Client of the billing service. There is no billing service on this machine: startConnection
 * answers BILLING_UNAVAILABLE, so no query or purchase goes through. Only a test's own call to
 * setTestCatalogue makes the service answer (offering that catalogue), and only setTestPurchase
 * lets a purchase flow for that item come back as bought; any other flow comes back unpaid.
 * Answers arrive on the main thread.
 */
public class BillingClient {

    /** Response codes. */
    public static final class BillingResponse {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponse() {
        }
    }

    private static List<SkuDetails> testCatalogue;
    private static Purchase testPurchase;

    /** For tests only: the items a test's billing service offers (null = no service, the default). */
    public static void setTestCatalogue(List<SkuDetails> catalogue) {
        testCatalogue = catalogue;
    }

    /** For tests only: the purchase a test's billing service completes (null = none, the default). */
    public static void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null)
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public void startConnection(final BillingClientStateListener listener) {
        final boolean available = testCatalogue != null;
        handler.post(() -> {
            ready = available;
            listener.onBillingSetupFinished(available ? BillingResponse.OK : BillingResponse.BILLING_UNAVAILABLE);
        });
    }

    public void endConnection() {
        ready = false;
    }

    /** Answers with the catalogue entries among the asked SKUs. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!ready) {
            handler.post(() -> listener.onSkuDetailsResponse(BillingResponse.SERVICE_DISCONNECTED, null));
            return;
        }
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : testCatalogue)
            if (params.skus.contains(details.a()))
                found.add(details);
        handler.post(() -> listener.onSkuDetailsResponse(BillingResponse.OK, found));
    }

    /** Starts buying the SKU; the outcome goes to the PurchasesUpdatedListener. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready)
            return BillingResponse.SERVICE_DISCONNECTED;
        final Purchase purchase = testPurchase;
        handler.post(() -> {
            if (purchase != null && purchase.a().equals(params.sku))
                purchasesListener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase));
            else
                purchasesListener.onPurchasesUpdated(BillingResponse.BILLING_UNAVAILABLE, null);
        });
        return BillingResponse.OK;
    }

    /** Uses up a bought item so that it can be bought again. */
    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        final Purchase purchase = testPurchase;
        final boolean owned = ready && purchase != null && purchase.b().equals(purchaseToken);
        if (owned)
            testPurchase = null;
        final int code = owned ? BillingResponse.OK : ready ? BillingResponse.ITEM_NOT_OWNED : BillingResponse.SERVICE_DISCONNECTED;
        handler.post(() -> listener.onConsumeResponse(code, purchaseToken));
    }
}
