package it.valrevan.openvpn;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Usage tab of the details page: the sessions the service recorded for the shown profile in the
 * usage store (StatsLogger), newest first, each with its start, duration and traffic, and the
 * totals above them.
 */
public class VpnUsageFragment extends Fragment implements VpnDetailsTabsFragment.ProfileAware {
    private VpnProfile profile;
    private TextView usageText;

    /**
     * A null profile clears the tab; the tabs pass null to the hidden tabs. The store is read
     * again each time the tab is shown.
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
        usageText = (TextView) view.findViewById(R.id.tab_text);
        refresh();
        return view;
    }

    private void refresh() {
        if (usageText == null || getActivity() == null)
            return;
        if (profile == null) {
            usageText.setText("");
            return;
        }
        List<StatsLogger.Record> records;
        StatsLogger store = new StatsLogger(getActivity());
        try {
            store.open();
            records = store.readStats(profile.getId());
        } catch (Exception e) {
            usageText.setText(e.toString());
            return;
        } finally {
            store.close();
        }
        if (records.isEmpty()) {
            usageText.setText(R.string.no_usage);
            return;
        }
        int dataUnit = AppPrefs.getDataUnit(getActivity());
        long duration = 0, bytesIn = 0, bytesOut = 0;
        StringBuilder sessions = new StringBuilder();
        for (StatsLogger.Record r : records) {
            duration += r.duration;
            bytesIn += r.bytesIn;
            bytesOut += r.bytesOut;
            sessions.append('\n').append(AppPrefs.formatDate(r.start))
                    .append("  ").append(AppPrefs.formatDuration(r.duration))
                    .append("\n    ").append(describeTraffic(r.bytesIn, r.bytesOut, dataUnit));
        }
        usageText.setText(getString(R.string.total) + ": " + AppPrefs.formatDuration(duration)
                + "\n    " + describeTraffic(bytesIn, bytesOut, dataUnit) + "\n" + sessions);
    }

    private String describeTraffic(long bytesIn, long bytesOut, int dataUnit) {
        return getString(R.string.bytes_in) + " " + AppPrefs.formatTraffic(bytesIn, dataUnit).trim()
                + ", " + getString(R.string.bytes_out) + " "
                + AppPrefs.formatTraffic(bytesOut, dataUnit).trim();
    }
}
