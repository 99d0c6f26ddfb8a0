/*
 * A RecyclerView adapter over a list of items that adds multi-selection through a contextual
 * action mode, swipe-to-remove with an undo snackbar, and drag reordering. Holders created by
 * subclasses get click handlers: a tap either toggles selection or goes to the item listener, and
 * a long press starts the action mode. The adapter is itself the mode's callback, switching
 * selection mode on and off before delegating to the callback passed to setupWith. Selection is a
 * map from position to item, and each public mutating method first dismisses any pending undo
 * snackbar.
 */
package it.valrevan.common.swipe;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import it.valrevan.common.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter<T> extends RecyclerView.Adapter implements ActionMode.Callback {

    /**
     * getItems hands out this same list, and setItems stores the caller's list directly, so
     * changes made outside bypass the change notifications.
     */
    private ArrayList<T> items = new ArrayList<>();
    private boolean selectionMode = false;
    /**
     * Keys are adapter positions at the time of selection and values are the items; isSelected
     * checks only the key.
     */
    private SparseArray<T> selectedItems = new SparseArray<>();
    /**
     * Non-null only from removeItem until the next mutation or selection-mode change dismisses it.
     */
    private Snackbar snackbar = null;
    private RecyclerView recyclerView = null;
    /**
     * Set only in onCreateActionMode and cleared in onDestroyActionMode. While set, it receives
     * the selection count as its title and is finished when the selection empties.
     */
    private ActionMode actionMode = null;
    private ActionMode.Callback actionModeCallback = null;
    private ItemTouchHelper itemTouchHelper = null;
    /**
     * Returned by isLongPressDragEnabled. While it is false, a drag starts only through startDrag.
     */
    private boolean swipeEnabled = false;
    private boolean dragUp = true;    // enable drag up
    private boolean dragDown = true;  // enable drag down
    private boolean swipeLeft = true;  // enable swipe to delete
    private boolean swipeRight = true; // enable swipe to delete
    /**
     * When true, every call to setItemSelected first clears all other selections.
     */
    private boolean singleSelectionMode = false;

    private OnItemClickListener<T> onItemClickListener = null;

    public interface OnItemClickListener<T> {
        void onItemClick(T item, int position);
    }

    /**
     * Each holder captures its view's original background so that deselecting restores it, and
     * wires the click and long-click handlers shared by all rows.
     */
    public abstract class SelectableViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private T item;
        private Drawable normalBackground;
        private final Drawable selectedBackground = new ColorDrawable(Color.LTGRAY);

        public SelectableViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            // Captured once at construction, before any selection highlight is applied.
            normalBackground = this.itemView.getBackground();
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the only selected row deselects it, and setItemSelected then
                    // finishes the action mode, which in turn ends selection mode.
                    if (isSelectionMode()) {
                        int position = getAdapterPosition();
                        boolean selected = !isSelected(position);
                        setItemSelected(position, selected);
                        setSelectedBackground(selected);
                    } else if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(item, getAdapterPosition());
                    }
                }
            });
            this.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    boolean consumed = false;
                    // Needs both setupWith arguments; without them the long press is not consumed.
                    // The pressed row becomes the first selection.
                    if (actionModeCallback != null && recyclerView != null) {
                        int position = getAdapterPosition();
                        recyclerView.startActionMode(SelectableAdapter.this);
                        setItemSelected(position, true);
                        setSelectedBackground(true);
                        consumed = true;
                    }
                    return consumed;
                }
            });
        }

        /**
         * The highlight is recomputed on every bind because recycled holders may still show a
         * previous item's selected background.
         */
        private void bind(T item) {
            this.item = item;
            setSelectedBackground(isSelected(getAdapterPosition()));
            onBindItem();
        }

        /**
         * setBackground exists from API 16; older releases use setBackgroundDrawable.
         */
        private void setSelectedBackground(boolean selected) {
            if (selected) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    itemView.setBackground(selectedBackground);
                } else {
                    itemView.setBackgroundDrawable(selectedBackground);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    itemView.setBackground(normalBackground);
                } else {
                    itemView.setBackgroundDrawable(normalBackground);
                }
            }
        }

        public T getItem() {
            return item;
        }

        public abstract void onBindItem();
    }

    private void showUndoSnackbar(View.OnClickListener undoListener) {
        // Indefinite length keeps the undo offer visible until dismissSnackbar runs. It needs a
        // RecyclerView from setupWith or setupSwipeToDelete.
        snackbar = Snackbar.make(recyclerView, R.string.item_deleted, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.undo, undoListener);
        snackbar.show();
    }

    private void dismissSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public abstract SelectableViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SelectableViewHolder)holder, position);
    }

    /**
     * Public, so subclasses can override binding while still reaching holder.bind.
     */
    public void bindItem(SelectableViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    public ArrayList<T> getItems() {
        return items;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void setupWith(RecyclerView recyclerView, ActionMode.Callback actionModeCallback) {
        this.recyclerView = recyclerView;
        this.actionModeCallback = actionModeCallback;
    }

    public void setOnItemClickListener(OnItemClickListener<T> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void startDrag(SelectableViewHolder holder) {
        if (itemTouchHelper != null) {
            itemTouchHelper.startDrag(holder);
        }
    }

    /**
     * Acts only on an actual change. Leaving selection mode clears the selection and rebinds every
     * row so that all highlights disappear.
     */
    public void setSelectionMode(boolean selectionMode) {
        if (selectionMode != this.selectionMode) {
            dismissSnackbar();

            this.selectionMode = selectionMode;

            if (!this.selectionMode) {
                // Reached with a live mode only when selection ends from code. onDestroyActionMode
                // nulls the field first, so finish is not called on a mode that is already
                // closing.
                if (actionMode != null) {
                    actionMode.finish();
                }
                selectedItems.clear();
                notifyDataSetChanged();
            }
        }
    }

    public void setItems(ArrayList<T> items) {
        dismissSnackbar();

        this.items = items;
        notifyDataSetChanged();
    }

    public void addItem(T item) {
        dismissSnackbar();

        this.items.add(item);
        notifyItemInserted(this.items.size() - 1);
    }

    public void replaceItem(int position, T item) {
        dismissSnackbar();

        this.items.set(position, item);
        notifyItemChanged(position);
    }

    public void addItems(List<T> items) {
        dismissSnackbar();

        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void deleteSelected() {
        dismissSnackbar();

        // Items are removed by value through equals rather than by index, so earlier removals do
        // not shift the positions used for later ones.
        for (int i = 0; i < selectedItems.size(); i++) {
            int position = selectedItems.keyAt(i);
            items.remove(selectedItems.get(position));
        }

        notifyDataSetChanged();
    }

    public void removeItem(final int position) {
        dismissSnackbar();

        // The removed object and its index are captured for the undo action, which reinserts it at
        // that same index.
        final T removed = items.remove(position);
        notifyItemRemoved(position);

        showUndoSnackbar(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                items.add(position, removed);
                notifyItemInserted(position);
            }
        });
    }

    /**
     * Exchanges only two entries. onMove calls it once for each neighbour the drag crosses, and
     * these adjacent swaps add up to a move, which notifyItemMoved animates.
     */
    public void swapItems(int fromPosition, int toPosition) {
        dismissSnackbar();

        T first = items.get(fromPosition);
        T second = items.get(toPosition);
        items.set(fromPosition, second);
        items.set(toPosition, first);
        notifyItemMoved(fromPosition, toPosition);
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Selecting checks that the position is in range, while deselecting deletes the key
     * unconditionally. With two items selected the mode title becomes "2", and reaching zero
     * finishes the mode.
     */
    public void setItemSelected(int position, boolean selected) {
        if (singleSelectionMode) {
            selectedItems.clear();
        }

        if (selected) {
            if (position >= 0 && position < items.size()) {
                selectedItems.append(position, items.get(position));
            }
        } else {
            selectedItems.delete(position);
        }
        if (actionMode != null) {
            if (selectedItems.size() == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(Integer.toString(selectedItems.size()));
            }
        }
    }

    public boolean isSelected(int position) {
        // The null default makes positions that are absent from the map report false.
        return (selectedItems.get(position, null) != null);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        boolean consumed = false;
        if (actionModeCallback != null) {
            actionMode = mode;
            setSelectionMode(true);
            actionModeCallback.onCreateActionMode(mode, menu);
            consumed = true;
        }
        return consumed;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        boolean consumed = false;
        if (actionModeCallback != null) {
            actionModeCallback.onPrepareActionMode(mode, menu);
            consumed = true;
        }
        return consumed;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (actionModeCallback != null) {
            actionModeCallback.onDestroyActionMode(mode);
        }
        // Cleared before setSelectionMode(false) so that method does not call finish on the mode
        // being destroyed.
        actionMode = null;
        setSelectionMode(false);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean consumed = false;
        if (actionModeCallback != null) {
            consumed = actionModeCallback.onActionItemClicked(mode, item);
        }
        return consumed;
    }

    // integrate swipe+up/down support
    public void setupSwipeToDelete(RecyclerView recyclerView) {
        // Replaces any RecyclerView stored by setupWith, which is also where the undo snackbar is
        // shown.
        this.recyclerView = recyclerView;
        final Context context = this.recyclerView.getContext();
        final ColorDrawable background = new ColorDrawable(Color.RED);
        final Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_action_delete_white);
        float iconMargin = context.getResources().getDimension(R.dimen.swipe_icon_margin);
        // The previous helper is detached so that repeated setup does not leave two helpers
        // handling touches.
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
        }
        itemTouchHelper = new ItemTouchHelper(
            new IconSwipeCallback(background, icon, iconMargin) {
                @Override
                public boolean isLongPressDragEnabled() {
                    return swipeEnabled;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    // Every swipe direction removes the item and offers undo.
                    removeItem(viewHolder.getAdapterPosition());
                }

                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder srcViewHolder, RecyclerView.ViewHolder targetViewHolder) {
                    int fromPosition = srcViewHolder.getAdapterPosition();
                    int toPosition = targetViewHolder.getAdapterPosition();
                    swapItems(fromPosition, toPosition);
                    // Every move is accepted, so dragging can cross any row.
                    return true;
                }

                @Override
                public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    int moveFlags = 0;
                    // In selection mode no flags are returned, so rows can be neither dragged nor
                    // swiped while taps toggle selection.
                    if (!isSelectionMode()) {
                        int dragFlags = 0;
                        if (dragUp) {
                            dragFlags |= ItemTouchHelper.UP;
                        }
                        if (dragDown) {
                            dragFlags |= ItemTouchHelper.DOWN;
                        }
                        int swipeFlags = 0;
                        if (swipeLeft) {
                            swipeFlags |= ItemTouchHelper.LEFT;
                        }
                        if (swipeRight) {
                            swipeFlags |= ItemTouchHelper.RIGHT;
                        }
                        moveFlags = makeMovementFlags(dragFlags, swipeFlags);
                    }
                    return moveFlags;
                }
            });
        itemTouchHelper.attachToRecyclerView(this.recyclerView);
    }
}
