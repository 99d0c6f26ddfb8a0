/*
 * Shows one text field under a label. The label goes through setMessage, so it is kept until
 * onActivityCreated binds it into the message view. OK confirms and Cancel cancels, and the
 * callback reads getInputText() in both cases.
 */
package it.valrevan.common.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import it.valrevan.common.R;

/**
 * Asks for one line of text under a label; getInputText() returns what was typed.
 */
public class InputDialog extends CommonDialog<InputDialog> {
    private EditText inputEdit;

    public static InputDialog newInstance(String title, String label, Callback<InputDialog> callback) {
        InputDialog dialog = new InputDialog();
        dialog.setTitle(title);
        // Called before any view exists, so it only stores the text; bindMessage shows it later if
        // the final layout has a message view.
        dialog.setMessage(label);
        dialog.setCallback(callback);
        return dialog;
    }

    public String getInputText() {
        return inputEdit != null ? inputEdit.getText().toString() : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.input_dialog, container, false);
        // Kept so getInputText can read the field after the callback fires.
        inputEdit = (EditText) view.findViewById(R.id.input);
        setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyResult();
                dismiss();
            }
        });
        // Cancelling still calls the callback, with isCancelled() true.
        setNegativeButton(R.string.cancel, null);
        return view;
    }
}
