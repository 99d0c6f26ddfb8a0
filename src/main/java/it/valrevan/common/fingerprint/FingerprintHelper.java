package it.valrevan.common.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * Asks the system's fingerprint service whether fingerprint authentication can be used.
 */
public class FingerprintHelper {

    private static FingerprintManager getManager(Context context) {
        // FingerprintManager exists only from API 23 (M); on older systems every check answers
        // false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public static boolean isHardwareDetected(Context context) {
        // A null manager, as when the service is not present, also answers false.
        FingerprintManager manager = getManager(context);
        return manager != null && manager.isHardwareDetected();
    }

    public static boolean hasEnrolledFingerprints(Context context) {
        FingerprintManager manager = getManager(context);
        return manager != null && manager.hasEnrolledFingerprints();
    }

    /** A sensor is present and at least one fingerprint is enrolled. */
    public static boolean isReady(Context context) {
        return isHardwareDetected(context) && hasEnrolledFingerprints(context);
    }
}
