package it.valrevan.openvpn;

/**
 * Routing tab of the details page: while the shown profile is the active one, the IPv4 and IPv6
 * routes of its tunnel and the DNS servers it was given, as the service configured them.
 */
public class VpnRoutesFragment extends VpnTextTabFragment {
    public VpnRoutesFragment() {
        // Routes only change with the state, so statistics broadcasts are not followed.
        super(false);
    }

    @Override
    protected CharSequence describe(VpnProfile profile) {
        if (!VpnClientService.isActiveProfile(profile))
            return getString(R.string.not_connected);
        // Joined before trimming, so two empty lists show the no_routes text.
        String routes = (VpnClientService.getTunIpv4Routes() + VpnClientService.getTunIpv6Routes()).trim();
        StringBuilder sb = new StringBuilder(routes.isEmpty() ? getString(R.string.no_routes) : routes);
        String dns = VpnClientService.getTunDnsServers().trim();
        if (!dns.isEmpty())
            sb.append("\n\nDNS:\n").append(dns);
        return sb;
    }
}
