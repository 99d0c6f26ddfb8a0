package it.valrevan.openvpn;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import it.valrevan.openvpn.VpnConnection.ConnectionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * Network and screen rules on the running session (VpnClientService's receiver): leaving the Wi-Fi
 * disconnects a profile set so; screen off pauses a profile set to pause and screen on resumes.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionReceiverTest {
    private VpnSession session;

    @Before
    public void setUp() {
        session = new VpnSession();
        AppPrefs.setDisableAutoConnect(session.app, false);
    }

    @After
    public void tearDown() {
        session.close();
    }

    private VpnProfile connect(int... flags) {
        OvpnProfile p = (OvpnProfile) VpnSession.saveProfile("office", VpnClientServiceTest.CONFIG);
        for (int flag : flags)
            p.clearValue(flag);
        p.setWifiSsids(Collections.singletonList(new VpnProfile.WifiNetwork("home")));
        p.saveAndReload(session.app);
        VpnProfile profile = VpnProfile.loadProfile(session.app, p.getId());
        profile.startConnect(session.app, "Connecting request by user", false);
        assertTrue(session.awaitState(ConnectionState.CONNECTED));
        return profile;
    }

    @Test
    public void leavingTheWifiDisconnectsAProfileSetSo() {
        AutoConnectServiceTest.setNetwork(session.app, ConnectivityManager.TYPE_WIFI, "home");
        connect(1000, 1001); // connect on Wi-Fi "home", disconnect on leaving it

        AutoConnectServiceTest.setNetwork(session.app, ConnectivityManager.TYPE_MOBILE, "");
        session.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        assertTrue(session.await(() -> !VpnClientService.isRunning()));
    }

    @Test
    public void screenOffPausesAndScreenOnResumes() {
        connect(1007); // pause when the screen is off, threshold 0: at once

        session.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(session.awaitState(ConnectionState.PAUSED));

        session.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(session.awaitState(ConnectionState.CONNECTED));
    }
}
