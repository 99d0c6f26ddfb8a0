// Stand-in for the Android support library, written for this project from its callers.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A FrameLayout whose children with a horizontal layout_gravity (start/end/left/right) are drawers:
 * hidden until opened, shown above the content, closed by a touch outside them.
 */
public class DrawerLayout extends FrameLayout {

    /** Told when a drawer has opened or closed. */
    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    private final List<DrawerListener> listeners = new ArrayList<>();

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawer(child))
            child.setVisibility(View.INVISIBLE);
    }

    private boolean isDrawer(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        if (lp == null || lp.gravity == LayoutParams.UNSPECIFIED_GRAVITY)
            return false;
        int side = absoluteSide(lp.gravity);
        return side == Gravity.LEFT || side == Gravity.RIGHT;
    }

    private int absoluteSide(int gravity) {
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    /** The drawer child on the side the gravity names, or null. */
    private View findDrawer(int gravity) {
        int side = absoluteSide(gravity);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawer(child) && absoluteSide(((LayoutParams) child.getLayoutParams()).gravity) == side)
                return child;
        }
        return null;
    }

    public void addDrawerListener(DrawerListener listener) {
        if (listener != null)
            listeners.add(listener);
    }

    public void openDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null || drawer.getVisibility() == View.VISIBLE)
            return;
        drawer.setVisibility(View.VISIBLE);
        drawer.bringToFront();
        for (DrawerListener l : new ArrayList<>(listeners))
            l.onDrawerOpened(drawer);
    }

    private void close(View drawer) {
        if (drawer.getVisibility() != View.VISIBLE)
            return;
        drawer.setVisibility(View.INVISIBLE);
        for (DrawerListener l : new ArrayList<>(listeners))
            l.onDrawerClosed(drawer);
    }

    public void closeDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer != null)
            close(drawer);
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && drawer.getVisibility() == View.VISIBLE;
    }

    public void closeDrawers() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawer(child))
                close(child);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A touch outside an open drawer closes it and goes no further.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            boolean open = false;
            Rect r = new Rect();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (isDrawer(child) && child.getVisibility() == View.VISIBLE) {
                    open = true;
                    child.getHitRect(r);
                    if (r.contains((int) ev.getX(), (int) ev.getY()))
                        return false;
                }
            }
            if (open) {
                closeDrawers();
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
