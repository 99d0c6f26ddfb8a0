/*
 * Edits the authentication part of an OvpnProfile taken from the hosting EditActivity, through the
 * EditPage calls load(), validate(), save() and setUserVisible(). The mode picked in the spinner
 * is a bit mask that applyAuthMode turns into group visibility. The update helpers then derive the
 * dependent widgets from that visibility, so they must run after it: the key-password option, the
 * static key button, the forget-passwords box and the fingerprint fields. Certificates and keys
 * return from EditCertificatesActivity (request 2), static keys from a file picker (request 1) and
 * KeyChain aliases through alias(). save() reads the visibility and checkbox state these steps
 * leave behind, removes a fixed list of profile keys and writes back only what the current mode
 * shows.
 */
package it.valrevan.openvpn;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import it.valrevan.common.dialog.ChangePasswordDialog;
import it.valrevan.common.dialog.CommonDialog;
import it.valrevan.common.fingerprint.FingerprintHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the widget references set in onCreateView, plus editing state kept outside widgets (the
 * PEM strings and certificate lists) that save() writes to the profile.
 */
public class AuthenticationFragment extends Fragment implements KeyChainAliasCallback, EditPage {
    private RadioGroup certStg;
    private TextView certCnText;
    private TextView caCertsText;
    private TextView extraCertsText;
    private TextView keyChainAliasText;
    private Spinner authModeSpinner;
    private CheckBox savePrivateKeyPassword;
    private TextView privateKeyPasswordText;
    private CheckBox saveUserPassword;
    private TextView userNameText;
    private TextView userPasswordText;
    private CheckBox useFingerprintAuthentication;
    private TextView fingerprintPrivateKeyPasswordText;
    private TextView fingerprintStaticKeyPasswordText;
    private TextView fingerprintUserNameText;
    private TextView fingerprintUserPasswordText;
    private CheckBox authRetry;
    private CheckBox forgetPasswords;
    private CheckBox useTlsCrypt;
    private CheckBox useTlsAuth;
    private TextView tlsKeyText;
    private Spinner tlsAuthDirSpinner;
    private Button encryptStaticKeyButton;
    private CheckBox saveStaticKeyPassword;
    private TextView staticKeyPasswordText;
    private TextView staticKeyText;
    private Spinner staticKeyDirSpinner;
    private AuthModeAdapter authModeAdapter;
    /**
     * Shared with EditActivity, fetched once in onCreateView and changed in place by applyAuthMode
     * and save().
     */
    private OvpnProfile profile;
    /**
     * Only decides whether validate() shows error messages; the boolean that validate() returns
     * does not depend on it.
     */
    private boolean userVisible;
    private View certStgGroup;
    private View certCaGroup;
    private View certPemGroup;
    private View certSysGroup;
    private View tlsAuthCryptGroup;
    private View tlsAuthCryptSettingsGroup;
    private View tlsAuthDirGroup;
    private View staticKeyGroup;
    private View savePrivateKeyPasswordGroup;
    private View saveUserPasswordGroup;
    private View saveStaticKeyPasswordGroup;
    /**
     * Hold the PEM text returned by the certificate editor; the key's content is only inspected
     * for the "ENCRYPTED" marker.
     */
    private String certPem = "";
    private String privateKeyPem = "";
    /**
     * Filled from the profile in load() and replaced as a whole in onActivityResult; sent to the
     * editor as serializable extras.
     */
    private ArrayList<CertUtils.CertEntry> caCerts;
    private ArrayList<CertUtils.CertEntry> extraCerts;
	/**
	 * Id of the view that opened the file picker; onActivityResult uses it to send the imported
	 * key to the TLS key field or to the static key field.
	 */
	private int pendingImportViewId;

	public AuthenticationFragment() {
		// Keeps this instance, and with it profile, the PEMs and the lists, across activity
		// recreation; onCreateView then skips load() because profile is already set.
		setRetainInstance(true);
	}

    /**
     * Joins entry names one per line and trims the result, so entries named A and B give "A\nB"
     * with no trailing newline; null gives an empty string.
     */
    private String certsToText(List<CertUtils.CertEntry> certs) {
        if(certs == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for(CertUtils.CertEntry certEntry : certs)
            sb.append(certEntry.name).append("\n");
        return sb.toString().trim();
    }

    // The auth mode is a bit mask; show only the groups that the selected mode needs
    private void applyAuthMode(int authMode) {
        // Stores the mode at once, so even load() writes key 46, giving 7 when none was stored.
        // Example: mode 11 (8|2|1) passes the 3 test and fails the 7 test, so only the CA and TLS
        // groups show; bit 8 shows the user password group, and bit 16 is clear so the static key
        // group is hidden.
        profile.putInt(46, authMode);
        if((authMode & 3) == 3) {
            if((authMode & 7) == 7) {
                certStgGroup.setVisibility(View.VISIBLE);
                // The storage radio chooses between app-held PEMs and a system KeyChain alias; the
                // certStg listener repeats this same switch.
                if(certStg.getCheckedRadioButtonId() == R.id.cert_app_stg) {
                    certCaGroup.setVisibility(View.VISIBLE);
                    certPemGroup.setVisibility(View.VISIBLE);
                    savePrivateKeyPasswordGroup.setVisibility(View.VISIBLE);
                    certSysGroup.setVisibility(View.GONE);
                } else {
                    certCaGroup.setVisibility(View.GONE);
                    certPemGroup.setVisibility(View.GONE);
                    savePrivateKeyPasswordGroup.setVisibility(View.GONE);
                    certSysGroup.setVisibility(View.VISIBLE);
                }
            } else {
                certStgGroup.setVisibility(View.GONE);
                certCaGroup.setVisibility(View.VISIBLE);
                certPemGroup.setVisibility(View.GONE);
                savePrivateKeyPasswordGroup.setVisibility(View.GONE);
                certSysGroup.setVisibility(View.GONE);
            }
            tlsAuthCryptGroup.setVisibility(View.VISIBLE);
        } else {
            certStgGroup.setVisibility(View.GONE);
            certCaGroup.setVisibility(View.GONE);
            certPemGroup.setVisibility(View.GONE);
            savePrivateKeyPasswordGroup.setVisibility(View.GONE);
            tlsAuthCryptGroup.setVisibility(View.GONE);
            certSysGroup.setVisibility(View.GONE);
        }
        if((authMode & 8) == 8) {
            saveUserPasswordGroup.setVisibility(View.VISIBLE);
            authRetry.setVisibility(View.VISIBLE);
        } else {
            saveUserPasswordGroup.setVisibility(View.GONE);
            authRetry.setVisibility(View.GONE);
        }
        if((authMode & 16) == 16)
            staticKeyGroup.setVisibility(View.VISIBLE);
        else
            staticKeyGroup.setVisibility(View.GONE);
    }

    /**
     * Used by both the TLS key field and the import button; the view id is kept so the result can
     * be routed.
     */
    private View.OnClickListener fileChooserListener = view -> importStaticKey(view.getId());

    /**
     * Passes the current certificate state to the editor. The CN, certificate and key PEM are
     * only sent when the PEM group is visible, which means app storage in mode 7. "P06" selects
     * the page that opens first, based on which field was tapped.
     */
    private View.OnClickListener certChooserListener = view -> {
        Intent pageIntent = new Intent(getActivity(), EditCertificatesActivity.class);
        if(certPemGroup.getVisibility() == View.VISIBLE) {
            // Each value extra is followed by a boolean extra set to true: P07 and P08 for the
            // certificate and key, P09 and P10 for the two lists.
            pageIntent.putExtra("P01", certCnText.getText().toString());
            pageIntent.putExtra("P02", certPem);
            pageIntent.putExtra("P07", true);
            pageIntent.putExtra("P03", privateKeyPem);
            pageIntent.putExtra("P08", true);
        }
        pageIntent.putExtra("P04", caCerts);
        pageIntent.putExtra("P09", true);
        pageIntent.putExtra("P05", extraCerts);
        pageIntent.putExtra("P10", true);
        // A tap on the CN field adds no P06 extra.
        switch(view.getId()) {
            case R.id.ca_certs:
                pageIntent.putExtra("P06", "T03");
                break;
            case R.id.extra_certs:
                pageIntent.putExtra("P06", "T04");
                break;
        }
        // onActivityResult matches request code 2 and reads P01 to P05 back.
        startActivityForResult(pageIntent, 2);
    };

    private void importStaticKey(int viewId) {
        // Must be stored before the picker starts, because the result carries only the file and
        // not which view asked for it.
        pendingImportViewId = viewId;
        // The picker opens at the last used certificate path, which onActivityResult updates.
        Intent pageIntent = AppPrefs.createFilePickerIntent(getActivity(), getString(R.string.import_static_key), AppPrefs.getLastCertPath(getActivity(), ""), null, true);
        startActivityForResult(pageIntent, 1);
    }

	/**
	 * Shows the forget-passwords box whenever a save-password group is visible, and disables and
	 * unchecks it once every visible secret is set to be saved. Example: both groups visible, both
	 * boxes checked and "x" typed as the password gives disable; clearing the password enables it
	 * again. With only the key group visible, checking the key box is enough to disable it.
	 */
	private void updateForgetPasswords() {
		if((savePrivateKeyPasswordGroup.getVisibility() == View.VISIBLE) || (saveUserPasswordGroup.getVisibility() == View.VISIBLE)) {
			boolean disable = false;
			if((savePrivateKeyPasswordGroup.getVisibility() == View.VISIBLE) && (saveUserPasswordGroup.getVisibility() == View.VISIBLE)) {
				if(savePrivateKeyPassword.isChecked() && saveUserPassword.isChecked() && (userPasswordText.getText().length() > 0))
					disable = true;
			} else {
				if(savePrivateKeyPasswordGroup.getVisibility() != View.VISIBLE) {
					if(saveUserPassword.isChecked() && (userPasswordText.getText().length() > 0))
						disable = true;
				} else {
					if(saveUserPasswordGroup.getVisibility() != View.VISIBLE) {
						if(savePrivateKeyPassword.isChecked())
							disable = true;
					}
				}
			}
			forgetPasswords.setVisibility(View.VISIBLE);
			if(disable) {
				forgetPasswords.setEnabled(false);
				// Also unchecked, so save() never writes key 1023 while the box is disabled.
				forgetPasswords.setChecked(false);
			} else
				forgetPasswords.setEnabled(true);
		} else
			forgetPasswords.setVisibility(View.GONE);
	}

    /**
     * The option to save the key password is only offered when the key PEM in privateKeyPem
     * contains "ENCRYPTED". Hiding the option also unchecks it, so save() cannot store a stale
     * password.
     */
    private void updateEncryptedKeyVisibility() {
        if(privateKeyPem.isEmpty() || (certPemGroup.getVisibility() != View.VISIBLE)) {
            savePrivateKeyPasswordGroup.setVisibility(View.GONE);
            savePrivateKeyPassword.setChecked(false);
        } else {
            if(privateKeyPem.contains("ENCRYPTED")) {
                savePrivateKeyPasswordGroup.setVisibility(View.VISIBLE);
            } else {
                savePrivateKeyPasswordGroup.setVisibility(View.GONE);
                savePrivateKeyPassword.setChecked(false);
            }
        }
    }

    /**
     * Empty key text or a hidden group hides the button and the password option. Text that starts
     * with the encrypted-key header turns the button into change-password and offers to save the
     * password. Any other text makes it protect-with-password.
     */
    private void updateStaticKeyButton() {
        if((staticKeyText.getText().length() == 0) || (staticKeyGroup.getVisibility() != View.VISIBLE)) {
            encryptStaticKeyButton.setVisibility(View.GONE);
            saveStaticKeyPasswordGroup.setVisibility(View.GONE);
            saveStaticKeyPassword.setChecked(false);
        } else {
            encryptStaticKeyButton.setVisibility(View.VISIBLE);
            if(staticKeyText.getText().toString().startsWith("------BEGIN ENCRYPTED STATIC KEY------")) {
                encryptStaticKeyButton.setText(R.string.change_password);
                // The listener is swapped on each call, so this method must run again whenever the
                // key text changes, as the dialogs and the import result do.
                encryptStaticKeyButton.setOnClickListener(changePasswordListener);
                saveStaticKeyPasswordGroup.setVisibility(View.VISIBLE);
            } else {
                encryptStaticKeyButton.setText(R.string.protect_with_password);
                encryptStaticKeyButton.setOnClickListener(passwordProtectListener);
                saveStaticKeyPasswordGroup.setVisibility(View.GONE);
                // Unchecked while hidden, so save() does not write a password for a key that has
                // none.
                saveStaticKeyPassword.setChecked(false);
            }
        }
    }

    /**
     * Encrypts a plain static key with the new password and copies that password into the password
     * field. An empty new password leaves the key as it is, but the follow-up updates still run so
     * the button matches the text.
     */
    private View.OnClickListener passwordProtectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChangePasswordDialog.newSetPasswordInstance(r -> {
                if(r.isConfirmed()) {
                    if(!r.getNewPassword().isEmpty()) {
                        String encKey = CertUtils.encryptStaticKey(staticKeyText.getText().toString(), r.getNewPassword());
                        staticKeyText.setText(encKey);
                        staticKeyPasswordText.setText(r.getNewPassword());
                    }
                    updateStaticKeyButton();
                    // Fingerprint fields follow the save-password groups, so they are refreshed
                    // after the button update may have changed a group.
                    updateFingerprintVisibility();
                }
            }).show(getFragmentManager(), "CPD");
        }
    };
	
	/**
	 * Decrypts with the old password first; a null result shows a wrong-password error and leaves
	 * the key unchanged. An empty new password keeps the key decrypted, which the next
	 * updateStaticKeyButton treats as a plain key.
	 */
	private View.OnClickListener changePasswordListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            ChangePasswordDialog.newChangePasswordInstance(r -> {
                if(r.isConfirmed()) {
                    String key = CertUtils.decryptStaticKey(staticKeyText.getText().toString(), r.getOldPassword());
                    if(key != null) {
                        if(!r.getNewPassword().isEmpty())
                            key = CertUtils.encryptStaticKey(key, r.getNewPassword());
                        // A null from encryptStaticKey leaves the key text as it was.
                        if(key != null) {
                            staticKeyText.setText(key);
                            staticKeyPasswordText.setText(r.getNewPassword());
                        }
                    } else {
                        CommonDialog.newInstance(getString(R.string.error), getString(R.string.error_wrong_password)).show(getFragmentManager(), "MDF");
                    }
                    updateStaticKeyButton();
                    updateFingerprintVisibility();
                }
            }).show(getFragmentManager(), "CPD");
		}
	};

    /**
     * Works only on API 23 (M) and above; below that the fingerprint fields keep whatever state
     * they had. With fingerprint use on, each fingerprint field mirrors its save-password group
     * and all three save boxes are unchecked. The save boxes' listeners in turn uncheck
     * fingerprint use, so the two choices exclude each other.
     */
    private void updateFingerprintVisibility() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(useFingerprintAuthentication.isChecked()) {
                if(savePrivateKeyPasswordGroup.getVisibility() == View.VISIBLE)
                    fingerprintPrivateKeyPasswordText.setVisibility(View.VISIBLE);
                else
                    fingerprintPrivateKeyPasswordText.setVisibility(View.GONE);
                if(saveStaticKeyPasswordGroup.getVisibility() == View.VISIBLE)
                    fingerprintStaticKeyPasswordText.setVisibility(View.VISIBLE);
                else
                    fingerprintStaticKeyPasswordText.setVisibility(View.GONE);
                if(saveUserPasswordGroup.getVisibility() == View.VISIBLE) {
                    fingerprintUserNameText.setVisibility(View.VISIBLE);
                    fingerprintUserPasswordText.setVisibility(View.VISIBLE);
                } else {
                    fingerprintUserNameText.setVisibility(View.GONE);
                    fingerprintUserPasswordText.setVisibility(View.GONE);
                }
                // Unchecking fires the save boxes' listeners, which hide their password fields;
                // the key and user listeners also refresh forget-passwords.
                savePrivateKeyPassword.setChecked(false);
                saveStaticKeyPassword.setChecked(false);
                saveUserPassword.setChecked(false);
            } else {
                fingerprintPrivateKeyPasswordText.setVisibility(View.GONE);
                fingerprintStaticKeyPasswordText.setVisibility(View.GONE);
                fingerprintUserNameText.setVisibility(View.GONE);
                fingerprintUserPasswordText.setVisibility(View.GONE);
            }
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// All widget lookups happen here, and the rest of the class assumes these fields are set,
		// so load() and the update helpers may only run after this.
		View content = inflater.inflate(R.layout.edit_ovpn_authentication, container, false);
        certStg = content.findViewById(R.id.cert_stg);
        certCnText = content.findViewById(R.id.cert_cn);
        caCertsText = content.findViewById(R.id.ca_certs);
        extraCertsText = content.findViewById(R.id.extra_certs);
		keyChainAliasText = content.findViewById(R.id.key_chain_alias);
		authModeSpinner = content.findViewById(R.id.auth_mode);
		savePrivateKeyPassword = content.findViewById(R.id.save_private_key_password);
		privateKeyPasswordText = content.findViewById(R.id.private_key_password);
		saveUserPassword = content.findViewById(R.id.save_user_password);
		userNameText = content.findViewById(R.id.user);
		userPasswordText = content.findViewById(R.id.password);
		useFingerprintAuthentication = content.findViewById(R.id.use_fingerprint_authentication);
		fingerprintPrivateKeyPasswordText = content.findViewById(R.id.fingerprint_private_key_password);
		fingerprintStaticKeyPasswordText = content.findViewById(R.id.fingerprint_static_key_password);
		fingerprintUserNameText = content.findViewById(R.id.fingerprint_user_name);
		fingerprintUserPasswordText = content.findViewById(R.id.fingerprint_user_password);
		authRetry = content.findViewById(R.id.auth_retry);
		forgetPasswords = content.findViewById(R.id.forget_passwords);
		useTlsCrypt = content.findViewById(R.id.use_tls_crypt);
		useTlsAuth = content.findViewById(R.id.use_tls_auth);
		tlsKeyText = content.findViewById(R.id.tls_key);
		tlsAuthDirSpinner = content.findViewById(R.id.tls_auth_dir);
		encryptStaticKeyButton = content.findViewById(R.id.encrypt_static_key_button);
		saveStaticKeyPassword = content.findViewById(R.id.save_static_key_password);
		staticKeyPasswordText = content.findViewById(R.id.static_key_password);
		staticKeyText = content.findViewById(R.id.static_key);
		staticKeyDirSpinner = content.findViewById(R.id.static_key__dir);
		authModeAdapter = new AuthModeAdapter(getActivity());
        authModeSpinner.setAdapter(authModeAdapter);
        certStgGroup = content.findViewById(R.id.cert_stg_grp);
        certCaGroup = content.findViewById(R.id.cert_ca_grp);
        certPemGroup = content.findViewById(R.id.cert_pem_grp);
        certSysGroup = content.findViewById(R.id.cert_sys_grp);
        staticKeyGroup = content.findViewById(R.id.static_key_grp);
        savePrivateKeyPasswordGroup = content.findViewById(R.id.save_private_key_password_grp);
        saveUserPasswordGroup = content.findViewById(R.id.save_user_password_grp);
		tlsAuthCryptGroup = content.findViewById(R.id.tls_auth_crypt_grp);
        tlsAuthCryptSettingsGroup = content.findViewById(R.id.tls_auth_crypt_settings_grp);
        tlsAuthDirGroup = content.findViewById(R.id.tls_auth_dir_grp);
        saveStaticKeyPasswordGroup = content.findViewById(R.id.save_static_key_password_grp);
        certCnText.setOnClickListener(certChooserListener);
        caCertsText.setOnClickListener(certChooserListener);
        extraCertsText.setOnClickListener(certChooserListener);
		tlsKeyText.setOnClickListener(fileChooserListener);
		content.findViewById(R.id.import_static_key_button).setOnClickListener(fileChooserListener);
		// Each mode change reapplies visibility and then runs the helpers in this order, because
		// each reads visibility set by the earlier ones: forget-passwords reads the key-password
		// group that updateEncryptedKeyVisibility fixes, and the fingerprint update reads all of
		// them.
		authModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				applyAuthMode(authModeAdapter.getAuthModeValue(position));
                updateEncryptedKeyVisibility();
                updateStaticKeyButton();
                updateForgetPasswords();
                updateFingerprintVisibility();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        // Repeats applyAuthMode's storage switch for the radio alone, then refreshes the helpers
        // that read those groups.
        certStg.setOnCheckedChangeListener((group, checkedId) -> {
            if(certStg.getCheckedRadioButtonId() == R.id.cert_app_stg) {
                certCaGroup.setVisibility(View.VISIBLE);
                certPemGroup.setVisibility(View.VISIBLE);
                savePrivateKeyPasswordGroup.setVisibility(View.VISIBLE);
                certSysGroup.setVisibility(View.GONE);
            } else {
                certCaGroup.setVisibility(View.GONE);
                certPemGroup.setVisibility(View.GONE);
                savePrivateKeyPasswordGroup.setVisibility(View.GONE);
                certSysGroup.setVisibility(View.VISIBLE);
            }
            updateForgetPasswords();
            updateFingerprintVisibility();
        });
		// Checking a save box turns fingerprint use off, the counterpart of
		// updateFingerprintVisibility unchecking the save boxes.
		savePrivateKeyPassword.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                useFingerprintAuthentication.setChecked(false);
                privateKeyPasswordText.setVisibility(View.VISIBLE);
                privateKeyPasswordText.requestFocus();
            } else {
                privateKeyPasswordText.setVisibility(View.GONE);
            }
            updateForgetPasswords();
        });
		saveUserPassword.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                useFingerprintAuthentication.setChecked(false);
                userNameText.setVisibility(View.VISIBLE);
                userPasswordText.setVisibility(View.VISIBLE);
                userNameText.requestFocus();
            } else {
                userNameText.setVisibility(View.GONE);
                userPasswordText.setVisibility(View.GONE);
            }
            updateForgetPasswords();
        });
        // Without fingerprint hardware no listener is attached and the whole fingerprint group is
        // hidden.
        if(FingerprintHelper.isHardwareDetected(getActivity())) {
            useFingerprintAuthentication.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Turning it on with no enrolled fingerprint is undone at once; the
                // setChecked(false) call re-enters this listener with isChecked false.
                if(isChecked && !FingerprintHelper.hasEnrolledFingerprints(getActivity())) {
                    useFingerprintAuthentication.setChecked(false);
                    CommonDialog.newInstance(getString(R.string.error), getString(R.string.error_no_registered_fingerprint)).show(getFragmentManager(), "MDF");
                } else
                    updateFingerprintVisibility();
            });
        } else
            content.findViewById(R.id.fingerprint_authentication_grp).setVisibility(View.GONE);
		saveStaticKeyPassword.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                useFingerprintAuthentication.setChecked(false);
                staticKeyPasswordText.setVisibility(View.VISIBLE);
                staticKeyPasswordText.requestFocus();
            } else {
                staticKeyPasswordText.setVisibility(View.GONE);
            }
        });
		// Returns false so the field still handles the key; the refresh catches the password
		// becoming empty or non-empty.
		userPasswordText.setOnKeyListener((v, keyCode, event) -> {
            updateForgetPasswords();
            return false;
        });
        // TLS crypt and TLS auth exclude each other and share tlsKeyText, and only TLS auth shows
        // the direction spinner; the settings group hides only when both are off.
        useTlsCrypt.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                tlsAuthCryptSettingsGroup.setVisibility(View.VISIBLE);
                useTlsAuth.setChecked(false);
                tlsAuthDirGroup.setVisibility(View.GONE);
            } else {
                if(!useTlsAuth.isChecked())
                    tlsAuthCryptSettingsGroup.setVisibility(View.GONE);
            }
        });
        useTlsAuth.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                tlsAuthCryptSettingsGroup.setVisibility(View.VISIBLE);
                useTlsCrypt.setChecked(false);
                tlsAuthDirGroup.setVisibility(View.VISIBLE);
            } else {
                if(!useTlsCrypt.isChecked())
                    tlsAuthCryptSettingsGroup.setVisibility(View.GONE);
            }
        });
        // Asks KeyChain for an RSA key alias with no issuers, host or preselected alias; the
        // choice comes back through alias().
        keyChainAliasText.setOnClickListener(view -> {
            KeyChain.choosePrivateKeyAlias(getActivity(), AuthenticationFragment.this, new String[]{"RSA"}, null, null, -1, null);
        });
		// profile is null only the first time a view is created; with a retained instance it stays
		// set, so later views skip load().
		if(profile == null) {
			profile = ((EditActivity)getActivity()).getProfile();
			load();
		}
		return content;
	}

	@Override
	public void load() {
        // 7 is used when the profile stores no mode, and the spinner then keeps its default
        // position.
        int authMode = 7;
        if(profile.contains(46)) {
            authMode = profile.getInt(46);
            authModeSpinner.setSelection(authModeAdapter.positionOfValue(authMode));
        }
        // Runs before the storage radio is set, so its storage branch sees the radio's current
        // state; if check() changes the radio, the certStg listener updates the groups.
        applyAuthMode(authMode);
        if(profile.contains(1015))
            certStg.check(R.id.cert_sys_stg);
        else
            certStg.check(R.id.cert_app_stg);
        // The PEMs go into fields rather than widgets; only the CN is displayed.
        certPem = profile.getString(37);
        certCnText.setText(profile.getString(36));
        privateKeyPem = profile.getString(39);
        // Wrapped in a new ArrayList, so the clear() in save() empties this copy rather than the
        // list the profile returned.
        caCerts = new ArrayList<>(profile.getCaCerts());
        caCertsText.setText(certsToText(caCerts));
        extraCerts = new ArrayList<>(profile.getExtraCerts());
        extraCertsText.setText(certsToText(extraCerts));
		keyChainAliasText.setText(profile.getString(1016));
		savePrivateKeyPassword.setChecked(profile.contains(29));
		privateKeyPasswordText.setText(profile.getString(30));
		// Either flag restores the box, matching save(), which writes 1017 with the name and 1018
		// only with a non-empty password.
		saveUserPassword.setChecked(profile.contains(1017) || profile.contains(1018));
		userNameText.setText(profile.getString(32));
		userPasswordText.setText(profile.getString(33));
        if(FingerprintHelper.isHardwareDetected(getActivity())) {
            if(FingerprintHelper.hasEnrolledFingerprints(getActivity())) {
                // setChecked can fire the fingerprint listener early; the update calls at the end
                // recompute from the fully loaded state.
                useFingerprintAuthentication.setChecked(profile.contains(1046));
                // Both fingerprint password fields read key 1047, chosen by the mode bits; save()
                // writes that key from whichever field is shown, the static key field last.
                if((authMode & 7) == 7)
				    fingerprintPrivateKeyPasswordText.setText(profile.getString(1047));
                if((authMode & 16) == 16)
                    fingerprintStaticKeyPasswordText.setText(profile.getString(1047));
                fingerprintUserNameText.setText(profile.getString(1048));
                fingerprintUserPasswordText.setText(profile.getString(1049));
            } else {
                useFingerprintAuthentication.setChecked(false);
            }
        } else {
            useFingerprintAuthentication.setChecked(false);
            useFingerprintAuthentication.setVisibility(View.GONE);
        }
		authRetry.setChecked(profile.contains(94));
		forgetPasswords.setChecked(profile.contains(1023));
		// If both 92 and 41 exist, the later 41 text ends up in the shared key field.
		if(profile.contains(92)) {
			useTlsCrypt.setChecked(true);
			tlsKeyText.setText(profile.getString(92));
		}
		if(profile.contains(41)) {
			useTlsAuth.setChecked(true);
			tlsKeyText.setText(profile.getString(41));
			if(profile.contains(72))
				tlsAuthDirSpinner.setSelection(profile.getInt(72) + 1);
		}
        if((authMode & 16) == 16) {
            staticKeyText.setText(profile.getString(44));
            if(profile.contains(72))
                staticKeyDirSpinner.setSelection(profile.getInt(72) + 1);
            saveStaticKeyPassword.setChecked(profile.contains(1037));
            staticKeyPasswordText.setText(profile.getString(1038));
        }
        // These run last, in this order, so they see every loaded field; for example, a saved
        // key-password box is unchecked again if the key PEM is not encrypted or if fingerprint
        // use is on.
        updateEncryptedKeyVisibility();
        updateStaticKeyButton();
        updateForgetPasswords();
        updateFingerprintVisibility();
	}

	@Override
	public void setUserVisible(boolean userVisible) {
		this.userVisible = userVisible;
	}

    @Override
    public void alias(String alias) {
        // KeyChain answers on a binder thread; the view is set on the UI thread.
        keyChainAliasText.post(() -> keyChainAliasText.setText(alias));
    }

    @Override
	public boolean validate() {
		boolean valid = true;
		// Reads the mode from the spinner, not the profile, so it checks what the user has picked
		// now.
		int authMode = authModeAdapter.getAuthModeValue(authModeSpinner.getSelectedItemPosition());
		if((authMode & 3) == 3) {
            if((authMode & 7) == 7) {
                if(certStg.getCheckedRadioButtonId() == R.id.cert_app_stg) {
                    // The key PEM must be non-empty together with the CN.
                    if(certCnText.getText().toString().trim().isEmpty() || privateKeyPem.isEmpty()) {
                        // Errors are shown only while the page is visible, but valid becomes false
                        // either way.
                        if(isUserVisible())
                            certCnText.setError(getResources().getString(R.string.error_mandatory_field));
                        valid = false;
                    }
                    if(caCertsText.getText().toString().trim().isEmpty()) {
                        if(isUserVisible())
                            caCertsText.setError(getResources().getString(R.string.error_mandatory_field));
                        valid = false;
                    }
                } else {
                    if(keyChainAliasText.getText().toString().trim().isEmpty()) {
                        if(isUserVisible())
                            keyChainAliasText.setError(getResources().getString(R.string.error_mandatory_field));
                        valid = false;
                    }
                }
            } else {
                if(caCertsText.getText().toString().trim().isEmpty()) {
                    if(isUserVisible())
                        caCertsText.setError(getResources().getString(R.string.error_mandatory_field));
                    valid = false;
                }
            }
			// Only a key the password does not open marks the password field.
			if(savePrivateKeyPassword.isChecked()) {
                boolean keyOpened;
                try {
                    // An exception from decryption counts as a wrong password instead of leaving
                    // validate().
                    keyOpened = CertUtils.decryptPrivateKey(privateKeyPem, privateKeyPasswordText.getText().toString()) != null;
                } catch(Exception e) {
                    keyOpened = false;
                }
                if(!keyOpened)
                    valid = false;
				if(!keyOpened && isUserVisible())
					privateKeyPasswordText.setError(getResources().getString(R.string.error_wrong_password));
			}
			if(saveUserPassword.isChecked()) {
				if(userNameText.getText().toString().trim().isEmpty()) {
					if(isUserVisible())
						userNameText.setError(getResources().getString(R.string.error_mandatory_field));
					valid = false;
				}
			}
			// Checks only the fingerprint fields that updateFingerprintVisibility showed, and a
			// password must also open its key, as in the save-password checks.
			if(useFingerprintAuthentication.isChecked()) {
				if(fingerprintPrivateKeyPasswordText.getVisibility() == View.VISIBLE) {
					if(fingerprintPrivateKeyPasswordText.getText().toString().trim().isEmpty()) {
						if(isUserVisible())
							fingerprintPrivateKeyPasswordText.setError(getResources().getString(R.string.error_mandatory_field));
						valid = false;
                    } else if(CertUtils.decryptPrivateKey(privateKeyPem, fingerprintPrivateKeyPasswordText.getText().toString()) == null) {
                        if(isUserVisible())
                            fingerprintPrivateKeyPasswordText.setError(getResources().getString(R.string.error_wrong_password));
                        valid = false;
                    }
                }
				if(fingerprintStaticKeyPasswordText.getVisibility() == View.VISIBLE) {
					if(fingerprintStaticKeyPasswordText.getText().toString().trim().isEmpty()) {
						if(isUserVisible())
							fingerprintStaticKeyPasswordText.setError(getResources().getString(R.string.error_mandatory_field));
						valid = false;
                    } else if(CertUtils.decryptStaticKey(staticKeyText.getText().toString(), fingerprintStaticKeyPasswordText.getText().toString()) == null)  {
                        if(isUserVisible())
                            fingerprintStaticKeyPasswordText.setError(getResources().getString(R.string.error_wrong_password));
                        valid = false;
                    }
                }
				if(fingerprintUserNameText.getVisibility() == View.VISIBLE) {
					if(fingerprintUserNameText.getText().toString().trim().isEmpty()) {
						if(isUserVisible())
							fingerprintUserNameText.setError(getResources().getString(R.string.error_mandatory_field));
						valid = false;
					}
				}
				if(fingerprintUserPasswordText.getVisibility() == View.VISIBLE) {
					if(fingerprintUserPasswordText.getText().toString().trim().isEmpty()) {
						if(isUserVisible())
							fingerprintUserPasswordText.setError(getResources().getString(R.string.error_mandatory_field));
						valid = false;
					}
				}
			}
			// Both TLS options need the shared key text; it is not trimmed here, unlike most of
			// the mandatory checks.
			if(useTlsCrypt.isChecked()) {
				if(tlsKeyText.getText().toString().isEmpty()) {
					if(isUserVisible())
						tlsKeyText.setError(getResources().getString(R.string.error_mandatory_field));
					valid = false;
				}
			}
			if(useTlsAuth.isChecked()) {
				if(tlsKeyText.getText().toString().isEmpty()) {
					if(isUserVisible())
						tlsKeyText.setError(getResources().getString(R.string.error_mandatory_field));
					valid = false;
				}
			}
		}
		// The static key checks sit outside the bit-3 block, so they apply to any mode with bit
		// 16.
		if((authMode & 16) == 16) {
			if(staticKeyText.getText().toString().trim().isEmpty()) {
				if(isUserVisible())
					staticKeyText.setError(getResources().getString(R.string.error_mandatory_field));
				valid = false;
			}
			if(saveStaticKeyPassword.isChecked()) {
                boolean keyOpened;
                try {
                    // A static key that does not open with the saved password fails the same way
                    // as a wrong key password.
                    keyOpened = CertUtils.decryptStaticKey(staticKeyText.getText().toString(), staticKeyPasswordText.getText().toString()) != null;
                } catch (Exception e) {
                    keyOpened = false;
                }
                if(!keyOpened)
                    valid = false;
                if(!keyOpened && isUserVisible())
					staticKeyPasswordText.setError(getResources().getString(R.string.error_wrong_password));
            }
		}
		return valid;
	}

	@Override
	public void save() {
		// The listed keys are removed first, so a change of mode or storage leaves none of their
		// old values; the writes below add back only what the current state uses.
		profile.remove(1015);
		profile.remove(29);
		profile.remove(30);
		profile.remove(1017);
		profile.remove(1018);
		profile.remove(32);
		profile.remove(33);
		profile.remove(94);
        profile.remove(1047);
        profile.remove(1048);
        profile.remove(1049);
        profile.remove(1023);
        profile.remove(36);
        profile.remove(37);
        profile.remove(39);
        profile.remove(1016);
        profile.remove(92);
        profile.remove(41);
        profile.remove(1037);
        profile.remove(1038);
		profile.remove(44);
		profile.remove(72);
		// The mode comes from the spinner, and putInt repeats what applyAuthMode already stored.
		int authMode = authModeAdapter.getAuthModeValue(authModeSpinner.getSelectedItemPosition());
		profile.putInt(46, authMode);
		if((authMode & 3) == 3) {
			if((authMode & 7) == 7) {
				if(certStg.getCheckedRadioButtonId() == R.id.cert_app_stg) {
					// clearValue(29) records the checkbox, which load() reads back with
					// contains(29).
					if(savePrivateKeyPassword.isChecked()) {
						profile.clearValue(29);
						profile.putText(30, privateKeyPasswordText.getText());
					}
                    // Also written in the bit 8 branch, so modes without app storage can keep it
                    // too.
                    if(forgetPasswords.isChecked())
                        profile.clearValue(1023);
                    profile.putText(36, certCnText.getText());
                    profile.putString(37, certPem);
                    profile.putString(39, privateKeyPem);
                } else {
                    // System storage keeps no app certificates: the field lists are emptied and
                    // saved empty below.
                    caCerts.clear();
                    extraCerts.clear();
                    profile.clearValue(1015);
                    profile.putText(1016, keyChainAliasText.getText());
                }
            }
            // Runs for every mode with bits 1 and 2, including those where only CA certificates
            // were editable.
            profile.setCaCerts(caCerts);
            profile.setExtraCerts(extraCerts);
			if(useTlsCrypt.isChecked())
				profile.putText(92, tlsKeyText.getText());
			if(useTlsAuth.isChecked()) {
                // Position minus one gives the stored direction; position 0 writes nothing.
                if(tlsAuthDirSpinner.getSelectedItemPosition() > 0)
                    profile.putInt(72, tlsAuthDirSpinner.getSelectedItemPosition() - 1);
                profile.putText(41, tlsKeyText.getText());
            }
		}
		if((authMode & 8) == 8) {
			if(saveUserPassword.isChecked()) {
				profile.clearValue(1017);
				profile.putText(32, userNameText.getText());
                // The 1018 flag and the password are written only when a password was typed.
                if(!userPasswordText.getText().toString().isEmpty()) {
                    profile.clearValue(1018);
                    profile.putText(33, userPasswordText.getText());
                }
			}
			if(authRetry.isChecked())
				profile.clearValue(94);
			if(forgetPasswords.isChecked())
				profile.clearValue(1023);
		}
		// Key 72 may already hold the TLS auth direction; this write comes later, so its value is
		// the one that remains.
		if((authMode & 16) == 16) {
            if(staticKeyDirSpinner.getSelectedItemPosition() > 0)
                profile.putInt(72, staticKeyDirSpinner.getSelectedItemPosition() - 1);
            profile.putText(44, staticKeyText.getText());
            if(saveStaticKeyPassword.isChecked()) {
                profile.clearValue(1037);
                profile.putText(1038, staticKeyPasswordText.getText());
            }
        }
		// Uses the visibility set by updateFingerprintVisibility; when both password fields are
		// shown they share key 1047 and the static key password is written last. Key 1046 is not
		// in the removal list above, so it is deleted only when the box is unchecked.
		if(useFingerprintAuthentication.isChecked()) {
			if((fingerprintPrivateKeyPasswordText.getVisibility() != View.VISIBLE) && (fingerprintStaticKeyPasswordText.getVisibility() != View.VISIBLE) && (fingerprintUserNameText.getVisibility() != View.VISIBLE))
				profile.clearValue(1046);
			else {
                if(fingerprintPrivateKeyPasswordText.getVisibility() == View.VISIBLE)
                    profile.putText(1047, fingerprintPrivateKeyPasswordText.getText());
                if(fingerprintStaticKeyPasswordText.getVisibility() == View.VISIBLE)
                    profile.putText(1047, fingerprintStaticKeyPasswordText.getText());
                if(fingerprintUserNameText.getVisibility() == View.VISIBLE) {
					profile.putText(1048, fingerprintUserNameText.getText());
					profile.putText(1049, fingerprintUserPasswordText.getText());
				}
			}
		} else
			profile.remove(1046);
	}

	@Override
	public boolean isUserVisible() {
		return userVisible;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result changes nothing.
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == 1) {
                // Remembers the picked path for the next time the picker opens.
                AppPrefs.setLastCertPath(getActivity(), data.getStringExtra("P03"));
                if(pendingImportViewId == R.id.tls_key) {
                    try {
                        // A failure in readStaticKey is shown with its message, and the field
                        // keeps its old text.
                        tlsKeyText.setText(OvpnProfile.readStaticKey(getActivity(), data.getData()));
                        tlsKeyText.setError(null);
                    } catch(Exception e) {
                        CommonDialog.newInstance(getString(R.string.error), e.getMessage()).show(getFragmentManager(), "MDF");
                    }
                } else if(pendingImportViewId == R.id.import_static_key_button) {
                    try {
                        staticKeyText.setText(OvpnProfile.readStaticKey(getActivity(), data.getData()));
                        staticKeyText.setError(null);
                        // The TLS key has no button state, so only the static key branch refreshes
                        // the helpers.
                        updateStaticKeyButton();
                        updateFingerprintVisibility();
                    } catch(Exception e) {
                        CommonDialog.newInstance(getString(R.string.error), e.getMessage()).show(getFragmentManager(), "MDF");
                    }
                }
            } else if(requestCode == 2) {
                // Missing extras are replaced with empty values. updateEncryptedKeyVisibility and
                // validate() call isEmpty() on privateKeyPem, so it must never be null.
                certPem = data.getStringExtra("P02");
                if(certPem == null)
                    certPem = "";
                // A missing CN extra gives null, which setText shows as empty.
                certCnText.setText(data.getStringExtra("P01"));
                certCnText.setError(null);
                privateKeyPem = data.getStringExtra("P03");
                if(privateKeyPem == null)
                    privateKeyPem = "";
                // Unchecked cast of the serializable extra; a missing list becomes an empty one so
                // that save() can call setCaCerts and clear() on it.
                caCerts = (ArrayList<CertUtils.CertEntry>)data.getSerializableExtra("P04");
                if(caCerts == null)
                    caCerts = new ArrayList<>();
                caCertsText.setText(certsToText(caCerts));
                caCertsText.setError(null);
                extraCerts = (ArrayList<CertUtils.CertEntry>)data.getSerializableExtra("P05");
                if(extraCerts == null)
                    extraCerts = new ArrayList<>();
                extraCertsText.setText(certsToText(extraCerts));
                extraCertsText.setError(null);
                // Refreshes after the new key PEM: the key-password option follows its ENCRYPTED
                // marker, and the forget-passwords box and fingerprint fields follow that group.
                updateEncryptedKeyVisibility();
                updateForgetPasswords();
                updateFingerprintVisibility();
            }
        }
    }
}
