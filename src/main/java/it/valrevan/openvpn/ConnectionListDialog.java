/*
 * Shows a list of VPN connections in a dialog and reports the one the user taps. The dialog and
 * its ConnectionAdapter share the same list object, and the adapter shows each entry by its remote
 * description. A tap stores the entry in selected, notifies the callback given to newInstance,
 * then closes the dialog.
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

import it.valrevan.common.dialog.Callback;
import it.valrevan.common.dialog.CommonDialog;

import java.util.ArrayList;
import java.util.List;

public class ConnectionListDialog extends CommonDialog<ConnectionListDialog> {
    /**
     * The items are held only as a field and are not saved in arguments, so a dialog the system
     * restores has an empty list.
     */
    public static ConnectionListDialog newInstance(String title, List<VpnProfile.Connection> items, Callback<ConnectionListDialog> callback) {
        ConnectionListDialog d = new ConnectionListDialog();
        d.setTitle(title);
        d.setItems(items);
        d.setCallback(callback);
        return d;
    }

    private ListView listView;
    private List<VpnProfile.Connection> items = new ArrayList<>();
    /**
     * Stays null until a row is tapped, so a callback reached any other way finds no selection.
     */
    private VpnProfile.Connection selected;

    public void setItems(List<VpnProfile.Connection> items) {
        // Keeps the reference without copying; it must be set before onCreateView, because the
        // adapter is handed this list when the view is built.
        this.items = items;
    }

    public VpnProfile.Connection getSelected() {
        return selected;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.connection_list_dialog, container);

        listView = view.findViewById(R.id.list);
        ConnectionAdapter adapter = new ConnectionAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        // The selection is stored before notifyResult so the callback can read it through
        // getSelected; the dialog is then dismissed.
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            selected = (VpnProfile.Connection)listView.getAdapter().getItem(position);
            notifyResult();
            dismiss();
        });

        setNegativeButton(R.string.cancel, null);

        return view;
    }

    /**
     * Positions are plain indexes into the shared list, and getItemId returns the position itself.
     */
    private static class ConnectionAdapter extends BaseAdapter {
        private static class ViewHolder {
            public TextView nameView;
        }

        Context context;
        List<VpnProfile.Connection> items;

        public ConnectionAdapter(Context context, List<VpnProfile.Connection> items) {
            this.context = context;
            this.items = items;
        }

        public VpnProfile.Connection getConnection(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getConnection(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Rows are inflated once and then recycled; the ViewHolder kept in the tag saves a
            // findViewById on each reuse.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.connection_list_dialog_item, parent, false);

                holder = new ViewHolder();
                holder.nameView = convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            }
            else
                holder = (ViewHolder) convertView.getTag();

            VpnProfile.Connection conn = items.get(position);
            holder.nameView.setText(conn.getRemoteDescription());

            return convertView;
        }
    }
}
