package it.valrevan.openvpn;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Status tab of the details page: the connection state of the shown profile and, while it is the
 * active one, the server, the tunnel address, the connection time and the session traffic. It
 * follows the service's state and statistics broadcasts while a profile is set.
 */
public class VpnStatusFragment extends Fragment implements VpnDetailsTabsFragment.ProfileAware,
        VpnStateReceiver.VpnStateListener {
    private VpnProfile profile;
    private TextView statusText;
    private VpnStateReceiver receiver;

    /**
     * A null profile clears the tab; the tabs pass null to the hidden tabs.
     */
    @Override
    public void setProfile(VpnProfile profile) {
        this.profile = profile;
        refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.vpn_tab_text, container, false);
        statusText = (TextView) view.findViewById(R.id.tab_text);
        refresh();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver follows the visible lifetime, as in VpnDetailsFragment.
        if (receiver == null)
            receiver = new VpnStateReceiver(getActivity(), this);
        receiver.register(true);
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        receiver.unregister();
    }

    @Override
    public void onVpnStateChanged(VpnConnection.ConnectionState state) {
        refresh();
    }

    @Override
    public void onVpnMessage(String message) {
    }

    @Override
    public void onVpnEvent() {
        refresh();
    }

    private void refresh() {
        if (statusText == null || getActivity() == null)
            return;
        if (profile == null) {
            statusText.setText("");
            return;
        }
        StringBuilder sb = new StringBuilder();
        if (!VpnClientService.isActiveProfile(profile)) {
            addLine(sb, R.string.status, getString(R.string.disconnected));
            statusText.setText(sb);
            return;
        }
        addLine(sb, R.string.status, VpnConnection.getStateDetailText(getActivity(),
                VpnClientService.getConnectionState()));
        addLine(sb, R.string.remote_address, VpnClientService.getServerLabel());
        addLine(sb, R.string.local_address, VpnClientService.getTunIp().trim());
        long since = VpnClientService.getConnectedSince();
        if (since != 0)
            addLine(sb, R.string.connected_since, AppPrefs.formatDate(since) + " ("
                    + AppPrefs.formatDuration(System.currentTimeMillis() - since) + ")");
        int dataUnit = AppPrefs.getDataUnit(getActivity());
        addLine(sb, R.string.bytes_in,
                AppPrefs.formatTraffic(VpnClientService.getBytesInSession(), dataUnit).trim());
        addLine(sb, R.string.bytes_out,
                AppPrefs.formatTraffic(VpnClientService.getBytesOutSession(), dataUnit).trim());
        statusText.setText(sb);
    }

    /** Empty values are left out. */
    private void addLine(StringBuilder sb, int labelId, String value) {
        if (value == null || value.isEmpty())
            return;
        if (sb.length() > 0)
            sb.append('\n');
        sb.append(getString(labelId)).append(": ").append(value);
    }
}
