/*
 * Tests the donation dialog against BillingClient's test hooks. With no catalogue it must show the
 * billing error. With a catalogue and a purchase it must list the items by price, preselect the
 * purchased one and thank the user after the donate button.
 */
package it.valrevan.common.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import it.valrevan.common.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DonateDialogTest {

    @After
    public void tearDown() {
        // The catalogue and the purchase are set through static methods. They are cleared after
        // each test so one test's billing setup cannot reach the next.
        BillingClient.setTestCatalogue(null);
        BillingClient.setTestPurchase(null);
    }

    private static DonateDialog show() {
        // Each call builds a fresh activity, so dialogs from different tests never share a
        // fragment manager.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DonateDialog dialog = new DonateDialog();
        dialog.show(activity.getFragmentManager(), "DDF");
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void unpaidBillingShowsTheErrorScreen() {
        // No catalogue was set, so the error text replaces both the item spinner and the waiting
        // indicator.
        DonateDialog dialog = show();

        TextView error = dialog.getDialog().findViewById(R.id.error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(error.getText().toString().startsWith("Billing error"));
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.donate_items).getVisibility());
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.waiting).getVisibility());
    }

    @Test
    public void offersDonationsByPriceAndThanksAfterAPurchase() {
        // The catalogue is given as large, small, medium. Sorting by the prices 1000000 < 2000000
        // < 5000000 gives Small, Medium, Large, so Small is at index 0 and Large at index 2.
        BillingClient.setTestCatalogue(Arrays.asList(new SkuDetails("donation.large", "Large", 5000000),
                new SkuDetails("donation.small", "Small", 1000000), new SkuDetails("donation.medium", "Medium", 2000000)));
        // The purchase names the medium item, and the spinner comes up with that item selected.
        BillingClient.setTestPurchase(new Purchase("donation.medium", "token"));
        DonateDialog dialog = show();

        Spinner items = dialog.getDialog().findViewById(R.id.donate_items);
        assertEquals("Small", items.getAdapter().getItem(0).toString());
        assertEquals("Large", items.getAdapter().getItem(2).toString());
        assertEquals("Medium", items.getSelectedItem().toString());
        // The looper is idled after the click so the purchase flow's result reaches the text view
        // before it is read.
        dialog.getDialog().findViewById(R.id.donate_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TextView message = dialog.getDialog().findViewById(R.id.text);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(dialog.getString(R.string.donate_thanks), message.getText().toString());
    }
}
