/*
 * Shows the profile's connection entries as an editable list page of the profile editor. load
 * copies the profile's connections into a ConnectionsAdapter, taps, swipes, drags and a delete
 * action mode change that list, and save writes the adapter's items back to the profile. Adding
 * and editing both go through EditConnectionFragment, whose confirmed result is appended when the
 * position is -1 and otherwise replaces the item at that position. The add control is either a
 * floating button or a plain button, chosen from AppPrefs, and scrolling, the action mode and
 * removals show or hide whichever one exists. Because the instance is retained, the profile and
 * adapter are created once and only the views are rebuilt.
 */
package it.valrevan.openvpn;

import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import it.valrevan.common.dialog.MessageDialog;
import it.valrevan.common.swipe.SelectableAdapter;

public class ConnectionsFragment extends Fragment implements EditPage {
    private ConnectionsAdapter adapter;
    private RecyclerView recyclerView;
    private Button addButton;
    private FloatingActionButton addFloatingButton;
    private OvpnProfile profile;
    /**
     * Set through setUserVisible; validate shows its warning dialog only while this is true, so a
     * hidden page fails without a message.
     */
    private boolean userVisible;

    public ConnectionsFragment() {
        // Keeps this instance across configuration changes, so profile and adapter survive and
        // onCreateView rebuilds only the views around them.
        setRetainInstance(true);
    }

    // pos == -1 adds a new entry, otherwise the entry at pos is replaced
    private void editConnection(VpnProfile.Connection connection, int pos) {
        EditConnectionFragment.newInstance((OvpnProfile.ConnectionEntry)connection, result -> {
            // A cancelled dialog or a null connection leaves the list unchanged.
            if (result.isConfirmed() && result.getConnection() != null) {
                if (pos == -1)
                    adapter.addItem(result.getConnection());
                else
                    adapter.replaceItem(pos, result.getConnection());
            }
        }).show(getFragmentManager(), "ECDF");
    }

    /**
     * Acts on the floating button when one was created, otherwise on the plain button; with
     * neither assigned nothing happens, and hideAddButton follows the same order.
     */
    private void showAddButton() {
        if (addFloatingButton != null)
            addFloatingButton.show();
        else if (addButton != null)
            addButton.setVisibility(View.VISIBLE);
    }

    private void hideAddButton() {
        if (addFloatingButton != null)
            addFloatingButton.hide();
        else if (addButton != null)
            addButton.setVisibility(View.GONE);
    }

    private void setupList() {
        // When a removal leaves the top of the list in view (findFirstVisibleItemPosition() == 0),
        // the add button is shown again even if a downward scroll had hidden it.
        final LinearLayoutManager layoutMgr = new LinearLayoutManager(getActivity()) {
            @Override
            public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
                super.onItemsRemoved(recyclerView, positionStart, itemCount);
                if (findFirstVisibleItemPosition() == 0)
                    showAddButton();
            }
        };
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutMgr);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // While items are being selected the action mode keeps the button hidden, so
                // scrolling must not bring it back.
                if (adapter.isSelectionMode())
                    return;
                // Movements of two pixels or less are ignored: dy = 5 hides the button, dy = -5
                // shows it, dy = 1 does neither.
                if (dy > 2) {
                    hideAddButton();
                } else if (dy < -2) {
                    showAddButton();
                }
            }
        });

        // Tapping an item opens the editor with that item's position, so a confirmed edit replaces
        // that entry instead of appending.
        adapter.setOnItemClickListener((connection, pos) -> editConnection(connection, pos));
        adapter.setupSwipeToDelete(recyclerView);
        adapter.setupWith(recyclerView, new ActionMode.Callback(){
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete:
                        adapter.deleteSelected();
                        // Finishing the mode calls onDestroyActionMode, which shows the add button
                        // again.
                        mode.finish();
                        return true;
                }
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.edit_connections_list_action, menu);
                hideAddButton();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                showAddButton();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed here.
                return false;
            }
        });
    }

    private void addConnection() {
        // With no entries there is nothing to copy, so the choice dialog is skipped and a blank
        // editor opens directly.
        if (adapter.isEmpty())
            editConnection(null, -1);
        else
            AddRemoteServerDialog.newInstance(result -> {
                if (!result.isCancelled())
                    switch (result.getSelectedId()) {
                        case R.id.add_remote_server_button:
                            editConnection(null, -1);
                            break;
                        case R.id.copy_remote_server_button:
                            // The picker gets a new ArrayList built from the current items rather
                            // than the adapter's own list.
                            ConnectionListDialog.newInstance(getString(R.string.copy_from), new ArrayList<>(adapter.getItems()), selection -> {
                                if (!selection.isCancelled() && selection.getSelected() != null) {
                                    // The new entry is built from the chosen one and passed with
                                    // -1, so confirming appends it instead of replacing the entry
                                    // it came from.
                                    OvpnProfile.ConnectionEntry con = new OvpnProfile.ConnectionEntry((OvpnProfile.ConnectionEntry)selection.getSelected());
                                    editConnection(con, -1);
                                }
                            }).show(getFragmentManager(), "CDF");
                            break;
                    }
            }).show(getFragmentManager(), "NRDF");
    }

    @Override
    public void load() {
        // Wraps the profile's connections in a new ArrayList so adding, removing or reordering
        // rows does not change the profile's list until save runs.
        adapter.setItems(new ArrayList<>(profile.getConnections()));
    }

    @Override
    public void setUserVisible(boolean userVisible) {
        this.userVisible = userVisible;
        // Leaving the page turns selection mode off so the delete action mode does not stay active
        // on a hidden page.
        if (!this.userVisible)
            adapter.setSelectionMode(false);
    }

    @Override
    public boolean validate() {
        // At least one connection is required; an empty list always fails.
        boolean valid = !adapter.isEmpty();
        if (!valid && isUserVisible())
            MessageDialog.newInstance(
                getString(R.string.warning),
                getString(R.string.error_servers_list_empty)).show(getFragmentManager(), "MDF");

        return valid;
    }

    @Override
    public void save() {
        profile.setConnections(adapter.getItems());
    }

    @Override
    public boolean isUserVisible() {
        return userVisible;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.edit_connections_list, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);

        // The preference picks the plain button or the floating one, and only the picked view is
        // made visible and given a click listener.
        if (AppPrefs.isFloatingButtonsHidden(getActivity(), false)) {
            addButton = (Button) v.findViewById(R.id.add_button);
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(v1 -> addConnection());
        } else {
            addFloatingButton = (FloatingActionButton) v.findViewById(R.id.add_floating_button);
            addFloatingButton.setVisibility(View.VISIBLE);
            addFloatingButton.setOnClickListener(v1 -> addConnection());
        }

        // Null only on the first creation; a retained instance keeps its profile, adapter and
        // loaded items, so load is not rerun and unsaved list edits carry over.
        if (profile == null) {
            profile = ((EditActivity)getActivity()).getProfile();
            adapter = new ConnectionsAdapter();
            load();
        }

        // Runs on every view creation so the surviving adapter is attached to the newly inflated
        // RecyclerView.
        setupList();

        return v;
    }

    /**
     * Gives each connection a row with its text and a drag handle; selection, swipe deletion and
     * dragging are driven through SelectableAdapter.
     */
    private class ConnectionsAdapter extends SelectableAdapter<VpnProfile.Connection> {
        class ConnectionViewHolder extends SelectableAdapter<VpnProfile.Connection>.SelectableViewHolder {
            private TextView label;
            private ImageButton reorderHandle;

            ConnectionViewHolder(View view) {
                super(view);
                label = (TextView)view.findViewById(R.id.text);
                reorderHandle = (ImageButton) view.findViewById(R.id.reorder);
                // Any touch on the handle starts a drag of this row through the fragment's adapter
                // and consumes the event.
                reorderHandle.setOnTouchListener((View v, MotionEvent event) -> {
                    adapter.startDrag(this);
                    return true;
                });
            }

            @Override
            public void onBindItem() {
                label.setText(getItem().toString());
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView's path and SelectableAdapter's createItemViewHolder both go through
            // createHolder, so every row uses the same layout and holder.
            return createHolder(parent, viewType);
        }

        public ConnectionViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_connections_list_item, parent, false);
            return new ConnectionViewHolder(view);
        }

        @Override
        public SelectableViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }
}
