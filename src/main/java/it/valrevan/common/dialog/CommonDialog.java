package it.valrevan.common.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import it.valrevan.common.R;

/**
 * Base of the dialogs. Title, message, callback and up to three buttons may be set before the
 * dialog is shown or from inside onCreateView: they are applied once the dialog's views exist.
 * A layout that holds no button bar (R.id.positive_button...) is put into a frame that adds the
 * message above it and the button bar below it.
 *
 * The callback receives the dialog when it closes: after notifyResult() (isConfirmed() is true),
 * and also when it is cancelled, by a button set with a null listener or by Back (isCancelled()
 * is true). isPositive() tells whether the positive button closed it.
 */
public class CommonDialog<T> extends DialogFragment {
    /**
     * Parallel to BUTTON_WHICH and to the index setButton takes: 0 positive, 1 negative, 2
     * neutral.
     */
    private static final int[] BUTTON_IDS = {
            R.id.positive_button, R.id.negative_button, R.id.neutral_button };
    private static final int[] BUTTON_WHICH = {
            DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };

    private String title;
    private String message;
    private Callback<T> callback;
    /**
     * A text id of 0 means the button was never set, and bindButton hides it.
     */
    private final int[] buttonTexts = new int[3];
    private final View.OnClickListener[] buttonListeners = new View.OnClickListener[3];
    private View root;
    private boolean confirmed;
    /**
     * Stays 0, which is none of the BUTTON_ constants, until a button is clicked, so after Back
     * isPositive() is false.
     */
    private int clickedButton;

    /** A message dialog with an OK button. */
    public static MessageDialog newInstance(String title, String message) {
        return MessageDialog.newInstance(title, message, null);
    }

    /** A message dialog with OK and Cancel; the callback runs on both, isConfirmed() tells them apart. */
    public static MessageDialog newConfirmInstance(String title, String message, Callback<MessageDialog> callback) {
        MessageDialog dialog = MessageDialog.newInstance(title, message, callback);
        dialog.setConfirmation(true);
        return dialog;
    }

    /**
     * Before the dialog exists the title is only stored; onActivityCreated applies it.
     */
    public void setTitle(String title) {
        this.title = title;
        if (getDialog() != null) {
            getDialog().setTitle(title);
        }
    }

    public void setMessage(String message) {
        this.message = message;
        bindMessage();
    }

    public void setCallback(Callback<T> callback) {
        this.callback = callback;
    }

    public void setPositiveButton(int textId, View.OnClickListener listener) {
        setButton(0, textId, listener);
    }

    public void setNegativeButton(int textId, View.OnClickListener listener) {
        setButton(1, textId, listener);
    }

    public void setNeutralButton(int textId, View.OnClickListener listener) {
        setButton(2, textId, listener);
    }

    /** Marks the dialog confirmed and hands it to the callback; the caller dismisses it. */
    public void notifyResult() {
        confirmed = true;
        deliver();
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * True both after a cancel and while the dialog has not closed yet.
     */
    public boolean isCancelled() {
        return !confirmed;
    }

    public boolean isPositive() {
        return clickedButton == DialogInterface.BUTTON_POSITIVE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback and the values entered live in this instance, so it is kept across
        // configuration changes.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_CommonLibrary_Dialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // There is no dialog when the fragment is embedded instead of shown as one, and then
        // nothing is bound.
        if (getDialog() == null) {
            return;
        }
        View view = getView();
        // A layout without its own button bar goes into the common frame; with no view at all, the
        // frame alone holds the message and the buttons.
        if (view == null || view.findViewById(R.id.positive_button) == null) {
            ViewGroup frame = (ViewGroup) LayoutInflater.from(getDialog().getContext())
                    .inflate(R.layout.common_dialog, null);
            // The view is already attached to the dialog's content, and a view can have only one
            // parent, so it is detached before it moves into the frame.
            if (view != null) {
                ((ViewGroup) view.getParent()).removeView(view);
                ((ViewGroup) frame.findViewById(R.id.content)).addView(view);
            }
            getDialog().setContentView(frame);
            view = frame;
        }
        // Must be set before binding: bindMessage and bindButton do nothing while root is null.
        root = view;
        if (title != null) {
            getDialog().setTitle(title);
        }
        bindMessage();
        for (int i = 0; i < 3; i++) {
            bindButton(i);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel, such as Back, reaches the callback as not confirmed.
        super.onCancel(dialog);
        confirmed = false;
        deliver();
    }

    @Override
    public void onDestroyView() {
        // Without this a retained dialog is dismissed when its view goes on rotation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        // While root is cleared, setters only store their values, and the next onActivityCreated
        // binds them.
        root = null;
        super.onDestroyView();
    }

    @SuppressWarnings("unchecked")
    private void deliver() {
        // The cast holds only while T is the dialog's own class, as in CommonDialog<InputDialog>.
        if (callback != null) {
            callback.onResult((T) this);
        }
    }

    private void setButton(int index, int textId, View.OnClickListener listener) {
        buttonTexts[index] = textId;
        buttonListeners[index] = listener;
        bindButton(index);
    }

    private void bindMessage() {
        // Only a message set here is shown; a layout that shows its own message is left alone.
        TextView messageView = root != null ? (TextView) root.findViewById(R.id.message) : null;
        // An empty string hides the message view so no blank line is left.
        if (messageView != null && message != null) {
            messageView.setText(message);
            messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        }
    }

    private void bindButton(final int index) {
        Button button = root != null ? (Button) root.findViewById(BUTTON_IDS[index]) : null;
        if (button == null) {
            return;
        }
        if (buttonTexts[index] == 0) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(buttonTexts[index]);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded before the listener runs, so isPositive() is already right inside the
                // callback.
                clickedButton = BUTTON_WHICH[index];
                if (buttonListeners[index] != null) {
                    buttonListeners[index].onClick(v);
                } else {
                    // A button without a listener cancels: the callback still hears of it.
                    confirmed = false;
                    deliver();
                    dismiss();
                }
            }
        });
    }
}
