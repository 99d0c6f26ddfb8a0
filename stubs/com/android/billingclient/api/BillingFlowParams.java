// Stand-in for the app store's billing service, written for this project: there is no store here,
// so nothing is ever paid; only a test may put a catalogue or a purchase in place.
package com.android.billingclient.api;

/** The SKU (and its type) a purchase flow is for. */
public class BillingFlowParams {

    final String sku;
    final String type;

    private BillingFlowParams(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String sku;
        private String type;

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku, type);
        }
    }
}
