// Stand-in for the Android support library, written for this project from its callers.
package android.support.v7.widget;

import android.content.Context;

/** Vertical list layout; the find...VisibleItemPosition methods give -1 for none. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int VERTICAL = 1;

    public LinearLayoutManager(Context context) {
    }

    public int findFirstVisibleItemPosition() {
        return host == null ? -1 : host.visiblePosition(true);
    }

    public int findLastVisibleItemPosition() {
        return host == null ? -1 : host.visiblePosition(false);
    }
}
