/*
 * Prompts for a private key password, with optional choices to save the password or to use
 * fingerprint authentication. The two check boxes exclude each other, and the fingerprint box is
 * offered only when FingerprintHelper.isReady returns true. fingerprintDefault forces fingerprint
 * on and hides the save option. Ok and Disconnect notify the callback and dismiss, Enter in the
 * field acts as Ok, and the getters read the widgets afterwards.
 */
package it.valrevan.openvpn;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import it.valrevan.common.dialog.CommonDialog;
import it.valrevan.common.dialog.Callback;
import it.valrevan.common.fingerprint.FingerprintHelper;

public class PrivateKeyPasswordDialog extends CommonDialog<PrivateKeyPasswordDialog> {
    private EditText passwordField;
    private CheckBox savePasswordBox;
    private CheckBox fingerprintBox;
    /**
     * Read in onCreateView, like fingerprintDefault, so both must be set before the view is built.
     */
    private boolean saveOptionEnabled;
    private boolean fingerprintDefault;

    public PrivateKeyPasswordDialog() {
    }

    public static PrivateKeyPasswordDialog newInstance(final String title,
            final boolean saveOptionEnabled, final boolean fingerprintDefault,
            final Callback<PrivateKeyPasswordDialog> callback) {
        PrivateKeyPasswordDialog dlg = new PrivateKeyPasswordDialog();
        dlg.setTitle(title);
        dlg.setSaveOptionEnabled(saveOptionEnabled);
        dlg.setFingerprintDefault(fingerprintDefault);
        dlg.setCallback(callback);
        return dlg;
    }

    public void setSaveOptionEnabled(final boolean saveOptionEnabled) {
        this.saveOptionEnabled = saveOptionEnabled;
    }

    public void setFingerprintDefault(boolean fingerprintDefault) {
        this.fingerprintDefault = fingerprintDefault;
    }

    /**
     * This getter and the two below return "" or false before the view exists.
     */
    public String getPassword() {
        return (passwordField != null) ? passwordField.getText().toString() : "";
    }

    public boolean isSavePasswordChecked() {
        return savePasswordBox != null && savePasswordBox.isChecked();
    }

    public boolean isFingerprintChecked() {
        return fingerprintBox != null && fingerprintBox.isChecked();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.private_key_password_dialog, container);
        passwordField = view.findViewById(R.id.password);
        savePasswordBox = view.findViewById(R.id.save_password);
        fingerprintBox = view.findViewById(R.id.use_fingerprint_authentication);
        // When saving is not enabled, the save box is hidden and no listener links it to the
        // fingerprint box.
        if (saveOptionEnabled) {
            savePasswordBox.setVisibility(View.VISIBLE);
            savePasswordBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked)
                    fingerprintBox.setChecked(false);
            });
        } else {
            savePasswordBox.setVisibility(View.GONE);
        }
        // When FingerprintHelper.isReady returns false, the fingerprint box keeps the visibility
        // set by the layout.
        if (FingerprintHelper.isReady(getActivity())) {
            fingerprintBox.setVisibility(View.VISIBLE);
            // Registered before setChecked(true) below, so forcing fingerprint on also clears the
            // save box.
            fingerprintBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked)
                    savePasswordBox.setChecked(false);
            });
            // The box is checked and then disabled, so the user cannot turn fingerprint off, and
            // the save box is hidden even when saveOptionEnabled is true.
            if (fingerprintDefault) {
                savePasswordBox.setVisibility(View.GONE);
                fingerprintBox.setChecked(true);
                fingerprintBox.setEnabled(false);
            }
        }
        // Ok and Disconnect run the same steps, so the callback sees the same password and box
        // states either way.
        setPositiveButton(R.string.ok, v -> {
            notifyResult();
            dismiss();
        });
        setNegativeButton(R.string.hide, null);
        // Disconnect uses the same callback as Ok; the receiver tells the two apart by isPositive().
        setNeutralButton(R.string.disconnect, v -> {
            notifyResult();
            dismiss();
        });
        passwordField.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // Down and up both come here; only the release submits.
                if (event.getAction() == KeyEvent.ACTION_UP)
                    view.findViewById(R.id.positive_button).performClick();
                return true;
            }
            return false;
        });
        // Keeps the soft keyboard shown for the password field.
        Window window = getDialog().getWindow();
        if (window != null)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return view;
    }
}
