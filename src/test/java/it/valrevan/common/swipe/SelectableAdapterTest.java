/*
 * Tests the swipe and selection adapter through a minimal String subclass whose rows are TextViews
 * filled from getItem. The list is placed in the activity's content view, so the undo control the
 * adapter shows after a removal can be found there by its "Undo" text.
 */
package it.valrevan.common.swipe;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SelectableAdapterTest {
    private Activity activity;
    private RecyclerView list;
    private SelectableAdapter<String> adapter;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new RecyclerView(activity);
        // Putting the list in the window's content frame gives findButton one tree to search.
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(list);
        // The subclass only supplies row views. Storing, selecting and removing items comes from
        // the adapter.
        adapter = new SelectableAdapter<String>() {
            @Override
            public SelectableViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
                final TextView row = new TextView(parent.getContext());
                return new SelectableViewHolder(row) {
                    @Override
                    public void onBindItem() {
                        row.setText(getItem());
                    }
                };
            }
        };
        adapter.setItems(new ArrayList<>(Arrays.asList("udp", "tcp", "http")));
        list.setAdapter(adapter);
    }

    private static Button findButton(View view, String text) {
        // Depth-first search for the first Button whose text matches. It returns null if none
        // does, and the caller then fails with a NullPointerException.
        if (view instanceof Button && text.contentEquals(((Button) view).getText()))
            return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void swipedItemIsRemovedAndUndoPutsItBackInPlace() {
        adapter.setupSwipeToDelete(list);

        // removeItem(1) takes out "tcp". Undo must put it back at index 1, not at the end.
        adapter.removeItem(1);
        assertEquals(Arrays.asList("udp", "http"), adapter.getItems());
        findButton(activity.findViewById(android.R.id.content), "Undo").performClick();

        assertEquals(Arrays.asList("udp", "tcp", "http"), adapter.getItems());
    }

    @Test
    public void deleteSelectedRemovesOnlyTheSelectedItems() {
        // Selection mode is turned on before positions 0 and 2, "udp" and "http", are marked.
        adapter.setSelectionMode(true);
        adapter.setItemSelected(0, true);
        adapter.setItemSelected(2, true);

        adapter.deleteSelected();

        assertEquals(Arrays.asList("tcp"), adapter.getItems());
    }
}
