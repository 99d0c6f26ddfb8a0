// Stand-in for the Android support library, written for this project from its callers.
package android.support.v7.app;

import android.app.Activity;

/** Activity base; the support action bar wraps the framework one. */
public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
