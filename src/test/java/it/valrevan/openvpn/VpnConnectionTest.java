package it.valrevan.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VpnConnectionTest {
    /** A connection whose listener ignores every event. */
    private static VpnConnection connection(String address) {
        VpnConnection.ConnectionListener listener = (VpnConnection.ConnectionListener) Proxy.newProxyInstance(
                VpnConnectionTest.class.getClassLoader(), new Class<?>[]{VpnConnection.ConnectionListener.class},
                (proxy, method, args) -> null);
        return new VpnConnection(RuntimeEnvironment.getApplication(), listener,
                OpenVpnSandBoxService.class, address, new String[0], "");
    }

    @Test
    public void countersThatStopZeroTheRatesButKeepTheTotals() {
        VpnConnection connection = connection("counters");

        // bytes in, bytes out, then the rates in and out, as the engine sends them
        connection.onCounters(null, 1000, 2000, 10, 20);
        assertEquals(2000, connection.getBytesOut());
        assertEquals(20, connection.getRateOut());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(1000, connection.getBytesIn());
        assertEquals(2000, connection.getBytesOut());
        assertEquals(0, connection.getRateIn());
        assertEquals(0, connection.getRateOut());
    }

    @Test
    public void noProcessIsSignalledBeforeTheEngineSentItsId() {
        VpnConnection connection = connection("no-pid");
        connection.onServiceConnected(null, new android.os.Binder());
        connection.onDisconnected(null);
        connection.onServiceConnected(null, new android.os.Binder());
        connection.onServiceDisconnected(null);
        // id 0 would be this app's own process group
        assertFalse(org.robolectric.shadows.ShadowProcess.wasKilled(0));
    }
}
