/*
 * Shares a temporary file to the save-to-card activity as a SEND intent, with the file as
 * EXTRA_STREAM and the target folder in P01. It then edits the proposed name and presses save. A
 * plain name copies the bytes into the folder and returns the folder in P01. A name that climbs
 * out of the folder returns no folder, puts an error text in P03 and writes nothing.
 */
package it.valrevan.common.saveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import it.valrevan.common.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SendToSdCardActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File target;
    private File shared;

    @Before
    public void setUp() throws Exception {
        // Storage permissions are granted before the activity reads the shared file and writes
        // into target.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // target and the shared file sit side by side in the temporary folder, so "../escape.ovpn"
        // from target would land next to them.
        target = tmp.newFolder("sdcard");
        shared = tmp.newFile("office.ovpn");
        Files.write(shared.toPath(), "remote vpn.example.org".getBytes(StandardCharsets.UTF_8));
    }

    private SendToSdCardActivity share(String saveAs) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setClass(RuntimeEnvironment.getApplication(), SendToSdCardActivity.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared))
                .putExtra("P01", target.getAbsolutePath());
        SendToSdCardActivity activity = Robolectric.buildActivity(SendToSdCardActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = activity.findViewById(R.id.save_as);
        // The name field starts out as the shared file's own name.
        assertEquals("office.ovpn", name.getText().toString());
        name.setText(saveAs);
        activity.findViewById(R.id.save).performClick();
        // The tests read the result straight after this click, without idling the looper.
        return activity;
    }

    @Test
    public void savesTheSharedFileUnderTheEditedName() throws Exception {
        SendToSdCardActivity activity = share("copy.ovpn");

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(target.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("P01"));
        // The copy must hold exactly the shared text, read back as UTF-8.
        assertEquals("remote vpn.example.org",
                new String(Files.readAllBytes(new File(target, "copy.ovpn").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void refusesANameOutsideTheChosenFolder() {
        SendToSdCardActivity activity = share("../escape.ovpn");

        // A result intent is still set, but it carries no folder, and its error quotes the
        // rejected name.
        assertNull(shadowOf(activity).getResultIntent().getStringExtra("P01"));
        assertEquals("Invalid file name: ../escape.ovpn", shadowOf(activity).getResultIntent().getStringExtra("P03"));
        // The parent of target is checked, because that is where "../" would have put the file.
        assertFalse(new File(target.getParentFile(), "escape.ovpn").exists());
    }
}
