package it.valrevan.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import it.valrevan.openvpn.VpnConnection.ConnectionState;
import it.valrevan.openvpn.shadows.ShadowVpnServiceBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

/** Traffic to an on-demand route starts the profile; a disabled Wi-Fi pauses listening; inactivity ends it. */
@RunWith(RobolectricTestRunner.class)
public class OnDemandServiceTest {

    private static OvpnProfile onDemandProfile(OvpnProfile p) {
        p.clearValue(1042);
        VpnProfile.Route route = new VpnProfile.Route();
        route.destination = "192.168.50.0";
        route.bits = 24;
        p.setOnDemandRoutes(Collections.singletonList(route));
        return p;
    }

    private static void send(ShadowVpnServiceBuilder.Tun tun, int a, int b, int c, int d) throws Exception {
        byte[] packet = new byte[20];
        packet[0] = 0x45;
        packet[16] = (byte) a;
        packet[17] = (byte) b;
        packet[18] = (byte) c;
        packet[19] = (byte) d;
        try (FileOutputStream out = new FileOutputStream(tun.file, true)) {
            out.write(packet);
        }
    }

    private static Intent awaitConnect(Application app, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null)
                if ("A01".equals(started.getAction()))
                    return started;
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void trafficToAnOnDemandRouteConnectsItsProfile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VpnProfile.loadProfiles(app, true); // the profile cache is static
        OvpnProfile p = onDemandProfile(new OvpnProfile());
        p.setName("office");
        p.save(app, true);
        Robolectric.buildService(OnDemandService.class).create().startCommand(0, 1);
        ShadowVpnServiceBuilder.Tun tun = ShadowVpnServiceBuilder.getLastTun();
        assertTrue(tun.routes.contains("192.168.50.0/24"));

        send(tun, 192, 168, 51, 1);
        assertNull(awaitConnect(app, 300));
        send(tun, 192, 168, 50, 7);
        Intent connect = awaitConnect(app, 30000);

        assertEquals(p.getId(), connect.getStringExtra("P01"));
        assertTrue(tun.isClosed());
    }

    @Test
    public void leavingADisabledWifiListensAgain() {
        Application app = RuntimeEnvironment.getApplication();
        VpnProfile.loadProfiles(app, true);
        ShadowVpnServiceBuilder.reset();
        OvpnProfile p = onDemandProfile(new OvpnProfile());
        p.setName("office");
        p.save(app, true);
        AppPrefs.setDisableConnectOnDemandSsidList(app, Collections.singletonList("guest-wifi"));
        try {
            AutoConnectServiceTest.setNetwork(app, ConnectivityManager.TYPE_WIFI, "guest-wifi");
            ServiceController<OnDemandService> service =
                    Robolectric.buildService(OnDemandService.class).create().startCommand(0, 1);
            assertNull(ShadowVpnServiceBuilder.getLastTun());
            assertFalse(shadowOf(service.get()).isStoppedBySelf());

            AutoConnectServiceTest.setNetwork(app, ConnectivityManager.TYPE_WIFI, "home");
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowVpnServiceBuilder.getLastTun().routes.contains("192.168.50.0/24"));
            service.destroy();
        } finally {
            AppPrefs.setDisableConnectOnDemandSsidList(app, null);
        }
    }

    @Test
    public void anOnDemandSessionEndsAfterItsInactivityTime() {
        VpnSession session = new VpnSession();
        try {
            OvpnProfile p = (OvpnProfile) VpnSession.saveProfile("office", VpnClientServiceTest.CONFIG + "inactive 1\n");
            onDemandProfile(p).saveAndReload(session.app);
            VpnProfile.loadProfile(session.app, p.getId()).startConnect(session.app, "Connecting request by connect on demand", false);
            assertTrue(session.awaitState(ConnectionState.CONNECTED));
            // The session starts the on-demand service, which now watches the traffic.
            Robolectric.buildService(OnDemandService.class).create().startCommand(0, 1);
            long connected = System.currentTimeMillis();

            assertTrue(session.await(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return !VpnClientService.isRunning();
            }));
            assertTrue(System.currentTimeMillis() - connected >= 1000);
            assertEquals(ConnectionState.DISCONNECTED, VpnClientService.getConnectionState());
        } finally {
            session.close();
        }
    }
}
