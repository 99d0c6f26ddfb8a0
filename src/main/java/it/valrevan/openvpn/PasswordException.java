package it.valrevan.openvpn;

/**
 * Thrown when a password protected file (such as a PKCS#12 bundle) is opened with a wrong
 * password.
 */
public class PasswordException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it. The message never varies.
     */
    public PasswordException() {
        super("wrong password");
    }
}
