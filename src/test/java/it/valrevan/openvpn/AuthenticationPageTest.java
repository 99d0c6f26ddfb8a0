package it.valrevan.openvpn;

import static it.valrevan.openvpn.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import it.valrevan.common.swipe.SelectableAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Certificates and the static key of the Authentication page. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationPageTest {

    static OvpnProfile profileWithServer() {
        OvpnProfile p = new OvpnProfile();
        p.setName("Office");
        OvpnProfile.ConnectionEntry c = new OvpnProfile.ConnectionEntry();
        c.putString(1, "vpn.example.com");
        c.putString(3, "1194");
        java.util.ArrayList<VpnProfile.Connection> list = new java.util.ArrayList<>();
        list.add(c);
        p.setConnections(list);
        return p;
    }

    @Test
    public void certificatesAreImportedViewedRemovedAndSaved() throws Exception {
        OvpnProfile profile = profileWithServer();
        EditActivity editor = openEditor(profile, true);
        View auth = showPage(editor, 2);
        auth.findViewById(R.id.ca_certs).performClick();
        Intent certIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals("T03", certIntent.getStringExtra("P06"));
        org.robolectric.android.controller.ActivityController<EditCertificatesActivity> certsController =
                org.robolectric.Robolectric.buildActivity(EditCertificatesActivity.class, certIntent).setup();
        idle();
        EditCertificatesActivity certs = certsController.get();

        // a CA from a PEM file, on the CA tab shown first
        CertificateListFragment caPage = (CertificateListFragment) certs.getFragmentManager().findFragmentByTag("T03");
        caPage.getView().findViewById(R.id.add_floating_button).performClick();
        pickFile(certs, fileResult("ca.pem", resource("ca.pem")));
        assertEquals(1, caPage.getCertificates().size());
        assertEquals("Test CA", caPage.getCertificates().get(0).name);
        // a tap on the row shows the certificate's details
        RecyclerView caList = caPage.getView().findViewById(R.id.recycler_view);
        caList.getChildAt(0).performClick();
        assertTrue(((TextView) dialogView(certs, "MDF").findViewById(R.id.text)).getText().toString().contains("Test CA"));
        dialog(certs, "MDF").dismiss();
        idle();

        // the client certificate with its key from a PKCS#12 file, after a wrong password
        ((TabHost) certs.findViewById(android.R.id.tabhost)).setCurrentTabByTag("T02");
        CertificateFragment clientPage = (CertificateFragment) certs.getFragmentManager().findFragmentByTag("T02");
        clientPage.getView().findViewById(R.id.import_button).performClick();
        pickFile(certs, fileResult("client.p12", resource("client.p12")));
        type(dialogView(certs, "PDF"), R.id.password, "wrong");
        clickPositive(certs, "PDF");
        type(dialogView(certs, "PDF"), R.id.password, "secret");
        clickPositive(certs, "PDF");
        assertEquals("Test Client", clientPage.getCertificate().name);
        assertTrue(text(clientPage.getView(), R.id.cert_details).contains("Test Client"));

        // extra certificates: two imported from PEM, one removed again
        ((TabHost) certs.findViewById(android.R.id.tabhost)).setCurrentTabByTag("T04");
        CertificateListFragment extraPage = (CertificateListFragment) certs.getFragmentManager().findFragmentByTag("T04");
        extraPage.getView().findViewById(R.id.add_floating_button).performClick();
        pickFile(certs, fileResult("chain.pem", (new String(resource("ca.pem")) + new String(resource("client-key.pem"))).getBytes()));
        assertEquals(2, extraPage.getCertificates().size());
        // swiped away
        RecyclerView extraList = extraPage.getView().findViewById(R.id.recycler_view);
        ((SelectableAdapter<?>) extraList.getAdapter()).removeItem(1);
        assertEquals(1, extraPage.getCertificates().size());

        // the imports and the removal survive a rotation
        certsController.recreate();
        idle();
        certs = certsController.get();
        assertEquals(1, ((CertificateListFragment) certs.getFragmentManager().findFragmentByTag("T03")).getCertificates().size());
        assertEquals(1, ((CertificateListFragment) certs.getFragmentManager().findFragmentByTag("T04")).getCertificates().size());

        certs.findViewById(R.id.ok_button).performClick();
        assertTrue(certs.isFinishing());
        shadowOf(editor).receiveResult(certIntent, Activity.RESULT_OK, shadowOf(certs).getResultIntent());
        idle();
        assertEquals("Test Client", text(auth, R.id.cert_cn));
        save(editor);

        OvpnProfile saved = stored(profile.getId());
        assertEquals("Test Client", saved.getString(36));
        assertTrue(saved.getString(37).contains("BEGIN CERTIFICATE"));
        assertTrue(saved.getString(39).contains("PRIVATE KEY"));
        assertEquals(1, saved.getCaCerts().size());
        assertEquals(1, saved.getExtraCerts().size());
    }

    @Test
    public void staticKeyIsImportedProtectedAndItsPasswordChanged() throws Exception {
        OvpnProfile profile = profileWithServer();
        EditActivity editor = openEditor(profile, true);
        View auth = showPage(editor, 2);
        ((Spinner) auth.findViewById(R.id.auth_mode)).setSelection(3);   // static key
        idle();
        auth.findViewById(R.id.import_static_key_button).performClick();
        pickFile(editor, fileResult("static.key", STATIC_KEY.getBytes()));
        assertEquals(STATIC_KEY, text(auth, R.id.static_key));

        auth.findViewById(R.id.encrypt_static_key_button).performClick();
        type(dialogView(editor, "CPD"), R.id.new_password, "first");
        clickPositive(editor, "CPD");
        String protectedKey = text(auth, R.id.static_key);
        assertTrue(protectedKey.startsWith("------BEGIN ENCRYPTED STATIC KEY------"));

        // a wrong old password is refused and the key stays as it was
        auth.findViewById(R.id.encrypt_static_key_button).performClick();
        type(dialogView(editor, "CPD"), R.id.old_password, "nope");
        type(dialogView(editor, "CPD"), R.id.new_password, "second");
        clickPositive(editor, "CPD");
        assertEquals(editor.getString(R.string.error_wrong_password),
                ((TextView) dialogView(editor, "MDF").findViewById(R.id.text)).getText().toString());
        assertEquals(protectedKey, text(auth, R.id.static_key));
        dialog(editor, "MDF").dismiss();
        idle();

        auth.findViewById(R.id.encrypt_static_key_button).performClick();
        type(dialogView(editor, "CPD"), R.id.old_password, "first");
        type(dialogView(editor, "CPD"), R.id.new_password, "second");
        clickPositive(editor, "CPD");
        assertFalse(protectedKey.equals(text(auth, R.id.static_key)));
        assertEquals(STATIC_KEY, CertUtils.decryptStaticKey(text(auth, R.id.static_key), "second"));
    }
}
