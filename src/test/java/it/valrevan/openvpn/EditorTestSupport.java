package it.valrevan.openvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** Opens the profile editor the way the program does and reaches its pages and dialogs. */
class EditorTestSupport {
    static final String STATIC_KEY = "-----BEGIN OpenVPN Static key V1-----\n"
            + "00112233445566778899aabbccddeeff\n-----END OpenVPN Static key V1-----";

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** OvpnProfile.edit from a host activity, then the activity it starts. */
    static EditActivity openEditor(OvpnProfile profile, boolean isNew) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        profile.edit(host, 1, isNew);
        Intent intent = shadowOf(host).getNextStartedActivity();
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Shows the page with menu id and returns its view. */
    static View showPage(EditActivity editor, int id) {
        editor.onItemSelected(id);
        idle();
        return ((Fragment) editor.getFragmentManager().findFragmentByTag("EP" + id)).getView();
    }

    static void check(View root, int id, boolean checked) {
        ((CompoundButton) root.findViewById(id)).setChecked(checked);
    }

    static boolean isChecked(View root, int id) {
        return ((CompoundButton) root.findViewById(id)).isChecked();
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void save(EditActivity editor) {
        shadowOf(editor).clickMenuItem(R.id.save);
        idle();
    }

    static DialogFragment dialog(Activity activity, String tag) {
        activity.getFragmentManager().executePendingTransactions();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    static View dialogView(Activity activity, String tag) {
        return dialog(activity, tag).getDialog().getWindow().getDecorView();
    }

    static void clickPositive(Activity activity, String tag) {
        dialogView(activity, tag).findViewById(R.id.positive_button).performClick();
        idle();
    }

    static OvpnProfile stored(String id) {
        return (OvpnProfile) VpnProfile.loadProfile(RuntimeEnvironment.getApplication(), id);
    }

    /** A file with the text or test resource, as a picker would return it. */
    static Intent fileResult(String name, byte[] content) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content);
        }
        return new Intent().setData(Uri.fromFile(f));
    }

    static byte[] resource(String name) throws Exception {
        try (InputStream in = EditorTestSupport.class.getResourceAsStream("/editor/" + name)) {
            return in.readAllBytes();
        }
    }

    /** Answers the activity started last by the page with a picked file. */
    static void pickFile(Activity activity, Intent result) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        idle();
    }
}
