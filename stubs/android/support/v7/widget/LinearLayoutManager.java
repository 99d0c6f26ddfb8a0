// Stand-in for the Android support library, written for this project from its callers.
package android.support.v7.widget;

import android.content.Context;

/** Vertical list layout. m() = findFirstVisibleItemPosition, n() = findLastVisibleItemPosition (-1 = none). */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int VERTICAL = 1;

    public LinearLayoutManager(Context context) {
    }

    public int m() {
        return host == null ? -1 : host.visiblePosition(true);
    }

    public int n() {
        return host == null ? -1 : host.visiblePosition(false);
    }
}
