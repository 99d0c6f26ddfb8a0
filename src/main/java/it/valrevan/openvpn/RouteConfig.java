/*
 * Collects the addresses, routes, excluded networks, DNS servers, search domains and per-app rules
 * for a tunnel and applies them to a VpnService.Builder. The add, exclude and applyGateway methods
 * fill sorted sets and lists. getIpv4Routes and getIpv6Routes derive the effective routes by
 * carving every excluded network out of the stored routes, and cache that result until a mutator
 * clears the cache. configure writes this state into the builder, records the routes the builder
 * throws on and then notifies the RouteListener; the dump methods render the same state as
 * newline-separated text. IPv6 data is accepted at any time but is only applied or dumped while
 * setIpv6Enabled(true) is in force.
 */
package it.valrevan.openvpn;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.net.VpnService;
import android.os.Build;

import it.valrevan.common.ip.IpAddressUtils;
import it.valrevan.common.net.Ipv4Network;
import it.valrevan.common.net.Ipv4Route;
import it.valrevan.common.net.Ipv6Network;
import it.valrevan.common.net.Ipv6Route;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class RouteConfig {
    /**
     * Receives the end of configure, and a warning for each route that applyIpv4Gateway or
     * applyIpv6Gateway drops because no gateway is available.
     */
    public interface RouteListener {
        public void onConfigured(RouteConfig rc);
        public void onWarning(String msg);
    }

    private RouteListener listener;
    private ArrayList<Ipv4Network> ipv4Addresses;
    private ArrayList<Ipv6Network> ipv6Addresses;
    /**
     * Routes are held in TreeSets, so two routes that compare equal are stored once and iteration
     * follows the route ordering.
     */
    private SortedSet<Ipv4Route> ipv4Routes;
    private SortedSet<Ipv6Route> ipv6Routes;
    /**
     * Exclusions, stored by network address; getIpv4Routes and getIpv6Routes remove each of them
     * from the routes.
     */
    private SortedSet<Ipv4Network> excludedIpv4Networks;
    private SortedSet<Ipv6Network> excludedIpv6Networks;
    /**
     * Routes for which builder.addRoute threw during configure; they are used only to tag entries
     * in dumpIpv4Routes and dumpIpv6Routes.
     */
    private ArrayList<Ipv4Route> unsupportedIpv4Routes;
    private ArrayList<Ipv6Route> unsupportedIpv6Routes;
    private ArrayList<String> dnsServers;
    private ArrayList<String> ipv6DnsServers;
    private ArrayList<String> searchDomains;
    private int mtu;
    private byte[] macAddress;
    private String session;
    private PendingIntent configureIntent;
    /**
     * When true, configure passes applications to addDisallowedApplication, otherwise to
     * addAllowedApplication; whichever of setAllowedApplications or setDisallowedApplications ran
     * last decides it.
     */
    private boolean disallowMode;
    private ArrayList<String> applications;
    private boolean ipv6Enabled;
    /**
     * Effective routes after exclusions, or null when they must be recomputed; the methods that
     * add routes or exclusions, or fill in missing gateways, set the matching cache to null.
     */
    private SortedSet<Ipv4Route> ipv4RouteCache;
    private SortedSet<Ipv6Route> ipv6RouteCache;

    public RouteConfig(RouteListener l) {
        listener = l;
        ipv4Addresses = new ArrayList<>();
        ipv6Addresses = new ArrayList<>();
        ipv4Routes = new TreeSet<>();
        unsupportedIpv4Routes = new ArrayList<>();
        ipv6Routes = new TreeSet<>();
        unsupportedIpv6Routes = new ArrayList<>();
        excludedIpv4Networks = new TreeSet<>();
        excludedIpv6Networks = new TreeSet<>();
        dnsServers = new ArrayList<>();
        ipv6DnsServers = new ArrayList<>();
        searchDomains = new ArrayList<>();
        // A value of -1 means no MTU is set; configure only applies values above zero.
        mtu = -1;
        session = null;
        configureIntent = null;
        disallowMode = false;
        applications = new ArrayList<>();
        ipv6Enabled = false;
    }

    // Splits the routes that contain the excluded network so that it is left out.
    private SortedSet<Ipv4Route> excludeIpv4Routes(Ipv4Network excluded, SortedSet<Ipv4Route> routes) {
        SortedSet<Ipv4Route> results = new TreeSet<>();
        Ipv4Route[] split_routes;

        for (Ipv4Route r : routes) {
            // A route equal to or inside the excluded network is dropped completely, and a route
            // whose network does not contain the exclusion is kept as it is; only routes that
            // strictly contain the exclusion reach the split loop.
            if (excluded.compareNetwork(r.getNetwork()) == 0 || excluded.contains(r.getNetwork())) {
                continue;
            } else if (!r.getNetwork().contains(excluded)) {
                results.add(r);
                continue;
            }

            for(;;) {
                split_routes = r.split();
                if (split_routes == null) {
                    break;
                }
                if (split_routes[0].getNetwork().contains(excluded) && split_routes[0].getNetwork().compareNetwork(excluded) != 0) {
                    results.add(split_routes[1]);
                    r = split_routes[0];
                } else if (split_routes[1].getNetwork().contains(excluded) && split_routes[1].getNetwork().compareNetwork(excluded) != 0) {
                    results.add(split_routes[0]);
                    r = split_routes[1];
                } else if (split_routes[0].getNetwork().compareNetwork(excluded) != 0) {
                    results.add(split_routes[0]);
                    break;
                } else if (split_routes[1].getNetwork().compareNetwork(excluded) != 0) {
                    results.add(split_routes[1]);
                    break;
                } else {
                    break;
                }
            }
        }

        return results;
    }

    // Splits the routes that contain the excluded network so that it is left out.
    private SortedSet<Ipv6Route> excludeIpv6Routes(Ipv6Network excluded, SortedSet<Ipv6Route> routes) {
        SortedSet<Ipv6Route> results = new TreeSet<>();
        Ipv6Route[] split_routes;

        // Same carving as excludeIpv4Routes, applied to IPv6 routes.
        for (Ipv6Route r : routes) {
            if (excluded.compareNetwork(r.getNetwork()) == 0 || excluded.contains(r.getNetwork())) {
                continue;
            } else if (!r.getNetwork().contains(excluded)) {
                results.add(r);
                continue;
            }

            for(;;) {
                split_routes = r.split();
                if (split_routes == null) {
                    break;
                }
                if (split_routes[0].getNetwork().contains(excluded) && split_routes[0].getNetwork().compareNetwork(excluded) != 0) {
                    results.add(split_routes[1]);
                    r = split_routes[0];
                } else if (split_routes[1].getNetwork().contains(excluded) && split_routes[1].getNetwork().compareNetwork(excluded) != 0) {
                    results.add(split_routes[0]);
                    r = split_routes[1];
                } else if (split_routes[0].getNetwork().compareNetwork(excluded) != 0) {
                    results.add(split_routes[0]);
                    break;
                } else if (split_routes[1].getNetwork().compareNetwork(excluded) != 0) {
                    results.add(split_routes[1]);
                    break;
                } else {
                    break;
                }
            }
        }

        return results;
    }

    /**
     * Silences lint's new-API warnings for builder calls that run only behind the Build.VERSION
     * checks below.
     */
    @SuppressLint("NewApi")
    public VpnService.Builder configure(VpnService.Builder builder, boolean overrideDns) {
        // Each address is added. On Lollipop and later, an address shorter than /32 also gets a
        // route for its own network, unless the effective routes already hold a route that
        // compares equal to one built with gateway 0 and metric 0. Errors from that extra route
        // are ignored.
        for (Ipv4Network ip: ipv4Addresses) {
            builder.addAddress(Ipv4Network.toInet4Address(ip.getAddress()), ip.getPrefixLength());

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                continue;
            }

            if (ip.getPrefixLength() < 32) {
                try {
                    Ipv4Route route = new Ipv4Route(ip, 0, 0);
                    if (!getIpv4Routes().contains(route)) {
                        builder.addRoute(Ipv4Network.toInet4Address(ip.getNetworkAddress()), ip.getPrefixLength());
                    }
                } catch (Exception e) {}
            }
        }

        // Iterating getIpv4Routes rather than ipv4Routes means exclusions are already carved out
        // before routes reach the builder.
        for (Ipv4Route route : getIpv4Routes()) {
            // Routes the builder rejects are remembered as unsupported.
            try {
                builder.addRoute(Ipv4Network.toInet4Address(route.getNetwork().getAddress()).getHostAddress(),
                        route.getNetwork().getPrefixLength());
            } catch (Exception e) {
                unsupportedIpv4Routes.add(route);
            }
        }

        // IPv6 addresses and routes stay stored but unused unless setIpv6Enabled(true) was called.
        if (ipv6Enabled) {
            for (Ipv6Network ip: ipv6Addresses) {
                builder.addAddress(Ipv6Network.toInet6Address(ip.getAddress()), ip.getPrefixLength());

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    continue;
                }

                if (ip.getPrefixLength() < 128) {
                    try {
                        // The gateway is a null byte array, the same value applyIpv6Gateway treats
                        // as a missing gateway.
                        Ipv6Route route = new Ipv6Route(ip, (byte[]) null, 0);
                        if (!getIpv6Routes().contains(route)) {
                            builder.addRoute(Ipv6Network.toInet6Address(ip.getNetworkAddress()), ip.getPrefixLength());
                        }
                    } catch (Exception e) {}
                }
            }

            for (Ipv6Route route : getIpv6Routes()) {
                try {
                    builder.addRoute(Ipv6Network.toInet6Address(route.getNetwork().getAddress()),
                            route.getNetwork().getPrefixLength());
                } catch (Exception e) {
                    unsupportedIpv6Routes.add(route);
                }
            }
        }

        // DNS servers and search domains are pushed only when overrideDns is true, and IPv6
        // servers additionally need ipv6Enabled; a value the builder throws on is skipped and the
        // rest still apply.
        if (overrideDns) {
            for (String dns : dnsServers) {
                try {
                    builder.addDnsServer(dns);
                } catch (Exception e) {}
            }

            if (ipv6Enabled) {
                for (String dns : ipv6DnsServers) {
                    try {
                        builder.addDnsServer(dns);
                    } catch (Exception e) {}
                }
            }

            for (String domain : searchDomains) {
                try {
                    builder.addSearchDomain(domain);
                } catch (Exception e) {}
            }
        }

        if (mtu > 0) {
            builder.setMtu(mtu);
        }

        if (session != null) {
            builder.setSession(session);
        }

        if (configureIntent != null) {
            builder.setConfigureIntent(configureIntent);
        }

        // Per-app rules need Lollipop or later and a non-empty list; a package the builder throws
        // on is skipped silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !applications.isEmpty()) {
            if (disallowMode) {
                for (String a : applications) {
                    try {
                        builder.addDisallowedApplication(a);
                    } catch (Exception e) {}
                }
            } else {
                for (String a : applications) {
                    try {
                        builder.addAllowedApplication(a);
                    } catch (Exception e) {}
                }
            }
        }

        // Called after the builder is filled, so unsupported routes are already recorded when the
        // listener reads this object.
        if (listener != null) {
            listener.onConfigured(this);
        }

        return builder;
    }

    public List<Ipv4Network> getIpv4Addresses() {
        return ipv4Addresses;
    }

    /**
     * Gives the pushed gateway to every route whose gateway is 0, and first forces multicast
     * routes to gateway 0. When gateway is 0, those routes are removed through the iterator, which
     * keeps the loop valid while the set changes, and the listener is warned once per route.
     */
    public void applyIpv4Gateway(int gateway) {
        Iterator<Ipv4Route> iter = ipv4Routes.iterator();
        while (iter.hasNext()) {
            Ipv4Route route = iter.next();
            if (route.getNetwork().isMulticast()) {
                route.setGateway(0);
            } else if (route.getGateway() == 0) {
                ipv4RouteCache = null; // clear cache
                if (gateway != 0) {
                    route.setGateway(gateway);
                } else {
                    // listener must not be null here, unlike in configure.
                    listener.onWarning("Cannot add the route '" + route.toString() + "' because the gateway is needed but is not set");
                    iter.remove();
                }
            }
        }
    }

    /**
     * The address is parsed with its prefix and then rebuilt from getNetworkAddress, so the set
     * stores the network rather than a host inside it; if either constructor throws, the set and
     * the cache stay unchanged.
     */
    public void addExcludedIpv4Network(int address, int prefixLength) {
        try {
            Ipv4Network ip = new Ipv4Network(address, prefixLength);
            Ipv4Network network = new Ipv4Network(ip.getNetworkAddress(), prefixLength);
            this.excludedIpv4Networks.add(network);
            ipv4RouteCache = null; // clear cache
        } catch (Exception e) {}
    }

    public void setConfigureIntent(PendingIntent configureIntent) {
        this.configureIntent = configureIntent;
    }

    /**
     * Anything that is not an IPv4 literal goes to the IPv6 list, and a repeated server is not
     * added again, so first-seen order is kept.
     */
    public void addDnsServer(String dnsAddress) {
        if (IpAddressUtils.isIpv4Address(dnsAddress)) {
            if (!dnsServers.contains(dnsAddress)) {
                dnsServers.add(dnsAddress);
            }
        } else {
            if (!ipv6DnsServers.contains(dnsAddress)) {
                ipv6DnsServers.add(dnsAddress);
            }
        }
    }

    /**
     * The IPv4 address 0 is refused, and an address already in the list by equals is not added
     * twice; a parse failure drops the address silently.
     */
    public void addIpAddress(String address, int prefixLength) {
        try {
            if (IpAddressUtils.isIpv4Address(address)) {
                Ipv4Network ip = new Ipv4Network(address, prefixLength);
                if (ip.getAddress() != 0 && !this.ipv4Addresses.contains(ip))
                    this.ipv4Addresses.add(ip);
            } else {
                Ipv6Network ip = new Ipv6Network(address, prefixLength);
                if (!this.ipv6Addresses.contains(ip))
                    this.ipv6Addresses.add(ip);
            }
        } catch (Exception e) {}
    }

    /**
     * The destination decides the family, the gateway string goes to the route constructor
     * unchanged, and a parse failure drops the route; only that family's cache is cleared.
     */
    public void addRoute(String dest, int prefixLength, String gate, int metric) {
        try {
            if (IpAddressUtils.isIpv4Address(dest)) {
                Ipv4Network ip = new Ipv4Network(dest, prefixLength);
                this.ipv4Routes.add(new Ipv4Route(ip, gate, metric));
                ipv4RouteCache = null; // clear cache
            } else {
                Ipv6Network ip = new Ipv6Network(dest, prefixLength);
                this.ipv6Routes.add(new Ipv6Route(ip, gate, metric));
                ipv6RouteCache = null; // clear cache
            }
        } catch (Exception e) {}
    }

    /**
     * Replaces any earlier allowed or disallowed list; with an empty list, configure sets no
     * per-app rule at all.
     */
    public void setAllowedApplications(List<String> packages) {
        disallowMode = false;
        applications.clear();
        applications.addAll(packages);
    }

    public void setIpv6Enabled(boolean enabled) {
        ipv6Enabled = enabled;
    }

    /**
     * IPv6 counterpart of applyIpv4Gateway without the multicast step: routes with a null gateway
     * take the given one, or are removed with a warning when it is null.
     */
    public void applyIpv6Gateway(byte[] gateway) {
        Iterator<Ipv6Route> iter = ipv6Routes.iterator();
        while (iter.hasNext()) {
            Ipv6Route route = iter.next();
            if (route.getGateway() == null) {
                ipv6RouteCache = null; // clear cache
                if (gateway != null) {
                    route.setGateway(gateway);
                } else {
                    listener.onWarning("Cannot add the route '" + route.toString() + "' because the gateway is needed but is not set");
                    iter.remove();
                }
            }
        }
    }

    public void addExcludedIpv6Network(byte[] address, int prefixLength) {
        try {
            Ipv6Network ip = new Ipv6Network(address, prefixLength);
            Ipv6Network network = new Ipv6Network(ip.getNetworkAddress(), prefixLength);
            this.excludedIpv6Networks.add(network);
            ipv6RouteCache = null; // clear cache
        } catch (Exception e) {}
    }

    /**
     * Returns the cache when set. With no exclusions, the cache is the ipv4Routes set itself, so
     * later changes to it show through. Otherwise each excluded network, in sorted order, is
     * carved out in turn, and each pass builds a new TreeSet that feeds the next.
     */
    public Set<Ipv4Route> getIpv4Routes() {
        if (ipv4RouteCache != null) {
            return ipv4RouteCache;
        }

        if (excludedIpv4Networks.isEmpty()) {
            ipv4RouteCache = ipv4Routes;
            return ipv4RouteCache;
        }

        ipv4RouteCache = ipv4Routes;
        Iterator<Ipv4Network> it = excludedIpv4Networks.iterator();
        while (it.hasNext()) {
            Ipv4Network net = it.next();
            ipv4RouteCache = excludeIpv4Routes(net, ipv4RouteCache);
        }
        return ipv4RouteCache;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    /** The MAC address of the emulated TAP interface. */
    public void setMacAddress(byte[] macAddress) {
        this.macAddress = macAddress;
    }

    public void addSearchDomain(String domain) {
        if (!searchDomains.contains(domain)) {
            searchDomains.add(domain);
        }
    }

    /**
     * Dispatches by address family to excludeIpv4Network or excludeIpv6Network; input that fails
     * to parse is ignored.
     */
    public void excludeRoute(String dest, int prefixLength) {
        try {
            if (IpAddressUtils.isIpv4Address(dest)) {
                excludeIpv4Network(dest, prefixLength);
                ipv4RouteCache = null;
            } else {
                excludeIpv6Network(dest, prefixLength);
                ipv6RouteCache = null;
            }
        } catch (Exception e) {}
    }

    /**
     * Switches to disallow mode; as in setAllowedApplications, the new list replaces the old one.
     */
    public void setDisallowedApplications(List<String> packages) {
        disallowMode = true;
        applications.clear();
        applications.addAll(packages);
    }

    public List<Ipv6Network> getIpv6Addresses() {
        return ipv6Addresses;
    }

    public void setSessionName(String session) {
        this.session = session;
    }

    /**
     * Parses the text form, then hands its network address to addExcludedIpv4Network, which stores
     * it and clears the cache.
     */
    public void excludeIpv4Network(String address, int prefixLength) {
        try {
            Ipv4Network network = new Ipv4Network(address, prefixLength);
            addExcludedIpv4Network(network.getNetworkAddress(), prefixLength);
        } catch (Exception e) {}
    }

    /**
     * Same caching and exclusion passes as getIpv4Routes, for the IPv6 routes.
     */
    public Set<Ipv6Route> getIpv6Routes() {
        if (ipv6RouteCache != null) {
            return ipv6RouteCache;
        }

        if (excludedIpv6Networks.isEmpty()) {
            ipv6RouteCache = ipv6Routes;
            return ipv6RouteCache;
        }

        ipv6RouteCache = ipv6Routes;
        Iterator<Ipv6Network> it = excludedIpv6Networks.iterator();
        while (it.hasNext()) {
            Ipv6Network net = it.next();
            ipv6RouteCache = excludeIpv6Routes(net, ipv6RouteCache);
        }
        return ipv6RouteCache;
    }

    public void excludeIpv6Network(String address, int prefixLength) {
        try {
            Ipv6Network network = new Ipv6Network(address, prefixLength);
            addExcludedIpv6Network(network.getNetworkAddress(), prefixLength);
        } catch (Exception e) {}
    }

    public boolean hasIpv6Addresses() {
        return !ipv6Addresses.isEmpty();
    }

    public boolean hasIpv6LinkLocalAddress() {
        boolean ll = false;
        for (Ipv6Network ip: ipv6Addresses) {
            byte[] addr = ip.getAddress();
            // Addresses starting with fe80 are taken as link-local.
            if (addr[0] == (byte) 0xFE && addr[1] == (byte) 0x80) {
                ll = true;
                break;
            }
        }
        return ll;
    }

    public String dumpIpv4Addresses() {
        StringBuilder addresses = new StringBuilder();

        for (Ipv4Network ip: ipv4Addresses) {
            addresses.append(ip.toString()).append("\n");
        }

        return addresses.toString();
    }

    /**
     * Lists the effective routes after exclusions, one per line, rather than the raw added routes.
     */
    public String dumpIpv4Routes() {
        StringBuilder routes = new StringBuilder();

        for (Ipv4Route route : getIpv4Routes()) {
            routes.append(route.toString());
            // Marks routes the builder rejected in the last configure run.
            if (unsupportedIpv4Routes.contains(route))
                routes.append(" (UNSUPPORTED)");
            routes.append("\n");
        }

        return routes.toString();
    }

    /**
     * Returns an empty string while IPv6 is disabled, even if addresses were added.
     */
    public String dumpIpv6Addresses() {
        StringBuilder addresses = new StringBuilder();

        if (ipv6Enabled) {
            for (Ipv6Network ip: ipv6Addresses) {
                addresses.append(ip.toString()).append("\n");
            }
        }

        return addresses.toString();
    }

    public String dumpIpv6Routes() {
        StringBuilder routes = new StringBuilder();

        if (ipv6Enabled) {
            for (Ipv6Route route : getIpv6Routes()) {
                routes.append(route.toString());
                if (unsupportedIpv6Routes.contains(route))
                    routes.append(" (UNSUPPORTED)");
                routes.append("\n");
            }
        }

        return routes.toString();
    }

    /**
     * IPv4 servers come first; IPv6 servers follow only while IPv6 is enabled.
     */
    public String dumpDnsServers() {
        StringBuilder servers = new StringBuilder();

        for (String server: dnsServers) {
            servers.append(server).append("\n");
        }
        if (ipv6Enabled) {
            for (String server : ipv6DnsServers) {
                servers.append(server).append("\n");
            }
        }

        return servers.toString();
    }

    public String dumpSearchDomains() {
        StringBuilder domains = new StringBuilder();

        for (String domain : searchDomains) {
            domains.append(domain).append("\n");
        }

        return domains.toString();
    }
}
