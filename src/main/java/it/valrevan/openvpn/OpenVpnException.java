package it.valrevan.openvpn;

/**
 * Exception type for errors raised by the VPN client code.
 */
public class OpenVpnException extends Exception {
    /**
     * Constructs an instance of {@code OpenVpnException} with {@code null}
     * message.
     */
    public OpenVpnException() {
    }

    /**
     * Constructs an instance of {@code OpenVpnException} with the specified
     * detail message.
     *
     * @param msg the detail message.
     */
    public OpenVpnException(String msg) {
        super(msg);
    }
}
