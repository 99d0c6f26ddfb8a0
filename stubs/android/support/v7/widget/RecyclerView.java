// Stand-in for the Android support library, written for this project from its callers.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling list (or grid, with a GridLayoutManager) of the adapter's item views. Only the rows
 * that show are bound; holders that scroll out or whose items go away are kept in a pool and
 * bound again for other positions. Dragging scrolls it.
 */
public class RecyclerView extends ViewGroup {

    /** Items source; the notify calls tell the list which items changed. */
    public static abstract class Adapter {
        RecyclerView host;

        public abstract int getItemCount();

        public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(ViewHolder holder, int position);

        public void notifyDataSetChanged() {
            if (host != null)
                host.dataChanged();
        }

        public void notifyItemChanged(int position) {
            if (host != null)
                host.itemChanged(position);
        }

        public void notifyItemInserted(int position) {
            if (host != null)
                host.itemMoved(-1, position);
        }

        public void notifyItemRemoved(int position) {
            if (host != null)
                host.itemMoved(position, -1);
        }

        public void notifyItemMoved(int fromPosition, int toPosition) {
            if (host != null)
                host.itemMoved(fromPosition, toPosition);
        }
    }

    /** One item view and the position it is bound to; getAdapterPosition() is -1 for none. */
    public static abstract class ViewHolder {
        public final View itemView;
        int position = -1;
        boolean needsBind = true;

        public ViewHolder(View itemView) {
            if (itemView == null)
                throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    /** Arranges the rows; told when items are removed. */
    public static abstract class LayoutManager {
        RecyclerView host;

        int spanCount() {
            return 1;
        }

        public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        }
    }

    /** Adds space around item views and draws into it. */
    public static abstract class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent) {
            outRect.set(0, 0, 0, 0);
        }

        public void onDraw(Canvas c, RecyclerView parent) {
        }
    }

    public static abstract class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    /** Sees the list's touches before it scrolls (ItemTouchHelper). */
    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);
    }

    private Adapter adapter;
    private LayoutManager layoutManager;
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private final List<OnItemTouchListener> touchListeners = new ArrayList<>();
    private OnItemTouchListener activeTouchListener;
    private final List<ViewHolder> attached = new ArrayList<>();
    private final List<ViewHolder> pool = new ArrayList<>();
    // First row shown and its top edge relative to the top padding (0 or less).
    private int anchorRow;
    private int anchorOffset;
    private int pendingScrollPosition = -1;
    private final int touchSlop;
    private float downY;
    private float lastY;
    private boolean scrolling;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null)
            this.adapter.host = null;
        for (ViewHolder h : attached)
            removeViewInLayout(h.itemView);
        attached.clear();
        pool.clear();
        this.adapter = adapter;
        if (adapter != null)
            adapter.host = this;
        anchorRow = 0;
        anchorOffset = 0;
        requestLayout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager != null)
            this.layoutManager.host = null;
        this.layoutManager = layoutManager;
        if (layoutManager != null)
            layoutManager.host = this;
        requestLayout();
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        requestLayout();
        invalidate();
    }

    public void removeItemDecoration(ItemDecoration decoration) {
        decorations.remove(decoration);
        requestLayout();
        invalidate();
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        touchListeners.add(listener);
    }

    public void removeOnItemTouchListener(OnItemTouchListener listener) {
        touchListeners.remove(listener);
        if (activeTouchListener == listener)
            activeTouchListener = null;
    }

    /** The row of the position becomes the first shown (as far as the end allows). */
    public void scrollToPosition(int position) {
        pendingScrollPosition = position;
        requestLayout();
    }

    public View findChildViewUnder(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            float tx = child.getTranslationX(), ty = child.getTranslationY();
            if (x >= child.getLeft() + tx && x < child.getRight() + tx
                    && y >= child.getTop() + ty && y < child.getBottom() + ty)
                return child;
        }
        return null;
    }

    public ViewHolder getChildViewHolder(View child) {
        for (ViewHolder h : attached)
            if (h.itemView == child)
                return h;
        return null;
    }

    // ---- adapter changes: holders keep following their items, then the rows are laid out again

    void dataChanged() {
        for (ViewHolder h : attached)
            h.needsBind = true;
        requestLayout();
    }

    void itemChanged(int position) {
        for (ViewHolder h : attached)
            if (h.position == position)
                h.needsBind = true;
        requestLayout();
    }

    /** from -1 = inserted at to; to -1 = removed from from; else moved. */
    void itemMoved(int from, int to) {
        for (ViewHolder h : attached) {
            int p = h.position;
            if (p < 0)
                continue;
            if (from < 0)
                h.position = p >= to ? p + 1 : p;
            else if (to < 0)
                h.position = p == from ? -1 : p > from ? p - 1 : p;
            else if (p == from)
                h.position = to;
            else if (from < to && p > from && p <= to)
                h.position = p - 1;
            else if (from > to && p >= to && p < from)
                h.position = p + 1;
        }
        if (to < 0 && layoutManager != null)
            layoutManager.onItemsRemoved(this, from, 1);
        requestLayout();
        invalidate();
    }

    // ---- layout

    private int itemCount() {
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private int span() {
        return layoutManager == null ? 1 : Math.max(1, layoutManager.spanCount());
    }

    private int rowCount() {
        return (itemCount() + span() - 1) / span();
    }

    private ViewHolder obtain(int position, List<ViewHolder> scrap) {
        ViewHolder holder = null;
        for (ViewHolder h : attached)
            if (h.position == position)
                return h;
        for (int i = 0; i < scrap.size() && holder == null; i++)
            if (scrap.get(i).position == position)
                holder = scrap.remove(i);
        if (holder == null && !pool.isEmpty())
            holder = pool.remove(pool.size() - 1);
        // Rows are laid out downwards, so a holder left with an earlier position is free now;
        // failing that, another row's holder is bound anew rather than a new one made.
        for (int i = 0; i < scrap.size() && holder == null; i++)
            if (scrap.get(i).position < position)
                holder = scrap.remove(i);
        if (holder == null && !scrap.isEmpty())
            holder = scrap.remove(scrap.size() - 1);
        if (holder == null)
            holder = adapter.onCreateViewHolder(this, 0);
        if (holder.itemView.getParent() == null) {
            LayoutParams lp = holder.itemView.getLayoutParams();
            addViewInLayout(holder.itemView, -1, lp == null ? generateDefaultLayoutParams()
                    : checkLayoutParams(lp) ? lp : generateLayoutParams(lp), true);
        }
        if (holder.needsBind || holder.position != position) {
            holder.position = position;
            holder.itemView.setTranslationX(0);
            holder.itemView.setTranslationY(0);
            adapter.onBindViewHolder(holder, position);
            holder.needsBind = false;
        }
        attached.add(holder);
        return holder;
    }

    private void recycle(ViewHolder holder) {
        removeViewInLayout(holder.itemView);
        holder.position = -1;
        holder.itemView.setTranslationX(0);
        holder.itemView.setTranslationY(0);
        pool.add(holder);
    }

    /** Measures and places one row with its top at the given offset; returns its height. */
    private int layoutRow(int row, int top, int width, List<ViewHolder> scrap) {
        int span = span();
        int count = itemCount();
        int columnWidth = (width - getPaddingLeft() - getPaddingRight()) / span;
        int height = 0;
        Rect offsets = new Rect();
        Rect sum = new Rect();
        for (int c = 0; c < span && row * span + c < count; c++) {
            View v = obtain(row * span + c, scrap).itemView;
            sum.set(0, 0, 0, 0);
            for (ItemDecoration d : decorations) {
                d.getItemOffsets(offsets, v, this);
                sum.left += offsets.left;
                sum.top += offsets.top;
                sum.right += offsets.right;
                sum.bottom += offsets.bottom;
            }
            MarginLayoutParams lp = (MarginLayoutParams) v.getLayoutParams();
            v.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY),
                            sum.left + sum.right + lp.leftMargin + lp.rightMargin, lp.width),
                    getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                            0, lp.height));
            int left = getPaddingLeft() + c * columnWidth + sum.left + lp.leftMargin;
            int t = getPaddingTop() + top + sum.top + lp.topMargin;
            v.layout(left, t, left + v.getMeasuredWidth(), t + v.getMeasuredHeight());
            height = Math.max(height, sum.top + lp.topMargin + v.getMeasuredHeight() + lp.bottomMargin + sum.bottom);
        }
        return height;
    }

    private int layoutDown(int width, int limit, List<ViewHolder> scrap) {
        scrap.addAll(attached);
        attached.clear();
        int top = anchorOffset;
        for (int row = anchorRow, rows = rowCount(); row < rows && top < limit; row++)
            top += layoutRow(row, top, width, scrap);
        return top;
    }

    /** Lays out the rows that show in the given height from the anchor; returns the bottom of the last. */
    private int fill(int width, int limit) {
        List<ViewHolder> scrap = new ArrayList<>(attached);
        attached.clear();
        int rows = adapter == null ? 0 : rowCount();
        if (pendingScrollPosition >= 0 && rows > 0) {
            anchorRow = Math.min(pendingScrollPosition / span(), rows - 1);
            anchorOffset = 0;
        }
        pendingScrollPosition = -1;
        if (rows == 0) {
            anchorRow = 0;
            anchorOffset = 0;
        } else if (anchorRow >= rows) {
            anchorRow = rows - 1;
            anchorOffset = 0;
        }
        // Rows moved down bring in the rows above them; rows moved up past the top drop out.
        while (anchorOffset > 0 && anchorRow > 0)
            anchorOffset -= layoutRow(--anchorRow, 0, width, scrap);
        if (anchorOffset > 0)
            anchorOffset = 0;
        while (anchorRow < rows - 1) {
            int h = layoutRow(anchorRow, anchorOffset, width, scrap);
            if (anchorOffset + h > 0)
                break;
            anchorOffset += h;
            anchorRow++;
        }
        int bottom = layoutDown(width, limit, scrap);
        // The list never scrolls past its end: a gap below the last row pulls the rows down.
        if (bottom < limit && (anchorRow > 0 || anchorOffset < 0)) {
            anchorOffset += limit - bottom;
            while (anchorOffset > 0 && anchorRow > 0)
                anchorOffset -= layoutRow(--anchorRow, 0, width, scrap);
            if (anchorOffset > 0)
                anchorOffset = 0;
            bottom = layoutDown(width, limit, scrap);
        }
        for (ViewHolder h : scrap)
            if (!attached.contains(h))
                recycle(h);
        return bottom;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                ? getSuggestedMinimumWidth() : MeasureSpec.getSize(widthSpec);
        int mode = MeasureSpec.getMode(heightSpec);
        if (mode == MeasureSpec.EXACTLY || adapter == null) {
            setMeasuredDimension(width, resolveSize(getSuggestedMinimumHeight(), heightSpec));
            return;
        }
        int padding = getPaddingTop() + getPaddingBottom();
        int limit = mode == MeasureSpec.AT_MOST ? MeasureSpec.getSize(heightSpec) - padding : Integer.MAX_VALUE / 4;
        int content = Math.min(fill(width, limit), limit);
        setMeasuredDimension(width, resolveSize(Math.max(content + padding, getSuggestedMinimumHeight()), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (adapter == null)
            return;
        fill(r - l, b - t - getPaddingTop() - getPaddingBottom());
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ItemDecoration d : new ArrayList<>(decorations))
            d.onDraw(canvas, this);
    }

    // ---- scrolling

    private void scrollVertically(int dy) {
        if (adapter == null || getWidth() == 0 || dy == 0)
            return;
        ViewHolder ref = attached.isEmpty() ? null : attached.get(0);
        int oldTop = ref == null ? 0 : ref.itemView.getTop();
        int refPosition = ref == null ? -1 : ref.position;
        anchorOffset -= dy;
        fill(getWidth(), getHeight() - getPaddingTop() - getPaddingBottom());
        int moved = ref != null && attached.contains(ref) && ref.position == refPosition
                ? oldTop - ref.itemView.getTop() : dy;
        invalidate();
        if (moved != 0)
            for (OnScrollListener l : new ArrayList<>(scrollListeners))
                l.onScrolled(this, 0, moved);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        for (OnItemTouchListener l : touchListeners) {
            if (l.onInterceptTouchEvent(this, e)) {
                activeTouchListener = l;
                return true;
            }
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = e.getY();
                scrolling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scrolling && Math.abs(e.getY() - downY) > touchSlop) {
                    scrolling = true;
                    lastY = e.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                scrolling = false;
                break;
        }
        return scrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        for (int i = 0; i < touchListeners.size() && activeTouchListener == null; i++)
            if (touchListeners.get(i).onInterceptTouchEvent(this, e))
                activeTouchListener = touchListeners.get(i);
        if (activeTouchListener != null) {
            activeTouchListener.onTouchEvent(this, e);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                activeTouchListener = null;
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = e.getY();
                scrolling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scrolling && Math.abs(e.getY() - downY) > touchSlop) {
                    scrolling = true;
                    lastY = e.getY();
                }
                if (scrolling) {
                    int dy = (int) (lastY - e.getY());
                    if (dy != 0) {
                        scrollVertically(dy);
                        lastY -= dy;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                scrolling = false;
                break;
        }
        return true;
    }

    // ---- visible range, for LinearLayoutManager

    int visiblePosition(boolean first) {
        int result = -1;
        for (ViewHolder h : attached) {
            View v = h.itemView;
            if (h.position < 0 || v.getBottom() <= getPaddingTop() || v.getTop() >= getHeight() - getPaddingBottom())
                continue;
            if (result < 0 || (first ? h.position < result : h.position > result))
                result = h.position;
        }
        return result;
    }
}
