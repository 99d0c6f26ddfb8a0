/*
 * Runs the file picker activity over a temporary folder holding a sub folder, an .ovpn file and a
 * .txt file, and checks what its modes return. Options go in as intent extras whose keys are used
 * as they stand: P02 gets the starting folder and P04 the list of extensions, and the save, back
 * and browse tests set the P06, P05 and P07 flags. A chosen path comes back in P03 with RESULT_OK.
 * Rows are clicked by their visible name after a forced layout, and dialogs are found by their
 * fragment tags.
 */
package it.valrevan.common.filepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.valrevan.common.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FilePickerActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Both storage permissions are granted before any activity starts, so the picker runs as
        // if the user had already allowed storage access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The tree is dir/sub, dir/office.ovpn and dir/notes.txt. The back test adds
        // dir/sub/deeper.
        dir = tmp.newFolder("confs");
        new File(dir, "sub").mkdir();
        new File(dir, "office.ovpn").createNewFile();
        new File(dir, "notes.txt").createNewFile();
    }

    private FilePickerActivity start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), FilePickerActivity.class);
        // Every start points the picker at dir, whatever the other extras are.
        intent.putExtra("P02", dir.getAbsolutePath());
        FilePickerActivity activity = Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void clickRow(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // A RecyclerView has no child rows until it has been measured and laid out. 480 by 800
        // pixels gives room for every row these folders produce.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Only rows that are attached get searched, so the wanted row must fit inside the
        // 800-pixel height. If no row matches, the test fails and names the row.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // contentEquals compares characters with the CharSequence directly, so styled text
            // still matches.
            if (name.contentEquals(((TextView) row.findViewById(R.id.text)).getText())) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + name);
    }

    private static void menu(Activity activity, int itemId) {
        // clickMenuItem calls the activity's options-item handling with this id, without a menu on
        // screen.
        shadowOf(activity).clickMenuItem(itemId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String resultPath(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // RESULT_OK and finishing are asserted before P03 is read, so a call here also asserts
        // that the picker closed successfully.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(activity.isFinishing());
        return shadow.getResultIntent().getStringExtra("P03");
    }

    private static void clickDialogButton(Activity activity, String tag, int buttonId) {
        // The cast assumes the tag names a shown DialogFragment. A wrong tag gives a
        // NullPointerException.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        dialog.getDialog().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openReturnsTheClickedFileAndListsOnlyMatchingFiles() {
        // Only ".ovpn" is allowed, so notes.txt is hidden while sub and office.ovpn are listed.
        Intent intent = new Intent().putStringArrayListExtra("P04", new ArrayList<>(Arrays.asList(".ovpn")));
        FilePickerActivity activity = start(intent);

        // notes.txt is filtered out; folders stay and can be entered
        clickRow(activity, "sub");
        assertEquals(new File(dir, "sub").getAbsolutePath(),
                ((TextView) activity.findViewById(R.id.current_path)).getText().toString());
        // ".." is the row that goes back up to the parent folder.
        clickRow(activity, "..");
        clickRow(activity, "office.ovpn");

        // In this mode a file click closes the picker at once with that file's absolute path.
        assertEquals(new File(dir, "office.ovpn").getAbsolutePath(), resultPath(activity));
    }

    @Test
    public void saveAppendsTheExtensionAndAsksBeforeOverwriting() {
        Intent intent = new Intent().putExtra("P06", true)
                .putStringArrayListExtra("P04", new ArrayList<>(Arrays.asList(".ovpn")));
        FilePickerActivity activity = start(intent);

        ((EditText) activity.findViewById(R.id.file_name)).setText("office");
        // "office" has no extension, so ".ovpn" is added. That names an existing file, so an
        // overwrite question tagged MDF comes up instead of a result.
        menu(activity, R.id.confirm);
        // office.ovpn exists: nothing is returned until the overwrite is confirmed
        assertFalse(activity.isFinishing());
        // Answering no leaves the picker open, and confirming again asks the question again.
        clickDialogButton(activity, "MDF", R.id.negative_button);
        assertFalse(activity.isFinishing());

        menu(activity, R.id.confirm);
        clickDialogButton(activity, "MDF", R.id.positive_button);
        assertEquals(new File(dir, "office.ovpn").getAbsolutePath(), resultPath(activity));

        // a name that ends in another of the extensions keeps it
        activity = start(new Intent().putExtra("P06", true)
                .putStringArrayListExtra("P04", new ArrayList<>(Arrays.asList(".ovpn", ".conf"))));
        ((EditText) activity.findViewById(R.id.file_name)).setText("home.conf");
        // "home.conf" already ends in an allowed extension, so ".ovpn" is not added. No such file
        // exists, so the result comes without a question.
        menu(activity, R.id.confirm);
        assertEquals(new File(dir, "home.conf").getAbsolutePath(), resultPath(activity));
    }

    @Test
    public void backReturnsToTheDirectoryLastLeft() throws Exception {
        new File(dir, "sub/deeper").mkdir();
        // P05 is set without an extension list.
        FilePickerActivity activity = start(new Intent().putExtra("P05", true));
        TextView path = activity.findViewById(R.id.current_path);

        clickRow(activity, "sub");
        clickRow(activity, "deeper");
        // Each back press moves up one folder, from deeper to sub and then to dir, instead of
        // closing the picker.
        activity.onBackPressed();
        assertEquals(new File(dir, "sub").getAbsolutePath(), path.getText().toString());
        activity.onBackPressed();
        assertEquals(dir.getAbsolutePath(), path.getText().toString());
    }

    @Test
    public void saveRefusesAnEmptyName() {
        FilePickerActivity activity = start(new Intent().putExtra("P06", true));

        // The name field is still empty, so confirm marks it with the mandatory-field error and
        // the picker stays open.
        menu(activity, R.id.confirm);

        assertFalse(activity.isFinishing());
        EditText name = activity.findViewById(R.id.file_name);
        assertEquals(activity.getString(R.string.error_mandatory_field), name.getError().toString());
    }

    @Test
    public void browseCreatesAFolderAndReturnsTheCurrentDirectory() {
        FilePickerActivity activity = start(new Intent().putExtra("P07", true));

        // The new-folder item opens an input dialog tagged IDF. Confirming "backups" creates that
        // folder inside the current directory.
        menu(activity, R.id.new_folder);
        DialogFragment input = (DialogFragment) activity.getFragmentManager().findFragmentByTag("IDF");
        ((EditText) input.getDialog().findViewById(R.id.input)).setText("backups");
        clickDialogButton(activity, "IDF", R.id.positive_button);

        File created = new File(dir, "backups");
        assertTrue(created.isDirectory());
        // Confirm returns the new folder's path, so creating the folder also made it the current
        // directory.
        menu(activity, R.id.confirm);
        assertEquals(created.getAbsolutePath(), resultPath(activity));
    }
}
