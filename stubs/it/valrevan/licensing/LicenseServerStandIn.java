/*
 * STAND-IN for the licence server that the app's licence check (ManagementClient) asks.
 * The real service cannot be had here; this replacement ALWAYS refuses: every check is answered
 * "not licensed" (code 5589, ManagementClient.NOT_LICENSED). Nothing can make it allow a session.
 */
package it.valrevan.licensing;

/**
 * Answers licence checks; always with NOT_LICENSED.
 */
public final class LicenseServerStandIn {
    /** The answer given to every check. */
    public static final int NOT_LICENSED = 5589;

    /** Receives the server's response code. */
    public interface Callback {
        void onResponse(int responseCode);
    }

    private LicenseServerStandIn() {
    }

    /**
     * Checks the licence of the given package and answers on the calling thread.
     */
    public static void check(String packageName, Callback callback) {
        if (packageName == null || callback == null)
            throw new IllegalArgumentException("package and callback are required");
        // Ignores the package, unlike the licence server, which checks it.
        callback.onResponse(NOT_LICENSED);
    }
}
