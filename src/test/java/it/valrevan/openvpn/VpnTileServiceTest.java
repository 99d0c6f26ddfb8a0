/*
 * These Robolectric tests store a profile id under the key "VpnTileService" in the tile
 * preferences, then call VpnTileService.onClick. They check the result through the activities
 * started on the shadow application and through VpnClientService.isRunning. The first test only
 * saves an OvpnProfile. The other two use VpnSession to bring up a real connection, wait for its
 * state, and always close the session in a finally block. tileFor stores and saves the id before
 * it builds the service and calls onStartListening.
 */
package it.valrevan.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A click on the tile connects its remembered profile, and disconnects it once active. */
@RunWith(RobolectricTestRunner.class)
public class VpnTileServiceTest {
    /** The tile, listening, with the profile remembered as its own. */
    private static VpnTileService tileFor(Application app, VpnProfile profile) {
        Preferences prefs = AppPrefs.getTilesPrefs(app);
        // The preference key is the service's simple class name, and the value is the profile's
        // id.
        prefs.putString("VpnTileService", profile.getId());
        prefs.save();
        VpnTileService tile = Robolectric.buildService(VpnTileService.class).create().get();
        // Every test clicks only after this call, which puts the tile in its listening state as
        // the system would before a click.
        tile.onStartListening();
        return tile;
    }

    @Test
    public void clickConnectsTheRememberedProfile() {
        Application app = RuntimeEnvironment.getApplication();
        VpnProfile.loadProfiles(app, true); // the profile cache is static
        OvpnProfile p = new OvpnProfile();
        p.setName("tile");
        p.save(app, true);
        VpnTileService tile = tileFor(app, p);

        tile.onClick();

        // From API 26 the connect goes through PrepareVpnServiceActivity (VpnProfile.startConnect).
        Intent connect = shadowOf(app).getNextStartedActivity();
        assertEquals(PrepareVpnServiceActivity.class.getName(), connect.getComponent().getClassName());
        // The profile id travels in the extra named P01, and the tests read it back from there.
        assertEquals(p.getId(), connect.getStringExtra("P01"));
    }

    @Test
    public void clickOnTheActiveProfileDisconnectsIt() {
        VpnSession session = new VpnSession();
        try {
            VpnProfile p = VpnSession.saveProfile("office", VpnClientServiceTest.CONFIG);
            p.startConnect(session.app, "Connecting request by user", false);
            // Waiting for CONNECTED first makes this profile the active one, so the click below
            // takes the disconnect path instead of the connect path.
            assertTrue(session.awaitState(VpnConnection.ConnectionState.CONNECTED));
            VpnTileService tile = tileFor(session.app, p);

            tile.onClick();

            // The stop may still be in progress when onClick returns, so the test polls through
            // session.await instead of checking once.
            assertTrue(session.await(() -> !VpnClientService.isRunning()));
        } finally {
            // Closing the session in finally releases the connection even when an assertion above
            // fails, so later tests start clean.
            session.close();
        }
    }

    @Test
    public void clickWhileAnotherProfileRunsSwitchesWithoutBlocking() {
        VpnSession session = new VpnSession();
        try {
            VpnProfile office = VpnSession.saveProfile("office", VpnClientServiceTest.CONFIG);
            VpnProfile home = VpnSession.saveProfile("home", VpnClientServiceTest.CONFIG);
            office.startConnect(session.app, "Connecting request by user", false);
            assertTrue(session.awaitState(VpnConnection.ConnectionState.CONNECTED));
            VpnTileService tile = tileFor(session.app, home);
            // Connecting office already queued a PrepareVpnServiceActivity start, and clearing it
            // means the peeks below see only what the click causes.
            shadowOf(session.app).clearNextStartedActivities();

            tile.onClick();

            // The click returns at once; home connects once office has stopped.
            assertNull(shadowOf(session.app).peekNextStartedActivity());
            // Once the wait succeeds, the activity started for home is the first one queued after
            // the clear.
            assertTrue(session.await(() -> shadowOf(session.app).peekNextStartedActivity() != null));
            // By the time home's connect activity appears, the office connection's service has
            // stopped, so office is stopped before home starts.
            assertFalse(VpnClientService.isRunning());
            // getNextStartedActivity consumes the queued intent, and its P01 must be home's id,
            // not office's.
            assertEquals(home.getId(), shadowOf(session.app).getNextStartedActivity().getStringExtra("P01"));
        } finally {
            session.close();
        }
    }
}
