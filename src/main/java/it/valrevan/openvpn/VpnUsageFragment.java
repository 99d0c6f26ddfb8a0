package it.valrevan.openvpn;

import java.util.List;

/**
 * Usage tab of the details page: the sessions the service recorded for the shown profile in the
 * usage store (StatsLogger), newest first, each with its start, duration and traffic, and the
 * totals above them. The store is read again each time the tab is shown or the state changes.
 */
public class VpnUsageFragment extends VpnTextTabFragment {
    public VpnUsageFragment() {
        super(false);
    }

    @Override
    protected CharSequence describe(VpnProfile profile) {
        List<StatsLogger.Record> records;
        // The store is opened for each refresh and closed in finally, even when reading fails.
        StatsLogger store = new StatsLogger(getActivity());
        try {
            store.open();
            records = store.readStats(profile.getId());
        } catch (Exception e) {
            // The error text takes the tab's place.
            return e.toString();
        } finally {
            store.close();
        }
        if (records.isEmpty())
            return getString(R.string.no_usage);
        int dataUnit = AppPrefs.getDataUnit(getActivity());
        // Totals are kept in long so large traffic does not overflow.
        long duration = 0, bytesIn = 0, bytesOut = 0;
        StringBuilder sessions = new StringBuilder();
        for (StatsLogger.Record r : records) {
            duration += r.duration;
            bytesIn += r.bytesIn;
            bytesOut += r.bytesOut;
            // Each session starts with a newline, which leaves a blank line after the totals.
            sessions.append('\n').append(AppPrefs.formatDate(r.start))
                    .append("  ").append(AppPrefs.formatDuration(r.duration))
                    .append("\n    ").append(describeTraffic(r.bytesIn, r.bytesOut, dataUnit));
        }
        return getString(R.string.total) + ": " + AppPrefs.formatDuration(duration)
                + "\n    " + describeTraffic(bytesIn, bytesOut, dataUnit) + "\n" + sessions;
    }

    private String describeTraffic(long bytesIn, long bytesOut, int dataUnit) {
        return getString(R.string.bytes_in) + " " + AppPrefs.formatTraffic(bytesIn, dataUnit).trim()
                + ", " + getString(R.string.bytes_out) + " "
                + AppPrefs.formatTraffic(bytesOut, dataUnit).trim();
    }
}
