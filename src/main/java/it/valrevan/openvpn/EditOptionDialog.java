/*
 * Dialog that edits one configuration line made of a key followed by a value. The key is picked
 * from a spinner of option names and the value is typed freely; on OK the two are joined into
 * option, the callback is notified and the dialog closes. When an existing line is given, it is
 * split at its first space to preselect the key and fill in the value.
 */
package it.valrevan.openvpn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import it.valrevan.common.dialog.Callback;
import it.valrevan.common.dialog.CommonDialog;

public class EditOptionDialog
        extends
            CommonDialog<EditOptionDialog> {

    /**
     * Passed to OvpnProfile.filterOptions to choose which option names the spinner offers.
     */
    private boolean compatMode;
    /**
     * Holds the input line before the dialog shows and the joined result after OK; a null input
     * becomes an empty string.
     */
    private String option;
    private ArrayAdapter<String> optionAdapter;
    private Spinner optionSpinner;
    private EditText valueEdit;

    public EditOptionDialog() {
    }

    public static EditOptionDialog newInstance(boolean compatMode,
            String option, Callback<EditOptionDialog> callback) {
        EditOptionDialog dialog = new EditOptionDialog();
        dialog.setCompatMode(compatMode);
        dialog.setOption(option);
        dialog.setCallback(callback);
        return dialog;
    }

    // Properties

    public void setCompatMode(boolean compatMode) {
        this.compatMode = compatMode;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public String getOption() {
        return option;
    }

    // Lifecycle Methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setTitle(getString(R.string.edit_option));
        View view = inflater.inflate(R.layout.edit_option_dialog, container);

        optionSpinner = view.findViewById(R.id.option);
        valueEdit = view.findViewById(R.id.value);

        if (savedInstanceState == null) {
            // The adapter is built only on first creation and then kept in the field for later
            // views of the same instance.
            optionAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                    OvpnProfile.filterOptions(null, compatMode));
            optionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
        optionSpinner.setAdapter(optionAdapter);

        setPositiveButton(android.R.string.ok, v -> {
            // Option & Value
            option = String.format("%s %s",
                    optionSpinner.getSelectedItem(),
                    valueEdit.getText().toString().trim());

            notifyResult();
            dismiss();
        });

        setNegativeButton(android.R.string.cancel, null);

        // Split the option into key and value only on first creation
        if (savedInstanceState == null) {
            String key;
            String value;
            String keyValue = "";

            if (option != null) {
                keyValue = option.trim();
                String[] ln = keyValue.split(" ", 2);
                if (ln.length == 2) {
                    key = ln[0];
                    value = ln[1];
                } else {
                    key = keyValue;
                    value = "";
                }

                // A key missing from the spinner list gives position -1, which leaves the spinner
                // at its default selection while the value is still filled in.
                int position = optionAdapter.getPosition(key);
                if (position >= 0)
                    optionSpinner.setSelection(position);

                valueEdit.setText(value);
            } else {
                option = "";
            }
        }

        return view;
    }
}
