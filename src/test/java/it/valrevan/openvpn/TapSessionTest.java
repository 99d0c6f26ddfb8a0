package it.valrevan.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.ParcelFileDescriptor;

import it.valrevan.openvpn.VpnConnection.ConnectionState;
import it.valrevan.openvpn.shadows.ShadowVpnServiceBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramSocket;

/**
 * A TAP profile connects through the TapEmulator with its address and routes, and its
 * traffic reaches the engine as Ethernet frames.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TapSessionTest.ShadowSocketDescriptor.class)
public class TapSessionTest {

    /**
     * The host's stand-in for ParcelFileDescriptor.fromDatagramSocket, which the plain Java runtime
     * cannot serve: the descriptor number of the socket's channel (no copy; the emulator keeps the
     * socket open until it stops), read past the module walls with Unsafe.
     */
    @Implements(ParcelFileDescriptor.class)
    public static class ShadowSocketDescriptor extends ShadowParcelFileDescriptor {
        private int socketFd = -1;

        private static long offset(Class<?> c, String name) throws Exception {
            return unsafe().objectFieldOffset(c.getDeclaredField(name));
        }

        private static sun.misc.Unsafe unsafe() throws Exception {
            Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            return (sun.misc.Unsafe) f.get(null);
        }

        @Implementation
        protected static ParcelFileDescriptor fromDatagramSocket(DatagramSocket socket) throws Exception {
            Object adaptor = unsafe().getObject(socket, offset(DatagramSocket.class, "delegate"));
            Object channel = unsafe().getObject(adaptor, offset(adaptor.getClass(), "dc"));
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(java.io.File.createTempFile("tap", ".fd"),
                    ParcelFileDescriptor.MODE_READ_ONLY);
            ((ShadowSocketDescriptor) Shadow.extract(pfd)).socketFd = unsafe().getInt(channel, offset(channel.getClass(), "fdVal"));
            return pfd;
        }

        @Override
        @Implementation
        protected int getFd() {
            return socketFd >= 0 ? socketFd : super.getFd();
        }
    }

    private final VpnSession session = new VpnSession();

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void aTapProfileConnectsWithItsAddressAndRoutes() throws Exception {
        VpnProfile profile = VpnSession.saveProfile("lan", VpnClientServiceTest.CONFIG.replace("dev tun", "dev tap"));
        assertTrue(profile.isTapMode());
        profile.startConnect(session.app, "Connecting request by user", false);

        assertTrue(session.awaitState(ConnectionState.CONNECTED));
        // The emulator reports CONNECTED and then opens the tun.
        assertTrue(session.await(() -> ShadowVpnServiceBuilder.getLastTun() != null));
        ShadowVpnServiceBuilder.Tun tun = ShadowVpnServiceBuilder.getLastTun();
        assertTrue(tun.addresses.toString(), tun.addresses.contains("10.8.0.2/24"));
        assertTrue(tun.routes.toString(), tun.routes.contains("192.168.10.0/24"));

        // An IP packet the system sends into the tun reaches the engine framed (ARP for the next
        // hop first): the engine counts what it reads from the emulator's descriptor.
        byte[] packet = new byte[100];
        packet[0] = 0x45;
        packet[3] = 100;
        packet[12] = 10; packet[13] = 8; packet[15] = 2;
        packet[16] = (byte) 192; packet[17] = (byte) 168; packet[18] = 10; packet[19] = 5;
        try (FileOutputStream out = new FileOutputStream(tun.file, true)) {
            out.write(packet);
        }
        assertTrue(session.await(() -> VpnClientService.getBytesOutSession() >= 14 + 100));
        assertEquals(ConnectionState.CONNECTED, VpnClientService.getConnectionState());
    }
}
