/*
 * Each shadowed builder collects settings into its current Tun, and each setter returns the real
 * builder so calls can chain. establish creates a temporary file, opens it read-write as the
 * interface descriptor, and adds the Tun to a static list. It then starts a fresh Tun, so later
 * settings on the same builder never change an interface already established. Tests read the list
 * through getEstablished and getLastTun under the class lock, and reset empties it between tests.
 */
package it.valrevan.openvpn.shadows;

import android.app.PendingIntent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Test host stand-in for VpnService.Builder: it keeps what the app configures (also through the
 * String overloads the host lacks) and establish() gives a "tun device" that is a plain file
 * opened read-write: what a test appends to Tun.file is what the system sends into the tunnel.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** One established interface and the settings it was built with. */
    public static class Tun {
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> dnsServers = new ArrayList<>();
        public final List<String> searchDomains = new ArrayList<>();
        public final List<String> allowedApps = new ArrayList<>();
        public final List<String> disallowedApps = new ArrayList<>();
        /**
         * mtu stays 0 and session stays null when the app never sets them.
         */
        public int mtu;
        public String session;
        public PendingIntent configureIntent;
        public File file;
        public ParcelFileDescriptor descriptor;

        /** The app closed its descriptor. */
        public boolean isClosed() {
            try {
                // ParcelFileDescriptor.getFd throws IllegalStateException once the descriptor is
                // closed, which is what this probe relies on.
                descriptor.getFd();
                return false;
            } catch (IllegalStateException e) {
                return true;
            }
        }
    }

    /**
     * The list is static and shared by all builders, so every access holds the class lock through
     * the synchronized static methods or establish's block.
     */
    private static final List<Tun> established = new ArrayList<>();

    @RealObject
    private VpnService.Builder realBuilder;
    private Tun tun = new Tun();

    /** Every interface established since the last reset, oldest first. */
    public static synchronized List<Tun> getEstablished() {
        // A copy is returned so callers can iterate it without holding the lock while new
        // interfaces are added.
        return new ArrayList<>(established);
    }

    /** The latest established interface, or null. */
    public static synchronized Tun getLastTun() {
        return established.isEmpty() ? null : established.get(established.size() - 1);
    }

    @Resetter
    public static synchronized void reset() {
        established.clear();
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        tun.addresses.add(address.getHostAddress() + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        // The String overloads parse the text with InetAddress.getByName and record it as the
        // InetAddress overloads do.
        return addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        tun.routes.add(address.getHostAddress() + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        tun.dnsServers.add(address.getHostAddress());
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected VpnService.Builder addSearchDomain(String domain) {
        tun.searchDomains.add(domain);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        tun.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        tun.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setConfigureIntent(PendingIntent intent) {
        tun.configureIntent = intent;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        tun.allowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        tun.disallowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            tun.file = File.createTempFile("tun", ".dev");
            // The file is removed when the JVM exits, not when the descriptor is closed, so tests
            // can still read it afterwards.
            tun.file.deleteOnExit();
            tun.descriptor = ParcelFileDescriptor.open(tun.file,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        } catch (IOException e) {
            // establish declares no checked exceptions, so a failure to create or open the file is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
        synchronized (ShadowVpnServiceBuilder.class) {
            established.add(tun);
        }
        Tun done = tun;
        // A fresh Tun means the next establish on this builder starts with empty settings.
        tun = new Tun();
        return done.descriptor;
    }
}
