/*
 * Checks that FingerprintHelper.isReady holds only when the fingerprint shadow reports both sensor
 * hardware and an enrolled fingerprint, flipping one flag at a time.
 */
package it.valrevan.common.fingerprint;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class FingerprintHelperTest {

    @Test
    public void readyOnlyWithASensorAndAnEnrolledFingerprint() {
        Context context = RuntimeEnvironment.getApplication();
        // Shadow.extract reaches the Robolectric shadow behind the context's FingerprintManager,
        // so flag changes show up through the same context that isReady is given.
        ShadowFingerprintManager manager = Shadow.extract(context.getSystemService(FingerprintManager.class));
        manager.setIsHardwareDetected(true);
        manager.setHasEnrolledFingerprints(false);
        assertFalse(FingerprintHelper.isReady(context));

        manager.setHasEnrolledFingerprints(true);
        assertTrue(FingerprintHelper.isReady(context));

        // A fingerprint is enrolled but there is no sensor, and the result is false again, so
        // neither flag is enough alone.
        manager.setIsHardwareDetected(false);
        assertFalse(FingerprintHelper.isReady(context));
    }
}
