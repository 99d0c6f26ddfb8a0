package it.valrevan.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.valrevan.common.dialog.Callback;
import it.valrevan.common.dialog.CommonDialog;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Imports one .ovpn file into a new profile. Browse opens the file picker; the chosen file is read
 * by MainActivity's reader (the same one as a VIEW intent uses). On success the dialog closes and
 * the callback gets the profile; a file that cannot be read or holds no remote server leaves the
 * dialog open with the error, so another file can be chosen.
 */
public class ImportOvpnDialog extends CommonDialog<ImportOvpnDialog> {
    private VpnProfile profile;
    private TextView statusText;

    public ImportOvpnDialog() {
    }

    public static ImportOvpnDialog newInstance(Callback<ImportOvpnDialog> callback) {
        ImportOvpnDialog dlg = new ImportOvpnDialog();
        dlg.setCallback(callback);
        return dlg;
    }

    public VpnProfile getProfile() {
        return profile;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(getString(R.string.import_ovpn_profile));
        View view = inflater.inflate(R.layout.import_ovpn_dialog, container, false);
        statusText = (TextView) view.findViewById(R.id.import_status);
        // Browse only opens the picker; the dialog closes only after a file was read successfully.
        setPositiveButton(R.string.browse, v -> pickFile());
        setNegativeButton(R.string.cancel, null);
        return view;
    }

    private void pickFile() {
        ArrayList<String> filter = new ArrayList<>();
        filter.add(".ovpn");
        filter.add(".conf");
        String lastPath = AppPrefs.getLastOvpnPath(getActivity(), "");
        // Started from the fragment, so the result comes back to this dialog's onActivityResult
        // with request code 1.
        startActivityForResult(AppPrefs.createFilePickerIntent(getActivity(),
                getString(R.string.select_ovpn_file), lastPath, filter, true), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 1 || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return;
        // Only a non-empty path replaces the remembered folder.
        String path = data.getStringExtra("P03");
        if (!TextUtils.isEmpty(path))
            AppPrefs.setLastOvpnPath(getActivity(), path);
        try {
            // The cast requires the dialog to be shown from MainActivity.
            VpnProfile vpn = ((MainActivity) getActivity()).readVpnFromUri(data.getData());
            // A file without a remote server counts as a bad format, like a file that fails to
            // parse.
            if (!vpn.hasRemoteHost())
                throw new IllegalArgumentException(getString(R.string.error_bad_file_format));
            profile = vpn;
        } catch (IOException e) {
            statusText.setText(getString(R.string.error_cannot_open_file));
            return;
        } catch (Exception e) {
            statusText.setText(getString(R.string.error_bad_file_format));
            return;
        }
        // The callback runs before dismissing, while getProfile already gives the new profile.
        notifyResult();
        dismiss();
    }
}
