// Stand-in for the Android support library, written for this project from its callers.
package android.support.v4.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

/** Runtime permission requests through the framework Activity. */
public class ActivityCompat {

    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
            return;
        }
        // Before runtime permissions the install-time grants are reported back as the result.
        final int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++)
            results[i] = activity.checkPermission(permissions[i], Process.myPid(), Process.myUid());
        new Handler(Looper.getMainLooper()).post(() -> activity.onRequestPermissionsResult(requestCode, permissions, results));
    }
}
