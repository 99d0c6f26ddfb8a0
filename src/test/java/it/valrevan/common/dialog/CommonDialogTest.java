/*
 * Tests the shared dialog fragments by showing each one in a bare Robolectric activity, working
 * its views and then reading the state the dialog kept and passed to its callback. Both helpers
 * idle the main looper after acting, so callbacks, dismissals and posted work have all run before
 * any assertion. Every callback in these tests adds the dialog to results, so the list's size
 * counts how many closes were reported.
 */
package it.valrevan.common.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import it.valrevan.common.R;
import it.valrevan.common.saveto.SendToSdCardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonDialogTest {
    private Activity activity;
    /**
     * Each reported dialog is appended and duplicates are kept, so two closes give a size of two.
     */
    private final List<CommonDialog<?>> results = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its fragment manager can
        // commit the dialog transactions.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void show(DialogFragment dialog) {
        dialog.show(activity.getFragmentManager(), "D");
        // show() only queues the transaction. Executing pending transactions makes getDialog()
        // non-null before a test reaches into its views.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(DialogFragment dialog, int buttonId) {
        // findViewById on the Dialog searches its window content, so buttonId must belong to the
        // dialog's layout. An id that is not there gives a NullPointerException.
        dialog.getDialog().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void confirmDialogReportsWhichButtonClosedIt() {
        // The callback is results::add. Nothing is awaited, because click idles the looper.
        MessageDialog ok = CommonDialog.newConfirmInstance("Confirm", "Delete?", results::add);
        show(ok);
        click(ok, R.id.positive_button);
        MessageDialog cancel = CommonDialog.newConfirmInstance("Confirm", "Delete?", results::add);
        show(cancel);
        click(cancel, R.id.negative_button);

        // One entry for each dialog: the positive click and the negative click each report once.
        assertEquals(2, results.size());
        assertTrue(ok.isConfirmed() && ok.isPositive() && !ok.isCancelled());
        assertTrue(cancel.isCancelled() && !cancel.isConfirmed());
        assertFalse(cancel.isPositive());
        // Both are null after the click, so either button dismisses the fragment and does not just
        // hide the view.
        assertNull(ok.getDialog());
        assertNull(cancel.getDialog());
    }

    @Test
    public void backCancelsAndStillCallsBack() {
        MessageDialog dialog = MessageDialog.newInstance("Warning", "Text", results::add);
        show(dialog);

        // cancel() goes down the same path as the back key on a cancelable dialog.
        dialog.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        // The callback also fires on cancel, so callers get one report whichever way the dialog
        // closed, and isPositive stays false.
        assertEquals(1, results.size());
        assertTrue(dialog.isCancelled());
        assertFalse(dialog.isPositive());
    }

    @Test
    public void messageDialogShowsItsTextAndOnlyOk() {
        MessageDialog dialog = CommonDialog.newInstance("Error", "Disk full");
        show(dialog);

        // The message goes to R.id.text, and the negative button is GONE rather than INVISIBLE, so
        // it takes no layout space.
        assertEquals("Disk full", ((android.widget.TextView) dialog.getDialog().findViewById(R.id.text)).getText().toString());
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.positive_button).getVisibility());
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.negative_button).getVisibility());
    }

    @Test
    public void inputAndPasswordDialogsHandBackWhatWasTyped() {
        InputDialog input = InputDialog.newInstance("New folder", "Folder name", results::add);
        show(input);
        ((EditText) input.getDialog().findViewById(R.id.input)).setText("logs");
        // The text is set before the positive click that closes the dialog.
        click(input, R.id.positive_button);
        PasswordDialog password = PasswordDialog.create("Backup", "Password", results::add);
        show(password);
        ((EditText) password.getDialog().findViewById(R.id.password)).setText("s3cret");
        click(password, R.id.positive_button);

        // The getters still return the typed text after the dialog has closed.
        assertEquals("logs", input.getInputText());
        assertTrue(input.isConfirmed());
        assertEquals("s3cret", password.getPassword());
        assertTrue(password.isConfirmed());
    }

    @Test
    public void sendToDialogOffersSaveToSdCardFirst() {
        List<Boolean> toSdCard = new ArrayList<>();
        // The outcome becomes one boolean: true only if the dialog was not cancelled and the
        // SD-card entry was picked.
        SendToDialog dialog = SendToDialog.newInstance("Send to", "text/plain",
                d -> toSdCard.add(!d.isCancelled() && d.isSendToSdCard()));
        show(dialog);
        ListView list = dialog.getDialog().findViewById(R.id.list);
        // performItemClick needs a row view, so getView builds the row at position 0, which the
        // test expects to be the SD-card entry.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(true), toSdCard);
        // The target is a class name string, here the SD-card activity's.
        assertEquals(SendToSdCardActivity.class.getName(), dialog.getTargetActivity());
    }

    @Test
    public void changePasswordAsksForTheOldOneOnlyWhenChanging() {
        ChangePasswordDialog set = ChangePasswordDialog.newSetPasswordInstance(results::add);
        show(set);
        // The set-password variant hides the whole old-password group, not just the field.
        assertEquals(View.GONE, set.getDialog().findViewById(R.id.old_password_grp).getVisibility());
        ChangePasswordDialog change = ChangePasswordDialog.newChangePasswordInstance(results::add);
        show(change);
        ((EditText) change.getDialog().findViewById(R.id.old_password)).setText("old");
        ((EditText) change.getDialog().findViewById(R.id.new_password)).setText("new");
        click(change, R.id.positive_button);

        assertTrue(change.isConfirmed());
        assertEquals("old", change.getOldPassword());
        assertEquals("new", change.getNewPassword());
        // set was shown but never clicked, so it stays unconfirmed.
        assertFalse(set.isConfirmed());
    }
}
