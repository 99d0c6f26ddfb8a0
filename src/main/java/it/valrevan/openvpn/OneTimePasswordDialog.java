/*
 * Asks for a one-time password, with an optional message and label. Ok and Disconnect both notify
 * the callback and dismiss, and Enter in the field triggers Ok. A paste button fills the field
 * from plain-text clipboard content and submits at once. That button is hidden in onResume
 * whenever the clipboard holds no text, and dropped entirely when inputType is "text". The
 * callback reads the entry with getPassword.
 */
package it.valrevan.openvpn;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import it.valrevan.common.dialog.CommonDialog;
import it.valrevan.common.dialog.Callback;

public class OneTimePasswordDialog extends CommonDialog<OneTimePasswordDialog> {
    private String message;
    /**
     * Only the value "text" changes behavior; any other value keeps the input type set by the
     * layout.
     */
    private String inputType;
    private String label;
    private EditText passwordField;
    /**
     * Set to null when inputType is "text", and onCreateView and onResume check for null before
     * touching it.
     */
    private ImageButton pasteButton;

    public OneTimePasswordDialog() {
    }

    public static OneTimePasswordDialog newInstance(final String title, final String message,
            final String inputType, final String label,
            final Callback<OneTimePasswordDialog> callback) {
        final OneTimePasswordDialog dlg = new OneTimePasswordDialog();
        dlg.setTitle(title);
        dlg.setMessage(message);
        dlg.setInputType(inputType);
        dlg.setLabel(label);
        dlg.setCallback(callback);
        return dlg;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    private void setInputType(final String inputType) {
        this.inputType = inputType;
    }

    private void setLabel(final String label) {
        this.label = label;
    }

    @SuppressWarnings("deprecation")
    private CharSequence readClipboardText() {
        try {
            final ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(
                    Context.CLIPBOARD_SERVICE);
            if (cm.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                final ClipData cd = cm.getPrimaryClip();
                final CharSequence text = cd.getItemAt(0).getText();
                if (text != null)
                    return text;
            }
        } catch (final Exception ignored) {}
        return "";
    }

    public String getPassword() {
        // Returns "" before the view is created.
        return (passwordField != null) ? passwordField.getText().toString() : "";
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.one_time_password_dialog, container);
        // An empty message leaves the layout's message text as it is.
        if (!TextUtils.isEmpty(message)) {
            final TextView msgTextView = view.findViewById(R.id.message);
            msgTextView.setText(message);
        }
        if (!TextUtils.isEmpty(label)) {
            final TextView labelTextView = view.findViewById(R.id.label);
            labelTextView.setText(label);
        } else {
            view.findViewById(R.id.label).setVisibility(View.GONE);
        }
        passwordField = view.findViewById(R.id.password);
        pasteButton = view.findViewById(R.id.paste);
        // Switches the field to plain text with suggestions off, replacing the layout's input
        // type, and offers no paste in this mode.
        if (!TextUtils.isEmpty(inputType) && inputType.equals("text")) {
            passwordField.setInputType(
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            pasteButton.setVisibility(View.GONE);
            pasteButton = null;
        }
        setPositiveButton(R.string.ok, v -> {
            notifyResult();
            dismiss();
        });
        setNegativeButton(R.string.hide, null);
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
        if (pasteButton != null)
            pasteButton.setOnClickListener(v -> {
                // Submits right after pasting, so a non-empty clipboard completes the prompt in
                // one tap; an empty result does nothing.
                final CharSequence text = readClipboardText();
                if (!TextUtils.isEmpty(text)) {
                    passwordField.setText(text);
                    view.findViewById(R.id.positive_button).performClick();
                }
            });
        // Keeps the soft keyboard shown for the password field.
        final Window window = getDialog().getWindow();
        if (window != null)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecked on every resume, so the button follows clipboard changes made while the dialog
        // was in the background.
        if (pasteButton != null) {
            if (TextUtils.isEmpty(readClipboardText()))
                pasteButton.setVisibility(View.GONE);
            else
                pasteButton.setVisibility(View.VISIBLE);
        }
    }
}
