package it.valrevan.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;

/** Auto-connect on a Wi-Fi SSID (white and black list) and on boot. */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectServiceTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The profile list and the preferences are cached in statics that outlive one test.
        VpnProfile.loadProfiles(app, true);
        AppPrefs.setDisableAutoConnect(app, false);
        setNetwork(app, -1, null);
    }

    @After
    public void tearDown() {
        AppPrefs.setDisableAutoConnect(app, false); // the preferences outlive the test
    }

    static OvpnProfile saveProfile(Context context, String name, int... flags) {
        OvpnProfile p = new OvpnProfile();
        p.setName(name);
        for (int flag : flags)
            p.clearValue(flag);
        p.setWifiSsids(Collections.singletonList(new VpnProfile.WifiNetwork("home")));
        p.save(context, true);
        return p;
    }

    static void setNetwork(Context app, int type, String ssid) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid == null ? "" : ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Brings the network up as Android does: a connectivity broadcast. */
    private Intent networkUp(int type, String ssid) {
        setNetwork(app, type, ssid);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null)
            if ("A01".equals(started.getAction()))
                return started;
        return null;
    }

    @Test
    public void whiteListedWifiConnectsItsProfile() {
        OvpnProfile p = saveProfile(app, "work", 1000);
        Robolectric.buildService(AutoConnectService.class).create().startCommand(0, 1);

        Intent connect = networkUp(ConnectivityManager.TYPE_WIFI, "home");

        assertEquals(p.getId(), connect.getStringExtra("P01"));
    }

    @Test
    public void blackListedWifiDoesNotConnectButAnotherDoes() {
        OvpnProfile p = saveProfile(app, "roaming", 1000, 1003);
        Robolectric.buildService(AutoConnectService.class).create().startCommand(0, 1);

        assertNull(networkUp(ConnectivityManager.TYPE_WIFI, "home"));
        assertEquals(p.getId(), networkUp(ConnectivityManager.TYPE_WIFI, "cafe").getStringExtra("P01"));
    }

    @Test
    public void autoConnectDisabledInTheProfileOrTheAppConnectsNothing() {
        saveProfile(app, "off", 1009, 1044); // mobile rule, but auto-connect disabled in the profile
        saveProfile(app, "work", 1000);
        Robolectric.buildService(AutoConnectService.class).create().startCommand(0, 1);
        assertNull(networkUp(ConnectivityManager.TYPE_MOBILE, null));

        AppPrefs.setDisableAutoConnect(app, true);
        assertNull(networkUp(ConnectivityManager.TYPE_WIFI, "home"));
    }

    @Test
    public void mobileDataConnectsTheMobileProfile() {
        OvpnProfile p = saveProfile(app, "mobile", 1009);
        Robolectric.buildService(AutoConnectService.class).create().startCommand(0, 1);

        assertEquals(p.getId(), networkUp(ConnectivityManager.TYPE_MOBILE, null).getStringExtra("P01"));
    }

    @Test
    public void bootConnectsTheConnectOnBootProfileAndStartsFollowing() {
        saveProfile(app, "office", 1000); // a Wi-Fi rule only: not the boot profile
        OvpnProfile p = saveProfile(app, "roaming", 1008);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent connect = shadowOf(app).getNextStartedService();
        assertEquals("A01", connect.getAction());
        assertEquals(p.getId(), connect.getStringExtra("P01"));
        assertEquals(AutoConnectService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
