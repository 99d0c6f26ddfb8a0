/*
 * Lifecycle each profile editor page implements: load, visibility flag, validate, save.
 */
package it.valrevan.openvpn;

public interface EditPage {
    void load();
    void setUserVisible(boolean visible);
    boolean isUserVisible();
    boolean validate();
    void save();
}
