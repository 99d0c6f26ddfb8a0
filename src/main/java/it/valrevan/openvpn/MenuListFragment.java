/*
 * Builds the editor's section menu from a string array and reports the chosen entry's id to the
 * hosting activity, which must implement MenuCallbacks. On large layouts the chosen row is also
 * kept checked in single-choice mode.
 */
package it.valrevan.openvpn;

import android.app.ListFragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class MenuListFragment extends ListFragment {
    /**
     * Holds the entries in display order; an entry's id is its index in the string array, which
     * may differ from its list position.
     */
    private ArrayAdapter<MenuEntry> menuAdapter;

    public interface MenuCallbacks {
        void onItemSelected(int id);
    }

    public void selectMenuItem(int id) {
        // Rows are highlighted only on large layouts; the activity callback below runs in every
        // case.
        if (getResources().getBoolean(R.bool.large_layout)) {
            int pos = -1;

            try {
                // Searches by id because entries skipped at build time shift later positions away
                // from their ids; an id that is not found leaves pos at -1 and no row checked.
                for (int i = 0; i < menuAdapter.getCount(); i++) {
                    if (menuAdapter.getItem(i).id == id) {
                        pos = i;
                        break;
                    }
                }
            } catch (Exception ignored) {
            }

            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            if (pos != -1) {
                getListView().setItemChecked(pos, true);
            }
        }

        ((MenuCallbacks) getActivity()).onItemSelected(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each entry's toString returns its label, which the ArrayAdapter shows in
        // android.R.id.text1.
        menuAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.edit_menu_list_item, android.R.id.text1);

        setListAdapter(menuAdapter);

        String[] menuItems = getResources().getStringArray(R.array.edit_ovpn_menu_items);

        for (int i = 0; i < menuItems.length; i++) {
            // Before Lollipop the entry at index 9 is left out; every other index is added with
            // its index as id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || i != 9)
                menuAdapter.add(new MenuEntry(i, menuItems[i]));
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        try {
            // Turns the clicked position into the entry's id before selecting it.
            selectMenuItem(menuAdapter.getItem(position).id);
        } catch (Exception ignored) {
        }
    }

    /**
     * Pairs a menu label with its array index, the id passed to MenuCallbacks.
     */
    private class MenuEntry {
        int id;
        String label;

        MenuEntry(int id, String label) {
            this.id = id;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

}
