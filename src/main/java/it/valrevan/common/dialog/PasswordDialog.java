/*
 * Shows a password field under a message. OK confirms and dismisses; Cancel or Back reach the
 * callback as a cancel. The callback calls getPassword(), which is empty if the view was never
 * created.
 */
package it.valrevan.common.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import it.valrevan.common.R;

/**
 * Asks for a password under a message; getPassword() returns what was typed.
 */
public class PasswordDialog extends CommonDialog<PasswordDialog> {
    private EditText passwordEdit;

    public static PasswordDialog create(String title, String message, Callback<PasswordDialog> callback) {
        PasswordDialog dialog = new PasswordDialog();
        dialog.setTitle(title);
        // Only stored at this point; CommonDialog puts it into the message view once the views
        // exist.
        dialog.setMessage(message);
        dialog.setCallback(callback);
        return dialog;
    }

    /**
     * Reads the field live, so the value reflects the text at the moment the callback runs.
     */
    public String getPassword() {
        return passwordEdit != null ? passwordEdit.getText().toString() : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.password_dialog, container, false);
        passwordEdit = (EditText) view.findViewById(R.id.password);
        setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyResult();
                dismiss();
            }
        });
        // A null listener means cancel: the callback hears of it and the dialog closes.
        setNegativeButton(R.string.cancel, null);
        return view;
    }
}
