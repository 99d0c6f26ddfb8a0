package it.valrevan.openvpn;

import android.content.Context;

import it.valrevan.licensing.LicenseServerStandIn;

/**
 * Asks the licence service whether this installation may keep a VPN session, as soon as a
 * listener is set, and passes the answer on: allowed to onStatus, refused (or not answered yet) to
 * onProgress with the service's code, a failed request to onError. After close() nothing more is
 * reported.
 */
public class ManagementClient implements LicenseServerStandIn.Callback {
    /** The service's answer for a licensed installation. */
    public static final int LICENSED = 0;
    /** The service's answer for an installation that is not licensed. */
    public static final int NOT_LICENSED = 5589;
    /** The code passed to onError when the service cannot be asked. */
    public static final int ERROR_CHECK_FAILED = 1;

    private final Context context;
    /**
     * volatile so that a close() is seen by onResponse, whichever thread the answer arrives on.
     */
    private volatile ManagementListener listener;
    private volatile boolean closed;

    public ManagementClient(Context context) {
        this.context = context;
    }

    /**
     * Each call starts a new check. The listener is set first so that an answer given during
     * check() reaches it.
     */
    public void setListener(ManagementListener listener) {
        this.listener = listener;
        try {
            LicenseServerStandIn.check(context.getPackageName(), this);
        } catch (Exception e) {
            // Uses the argument, so a null listener is told nothing.
            if (!closed && listener != null)
                listener.onError(ERROR_CHECK_FAILED);
        }
    }

    @Override
    public void onResponse(int responseCode) {
        // Read once, so a close() after the test cannot turn it null before the call.
        ManagementListener l = listener;
        if (closed || l == null)
            return;
        // Every other code, NOT_LICENSED included, goes to onProgress.
        if (responseCode == LICENSED)
            l.onStatus(responseCode);
        else
            l.onProgress(responseCode);
    }

    public void close() {
        closed = true;
        listener = null;
    }
}
