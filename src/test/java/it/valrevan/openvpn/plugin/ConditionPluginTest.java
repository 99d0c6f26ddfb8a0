/*
 * This test checks the condition plugin end to end. EditConditionActivity turns the state spinner
 * and the saved profile into a result bundle. QueryReceiver answers a query broadcast for a bundle
 * with a result code. query sends an ordered broadcast to QueryReceiver with a final receiver that
 * copies the result code. It then idles the main looper, so delivery completes before query
 * returns. The test varies the bundle's P01 and P02 entries and expects 16, 17 or 18 in turn.
 */
package it.valrevan.openvpn.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Spinner;

import it.valrevan.openvpn.OvpnProfile;
import it.valrevan.openvpn.R;
import it.valrevan.openvpn.VpnProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Locale condition is satisfied exactly when the profile is in the state. */
@RunWith(RobolectricTestRunner.class)
public class ConditionPluginTest {
    /** Sends the host's query for the bundle and returns the receiver's result code. */
    public static int query(Bundle bundle) {
        // An array is used because the anonymous receiver cannot assign to a local variable.
        final int[] result = new int[1];
        Application app = RuntimeEnvironment.getApplication();
        app.sendOrderedBroadcast(new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")
                        .setClass(app, QueryReceiver.class)
                        .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The final receiver of an ordered broadcast runs last and sees the code
                        // QueryReceiver left.
                        result[0] = getResultCode();
                    }
                }, null, 0, null, null);
        // Delivery is queued on the main looper; without idling it, result[0] would still be 0.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void editedConditionMatchesOnlyTheProfilesState() {
        Application app = RuntimeEnvironment.getApplication();
        VpnProfile.loadProfiles(app, true); // the profile cache is static
        OvpnProfile p = new OvpnProfile();
        p.setName("office");
        p.save(app, true);
        Activity edit = Robolectric.buildActivity(EditConditionActivity.class,
                new Intent("com.twofortyfouram.locale.intent.action.EDIT_CONDITION")).setup().get();

        ((Spinner) edit.findViewById(R.id.state)).setSelection(1); // disconnected
        // Clicking ok is what builds the result intent read just below.
        edit.findViewById(R.id.ok).performClick();

        Bundle disconnected = shadowOf(edit).getResultIntent()
                .getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        assertEquals(p.getId(), disconnected.getString("P01"));
        // The freshly saved profile is in the disconnected state chosen above, so the query
        // returns 16.
        assertEquals(16, query(disconnected));
        // Copying the bundle leaves the disconnected bundle unchanged while this one is edited.
        Bundle connected = new Bundle(disconnected);
        // Setting P02 to 0 asks for a state other than the one chosen at spinner index 1, and the
        // code becomes 17.
        connected.putInt("P02", 0);
        assertEquals(17, query(connected));
        // An id that matches no saved profile gives 18, distinct from both previous answers.
        connected.putString("P01", "no-such-profile");
        assertEquals(18, query(connected));
    }
}
