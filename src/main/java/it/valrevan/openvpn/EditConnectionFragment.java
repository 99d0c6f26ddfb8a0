/*
 * Presents a dialog for editing one VPN connection entry: the remote host and port, the protocol,
 * MTU and fragment options, connect retries, port knocking, packet scrambling, and an optional
 * HTTP, SOCKS or obfsproxy proxy. The entry is a store of values under numeric keys, and each
 * optional setting pairs a check box (which decides whether the key is written) with a field
 * (which holds the value). onCreateView binds the widgets, registers the listeners that show, hide
 * and enable parts of the form, sets the spinner adapters, and then calls loadConfig to copy the
 * entry into the widgets. The knock sequence and the HTTP header list are edited in separate
 * activities as working copies, which come back through onActivityResult. Pressing OK runs
 * saveConfig, which calls validate and writes into the same entry object; only on success does it
 * notify the callback and dismiss the dialog.
 */
package it.valrevan.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import it.valrevan.common.dialog.CommonDialog;
import it.valrevan.common.dialog.Callback;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog fragment bound to a single connection entry, which it changes in place when the user
 * confirms.
 */
public class EditConnectionFragment extends CommonDialog<EditConnectionFragment>
{

    /**
     * The entry being edited. saveConfig writes into this same object, so after the callback fires
     * the caller reads the result through getConnection.
     */
    private OvpnProfile.ConnectionEntry connection;
    /**
     * Working copy of the port knocking sequence string. onActivityResult replaces it, and
     * saveConfig stores it under key 1041 only when port knocking is checked.
     */
    private String portKnockingSequence;
    /**
     * Working copy of the custom HTTP headers. While it is null, nothing has been copied from the
     * entry yet, and onCreateView uses that as its trigger to take the copy.
     */
    private ArrayList<VpnProfile.HttpHeader> httpHeaders;

    /**
     * Input widgets are all null until onCreateView binds them, so loadConfig, validate and
     * saveConfig may run only after the view exists.
     */
    private TextView remoteEdit;
    private RadioGroup protoGroup;
    private TextView portEdit;
    /**
     * For each check box and field pair below, the box decides whether saveConfig writes the key,
     * and a listener shows or hides the field when the box changes.
     */
    private CheckBox localPortCheck;
    private TextView localPortEdit;
    private CheckBox mtuDiscoveryCheck;
    private Spinner mtuDiscoverySpinner;
    private CheckBox tunMtuCheck;
    private TextView tunMtuEdit;
    private CheckBox tunMtuExtraCheck;
    private TextView tunMtuExtraEdit;
    private CheckBox linkMtuCheck;
    private TextView linkMtuEdit;
    private CheckBox mssfixCheck;
    private TextView mssfixEdit;
    private CheckBox explicitExitNotifyCheck;
    private TextView explicitExitNotifyEdit;
    private CheckBox floatCheck;
    private CheckBox fragmentCheck;
    private TextView fragmentEdit;
    private CheckBox connectRetryMaxCheck;
    private TextView connectRetryMaxEdit;
    private CheckBox connectRetryCheck;
    private TextView connectRetryEdit;
    private CheckBox connectTimeoutCheck;
    private TextView connectTimeoutEdit;
    private CheckBox portKnockingCheck;
    private TextView portKnockingEdit;
    private CheckBox scrambleCheck;
    private RadioGroup scrambleModeGroup;
    private TextView scramblePasswordEdit;
    private RadioGroup proxyTypeGroup;
    private TextView httpProxyAddressEdit;
    private TextView httpProxyPortEdit;
    private CheckBox httpRetryCheck;
    private CheckBox httpAuthCheck;
    private TextView httpUserEdit;
    private TextView httpPasswordEdit;
    private Spinner httpAuthModeSpinner;
    private CheckBox httpVersionCheck;
    private TextView httpVersionEdit;
    private CheckBox httpHeadersCheck;
    private TextView httpHeadersEdit;
    private TextView socksAddressEdit;
    private TextView socksPortEdit;
    private CheckBox socksRetryCheck;
    private CheckBox socksAuthCheck;
    private TextView socksUserEdit;
    private TextView socksPasswordEdit;
    private TextView obfsproxySecretEdit;

    /**
     * Container views that the listeners show or hide as a whole, depending on the protocol, the
     * scramble switch and the proxy type.
     */
    private View tcpGroup;
    private View udpGroup;
    private View scrambleGroup;
    private View httpGroup;
    private View httpAuthGroup;
    private View socksGroup;
    private View socksAuthGroup;
    private View obfsproxyGroup;

    /**
     * Adapters over fixed string arrays. The spinner's selected string is what saveConfig stores,
     * and loadConfig finds the position again by looking up that same string.
     */
    private ArrayAdapter<String> mtuDiscoveryAdapter;
    private ArrayAdapter<String> httpAuthModeAdapter;

    /**
     * Creates the dialog for an existing entry. Because the fragment keeps a reference to the
     * entry rather than a copy, any edits the user confirms show up in the caller's object.
     */
    public static EditConnectionFragment newInstance(OvpnProfile.ConnectionEntry connection,
                                                     Callback<EditConnectionFragment> callback)
    {
        EditConnectionFragment fragment = new EditConnectionFragment();
        fragment.setConnection(connection);
        fragment.setCallback(callback);
        return fragment;
    }

    /**
     * Shows the header working copy one header per line, with no trailing newline; an empty list
     * gives an empty text. It also clears any error that validate left on the field.
     */
    private void refreshHttpHeaders()
    {
        StringBuilder sb = new StringBuilder();
        if (!httpHeaders.isEmpty())
        {
            sb.append(httpHeaders.get(0).toString());
            for (int i = 1; i < httpHeaders.size(); i++)
                sb.append("\n").append(httpHeaders.get(i).toString());
        }
        httpHeadersEdit.setText(sb.toString());
        httpHeadersEdit.setError(null);
    }

    /**
     * Treats any of the three UDP buttons as UDP. Every other state, including no button checked,
     * counts as TCP in validate and saveConfig.
     */
    private boolean isUdpProtocol()
    {
        return protoGroup.getCheckedRadioButtonId() == R.id.proto_udp ||
                protoGroup.getCheckedRadioButtonId() == R.id.proto_udp4 ||
                protoGroup.getCheckedRadioButtonId() == R.id.proto_udp6;
    }

    /**
     * Must be called before the view is created; if no entry was set, onCreateView creates an
     * empty one.
     */
    public void setConnection(OvpnProfile.ConnectionEntry connection)
    {
        this.connection = connection;
    }

    /**
     * Returns the same instance that was passed in, with saveConfig's changes applied.
     */
    public OvpnProfile.ConnectionEntry getConnection()
    {
        return connection;
    }

    /**
     * Parses the working sequence with EditPortKnockingListActivity.parseSequence and lists one
     * knock per line. The display therefore follows the working copy, not what is stored in the
     * entry.
     */
    public void refreshPortKnocking()
    {
        StringBuilder sb = new StringBuilder();
        List<EditPortKnockingListActivity.PortKnock> knocks = EditPortKnockingListActivity.parseSequence(portKnockingSequence);
        if (!knocks.isEmpty())
        {
            sb.append(knocks.get(0).toString());
            for (int i = 1; i < knocks.size(); i++)
                sb.append("\n").append(knocks.get(i).toString());
        }
        portKnockingEdit.setText(sb.toString());
        portKnockingEdit.setError(null);
    }

    /**
     * Copies the entry into the widgets. It runs after the listeners are registered, so each check
     * or radio change here also updates visibility; a box that does not change state fires no
     * listener and keeps the visibility set in the layout.
     */
    public void loadConfig()
    {
        remoteEdit.setText(connection.getString(1));
        // When no port is stored, the field starts at 1194.
        if (connection.contains(3))
            portEdit.setText(connection.getString(3));
        else
            portEdit.setText("1194");
        // Maps the stored protocol string to a button. Any string not listed here selects plain
        // UDP, and saveConfig later writes it back as "udp".
        switch (connection.getString(2))
        {
            case "udp4":
                protoGroup.check(R.id.proto_udp4);
                break;
            case "udp6":
                protoGroup.check(R.id.proto_udp6);
                break;
            case "tcp-client":
                protoGroup.check(R.id.proto_tcp);
                break;
            case "tcp4-client":
                protoGroup.check(R.id.proto_tcp4);
                break;
            case "tcp6-client":
                protoGroup.check(R.id.proto_tcp6);
                break;
            default:
                protoGroup.check(R.id.proto_udp);
                break;
        }
        // The local port text is loaded even when the box is unchecked, so ticking the box brings
        // back any stored value.
        localPortCheck.setChecked(connection.contains(55));
        localPortEdit.setText(connection.getString(55));

        mtuDiscoveryCheck.setChecked(connection.contains(65));
        // The spinner position is set only when the key is present; otherwise it keeps the
        // adapter's default position.
        if (mtuDiscoveryCheck.isChecked())
            mtuDiscoverySpinner.setSelection(mtuDiscoveryAdapter.getPosition(
                    connection.getString(65)));

        // When the key is absent, a starting value such as 1500 is placed in the field so that
        // ticking the box shows a value; while the box stays unchecked, that value is never saved.
        tunMtuCheck.setChecked(connection.contains(20));
        if (tunMtuCheck.isChecked())
            tunMtuEdit.setText(connection.getString(20));
        else
            tunMtuEdit.setText("1500");

        // Unlike tun-mtu and mssfix, these two fields get no starting value when their key is
        // absent.
        tunMtuExtraCheck.setChecked(connection.contains(64));
        tunMtuExtraEdit.setText(connection.getString(64));

        linkMtuCheck.setChecked(connection.contains(66));
        linkMtuEdit.setText(connection.getString(66));

        mssfixCheck.setChecked(connection.contains(22));
        if (mssfixCheck.isChecked())
            mssfixEdit.setText(connection.getString(22));
        else
            mssfixEdit.setText("1450");

        explicitExitNotifyCheck.setChecked(connection.contains(67));
        if (explicitExitNotifyCheck.isChecked())
            explicitExitNotifyEdit.setText(connection.getString(67));
        else
            explicitExitNotifyEdit.setText("1");

        // Float is only tested for presence; saveConfig writes it with clearValue, so it acts as a
        // flag with no text.
        floatCheck.setChecked(connection.contains(68));

        fragmentCheck.setChecked(connection.contains(21));
        if (fragmentCheck.isChecked())
            fragmentEdit.setText(connection.getString(21));
        else
            fragmentEdit.setText("1300");

        connectRetryMaxCheck.setChecked(connection.contains(4));
        connectRetryMaxEdit.setText(connection.getString(4));

        connectRetryCheck.setChecked(connection.contains(5));
        if (connectRetryCheck.isChecked())
            connectRetryEdit.setText(connection.getString(5));
        else
            connectRetryEdit.setText("5");

        connectTimeoutCheck.setChecked(connection.contains(6));
        if (connectTimeoutCheck.isChecked())
            connectTimeoutEdit.setText(connection.getString(6));
        else
            connectTimeoutEdit.setText("10");

        // Only the box comes from the entry here; the displayed sequence comes from the working
        // copy in refreshPortKnocking at the end of this method.
        if (connection.contains(1041))
            portKnockingCheck.setChecked(true);
        else
            portKnockingCheck.setChecked(false);

        scrambleCheck.setChecked(connection.contains(85));
        if (scrambleCheck.isChecked())
        {
            switch (connection.getString(85))
            {
                case "obfuscate":
                    scrambleModeGroup.check(R.id.scramble_mode_obfuscate);
                    scramblePasswordEdit.setText(connection.getString(86));
                    break;
                case "xorptrpos":
                    scrambleModeGroup.check(R.id.scramble_mode_xorptrpos);
                    break;
                case "reverse":
                    scrambleModeGroup.check(R.id.scramble_mode_reverse);
                    break;
                default:
                    scrambleModeGroup.check(R.id.scramble_mode_xormask);
                    scramblePasswordEdit.setText(connection.getString(86));
                    break;
            }
        }
        else
            scrambleModeGroup.check(R.id.scramble_mode_xormask);

        // Proxy keys are tested in a fixed order, HTTP first, then SOCKS, then the three obfsproxy
        // kinds. If an entry held keys for more than one kind, only the first match would show.
        if (connection.contains(7))
        {
            proxyTypeGroup.check(R.id.http);
            httpProxyAddressEdit.setText(connection.getString(7));
            httpProxyPortEdit.setText(connection.getString(8));
            httpRetryCheck.setChecked(connection.contains(9));
            httpAuthCheck.setChecked(connection.contains(10));
            httpUserEdit.setText(connection.getString(10));
            httpPasswordEdit.setText(connection.getString(11));
            // The auth-mode spinner is positioned only when authentication is on; the user and
            // password text load either way.
            if (httpAuthCheck.isChecked())
                httpAuthModeSpinner.setSelection(httpAuthModeAdapter.getPosition(
                        connection.getString(79)));
            httpVersionCheck.setChecked(connection.contains(12));
            httpVersionEdit.setText(connection.getString(12));
            // The headers box follows the working copy, so a non-empty list taken in onCreateView
            // ticks it.
            httpHeadersCheck.setChecked(!httpHeaders.isEmpty());
        }
        else if (connection.contains(14))
        {
            proxyTypeGroup.check(R.id.socks);
            socksAddressEdit.setText(connection.getString(14));
            socksPortEdit.setText(connection.getString(15));
            socksRetryCheck.setChecked(connection.contains(16));
            socksAuthCheck.setChecked(connection.contains(17));
            socksUserEdit.setText(connection.getString(17));
            socksPasswordEdit.setText(connection.getString(18));
        }
        else if (connection.contains(75))
        {
            proxyTypeGroup.check(R.id.obfsproxy_obfs2_legacy);
            // Both obfs2 kinds share the secret under key 76, while obfs3 below loads no secret.
            obfsproxySecretEdit.setText(connection.getString(76));
        }
        else if (connection.contains(80))
        {
            proxyTypeGroup.check(R.id.obfsproxy_obfs2_new);
            obfsproxySecretEdit.setText(connection.getString(76));
        }
        else if (connection.contains(90))
            proxyTypeGroup.check(R.id.obfsproxy_obfs3);
        else
            proxyTypeGroup.check(R.id.none);

        // Done last so that the text fields reflect the working copies whatever the entry held.
        refreshPortKnocking();
        refreshHttpHeaders();
    }

    /**
     * Checks every relevant field, sets an error on each failing one and returns false if any
     * failed. The ok flag is still true only before the first failure, so focus moves to the first
     * failing field and later failures just get their error.
     */
    public boolean validate()
    {
        int p;
        boolean ok = true;

        // The remote host is always required; blank or whitespace-only text fails.
        if (remoteEdit.getText().toString().trim().isEmpty())
        {
            remoteEdit.setError(getResources().getString(R.string.error_mandatory_field));
            remoteEdit.requestFocus();
            ok = false;
        }

        // p is reset to 0 before parsing, so text that does not parse also fails the range test.
        // For example, "abc" leaves 0 and "70000" parses but exceeds 65535; both set the 1 to
        // 65535 error.
        p = 0;
        try
        {
            p = Integer.parseInt(portEdit.getText().toString().trim());
        }
        catch (Exception e)
        {
        }
        if (p < 1 || p > 65535)
        {
            portEdit.setError(getResources().getString(R.string.error_out_of_range_field,
                    1, 65535));
            if (ok)
                portEdit.requestFocus();
            ok = false;
        }

        // The local port is checked only when its box is ticked, and must fall between 1024 and
        // 65535. For example, 80 fails the range test.
        if (localPortCheck.isChecked())
        {
            p = 0;
            try
            {
                p = Integer.parseInt(localPortEdit.getText().toString().trim());
            }
            catch (Exception e)
            {
            }
            if (p < 1024 || p > 65535)
            {
                localPortEdit.setError(getResources().getString(R.string.error_out_of_range_field,
                        1024, 65535));
                if (ok)
                    localPortEdit.requestFocus();
                ok = false;
            }
        }

        // From here, a ticked option with blank text is an error; the content is not parsed, so
        // any non-blank text passes.
        if (tunMtuCheck.isChecked() && tunMtuEdit.getText().toString().trim().isEmpty())
        {
            tunMtuEdit.setError(getResources().getString(R.string.error_mandatory_field));
            if (ok)
                tunMtuEdit.requestFocus();
            ok = false;
        }

        if (tunMtuExtraCheck.isChecked() && tunMtuExtraEdit.getText().toString().trim().isEmpty())
        {
            tunMtuExtraEdit.setError(getResources().getString(R.string.error_mandatory_field));
            if (ok)
                tunMtuExtraEdit.requestFocus();
            ok = false;
        }

        if (linkMtuCheck.isChecked() && linkMtuEdit.getText().toString().trim().isEmpty())
        {
            linkMtuEdit.setError(getResources().getString(R.string.error_mandatory_field));
            if (ok)
                linkMtuEdit.requestFocus();
            ok = false;
        }

        if (mssfixCheck.isChecked() && mssfixEdit.getText().toString().trim().isEmpty())
        {
            mssfixEdit.setError(getResources().getString(R.string.error_mandatory_field));
            if (ok)
                mssfixEdit.requestFocus();
            ok = false;
        }

        // Only the option group for the chosen protocol is checked. Fields in the hidden group are
        // ignored here, just as saveConfig ignores them.
        if (isUdpProtocol())
        {
            if (explicitExitNotifyCheck.isChecked() && explicitExitNotifyEdit.getText().toString().trim().isEmpty())
            {
                explicitExitNotifyEdit.setError(getResources().getString(R.string.error_mandatory_field));
                if (ok)
                    explicitExitNotifyEdit.requestFocus();
                ok = false;
            }

            if (fragmentCheck.isChecked() && fragmentEdit.getText().toString().trim().isEmpty())
            {
                fragmentEdit.setError(getResources().getString(R.string.error_mandatory_field));
                if (ok)
                    fragmentEdit.requestFocus();
                ok = false;
            }
        }
        else
        {
            if (connectRetryMaxCheck.isChecked() && connectRetryMaxEdit.getText().toString().trim().isEmpty())
            {
                connectRetryMaxEdit.setError(getResources().getString(R.string.error_mandatory_field));
                if (ok)
                    connectRetryMaxEdit.requestFocus();
                ok = false;
            }

            if (connectRetryCheck.isChecked() && connectRetryEdit.getText().toString().trim().isEmpty())
            {
                connectRetryEdit.setError(getResources().getString(R.string.error_mandatory_field));
                if (ok)
                    connectRetryEdit.requestFocus();
                ok = false;
            }

            if (connectTimeoutCheck.isChecked() && connectTimeoutEdit.getText().toString().trim().isEmpty())
            {
                connectTimeoutEdit.setError(getResources().getString(R.string.error_mandatory_field));
                if (ok)
                    connectTimeoutEdit.requestFocus();
                ok = false;
            }
        }

        // Tests the displayed text, which is empty when the working sequence parses to no knocks.
        // This text is not trimmed.
        if (portKnockingCheck.isChecked() && portKnockingEdit.getText().toString().isEmpty())
        {
            portKnockingEdit.setError(getResources().getString(R.string.error_mandatory_field));
            if (ok)
                portKnockingEdit.requestFocus();
            ok = false;
        }

        if (scrambleCheck.isChecked() && scramblePasswordEdit.getVisibility() == View.VISIBLE &&
                scramblePasswordEdit.getText().toString().isEmpty())
        {
            scramblePasswordEdit.setError(getResources().getString(R.string.error_mandatory_field));
            if (ok)
                scramblePasswordEdit.requestFocus();
            ok = false;
        }

        // Only the selected proxy type is checked; obfsproxy kinds need no input here, because an
        // empty secret is just not saved.
        if (proxyTypeGroup.getCheckedRadioButtonId() == R.id.http)
        {
            if (httpProxyAddressEdit.getText().toString().trim().isEmpty())
            {
                httpProxyAddressEdit.setError(getResources().getString(R.string.error_mandatory_field));
                if (ok)
                    httpProxyAddressEdit.requestFocus();
                ok = false;
            }
            if (httpProxyPortEdit.getText().toString().trim().isEmpty())
            {
                httpProxyPortEdit.setError(getResources().getString(R.string.error_mandatory_field));
                if (ok)
                    httpProxyPortEdit.requestFocus();
                ok = false;
            }
            if (httpAuthCheck.isChecked() && httpUserEdit.getText().toString().trim().isEmpty())
            {
                httpUserEdit.setError(getResources().getString(R.string.error_mandatory_field));
                if (ok)
                    httpUserEdit.requestFocus();
                ok = false;
            }
            if (httpVersionCheck.isChecked() && httpVersionEdit.getText().toString().trim().isEmpty())
            {
                httpVersionEdit.setError(getResources().getString(R.string.error_mandatory_field));
                if (ok)
                    httpVersionEdit.requestFocus();
                ok = false;
            }
            // This test reads the header list rather than the text. No focus is requested, because
            // this field opens the header editor when clicked.
            if (httpHeadersCheck.isChecked() && httpHeaders.isEmpty())
            {
                httpHeadersEdit.setError(getResources().getString(R.string.error_mandatory_field));
                ok = false;
            }
        }
        else if (proxyTypeGroup.getCheckedRadioButtonId() == R.id.socks)
        {
            if (socksAddressEdit.getText().toString().trim().isEmpty())
            {
                socksAddressEdit.setError(getResources().getString(R.string.error_mandatory_field));
                if (ok)
                    socksAddressEdit.requestFocus();
                ok = false;
            }
            if (socksPortEdit.getText().toString().trim().isEmpty())
            {
                socksPortEdit.setError(getResources().getString(R.string.error_mandatory_field));
                if (ok)
                    socksPortEdit.requestFocus();
                ok = false;
            }
            if (socksAuthCheck.isChecked() && socksUserEdit.getText().toString().trim().isEmpty())
            {
                socksUserEdit.setError(getResources().getString(R.string.error_mandatory_field));
                if (ok)
                    socksUserEdit.requestFocus();
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Validates first and changes nothing if validation fails. On success it rewrites every key
     * this dialog manages: each one is removed, then written again only if its option is selected,
     * so unticking an option deletes its key.
     */
    public boolean saveConfig()
    {
        String s;
        if (validate())
        {
            // Remote and port are always present, so they are overwritten directly with no
            // removal.
            connection.putText(1, remoteEdit.getText());
            connection.putText(3, portEdit.getText());
            // Clears all protocol, MTU, retry, knocking and scramble keys before the selective
            // writes below. Without this step, options the user unticked, or options that belong
            // to the other protocol, would keep their old values.
            connection.remove(2);
            connection.remove(55);
            connection.remove(65);
            connection.remove(20);
            connection.remove(64);
            connection.remove(66);
            connection.remove(67);
            connection.remove(21);
            connection.remove(68);
            connection.remove(22);
            connection.remove(4);
            connection.remove(5);
            connection.remove(6);
            connection.remove(1041);
            connection.remove(85);
            connection.remove(86);

            if (localPortCheck.isChecked())
                connection.putText(55, localPortEdit.getText());
            // Stores the spinner's selected string itself, which loadConfig later looks up with
            // getPosition.
            if (mtuDiscoveryCheck.isChecked())
                connection.putString(65, (String) mtuDiscoverySpinner.getSelectedItem());
            if (tunMtuCheck.isChecked())
                connection.putText(20, tunMtuEdit.getText());
            if (tunMtuExtraCheck.isChecked())
                connection.putText(64, tunMtuExtraEdit.getText());
            if (linkMtuCheck.isChecked())
                connection.putText(66, linkMtuEdit.getText());
            if (mssfixCheck.isChecked())
                connection.putText(22, mssfixEdit.getText());

            // The protocol string is rebuilt from the button. Only the options for that protocol
            // are written, so for example a fragment value is dropped when the user switches to
            // TCP.
            if (isUdpProtocol())
            {
                if (protoGroup.getCheckedRadioButtonId() == R.id.proto_udp4)
                    connection.putString(2, "udp4");
                else if (protoGroup.getCheckedRadioButtonId() == R.id.proto_udp6)
                    connection.putString(2, "udp6");
                else
                    connection.putString(2, "udp");
                if (explicitExitNotifyCheck.isChecked())
                    connection.putText(67, explicitExitNotifyEdit.getText());
                // Written as a flag with clearValue; loadConfig only tests this key for presence.
                if (floatCheck.isChecked())
                    connection.clearValue(68);
                if (fragmentCheck.isChecked())
                    connection.putText(21, fragmentEdit.getText());
            }
            else
            {
                if (protoGroup.getCheckedRadioButtonId() == R.id.proto_tcp4)
                    connection.putString(2, "tcp4-client");
                else if (protoGroup.getCheckedRadioButtonId() == R.id.proto_tcp6)
                    connection.putString(2, "tcp6-client");
                else
                    connection.putString(2, "tcp-client");
                if (connectRetryMaxCheck.isChecked())
                    connection.putText(4, connectRetryMaxEdit.getText());
                if (connectRetryCheck.isChecked())
                    connection.putText(5, connectRetryEdit.getText());
                if (connectTimeoutCheck.isChecked())
                    connection.putText(6, connectTimeoutEdit.getText());
            }

            // Stores the working sequence as it stands, which may differ from the text shown only
            // in format.
            if (portKnockingCheck.isChecked())
                connection.putString(1041, portKnockingSequence);

            if (scrambleCheck.isChecked())
            {
                switch (scrambleModeGroup.getCheckedRadioButtonId())
                {
                    case R.id.scramble_mode_xormask:
                        connection.putString(85, "xormask");
                        connection.putText(86, scramblePasswordEdit.getText());
                        break;
                    case R.id.scramble_mode_xorptrpos:
                        connection.putString(85, "xorptrpos");
                        break;
                    case R.id.scramble_mode_reverse:
                        connection.putString(85, "reverse");
                        break;
                    case R.id.scramble_mode_obfuscate:
                        connection.putString(85, "obfuscate");
                        connection.putText(86, scramblePasswordEdit.getText());
                        break;
                }
            }

            // All proxy keys and the header list are cleared before one proxy kind is written
            // back. This keeps at most one kind present, which loadConfig relies on when it tests
            // the keys in order.
            connection.remove(7);
            connection.remove(8);
            connection.remove(9);
            connection.remove(10);
            connection.remove(11);
            connection.remove(79);
            connection.remove(12);
            connection.remove(14);
            connection.remove(15);
            connection.remove(16);
            connection.remove(17);
            connection.remove(18);
            connection.remove(75);
            connection.remove(80);
            connection.remove(76);
            connection.remove(90);
            connection.getHeaders().clear();
            if (proxyTypeGroup.getCheckedRadioButtonId() == R.id.http)
            {
                connection.putText(7, httpProxyAddressEdit.getText());
                connection.putText(8, httpProxyPortEdit.getText());
                // The retry option is stored as a flag, like float.
                if (httpRetryCheck.isChecked())
                    connection.clearValue(9);
                // User, password and auth mode are written together only when authentication is
                // ticked; otherwise all three stay removed.
                if (httpAuthCheck.isChecked())
                {
                    connection.putText(10, httpUserEdit.getText());
                    connection.putText(11, httpPasswordEdit.getText());
                    connection.putString(79, (String) httpAuthModeSpinner.getSelectedItem());
                }
                if (httpVersionCheck.isChecked())
                    connection.putText(12, httpVersionEdit.getText());
                // Hands the working list to the entry only when the box is ticked; otherwise the
                // entry keeps the list emptied above.
                if (httpHeadersCheck.isChecked())
                    connection.setHeaders(httpHeaders);
            }
            else if (proxyTypeGroup.getCheckedRadioButtonId() == R.id.socks)
            {
                connection.putText(14, socksAddressEdit.getText());
                connection.putText(15, socksPortEdit.getText());
                if (socksRetryCheck.isChecked())
                    connection.clearValue(16);
                if (socksAuthCheck.isChecked())
                {
                    connection.putText(17, socksUserEdit.getText());
                    connection.putText(18, socksPasswordEdit.getText());
                }
            }
            else if (proxyTypeGroup.getCheckedRadioButtonId() == R.id.obfsproxy_obfs2_legacy)
            {
                // The flag key marks the legacy obfs2 kind. The secret is trimmed and stored only
                // when non-empty, so a blank field leaves key 76 absent.
                connection.clearValue(75);
                s = obfsproxySecretEdit.getText().toString().trim();
                if (!s.isEmpty())
                    connection.putString(76, s);
            }
            else if (proxyTypeGroup.getCheckedRadioButtonId() == R.id.obfsproxy_obfs2_new)
            {
                // Same as the legacy branch, but with the flag key for the newer obfs2 kind.
                connection.clearValue(80);
                s = obfsproxySecretEdit.getText().toString().trim();
                if (!s.isEmpty())
                    connection.putString(76, s);
            }
            else if (proxyTypeGroup.getCheckedRadioButtonId() == R.id.obfsproxy_obfs3)
                connection.clearValue(90);
            // True tells the OK handler it may notify the callback and dismiss the dialog.
            return true;
        }
        return false;
    }

    /**
     * Receives results from the two sub-editors. Request 1 is the knock sequence and request 2 is
     * the header list; both arrive in the "P01" extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled sub-editor leaves the working copies untouched.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case 1:
                    // Replaces the working sequence; the entry changes only when saveConfig runs.
                    portKnockingSequence = data.getStringExtra("P01");
                    refreshPortKnocking();
                    break;
                case 2:
                    // Replaces the working header list with the edited one and redraws its text,
                    // which also clears the field's error.
                    httpHeaders = (ArrayList<VpnProfile.HttpHeader>) data.getSerializableExtra("P01");
                    refreshHttpHeaders();
                    break;
            }
        }
    }

    /**
     * Builds the form. The listeners are registered first and the adapters set next, and
     * loadConfig runs last, because loadConfig's selections rely on both to update visibility and
     * find spinner positions.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setTitle(getString(R.string.edit_remote_server));
        View view = inflater.inflate(R.layout.edit_ovpn_connection, container);

        // Lets the dialog work without a preset entry, starting from an empty one.
        if (connection == null)
            connection = new OvpnProfile.ConnectionEntry();

        // The knock sequence and the headers are copied once, while no copy is held (a fresh start,
        // or a restore after the process was killed). These working copies are changed by the
        // sub-editors and written to the entry only on save.
        if (httpHeaders == null)
        {
            portKnockingSequence = connection.getString(1041);
            httpHeaders = new ArrayList<>(connection.getHeaders());
        }

        // Binds every widget the other methods use; after this point they are non-null.
        remoteEdit = (TextView) view.findViewById(R.id.remote);
        protoGroup = (RadioGroup) view.findViewById(R.id.proto);
        portEdit = (TextView) view.findViewById(R.id.port);
        localPortCheck = (CheckBox) view.findViewById(R.id.set_local_port);
        localPortEdit = (TextView) view.findViewById(R.id.local_port);
        mtuDiscoveryCheck = (CheckBox) view.findViewById(R.id.set_mtu_discovery);
        mtuDiscoverySpinner = (Spinner) view.findViewById(R.id.mtu_discovery);
        tunMtuCheck = (CheckBox) view.findViewById(R.id.set_tun_mtu);
        tunMtuEdit = (TextView) view.findViewById(R.id.tun_mtu);
        tunMtuExtraCheck = (CheckBox) view.findViewById(R.id.set_tun_mtu_extra);
        tunMtuExtraEdit = (TextView) view.findViewById(R.id.tun_mtu_extra);
        linkMtuCheck = (CheckBox) view.findViewById(R.id.set_link_mtu);
        linkMtuEdit = (TextView) view.findViewById(R.id.link_mtu);
        mssfixCheck = (CheckBox) view.findViewById(R.id.set_mssfix);
        mssfixEdit = (TextView) view.findViewById(R.id.mssfix);
        explicitExitNotifyCheck = (CheckBox) view.findViewById(R.id.set_explicit_exit_notify);
        explicitExitNotifyEdit = (TextView) view.findViewById(R.id.explicit_exit_notify);
        floatCheck = (CheckBox) view.findViewById(R.id.enable_float);
        fragmentCheck = (CheckBox) view.findViewById(R.id.set_fragment);
        fragmentEdit = (TextView) view.findViewById(R.id.fragment);
        connectRetryMaxCheck = (CheckBox) view.findViewById(R.id.set_connect_retry_max);
        connectRetryMaxEdit = (TextView) view.findViewById(R.id.connect_retry_max);
        connectRetryCheck = (CheckBox) view.findViewById(R.id.set_connect_retry);
        connectRetryEdit = (TextView) view.findViewById(R.id.connect_retry);
        connectTimeoutCheck = (CheckBox) view.findViewById(R.id.set_connect_timeout);
        connectTimeoutEdit = (TextView) view.findViewById(R.id.connect_timeout);

        portKnockingCheck = (CheckBox) view.findViewById(R.id.enable_port_knocking);
        portKnockingEdit = (TextView) view.findViewById(R.id.port_knocking);

        scrambleCheck = (CheckBox) view.findViewById(R.id.enable_scramble);
        scrambleModeGroup = (RadioGroup) view.findViewById(R.id.scramble_mode);
        scramblePasswordEdit = (TextView) view.findViewById(R.id.scramble_password);

        proxyTypeGroup = (RadioGroup) view.findViewById(R.id.proxy_type);
        httpProxyAddressEdit = (TextView) view.findViewById(R.id.http_proxy_address);
        httpProxyPortEdit = (TextView) view.findViewById(R.id.http_proxy_port);
        httpRetryCheck = (CheckBox) view.findViewById(R.id.http_retry);
        httpAuthCheck = (CheckBox) view.findViewById(R.id.use_http_authentication);
        httpUserEdit = (TextView) view.findViewById(R.id.http_user);
        httpPasswordEdit = (TextView) view.findViewById(R.id.http_password);
        httpAuthModeSpinner = (Spinner) view.findViewById(R.id.http_auth_mode);
        httpVersionCheck = (CheckBox) view.findViewById(R.id.set_http_version);
        httpVersionEdit = (TextView) view.findViewById(R.id.http_version);
        httpHeadersCheck = (CheckBox) view.findViewById(R.id.set_http_custom_headers);
        httpHeadersEdit = (TextView) view.findViewById(R.id.http_custom_headers);

        socksAddressEdit = (TextView) view.findViewById(R.id.socks_proxy_address);
        socksPortEdit = (TextView) view.findViewById(R.id.socks_proxy_port);
        socksRetryCheck = (CheckBox) view.findViewById(R.id.socks_retry);
        socksAuthCheck = (CheckBox) view.findViewById(R.id.use_socks_authentication);
        socksUserEdit = (TextView) view.findViewById(R.id.socks_user);
        socksPasswordEdit = (TextView) view.findViewById(R.id.socks_password);

        obfsproxySecretEdit = (TextView) view.findViewById(R.id.obfsproxy_secret);

        tcpGroup = view.findViewById(R.id.tcp_grp);
        udpGroup = view.findViewById(R.id.udp_grp);
        scrambleGroup = view.findViewById(R.id.scramble_grp);
        httpGroup = view.findViewById(R.id.http_grp);
        httpAuthGroup = view.findViewById(R.id.http_authentication_grp);
        socksGroup = view.findViewById(R.id.socks_grp);
        socksAuthGroup = view.findViewById(R.id.socks_authentication_grp);
        obfsproxyGroup = view.findViewById(R.id.obfsproxy_grp);

        // When UDP is chosen, the HTTP and obfsproxy choices are disabled, and an HTTP or obfsproxy
        // selection falls back to none so that no disabled type stays checked.
        protoGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // The TCP buttons re-enable the proxy kinds that UDP disables, and show the
            // connect-retry group instead of the UDP options.
            switch (checkedId)
            {
                case R.id.proto_tcp:
                case R.id.proto_tcp4:
                case R.id.proto_tcp6:
                    view.findViewById(R.id.http).setEnabled(true);
                    view.findViewById(R.id.obfsproxy_obfs2_new).setEnabled(true);
                    view.findViewById(R.id.obfsproxy_obfs2_legacy).setEnabled(true);
                    view.findViewById(R.id.obfsproxy_obfs3).setEnabled(true);
                    tcpGroup.setVisibility(View.VISIBLE);
                    udpGroup.setVisibility(View.GONE);
                    break;
                case R.id.proto_udp:
                case R.id.proto_udp4:
                case R.id.proto_udp6:
                    // an HTTP or obfsproxy proxy needs TCP
                    int proxyType = proxyTypeGroup.getCheckedRadioButtonId();
                    // The proxy selection is moved to none before the buttons are disabled. This
                    // fires the proxy listener, which hides the HTTP and obfsproxy groups.
                    if (proxyType == R.id.http || proxyType == R.id.obfsproxy_obfs2_new
                            || proxyType == R.id.obfsproxy_obfs2_legacy || proxyType == R.id.obfsproxy_obfs3)
                        proxyTypeGroup.check(R.id.none);
                    view.findViewById(R.id.http).setEnabled(false);
                    view.findViewById(R.id.obfsproxy_obfs2_new).setEnabled(false);
                    view.findViewById(R.id.obfsproxy_obfs2_legacy).setEnabled(false);
                    view.findViewById(R.id.obfsproxy_obfs3).setEnabled(false);
                    tcpGroup.setVisibility(View.GONE);
                    udpGroup.setVisibility(View.VISIBLE);
                    break;
            }
        });
        // Ticking shows the field and moves focus into it; unticking only hides it and keeps the
        // text, which saveConfig then ignores.
        localPortCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
            {
                localPortEdit.setVisibility(View.VISIBLE);
                localPortEdit.requestFocus();
            }
            else
                localPortEdit.setVisibility(View.GONE);
        });
        mtuDiscoveryCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
                mtuDiscoverySpinner.setVisibility(View.VISIBLE);
            else
                mtuDiscoverySpinner.setVisibility(View.GONE);
        });
        // Link-mtu cannot be ticked together with tun-mtu or tun-mtu-extra. It is re-enabled only
        // once both tun boxes are unchecked, which the check on tunMtuExtraCheck below ensures.
        tunMtuCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
            {
                tunMtuEdit.setVisibility(View.VISIBLE);
                tunMtuEdit.requestFocus();
                linkMtuCheck.setEnabled(false);
                linkMtuCheck.setChecked(false);
            }
            else
            {
                tunMtuEdit.setVisibility(View.GONE);
                if (!tunMtuExtraCheck.isChecked())
                    linkMtuCheck.setEnabled(true);
            }
        });
        // Mirror of the tun-mtu listener: ticking either tun box unticks and disables link-mtu.
        tunMtuExtraCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
            {
                tunMtuExtraEdit.setVisibility(View.VISIBLE);
                tunMtuExtraEdit.requestFocus();
                linkMtuCheck.setEnabled(false);
                linkMtuCheck.setChecked(false);
            }
            else
            {
                tunMtuExtraEdit.setVisibility(View.GONE);
                if (!tunMtuCheck.isChecked())
                    linkMtuCheck.setEnabled(true);
            }
        });
        // Ticking link-mtu unticks both tun boxes, which fires their listeners; unticking
        // re-enables them without ticking them.
        linkMtuCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
            {
                linkMtuEdit.setVisibility(View.VISIBLE);
                linkMtuEdit.requestFocus();
                tunMtuCheck.setEnabled(false);
                tunMtuCheck.setChecked(false);
                tunMtuExtraCheck.setEnabled(false);
                tunMtuExtraCheck.setChecked(false);
            }
            else
            {
                linkMtuEdit.setVisibility(View.GONE);
                tunMtuCheck.setEnabled(true);
                tunMtuExtraCheck.setEnabled(true);
            }
        });
        mssfixCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
            {
                mssfixEdit.setVisibility(View.VISIBLE);
                mssfixEdit.requestFocus();
            }
            else
                mssfixEdit.setVisibility(View.GONE);
        });
        explicitExitNotifyCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
            {
                explicitExitNotifyEdit.setVisibility(View.VISIBLE);
                explicitExitNotifyEdit.requestFocus();
            }
            else
                explicitExitNotifyEdit.setVisibility(View.GONE);
        });
        fragmentCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
            {
                fragmentEdit.setVisibility(View.VISIBLE);
                fragmentEdit.requestFocus();
            }
            else
                fragmentEdit.setVisibility(View.GONE);
        });
        connectRetryMaxCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
            {
                connectRetryMaxEdit.setVisibility(View.VISIBLE);
                connectRetryMaxEdit.requestFocus();
            }
            else
                connectRetryMaxEdit.setVisibility(View.GONE);
        });
        connectRetryCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
            {
                connectRetryEdit.setVisibility(View.VISIBLE);
                connectRetryEdit.requestFocus();
            }
            else
                connectRetryEdit.setVisibility(View.GONE);
        });
        connectTimeoutCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
            {
                connectTimeoutEdit.setVisibility(View.VISIBLE);
                connectTimeoutEdit.requestFocus();
            }
            else
                connectTimeoutEdit.setVisibility(View.GONE);
        });
        // Only shows or hides the sequence text; the sequence itself is edited through the click
        // handler below.
        portKnockingCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
                portKnockingEdit.setVisibility(View.VISIBLE);
            else
                portKnockingEdit.setVisibility(View.GONE);
        });
        // Opens the knock editor with the working sequence, and its result returns as request 1 in
        // onActivityResult.
        portKnockingEdit.setOnClickListener((v) -> {
            Intent intent = new Intent(getActivity(), EditPortKnockingListActivity.class);
            intent.putExtra("P01", portKnockingSequence);
            // Passes the host to knock: the SOCKS proxy address if the entry has one, otherwise
            // the HTTP proxy address, otherwise the remote. These come from the stored entry, so
            // text typed but not yet saved is not used.
            intent.putExtra("P02", connection.contains(14) ?
                    connection.getString(14) :
                    connection.contains(7) ?
                            connection.getString(7) : connection.getString(
                            1));
            startActivityForResult(intent, 1);
        });
        // When scrambling is turned on, focus goes to the password only if the current mode shows
        // it.
        scrambleCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
            {
                scrambleGroup.setVisibility(View.VISIBLE);
                if (scramblePasswordEdit.getVisibility() == View.VISIBLE)
                    scramblePasswordEdit.requestFocus();
            }
            else
                scrambleGroup.setVisibility(View.GONE);
        });
        scrambleModeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId)
            {
                case R.id.scramble_mode_xormask:
                case R.id.scramble_mode_obfuscate:
                    scramblePasswordEdit.setVisibility(View.VISIBLE);
                    scramblePasswordEdit.requestFocus();
                    break;
                case R.id.scramble_mode_xorptrpos:
                case R.id.scramble_mode_reverse:
                    scramblePasswordEdit.setVisibility(View.GONE);
                    break;
            }
        });
        // Shows the settings group for the chosen proxy kind; both obfs2 kinds share the secret
        // group.
        proxyTypeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId)
            {
                case R.id.none:
                    httpGroup.setVisibility(View.GONE);
                    socksGroup.setVisibility(View.GONE);
                    obfsproxyGroup.setVisibility(View.GONE);
                    break;
                case R.id.http:
                    httpGroup.setVisibility(View.VISIBLE);
                    socksGroup.setVisibility(View.GONE);
                    obfsproxyGroup.setVisibility(View.GONE);
                    break;
                case R.id.socks:
                    httpGroup.setVisibility(View.GONE);
                    socksGroup.setVisibility(View.VISIBLE);
                    obfsproxyGroup.setVisibility(View.GONE);
                    break;
                case R.id.obfsproxy_obfs2_legacy:
                case R.id.obfsproxy_obfs2_new:
                    httpGroup.setVisibility(View.GONE);
                    socksGroup.setVisibility(View.GONE);
                    obfsproxyGroup.setVisibility(View.VISIBLE);
                    break;
                // obfs3 takes no extra input, so every group is hidden.
                case R.id.obfsproxy_obfs3:
                    httpGroup.setVisibility(View.GONE);
                    socksGroup.setVisibility(View.GONE);
                    obfsproxyGroup.setVisibility(View.GONE);
                    break;

            }
        });
        // Shows or hides the user, password and auth-mode group together.
        httpAuthCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
            {
                httpAuthGroup.setVisibility(View.VISIBLE);
                httpUserEdit.requestFocus();
            }
            else
                httpAuthGroup.setVisibility(View.GONE);
        });
        httpVersionCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
            {
                httpVersionEdit.setVisibility(View.VISIBLE);
                httpVersionEdit.requestFocus();
            }
            else
                httpVersionEdit.setVisibility(View.GONE);
        });
        // Showing the header text only affects the display; the headers themselves are edited
        // through the click handler below.
        httpHeadersCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
                httpHeadersEdit.setVisibility(View.VISIBLE);
            else
                httpHeadersEdit.setVisibility(View.GONE);
        });
        // Sends the working list to the header editor, and the edited list returns as request 2.
        httpHeadersEdit.setOnClickListener((v) -> {
            Intent intent = new Intent(getActivity(), EditHttpHeaderListActivity.class);
            intent.putExtra("P01", httpHeaders);
            startActivityForResult(intent, 2);
        });
        socksAuthCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
            {
                socksAuthGroup.setVisibility(View.VISIBLE);
                socksUserEdit.requestFocus();
            }
            else
                socksAuthGroup.setVisibility(View.GONE);
        });

        // Set before loadConfig runs, because loadConfig looks up spinner positions through these
        // adapters.
        mtuDiscoveryAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, OvpnProfile.MTU_DISC_MODES);
        mtuDiscoveryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mtuDiscoverySpinner.setAdapter(mtuDiscoveryAdapter);

        httpAuthModeAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, OvpnProfile.PROXY_AUTH_TYPES);
        httpAuthModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        httpAuthModeSpinner.setAdapter(httpAuthModeAdapter);

        // Keeps the dialog open when saveConfig fails, so the errors stay visible; the callback
        // hears only of a successful save.
        setPositiveButton(R.string.ok, (v) -> {
            if (saveConfig())
            {
                notifyResult();
                dismiss();
            }
        });
        // Cancel registers no handler, so nothing is written to the entry.
        setNegativeButton(R.string.cancel, null);

        remoteEdit.requestFocus();
        // On a restore, loadConfig is skipped so that the widgets' restored state is not
        // overwritten with the entry's stored values.
        if (savedInstanceState == null)
            loadConfig();

        return view;
    }

}
