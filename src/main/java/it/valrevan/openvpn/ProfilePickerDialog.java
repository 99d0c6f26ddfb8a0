/*
 * Shows a dialog that lists the stored VPN profiles, leaving out any whose id is excluded, and
 * reports the one the user taps. The factory sets the title, exclusions and callback before the
 * view exists. onCreateView then builds a ProfileAdapter from the current exclusions, so
 * setExcludedIds only has an effect if it is called before the view is created. A tap stores the
 * profile, fires the callback and closes the dialog, and the callback reads the choice through
 * getSelectedProfile.
 */
package it.valrevan.openvpn;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.valrevan.common.dialog.CommonDialog;
import it.valrevan.common.dialog.Callback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProfilePickerDialog extends CommonDialog<ProfilePickerDialog> {
    private List<String> excludedIds;
    /**
     * Set only by a row tap, so it stays null when the dialog is closed some other way.
     */
    private VpnProfile selectedProfile;
    private ListView listView;

    public static ProfilePickerDialog create(String title, Callback<ProfilePickerDialog> callback) {
        return create(title, null, callback);
    }
    
    /**
     * excludedIds holds profile ids, compared with getId(). Null excludes nothing.
     */
    public static ProfilePickerDialog create(String title, List<String> excludedIds, Callback<ProfilePickerDialog> callback) {
        ProfilePickerDialog d = new ProfilePickerDialog();
        d.setTitle(title);
        d.setExcludedIds(excludedIds);
        d.setCallback(callback);
        return d;
    }

    public void setExcludedIds(List<String> ids) {
        this.excludedIds = ids;
    }

    public VpnProfile getSelectedProfile() {
        return selectedProfile;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.vpn_list_dialog, container);
        listView = (ListView)content.findViewById(R.id.list);
        listView.setAdapter(new ProfileAdapter(getActivity(), excludedIds));
        listView.setOnItemClickListener((parent, view, position, id) -> { 
            // Stored before notifyResult so the callback can already read it through
            // getSelectedProfile. The item comes from the adapter, so the position refers to the
            // filtered list and not to the full list.
            selectedProfile = (VpnProfile) (listView.getAdapter().getItem(position));
            notifyResult();
            dismiss();
        } );
        setNegativeButton(R.string.cancel, null);
        return content;
    }
    
    private static class ProfileAdapter extends BaseAdapter {
        Context context;
        List<VpnProfile> profiles;

        public ProfileAdapter(Context context, List<String> excludedIds) {
            this.context = context;
            // Copied into a new list so the filter below can remove entries without touching the
            // list that loadAll returned. Example: profiles a, b, c with excludedIds [b] leave a,
            // c, and position 1 then maps to c.
            profiles = new ArrayList<>(VpnProfile.loadAll(this.context));
            if (excludedIds != null) {
                Iterator<VpnProfile> i = profiles.iterator();
                while (i.hasNext())
                    if (excludedIds.contains(i.next().getId()))
                        i.remove();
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
            // The row position doubles as the id, so an id only has meaning within this filtered
            // list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            
            // A recycled row carries its ViewHolder in its tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.vpn_list_dialog_item, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.details1View = (TextView) convertView.findViewById(R.id.details1);
                holder.details2View = (TextView) convertView.findViewById(R.id.details2);
                convertView.setTag(holder);
            }
            else 
                holder = (ViewHolder) convertView.getTag();
            
            VpnProfile p = profiles.get(position);
            holder.nameView.setText(p.getName());
            holder.details1View.setText(p.getTypeDescription());
            holder.details2View.setText(p.describeConnections());
            
            return convertView;
        }
        
        static class ViewHolder {
            public TextView nameView;
            public TextView details1View;
            public TextView details2View;
        }
    }
}
