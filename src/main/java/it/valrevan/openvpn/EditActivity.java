package it.valrevan.openvpn;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import it.valrevan.common.dialog.MessageDialog;
import it.valrevan.common.fingerprint.FingerprintHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.crypto.Cipher;

/**
 * Profile editor. Started by OvpnProfile.edit with "P01" the profile, "P02" true for a new one and
 * "P03" its list position. Every page of R.array.edit_ovpn_menu_items is added at start, so each
 * one has its views when the profile is validated and saved; MenuListFragment switches between
 * them. The pages edit one copy of the profile, which is stored only by Save, so leaving keeps
 * the stored profile as it was.
 */
public class EditActivity extends Activity implements MenuListFragment.MenuCallbacks {
    /**
     * Ids run 0 to 9. createPage maps every id past 8 to the on-demand page, so raising this
     * without a new case would add duplicate pages.
     */
    private static final int PAGE_COUNT = 10;

    private OvpnProfile profile;
    private MenuListFragment menuFragment;
    private View pageFrame;
    private EditText nameEdit;
    private boolean largeLayout;
    private int currentPage = -1;

    public OvpnProfile getProfile() {
        return profile;
    }

    // The page for a menu entry id; the notifications entry has one page before O and another from O.
    private static Fragment createPage(int id) {
        switch (id) {
            case 0: return new ConnectionsFragment();
            case 1: return new EditOptionsFragment();
            case 2: return new AuthenticationFragment();
            case 3: return new CryptoFragment();
            case 4: return new CustomOptionsFragment();
            case 5: return new Ipv4RoutesFragment();
            case 6: return new Ipv6RoutesFragment();
            case 7: return new EditAutoConnectFragment();
            case 8: return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    new OreoNotificationsFragment() : new EditNotificationsFragment();
            default: return new EditOnDemandFragment();
        }
    }

    // Entry 9 is not in the menu before Lollipop (MenuListFragment), so neither is its page.
    private static boolean hasPage(int id) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || id != 9;
    }

    private EditPage getPage(int id) {
        // This is null for an id that has no page (9 before Lollipop), before the add transaction
        // has run, and while onCreate still waits for a fingerprint.
        return (EditPage) getFragmentManager().findFragmentByTag("EP" + id);
    }

    // A serialized copy, as a parcelled extra would be, so the caller's instance is never edited.
    private static OvpnProfile copyOf(OvpnProfile p) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(p);
            out.close();
            return (OvpnProfile) new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())).readObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained pages keep writing into the profile they got first, so the same instance
        // is kept across recreation.
        profile = (OvpnProfile) getLastNonConfigurationInstance();
        if (profile == null)
            profile = copyOf((OvpnProfile) getIntent().getSerializableExtra("P01"));
        setTitle(profile.getName());
        setContentView(R.layout.edit_activity);
        largeLayout = getResources().getBoolean(R.bool.large_layout);
        pageFrame = findViewById(R.id.page_frame);
        nameEdit = findViewById(R.id.name);
        nameEdit.setText(profile.getName());
        FragmentManager fm = getFragmentManager();
        menuFragment = (MenuListFragment) fm.findFragmentById(R.id.menu_list);
        // Pages are added only on a first start. After recreation the fragment manager brings them
        // back under the same "EP" tags.
        if (savedInstanceState == null) {
            // Large layouts show a page beside the menu from the start, so the first page is
            // chosen. On small screens -1 keeps the menu up.
            if (largeLayout)
                currentPage = 0;
            // Secrets kept behind the fingerprint are shown on their page once a fingerprint
            // unlocks them; without one the pages open without them.
            Cipher cipher = fingerprintCipher(Cipher.DECRYPT_MODE);
            if (cipher != null)
                authenticate(cipher, c -> {
                    profile.loadFingerprintSecrets(c);
                    addPages();
                }, this::addPages);
            else
                addPages();
        } else {
            // -1 means the menu was showing.
            currentPage = savedInstanceState.getInt("S01", -1);
        }
    }

    private void addPages() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        for (int id = 0; id < PAGE_COUNT; id++) {
            if (hasPage(id)) {
                Fragment page = createPage(id);
                ft.add(R.id.page_frame, page, "EP" + id);
                // Every page starts hidden; onItemSelected shows only the chosen one.
                ft.hide(page);
            }
        }
        ft.commit();
        // Pages added after a fingerprint come when the activity runs, and are shown at once.
        if (menuFragment.getView() != null && menuFragment.isResumed())
            showCurrentPage();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Without a fingerprint wait, the pages committed in onCreate are run and shown here.
        // During a wait, getPage(0) is still null, so nothing happens until addPages.
        showCurrentPage();
    }

    private void showCurrentPage() {
        // Once the pages have their views they can be told which one is shown.
        getFragmentManager().executePendingTransactions();
        if (getPage(0) == null)
            return;
        if (currentPage >= 0)
            menuFragment.selectMenuItem(currentPage);
        else
            showMenu();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("S01", currentPage);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return profile;
    }

    @Override
    public void onItemSelected(int id) {
        currentPage = id;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        for (int i = 0; i < PAGE_COUNT; i++) {
            EditPage page = getPage(i);
            if (page != null) {
                if (i == id)
                    ft.show((Fragment) page);
                else
                    ft.hide((Fragment) page);
                page.setUserVisible(i == id);
            }
        }
        ft.commit();
        if (!largeLayout) {
            // On small screens the page replaces the menu; large layouts keep both in view.
            menuFragment.getView().setVisibility(View.GONE);
            pageFrame.setVisibility(View.VISIBLE);
        }
        // Pages add their own items to the options menu while they are shown.
        invalidateOptionsMenu();
    }

    // Small screens show either the menu or one page.
    private void showMenu() {
        currentPage = -1;
        for (int i = 0; i < PAGE_COUNT; i++) {
            EditPage page = getPage(i);
            if (page != null)
                page.setUserVisible(false);
        }
        menuFragment.getView().setVisibility(View.VISIBLE);
        pageFrame.setVisibility(View.GONE);
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // On small screens, Back from a page returns to the menu. Otherwise it leaves with
        // RESULT_CANCELED and nothing is stored.
        if (!largeLayout && currentPage >= 0) {
            showMenu();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            saveProfile();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The name field above the pages must not be empty. Every page is validated; if one refuses,
     * it is shown and nothing is stored. Otherwise the name and every page are written into the
     * profile, which is then stored and the editor closes.
     */
    public boolean saveProfile() {
        String name = nameEdit.getText().toString().trim();
        if (name.isEmpty()) {
            nameEdit.setError(getString(R.string.error_mandatory_field));
            return false;
        }
        int invalidPage = -1;
        for (int id = 0; id < PAGE_COUNT; id++) {
            EditPage page = getPage(id);
            // Every page is validated, not just those before the first refusal, but only the
            // lowest refusing id is kept.
            if (page != null && !page.validate() && invalidPage < 0)
                invalidPage = id;
        }
        if (invalidPage >= 0) {
            // A page that was already showing marked its own errors during the loop, so it is not
            // asked again.
            if (invalidPage != currentPage) {
                // Most pages mark their fields or show their message only while shown, so the
                // refusing one is shown and asked again, unless a message is already up.
                menuFragment.selectMenuItem(invalidPage);
                getFragmentManager().executePendingTransactions();
                if (getFragmentManager().findFragmentByTag("MDF") == null)
                    getPage(invalidPage).validate();
            }
            return false;
        }
        profile.setName(name);
        for (int id = 0; id < PAGE_COUNT; id++) {
            EditPage page = getPage(id);
            if (page != null)
                page.save();
        }
        // Secrets typed for fingerprint authentication are stored only encrypted with the
        // fingerprint key (option 1046).
        if (profile.contains(1047) || profile.contains(1048) || profile.contains(1049)) {
            storeFingerprintSecrets();
            return true;
        }
        store();
        return true;
    }

    /**
     * Encrypts the fingerprint secrets once a fingerprint unlocks the key. Where that cannot be
     * done, they are dropped and 1046 is left empty, so that they are asked for on connecting.
     */
    private void storeFingerprintSecrets() {
        Cipher cipher = fingerprintCipher(Cipher.ENCRYPT_MODE);
        if (cipher == null) {
            profile.remove(1047);
            profile.remove(1048);
            profile.remove(1049);
            profile.clearValue(1046);
            store();
            return;
        }
        // Without a fingerprint the editor stays open with what was entered.
        authenticate(cipher, c -> {
            profile.storeFingerprintSecrets(c);
            store();
        }, () -> { });
    }

    // null where no fingerprint is enrolled or the fingerprint key can't be used
    private Cipher fingerprintCipher(int mode) {
        try {
            return FingerprintHelper.isReady(this) ? profile.createFingerprintCipher(mode) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private interface CipherAction {
        void run(Cipher cipher);
    }

    /** Waits for a fingerprint that unlocks the cipher, with a dialog that cancels the wait. */
    private void authenticate(Cipher cipher, CipherAction onSuccess, Runnable onFailure) {
        CancellationSignal signal = new CancellationSignal();
        MessageDialog waitDialog = MessageDialog.newInstance(profile.getName(),
                getString(R.string.touch_fingerprint_sensor), dialog -> signal.cancel());
        ((FingerprintManager) getSystemService(FINGERPRINT_SERVICE)).authenticate(
                new FingerprintManager.CryptoObject(cipher), signal, 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        waitDialog.dismiss();
                        // This uses the cipher from the result, which the fingerprint has
                        // unlocked, rather than the one that was passed in.
                        onSuccess.run(result.getCryptoObject().getCipher());
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        waitDialog.dismiss();
                        onFailure.run();
                    }
                }, null);
        // The dialog is shown after listening has started. Dismissing it cancels the signal, which
        // ends in onAuthenticationError.
        waitDialog.show(getFragmentManager(), "FPD");
    }

    private void store() {
        profile.save(this, true);
        Intent result = new Intent();
        result.putExtra("P01", profile);
        // This returns the list position given at start, or -1 if none was given.
        result.putExtra("P03", getIntent().getIntExtra("P03", -1));
        setResult(RESULT_OK, result);
        finish();
    }
}
