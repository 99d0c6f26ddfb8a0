/*
 * Lists the profile's custom option strings as a page of the profile editor, with tap to edit,
 * swipe and action-mode deletion, and an add control. load fills an OptionsAdapter with the
 * profile's custom options as filtered by OvpnProfile.filterOptions, and save writes the adapter's
 * items back to the profile. EditOptionDialog serves both adding and editing; a confirmed non-null
 * option is appended or replaces the tapped item. The profile.contains(2001) result is passed both
 * to that filter and to the dialog. The retained instance creates its profile and adapter once,
 * then reattaches the adapter whenever views are rebuilt.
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
import android.widget.TextView;

import it.valrevan.common.swipe.SelectableAdapter;

public class CustomOptionsFragment extends Fragment implements EditPage {
    private OptionsAdapter adapter;
    private RecyclerView recyclerView;
    private Button addButton;
    private FloatingActionButton addFloatingButton;
    private OvpnProfile profile;
    private boolean userVisible;

    public CustomOptionsFragment() {
        setRetainInstance(true);
    }

    private void editOption(String option, int pos) {
        // There is no -1 case here: this path always replaces the item at pos, and new options go
        // through addOption instead.
        EditOptionDialog.newInstance(profile.contains(2001), option, result -> {
            if (result.isConfirmed() && result.getOption() != null)
                adapter.replaceItem(pos, result.getOption());
        }).show(getFragmentManager(), "COD");
    }

    /**
     * Acts on the floating button when one was created, otherwise on the plain button, otherwise
     * nothing.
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
        // A removal that leaves the top of the list in view always brings the add button back.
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
                // During selection the action mode keeps the button hidden, so scrolling is
                // ignored.
                if (adapter.isSelectionMode())
                    return;
                // Scrolls of two pixels or less in either direction change nothing; dy = 3 hides
                // the button and dy = -3 shows it.
                if (dy > 2) {
                    hideAddButton();
                } else if (dy < -2) {
                    showAddButton();
                }
            }
        });

        // Taps open the dialog with the option text and its position, so confirming replaces that
        // row.
        adapter.setOnItemClickListener((option, pos) -> editOption(option, pos));
        adapter.setupSwipeToDelete(recyclerView);
        adapter.setupWith(recyclerView, new ActionMode.Callback(){
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete:
                        adapter.deleteSelected();
                        // Finishing the mode calls onDestroyActionMode, bringing the add button
                        // back.
                        mode.finish();
                        return true;
                }
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.edit_custom_options_list_action, menu);
                // The button stays hidden for the whole action mode.
                hideAddButton();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                showAddButton();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False means the menu was left unchanged.
                return false;
            }
        });
    }

    private void addOption() {
        EditOptionDialog.newInstance(profile.contains(2001), null, result -> {
            if (result.isConfirmed() && result.getOption() != null)
                adapter.addItem(result.getOption());
        }).show(getFragmentManager(), "COD");
    }

    @Override
    public void load() {
        // The same contains(2001) check given to EditOptionDialog decides which stored options are
        // shown here.
        adapter.setItems(OvpnProfile.filterOptions(profile.getCustomOptions(), profile.contains(2001)));
    }

    @Override
    public void setUserVisible(boolean userVisible) {
        this.userVisible = userVisible;
    }

    @Override
    public boolean validate() {
        // Any list, including an empty one, is accepted.
        return true;
    }

    @Override
    public void save() {
        // The adapter holds only the options that passed the filter in load plus later edits, and
        // that list is what setCustomOptions receives.
        profile.setCustomOptions(adapter.getItems());
    }

    @Override
    public boolean isUserVisible() {
        return userVisible;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.edit_ovpn_custom_options_list, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);

        if (AppPrefs.isFloatingButtonsHidden(getActivity(), false)) {
            addButton = (Button) v.findViewById(R.id.add_button);
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(v1 -> addOption());
        } else {
            addFloatingButton = (FloatingActionButton) v.findViewById(R.id.add_floating_button);
            addFloatingButton.setVisibility(View.VISIBLE);
            addFloatingButton.setOnClickListener(v1 -> addOption());
        }

        // Only the first creation loads; a retained instance keeps its adapter and any unsaved
        // edits.
        if (profile == null) {
            profile = ((EditActivity)getActivity()).getProfile();
            adapter = new OptionsAdapter();
            load();
        }

        // Attaches the surviving adapter to the new RecyclerView on every view creation.
        setupList();

        return v;
    }

    /**
     * Rows show the option string as is and have no drag handle, unlike the connections list.
     */
    private class OptionsAdapter extends SelectableAdapter<String> {
        class OptionViewHolder extends SelectableAdapter<String>.SelectableViewHolder {
            private TextView label;

            OptionViewHolder(View view) {
                super(view);
                label = (TextView)view.findViewById(R.id.text);
            }

            @Override
            public void onBindItem() {
                label.setText(getItem());
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Both creation paths share createHolder so rows use the same layout either way.
            return createHolder(parent, viewType);
        }

        public OptionViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_ovpn_custom_options_list_item, parent, false);
            return new OptionViewHolder(view);
        }

        @Override
        public SelectableViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }
}
