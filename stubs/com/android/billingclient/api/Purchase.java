// Stand-in for the app store's billing service, written for this project: there is no store here,
// so nothing is ever paid; only a test may put a catalogue or a purchase in place.
package com.android.billingclient.api;

/** A bought item: a() = getSku, b() = getPurchaseToken. */
public class Purchase {

    private final String sku;
    private final String purchaseToken;

    /**
     * Unlike the library's, which parses JSON and a signature.
     */
    public Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String a() {
        return sku;
    }

    public String b() {
        return purchaseToken;
    }
}
