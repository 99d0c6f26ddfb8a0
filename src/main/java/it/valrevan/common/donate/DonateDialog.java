/*
 * Lets the user make a donation through in-app billing. The view starts in a waiting state. A
 * BillingHelper is created on first resume, and when it reports ready the three donation products
 * are queried and shown in a spinner sorted by price. The donate button starts a purchase and
 * marks it pending. Any purchase update consumes donation purchases, and a pending flag switches
 * the view to a thank-you message. Billing errors replace the content with an error text.
 */
package it.valrevan.common.donate;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import it.valrevan.common.R;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DonateDialog extends DialogFragment implements BillingHelper.BillingListener {
    /**
     * Product ids that are both queried for display and consumed when purchased.
     */
    private String[] donationSkus = new String[] {
            "donation.small",
            "donation.medium",
            "donation.large"
    };
    private String[] testSkus = new String[] {
            "android.test.purchased",
            "android.test.cancelled",
            "android.test.refunded",
            "android.test.item_unavailable"
    };
    private BillingHelper billingHelper;
    private View waitingView;
    private TextView errorView;
    private TextView messageView;
    private Spinner donateItemSpinner;
    private Button donateButton;
    private Button cancelButton;
    private ArrayAdapter<DonateItem> itemAdapter;
    /**
     * Set by the donate button and cleared by the next purchase update. Updates that arrive
     * without a click consume purchases but show no thanks.
     */
    private boolean purchasePending;

    /**
     * Each show method sets all six views, so whichever ran last fully defines what is visible.
     */
    private void showError(String message) {
        waitingView.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        donateItemSpinner.setVisibility(View.GONE);
        donateButton.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(message);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setText(R.string.ok);
    }

    /**
     * The cancel button is hidden too, so no button can close the dialog while waiting.
     */
    private void showWaiting() {
        donateItemSpinner.setVisibility(View.GONE);
        donateButton.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        waitingView.setVisibility(View.VISIBLE);
    }

    private void showDonateItems() {
        waitingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        donateItemSpinner.setVisibility(View.VISIBLE);
        donateButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setText(R.string.cancel);
    }

    private void showThanks() {
        waitingView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        donateItemSpinner.setVisibility(View.GONE);
        donateButton.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(R.string.donate_thanks);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setText(R.string.ok);
    }

    @Override
    public void onBillingReady() {
        billingHelper.querySkuDetails("inapp", Arrays.asList(donationSkus), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetails) {
                // On any other response code nothing changes and the view stays in the waiting
                // state.
                if (responseCode == BillingClient.BillingResponse.OK)
                {
                    for(SkuDetails sd : skuDetails)
                    {
                        DonateItem di = new DonateItem();
                        di.sku = sd.a();
                        di.title = sd.b();
                        di.priceMicros = sd.c();
                        itemAdapter.add(di);
                        // Orders items by ascending price, e.g. 990000 micros comes before 1990000
                        // micros, and equal prices compare as 0.
                        itemAdapter.sort(new Comparator() {
                            public int compareByPrice(DonateItem o1, DonateItem o2)
                            {
                                return o1.priceMicros == o2.priceMicros ? 0 : o1.priceMicros > o2.priceMicros ? 1 : -1;
                            }

                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareByPrice((DonateItem) o1, (DonateItem) o2);
                            }
                        });
                        // With more than one item, the second entry after sorting (the second
                        // cheapest) is preselected.
                        if(itemAdapter.getCount() > 1)
                            donateItemSpinner.setSelection(1);
                    }
                    // Called even when the list is empty, so the spinner and button can appear
                    // with no items.
                    showDonateItems();
                }
            }
        });
    }

    @Override
    public void onBillingError(int errorCode) {
        showError(String.format("Billing error\n%s", BillingHelper.errorMessage(errorCode)));
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        // Only purchases of the donation ids are consumed, and any other purchase is left as it
        // is.
        List<String> suppotedSkus = Arrays.asList(donationSkus);
        for(Purchase purchase : purchases) {
            if(suppotedSkus.contains(purchase.a())) {
                billingHelper.consume(purchase.b());
            }
        }
        if(purchasePending) {
            purchasePending = false;
            showThanks();
        }
    }

    @Override
    public void onPurchaseError(String sku, int errorCode) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps billingHelper across configuration changes instead of
        // building a new one each time.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_CommonLibrary_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.donate);
        // The views are rebuilt on each creation, so the adapter below starts empty and is filled
        // only by a later onBillingReady.
        View view = inflater.inflate(R.layout.donate_dialog, container);
        waitingView = view.findViewById(R.id.waiting);
        errorView = (TextView) view.findViewById(R.id.error);
        messageView = (TextView) view.findViewById(R.id.text);
        donateItemSpinner = (Spinner) view.findViewById(R.id.donate_items);
        donateButton = (Button) view.findViewById(R.id.donate_button);
        cancelButton = (Button) view.findViewById(R.id.negative_button);
        donateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The purchase is started before the flag is set, so the flag marks that the next
                // update came after this click.
                billingHelper.purchase(((DonateItem) donateItemSpinner.getSelectedItem()).sku, "inapp");
                purchasePending = true;
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The spinner shows each item's title through DonateItem.toString.
        itemAdapter = new ArrayAdapter<DonateItem>(getActivity(), android.R.layout.simple_spinner_item);
        itemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        donateItemSpinner.setAdapter(itemAdapter);
        showWaiting();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper is released only when the fragment is really destroyed, which a retained
        // fragment does not undergo on a configuration change.
        if(billingHelper != null)
            billingHelper.dispose();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check keeps one helper across repeated resumes, and its listener is this
        // dialog.
        if(billingHelper == null)
            billingHelper = new BillingHelper(getActivity(), this);
    }

    private static class DonateItem {
        public long priceMicros;
        public String sku;
        public String title;

        @Override
        public String toString() {
            return title;
        }
    }
}
