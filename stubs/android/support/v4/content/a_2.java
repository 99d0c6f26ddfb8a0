// Stand-in for the Android support library, written for this project from its callers.
package android.support.v4.content;

import android.content.Context;

/** ContextCompat under another name; b(Context,String) = checkSelfPermission. */
public class a_2 extends ContextCompat {

    public static int b(Context context, String permission) {
        return checkSelfPermission(context, permission);
    }
}
