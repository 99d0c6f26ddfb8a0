/*
 * Static show methods pack a prompt kind under "P02", the profile id under "P01" and the prompt
 * data into an intent for this activity. onCreate reads them back and shows the matching dialog
 * fragment, and each dialog's callback hands the answer to VpnClientService and closes the
 * activity. The two fingerprint kinds build a cipher from the profile and wait for the sensor:
 * decrypting answers the prompt from kept secrets, encrypting keeps this session's answers.
 * fingerprintSignal is shared with onDestroy so leaving the screen cancels a pending sensor wait.
 */
package it.valrevan.openvpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;

import it.valrevan.common.dialog.MessageDialog;

import java.util.ArrayList;

import javax.crypto.Cipher;

/**
 * Shows the prompts of the running VPN service on top of whatever is on screen, and sends the
 * answers back to the service (A06 credentials, A08 server certificate, A09 server choice, A02
 * disconnect). Hide (or Back) leaves the request pending; the notification's Password action
 * shows it again.
 */
public class ServiceDialogActivity extends Activity {
    /**
     * Kind codes carried under "P02"; PROFILE_CHOOSER is also the default when the extra is
     * missing and the only kind shown without a profile.
     */
    private static final int PROFILE_CHOOSER = 0;
    private static final int PRIVATE_KEY_PASSWORD = 1;
    private static final int STATIC_KEY_PASSWORD = 2;
    private static final int USER_AUTHENTICATION = 3;
    private static final int ONE_TIME_PASSWORD = 4;
    private static final int SERVER_CHOOSER = 5;
    private static final int SERVER_CERTIFICATE = 6;
    private static final int FINGERPRINT_ANSWER = 7;
    private static final int FINGERPRINT_SAVE = 8;

    /**
     * Loaded again from the "P01" id on every creation, recreations included, so callbacks of
     * retained dialogs still see it; null for the profile chooser.
     */
    private VpnProfile profile;
    /**
     * Non-null only while a sensor wait is running; the callbacks clear it and onDestroy cancels
     * it.
     */
    private CancellationSignal fingerprintSignal;

    public static void showProfileChooser(Context context) {
        context.startActivity(buildIntent(context, null, PROFILE_CHOOSER));
    }

    /**
     * Extras shared by the password prompts: "P03" title, "P07" whether saving is offered, "P08"
     * whether the fingerprint choice is offered.
     */
    public static void showPrivateKeyPasswordDialog(Context context, VpnProfile profile, String title,
                                                    boolean saveOption, boolean fingerprint) {
        context.startActivity(buildIntent(context, profile, PRIVATE_KEY_PASSWORD)
                .putExtra("P03", title).putExtra("P07", saveOption).putExtra("P08", fingerprint));
    }

    public static void showStaticKeyPasswordDialog(Context context, VpnProfile profile, String title,
                                                   boolean saveOption, boolean fingerprint) {
        context.startActivity(buildIntent(context, profile, STATIC_KEY_PASSWORD)
                .putExtra("P03", title).putExtra("P07", saveOption).putExtra("P08", fingerprint));
    }

    public static void showCredentialsDialog(Context context, VpnProfile profile, String title,
                                             String user, boolean saveOption, boolean fingerprint) {
        context.startActivity(buildIntent(context, profile, USER_AUTHENTICATION)
                .putExtra("P03", title).putExtra("P04", user)
                .putExtra("P07", saveOption).putExtra("P08", fingerprint));
    }

    public static void showOneTimePasswordDialog(Context context, VpnProfile profile, String title,
                                                 String message, String inputType, String label) {
        context.startActivity(buildIntent(context, profile, ONE_TIME_PASSWORD)
                .putExtra("P03", title).putExtra("P04", message)
                .putExtra("P05", inputType).putExtra("P06", label));
    }

    /**
     * Servers travel as formatted strings because the intent carries a string list; the profile
     * name is the title.
     */
    public static void showServerChooser(Context context, VpnProfile profile,
                                         ArrayList<VpnProfile.HostPort> servers) {
        ArrayList<String> list = new ArrayList<>();
        for (VpnProfile.HostPort server : servers)
            list.add(VpnProfile.HostPort.format(server));
        context.startActivity(buildIntent(context, profile, SERVER_CHOOSER)
                .putExtra("P03", profile.getName()).putStringArrayListExtra("P09", list));
    }

    /**
     * Here "P07" tells whether the do-not-show-again box is shown, not a save option.
     */
    public static void showServerCertDialog(Context context, VpnProfile profile, String message,
                                            String certificate, boolean showDoNotShowAgain) {
        context.startActivity(buildIntent(context, profile, SERVER_CERTIFICATE)
                .putExtra("P04", message).putExtra("P05", certificate)
                .putExtra("P07", showDoNotShowAgain));
    }

    /**
     * Answers a prompt with the secrets kept behind the fingerprint; kind 1 private-key password,
     * 2 static-key password, 3 user authentication. With nothing kept yet the prompt is asked with
     * the fingerprint choice forced, so the answer is kept once connected.
     */
    public static void showFingerprintAnswerDialog(Context context, VpnProfile profile, String title, int kind) {
        context.startActivity(buildIntent(context, profile, FINGERPRINT_ANSWER)
                .putExtra("P03", title).putExtra("P10", kind));
    }

    /**
     * Keeps the answers given this session (as encrypted by the service) behind the fingerprint.
     */
    public static void showSaveAuthDialog(Context context, VpnProfile profile, String title,
                                          String keyPassword, String user, String password) {
        context.startActivity(buildIntent(context, profile, FINGERPRINT_SAVE)
                .putExtra("P03", title).putExtra("P04", keyPassword)
                .putExtra("P05", user).putExtra("P06", password));
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers that are not activities, such as a service, start this
     * activity.
     */
    private static Intent buildIntent(Context context, VpnProfile profile, int kind) {
        Intent intent = new Intent(context, ServiceDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (profile != null)
            intent.putExtra("P01", profile.getId());
        intent.putExtra("P02", kind);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String id = intent.getStringExtra("P01");
        profile = id != null ? VpnProfile.loadProfile(this, id) : null;
        // A recreated activity finds its dialog retained by the fragment manager.
        if (savedInstanceState != null)
            return;
        int kind = intent.getIntExtra("P02", PROFILE_CHOOSER);
        // A profile deleted since the request closes the activity without a dialog.
        if (profile == null && kind != PROFILE_CHOOSER) {
            finish();
            return;
        }
        String title = intent.getStringExtra("P03");
        // Read once for every kind; their meaning depends on the kind, and kinds that do not set
        // them get false.
        boolean showOption = intent.getBooleanExtra("P07", false);
        boolean fingerprint = intent.getBooleanExtra("P08", false);
        switch (kind) {
            case PROFILE_CHOOSER:
                // The chooser closes the activity whether or not it was confirmed; a connect
                // starts only when confirmed with a profile selected.
                ProfilePickerDialog.create(getString(R.string.select_vpn_for_always_on), dlg -> {
                    VpnProfile selected = dlg.getSelectedProfile();
                    if (dlg.isConfirmed() && selected != null)
                        VpnClientService.startConnect(this, selected,
                                "Connecting request by always-on VPN");
                    finish();
                }).show(getFragmentManager(), "PPD");
                break;
            case PRIVATE_KEY_PASSWORD:
                showPrivateKeyDialog(title, showOption, fingerprint);
                break;
            case STATIC_KEY_PASSWORD:
                showStaticKeyDialog(title, showOption, fingerprint);
                break;
            case USER_AUTHENTICATION:
                showUserDialog(title, intent.getStringExtra("P04"), showOption, fingerprint);
                break;
            case ONE_TIME_PASSWORD:
                OneTimePasswordDialog.newInstance(title, intent.getStringExtra("P04"),
                        intent.getStringExtra("P05"), intent.getStringExtra("P06"), dlg -> {
                            // The one-time password goes in the key-password slot of
                            // startConnectWithAuth and is never saved.
                            if (answered(dlg.isConfirmed(), dlg.isPositive()))
                                VpnClientService.startConnectWithAuth(this, profile,
                                        dlg.getPassword(), null, null, false, false);
                        }).show(getFragmentManager(), "OTP");
                break;
            case SERVER_CHOOSER:
                GroupSelectDialog.newInstance(title, intent.getStringArrayListExtra("P09"), dlg -> {
                    if (answered(dlg.isConfirmed(), dlg.isPositive()))
                        VpnClientService.startGroupSelect(this, profile, dlg.getSelectedGroup().getHost(),
                                dlg.isSaveChecked());
                }).show(getFragmentManager(), "GSD");
                break;
            case SERVER_CERTIFICATE:
                // Cancel answers too: the certificate is then neither saved nor asked about again
                // this time.
                SaveCertificateDialog.newInstance(intent.getStringExtra("P04"),
                        intent.getStringExtra("P05"), showOption, dlg -> {
                            VpnClientService.startSaveAuth(this, profile, dlg.isAccepted(),
                                    dlg.isDoNotShowAgain());
                            finish();
                        }).show(getFragmentManager(), "SCD");
                break;
            case FINGERPRINT_ANSWER:
                // A missing "P10" falls back to the private-key path.
                answerWithFingerprint(title, intent.getIntExtra("P10", PRIVATE_KEY_PASSWORD));
                break;
            case FINGERPRINT_SAVE:
                saveWithFingerprint(title, intent.getStringExtra("P04"),
                        intent.getStringExtra("P05"), intent.getStringExtra("P06"));
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the sensor wait when the activity goes away before any answer.
        if (fingerprintSignal != null)
            fingerprintSignal.cancel();
        super.onDestroy();
    }

    /**
     * The three password dialogs share one pattern: answered decides, and only OK sends the
     * password and the two save choices.
     */
    private void showPrivateKeyDialog(String title, boolean saveOption, boolean fingerprint) {
        PrivateKeyPasswordDialog.newInstance(title, saveOption, fingerprint, dlg -> {
            if (answered(dlg.isConfirmed(), dlg.isPositive()))
                VpnClientService.startConnectWithAuth(this, profile, dlg.getPassword(), null, null,
                        dlg.isSavePasswordChecked(), dlg.isFingerprintChecked());
        }).show(getFragmentManager(), "PKD");
    }

    private void showStaticKeyDialog(String title, boolean saveOption, boolean fingerprint) {
        StaticKeyPasswordDialog.newInstance(title, saveOption, fingerprint, dlg -> {
            if (answered(dlg.isConfirmed(), dlg.isPositive()))
                VpnClientService.startConnectWithAuth(this, profile, dlg.getPassword(), null, null,
                        dlg.isSavePassword(), dlg.isUseFingerprint());
        }).show(getFragmentManager(), "SKD");
    }

    private void showUserDialog(String title, String user, boolean saveOption, boolean fingerprint) {
        UserAuthDialog.newInstance(title, user, saveOption, fingerprint, dlg -> {
            if (answered(dlg.isConfirmed(), dlg.isPositive()))
                VpnClientService.startConnectWithAuth(this, profile, null, dlg.getUser(),
                        dlg.getPassword(), dlg.isSavePassword(), dlg.isUseFingerprint());
        }).show(getFragmentManager(), "UAD");
    }

    /**
     * OK answers the prompt; the other button that confirms (Disconnect) ends the session, and Hide
     * or Back leave the request pending. The activity closes in every case.
     */
    private boolean answered(boolean confirmed, boolean positive) {
        // finish only schedules the close, so the disconnect below still runs; for example
        // confirmed with positive false disconnects and returns false, unconfirmed does neither
        // and returns false.
        finish();
        if (confirmed && !positive)
            VpnClientService.startDisconnect(this, profile, "Disconnecting request by user (dialog)");
        return confirmed && positive;
    }

    private void answerWithFingerprint(String title, int kind) {
        Cipher cipher = null;
        try {
            // A thrown exception and a null result both lead to asking the user.
            cipher = profile.createFingerprintCipher(Cipher.DECRYPT_MODE);
        } catch (RuntimeException e) {
            // a key that is no longer valid: the secrets are asked for again
        }
        if (cipher == null) {
            // The fallback prompts turn off the save option and force the fingerprint choice; any
            // kind other than 1 or 2 gets the user dialog, filled with the profile's user name.
            if (kind == PRIVATE_KEY_PASSWORD)
                showPrivateKeyDialog(title, false, true);
            else if (kind == STATIC_KEY_PASSWORD)
                showStaticKeyDialog(title, false, true);
            else
                showUserDialog(title, profile.getUserName(), false, true);
            return;
        }
        // The action gets the cipher unlocked by the sensor, which is what can decrypt the kept
        // secrets.
        authenticate(title, cipher, c -> {
            profile.loadFingerprintSecrets(c);
            // Kind 3 answers with user name and password, the others with the key password; both
            // pass false for saving since the secrets are already kept.
            if (kind == USER_AUTHENTICATION)
                VpnClientService.startConnectWithAuth(this, profile, null,
                        profile.getProtectedUserName(), profile.getProtectedPassword(), false, false);
            else
                VpnClientService.startConnectWithAuth(this, profile, profile.getProtectedKeyPassword(),
                        null, null, false, false);
        });
    }

    private void saveWithFingerprint(String title, String keyPassword, String user, String password) {
        authenticate(title, profile.createFingerprintCipher(Cipher.ENCRYPT_MODE), c -> {
            // A fresh copy of the stored profile takes the secrets; if it was deleted meanwhile
            // nothing is kept.
            VpnProfile p = VpnProfile.loadProfile(this, profile.getId());
            if (p == null)
                return;
            // An empty string means that secret was not given this session and leaves the stored
            // one untouched; the others are decrypted with VpnClientService.decryptString first.
            if (!keyPassword.isEmpty())
                p.setProtectedKeyPassword(VpnClientService.decryptString(keyPassword));
            if (!user.isEmpty())
                p.setProtectedUserName(VpnClientService.decryptString(user));
            if (!password.isEmpty())
                p.setProtectedPassword(VpnClientService.decryptString(password));
            // Secrets are set, then stored with the unlocked cipher, then the profile is saved;
            // saving first would leave them out.
            p.storeFingerprintSecrets(c);
            p.saveAndReload(this);
        });
    }

    /**
     * Work to run with the cipher once the sensor has unlocked it.
     */
    private interface CipherAction {
        void run(Cipher cipher);
    }

    /**
     * Waits for a fingerprint that unlocks the cipher, with a dialog that cancels the wait.
     */
    private void authenticate(String title, Cipher cipher, CipherAction action) {
        FingerprintManager manager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
        final MessageDialog waitDialog = MessageDialog.newInstance(title,
                getString(R.string.touch_fingerprint_sensor), dlg -> finish());
        fingerprintSignal = new CancellationSignal();
        // An unrecognized finger only calls onAuthenticationFailed, which is not overridden, so
        // the wait goes on until success, error or cancel.
        manager.authenticate(new FingerprintManager.CryptoObject(cipher), fingerprintSignal, 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        // Cleared first so onDestroy does not cancel a wait that has already
                        // ended.
                        fingerprintSignal = null;
                        action.run(result.getCryptoObject().getCipher());
                        waitDialog.dismiss();
                        finish();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // Errors, cancellation included, close the activity without sending any
                        // answer.
                        fingerprintSignal = null;
                        waitDialog.dismiss();
                        finish();
                    }
                }, null);
        // The dialog is shown after the wait has started, so its cancel always has a signal to act
        // on.
        waitDialog.show(getFragmentManager(), "FPD");
    }
}
