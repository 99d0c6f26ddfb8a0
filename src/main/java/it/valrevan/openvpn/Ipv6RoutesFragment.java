/*
 * Edits a profile's IPv6 routing: one checkbox reflects an option key in an OvpnProfile, and a
 * RecyclerView lists its IPv6 routes. The first onCreateView takes the profile from the
 * EditActivity, creates the adapter and a main-thread Handler, and calls load; later recreations
 * of this retained fragment reuse them. Changes live in the checkbox and adapter until save copies
 * them back. Routes come from RouteDialog or a text file chosen through the options menu and are
 * removed by swipe or a multi-select action mode, with the add button hidden while scrolling down
 * or selecting.
 */
package it.valrevan.openvpn;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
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
import java.net.Inet6Address;
import java.util.ArrayList;

public class Ipv6RoutesFragment extends Fragment implements EditPage {
    private OvpnProfile profile;

    /**
     * The only option checkbox on this page; load and save map it to a single key.
     */
    private CheckBox redirectGatewayBox;

    private FloatingActionButton addFloatingButton;
    private Button addButton;

    private RecyclerView recyclerView;
    private Ipv6RouteAdapter adapter;

    private boolean visible;

    private static final int IMPORT_REQUEST_CODE = 1;
    /**
     * Created on the main looper during the first onCreateView; until then setUserVisible posts
     * nothing.
     */
    private Handler handler;

    /**
     * Reassigned on each onCreateView, so the delayed layout request always targets the current
     * view.
     */
    private CoordinatorLayout coordinatorLayout;

    public Ipv6RoutesFragment() {
        // Retaining the instance keeps profile, adapter and handler when the activity is
        // recreated.
        setRetainInstance(true);
    }

    @Override
    public void load() {
        // The box is only set to checked, never cleared; without the key it keeps its inflated
        // state.
        if (profile.contains(84))
            redirectGatewayBox.setChecked(true);

        // A new list is given to the adapter, so list edits don't reach the profile before save.
        adapter.setItems(new ArrayList<>(profile.getIpv6Routes()));
    }

    @Override
    public void setUserVisible(boolean b) {
        visible = b;

        // Each time the page becomes visible the coordinator layout is asked to lay itself out
        // again 200 ms later on the main thread.
        if (visible && handler != null) {
            handler.postDelayed(() -> coordinatorLayout.requestLayout(), 200);
        }
    }

    @Override
    public boolean validate() {
        // Nothing is checked; every state passes.
        return true;
    }

    @Override
    public void save() {
        // Removing the key first leaves it absent when the box is unchecked; a checked box then
        // has clearValue called on it.
        profile.remove(84);

        if (redirectGatewayBox.isChecked())
            profile.clearValue(84);

        // Hands the adapter's list, with dialog edits and imports, to the profile.
        profile.setIpv6Routes(adapter.getItems());
    }

    @Override
    public boolean isUserVisible() {
        return visible;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick for this request imports; data.getData() holds the file's Uri.
        if (resultCode == Activity.RESULT_OK && requestCode == IMPORT_REQUEST_CODE)
            loadRoutesFrom(data.getData());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Adds the import menu only while this page is marked visible through setUserVisible.
        if (isUserVisible())
            inflater.inflate(R.menu.edit_ipv6_route_list, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.edit_ipv6_routes_list, container, false);

        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinator_layout);
        redirectGatewayBox = (CheckBox) view.findViewById(R.id.redirect_gateway);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // The preference decides between a plain Button and a FloatingActionButton; either opens
        // an empty dialog with position -1 to add a route.
        if (AppPrefs.isFloatingButtonsHidden(getActivity(), false)) {
            addButton = (Button) view.findViewById(R.id.add_button);
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(view1 -> showRouteDialog(null, -1));
        } else {
            addFloatingButton = (FloatingActionButton) view.findViewById(R.id.add_floating_button);
            addFloatingButton.setVisibility(View.VISIBLE);
            addFloatingButton.setOnClickListener(view1 -> showRouteDialog(null, -1));
        }

        // Null profile marks the first view creation; on later ones the retained adapter and
        // profile keep unsaved edits, so load is not run again.
        if (profile == null) {
            adapter = new Ipv6RouteAdapter();
            profile = ((EditActivity) getActivity()).getProfile();
            handler = new Handler(Looper.getMainLooper());
            load();
        }

        // The new RecyclerView must be wired to the adapter each time the view is rebuilt.
        setupRecyclerView();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Other items return false and are left to other handlers.
            case R.id.import_ipv6_routes:
                importRoutes();
                return true;
        }

        return false;
    }

    /**
     * Appends one route per parsable line of the picked file, in the form "destination[/prefix]
     * [gateway]" with an optional leading ! for an excluded route. For example "2001:db8::/32
     * 2001:db8::1" gives destination 2001:db8::, bits 32 and that gateway. Unlike the IPv4 import
     * only a numeric prefix is read. Bad lines are dropped one at a time, and an unreadable file
     * imports nothing, without any message.
     */
    private void loadRoutesFrom(Uri uri) {
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(getActivity().getContentResolver().openInputStream(uri)));

            String line;

            while ((line = reader.readLine()) != null) {
                try {
                    // Leading whitespace gives an empty first token, so such a line fails the
                    // address check and is skipped.
                    String[] tokens = line.split("\\s+");
                    String[] destination = tokens[0].split("/");

                    boolean exclude = false;

                    if (destination[0].startsWith("!")) {
                        exclude = true;
                        destination[0] = destination[0].substring(1);
                    }

                    // Lines whose destination is not an IPv6 address, such as blank or comment
                    // lines, are ignored.
                    if (IpAddressUtils.isIpv6Address(destination[0])) {
                        // No prefix means a single host, so all 128 bits.
                        int bits = 128;

                        if (destination.length > 1) {
                            // A non-numeric prefix throws and drops the line; a value outside 0 to
                            // 128 is skipped by continue.
                            bits = Integer.valueOf(destination[1]);

                            if (bits < 0 || bits > 128)
                                continue;
                        }

                        Inet6Address gateway = null;

                        // Only the second token is used; an IPv4 gateway resolves to a non-IPv6
                        // address, fails the cast and drops the line.
                        if (tokens.length > 1)
                            gateway = (Inet6Address) Inet6Address.getByName(tokens[1]);

                        VpnProfile.Route r = new VpnProfile.Route();
                        r.destination = destination[0];
                        r.bits = bits;

                        if (gateway != null)
                            r.gateway = gateway.getHostAddress();

                        r.exclude = exclude;
                        r.normalize();

                        // The route goes into the adapter only; save writes it to the profile.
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
     * Position -1 adds the confirmed route; any other position replaces the route there. Nothing
     * changes unless the dialog is confirmed with a non-null route.
     */
    private void showRouteDialog(final VpnProfile.Route r, final int position) {
        RouteDialog.newIpv6Instance(r, true, dialog -> {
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
     * Floating button first; otherwise the plain button switches between VISIBLE and GONE.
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

        // Moves of more than 2 pixels down hide and up show the button; selection mode is left
        // alone so the action mode keeps it hidden.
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

        // A tapped row opens its route in the dialog and is replaced at the same position when
        // confirmed.
        adapter.setOnItemClickListener((item, position) -> showRouteDialog(item, position));

        adapter.setupSwipeToDelete(recyclerView);

        // The action mode offers delete and hides the add button while open; closing it shows the
        // button again.
        adapter.setupWith(recyclerView, new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.edit_ipv6_route_list_action, menu);

                hideAddButton();

                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean result = false;

                switch (item.getItemId()) {
                    case R.id.delete:
                        adapter.deleteSelected();
                        // Finishing the mode ends selection and calls onDestroyActionMode, which
                        // shows the add button.
                        mode.finish();

                        result = true;
                        break;
                }

                return result;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False means the action menu was left unchanged.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                showAddButton();
            }
        });
    }

    /**
     * The picker result returns to onActivityResult with IMPORT_REQUEST_CODE.
     */
    private void importRoutes() {
        Intent i = AppPrefs.createFilePickerIntent(getActivity(),
                getString(R.string.import_routes), null, null, true);
        startActivityForResult(i, IMPORT_REQUEST_CODE);
    }

    /**
     * Selectable route list whose rows show each route's toString.
     */
    private class Ipv6RouteAdapter extends SelectableAdapter<VpnProfile.Route> {
        @Override
        public SelectableViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        public Ipv6RouteViewHolder inflateHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.edit_ipv6_routes_list_item, parent, false);

            return new Ipv6RouteViewHolder(view);
        }

        class Ipv6RouteViewHolder extends SelectableViewHolder {
            private TextView routeText;

            Ipv6RouteViewHolder(View view) {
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
