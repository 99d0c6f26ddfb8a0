/*
 * Quick Settings tile that toggles one remembered VPN profile. The profile id is saved in the
 * tiles preferences under this class's simple name. With none saved, a click opens a chooser that
 * saves the chosen profile and connects it; otherwise a click disconnects the profile if it is
 * active, or connects it. When another profile is running, that profile is disconnected first, and
 * the connect follows on a background thread after a short wait. The tile's state follows
 * VpnClientService.isActiveProfile and is refreshed when listening starts, after each click, and
 * on every state broadcast while listening.
 */
package it.valrevan.openvpn;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.N)
public class VpnTileService extends TileService implements VpnStateReceiver.VpnStateListener {
    private VpnStateReceiver receiver;
    private Tile tile;

    /**
     * Callers treat a null result as no remembered profile.
     */
    private VpnProfile loadLastProfile() {
        Preferences prefs = AppPrefs.getTilesPrefs(this);
        String id = prefs.getString(getClass().getSimpleName(), "");
        return VpnProfile.findById(this, id);
    }

    private void saveLastProfile(VpnProfile profile) {
        Preferences prefs = AppPrefs.getTilesPrefs(this);

        if (profile != null) {
            prefs.putString(getClass().getSimpleName(), profile.getId());
        } else {
            prefs.remove(getClass().getSimpleName());
        }

        prefs.save();
    }

    /**
     * Does nothing outside the listening window, because onStopListening clears tile; with no
     * profile the state is inactive and the label is left as it was.
     */
    private void refreshTile() {
        if (tile != null) {
            VpnProfile profile = loadLastProfile();

            if (profile == null) {
                tile.setState(Tile.STATE_INACTIVE);
            } else {
                // Update last profile name
                tile.setLabel(profile.getName());

                // Set tile state
                if (VpnClientService.isActiveProfile(profile)) {
                    tile.setState(Tile.STATE_ACTIVE);
                } else {
                    tile.setState(Tile.STATE_INACTIVE);
                }
            }

            tile.updateTile();
        }
    }

    private void showProfileChooser() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        LayoutInflater inf = LayoutInflater.from(this);
        View layout = inf.inflate(R.layout.vpn_list_dialog, null);
        ListView list = layout.findViewById(R.id.list);
        // A null exclude list means every profile is offered.
        list.setAdapter(new VpnListAdapter(this, null));
        b.setView(layout);
        b.setTitle(getString(R.string.select_vpn_for_tile));
        AlertDialog dlg = b.create();

        // Choosing an item saves it as the tile's profile, starts connecting and closes the
        // dialog.
        list.setOnItemClickListener((parent, view, position, id) -> {
            VpnProfile profile = (VpnProfile) parent.getAdapter().getItem(position);
            saveLastProfile(profile);
            profile.startConnect(this, "Connecting request by user (Quick setting tile)", true);
            dlg.dismiss();
        });

        // TileService.showDialog is used so the dialog appears over the Quick Settings panel.
        showDialog(dlg);
    }

    @Override
    public void onVpnStateChanged(VpnConnection.ConnectionState state) {
        refreshTile();
    }

    @Override
    public void onVpnMessage(String message) {
    }

    @Override
    public void onVpnEvent() {
    }

    @Override
    public void onClick() {
        super.onClick();

        VpnProfile profile = loadLastProfile();

        if (profile == null) {
            showProfileChooser();
        } else {
            if (VpnClientService.isActiveProfile(profile)) {
                // Profile is active, disconnect
                profile.startDisconnect(this,
                        "Disconnecting request by user (Quick setting tile)");
            } else if (VpnClientService.isRunning()) {
                // Another profile is active, disconnect and then start this one
                try {
                    VpnProfile activeProfile = VpnProfile.findById(this,
                            VpnClientService.getProfileId());

                    if (activeProfile != null) {
                        activeProfile.startDisconnect(this,
                                "Disconnecting request by user (Quick setting tile)");
                    }

                    // Polls once a second, for at most about 10 seconds, until the service stops.
                    // The connect below runs even if the service is still running after the last
                    // try. The wait runs on its own thread, so the tile stays responsive and the
                    // service can stop meanwhile.
                    new Thread(() -> {
                        try {
                            for (int i = 0; i < 10; i++) {
                                Thread.sleep(1000);

                                if (!VpnClientService.isRunning()) {
                                    break;
                                }
                            }

                            // The connect is started from the background thread, and any exception
                            // on that thread is swallowed.
                            profile.startConnect(this, "Connecting request by user (Quick setting tile)", true);
                        } catch (Exception ex) {
                            // Ignore
                        }
                    }).start();
                } catch (Exception ex) {
                    // Ignore
                }
            } else {
                // Otherwise, start this profile
                profile.startConnect(this, "Connecting request by user (Quick setting tile)", true);
            }
        }

        // Refreshes at once, although the connect or disconnect may not have taken effect yet;
        // later state broadcasts refresh the tile again while it is listening.
        refreshTile();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        // The tile reference is valid only until onStopListening.
        tile = getQsTile();

        try {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

            // On a secure, locked device the tile shows as unavailable and the method returns
            // before registering, so there are no updates until listening starts again; errors
            // from the keyguard check are ignored and setup goes on.
            if (km != null && km.isDeviceSecure() && km.isDeviceLocked()) {
                tile.setState(Tile.STATE_UNAVAILABLE);
                tile.updateTile();
                return;
            }
        } catch (Exception ex) {
        }

        // One receiver is created lazily and reused across listening cycles.
        if (receiver == null) {
            receiver = new VpnStateReceiver(this, this);
        }

        // Register for state and message notifications only, without events
        receiver.register(false);

        // Refresh tile
        refreshTile();
    }

    @Override
    public void onStopListening() {
        super.onStopListening();

        if (receiver != null) {
            receiver.unregister();
        }

        // Clearing the tile makes refreshTile a no-op until listening starts again.
        tile = null;
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        // Forgetting the profile means a tile added again opens the chooser on its first click.
        saveLastProfile(null);
    }

    /**
     * Holds a snapshot of the profiles taken at construction, minus the excluded ids; each item's
     * id is its position.
     */
    private static class VpnListAdapter extends BaseAdapter {

        Context context;
        List<VpnProfile> profiles;

        public VpnListAdapter(Context context, List<String> exclude) {
            this.context = context;
            this.profiles = new ArrayList<>(VpnProfile.loadAll(context));

            if (exclude != null) {
                // Removal goes through the iterator so the list can change while it is being
                // walked.
                Iterator<VpnProfile> it = profiles.iterator();

                while (it.hasNext()) {
                    if (exclude.contains(it.next().getId())) {
                        it.remove();
                    }
                }
            }
        }

        public VpnProfile getProfile(int position) {
            return profiles.get(position);
        }

        @Override
        public int getCount() {
            return profiles.size();
        }

        @Override
        public Object getItem(int position) {
            return getProfile(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Rows are reused: a new row is inflated only when none is recycled, and its views are
            // cached in a ViewHolder tag so later binds skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.vpn_list_dialog_item, parent, false);
                holder = new ViewHolder();
                holder.nameText = convertView.findViewById(R.id.name);
                holder.details1Text = convertView.findViewById(R.id.details1);
                holder.details2Text = convertView.findViewById(R.id.details2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            VpnProfile profile = profiles.get(position);

            holder.nameText.setText(profile.getName());
            holder.details1Text.setText(profile.getTypeDescription());
            holder.details2Text.setText(profile.describeConnections());

            return convertView;
        }

        static class ViewHolder {
            TextView nameText;
            TextView details1Text;
            TextView details2Text;
        }
    }
}
