/*
 * Asks for a user name and password in a dialog, optionally offering to save the password or to
 * use fingerprint authentication, and reports through the callback given to newInstance.
 * newInstance stores the default user and the options before any view exists, and onCreateView
 * applies them when it builds the layout. The getters read the widgets afterwards and return an
 * empty string or false until the view has been created. The positive button, the neutral button
 * and the Enter key in the password field all call notifyResult and then dismiss.
 */
package it.valrevan.openvpn;

import android.os.Bundle;
import android.text.TextUtils;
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

public class UserAuthDialog extends CommonDialog<UserAuthDialog> {
    private EditText userField;
    private EditText passwordField;
    private CheckBox savePasswordBox;
    private CheckBox fingerprintBox;
    private String defaultUser;
    private boolean savePasswordOption;
    private boolean fingerprintForced;

    public static UserAuthDialog newInstance(String message, String user, boolean savePasswordOption, boolean fingerprintForced,
                                             Callback<UserAuthDialog> completion) {
        UserAuthDialog instance = new UserAuthDialog();
        instance.setMessage(message);
        instance.setDefaultUser(user);
        instance.setSavePasswordOption(savePasswordOption);
        instance.setFingerprintForced(fingerprintForced);
        instance.setCallback(completion);
        return instance;
    }

    public void setSavePasswordOption(boolean savePasswordOption) {
        this.savePasswordOption = savePasswordOption;
    }

    public void setDefaultUser(String defaultUser) {
        this.defaultUser = defaultUser;
    }

    public void setFingerprintForced(boolean fingerprintForced) {
        this.fingerprintForced = fingerprintForced;
    }

    /**
     * Returns an empty string before onCreateView has run, whatever defaultUser holds.
     */
    public String getUser() {
        return userField != null ? userField.getText().toString() : "";
    }

    public String getPassword() {
        return passwordField != null ? passwordField.getText().toString() : "";
    }

    public boolean isSavePassword() {
        return savePasswordBox != null && savePasswordBox.isChecked();
    }

    public boolean isUseFingerprint() {
        return fingerprintBox != null && fingerprintBox.isChecked();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.user_authentication_dialog, container);

        userField = (EditText) view.findViewById(R.id.user);
        passwordField = (EditText) view.findViewById(R.id.password);
        savePasswordBox = (CheckBox) view.findViewById(R.id.save_password);
        fingerprintBox = (CheckBox) view.findViewById(R.id.use_fingerprint_authentication);

        // A known user name is filled in and focus moves to the password field; with a null or
        // empty default, the user field stays empty.
        if (!TextUtils.isEmpty(defaultUser)) {
            userField.setText(defaultUser);
            passwordField.requestFocus();
        }

        // The save and fingerprint boxes exclude each other: checking either one unchecks the
        // other.
        if (savePasswordOption) {
            savePasswordBox.setVisibility(View.VISIBLE);
            savePasswordBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    fingerprintBox.setChecked(false);
                }
            });
        } else {
            savePasswordBox.setVisibility(View.GONE);
        }

        // The fingerprint box becomes visible only when FingerprintHelper.isReady is true. If
        // fingerprint use is forced, the save box is hidden and the fingerprint box is checked and
        // locked, so isUseFingerprint returns true.
        if (FingerprintHelper.isReady(getActivity())) {
            fingerprintBox.setVisibility(View.VISIBLE);
            fingerprintBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    savePasswordBox.setChecked(false);
                }
            });
            if (fingerprintForced) {
                savePasswordBox.setVisibility(View.GONE);
                fingerprintBox.setChecked(true);
                fingerprintBox.setEnabled(false);
            }
        }

        setPositiveButton(R.string.ok, v -> {
            notifyResult();
            dismiss();
        });
        setNegativeButton(R.string.hide, null);
        // The neutral button reports through the same notifyResult and dismiss path as the
        // positive button.
        setNeutralButton(R.string.disconnect, v -> {
            notifyResult();
            dismiss();
        });

        // Only the password field submits on Enter; Enter is consumed on both press and release,
        // so the field never handles it itself.
        passwordField.setOnKeyListener((v, keyCode, event) -> {
            boolean processed = false;
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // Down and up both come here; only the release submits.
                if (event.getAction() == KeyEvent.ACTION_UP)
                    view.findViewById(R.id.positive_button).performClick();
                processed = true;
            }
            return processed;
        });

        // Asks the window to keep the soft keyboard shown while the dialog is up.
        Window w = getDialog().getWindow();
        if (w != null) {
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        return view;
    }
}
