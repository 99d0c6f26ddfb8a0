/*
 * Wraps a BillingClient for one Activity and turns its results into calls on a BillingListener.
 * The connection starts in the constructor, and readiness or failure is reported asynchronously.
 * purchase() records the SKU in progress so that a later failure in onPurchasesUpdated can name
 * it. Consumption is fire-and-forget, and dispose() ends the connection.
 */
package it.valrevan.common.donate;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Connects to the billing client as soon as it is created and reports to its listener: ready or
 * error after the connection, purchases or a purchase error after a purchase flow.
 */
public class BillingHelper implements PurchasesUpdatedListener {

    /**
     * The four callbacks the owner must handle; a connection failure and a purchase failure arrive
     * through separate methods.
     */
    public interface BillingListener {
        void onBillingReady();
        void onBillingError(int errorCode);
        void onPurchasesUpdated(List<Purchase> purchases);
        void onPurchaseError(String sku, int errorCode);
    }

    private final Activity activity;
    private final BillingListener listener;
    private BillingClient billingClient;
    /**
     * The SKU whose purchase flow is open, used to label a failure; it is null when no flow is
     * running.
     */
    private String pendingSku;

    public BillingHelper(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        // This object is registered as the purchase listener, so flow results come back to
        // onPurchasesUpdated below.
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        // Connection is asynchronous; other methods called before onBillingReady may reach a
        // client that is not yet connected.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    BillingHelper.this.listener.onBillingReady();
                } else {
                    BillingHelper.this.listener.onBillingError(responseCode);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect after setup is reported like a setup error; no reconnection is
                // attempted here.
                BillingHelper.this.listener.onBillingError(BillingClient.BillingResponse.SERVICE_DISCONNECTED);
            }
        });
    }

    /**
     * Results go straight to the caller's listener, not to the BillingListener.
     */
    public void querySkuDetails(String skuType, List<String> skus, SkuDetailsResponseListener responseListener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(skuType).build();
        billingClient.querySkuDetailsAsync(params, responseListener);
    }

    /** Starts the purchase flow; the outcome arrives later through the listener. */
    public void purchase(String sku, String skuType) {
        // Set before launching so that a result arriving through onPurchasesUpdated can name this
        // SKU.
        pendingSku = sku;
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(sku).setType(skuType).build();
        int responseCode = billingClient.launchBillingFlow(activity, params);
        if (responseCode != BillingClient.BillingResponse.OK) {
            // The flow never started, so the error is reported at once and nothing stays pending.
            pendingSku = null;
            listener.onPurchaseError(sku, responseCode);
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Success needs both OK and a non-null list; OK with a null list is reported as an error.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            listener.onPurchasesUpdated(purchases);
        } else {
            // pendingSku can be null here, for example for an update that no purchase() call
            // started.
            listener.onPurchaseError(pendingSku, responseCode);
        }
        // Cleared in every case so a later unrelated update does not reuse an old SKU.
        pendingSku = null;
    }

    public void consume(String purchaseToken) {
        // The result is ignored, so the caller never learns whether consumption succeeded.
        billingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String token) {
                // A failed consumption leaves the item owned; nothing is shown for it.
            }
        });
    }

    /**
     * Calls after dispose would hit the null client; calling dispose twice is harmless.
     */
    public void dispose() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Maps known response codes to English text; any other code, OK included, becomes "Error "
     * followed by the number, for example "Error 42".
     */
    public static String errorMessage(int errorCode) {
        switch (errorCode) {
            case BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED:
                return "Feature not supported";
            case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
                return "Billing service disconnected";
            case BillingClient.BillingResponse.USER_CANCELED:
                return "Cancelled by the user";
            case BillingClient.BillingResponse.SERVICE_UNAVAILABLE:
                return "Billing service unavailable";
            case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                return "Billing unavailable";
            case BillingClient.BillingResponse.ITEM_UNAVAILABLE:
                return "Item unavailable";
            case BillingClient.BillingResponse.DEVELOPER_ERROR:
                return "Developer error";
            case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                return "Item already owned";
            case BillingClient.BillingResponse.ITEM_NOT_OWNED:
                return "Item not owned";
            default:
                return "Error " + errorCode;
        }
    }
}
