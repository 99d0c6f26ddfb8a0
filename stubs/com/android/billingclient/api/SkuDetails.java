// Stand-in for the app store's billing service, written for this project: there is no store here,
// so nothing is ever paid; only a test may put a catalogue or a purchase in place.
package com.android.billingclient.api;

/** An item on sale: a() = getSku, b() = getTitle, c() = getPriceAmountMicros. */
public class SkuDetails {

    private final String sku;
    private final String title;
    private final long priceAmountMicros;

    /**
     * Built from fields, unlike the library's, which parses JSON.
     */
    public SkuDetails(String sku, String title, long priceAmountMicros) {
        this.sku = sku;
        this.title = title;
        this.priceAmountMicros = priceAmountMicros;
    }

    public String a() {
        return sku;
    }

    public String b() {
        return title;
    }

    public long c() {
        return priceAmountMicros;
    }
}
