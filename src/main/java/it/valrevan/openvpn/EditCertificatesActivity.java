package it.valrevan.openvpn;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TabHost;

import it.valrevan.common.dialog.CommonDialog;
import it.valrevan.common.dialog.PasswordDialog;

import java.security.cert.CertificateParsingException;
import java.util.ArrayList;

/**
 * Edits the certificates of a profile in up to three tabs: the client certificate ("P07", with
 * "P01" its name, "P02" its PEM and "P03" the PEM of its private key), the CA certificates ("P09",
 * list "P04") and the extra certificates ("P10", list "P05"); "P06" names the tab shown first
 * ("T03" CA, "T04" extra). OK returns the same extras. Files are read as PEM, else as PKCS#12,
 * whose password is asked for.
 */
public class EditCertificatesActivity extends Activity {
    /**
     * IMPORT_SINGLE fills the client certificate page and IMPORT_LIST the list page shown;
     * onActivityResult tells them apart only by comparing with IMPORT_SINGLE.
     */
    private static final int IMPORT_SINGLE = 1;
    private static final int IMPORT_LIST = 2;

    /**
     * getPage casts every tabbed fragment to this, so any page added under "T02", "T03" or "T04"
     * has to implement it.
     */
    public interface CertificateListener {
        void onCertificatesLoaded(CertUtils.CertParseResult result);
        void onCertificatesReset();
    }

    private CertUtils.CertEntry certificate;
    private String privateKey;
    private ArrayList<CertUtils.CertEntry> caCerts;
    private ArrayList<CertUtils.CertEntry> extraCerts;
    private TabHost tabHost;

    public CertUtils.CertEntry getCertificate() {
        return certificate;
    }

    public ArrayList<CertUtils.CertEntry> getCaCertificates() {
        return caCerts;
    }

    public ArrayList<CertUtils.CertEntry> getExtraCertificates() {
        return extraCerts;
    }

    /**
     * Gives null when no fragment was added under the tag, for instance when that tab was not
     * asked for.
     */
    private CertificateListener getPage(String tag) {
        return (CertificateListener) getFragmentManager().findFragmentByTag(tag);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<CertUtils.CertEntry> listExtra(Intent intent, String name) {
        // A missing extra gives an empty list; otherwise a copy, so edits here never touch the
        // list inside the intent.
        ArrayList<CertUtils.CertEntry> list = (ArrayList<CertUtils.CertEntry>) intent.getSerializableExtra(name);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    private void addTab(String tag, int label, int containerId) {
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(label)).setContent(containerId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The certificate is kept only when the client tab is asked for and "P02" is a non-empty
        // PEM; otherwise it stays null.
        if (intent.getBooleanExtra("P07", false)) {
            String pem = intent.getStringExtra("P02");
            if (pem != null && !pem.isEmpty()) {
                certificate = new CertUtils.CertEntry();
                certificate.name = intent.getStringExtra("P01");
                certificate.pem = pem;
            }
        }
        // After recreation the key comes from the saved state, since an import may have replaced
        // the one in the intent.
        privateKey = savedInstanceState != null ? savedInstanceState.getString("S02") : intent.getStringExtra("P03");
        caCerts = listExtra(intent, "P04");
        extraCerts = listExtra(intent, "P05");
        FragmentManager fm = getFragmentManager();
        if (savedInstanceState != null) {
            // The retained list pages still hold their lists; they take them back from here.
            CertificateListFragment ca = (CertificateListFragment) fm.findFragmentByTag("T03");
            CertificateListFragment extra = (CertificateListFragment) fm.findFragmentByTag("T04");
            if (ca != null)
                caCerts = new ArrayList<>(ca.getCertificates());
            if (extra != null)
                extraCerts = new ArrayList<>(extra.getCertificates());
        }

        setContentView(R.layout.edit_certificates);
        tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup();
        // Pages are added only on first creation; after recreation the FragmentManager brings them
        // back under the same tags, and adding again would duplicate them.
        if (savedInstanceState == null) {
            FragmentTransaction ft = fm.beginTransaction();
            if (intent.getBooleanExtra("P07", false))
                ft.add(R.id.client_cert_tab, new CertificateFragment(), "T02");
            if (intent.getBooleanExtra("P09", false)) {
                CertificateListFragment ca = new CertificateListFragment();
                ca.setShowCaCerts(true);
                ft.add(R.id.ca_certs_tab, ca, "T03");
            }
            if (intent.getBooleanExtra("P10", false))
                ft.add(R.id.extra_certs_tab, new CertificateListFragment(), "T04");
            ft.commit();
            // Runs the adds at once so findFragmentByTag and getPage find the pages straight away.
            fm.executePendingTransactions();
        }
        // Tabs, unlike pages, are rebuilt on every creation as they belong to the new layout; each
        // tab tag equals its page's fragment tag, which getPage relies on.
        if (intent.getBooleanExtra("P07", false))
            addTab("T02", R.string.client_certificate, R.id.client_cert_tab);
        if (intent.getBooleanExtra("P09", false))
            addTab("T03", R.string.ca_certificates, R.id.ca_certs_tab);
        if (intent.getBooleanExtra("P10", false))
            addTab("T04", R.string.extra_certificates, R.id.extra_certs_tab);
        // The tab shown before recreation wins over "P06"; with neither, the first tab added stays
        // current.
        String first = savedInstanceState != null ? savedInstanceState.getString("S01") : intent.getStringExtra("P06");
        if (first != null)
            tabHost.setCurrentTabByTag(first);
        // Each switch resets the page that comes into view.
        tabHost.setOnTabChangedListener(tag -> {
            CertificateListener page = getPage(tag);
            if (page != null)
                page.onCertificatesReset();
        });
        findViewById(R.id.ok_button).setOnClickListener(v -> finishWithResult());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("S01", tabHost.getCurrentTabTag());
        outState.putString("S02", privateKey);
    }

    /** Opens a file with certificates for the shown page; single is true for the client certificate. */
    public void startImport(String title, boolean single) {
        Intent picker = AppPrefs.createFilePickerIntent(this, title,
                AppPrefs.getLastCertPath(this, ""), null, true);
        startActivityForResult(picker, single ? IMPORT_SINGLE : IMPORT_LIST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one that returns no data, changes nothing.
        if (resultCode == RESULT_OK && data != null) {
            // The picked path is remembered as the start of the next certificate picker.
            if (data.hasExtra("P03"))
                AppPrefs.setLastCertPath(this, data.getStringExtra("P03"));
            try {
                byte[] bytes = AppPrefs.readUriBytes(this, data.getData());
                CertUtils.CertParseResult result;
                // A file that is not PEM is tried as PKCS#12, which needs a password first.
                try {
                    result = CertUtils.parsePem(bytes, null);
                } catch (CertificateParsingException notPem) {
                    askPkcs12Password(bytes, requestCode == IMPORT_SINGLE, getString(R.string.import_certificate));
                    return;
                }
                deliver(result, requestCode == IMPORT_SINGLE);
            } catch (Exception e) {
                showError(e.getMessage());
            }
        }
    }

    /**
     * A wrong password asks again with an error message, until the right one is given or the
     * dialog is cancelled; cancelling drops the file.
     */
    private void askPkcs12Password(byte[] bytes, boolean single, String message) {
        PasswordDialog.create(getString(R.string.certificate), message, dialog -> {
            if (!dialog.isConfirmed())
                return;
            try {
                deliver(CertUtils.parsePkcs12(bytes, dialog.getPassword()), single);
            } catch (PasswordException e) {
                askPkcs12Password(bytes, single, getString(R.string.error_wrong_password));
            } catch (Exception e) {
                showError(e.getMessage());
            }
        }).show(getFragmentManager(), "PDF");
    }

    /**
     * A file with no certificate shows an error and reaches no page, even when it holds a key.
     */
    private void deliver(CertUtils.CertParseResult result, boolean single) {
        if (result.certs.isEmpty()) {
            showError(getString(R.string.error_bad_file_format));
            return;
        }
        // A client certificate file may bring its private key.
        if (single && result.privateKey != null)
            privateKey = result.privateKey;
        // The page that asked is the one shown, as the picker covered the tabs.
        getPage(single ? "T02" : tabHost.getCurrentTabTag()).onCertificatesLoaded(result);
    }

    private void showError(String message) {
        CommonDialog.newInstance(getString(R.string.error), message).show(getFragmentManager(), "MDF");
    }

    /**
     * Stays open while the client page has no certificate or the CA page has none. Tabs not shown
     * return what came in through the intent.
     */
    private void finishWithResult() {
        Intent result = new Intent();
        boolean valid = true;
        Fragment client = getFragmentManager().findFragmentByTag("T02");
        if (client != null) {
            CertificateFragment page = (CertificateFragment) client;
            valid = page.hasCertificate();
            if (valid) {
                result.putExtra("P01", page.getCertificate().name);
                result.putExtra("P02", page.getCertificate().pem);
            }
        } else if (certificate != null) {
            result.putExtra("P01", certificate.name);
            result.putExtra("P02", certificate.pem);
        }
        // The key is always returned, null included, so a caller can tell it was not set.
        result.putExtra("P03", privateKey);
        CertificateListFragment ca = (CertificateListFragment) getFragmentManager().findFragmentByTag("T03");
        if (ca != null) {
            if (!ca.hasCertificates())
                valid = false;
            result.putExtra("P04", ca.getCertificates());
        } else {
            result.putExtra("P04", caCerts);
        }
        CertificateListFragment extra = (CertificateListFragment) getFragmentManager().findFragmentByTag("T04");
        result.putExtra("P05", extra != null ? extra.getCertificates() : extraCerts);
        if (valid) {
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
