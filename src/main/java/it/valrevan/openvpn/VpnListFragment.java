/*
 * Shows the VPN profiles in a ListView backed by VpnListAdapter and passes every user action to
 * the hosting activity, which must implement VpnListCallbacks, since each call casts getActivity()
 * to it. On large layouts one row stays checked as the current selection, tracked through
 * selectedId and restored whenever a profile event arrives. On small layouts a long press starts a
 * multi-choice action mode for editing or deleting, and a floating add button opens the
 * new-profile dialog. onStart registers a VpnStateReceiver and a VpnProfile listener and then
 * raises a profile event itself so the list refreshes; onStop undoes both registrations, so the
 * two must stay paired.
 */
package it.valrevan.openvpn;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.util.ArrayList;

public class VpnListFragment extends Fragment implements VpnStateReceiver.VpnStateListener,
        VpnProfile.ProfileListener {

    /**
     * Implemented by the hosting activity; this fragment reaches it only by casting getActivity(),
     * so a host without it fails on the first callback.
     */
    public interface VpnListCallbacks {
        void onVpnSelected(VpnProfile vpnProfile);
        void openVpn(VpnProfile vpnProfile, boolean isNew);
        void onProfileUpdated(String profileId);
        void deleteVpns(ArrayList<VpnProfile> vpnProfiles);
        void onVpnChecked(VpnProfile vpnProfile);
        void onVpnUnchecked(VpnProfile vpnProfile);
        void onRequestRefresh();
        void importAnyConnect();
    }

    private ListView listView;
    private VpnListAdapter adapter;
    /**
     * Read from the large_layout boolean resource in onCreateView; it picks single-choice
     * selection or the multi-choice action mode, and decides whether the add button is set up.
     */
    private boolean largeLayout;
    /**
     * Stays null on large layouts or when the preference hides floating buttons, which is why
     * hideAddButton and showAddButton check it first.
     */
    private FloatingActionButton addButton;
    /**
     * Id of the profile last picked by a click or by selectVpn; onProfileEvent uses it to check
     * the same row again after the data changes.
     */
    private String selectedId;
    /**
     * Created on the first onStart and reused on later starts; register and unregister are paired
     * across onStart and onStop.
     */
    private VpnStateReceiver stateReceiver;

    public VpnListFragment() {
        // Keep this instance when the activity is re-created
        setRetainInstance(true);
    }

    /**
     * Handles the option picked in NewVpnDialog; an id not listed here is ignored.
     */
    private void onActionSelected(int actionId) {
        switch (actionId) {
            case R.id.import_ovpn_button:
                // Only an import from an .ovpn file passes true for isNew; new and copied
                // profiles pass false.
                ImportOvpnDialog.newInstance(result -> {
                    if (!result.isCancelled())
                        ((VpnListCallbacks) getActivity()).openVpn(result.getProfile(), true);
                }).show(getFragmentManager(), "IODF");
                break;
            case R.id.import_anyconnect_button:
                ((VpnListCallbacks) getActivity()).importAnyConnect();
                break;
            case R.id.empty_ovpn_button:
                ((VpnListCallbacks) getActivity()).openVpn(new OvpnProfile(), false);
                break;
            case R.id.copy_button:
                // Opens the result of copy() on the picked profile rather than the picked profile
                // itself; nothing opens when the picker returns no profile.
                ProfilePickerDialog.create(getString(R.string.copy_from), dialog -> {
                    if (dialog.getSelectedProfile() != null)
                        ((VpnListCallbacks) getActivity()).openVpn(dialog.getSelectedProfile().copy(),
                                false);
                }).show(getFragmentManager(), "VLD");
                break;
        }
    }

    /**
     * Given to the adapter for the rows' compound buttons; each button's tag holds a profile id,
     * which is looked up with VpnProfile.findById before being reported as checked or unchecked.
     */
    private CompoundButton.OnCheckedChangeListener itemCheckListener = (buttonView, isChecked) -> {
        VpnProfile vpnProfile = VpnProfile.findById(getActivity(), (String) buttonView.getTag());
        if (isChecked) {
            ((VpnListCallbacks) getActivity()).onVpnChecked(vpnProfile);
        } else {
            ((VpnListCallbacks) getActivity()).onVpnUnchecked(vpnProfile);
        }
    };

    private void hideAddButton() {
        if (addButton != null)
            addButton.hide();
    }

    private void showAddButton() {
        if (addButton != null)
            addButton.show();
    }

    public void scrollToTop() {
        listView.smoothScrollToPosition(0);
    }

    @Override
    public void onProfileEvent(int changeType, VpnProfile vpnProfile) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // Any exception thrown during the refresh or reselection is caught and dropped.
                try {
                    adapter.notifyDataSetChanged();
                    // On large layouts a row is kept selected: the saved id comes first, then the
                    // profile of the running VPN service, then the first row. Example: with
                    // selectedId no longer in a list of 3 rows and no service running, row 0 is
                    // checked.
                    if (largeLayout) {
                        int selectedIndex = adapter.indexOfProfile(selectedId);
                        if (selectedIndex == -1) {
                            if (VpnClientService.isRunning())
                                selectedIndex = adapter.indexOfProfile(VpnClientService.getProfileId());
                            else if (adapter.getCount() > 0)
                                selectedIndex = 0;
                        }
                        if (selectedIndex != -1)
                            listView.setItemChecked(selectedIndex, true);
                        ((VpnListCallbacks) getActivity()).onVpnSelected(adapter.getProfile(selectedIndex));
                    }
                } catch (Exception e) {
                }
            });
        }
    }

    @Override
    public void onVpnStateChanged(VpnConnection.ConnectionState state) {
        // Only redraws the rows so they show the new connection state; the selection is left
        // unchanged.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onVpnEvent() {
        /* no-op */
    }

    /**
     * Does nothing for null or for a profile that is not in the adapter. selectedId is only
     * updated after a match is found.
     */
    public void selectVpn(VpnProfile vpnProfile) {
        if (vpnProfile != null) {
            int selectedIndex = adapter.indexOfProfile(vpnProfile.getId());
            if (selectedIndex != -1) {
                listView.setItemChecked(selectedIndex, true);
                ((VpnListCallbacks) getActivity()).onVpnSelected(adapter.getProfile(selectedIndex));
                selectedId = vpnProfile.getId();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onVpnMessage(String msg) {
        ((VpnListCallbacks) getActivity()).onProfileUpdated(msg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Lets this fragment take part in the options menu, so new_vpn reaches
        // onOptionsItemSelected.
        setHasOptionsMenu(true);

        // Inflate the view for this fragment
        View view = inflater.inflate(R.layout.vpn_list, container, false);

        // Connect elements
        listView = (ListView) view.findViewById(R.id.vpn_list);

        // Check layout
        largeLayout = getResources().getBoolean(R.bool.large_layout);

        // Create adapter
        adapter = new VpnListAdapter(getActivity(), itemCheckListener);
        listView.setAdapter(adapter);

        // Item selection
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // A click stores the profile id, or null when the row has no profile, for
            // onProfileEvent to restore. Only large layouts mark the row checked, because on small
            // layouts the check state belongs to the action mode.
            try {
                VpnProfile vpnProfile = adapter.getProfile(position);
                if (vpnProfile != null)
                    selectedId = vpnProfile.getId();
                else
                    selectedId = null;
                if (largeLayout)
                    listView.setItemChecked(position, true);
                ((VpnListCallbacks) getActivity()).onVpnSelected(vpnProfile);
            } catch (Exception e) {
                // Do nothing
            }
        });

        // Add button
        if (!largeLayout && !AppPrefs.isFloatingButtonsHidden(getActivity(), false)) {
            // Reached only on small layouts when floating buttons are not hidden; otherwise
            // addButton stays null.
            addButton = (FloatingActionButton) view.findViewById(R.id.add_floating_button);
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(v -> {
                // The dialog receives true when the list has at least one profile.
                NewVpnDialog.newInstance(!adapter.isEmpty(), result -> {
                        if (!result.isCancelled())
                            onActionSelected(result.getSelectedId());
                }).show(getFragmentManager(), "NVF");
            });
        }

        // List selector
        if (largeLayout) {
            // One row at a time can be checked, and it stands for the selected profile.
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        } else {
            // A long press starts an action mode in which several rows can be checked.
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    boolean cleanup = false;
                    switch (item.getItemId()) {
                        case R.id.edit:
                            // Opens only the first position still marked true. Edit is hidden
                            // whenever more than one row is checked, so normally that is the only
                            // one.
                            SparseBooleanArray checked = listView.getCheckedItemPositions();
                            for (int i = 0; i < checked.size(); i++) {
                                int position = checked.keyAt(i);
                                if (checked.get(position)) {
                                    VpnProfile vpnProfile = adapter.getProfile(position);
                                    ((VpnListCallbacks) getActivity()).openVpn(vpnProfile, false);
                                    break;
                                }
                            }
                            cleanup = true;
                            break;
                        case R.id.delete:
                            ArrayList<VpnProfile> vpnProfiles = new ArrayList<>();
                            // The sparse array can hold positions whose value is false, so each
                            // entry is tested with get before the profile is added.
                            checked = listView.getCheckedItemPositions();
                            for (int i = 0; i < checked.size(); i++) {
                                int position = checked.keyAt(i);
                                if (checked.get(position)) {
                                    vpnProfiles.add(adapter.getProfile(position));
                                }
                            }
                            ((VpnListCallbacks) getActivity()).deleteVpns(vpnProfiles);
                            cleanup = true;
                            break;
                    }
                    // Finishing the mode leads to onDestroyActionMode, which shows the add button
                    // again; an item this switch does not handle returns false.
                    if (cleanup) {
                        mode.finish();
                    }
                    return cleanup;
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.vpn_list_action, menu);
                    mode.setTitle(Integer.toString(listView.getCheckedItemCount()));
                    // The add button is hidden for as long as the action mode lasts.
                    hideAddButton();
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    showAddButton();
                }

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                        boolean checked) {
                    // Edit is offered only while at most one row is checked.
                    if (listView.getCheckedItemCount() > 1)
                        mode.getMenu().findItem(R.id.edit).setVisible(false);
                    else
                        mode.getMenu().findItem(R.id.edit).setVisible(true);
                    // A profile that VpnClientService reports as active has its check removed at
                    // once, so it never reaches edit or delete; the title below is set after this,
                    // so the count leaves it out.
                    if (checked && VpnClientService.isActiveProfile(adapter.getProfile(position))) {
                        listView.setItemChecked(position, false);
                    }
                    mode.setTitle(Integer.toString(listView.getCheckedItemCount()));
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // The menu built in onCreateActionMode is not changed here.
                    return false;
                }
            });
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for new_vpn, so other items fall through to other handlers.
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.new_vpn:
                NewVpnDialog.newInstance(!adapter.isEmpty(), result -> {
                    if (!result.isCancelled())
                        onActionSelected(result.getSelectedId());
                }).show(getFragmentManager(), "NVF");
                processed = true;
                break;
        }
        return processed;
    }

    @Override
    public void onStart() {
        super.onStart();

        // On small layouts, checks left from before the fragment stopped are cleared.
        if (!largeLayout)
            listView.clearChoices();

        if (stateReceiver == null)
            stateReceiver = new VpnStateReceiver(getActivity(), this);
        stateReceiver.register(false);

        VpnProfile.addListener(this);

        // Raises a profile event by hand so the list refreshes and, on large layouts, a row gets
        // selected; the 3 and the null are not read by onProfileEvent.
        onProfileEvent(3, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // stateReceiver is set by this point because onStart always runs first.
        stateReceiver.unregister();
        VpnProfile.removeListener(this);
    }
}
