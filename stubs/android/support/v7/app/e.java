// Stand-in for the Android support library, written for this project from its callers.
package android.support.v7.app;

/** AppCompatActivity under its second name; g() = getSupportActionBar(). */
public class e extends AppCompatActivity {

    public a g() {
        return getSupportActionBar();
    }
}
