package it.valrevan.common.dialog;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.valrevan.common.R;

/**
 * Shows a text with OK, or with OK and Cancel when it asks for a confirmation. The details form
 * shows a long text (e.g. a certificate) in a fixed-width, selectable font.
 */
public class MessageDialog extends CommonDialog<MessageDialog> {
    /**
     * Shown in the layout's own text view, not through setMessage, so the frame's message view is
     * left as it is.
     */
    private String text;
    /**
     * Set only through newConfirmInstance; without it the dialog has just OK, though Back still
     * cancels it.
     */
    private boolean confirmation;
    private boolean details;

    /** A message dialog whose callback runs when it is closed. */
    public static MessageDialog newInstance(String title, String message, Callback<MessageDialog> callback) {
        MessageDialog dialog = new MessageDialog();
        dialog.setTitle(title);
        dialog.text = message;
        dialog.setCallback(callback);
        return dialog;
    }

    public static MessageDialog newDetailsInstance(String title, String details) {
        MessageDialog dialog = newInstance(title, details, null);
        dialog.details = true;
        return dialog;
    }

    void setConfirmation(boolean confirmation) {
        this.confirmation = confirmation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_dialog, container, false);
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setText(text);
        // The details form uses a fixed-width font so aligned text stays aligned, and it can be
        // selected for copying.
        if (details) {
            textView.setTypeface(Typeface.MONOSPACE);
            textView.setTextIsSelectable(true);
        }
        setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyResult();
                dismiss();
            }
        });
        if (confirmation) {
            setNegativeButton(R.string.cancel, null);
        }
        return view;
    }
}
