/*
 * Edits the connection options of a profile that belongs to the hosting activity, using a form of
 * checkboxes, text fields and two spinners. onCreateView binds the widgets and attaches listeners
 * that show or hide dependent inputs, enable or disable related boxes, and keep some boxes
 * mutually exclusive; on first creation it fetches the profile and calls load(). load() copies
 * entries keyed by integer ids from the profile into the widgets. validate() checks only the
 * enabled inputs and reports whether all of them pass. save() rewrites the same keys in the shared
 * profile object, in place, and does no checking of its own.
 */
package it.valrevan.openvpn;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import it.valrevan.common.dialog.MessageDialog;
import it.valrevan.common.ip.IpAddressUtils;

public class EditOptionsFragment
        extends Fragment
        implements EditPage {

    /**
     * Supplies the compression choices to compressSpinner; load() uses it to turn a stored string
     * back into a spinner position.
     */
    private ArrayAdapter<String> compressAdapter;
    /**
     * Does the same as compressAdapter for lzoSpinner, and load() uses it the same way.
     */
    private ArrayAdapter<String> lzoAdapter;
    /**
     * Set through setUserVisible(); validate() reads it to decide whether to show error text and
     * move focus, but it never changes the result.
     */
    private boolean userVisible;
    /**
     * Profile object shared with the hosting activity, and load() and save() both work directly on
     * it. It stays null until the first onCreateView and outlives view recreation because the
     * instance is retained.
     */
    private OvpnProfile options;
    private CheckBox useOpenvpn232;
    private CheckBox useTapDev;
    private CheckBox setMacAddress;
    /**
     * Container that setMacAddress's listener shows or hides; the text inside it keeps its value
     * while hidden.
     */
    private View macAddressGroup;
    private TextView macAddressText;
    private CheckBox setDhcpHostName;
    private View dhcpHostNameGroup;
    private TextView dhcpHostNameText;
    private CheckBox setVlanId;
    private View vlanGroup;
    private TextView vlanIdText;
    private CheckBox pullConfig;
    private CheckBox ifconfigEnabled;
    private View ifconfigGroup;
    private TextView localIpText;
    private TextView remoteIpText;
    /**
     * Label of remoteIpText, which useTapDev's listener switches between the remote-IP and
     * subnet-mask strings.
     */
    private TextView remoteIpLabel;
    private CheckBox useIpv6;
    private CheckBox ignoreIpv6RaMessages;
    private CheckBox setIpv6RaMessagesRetries;
    private TextView ipv6RaMessagesRetriesText;
    private CheckBox setIpv6RaMessagesTimeout;
    private TextView ipv6RaMessagesTimeoutText;
    private CheckBox ifconfigIpv6;
    private View ipv6Group;
    private TextView ipv6Address;
    private TextView ipv6Bits;
    private TextView ipv6Gateway;
    private CheckBox ignorePushedDns;
    private CheckBox dnsEnabled;
    private View dnsGroup;
    private TextView dns1Text;
    private TextView dns2Text;
    private CheckBox domainEnabled;
    private TextView domainText;
    private CheckBox compressEnabled;
    private Spinner compressSpinner;
    private CheckBox lzoEnabled;
    private Spinner lzoSpinner;
    private CheckBox keepaliveEnabled;
    private View keepaliveGroup;
    private TextView keepalivePingText;
    private TextView keepaliveRestartText;
    private CheckBox pingEnabled;
    private TextView pingText;
    private CheckBox pingRestartEnabled;
    private TextView pingRestartText;
    private CheckBox pingExitEnabled;
    private TextView pingExitText;
    private CheckBox shaperEnabled;
    private TextView shaperText;
    private CheckBox pauseOnScreenOffEnabled;
    private View pauseOnScreenOffGroup;
    private CheckBox pauseOnScreenWhenNotChargingEnabled;
    /**
     * Holds the integer that save() parses into key 1007, and that load() fills only when the
     * pause box is restored as checked.
     */
    private TextView pauseOnScreenThresholdText;
    private CheckBox dropUntilConnectedEnabled;
    private CheckBox dontSaveUsageDataEnabled;

    /**
     * Retaining the instance keeps options and the adapters across configuration changes, which is
     * why onCreateView loads only when options is still null.
     */
    public EditOptionsFragment() {
        this.setRetainInstance(true);
    }

    /**
     * Fills the widgets from options. The listeners are already attached, so each setChecked here
     * that changes a box's state also runs that box's listener, which shows groups and enables or
     * disables dependents. The order below therefore matters: parent boxes are set before the
     * boxes they enable.
     */
    @Override
    public void load() {
        this.useOpenvpn232.setChecked(this.options.contains(2001));
        this.useTapDev.setChecked(this.options.contains(56));
        if (this.useTapDev.isChecked()) {
            // MAC, DHCP host name and VLAN are read only when the tap box is checked, matching
            // save(), which writes them only in that case.
            if (this.options.contains(78)) {
                this.setMacAddress.setChecked(true);
                this.macAddressText.setText(this.options.getString(78));
            }
            if (this.options.contains(1043)) {
                this.setDhcpHostName.setChecked(true);
                this.dhcpHostNameText.setText(this.options.getString(1043));
            }
            if (this.options.contains(1022)) {
                this.setVlanId.setChecked(true);
                this.vlanIdText.setText(this.options.getString(1022));
            }
        }
        // When tap is checked, key 28 is the value shown under the subnet-mask label, not a remote
        // address.
        this.ifconfigEnabled.setChecked(this.options.contains(27));
        if (this.ifconfigEnabled.isChecked()) {
            this.localIpText.setText(this.options.getString(27));
            this.remoteIpText.setText(this.options.getString(28));
        }
        // This flag is inverted: if key 26 is present, the pull box is shown unchecked. save()
        // writes key 26 only when the box is unchecked.
        this.pullConfig.setChecked(!this.options.contains(26));
        this.useIpv6.setChecked(this.options.contains(54));
        // The three router-advertisement boxes are restored only when both tap and IPv6 are
        // checked, as in save(). By this point the useTapDev and useIpv6 listeners have already
        // enabled them.
        if (this.useTapDev.isChecked() && this.useIpv6.isChecked()) {
            this.ignoreIpv6RaMessages.setChecked(this.options.contains(1035));
            this.setIpv6RaMessagesRetries.setChecked(this.options.contains(1039));
            this.setIpv6RaMessagesTimeout.setChecked(this.options.contains(1040));
        }
        // The timeout and retries texts are filled even while their boxes are unchecked, with 1
        // and 5 passed as fallbacks, so that checking a box later shows a starting value.
        this.ipv6RaMessagesTimeoutText.setText(Integer.toString(this.options.getIntOr(1040, 1)));
        this.ipv6RaMessagesRetriesText.setText(Integer.toString(this.options.getIntOr(1039, 5)));
        // Key 81 is written only under useIpv6 in save(). If it is present, useIpv6 is forced on,
        // and that box's listener then enables ifconfigIpv6.
        this.ifconfigIpv6.setChecked(this.options.contains(81));
        if (this.ifconfigIpv6.isChecked()) {
            this.useIpv6.setChecked(true);
            this.ipv6Address.setText(this.options.getString(81));
            // Overwrites the "64" that onCreateView put in ipv6Bits before calling load(), but
            // only when the IPv6 address is stored.
            this.ipv6Bits.setText(this.options.getString(82));
            this.ipv6Gateway.setText(this.options.getString(83));
        }
        this.ignorePushedDns.setChecked(this.options.contains(74));
        this.dnsEnabled.setChecked(this.options.contains(52));
        if (this.dnsEnabled.isChecked()) {
            this.dns1Text.setText(this.options.getString(52));
            this.dns2Text.setText(this.options.getString(73));
        }
        this.domainEnabled.setChecked(this.options.contains(57));
        if (this.domainEnabled.isChecked()) {
            this.domainText.setText(this.options.getString(57));
        }
        this.compressEnabled.setChecked(this.options.contains(91));
        if (this.compressEnabled.isChecked()) {
            // The stored string is looked up in the adapter's list, and its index becomes the
            // spinner selection.
            this.compressSpinner.setSelection(this.compressAdapter.getPosition(this.options.getString(91)));
        }
        this.lzoEnabled.setChecked(this.options.contains(19));
        if (this.lzoEnabled.isChecked()) {
            this.lzoSpinner.setSelection(this.lzoAdapter.getPosition(this.options.getString(19)));
        }
        // When keepalive is off, the ping and restart texts get "10" and "60" as starting values;
        // the ping, ping-restart and ping-exit fields below follow the same pattern.
        this.keepaliveEnabled.setChecked(this.options.contains(58));
        if (this.keepaliveEnabled.isChecked()) {
            this.keepalivePingText.setText(this.options.getString(58));
            this.keepaliveRestartText.setText(this.options.getString(59));
        } else {
            this.keepalivePingText.setText("10");
            this.keepaliveRestartText.setText("60");
        }
        this.pingEnabled.setChecked(this.options.contains(60));
        if (this.pingEnabled.isChecked()) {
            this.pingText.setText(this.options.getString(60));
        } else {
            this.pingText.setText("10");
        }
        this.pingRestartEnabled.setChecked(this.options.contains(61));
        if (this.pingRestartEnabled.isChecked()) {
            this.pingRestartText.setText(this.options.getString(61));
        } else {
            this.pingRestartText.setText("60");
        }
        this.pingExitEnabled.setChecked(this.options.contains(62));
        if (this.pingExitEnabled.isChecked()) {
            this.pingExitText.setText(this.options.getString(62));
        } else {
            this.pingExitText.setText("60");
        }
        this.shaperEnabled.setChecked(this.options.contains(53));
        if (this.shaperEnabled.isChecked()) {
            this.shaperText.setText(this.options.getString(53));
        }
        // The not-charging box and the threshold are read only when the pause box is restored as
        // checked; the threshold is stored as an int and shown as text, with 0 passed as the
        // fallback.
        this.pauseOnScreenOffEnabled.setChecked(this.options.contains(1007));
        if (this.pauseOnScreenOffEnabled.isChecked()) {
            this.pauseOnScreenWhenNotChargingEnabled.setChecked(this.options.contains(1045));
            this.pauseOnScreenThresholdText.setText(Integer.toString(this.options.getIntOr(1007, 0)));
        }
        this.dropUntilConnectedEnabled.setChecked(this.options.contains(1005));
        this.dontSaveUsageDataEnabled.setChecked(this.options.contains(1033));
    }

    /**
     * Only stores the flag; no view is touched until the next validate().
     */
    @Override
    public void setUserVisible(boolean b) {
        this.userVisible = b;
    }

    /**
     * Checks each enabled input and returns false if any of them fails. When userVisible is true,
     * each failing field gets an error message, and only the first failing one gets focus. That
     * works because each block asks for focus only while valid is still true, and sets valid to
     * false afterwards. The keepalive and ping fields never fail: a bad value in them is replaced
     * with "0".
     */
    @Override
    public boolean validate() {
        boolean valid = true;
        if (this.useTapDev.isChecked()) {
            // The untrimmed text must be exactly six pairs of hex digits separated by five colons.
            // Dashes, a leading or trailing space, or a missing pair all fail.
            if (this.setMacAddress.isChecked() && !this.macAddressText.getText().toString().matches("^([0-9A-Fa-f]{2}[:]){5}([0-9A-Fa-f]{2})$")) {
                valid = false;
                if (isUserVisible()) {
                    this.macAddressText.setError(getResources().getString(R.string.error_must_be_valid_mac_address));
                    this.macAddressText.requestFocus();
                }
            }
            // valid is cleared after the focus check, so a host-name error takes focus only when
            // the MAC check above passed.
            if (this.setDhcpHostName.isChecked() && this.dhcpHostNameText.getText().length() == 0) {
                if (isUserVisible()) {
                    this.dhcpHostNameText.setError(getResources().getString(R.string.error_mandatory_field));
                    if (valid) {
                        this.dhcpHostNameText.requestFocus();
                    }
                }
                valid = false;
            }
            if (this.setVlanId.isChecked()) {
                // If the text does not parse, i stays at 0 and fails the 1 to 4094 range; for
                // example "" and "4095" both fail, while "1" passes.
                int i = 0;
                try {
                    i = Integer.parseInt(this.vlanIdText.getText().toString());
                } catch (Exception ignored) {
                }
                if (i < 1 || i > 4094) {
                    if (isUserVisible()) {
                        this.vlanIdText.setError(getResources().getString(R.string.error_out_of_range_field, 1, 4094));
                        if (valid) {
                            this.vlanIdText.requestFocus();
                        }
                    }
                    valid = false;
                }
            }
        }
        if (this.ifconfigEnabled.isChecked()) {
            String address = this.localIpText.getText().toString().trim();
            // The trimmed local address must be IPv4 and must not be the all-zeros or all-ones
            // address written here.
            if (!IpAddressUtils.isIpv4Address(address) || address.equals("0.0.0.0") || address.equals("255.255.255.255")) {
                if (isUserVisible()) {
                    this.localIpText.setError(getResources().getString(R.string.error_must_be_valid_ipv4));
                    if (valid)
                        this.localIpText.requestFocus();
                }
                valid = false;
            }
            address = this.remoteIpText.getText().toString().trim();
            if (!IpAddressUtils.isIpv4Address(address) || address.equals("0.0.0.0")) {
                if (isUserVisible()) {
                    this.remoteIpText.setError(getResources().getString(R.string.error_must_be_valid_ipv4));
                    if (valid)
                        this.remoteIpText.requestFocus();
                }
                valid = false;
            }
        }
        // The retries and timeout boxes can be checked only while tap is on, because the listeners
        // uncheck and disable them otherwise; that is why this block has no separate tap test.
        if (this.useIpv6.isChecked()) {
            if (this.setIpv6RaMessagesRetries.isChecked()) {
                int i = 0;
                try {
                    i = Integer.parseInt(this.ipv6RaMessagesRetriesText.getText().toString());
                } catch (Exception ignored) {
                }
                // The value must parse to a positive number: "0", "-2" and "abc" all fail. The
                // error text reuses the mandatory-field message.
                if (i <= 0) {
                    if (isUserVisible()) {
                        this.ipv6RaMessagesRetriesText.setError(getResources().getString(R.string.error_mandatory_field));
                        if (valid)
                            this.ipv6RaMessagesRetriesText.requestFocus();
                    }
                    valid = false;
                }
            }
            if (this.setIpv6RaMessagesTimeout.isChecked()) {
                int i = 0;
                try {
                    i = Integer.parseInt(this.ipv6RaMessagesTimeoutText.getText().toString());
                } catch (Exception ignored) {
                }
                if (i <= 0) {
                    if (isUserVisible()) {
                        this.ipv6RaMessagesTimeoutText.setError(getResources().getString(R.string.error_mandatory_field));
                        if (valid)
                            this.ipv6RaMessagesTimeoutText.requestFocus();
                    }
                    valid = false;
                }
            }
            if (this.ifconfigIpv6.isChecked()) {
                String address = this.ipv6Address.getText().toString().trim();
                // The unspecified address "::" is rejected even though it is valid IPv6 syntax;
                // the gateway check below applies the same rule.
                if (!IpAddressUtils.isIpv6Address(address) || address.equals("::")) {
                    if (isUserVisible()) {
                        this.ipv6Address.setError(getResources().getString(R.string.error_must_be_valid_ipv6));
                        if (valid)
                            this.ipv6Address.requestFocus();
                    }
                    valid = false;
                }
                int i = 0;
                try {
                    i = Integer.parseInt(this.ipv6Bits.getText().toString());
                } catch (Exception ignored) {
                }
                // The prefix length must be from 64 to 124; unparsable text leaves i at 0, so it
                // fails.
                if (i < 64 || i > 124) {
                    if (isUserVisible()) {
                        this.ipv6Bits.setError(getResources().getString(R.string.error_out_of_range_field, 64, 124));
                        if (valid)
                            this.ipv6Bits.requestFocus();
                    }
                    valid = false;
                }
                address = this.ipv6Gateway.getText().toString().trim();
                if (!IpAddressUtils.isIpv6Address(address) || address.equals("::")) {
                    if (isUserVisible()) {
                        this.ipv6Gateway.setError(getResources().getString(R.string.error_must_be_valid_ipv6));
                        if (valid)
                            this.ipv6Gateway.requestFocus();
                    }
                    valid = false;
                }
            }
        }
        if (this.dnsEnabled.isChecked()) {
            // The first DNS server is required and may be IPv4 or IPv6. The second server below is
            // trimmed and may be left empty.
            String address = this.dns1Text.getText().toString();
            if (!IpAddressUtils.isIpv4Address(address) && !IpAddressUtils.isIpv6Address(address)) {
                if (isUserVisible()) {
                    this.dns1Text.setError(getResources().getString(R.string.error_must_be_valid_ip));
                    if (valid)
                        this.dns1Text.requestFocus();
                }
                valid = false;
            }
            address = this.dns2Text.getText().toString().trim();
            if (!address.isEmpty() && !IpAddressUtils.isIpv4Address(address) && !IpAddressUtils.isIpv6Address(address)) {
                if (isUserVisible()) {
                    this.dns2Text.setError(getResources().getString(R.string.error_must_be_valid_ip));
                    if (valid)
                        this.dns2Text.requestFocus();
                }
                valid = false;
            }
        }
        if (this.domainEnabled.isChecked()) {
            if (this.domainText.getText().toString().trim().isEmpty()) {
                if (isUserVisible()) {
                    this.domainText.setError(getResources().getString(R.string.error_mandatory_field));
                    if (valid)
                        this.domainText.requestFocus();
                }
                valid = false;
            }
        }
        // Keepalive values are not errors. A non-positive or unparsable value is replaced with "0"
        // and valid is left unchanged, so "abc" becomes "0" and save() stores "0".
        if (this.keepaliveEnabled.isChecked()) {
            int i = 0;
            try {
                i = Integer.parseInt(this.keepalivePingText.getText().toString());
            } catch (Exception ignored) {
            }
            if (i <= 0) {
                this.keepalivePingText.setText("0");
            }
            i = 0;
            try {
                i = Integer.parseInt(this.keepaliveRestartText.getText().toString());
            } catch (Exception ignored) {
            }
            if (i <= 0) {
                this.keepaliveRestartText.setText("0");
            }
        }
        // The ping, ping-restart and ping-exit fields below get the same treatment: a bad value is
        // rewritten to "0" and never fails validation.
        if (this.pingEnabled.isChecked()) {
            int i = 0;
            try {
                i = Integer.parseInt(this.pingText.getText().toString());
            } catch (Exception ignored) {
            }
            if (i <= 0) {
                this.pingText.setText("0");
            }
        }
        if (this.pingRestartEnabled.isChecked()) {
            int i = 0;
            try {
                i = Integer.parseInt(this.pingRestartText.getText().toString());
            } catch (Exception ignored) {
            }
            if (i <= 0) {
                this.pingRestartText.setText("0");
            }
        }
        if (this.pingExitEnabled.isChecked()) {
            int i = 0;
            try {
                i = Integer.parseInt(this.pingExitText.getText().toString());
            } catch (Exception ignored) {
            }
            if (i <= 0) {
                this.pingExitText.setText("0");
            }
        }
        // The shaper value, unlike the ping values, must parse to a positive number, otherwise
        // validation fails.
        if (this.shaperEnabled.isChecked()) {
            int i = 0;
            try {
                i = Integer.parseInt(this.shaperText.getText().toString());
            } catch (Exception ignored) {
            }
            if (i <= 0) {
                if (isUserVisible()) {
                    this.shaperText.setError(getResources().getString(R.string.error_mandatory_field));
                    if (valid) {
                        this.shaperText.requestFocus();
                    }
                }
                valid = false;
            }
        }
        return valid;
    }

    /**
     * First removes every key this page owns, then writes back only what the checked boxes call
     * for. Without the removal, unchecking a box would leave its old entry in the profile. Flag
     * keys are written with clearValue, and load() tests them only with contains. Keys 21, 20 and
     * 22 are removed here and are not written again.
     */
    @Override
    public void save() {
        this.options.remove(2001);
        this.options.remove(56);
        this.options.remove(78);
        this.options.remove(1043);
        this.options.remove(1022);
        this.options.remove(26);
        this.options.remove(27);
        this.options.remove(28);
        this.options.remove(54);
        this.options.remove(1035);
        this.options.remove(1039);
        this.options.remove(1040);
        this.options.remove(81);
        this.options.remove(82);
        this.options.remove(83);
        this.options.remove(74);
        this.options.remove(52);
        this.options.remove(73);
        this.options.remove(57);
        this.options.remove(91);
        this.options.remove(19);
        this.options.remove(58);
        this.options.remove(59);
        this.options.remove(60);
        this.options.remove(61);
        this.options.remove(62);
        this.options.remove(21);
        this.options.remove(20);
        this.options.remove(22);
        this.options.remove(53);
        this.options.remove(1007);
        this.options.remove(1045);
        this.options.remove(1005);
        this.options.remove(1033);
        // Each flag is present only while its box is checked, so load() sees it again through
        // contains.
        if (this.useOpenvpn232.isChecked()) {
            this.options.clearValue(2001);
        }
        // The MAC, host-name and VLAN entries depend on tap as well as their own box; the tap
        // listener also unchecks these boxes when tap is turned off.
        if (this.useTapDev.isChecked()) {
            this.options.clearValue(56);
            if (this.setMacAddress.isChecked()) {
                this.options.putText(78, this.macAddressText.getText());
            }
            if (this.setDhcpHostName.isChecked()) {
                this.options.putText(1043, this.dhcpHostNameText.getText());
            }
            if (this.setVlanId.isChecked()) {
                this.options.putText(1022, this.vlanIdText.getText());
            }
        }
        if (!this.pullConfig.isChecked()) {
            this.options.clearValue(26);
        }
        if (this.ifconfigEnabled.isChecked()) {
            this.options.putText(27, this.localIpText.getText());
            this.options.putText(28, this.remoteIpText.getText());
        }
        // The IPv6 address and prefix are written together, while the gateway is written only when
        // its trimmed text is not empty.
        if (this.useIpv6.isChecked()) {
            this.options.clearValue(54);
            if (this.ifconfigIpv6.isChecked()) {
                this.options.putText(81, this.ipv6Address.getText());
                this.options.putText(82, this.ipv6Bits.getText());
                if (!this.ipv6Gateway.getText().toString().trim().isEmpty()) {
                    this.options.putText(83, this.ipv6Gateway.getText());
                }
            }
            // The router-advertisement entries are saved only when tap is also checked, which is
            // the same condition load() uses to restore them.
            if (this.useTapDev.isChecked()) {
                if (this.ignoreIpv6RaMessages.isChecked()) {
                    this.options.clearValue(1035);
                }
                if (this.setIpv6RaMessagesRetries.isChecked()) {
                    this.options.putString(1039, this.ipv6RaMessagesRetriesText.getText().toString());
                }
                if (this.setIpv6RaMessagesTimeout.isChecked()) {
                    this.options.putString(1040, this.ipv6RaMessagesTimeoutText.getText().toString());
                }
            }
        }
        if (this.ignorePushedDns.isChecked()) {
            this.options.clearValue(74);
        }
        if (this.dnsEnabled.isChecked()) {
            this.options.putText(52, this.dns1Text.getText());
            if (!this.dns2Text.getText().toString().trim().isEmpty()) {
                this.options.putText(73, this.dns2Text.getText());
            }
        }
        if (this.domainEnabled.isChecked()) {
            this.options.putText(57, this.domainText.getText());
        }
        if (this.compressEnabled.isChecked()) {
            // The spinner's selected string is stored as it is, and load() maps it back to a
            // position through the adapter.
            this.options.putString(91, (String) this.compressSpinner.getSelectedItem());
        }
        if (this.lzoEnabled.isChecked()) {
            this.options.putString(19, (String) this.lzoSpinner.getSelectedItem());
        }
        // Keepalive writes two keys, the ping interval in 58 and the restart interval in 59, which
        // load() reads back into the two texts.
        if (this.keepaliveEnabled.isChecked()) {
            this.options.putText(58, this.keepalivePingText.getText());
            this.options.putText(59, this.keepaliveRestartText.getText());
        }
        if (this.pingEnabled.isChecked()) {
            this.options.putText(60, this.pingText.getText());
        }
        if (this.pingRestartEnabled.isChecked()) {
            this.options.putText(61, this.pingRestartText.getText());
        }
        if (this.pingExitEnabled.isChecked()) {
            this.options.putText(62, this.pingExitText.getText());
        }
        if (this.shaperEnabled.isChecked()) {
            this.options.putText(53, this.shaperText.getText());
        }
        if (this.pauseOnScreenOffEnabled.isChecked()) {
            if (this.pauseOnScreenWhenNotChargingEnabled.isChecked()) {
                this.options.clearValue(1045);
            }
            // Unparsable or empty threshold text is stored as 0; the pause listener also puts "0"
            // into an empty field when the box is checked.
            int i = 0;
            try {
                i = Integer.parseInt(this.pauseOnScreenThresholdText.getText().toString());
            } catch (Exception ignored) {
            }
            this.options.putInt(1007, i);
        }
        if (this.dropUntilConnectedEnabled.isChecked()) {
            this.options.clearValue(1005);
        }
        if (this.dontSaveUsageDataEnabled.isChecked()) {
            this.options.clearValue(1033);
        }
    }

    /**
     * Returns the flag last passed to setUserVisible; it is false until that is first called.
     */
    @Override
    public boolean isUserVisible() {
        return this.userVisible;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container, which the fragment framework adds itself.
        View rootView = inflater.inflate(R.layout.edit_ovpn_options, container, false);
        this.useOpenvpn232 = (CheckBox) rootView.findViewById(R.id.use_openvpn_2_3_2);
        this.useTapDev = (CheckBox) rootView.findViewById(R.id.use_tap_dev);
        this.setMacAddress = (CheckBox) rootView.findViewById(R.id.set_mac_address);
        this.macAddressGroup = rootView.findViewById(R.id.mac_address_grp);
        this.macAddressText = (TextView) rootView.findViewById(R.id.mac_address);
        this.setDhcpHostName = (CheckBox) rootView.findViewById(R.id.set_dhcp_host_name);
        this.dhcpHostNameGroup = rootView.findViewById(R.id.dhcp_host_name_grp);
        this.dhcpHostNameText = (TextView) rootView.findViewById(R.id.dhcp_host_name);
        this.setVlanId = (CheckBox) rootView.findViewById(R.id.set_vlan_id);
        this.vlanGroup = rootView.findViewById(R.id.vlan_grp);
        this.vlanIdText = (TextView) rootView.findViewById(R.id.vlan_id);
        this.pullConfig = (CheckBox) rootView.findViewById(R.id.pull_config);
        this.ifconfigEnabled = (CheckBox) rootView.findViewById(R.id.ifconfig);
        this.ifconfigGroup = rootView.findViewById(R.id.ifconfig_grp);
        this.localIpText = (TextView) rootView.findViewById(R.id.local_ip);
        this.remoteIpText = (TextView) rootView.findViewById(R.id.remote_ip);
        this.remoteIpLabel = (TextView) rootView.findViewById(R.id.remote_ip_label);
        this.useIpv6 = (CheckBox) rootView.findViewById(R.id.use_ipv6);
        this.ignoreIpv6RaMessages = (CheckBox) rootView.findViewById(R.id.ignore_ipv6_ra_messages);
        this.setIpv6RaMessagesRetries = (CheckBox) rootView.findViewById(R.id.set_ipv6_ra_messages_retries);
        this.ipv6RaMessagesRetriesText = (TextView) rootView.findViewById(R.id.ipv6_ra_messages_retries);
        this.setIpv6RaMessagesTimeout = (CheckBox) rootView.findViewById(R.id.set_ipv6_ra_messages_timeout);
        this.ipv6RaMessagesTimeoutText = (TextView) rootView.findViewById(R.id.ipv6_ra_messages_timeout);
        this.ifconfigIpv6 = (CheckBox) rootView.findViewById(R.id.ifconfig_ipv6);
        this.ipv6Group = rootView.findViewById(R.id.ifconfig_ipv6_grp);
        this.ipv6Address = (TextView) rootView.findViewById(R.id.ipv6_address);
        this.ipv6Bits = (TextView) rootView.findViewById(R.id.ipv6_bits);
        this.ipv6Gateway = (TextView) rootView.findViewById(R.id.ipv6_gateway);
        this.ignorePushedDns = (CheckBox) rootView.findViewById(R.id.ignore_pushed_dns);
        this.dnsEnabled = (CheckBox) rootView.findViewById(R.id.set_dns);
        this.dnsGroup = rootView.findViewById(R.id.dns_grp);
        this.dns1Text = (TextView) rootView.findViewById(R.id.dns1);
        this.dns2Text = (TextView) rootView.findViewById(R.id.dns2);
        this.domainEnabled = (CheckBox) rootView.findViewById(R.id.set_domain);
        this.domainText = (TextView) rootView.findViewById(R.id.domain);
        this.compressEnabled = (CheckBox) rootView.findViewById(R.id.set_compress);
        this.compressSpinner = (Spinner) rootView.findViewById(R.id.compress);
        this.lzoEnabled = (CheckBox) rootView.findViewById(R.id.set_comp_lzo);
        this.lzoSpinner = (Spinner) rootView.findViewById(R.id.comp_lzo);
        this.keepaliveEnabled = (CheckBox) rootView.findViewById(R.id.set_keepalive);
        this.keepaliveGroup = rootView.findViewById(R.id.keepalive_grp);
        this.keepalivePingText = (TextView) rootView.findViewById(R.id.keepalive_ping);
        this.keepaliveRestartText = (TextView) rootView.findViewById(R.id.keepalive_restart);
        this.pingEnabled = (CheckBox) rootView.findViewById(R.id.set_ping);
        this.pingText = (TextView) rootView.findViewById(R.id.ping);
        this.pingRestartEnabled = (CheckBox) rootView.findViewById(R.id.set_ping_restart);
        this.pingRestartText = (TextView) rootView.findViewById(R.id.ping_restart);
        this.pingExitEnabled = (CheckBox) rootView.findViewById(R.id.set_ping_exit);
        this.pingExitText = (TextView) rootView.findViewById(R.id.ping_exit);
        this.shaperEnabled = (CheckBox) rootView.findViewById(R.id.set_shaper);
        this.shaperText = (TextView) rootView.findViewById(R.id.shaper);
        this.pauseOnScreenOffEnabled = (CheckBox) rootView.findViewById(R.id.pause_on_screen_off);
        this.pauseOnScreenOffGroup = rootView.findViewById(R.id.pause_on_screen_off_grp);
        this.pauseOnScreenWhenNotChargingEnabled = (CheckBox) rootView.findViewById(R.id.pause_on_screen_when_not_charging);
        this.pauseOnScreenThresholdText = (TextView) rootView.findViewById(R.id.pause_on_screen_threshold);
        this.dropUntilConnectedEnabled = (CheckBox) rootView.findViewById(R.id.drop_until_connected);
        this.dontSaveUsageDataEnabled = (CheckBox) rootView.findViewById(R.id.dont_save_usage_data);
        // Checking this box unchecks and disables compression; unchecking it only re-enables the
        // compression box and leaves it unchecked.
        this.useOpenvpn232.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                EditOptionsFragment.this.compressEnabled.setChecked(false);
                EditOptionsFragment.this.compressEnabled.setEnabled(false);
            } else {
                EditOptionsFragment.this.compressEnabled.setEnabled(true);
            }
        });
        // Tap mode turns the remote-IP label into a subnet-mask label and enables the MAC, DHCP
        // and VLAN boxes. The router-advertisement boxes are enabled only if IPv6 is also checked.
        // Turning tap off unchecks all of these, which also hides their inputs through their own
        // listeners, so save() will not write them.
        this.useTapDev.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                EditOptionsFragment.this.remoteIpLabel.setText(R.string.subnet_mask);
                EditOptionsFragment.this.setMacAddress.setEnabled(true);
                EditOptionsFragment.this.setDhcpHostName.setEnabled(true);
                EditOptionsFragment.this.setVlanId.setEnabled(true);
                if (EditOptionsFragment.this.useIpv6.isChecked()) {
                    EditOptionsFragment.this.ignoreIpv6RaMessages.setEnabled(true);
                    EditOptionsFragment.this.setIpv6RaMessagesRetries.setEnabled(true);
                    EditOptionsFragment.this.setIpv6RaMessagesTimeout.setEnabled(true);
                }
            } else {
                EditOptionsFragment.this.remoteIpLabel.setText(R.string.remote_ip);
                EditOptionsFragment.this.setMacAddress.setChecked(false);
                EditOptionsFragment.this.setMacAddress.setEnabled(false);
                EditOptionsFragment.this.setDhcpHostName.setChecked(false);
                EditOptionsFragment.this.setDhcpHostName.setEnabled(false);
                EditOptionsFragment.this.setVlanId.setChecked(false);
                EditOptionsFragment.this.setVlanId.setEnabled(false);
                EditOptionsFragment.this.ignoreIpv6RaMessages.setChecked(false);
                EditOptionsFragment.this.ignoreIpv6RaMessages.setEnabled(false);
                EditOptionsFragment.this.setIpv6RaMessagesRetries.setChecked(false);
                EditOptionsFragment.this.setIpv6RaMessagesRetries.setEnabled(false);
                EditOptionsFragment.this.setIpv6RaMessagesTimeout.setChecked(false);
                EditOptionsFragment.this.setIpv6RaMessagesTimeout.setEnabled(false);
            }
        });
        // This follows the show-and-focus pattern used by most boxes below: checking shows the
        // input and focuses it, and unchecking hides it but keeps the typed text.
        this.setMacAddress.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                EditOptionsFragment.this.macAddressGroup.setVisibility(View.VISIBLE);
                EditOptionsFragment.this.macAddressText.requestFocus();
            } else {
                EditOptionsFragment.this.macAddressGroup.setVisibility(View.GONE);
            }
        });
        this.setDhcpHostName.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                EditOptionsFragment.this.dhcpHostNameGroup.setVisibility(View.VISIBLE);
                EditOptionsFragment.this.dhcpHostNameText.requestFocus();
            } else {
                EditOptionsFragment.this.dhcpHostNameGroup.setVisibility(View.GONE);
            }
        });
        this.setVlanId.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                EditOptionsFragment.this.vlanGroup.setVisibility(View.VISIBLE);
                EditOptionsFragment.this.vlanIdText.requestFocus();
            } else {
                EditOptionsFragment.this.vlanGroup.setVisibility(View.GONE);
            }
        });
        this.ifconfigEnabled.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                EditOptionsFragment.this.ifconfigGroup.setVisibility(View.VISIBLE);
                EditOptionsFragment.this.localIpText.requestFocus();
            } else {
                EditOptionsFragment.this.ifconfigGroup.setVisibility(View.GONE);
            }
        });
        // Turning IPv6 off unchecks and disables the static IPv6 box and the three
        // router-advertisement boxes. Turning it on enables the router-advertisement boxes again
        // only when tap is checked.
        this.useIpv6.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                EditOptionsFragment.this.ifconfigIpv6.setEnabled(true);
                if (EditOptionsFragment.this.useTapDev.isChecked()) {
                    EditOptionsFragment.this.ignoreIpv6RaMessages.setEnabled(true);
                    EditOptionsFragment.this.setIpv6RaMessagesRetries.setEnabled(true);
                    EditOptionsFragment.this.setIpv6RaMessagesTimeout.setEnabled(true);
                }
            } else {
                EditOptionsFragment.this.ifconfigIpv6.setEnabled(false);
                EditOptionsFragment.this.ifconfigIpv6.setChecked(false);
                EditOptionsFragment.this.ignoreIpv6RaMessages.setChecked(false);
                EditOptionsFragment.this.ignoreIpv6RaMessages.setEnabled(false);
                EditOptionsFragment.this.setIpv6RaMessagesRetries.setChecked(false);
                EditOptionsFragment.this.setIpv6RaMessagesRetries.setEnabled(false);
                EditOptionsFragment.this.setIpv6RaMessagesTimeout.setChecked(false);
                EditOptionsFragment.this.setIpv6RaMessagesTimeout.setEnabled(false);
            }
        });
        // Ignoring router advertisements excludes setting their retries and timeout, so those two
        // boxes are unchecked and disabled until this box is cleared.
        this.ignoreIpv6RaMessages.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                EditOptionsFragment.this.setIpv6RaMessagesRetries.setChecked(false);
                EditOptionsFragment.this.setIpv6RaMessagesRetries.setEnabled(false);
                EditOptionsFragment.this.setIpv6RaMessagesTimeout.setChecked(false);
                EditOptionsFragment.this.setIpv6RaMessagesTimeout.setEnabled(false);
            } else {
                EditOptionsFragment.this.setIpv6RaMessagesRetries.setEnabled(true);
                EditOptionsFragment.this.setIpv6RaMessagesTimeout.setEnabled(true);
            }
        });
        this.setIpv6RaMessagesRetries.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                EditOptionsFragment.this.ipv6RaMessagesRetriesText.setVisibility(View.VISIBLE);
                EditOptionsFragment.this.ipv6RaMessagesRetriesText.requestFocus();
            } else {
                EditOptionsFragment.this.ipv6RaMessagesRetriesText.setVisibility(View.GONE);
            }
        });
        this.setIpv6RaMessagesTimeout.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                EditOptionsFragment.this.ipv6RaMessagesTimeoutText.setVisibility(View.VISIBLE);
                EditOptionsFragment.this.ipv6RaMessagesTimeoutText.requestFocus();
            } else {
                EditOptionsFragment.this.ipv6RaMessagesTimeoutText.setVisibility(View.GONE);
            }
        });
        this.ifconfigIpv6.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                EditOptionsFragment.this.ipv6Group.setVisibility(View.VISIBLE);
                EditOptionsFragment.this.ipv6Address.requestFocus();
            } else {
                EditOptionsFragment.this.ipv6Group.setVisibility(View.GONE);
            }
        });
        this.dnsEnabled.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                EditOptionsFragment.this.dnsGroup.setVisibility(View.VISIBLE);
                EditOptionsFragment.this.dns1Text.requestFocus();
            } else {
                EditOptionsFragment.this.dnsGroup.setVisibility(View.GONE);
            }
        });
        this.domainEnabled.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                EditOptionsFragment.this.domainText.setVisibility(View.VISIBLE);
                EditOptionsFragment.this.domainText.requestFocus();
            } else {
                EditOptionsFragment.this.domainText.setVisibility(View.GONE);
            }
        });
        // Compression and LZO exclude each other: checking one unchecks the other. That second
        // listener then runs with false and only hides its spinner, so the two listeners do not
        // loop.
        this.compressEnabled.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                EditOptionsFragment.this.compressSpinner.setVisibility(View.VISIBLE);
                EditOptionsFragment.this.lzoEnabled.setChecked(false);
            } else {
                EditOptionsFragment.this.compressSpinner.setVisibility(View.GONE);
            }
        });
        this.lzoEnabled.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                EditOptionsFragment.this.lzoSpinner.setVisibility(View.VISIBLE);
                EditOptionsFragment.this.compressEnabled.setChecked(false);
            } else {
                EditOptionsFragment.this.lzoSpinner.setVisibility(View.GONE);
            }
        });
        // Keepalive excludes all three ping boxes and disables them while it is checked;
        // unchecking keepalive re-enables the ping boxes but leaves them unchecked.
        this.keepaliveEnabled.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                EditOptionsFragment.this.keepaliveGroup.setVisibility(View.VISIBLE);
                EditOptionsFragment.this.keepalivePingText.requestFocus();
                EditOptionsFragment.this.pingEnabled.setChecked(false);
                EditOptionsFragment.this.pingEnabled.setEnabled(false);
                EditOptionsFragment.this.pingRestartEnabled.setChecked(false);
                EditOptionsFragment.this.pingRestartEnabled.setEnabled(false);
                EditOptionsFragment.this.pingExitEnabled.setChecked(false);
                EditOptionsFragment.this.pingExitEnabled.setEnabled(false);
            } else {
                EditOptionsFragment.this.keepaliveGroup.setVisibility(View.GONE);
                EditOptionsFragment.this.pingEnabled.setEnabled(true);
                EditOptionsFragment.this.pingRestartEnabled.setEnabled(true);
                EditOptionsFragment.this.pingExitEnabled.setEnabled(true);
            }
        });
        // Unchecking ping re-enables keepalive only when ping-restart and ping-exit are also
        // unchecked. For example, with ping and ping-restart checked, unchecking ping leaves
        // keepalive disabled until ping-restart is unchecked too.
        this.pingEnabled.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                EditOptionsFragment.this.pingText.setVisibility(View.VISIBLE);
                EditOptionsFragment.this.pingText.requestFocus();
                EditOptionsFragment.this.keepaliveEnabled.setChecked(false);
                EditOptionsFragment.this.keepaliveEnabled.setEnabled(false);
            } else {
                EditOptionsFragment.this.pingText.setVisibility(View.GONE);
                if (!EditOptionsFragment.this.pingRestartEnabled.isChecked() && !EditOptionsFragment.this.pingExitEnabled.isChecked()) {
                    EditOptionsFragment.this.keepaliveEnabled.setEnabled(true);
                }
            }
        });
        // Ping-restart and ping-exit exclude each other. Unchecking ping-restart re-enables
        // ping-exit, and it re-enables keepalive only if ping is unchecked; the ping-exit listener
        // below mirrors this.
        this.pingRestartEnabled.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                EditOptionsFragment.this.pingRestartText.setVisibility(View.VISIBLE);
                EditOptionsFragment.this.pingRestartText.requestFocus();
                EditOptionsFragment.this.keepaliveEnabled.setChecked(false);
                EditOptionsFragment.this.keepaliveEnabled.setEnabled(false);
                EditOptionsFragment.this.pingExitEnabled.setChecked(false);
                EditOptionsFragment.this.pingExitEnabled.setEnabled(false);
            } else {
                EditOptionsFragment.this.pingRestartText.setVisibility(View.GONE);
                if (!EditOptionsFragment.this.pingEnabled.isChecked()) {
                    EditOptionsFragment.this.keepaliveEnabled.setEnabled(true);
                }
                EditOptionsFragment.this.pingExitEnabled.setEnabled(true);
            }
        });
        this.pingExitEnabled.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                EditOptionsFragment.this.pingExitText.setVisibility(View.VISIBLE);
                EditOptionsFragment.this.pingExitText.requestFocus();
                EditOptionsFragment.this.keepaliveEnabled.setChecked(false);
                EditOptionsFragment.this.keepaliveEnabled.setEnabled(false);
                EditOptionsFragment.this.pingRestartEnabled.setChecked(false);
                EditOptionsFragment.this.pingRestartEnabled.setEnabled(false);
            } else {
                EditOptionsFragment.this.pingExitText.setVisibility(View.GONE);
                if (!EditOptionsFragment.this.pingEnabled.isChecked()) {
                    EditOptionsFragment.this.keepaliveEnabled.setEnabled(true);
                }
                EditOptionsFragment.this.pingRestartEnabled.setEnabled(true);
            }
        });
        this.shaperEnabled.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                EditOptionsFragment.this.shaperText.setVisibility(View.VISIBLE);
                EditOptionsFragment.this.shaperText.requestFocus();
            } else {
                EditOptionsFragment.this.shaperText.setVisibility(View.GONE);
            }
        });
        // Putting "0" into an empty threshold gives save() a number to parse. The warning dialog
        // appears each time the box becomes checked.
        this.pauseOnScreenOffEnabled.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                if (EditOptionsFragment.this.pauseOnScreenThresholdText.getText().toString().isEmpty()) {
                    EditOptionsFragment.this.pauseOnScreenThresholdText.setText("0");
                }
                EditOptionsFragment.this.pauseOnScreenOffGroup.setVisibility(View.VISIBLE);
                MessageDialog dialog = MessageDialog.newInstance(
                        getString(R.string.warning),
                        getString(R.string.pause_warning));
                dialog.show(getFragmentManager(), "MessageDialogFragment");
            } else {
                EditOptionsFragment.this.pauseOnScreenOffGroup.setVisibility(View.GONE);
            }
        });
        // Usage data for this profile is deleted as soon as the user confirms, before any save.
        // Cancelling unchecks the box, and if deletion fails the error is ignored and the box
        // stays checked.
        // A flag already saved is only shown by load(), with no new confirmation.
        this.dontSaveUsageDataEnabled.setOnCheckedChangeListener((compoundButton, b) -> {
            // Confirmation is asked only when the profile does not already carry key 1033, and
            // unchecking the box asks nothing.
            if (b && !this.options.contains(1033)) {
                MessageDialog dialog = MessageDialog.newConfirmInstance(
                        getString(R.string.confirm), getString(R.string.dont_save_usage_data_confirm), result -> {
                            // On cancel, setChecked(false) runs this listener again with b false,
                            // which matches neither branch and does nothing.
                            if (result.isConfirmed()) {
                                try {
                                    StatsLogger conn = new StatsLogger(EditOptionsFragment.this.getActivity());
                                    conn.open();
                                    conn.clearUsageData(EditOptionsFragment.this.options.getId());
                                    conn.close();
                                } catch (Exception ignored) {
                                }
                            } else {
                                EditOptionsFragment.this.dontSaveUsageDataEnabled.setChecked(false);
                            }
                        });
                dialog.show(getFragmentManager(), "MDF");
            }
        });
        // Both adapters must exist before load() runs below, because load() calls getPosition on
        // them.
        this.compressAdapter = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_spinner_item, OvpnProfile.COMPRESS_MODES);
        this.compressAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.compressSpinner.setAdapter(this.compressAdapter);
        this.lzoAdapter = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_spinner_item, OvpnProfile.COMP_LZO_MODES);
        this.lzoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.lzoSpinner.setAdapter(this.lzoAdapter);
        // Only while no profile is held (a fresh create, or a restore after the process was
        // killed) are the profile fetched and the fields filled by load(). With
        // retained instance the fragment object, and so options, survives a configuration change,
        // and the recreated views restore their own checked states and text, so loading again
        // would overwrite what the user was editing.
        if (this.options == null) {
            // The cast requires the host activity to be an EditActivity; the object it returns is
            // kept and edited in place.
            this.options = ((EditActivity) getActivity()).getProfile();
            // Gives the prefix field its starting value of "64"; load() replaces it only when an
            // IPv6 address is stored.
            this.ipv6Bits.setText("64");
            this.load();
        }
        return rootView;
    }
}
