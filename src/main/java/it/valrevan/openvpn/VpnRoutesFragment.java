package it.valrevan.openvpn;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Routing tab of the details page: while the shown profile is the active one, the IPv4 and IPv6
 * routes of its tunnel and the DNS servers it was given, as the service configured them.
 */
public class VpnRoutesFragment extends Fragment implements VpnDetailsTabsFragment.ProfileAware,
        VpnStateReceiver.VpnStateListener {
    private VpnProfile profile;
    private TextView routesText;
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
        routesText = (TextView) view.findViewById(R.id.tab_text);
        refresh();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver follows the visible lifetime, as in VpnDetailsFragment.
        if (receiver == null)
            receiver = new VpnStateReceiver(getActivity(), this);
        receiver.register(false);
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
    }

    private void refresh() {
        if (routesText == null || getActivity() == null)
            return;
        if (profile == null) {
            routesText.setText("");
            return;
        }
        if (!VpnClientService.isActiveProfile(profile)) {
            routesText.setText(R.string.not_connected);
            return;
        }
        String routes = (VpnClientService.getTunGateway() + VpnClientService.getTunDns2()).trim();
        StringBuilder sb = new StringBuilder(routes.isEmpty() ? getString(R.string.no_routes) : routes);
        String dns = VpnClientService.getTunDomain().trim();
        if (!dns.isEmpty())
            sb.append("\n\nDNS:\n").append(dns);
        routesText.setText(sb);
    }
}
