/*
 * Edits the profile's cipher, digest and renegotiation settings as one page of the profile editor.
 * load copies profile values into two spinners and three checkbox and text pairs, validate checks
 * the numeric fields whose boxes are checked, and save first removes every key it owns and then
 * writes back only what is selected. The renegotiation controls are read, checked and written only
 * when bit 1 of the integer under key 46 is set. The instance is retained and loads the profile
 * once, during its first onCreateView.
 */
package it.valrevan.openvpn;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

public class CryptoFragment extends Fragment implements EditPage {
    private Spinner cipherSpinner;
    private Spinner authSpinner;
    private CheckBox renegSecCheck;
    private CheckBox renegBytesCheck;
    private CheckBox renegPktsCheck;
    private TextView renegSecText;
    private TextView renegBytesText;
    private TextView renegPktsText;
    private OvpnProfile profile;
    /**
     * Set by setUserVisible; validate marks errors and moves focus only while this is true, but
     * returns false either way.
     */
    private boolean userVisible;

    public CryptoFragment() {
        setRetainInstance(true);
    }

    @Override
    public void load() {
        // The stored string is looked up in AppPrefs.CIPHERS to find the spinner position; without
        // the key the spinner keeps the position it already has.
        if (profile.contains(48)) {
            int pos = AppPrefs.AlgorithmInfo.indexOf(AppPrefs.CIPHERS, profile.getString(48));
            cipherSpinner.setSelection(pos);
        }

        if (profile.contains(49)) {
            int pos = AppPrefs.AlgorithmInfo.indexOf(AppPrefs.DIGESTS, profile.getString(49));
            authSpinner.setSelection(pos);
        }

        int flags = profile.getInt(46);
        // With bit 1 clear the renegotiation controls are left as the layout has them and are
        // ignored by validate and save.
        if ((flags & 1) == 1) {
            // The seconds box is checked when key 24 is absent; save writes key 24 through
            // clearValue when the box is unchecked or the text is 0.
            renegSecCheck.setChecked(!profile.contains(24));
            // Without key 23 the field shows 3600, and save skips that text again, so an untouched
            // value round-trips with key 23 still absent.
            if (profile.contains(23))
                renegSecText.setText(profile.getString(23));
            else
                renegSecText.setText("3600");
            // The bytes and packets boxes are checked only when their key exists, and their text
            // is filled only then.
            renegBytesCheck.setChecked(profile.contains(50));
            if (renegBytesCheck.isChecked())
                renegBytesText.setText(profile.getString(50));
            renegPktsCheck.setChecked(profile.contains(51));
            if (renegPktsCheck.isChecked())
                renegPktsText.setText(profile.getString(51));
        }
    }

    @Override
    public void setUserVisible(boolean userVisible) {
        this.userVisible = userVisible;
    }

    @Override
    public boolean validate() {
        boolean valid = true;
        int flags = profile.getInt(46);

        if ((flags & 1) == 1) {
            if (renegSecCheck.isChecked()) {
                int reneg = 0;
                // A parse failure leaves 0, so empty, non-numeric or out-of-int-range text such as
                // 3000000000 counts as invalid.
                try { reneg = Integer.parseInt(renegSecText.getText().toString()); } catch (Exception e) {}
                if (reneg <= 0) {
                    if (isUserVisible()) {
                        renegSecText.setError(getResources().getString(R.string.error_mandatory_field));
                        renegSecText.requestFocus();
                    }
                    valid = false;
                }
            }
            if (renegBytesCheck.isChecked()) {
                int bytes = 0;
                try { bytes = Integer.parseInt(renegBytesText.getText().toString()); } catch (Exception e) {}
                if (bytes <= 0) {
                    if (isUserVisible()) {
                        renegBytesText.setError(getResources().getString(R.string.error_mandatory_field));
                        // Only the first invalid field takes focus: once valid is false, later
                        // fields get an error mark but not focus.
                        if (valid) renegBytesText.requestFocus();
                    }
                    valid = false;
                }
            }
            if (renegPktsCheck.isChecked()) {
                int packets = 0;
                try { packets = Integer.parseInt(renegPktsText.getText().toString()); } catch (Exception e) {}
                if (packets <= 0) {
                    if (isUserVisible()) {
                        renegPktsText.setError(getResources().getString(R.string.error_mandatory_field));
                        if (valid) renegPktsText.requestFocus();
                    }
                    valid = false;
                }
            }
        }
        return valid;
    }

    @Override
    public void save() {
        // Removing all six keys first means an unchecked option or a spinner at position 0 leaves
        // no stale value behind.
        profile.remove(48);
        profile.remove(49);
        profile.remove(24);
        profile.remove(23);
        profile.remove(50);
        profile.remove(51);

        // Position 0 is never stored; any later choice is saved as the selected item's toString().
        if (cipherSpinner.getSelectedItemPosition() > 0)
            profile.putString(48, cipherSpinner.getSelectedItem().toString());

        if (authSpinner.getSelectedItemPosition() > 0)
            profile.putString(49, authSpinner.getSelectedItem().toString());

        int flags = profile.getInt(46);
        if ((flags & 1) == 1) {
            // "0" disables renegotiation, "3600" is the default and is not stored
            if (renegSecCheck.isChecked()) {
                if (renegSecText.getText().toString().trim().equals("0"))
                    profile.clearValue(24);
                else if (!renegSecText.getText().toString().trim().equals("3600"))
                    profile.putText(23, renegSecText.getText());
            } else
                profile.clearValue(24);
            if (renegBytesCheck.isChecked())
                profile.putText(50, renegBytesText.getText());
            if (renegPktsCheck.isChecked())
                profile.putText(51, renegPktsText.getText());
        }
    }

    @Override
    public boolean isUserVisible() {
        return userVisible;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.edit_ovpn_crypto, container, false);
        cipherSpinner = (Spinner)v.findViewById(R.id.cipher);
        authSpinner = (Spinner)v.findViewById(R.id.auth);
        renegSecCheck = (CheckBox)v.findViewById(R.id.set_reneg_sec);
        renegSecText = (TextView)v.findViewById(R.id.reneg_sec);
        renegBytesCheck = (CheckBox)v.findViewById(R.id.set_reneg_bytes);
        renegBytesText = (TextView)v.findViewById(R.id.reneg_bytes);
        renegPktsCheck = (CheckBox)v.findViewById(R.id.set_reneg_pkts);
        renegPktsText = (TextView)v.findViewById(R.id.reneg_pkts);

        ArrayAdapter<AppPrefs.AlgorithmInfo> cipherAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, AppPrefs.CIPHERS);
        cipherAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cipherSpinner.setAdapter(cipherAdapter);
        ArrayAdapter<AppPrefs.AlgorithmInfo> hashAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, AppPrefs.DIGESTS);
        hashAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        authSpinner.setAdapter(hashAdapter);

        renegSecCheck.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                renegSecText.setVisibility(View.VISIBLE);
                renegSecText.requestFocus();
            } else
                renegSecText.setVisibility(View.GONE);
        });

        renegBytesCheck.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                renegBytesText.setVisibility(View.VISIBLE);
                renegBytesText.requestFocus();
            } else
                renegBytesText.setVisibility(View.GONE);
        });

        renegPktsCheck.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                renegPktsText.setVisibility(View.VISIBLE);
                renegPktsText.requestFocus();
            } else
                renegPktsText.setVisibility(View.GONE);
        });

        // The checkbox listeners are attached before load, so checked states that load changes
        // also show or hide the matching text fields.
        if (profile == null) {
            profile = ((EditActivity)getActivity()).getProfile();
            load();
        }
        return v;
    }
}
