/*
 * Adapts the stored VPN profiles to list rows, each showing the name, the type description, the
 * connection descriptions, a pinned checkbox and a start/stop switch. Every count, position and
 * lookup calls VpnProfile.loadAll again, so the rows follow whatever it returns at that moment.
 * Each row's widgets carry the profile id in their tag, which lets the one pinned listener and the
 * caller's switch listener find the profile of the row that fired.
 */
package it.valrevan.openvpn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class VpnListAdapter extends BaseAdapter {
    static class ViewHolder {
        TextView nameView;
        TextView detailsView1;
        TextView detailsView2;
        CheckBox preferredCheck;
        SwitchCompat startStopSwitch;
    }

    private Context context;
    private LayoutInflater inflater;
    private CompoundButton.OnCheckedChangeListener switchListener;
    private CompoundButton.OnCheckedChangeListener preferredListener;

    public VpnListAdapter(Context context, CompoundButton.OnCheckedChangeListener switchListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.switchListener = switchListener;
        // Looks the profile up again by id instead of holding the row's object, does nothing if it
        // is gone, and saves the change at once.
        this.preferredListener = (buttonView, isChecked) -> {
            String id = (String) buttonView.getTag();
            VpnProfile profile = VpnProfile.findById(this.context, id);
            if (profile != null) {
                profile.setPinned(isChecked);
                profile.saveAndReload(this.context);
            }
        };
    }

    /**
     * Linear scan in loadAll order; returns -1 for a null or unknown id, the same value getProfile
     * maps back to null.
     */
    public int indexOfProfile(String id) {
        if (id == null)
            return -1;
        int i = 0;
        for (VpnProfile p : VpnProfile.loadAll(context)) {
            if (p.getId().equals(id))
                return i;
            i++;
        }
        return -1;
    }

    public VpnProfile getProfile(int position) {
        if (position == -1)
            return null;
        // Any failure, such as a position past the end, gives null instead of an exception.
        try {
            return VpnProfile.loadAll(context).get(position);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public int getCount() {
        return VpnProfile.loadAll(context).size();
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
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        VpnProfile profile = getProfile(position);

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.vpn_list_item, null);

            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(R.id.name);
            holder.detailsView1 = convertView.findViewById(R.id.details1);
            holder.detailsView2 = convertView.findViewById(R.id.details2);
            holder.preferredCheck = convertView.findViewById(R.id.preferred);
            holder.startStopSwitch = convertView.findViewById(R.id.start_stop);

            // Focusable widgets inside a ListView row take focus from the row and stop item
            // clicks, so both are made non-focusable.
            if (holder.preferredCheck != null)
                holder.preferredCheck.setFocusable(false);
            if (holder.startStopSwitch != null)
                holder.startStopSwitch.setFocusable(false);

            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        if (holder.startStopSwitch != null) {
            holder.startStopSwitch.setTag(profile.getId());
            // The switch listener is removed before this profile's checked state is set and
            // reattached at the end, so programmatic changes on a recycled row never reach the
            // caller's listener.
            holder.startStopSwitch.setOnCheckedChangeListener(null);
        }

        holder.nameView.setText(profile.getName());

        String details = profile.getTypeDescription();

        // Connection Status
        VpnConnection.ConnectionState state = VpnClientService.getConnectionState();
        // For the active profile the state text is appended to the details; its switch shows on,
        // or off and disabled while it is disconnecting.
        if (VpnClientService.isActiveProfile(profile)) {
            details = details + " (" + VpnConnection.getStateDetailText(context, VpnClientService.getConnectionState()) + ")";

            if (holder.startStopSwitch != null) {
                if (state == VpnConnection.ConnectionState.DISCONNECTING) {
                    holder.startStopSwitch.setEnabled(false);
                    holder.startStopSwitch.setChecked(false);
                } else {
                    holder.startStopSwitch.setEnabled(true);
                    holder.startStopSwitch.setChecked(true);
                }
            }
        } else if (holder.startStopSwitch != null) {
            // Every other profile shows off, and its switch is disabled while the service is
            // running.
            if (VpnClientService.isRunning())
                holder.startStopSwitch.setEnabled(false);
            else
                holder.startStopSwitch.setEnabled(true);
            holder.startStopSwitch.setChecked(false);
        }

        holder.detailsView1.setText(details);
        holder.detailsView2.setText(profile.describeConnections());

        if (holder.preferredCheck != null) {
            // Detached first so that setting the stored pinned value on a recycled row does not
            // save the profile again.
            holder.preferredCheck.setOnCheckedChangeListener(null);
            holder.preferredCheck.setTag(profile.getId());
            holder.preferredCheck.setChecked(profile.isPinned());
            holder.preferredCheck.setOnCheckedChangeListener(preferredListener);
        }

        if (holder.startStopSwitch != null)
            holder.startStopSwitch.setOnCheckedChangeListener(switchListener);

        return convertView;
    }
}
