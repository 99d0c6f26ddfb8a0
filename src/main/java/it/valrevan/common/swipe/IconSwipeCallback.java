/*
 * Paints a swipe backdrop behind a RecyclerView item. On each draw while the item is offset
 * horizontally, the background drawable fills the strip the item has uncovered, and the icon is
 * centred vertically at a fixed margin from the edge the item is moving away from. Default child
 * drawing runs afterwards, and subclasses supply movement flags and swipe handling.
 */
package it.valrevan.common.swipe;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

// Draws a background and an icon behind an item while it is being swiped
public abstract class IconSwipeCallback extends ItemTouchHelper.Callback {

    private Drawable background;
    private Drawable icon;
    private int iconMargin;

    protected IconSwipeCallback(Drawable background, Drawable icon, float iconMargin) {
        this.background = background;
        this.icon = icon;
        // The margin is truncated to whole pixels, so 16.7 becomes 16.
        this.iconMargin = (int)iconMargin;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        // Skips holders that are no longer in the adapter (position -1) and items at rest, so
        // nothing is painted behind idle rows.
        if (viewHolder.getAdapterPosition() == -1 || dX == 0) {
            return;
        }

        int itemLeft = itemView.getLeft();
        int itemRight = itemView.getRight();
        int itemTop = itemView.getTop();
        int itemBottom = itemView.getBottom();
        int iconWidth = icon.getIntrinsicWidth();
        int iconHeight = icon.getIntrinsicHeight();

        // For an item spanning 100..200 and a 48px icon, top is 100 + (100 - 48) / 2 = 126 and
        // bottom is 174.
        int top = itemTop + (itemBottom - itemTop  - iconHeight) / 2;
        int bottom = top + iconHeight;
        int left, right;
        // For a left swipe with right edge 1080, dX -300 and margin 16, the background covers
        // 780..1080 and the icon covers 1016..1064.
        if (dX < 0) {
            right = itemRight - iconMargin;
            left = right - iconWidth;
            background.setBounds(itemRight + (int)dX, itemTop, itemRight, itemBottom);
        } else {
            left = itemLeft + iconMargin;
            right = itemLeft + iconWidth + iconMargin;
            background.setBounds(itemLeft, itemTop, itemLeft + (int)dX, itemBottom);
        }

        background.draw(c);
        icon.setBounds(left, top, right, bottom);
        icon.draw(c);

        // Runs last so the translated item view is drawn over the backdrop.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
