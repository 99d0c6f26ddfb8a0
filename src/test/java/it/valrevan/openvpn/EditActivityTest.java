package it.valrevan.openvpn;

import static it.valrevan.openvpn.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The profile editor: edit, name and save the pages; a page refuses bad input. */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    private static OvpnProfile newProfile() {
        OvpnProfile p = new OvpnProfile();
        p.setName("Office");
        return p;
    }

    // A server added through the connection editor dialog, as the Servers page does it.
    private static void addServer(EditActivity editor, String host) {
        View servers = showPage(editor, 0);
        servers.findViewById(R.id.add_floating_button).performClick();
        idle();
        View d = dialogView(editor, "ECDF");
        type(d, R.id.remote, host);
        type(d, R.id.port, "443");
        check(d, R.id.proto_tcp, true);
        clickPositive(editor, "ECDF");
    }

    // The least a profile needs to be saved: a server and a static key.
    private static void addServerAndStaticKey(EditActivity editor) {
        addServer(editor, "vpn.example.com");
        View auth = showPage(editor, 2);
        ((Spinner) auth.findViewById(R.id.auth_mode)).setSelection(3);   // static key
        idle();
        type(auth, R.id.static_key, STATIC_KEY);
    }

    @Test
    public void savedPagesAreStoredAndShownOnReopening() {
        VpnProfile.loadAll(RuntimeEnvironment.getApplication());
        OvpnProfile profile = newProfile();
        EditActivity editor = openEditor(profile, true);
        addServerAndStaticKey(editor);

        View options = showPage(editor, 1);
        check(options, R.id.set_dns, true);
        type(options, R.id.dns1, "10.0.0.1");
        View ipv4 = showPage(editor, 5);
        check(ipv4, R.id.redirect_gateway, true);
        View autoConnect = showPage(editor, 7);
        check(autoConnect, R.id.disable_auto_connect, true);
        check(showPage(editor, 8), R.id.no_notification_speed_time, true);
        View onDemand = showPage(editor, 9);
        check(onDemand, R.id.inactivity_disconnect, true);
        type(onDemand, R.id.inactivity_seconds, "300");
        save(editor);

        assertTrue(editor.isFinishing());
        OvpnProfile saved = stored(profile.getId());
        assertNotNull(saved);
        assertEquals("vpn.example.com", saved.getConnections().get(0).getString(1));
        assertEquals("tcp-client", saved.getConnections().get(0).getString(2));
        assertEquals("10.0.0.1", saved.getString(52));
        assertTrue(saved.contains(63) && saved.contains(1044) && saved.contains(87) && saved.contains(1034));
        assertEquals("300", saved.getString(88));
        assertEquals(16, saved.getInt(46));
        assertEquals(STATIC_KEY, saved.getString(44));
        // the new profile is in the list once saved
        assertNotNull(VpnProfile.findById(RuntimeEnvironment.getApplication(), profile.getId()));

        EditActivity again = openEditor(saved, false);
        View options2 = showPage(again, 1);
        assertTrue(isChecked(options2, R.id.set_dns));
        assertEquals("10.0.0.1", text(options2, R.id.dns1));
        assertTrue(isChecked(showPage(again, 5), R.id.redirect_gateway));
        assertTrue(isChecked(showPage(again, 7), R.id.disable_auto_connect));
        assertEquals("300", text(showPage(again, 9), R.id.inactivity_seconds));
    }

    @Test
    public void aPageRefusesBadInputAndTheEditorStaysOpen() {
        OvpnProfile profile = newProfile();
        EditActivity editor = openEditor(profile, true);

        // no server: the Servers page is shown with its message
        save(editor);
        assertFalse(editor.isFinishing());
        View message = dialogView(editor, "MDF");
        assertTrue(((TextView) message.findViewById(R.id.text)).getText().toString()
                .contains(editor.getString(R.string.error_servers_list_empty)));
        dialog(editor, "MDF").dismiss();
        idle();

        // a DNS server that is no IP address is marked on the Options page
        addServer(editor, "vpn.example.com");
        View options = showPage(editor, 1);
        check(options, R.id.set_dns, true);
        type(options, R.id.dns1, "not-an-address");
        save(editor);
        assertFalse(editor.isFinishing());
        assertNotNull(((TextView) options.findViewById(R.id.dns1)).getError());
        assertEquals(null, stored(profile.getId()));
    }

    @Test
    public void theNameIsTypedInTheEditorAndRequired() {
        OvpnProfile profile = new OvpnProfile();
        EditActivity editor = openEditor(profile, true);
        addServerAndStaticKey(editor);
        TextView name = editor.findViewById(R.id.name);
        save(editor);
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.error_mandatory_field), name.getError().toString());

        name.setText("Home");
        save(editor);
        assertEquals("Home", stored(profile.getId()).getName());
        assertEquals("Home", ((TextView) openEditor(stored(profile.getId()), false).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void listEditorsReturnWhatTheyEdit() {
        OvpnProfile profile = AuthenticationPageTest.profileWithServer();
        profile.putInt(46, 16);
        profile.putString(44, STATIC_KEY);
        EditActivity editor = openEditor(profile, true);

        // Wi-Fi black list: one network typed in on the SSID list
        View autoConnect = showPage(editor, 7);
        check(autoConnect, R.id.wifi_auto_connect_black_list, true);
        autoConnect.findViewById(R.id.wifi_auto_connect_black_list_ssid).performClick();
        Intent ssidIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        EditSSIDListActivity ssids = start(EditSSIDListActivity.class, ssidIntent);
        ssids.findViewById(R.id.add_button).performClick();
        type(dialogView(ssids, "IDF"), R.id.input, "HomeNet");
        clickPositive(ssids, "IDF");
        ssids.findViewById(R.id.ok_button).performClick();
        shadowOf(editor).receiveResult(ssidIntent, Activity.RESULT_OK, shadowOf(ssids).getResultIntent());
        idle();
        assertEquals("HomeNet", text(autoConnect, R.id.wifi_auto_connect_black_list_ssid));

        // a second server behind an HTTP proxy, its headers edited one row at a time
        showPage(editor, 0).findViewById(R.id.add_floating_button).performClick();
        idle();
        dialogView(editor, "NRDF").findViewById(R.id.add_remote_server_button).performClick();
        idle();
        View d = dialogView(editor, "ECDF");
        type(d, R.id.remote, "gw.example.com");
        type(d, R.id.port, "443");
        check(d, R.id.proto_tcp, true);
        check(d, R.id.http, true);
        type(d, R.id.http_proxy_address, "proxy.example.com");
        type(d, R.id.http_proxy_port, "8080");
        check(d, R.id.set_http_custom_headers, true);
        d.findViewById(R.id.http_custom_headers).performClick();
        Intent headerIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        EditHttpHeaderListActivity headers = start(EditHttpHeaderListActivity.class, headerIntent);
        headers.findViewById(R.id.add_button).performClick();
        View h = dialogView(headers, "HHD");
        type(h, R.id.name, "X-Token");
        type(h, R.id.value, "abc");
        clickPositive(headers, "HHD");
        headers.findViewById(R.id.ok_button).performClick();
        shadowOf(editor).receiveResult(headerIntent, Activity.RESULT_OK, shadowOf(headers).getResultIntent());
        idle();
        assertEquals("X-Token: abc", text(d, R.id.http_custom_headers));
        clickPositive(editor, "ECDF");
        save(editor);

        OvpnProfile saved = stored(profile.getId());
        assertTrue(saved.contains(1000) && saved.contains(1003));
        assertEquals("HomeNet", saved.getWifiSsids().get(0).getSsidName());
        VpnProfile.Connection added = saved.getConnections().get(1);
        assertEquals("proxy.example.com", added.getString(7));
        assertEquals("abc", added.getHeaders().get(0).getValue());
    }
}
