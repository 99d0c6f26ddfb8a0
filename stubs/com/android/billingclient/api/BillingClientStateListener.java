// Stand-in for the app store's billing service, written for this project: there is no store here,
// so nothing is ever paid; only a test may put a catalogue or a purchase in place.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
