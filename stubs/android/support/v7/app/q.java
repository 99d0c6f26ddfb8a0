// Stand-in for the Android support library, written for this project from its callers.
package android.support.v7.app;

/** A further name of the activity base (SettingsActivity extends it). */
public class q extends e {
}
