package it.valrevan.openvpn;

/**
 * A reply to a password request: the user name (empty when only a password is asked), the
 * password, and whether the user asked to save it.
 */
public class Credentials {
    private final String userName;
    private final String password;
    private final boolean save;

    public Credentials(String password, boolean save) {
        this("", password, save);
    }

    public Credentials(String userName, String password, boolean save) {
        // Nulls become empty strings, so the getters never return null; a password-only reply
        // keeps an empty user name.
        this.userName = userName == null ? "" : userName;
        this.password = password == null ? "" : password;
        this.save = save;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
