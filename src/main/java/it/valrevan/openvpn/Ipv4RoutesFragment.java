/*
 * Edits a profile's IPv4 routing: three checkboxes reflect option keys in an OvpnProfile, and a
 * RecyclerView lists its IPv4 routes. On the first onCreateView the fragment takes the profile
 * from the EditActivity and calls load to fill the views. Edits stay in the checkboxes and the
 * adapter until save writes them back; validate accepts everything. Routes are added or edited
 * through RouteDialog, removed by swipe or by a multi-select action mode, or appended in bulk from
 * a text file picked through the options menu, whose result comes back in onActivityResult. The
 * add button hides while scrolling down or selecting and shows again otherwise.
 */
package it.valrevan.openvpn;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import it.valrevan.common.ip.IpAddressUtils;
import it.valrevan.common.swipe.SelectableAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.util.ArrayList;

public class Ipv4RoutesFragment extends Fragment implements EditPage {
    /**
     * Stays null until the first onCreateView, which uses that to tell a first creation from a
     * recreation of this retained fragment.
     */
    private OvpnProfile profile;

    private CheckBox redirectGatewayBox;
    private CheckBox excludeLocalBox;
    private CheckBox allowRecursiveBox;

    /**
     * Only one of these two is assigned, chosen by the floating-buttons preference in
     * onCreateView; showAddButton and hideAddButton try the floating one first.
     */
    private FloatingActionButton addFloatingButton;
    private Button addButton;

    private RecyclerView recyclerView;
    private Ipv4RouteAdapter adapter;

    /**
     * Set through setUserVisible and read by onCreateOptionsMenu to decide whether this page adds
     * its menu.
     */
    private boolean visible;

    /**
     * Matches the file-picker result to its request in onActivityResult.
     */
    private static final int IMPORT_REQUEST_CODE = 1;

    public Ipv4RoutesFragment() {
        // Keeps this object, with its profile and adapter, across activity recreation, so
        // onCreateView can run again on the same instance.
        setRetainInstance(true);
    }

    @Override
    public void load() {
        // Each box is only ever set to checked here, never cleared; an absent key leaves the box
        // as inflated.
        if (profile.contains(63))
            redirectGatewayBox.setChecked(true);

        if (profile.contains(1021))
            excludeLocalBox.setChecked(true);

        if (profile.contains(93))
            allowRecursiveBox.setChecked(true);

        // Wrapping the routes in a new list means adding, replacing and deleting in the adapter
        // leave the profile's list alone until save.
        adapter.setItems(new ArrayList<>(profile.getIpv4Routes()));
    }

    @Override
    public void setUserVisible(boolean b) {
        visible = b;
    }

    @Override
    public boolean validate() {
        // No checks are made: any checkbox state and any route list is accepted.
        return true;
    }

    @Override
    public void save() {
        // All three keys are removed first so an unchecked box leaves its key absent; a checked
        // box then has clearValue called on its key.
        profile.remove(63);
        profile.remove(1021);
        profile.remove(93);

        if (redirectGatewayBox.isChecked())
            profile.clearValue(63);

        if (excludeLocalBox.isChecked())
            profile.clearValue(1021);

        if (allowRecursiveBox.isChecked())
            profile.clearValue(93);

        // Replaces the profile's routes with the adapter's current list, including dialog edits
        // and imported lines.
        profile.setIpv4Routes(adapter.getItems());
    }

    @Override
    public boolean isUserVisible() {
        return visible;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes are ignored; data.getData() is the Uri of the
        // picked file.
        if (resultCode == Activity.RESULT_OK && requestCode == IMPORT_REQUEST_CODE)
            loadRoutesFrom(data.getData());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The import menu is inflated only while this page is marked visible, so a page that is
        // not shown adds no import item.
        if (isUserVisible())
            inflater.inflate(R.menu.edit_ipv4_route_list, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.edit_ovpn_ipv4_routes_list, container, false);

        redirectGatewayBox = (CheckBox) view.findViewById(R.id.redirect_gateway);
        excludeLocalBox = (CheckBox) view.findViewById(R.id.exclude_local_subnets);
        allowRecursiveBox = (CheckBox) view.findViewById(R.id.allow_recursive_routing);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // Both variants open an empty RouteDialog with position -1, which showRouteDialog treats
        // as adding a new route.
        if (AppPrefs.isFloatingButtonsHidden(getActivity(), false)) {
            addButton = (Button) view.findViewById(R.id.add_button);
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(view1 -> showRouteDialog(null, -1));
        } else {
            addFloatingButton = (FloatingActionButton) view.findViewById(R.id.add_floating_button);
            addFloatingButton.setVisibility(View.VISIBLE);
            addFloatingButton.setOnClickListener(view1 -> showRouteDialog(null, -1));
        }

        // A retained instance keeps its profile and adapter on recreation; loading again would
        // overwrite unsaved edits.
        if (profile == null) {
            profile = ((EditActivity) getActivity()).getProfile();
            adapter = new Ipv4RouteAdapter();
            load();
        }

        // Runs on every view creation because the RecyclerView is new each time, while the adapter
        // attached to it may be the retained one with its items.
        setupRecyclerView();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Only the import item is handled; any other item returns false so other handlers can
            // take it.
            case R.id.import_ipv4_routes:
                importRoutes();
                return true;
        }

        return false;
    }

    private void loadRoutesFrom(Uri uri) {
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(getActivity().getContentResolver().openInputStream(uri)));

            String line;

            while ((line = reader.readLine()) != null) {
                try {
                    // Splitting on runs of whitespace means a line that starts with spaces gets an
                    // empty first token, which fails the IPv4 check below and is skipped.
                    String[] tokens = line.split("\\s+");
                    String[] destination = tokens[0].split("/");

                    boolean exclude = false;

                    if (destination[0].startsWith("!")) {
                        exclude = true;
                        destination[0] = destination[0].substring(1);
                    }

                    // Blank lines, comment lines and any destination that is not an IPv4 address
                    // are skipped silently.
                    if (IpAddressUtils.isIpv4Address(destination[0])) {
                        // With no suffix the destination is a single host, so the prefix is 32
                        // bits.
                        int bits = 32;

                        if (destination.length > 1) {
                            // The suffix may be a dotted mask, turned into a bit count by
                            // countSetBits, or a prefix length; a non-numeric length throws and
                            // drops the line, and a length outside 0 to 32 is skipped by continue.
                            if (IpAddressUtils.isIpv4Address(destination[1])) {
                                bits = VpnProfile.Route.countSetBits(destination[1]);
                            } else {
                                bits = Integer.valueOf(destination[1]);

                                if (bits < 0 || bits > 32)
                                    continue;
                            }
                        }

                        Inet4Address gateway = null;

                        // Only the second token is read and any later ones are ignored; a gateway
                        // that resolves to a non-IPv4 address fails the cast and drops the line.
                        if (tokens.length > 1)
                            gateway = (Inet4Address) Inet4Address.getByName(tokens[1]);

                        VpnProfile.Route r = new VpnProfile.Route();
                        r.destination = destination[0];
                        r.bits = bits;

                        if (gateway != null)
                            r.gateway = gateway.getHostAddress();

                        r.exclude = exclude;
                        r.normalize();

                        // Imported routes go into the adapter only and reach the profile at the
                        // next save.
                        adapter.addItem(r);
                    }
                } catch (Exception ignored) {
                }
            }

            reader.close();
        } catch (Exception ignored) {

        }
    }

    /**
     * A null route with position -1 adds a new entry; a route with its list position edits that
     * entry in place. The result is applied only when the dialog was confirmed and returned a
     * non-null route.
     */
    private void showRouteDialog(final VpnProfile.Route r, final int position) {
        RouteDialog.newInstance(r, true, dialog -> {
            if (dialog.isConfirmed() && dialog.getRoute() != null) {
                if (position == -1) {
                    adapter.addItem(dialog.getRoute());
                } else {
                    adapter.replaceItem(position, dialog.getRoute());
                }
            }
        }).show(getFragmentManager(), "ECDF");
    }

    /**
     * The plain button toggles between VISIBLE and GONE, while the floating one uses its own show
     * and hide.
     */
    private void showAddButton() {
        if (addFloatingButton != null) {
            addFloatingButton.show();
        } else if (addButton != null) {
            addButton.setVisibility(View.VISIBLE);
        }
    }

    private void hideAddButton() {
        if (addFloatingButton != null) {
            addFloatingButton.hide();
        } else if (addButton != null) {
            addButton.setVisibility(View.GONE);
        }
    }

    private void setupRecyclerView() {
        // Set up list of routes
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public void onItemsRemoved(RecyclerView view, int positionStart, int itemCount) {
                super.onItemsRemoved(view, positionStart, itemCount);

                if (findFirstVisibleItemPosition() == 0)
                    showAddButton();
            }
        };

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL));

        // A scroll of more than 2 pixels down hides the button and more than 2 up shows it;
        // smaller moves are ignored, and in selection mode nothing changes because the action mode
        // owns the button.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!adapter.isSelectionMode()) {
                    if (dy > 2) {
                        hideAddButton();
                    } else if (dy < -2) {
                        showAddButton();
                    }
                }
            }
        });

        // Tapping a row opens the dialog on that route, and a confirmed result replaces it at the
        // same position.
        adapter.setOnItemClickListener((item, position) -> showRouteDialog(item, position));

        adapter.setupSwipeToDelete(recyclerView);

        // While the selection action mode is open its menu offers delete and the add button stays
        // hidden; onDestroyActionMode shows it again.
        adapter.setupWith(recyclerView, new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.edit_ipv4_route_list_action, menu);

                hideAddButton();

                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean result = false;

                switch (item.getItemId()) {
                    case R.id.delete:
                        adapter.deleteSelected();
                        // Finishing the mode after deleting ends selection, which calls
                        // onDestroyActionMode and brings the add button back.
                        mode.finish();

                        result = true;
                        break;
                }

                return result;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                showAddButton();
            }
        });
    }

    /**
     * Opens a file picker; the chosen file comes back to onActivityResult under
     * IMPORT_REQUEST_CODE.
     */
    private void importRoutes() {
        Intent i = AppPrefs.createFilePickerIntent(getActivity(),
                getString(R.string.import_routes), null, null, true);
        startActivityForResult(i, IMPORT_REQUEST_CODE);
    }

    /**
     * Selectable list of routes; each row shows the route's toString in a single TextView.
     */
    private class Ipv4RouteAdapter extends SelectableAdapter<VpnProfile.Route> {
        @Override
        public SelectableViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        public Ipv4RouteViewHolder inflateHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.edit_ovpn_ipv4_routes_list_item, parent, false);

            return new Ipv4RouteViewHolder(view);
        }

        class Ipv4RouteViewHolder extends SelectableViewHolder {
            private TextView routeText;

            Ipv4RouteViewHolder(View view) {
                super(view);

                routeText = (TextView) view.findViewById(R.id.text);
            }

            @Override
            public void onBindItem() {
                routeText.setText(getItem().toString());
            }
        }
    }
}
