package it.valrevan.openvpn;

import static it.valrevan.openvpn.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The rules the editor pages rest on. */
@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {

    private static EditActivity editor() {
        OvpnProfile p = new OvpnProfile();
        p.setName("Rules");
        return openEditor(p, true);
    }

    @Test
    public void exclusiveOptionsUncheckEachOther() {
        EditActivity editor = editor();
        View options = showPage(editor, 1);
        check(options, R.id.set_ping, true);
        assertFalse(options.findViewById(R.id.set_keepalive).isEnabled());
        check(options, R.id.set_ping, false);
        check(options, R.id.set_keepalive, true);
        assertFalse(isChecked(options, R.id.set_ping) || options.findViewById(R.id.set_ping).isEnabled());
        check(options, R.id.set_compress, true);
        check(options, R.id.set_comp_lzo, true);
        assertFalse(isChecked(options, R.id.set_compress));

        View auth = showPage(editor, 2);
        check(auth, R.id.use_tls_auth, true);
        check(auth, R.id.use_tls_crypt, true);
        assertFalse(isChecked(auth, R.id.use_tls_auth));

        View autoConnect = showPage(editor, 7);
        check(autoConnect, R.id.wifi_auto_connect_white_list, true);
        check(autoConnect, R.id.wifi_auto_connect_black_list, true);
        assertFalse(isChecked(autoConnect, R.id.wifi_auto_connect_white_list));
        check(autoConnect, R.id.mobile_auto_disconnect, true);
        check(autoConnect, R.id.mobile_auto_pause, true);
        assertFalse(isChecked(autoConnect, R.id.mobile_auto_disconnect));

        // obfsproxy, like an HTTP proxy, needs TCP
        showPage(editor, 0).findViewById(R.id.add_floating_button).performClick();
        idle();
        View server = dialogView(editor, "ECDF");
        check(server, R.id.proto_tcp, true);
        check(server, R.id.obfsproxy_obfs3, true);
        check(server, R.id.proto_udp, true);
        assertTrue(isChecked(server, R.id.none));
    }

    @Test
    public void cryptoPageFollowsTheLiveAuthMode() {
        EditActivity editor = editor();
        View crypto = showPage(editor, 3);
        check(crypto, R.id.set_reneg_bytes, true);
        type(crypto, R.id.reneg_bytes, "0");
        CryptoFragment page = (CryptoFragment) editor.getFragmentManager().findFragmentByTag("EP3");
        assertFalse(page.validate());                       // TLS mode: renegotiation counts

        View auth = showPage(editor, 2);
        ((Spinner) auth.findViewById(R.id.auth_mode)).setSelection(3);   // static key
        idle();
        assertEquals(16, editor.getProfile().getInt(46));
        assertTrue(page.validate());                        // no TLS: renegotiation is not checked
    }

    @Test
    public void routeImportReadsAddressMaskAndGatewayAndSkipsBadLines() throws Exception {
        EditActivity editor = editor();
        showPage(editor, 5);
        shadowOf(editor).clickMenuItem(R.id.import_ipv4_routes);
        pickFile(editor, fileResult("routes.txt", ("10.0.0.0/255.0.0.0 192.168.1.1\n!172.16.0.0/12\n"
                + "192.168.5.5\n10.1.0.0/40\nnot a route\n").getBytes()));
        Ipv4RoutesFragment page = (Ipv4RoutesFragment) editor.getFragmentManager().findFragmentByTag("EP5");
        page.save();
        List<VpnProfile.Route> routes = editor.getProfile().getIpv4Routes();
        assertEquals(3, routes.size());
        assertEquals("10.0.0.0", routes.get(0).destination);
        assertEquals(8, routes.get(0).bits);
        assertEquals("192.168.1.1", routes.get(0).gateway);
        assertTrue(routes.get(1).exclude);
        assertEquals(12, routes.get(1).bits);
        assertEquals(32, routes.get(2).bits);
    }

    @Test
    public void knockSequenceIsEditedAndRefusesAPortOutOfRange() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPortKnockingListActivity.class)
                .putExtra("P01", "T1000,U2000").putExtra("P02", "vpn.example.com");
        EditPortKnockingListActivity knocks = start(EditPortKnockingListActivity.class, intent);
        View root = knocks.findViewById(android.R.id.content);
        ((Spinner) root.findViewById(R.id.type)).setSelection(0);
        type(root, R.id.value, "70000");
        root.findViewById(R.id.add_button).performClick();
        assertNotNull(((android.widget.TextView) root.findViewById(R.id.value)).getError());
        ((Spinner) root.findViewById(R.id.type)).setSelection(2);
        type(root, R.id.value, "500");
        root.findViewById(R.id.add_button).performClick();
        root.findViewById(R.id.ok_button).performClick();
        String sequence = shadowOf(knocks).getResultIntent().getStringExtra("P01");
        assertEquals("T1000,U2000,P500", sequence);
        List<EditPortKnockingListActivity.PortKnock> steps = EditPortKnockingListActivity.parseSequence(sequence);
        assertEquals('U', steps.get(1).type);
        assertEquals(2000, steps.get(1).value);
    }

    @Test
    public void fingerprintSecretsAreNeverStoredInPlainText() {
        android.hardware.fingerprint.FingerprintManager fm = (android.hardware.fingerprint.FingerprintManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.FINGERPRINT_SERVICE);
        org.robolectric.shadows.ShadowFingerprintManager sfm = org.robolectric.shadow.api.Shadow.extract(fm);
        sfm.setIsHardwareDetected(true);
        sfm.setDefaultFingerprints(1);
        OvpnProfile profile = AuthenticationPageTest.profileWithServer();
        profile.putInt(46, 16);
        profile.putString(44, CertUtils.encryptStaticKey(STATIC_KEY, "pw"));
        EditActivity editor = openEditor(profile, false);
        View auth = showPage(editor, 2);
        check(auth, R.id.use_fingerprint_authentication, true);
        type(auth, R.id.fingerprint_static_key_password, "pw");
        save(editor);
        // no fingerprint key can be made here, so the secret is left to be asked for on connecting
        assertTrue(editor.isFinishing());
        OvpnProfile saved = stored(profile.getId());
        assertTrue(saved.contains(1046) && saved.getString(1046).isEmpty());
        assertFalse(saved.contains(1047));
    }

    @Test
    public void editsSurviveARotationAndAreSaved() {
        OvpnProfile profile = AuthenticationPageTest.profileWithServer();
        profile.putInt(46, 16);
        profile.putString(44, STATIC_KEY);
        android.app.Activity host = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        profile.edit(host, 1, true);
        org.robolectric.android.controller.ActivityController<EditActivity> controller =
                org.robolectric.Robolectric.buildActivity(EditActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        idle();
        check(showPage(controller.get(), 1), R.id.set_domain, true);
        type(showPage(controller.get(), 1), R.id.domain, "corp.example");
        controller.recreate();
        idle();
        EditActivity editor = controller.get();
        assertEquals("corp.example", text(showPage(editor, 1), R.id.domain));
        assertEquals(STATIC_KEY, text(showPage(editor, 2), R.id.static_key));
        assertEquals(editor.getString(R.string.wifi_ssid_any),
                text(showPage(editor, 7), R.id.wifi_auto_connect_white_list_ssid));
        save(editor);
        assertEquals("corp.example", stored(profile.getId()).getString(57));
    }

    @Test
    public void editsSurviveARestoreAfterTheProcessWasKilled() {
        OvpnProfile profile = AuthenticationPageTest.profileWithServer();
        profile.putInt(46, 16);
        profile.putString(44, STATIC_KEY);
        profile.putString(1033, ""); // usage data is not saved: load shows it with no confirmation
        android.app.Activity host = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        profile.edit(host, 1, true);
        Intent intent = shadowOf(host).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<EditActivity> killed =
                org.robolectric.Robolectric.buildActivity(EditActivity.class, intent).setup();
        idle();
        assertEquals(null, dialog(killed.get(), "MDF"));
        check(showPage(killed.get(), 1), R.id.set_domain, true);
        type(showPage(killed.get(), 1), R.id.domain, "corp.example");
        showPage(killed.get(), 0).findViewById(R.id.add_floating_button).performClick();
        idle();
        dialogView(killed.get(), "NRDF").findViewById(R.id.copy_remote_server_button).performClick();
        idle();
        assertNotNull(dialog(killed.get(), "CDF"));
        android.os.Bundle state = new android.os.Bundle();
        killed.pause().saveInstanceState(state).stop();

        // A new activity from the saved state alone: its pages are new instances.
        EditActivity editor = org.robolectric.Robolectric.buildActivity(EditActivity.class, intent).setup(state).get();
        idle();
        save(editor);
        assertTrue(editor.isFinishing());
        assertEquals("corp.example", stored(profile.getId()).getString(57));
        assertTrue(stored(profile.getId()).contains(1033));
    }
}
