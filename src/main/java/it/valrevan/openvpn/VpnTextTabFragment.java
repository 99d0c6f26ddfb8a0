package it.valrevan.openvpn;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the status, routing and usage tabs of the details page: one text made from the shown
 * profile, refreshed when the tab gets a profile and on the service's broadcasts while visible.
 * The tabs pass null to the hidden tabs, which clears them.
 */
public abstract class VpnTextTabFragment extends Fragment implements VpnDetailsTabsFragment.ProfileAware,
        VpnStateReceiver.VpnStateListener {
    private final boolean statsEvents;
    private VpnProfile profile;
    private TextView text;
    private VpnStateReceiver receiver;

    /** With statsEvents the tab also follows the service's statistics broadcasts. */
    protected VpnTextTabFragment(boolean statsEvents) {
        this.statsEvents = statsEvents;
    }

    /** The tab's text for a profile that is set. */
    protected abstract CharSequence describe(VpnProfile profile);

    @Override
    public void setProfile(VpnProfile profile) {
        this.profile = profile;
        refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.vpn_tab_text, container, false);
        text = (TextView) view.findViewById(R.id.tab_text);
        // setProfile may come before the view exists, so the text is filled here as well.
        refresh();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver follows the visible lifetime, as in VpnDetailsFragment.
        if (receiver == null)
            receiver = new VpnStateReceiver(getActivity(), this);
        // Register each onStart; onStop unregisters, so the receiver only runs while visible.
        receiver.register(statsEvents);
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        // receiver is never null here, since onStart always created it.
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
        // Before the view exists, or after detach, there is nothing to update, and getString would
        // need the activity.
        if (text != null && getActivity() != null)
            text.setText(profile == null ? "" : describe(profile));
    }

    /** Appends "label: value" on a new line; empty values are left out. */
    protected void addLine(StringBuilder sb, int labelId, String value) {
        // Null and empty values add no line and no newline.
        if (value == null || value.isEmpty())
            return;
        if (sb.length() > 0)
            sb.append('\n');
        sb.append(getString(labelId)).append(": ").append(value);
    }
}
