/*
 * Edits a profile's connect-on-demand settings: an on-demand flag, an inactivity-disconnect flag
 * with seconds and bytes fields, and a list of routes shown in a RecyclerView. load() copies
 * profile values into the views and copies the route list into a RouteAdapter. Routes are added,
 * edited, swiped away or deleted in a selection action mode inside the adapter, and save() writes
 * the list back together with the other keys. Routes are edited through RouteEditDialog, whose
 * callback adds or replaces the adapter item. A floating or plain add button, chosen by a
 * preference, hides while scrolling down or while items are selected.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import it.valrevan.common.dialog.MessageDialog;
import it.valrevan.common.swipe.SelectableAdapter;

import java.util.ArrayList;

public class EditOnDemandFragment
        extends
            Fragment
        implements
            EditPage {

    private OvpnProfile profile;
    private boolean userVisible;

    private CheckBox connectOnDemandBox;
    private CheckBox inactivityDisconnectBox;
    /**
     * Container for the two inactivity fields; it is shown only while inactivityDisconnectBox is
     * checked.
     */
    private View inactivityGroup;
    private TextView inactivitySecondsText;
    private TextView inactivityBytesText;
    private RecyclerView recyclerView;
    /**
     * Only one of addFloatingButton and addButton is set, chosen in onCreateView from the
     * preference; the other stays null, which is why showAddButton and hideAddButton test both.
     */
    private FloatingActionButton addFloatingButton;
    private Button addButton;
    /**
     * Holds the working copy of the routes; it is created once with the profile, kept by the
     * retained instance, and attached to each new RecyclerView.
     */
    private RouteAdapter routeAdapter;

    public EditOnDemandFragment() {
        setRetainInstance(true);
    }

    // Private Methods

    private void showRouteDialog(VpnProfile.Route route, int position) {
        // A position of -1 marks a new route: the dialog gets null, builds a fresh route, and the
        // result is appended. Otherwise the adapter's own route object is passed in, so saveRoute
        // edits it in place before replaceItem stores it at the same position.
        RouteEditDialog.newInstance(route, dialog -> {
            if (dialog.isConfirmed() && dialog.getRoute() != null) {
                if (position == -1)
                    routeAdapter.addItem(dialog.getRoute());
                else
                    routeAdapter.replaceItem(position, dialog.getRoute());
            }
        }).show(getFragmentManager(), "ECDF");
    }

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

    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
                super.onItemsRemoved(recyclerView, positionStart, itemCount);
                // When a removal leaves the list at its first item, the add button is shown again
                // in case scrolling had hidden it.
                if (findFirstVisibleItemPosition() == 0)
                    showAddButton();
            }
        };
        recyclerView.setAdapter(routeAdapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL));

        // Hide the add button while scrolling down, show it again while scrolling up
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!routeAdapter.isSelectionMode()) {
                    // A 2-pixel threshold ignores small scroll jitter, so a dy of 1 leaves the
                    // button alone while a dy of 5 hides it; during selection the action mode
                    // controls the button instead.
                    if (dy > 2)
                        hideAddButton();
                    else if (dy < -2)
                        showAddButton();
                }
            }
        });

        routeAdapter.setOnItemClickListener((item, position) ->
                showRouteDialog(item, position));

        routeAdapter.setupSwipeToDelete(recyclerView);

        // While this action mode is active the add button stays hidden; it reappears in
        // onDestroyActionMode, which also runs after the delete action calls finish().
        routeAdapter.setupWith(recyclerView, new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                actionMode.getMenuInflater().inflate(R.menu.edit_on_demand_list_action, menu);
                hideAddButton();
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false reports that the menu was not changed after creation.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.delete:
                        routeAdapter.deleteSelected();
                        actionMode.finish();
                        return true;
                }

                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                showAddButton();
            }
        });
    }

    // Overriden Methods

    @Override
    public void load() {
        connectOnDemandBox.setChecked(profile.contains(1042));
        inactivityDisconnectBox.setChecked(profile.contains(87));
        inactivitySecondsText.setText(Integer.toString(profile.getIntOr(88, 0)));
        inactivityBytesText.setText(Integer.toString(profile.getIntOr(89, 0)));
        // The route list is copied into a new ArrayList, so adds and removals in the adapter reach
        // the profile only when save() calls setOnDemandRoutes.
        routeAdapter.setItems(new ArrayList<>(profile.getOnDemandRoutes()));
    }

    @Override
    public void setUserVisible(boolean visible) {
        userVisible = visible;
    }

    @Override
    public boolean validate() {
        boolean validated = true;

        // Inactivity seconds
        if (inactivityDisconnectBox.isChecked()) {
            // Empty or non-integer text falls back to 0 through the ignored exception. So "",
            // "abc" and "-5" are all rejected, and only a positive value such as "30" passes.
            int seconds = 0;
            try {
                seconds = Integer.parseInt(inactivitySecondsText.getText().toString());
            } catch (Exception e) {
                // ignore
            }
            if (seconds <= 0) {
                inactivitySecondsText.setError(getString(R.string.error_mandatory_field));
                validated = false;
            }
        }

        // Both checks run on every call, so the field error and the empty-list dialog can appear
        // together.
        if (connectOnDemandBox.isChecked() && routeAdapter.isEmpty()) {
            MessageDialog
                    .newInstance(getString(R.string.error), getString(R.string.error_route_list_empty))
                    .show(getFragmentManager(), "MDF");
            validated = false;
        }

        return validated;
    }

    @Override
    public void save() {
        // Remove all options
        profile.remove(1042);
        profile.remove(87);
        profile.remove(88);
        profile.remove(89);

        // Options
        if (inactivityDisconnectBox.isChecked()) {
            // Seconds and bytes are stored as the raw field text, and only while inactivity
            // disconnect is enabled; otherwise the removals above leave them out.
            profile.clearValue(87);
            profile.putText(88, inactivitySecondsText.getText());
            profile.putText(89, inactivityBytesText.getText());
        }

        if (connectOnDemandBox.isChecked())
            profile.clearValue(1042);

        // The route list is written on every save, even when it is empty.
        profile.setOnDemandRoutes(routeAdapter.getItems());
    }

    @Override
    public boolean isUserVisible() {
        return userVisible;
    }

    // Lifecycle Methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_on_demand, container, false);

        connectOnDemandBox = view.findViewById(R.id.connect_on_demand);
        inactivityDisconnectBox = view.findViewById(R.id.inactivity_disconnect);
        inactivityGroup = view.findViewById(R.id.inactivity_disconnect_grp);
        inactivitySecondsText = view.findViewById(R.id.inactivity_seconds);
        inactivityBytesText = view.findViewById(R.id.inactivity_bytes);
        recyclerView = view.findViewById(R.id.recycler_view);

        boolean hideFab = AppPrefs.isFloatingButtonsHidden(getActivity(), false);
        // Whichever button the preference picks is made visible here and opens the dialog for a
        // new route.
        if (hideFab) {
            addButton = view.findViewById(R.id.add_button);
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(v -> showRouteDialog(null, -1));
        } else {
            addFloatingButton = view.findViewById(R.id.add_floating_button);
            addFloatingButton.setVisibility(View.VISIBLE);
            addFloatingButton.setOnClickListener(v -> showRouteDialog(null, -1));
        }

        // Events Handlers

        inactivityDisconnectBox.setOnCheckedChangeListener(
                (v, isChecked) -> {
                    if (isChecked)
                        inactivityGroup.setVisibility(View.VISIBLE);
                    else
                        inactivityGroup.setVisibility(View.GONE);
                }
        );

        // Init
        if (profile == null) {
            // Profile and adapter are created only on the first view creation; a retained instance
            // reuses both, so only setupRecyclerView runs again to bind the new views.
            profile = ((EditActivity) getActivity()).getProfile();
            routeAdapter = new RouteAdapter();
            load();
        }

        setupRecyclerView();

        return view;
    }

    // Adapters

    private class RouteAdapter extends SelectableAdapter<VpnProfile.Route> {
        /**
         * Each row is inflated from edit_on_demand_list_item, and onBindItem shows the route
         * through its toString().
         */
        @Override
        public RouteViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_on_demand_list_item, parent, false);
            return new RouteViewHolder(view);
        }

        class RouteViewHolder extends SelectableViewHolder {

            private TextView routeText;

            RouteViewHolder(View view) {
                super(view);
                routeText = view.findViewById(R.id.text);
            }

            @Override
            public void onBindItem() {
                VpnProfile.Route route = getItem();
                routeText.setText(route.toString());
            }
        }
    }
}
