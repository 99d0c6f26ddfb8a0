// Stand-in for the Android support library, written for this project from its callers.
package android.support.v7.app;

/** The support action bar under its full name (see a). */
public class ActionBar extends a {

    ActionBar(android.app.ActionBar bar) {
        super(bar);
    }
}
