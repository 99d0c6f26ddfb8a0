package it.valrevan.openvpn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

/**
 * Asks the user's consent to run a VPN (VpnService.prepare) and then goes on with the connect of
 * the profile it was started for (P01 profile id, P02 reason). Without consent nothing starts.
 */
public class PrepareVpnServiceActivity extends Activity {
    private static final int REQUEST_PREPARE = 1;

    private VpnProfile profile;
    private String reason;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getIntent().getStringExtra("P01");
        reason = getIntent().getStringExtra("P02");
        // With no id, or an id that loads no profile, the activity closes without asking.
        profile = id != null ? VpnProfile.loadProfile(this, id) : null;
        if (profile == null) {
            finish();
            return;
        }
        // The consent screen is already showing after a recreation.
        if (savedInstanceState != null)
            return;
        // Null means consent is already given; the result is handled at once as if the user had
        // accepted.
        Intent consent = VpnService.prepare(this);
        if (consent == null) {
            onActivityResult(REQUEST_PREPARE, RESULT_OK, null);
            return;
        }
        try {
            // With no consent screen to show, the activity closes and nothing connects.
            startActivityForResult(consent, REQUEST_PREPARE);
        } catch (ActivityNotFoundException e) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result but RESULT_OK, such as a refusal, only closes.
        if (requestCode == REQUEST_PREPARE) {
            if (resultCode == RESULT_OK)
                VpnClientService.startConnect(this, profile, reason);
            finish();
        }
    }
}
