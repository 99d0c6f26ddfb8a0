/*
 * Builds a password dialog in one of two modes, chosen by which factory creates it. In set mode
 * only the new-password field is visible; in change mode the old-password group is shown as well
 * and the title changes. OK hands the dialog to the callback, which then reads the typed
 * passwords. Cancel and Back reach the callback with isCancelled() true.
 */
package it.valrevan.common.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import it.valrevan.common.R;

/**
 * Asks for a new password, and for the old one too when a password is being changed. An empty
 * new password is allowed.
 */
public class ChangePasswordDialog extends CommonDialog<ChangePasswordDialog> {
    /**
     * Set only by newChangePasswordInstance. It lives in the instance rather than in fragment
     * arguments, so it survives rotation only because CommonDialog retains the instance.
     */
    private boolean changePassword;
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;

    public static ChangePasswordDialog newSetPasswordInstance(Callback<ChangePasswordDialog> callback) {
        ChangePasswordDialog dialog = new ChangePasswordDialog();
        dialog.setCallback(callback);
        return dialog;
    }

    public static ChangePasswordDialog newChangePasswordInstance(Callback<ChangePasswordDialog> callback) {
        ChangePasswordDialog dialog = newSetPasswordInstance(callback);
        dialog.changePassword = true;
        return dialog;
    }

    /**
     * Returns an empty string before onCreateView runs. In set mode the old-password field still
     * exists but is hidden, so its own text is returned.
     */
    public String getOldPassword() {
        return oldPasswordEdit != null ? oldPasswordEdit.getText().toString() : "";
    }

    public String getNewPassword() {
        return newPasswordEdit != null ? newPasswordEdit.getText().toString() : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Safe before the dialog exists, because CommonDialog stores the title and applies it
        // again in onActivityCreated.
        setTitle(getString(changePassword ? R.string.change_password : R.string.set_password));
        View view = inflater.inflate(R.layout.change_password_dialog, container, false);
        oldPasswordEdit = (EditText) view.findViewById(R.id.old_password);
        newPasswordEdit = (EditText) view.findViewById(R.id.new_password);
        view.findViewById(R.id.old_password_grp).setVisibility(changePassword ? View.VISIBLE : View.GONE);
        setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismiss, while the EditTexts still hold what was typed.
                notifyResult();
                dismiss();
            }
        });
        // A null listener makes CommonDialog treat this button as cancel: it calls the callback
        // with isConfirmed() false and then dismisses.
        setNegativeButton(R.string.cancel, null);
        return view;
    }
}
