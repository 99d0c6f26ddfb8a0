package it.valrevan.openvpn;

/**
 * Routing tab of the details page: while the shown profile is the active one, the IPv4 and IPv6
 * routes of its tunnel and the DNS servers it was given, as the service configured them.
 */
public class VpnRoutesFragment extends VpnTextTabFragment {
    public VpnRoutesFragment() {
        super(false);
    }

    @Override
    protected CharSequence describe(VpnProfile profile) {
        if (!VpnClientService.isActiveProfile(profile))
            return getString(R.string.not_connected);
        String routes = (VpnClientService.getTunGateway() + VpnClientService.getTunDns2()).trim();
        StringBuilder sb = new StringBuilder(routes.isEmpty() ? getString(R.string.no_routes) : routes);
        String dns = VpnClientService.getTunDomain().trim();
        if (!dns.isEmpty())
            sb.append("\n\nDNS:\n").append(dns);
        return sb;
    }
}
