package it.valrevan.openvpn;

/**
 * Status tab of the details page: the connection state of the shown profile and, while it is the
 * active one, the server, the tunnel address, the connection time and the session traffic.
 */
public class VpnStatusFragment extends VpnTextTabFragment {
    public VpnStatusFragment() {
        // Statistics broadcasts keep the traffic and connected time current.
        super(true);
    }

    @Override
    protected CharSequence describe(VpnProfile profile) {
        StringBuilder sb = new StringBuilder();
        if (!VpnClientService.isActiveProfile(profile)) {
            addLine(sb, R.string.status, getString(R.string.disconnected));
            return sb;
        }
        addLine(sb, R.string.status, VpnConnection.getStateDetailText(getActivity(),
                VpnClientService.getConnectionState()));
        addLine(sb, R.string.remote_address, VpnClientService.getServerLabel());
        // addLine skips an empty value, so an unknown tunnel address gives no line.
        addLine(sb, R.string.local_address, VpnClientService.getTunIp().trim());
        long since = VpnClientService.getConnectedSince();
        // 0 means no connect time is known; that line is then left out.
        if (since != 0)
            addLine(sb, R.string.connected_since, AppPrefs.formatDate(since) + " ("
                    + AppPrefs.formatDuration(System.currentTimeMillis() - since) + ")");
        int dataUnit = AppPrefs.getDataUnit(getActivity());
        addLine(sb, R.string.bytes_in,
                AppPrefs.formatTraffic(VpnClientService.getBytesInSession(), dataUnit).trim());
        addLine(sb, R.string.bytes_out,
                AppPrefs.formatTraffic(VpnClientService.getBytesOutSession(), dataUnit).trim());
        return sb;
    }
}
