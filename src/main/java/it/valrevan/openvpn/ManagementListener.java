package it.valrevan.openvpn;

/**
 * Receives the answer of a {@link ManagementClient} licence check.
 */
public interface ManagementListener {
    /**
     * The licence service allowed the session.
     *
     * @param result the service's response code
     */
    void onStatus(int result);

    /**
     * The licence service refused, or could not answer yet.
     *
     * @param value the service's response code
     */
    void onProgress(int value);

    /**
     * The check could not be made.
     *
     * @param errorCode the error code
     */
    void onError(int errorCode);
}
