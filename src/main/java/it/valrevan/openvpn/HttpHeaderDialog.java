/*
 * Dialog for entering one HTTP header name and value: newInstance stores an optional existing
 * header and a callback, onCreateView prefills the fields from it, and OK builds a new header,
 * reports it through notifyResult and closes.
 */
package it.valrevan.openvpn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import it.valrevan.common.dialog.Callback;
import it.valrevan.common.dialog.CommonDialog;

public class HttpHeaderDialog extends CommonDialog<HttpHeaderDialog>
{
    private EditText nameEdit;
    private EditText valueEdit;
    /**
     * Holds the header to prefill and, after OK, the new header the callback reads through
     * getHeader.
     */
    VpnProfile.HttpHeader header;

    public static HttpHeaderDialog newInstance(
        VpnProfile.HttpHeader header,
        Callback<HttpHeaderDialog> callback) {
        HttpHeaderDialog dialog = new HttpHeaderDialog();
        dialog.setHeader(header);
        dialog.setCallback(callback);
        return dialog;
    }

    public void setHeader(VpnProfile.HttpHeader header) {
        this.header = header;
    }

    public VpnProfile.HttpHeader getHeader() {
        return header;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(getString(R.string.edit_http_header));

        View v = inflater.inflate(R.layout.edit_http_header_dialog, container);
        nameEdit = (EditText)v.findViewById(R.id.name);
        valueEdit = (EditText)v.findViewById(R.id.value);

        if (header != null) {
            nameEdit.setText(header.getName());
            valueEdit.setText(header.getValue());
        }

        setPositiveButton(android.R.string.ok, v1 -> {
            // The name is checked first, so only one error appears per click; a name of only
            // spaces fails, while the value is not trimmed, so a single-space value passes.
            if (nameEdit.getText().toString().trim().isEmpty())
                nameEdit.setError(getString(R.string.error_mandatory_field));
            else if (valueEdit.getText().toString().isEmpty())
                valueEdit.setError(getString(R.string.error_mandatory_field));
            else {
                // A new HttpHeader replaces the field rather than changing the one passed in.
                header = new VpnProfile.HttpHeader(nameEdit.getText().toString(), valueEdit.getText().toString());
                // The result is reported before the dialog is dismissed.
                notifyResult();
                dismiss();
            }
        });
        // Cancel has no listener, so it only closes the dialog.
        setNegativeButton(android.R.string.cancel, null);

        return v;
    }
}
