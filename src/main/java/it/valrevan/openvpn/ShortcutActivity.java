package it.valrevan.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of the launcher shortcuts (add to home screen and the dynamic shortcuts), started with
 * the profile id under "P01". As the drawer's shortcuts setting says, it opens that profile in
 * MainActivity (0) or opens it and connects it at once (1, MainActivity's "P02"). A shortcut to a
 * profile that no longer exists just opens the list.
 */
public class ShortcutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String profileId = getIntent().getStringExtra("P01");
        Intent intent = new Intent(this, MainActivity.class);
        // A fresh task, so MainActivity's onCreate reads the extras even when it already runs.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // An id that finds no profile opens MainActivity with no extras, which shows the list.
        if (VpnProfile.findById(this, profileId) != null) {
            intent.putExtra("P01", profileId);
            // Only setting 1 connects; any other value just opens the profile.
            if (AppPrefs.getShortcutsBehavior(this) == 1)
                intent.putExtra("P02", true);
        }
        startActivity(intent);
        // Closed at once so it stays out of the back stack.
        finish();
    }
}
