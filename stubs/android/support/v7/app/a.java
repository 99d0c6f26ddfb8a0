// Stand-in for the Android support library, written for this project from its callers.
package android.support.v7.app;

/** Support action bar over android.app.ActionBar; a(boolean) = setDisplayHomeAsUpEnabled. */
public class a {

    final android.app.ActionBar bar;

    a(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
}
