// Stand-in for the Android support library, written for this project from its callers.
package android.support.v7.widget;

import android.content.Context;

/** Grid layout: rows of spanCount equal columns. */
public class GridLayoutManager extends LinearLayoutManager {

    private final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        this.spanCount = spanCount;
    }

    @Override
    int spanCount() {
        return spanCount;
    }
}
