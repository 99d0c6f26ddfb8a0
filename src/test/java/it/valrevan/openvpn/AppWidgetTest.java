/*
 * Creates widgets through Robolectric's ShadowAppWidgetManager and reads their shown views to
 * check the name and state texts. It then sends the click action to the providers and checks which
 * activity starts or that the service stops. The second test runs a real session through
 * VpnSession and waits for each change. It also queries the condition through ConditionPluginTest
 * with a bundle holding the profile id under P01 and a state under P02.
 */
package it.valrevan.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import it.valrevan.openvpn.VpnConnection.ConnectionState;
import it.valrevan.openvpn.plugin.ConditionPluginTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Both widgets show a profile's state, their click connects and disconnects
 * it, and the Locale condition follows the same state.
 */
@RunWith(RobolectricTestRunner.class)
public class AppWidgetTest {

    @Test
    public void widgetsShowTheProfileAndTheirClickConnectsIt() {
        Application app = RuntimeEnvironment.getApplication();
        VpnProfile.loadProfiles(app, true); // the profile cache is static
        OvpnProfile p = new OvpnProfile();
        p.setName("home");
        p.save(app, true);
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget ties a new id to a provider class and its layout. The static update methods
        // then fill in every widget of that kind.
        int small = manager.createWidget(AppWidgetSmall.class, R.layout.widget_small);
        int tiny = manager.createWidget(AppWidget1x1.class, R.layout.widget_1x1);

        AppWidget1x1.update(app);
        AppWidgetSmall.update(app);

        for (int id : new int[] {small, tiny}) {
            // Both widget kinds show the same name and the disconnected text for a saved profile
            // that has never connected.
            assertEquals("home", ((TextView) manager.getViewFor(id).findViewById(R.id.name)).getText().toString());
            assertEquals(app.getString(R.string.disconnected),
                    ((TextView) manager.getViewFor(id).findViewById(R.id.state)).getText().toString());
        }
        // The small widget is sent AppWidget1x1's ACTION_CLICK, so both providers answer the same
        // action name.
        new AppWidgetSmall().onReceive(app, new Intent(app, AppWidgetSmall.class)
                .setAction(AppWidget1x1.ACTION_CLICK).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, small));
        // From API 26 the connect goes through PrepareVpnServiceActivity (VpnProfile.startConnect).
        Intent connect = shadowOf(app).getNextStartedActivity();
        assertEquals(PrepareVpnServiceActivity.class.getName(), connect.getComponent().getClassName());
        // The start intent carries the profile id under P01.
        assertEquals(p.getId(), connect.getStringExtra("P01"));
    }

    /**
     * Puts the profile id and a state value into the bundle the condition query takes, and returns
     * its result code as it is.
     */
    private int queryCondition(String profileId, int state) {
        Bundle bundle = new Bundle();
        bundle.putString("P01", profileId);
        bundle.putInt("P02", state);
        return ConditionPluginTest.query(bundle);
    }

    @Test
    public void aRunningSessionShowsOnTheWidgetAndInTheConditionAndTheClickDisconnectsIt() {
        VpnSession session = new VpnSession();
        try {
            // The service test's CONFIG is saved as a profile named "office".
            VpnProfile p = VpnSession.saveProfile("office", VpnClientServiceTest.CONFIG);
            ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(session.app));
            int id = manager.createWidget(AppWidget1x1.class, R.layout.widget_1x1);
            p.startConnect(session.app, "Connecting request by user", false);
            assertTrue(session.awaitState(ConnectionState.CONNECTED));

            // The widgets are updated right after the state changes, from the service's thread.
            assertTrue(session.await(() -> session.app.getString(R.string.connected).equals(
                    ((TextView) manager.getViewFor(id).findViewById(R.id.state)).getText().toString())));
            assertEquals(16, queryCondition(p.getId(), 0));  // connected: satisfied
            assertEquals(17, queryCondition(p.getId(), 1));  // disconnected: not

            new AppWidget1x1().onReceive(session.app, new Intent(session.app, AppWidget1x1.class)
                    .setAction(AppWidget1x1.ACTION_CLICK).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
            // Clicking a connected widget stops the service. The state text changes afterwards, so
            // each change is awaited separately.
            assertTrue(session.await(() -> !VpnClientService.isRunning()));
            assertTrue(session.await(() -> session.app.getString(R.string.disconnected).equals(
                    ((TextView) manager.getViewFor(id).findViewById(R.id.state)).getText().toString())));
            // After the disconnect, asking for state 1 gives 16, the same code the connected query
            // gave before.
            assertEquals(16, queryCondition(p.getId(), 1));
        } finally {
            // close runs in finally, so the session is released even when an assertion fails.
            session.close();
        }
    }
}
