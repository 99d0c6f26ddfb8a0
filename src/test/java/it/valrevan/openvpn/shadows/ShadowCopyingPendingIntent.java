package it.valrevan.openvpn.shadows;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Test host fix: Android's PendingIntent keeps the intent as it was when the PendingIntent was
 * made, while the host keeps the caller's object, so a later change of that object (the service's
 * notification reuses one Intent for its Pause and Disconnect buttons) would leak into it.
 */
@Implements(PendingIntent.class)
public class ShadowCopyingPendingIntent extends ShadowPendingIntent {
    @Implementation
    protected static PendingIntent getService(Context context, int requestCode, Intent intent, int flags) {
        // The copy fixes the action and extras at this moment, so later edits to the caller's
        // Intent no longer reach the PendingIntent.
        return ShadowPendingIntent.getService(context, requestCode, new Intent(intent), flags);
    }

    @Implementation
    protected static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
        // Activities get the same copy. Other factories still keep the caller's object.
        return ShadowPendingIntent.getActivity(context, requestCode, new Intent(intent), flags);
    }
}
