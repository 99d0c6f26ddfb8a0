/*
 * Asks how to restore a backup: whether to merge, and a password when the caller requests one. Ok
 * only notifies the callback and dismisses once any visible password field is non-empty. The
 * callback then reads getPassword and isMergeChecked.
 */
package it.valrevan.openvpn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import it.valrevan.common.dialog.CommonDialog;
import it.valrevan.common.dialog.Callback;

public class RestoreBackupDialog extends CommonDialog<RestoreBackupDialog> {
    private boolean passwordGroupVisible;
    private EditText passwordField;
    private CheckBox mergeBox;
    private View passwordGroup;

    public RestoreBackupDialog() {
    }

    public static RestoreBackupDialog newInstance(boolean passwordGroupVisible,
            final Callback<RestoreBackupDialog> callback) {
        RestoreBackupDialog dlg = new RestoreBackupDialog();
        dlg.setPasswordGroupVisible(passwordGroupVisible);
        dlg.setCallback(callback);
        return dlg;
    }

    public void setPasswordGroupVisible(final boolean value) {
        passwordGroupVisible = value;
    }

    /**
     * This getter and isMergeChecked return "" or false before the view exists.
     */
    public String getPassword() {
        return (passwordField != null) ? passwordField.getText().toString() : "";
    }

    public boolean isMergeChecked() {
        return mergeBox != null && mergeBox.isChecked();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        setTitle(getString(R.string.restore_backup));
        View view = inflater.inflate(R.layout.restore_backup_dialog, container);
        mergeBox = view.findViewById(R.id.merge);
        passwordGroup = view.findViewById(R.id.password_grp);
        passwordField = view.findViewById(R.id.password);
        // The flag is read here, so setPasswordGroupVisible must be called before the view is
        // built. When the group is shown, the field also takes focus.
        if (passwordGroupVisible) {
            passwordGroup.setVisibility(View.VISIBLE);
            passwordField.requestFocus();
        } else
            passwordGroup.setVisibility(View.GONE);

        setPositiveButton(R.string.ok, v -> {
            // The check uses the group's current visibility, so a hidden group needs no password.
            // An empty visible field shows an error and keeps the dialog open.
            if (passwordGroup.getVisibility() == View.VISIBLE && passwordField.getText()
                    .toString().isEmpty())
                passwordField.setError(getString(R.string.error_mandatory_field));
            else {
                notifyResult();
                dismiss();
            }
        });
        setNegativeButton(R.string.cancel, null);
        return view;
    }
}
