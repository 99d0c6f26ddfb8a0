// Stand-in for the Android support library, written for this project from its callers.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

/** Drawer toggle on the action bar's home button. */
public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final int openDescRes;
    private final int closeDescRes;
    private boolean indicatorEnabled = true;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDescRes, int closeDescRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.openDescRes = openDescRes;
        this.closeDescRes = closeDescRes;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        syncState();
    }

    /** Shows the drawer indicator (or the plain up arrow when disabled) with its description. */
    public void syncState() {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar == null)
            return;
        if (indicatorEnabled) {
            bar.setHomeAsUpIndicator(android.R.drawable.ic_menu_sort_by_size);
            bar.setHomeActionContentDescription(drawerLayout.isDrawerOpen(Gravity.START) ? closeDescRes : openDescRes);
        } else {
            bar.setHomeAsUpIndicator(null);
            bar.setHomeActionContentDescription(null);
        }
    }

    public boolean isDrawerIndicatorEnabled() {
        return indicatorEnabled;
    }

    public void setDrawerIndicatorEnabled(boolean enabled) {
        if (enabled != indicatorEnabled) {
            indicatorEnabled = enabled;
            syncState();
        }
    }

    /** The home button opens a closed drawer and closes an open one. */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null || item.getItemId() != android.R.id.home || !indicatorEnabled)
            return false;
        if (drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START);
        else
            drawerLayout.openDrawer(Gravity.START);
        return true;
    }
}
