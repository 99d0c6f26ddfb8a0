/*
 * Edits a VPN profile's notification options with check boxes and system ringtone pickers. load()
 * copies numeric profile keys into the boxes and into the three ringtone URIs. The user then
 * toggles boxes and picks ringtones, and save() writes everything back. save() first removes every
 * key it owns and then re-adds only those whose boxes are checked, so an unchecked option leaves
 * no entry in the profile. The profile comes from the hosting EditActivity on the first view
 * creation and is kept by the retained instance afterwards.
 */
package it.valrevan.openvpn;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

public class EditNotificationsFragment
        extends
            Fragment
        implements
            EditPage {

    /**
     * Profile shared with the hosting EditActivity; it stays null until the first onCreateView,
     * and that null is what triggers the one-time load().
     */
    private OvpnProfile profile;
    /**
     * Set and read only through setUserVisible and isUserVisible.
     */
    private boolean userVisible;

    private CheckBox hideIconBox;
    private CheckBox noSpeedTimeBox;
    private CheckBox soundPwdBox;
    private TextView soundPwdNameText;
    /**
     * Picked ringtone for the sound key 1025; null means nothing was stored or picked, which shows
     * the default title and is saved as an empty string.
     */
    private Uri pwdRingtoneUri;
    private CheckBox vibratePwdBox;
    private CheckBox lightsPwdBox;
    private CheckBox soundConnectBox;
    private TextView soundConnectNameText;
    /**
     * Picked ringtone for the sound key 1028, with the same null handling as pwdRingtoneUri.
     */
    private Uri connectRingtoneUri;
    private CheckBox vibrateConnectBox;
    private CheckBox lightsConnectBox;
    private CheckBox soundDisconnectBox;
    private TextView soundDisconnectNameText;
    /**
     * Picked ringtone for the sound key 1031, with the same null handling as pwdRingtoneUri.
     */
    private Uri disconnectRingtoneUri;
    private CheckBox vibrateDisconnectBox;
    private CheckBox lightsDisconnectBox;

    public EditNotificationsFragment() {
        // Retaining the instance keeps profile and the picked URIs across activity recreation, so
        // onCreateView skips load() and earlier picks are not lost.
        setRetainInstance(true);
    }

    // Private Methods

    private String getRingtoneTitle(Uri ringtoneUri) {
        // A null URI, or any exception while loading the ringtone or reading its title, leaves the
        // default string from R.string._default as the result.
        String title = getString(R.string._default);
        if (ringtoneUri != null) {
            try {
                Activity activity = getActivity();
                Ringtone ringtone = RingtoneManager.getRingtone(activity, ringtoneUri);
                title = ringtone.getTitle(activity);
            } catch (Exception e) {
                // ignore
            }
        }
        return title;
    }

    // Overriden Methods

    @Override
    public void load() {
        // The hide-icon option is offered only on Jelly Bean and later; on older releases the box
        // is hidden and key 1004 is not read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            hideIconBox.setChecked(profile.contains(1004));
        else
            hideIconBox.setVisibility(View.GONE);

        noSpeedTimeBox.setChecked(profile.contains(1034));

        soundPwdBox.setChecked(profile.contains(1025));
        // An empty stored string maps to a null URI. For example, a sound enabled with no ringtone
        // chosen is saved as "" under 1025, so here contains(1025) checks the box while the title
        // falls back to the default.
        String ringtone = profile.getString(1025);
        if (!ringtone.isEmpty())
            pwdRingtoneUri = Uri.parse(ringtone);
        else
            pwdRingtoneUri = null;
        soundPwdNameText.setText(getRingtoneTitle(pwdRingtoneUri));

        vibratePwdBox.setChecked(profile.contains(1024));
        lightsPwdBox.setChecked(profile.contains(1026));

        soundConnectBox.setChecked(profile.contains(1028));
        ringtone = profile.getString(1028);
        if (!ringtone.isEmpty())
            connectRingtoneUri = Uri.parse(ringtone);
        else
            connectRingtoneUri = null;
        soundConnectNameText.setText(getRingtoneTitle(connectRingtoneUri));

        vibrateConnectBox.setChecked(profile.contains(1027));
        lightsConnectBox.setChecked(profile.contains(1029));

        soundDisconnectBox.setChecked(profile.contains(1031));
        ringtone = profile.getString(1031);
        if (!ringtone.isEmpty())
            disconnectRingtoneUri = Uri.parse(ringtone);
        else
            disconnectRingtoneUri = null;
        soundDisconnectNameText.setText(getRingtoneTitle(disconnectRingtoneUri));

        vibrateDisconnectBox.setChecked(profile.contains(1030));
        lightsDisconnectBox.setChecked(profile.contains(1032));
    }

    @Override
    public void setUserVisible(boolean visible) {
        userVisible = visible;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void save() {
        // Every key this page manages is dropped first, so the checks below only add entries; an
        // unchecked box leaves its key absent, which load() reads as unchecked through contains().
        profile.remove(1004);
        profile.remove(1034);
        profile.remove(1024);
        profile.remove(1025);
        profile.remove(1026);
        profile.remove(1027);
        profile.remove(1028);
        profile.remove(1029);
        profile.remove(1030);
        profile.remove(1031);
        profile.remove(1032);

        // Flag options are re-added with clearValue under the same keys that load() tests with
        // contains().
        if (hideIconBox.isChecked())
            profile.clearValue(1004);

        if (noSpeedTimeBox.isChecked())
            profile.clearValue(1034);

        if (soundPwdBox.isChecked()) {
            // A checked sound with no picked URI is still stored, as an empty string, so the
            // checked state survives while the ringtone stays the default.
            String ringtone = pwdRingtoneUri != null ? pwdRingtoneUri.toString() : "";
            profile.putString(1025, ringtone);
        }

        if (vibratePwdBox.isChecked())
            profile.clearValue(1024);

        if (lightsPwdBox.isChecked())
            profile.clearValue(1026);

        if (soundConnectBox.isChecked()) {
            String ringtone = connectRingtoneUri != null ? connectRingtoneUri.toString() : "";
            profile.putString(1028, ringtone);
        }

        if (vibrateConnectBox.isChecked())
            profile.clearValue(1027);

        if (lightsConnectBox.isChecked())
            profile.clearValue(1029);

        if (soundDisconnectBox.isChecked()) {
            String ringtone = disconnectRingtoneUri != null ? disconnectRingtoneUri.toString() : "";
            profile.putString(1031, ringtone);
        }

        if (vibrateDisconnectBox.isChecked())
            profile.clearValue(1030);

        if (lightsDisconnectBox.isChecked())
            profile.clearValue(1032);
    }

    @Override
    public boolean isUserVisible() {
        return userVisible;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 1, 2 and 3 match the pickers started for the password, connect and
        // disconnect sounds; a result other than RESULT_OK keeps the previous URI.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // A null extra clears the URI, and the title then shows the default.
                pwdRingtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                soundPwdNameText.setText(getRingtoneTitle(pwdRingtoneUri));
            } else if (requestCode == 2) {
                connectRingtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                soundConnectNameText.setText(getRingtoneTitle(connectRingtoneUri));
            } else if (requestCode == 3) {
                disconnectRingtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                soundDisconnectNameText.setText(getRingtoneTitle(disconnectRingtoneUri));
            }
        }
    }

    // Framework Methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are inflated fresh on every call, while the fields holding profile data survive on
        // the retained instance.
        View view = inflater.inflate(R.layout.edit_notifications, container, false);

        hideIconBox = (CheckBox) view.findViewById(R.id.hide_notification_icon);
        noSpeedTimeBox = (CheckBox) view.findViewById(R.id.no_notification_speed_time);
        soundPwdBox = (CheckBox) view.findViewById(R.id.sound_on_pwd_request);
        soundPwdNameText = (TextView) view.findViewById(R.id.sound_name_on_pwd_request);
        vibratePwdBox = (CheckBox) view.findViewById(R.id.vibrate_on_pwd_request);
        lightsPwdBox = (CheckBox) view.findViewById(R.id.lights_on_pwd_request);
        soundConnectBox = (CheckBox) view.findViewById(R.id.sound_on_connect);
        soundConnectNameText = (TextView) view.findViewById(R.id.sound_name_on_connect);
        vibrateConnectBox = (CheckBox) view.findViewById(R.id.vibrate_on_connect);
        lightsConnectBox = (CheckBox) view.findViewById(R.id.lights_on_connect);
        soundDisconnectBox = (CheckBox) view.findViewById(R.id.sound_on_disconnect);
        soundDisconnectNameText = (TextView) view.findViewById(R.id.sound_name_on_disconnect);
        vibrateDisconnectBox = (CheckBox) view.findViewById(R.id.vibrate_on_disconnect);
        lightsDisconnectBox = (CheckBox) view.findViewById(R.id.lights_on_disconnect);

        // Events Handlers

        soundPwdBox.setOnCheckedChangeListener(
                (v, isChecked) -> {
                    // The ringtone title is visible only while its sound box is checked;
                    // setChecked in load() fires this listener only when the state actually
                    // changes.
                    if (isChecked)
                        soundPwdNameText.setVisibility(View.VISIBLE);
                    else
                        soundPwdNameText.setVisibility(View.GONE);
                }
        );

        soundPwdNameText.setOnClickListener(
                v -> {
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    // The picked ringtone comes back to onActivityResult under request code 1.
                    startActivityForResult(intent, 1);
                }
        );

        soundConnectBox.setOnCheckedChangeListener(
                (v, isChecked) -> {
                    if (isChecked)
                        soundConnectNameText.setVisibility(View.VISIBLE);
                    else
                        soundConnectNameText.setVisibility(View.GONE);
                }
        );

        soundConnectNameText.setOnClickListener(
                v -> {
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    startActivityForResult(intent, 2);
                }
        );

        soundDisconnectBox.setOnCheckedChangeListener(
                (v, isChecked) -> {
                    if (isChecked)
                        soundDisconnectNameText.setVisibility(View.VISIBLE);
                    else
                        soundDisconnectNameText.setVisibility(View.GONE);
                }
        );

        soundDisconnectNameText.setOnClickListener(
                v -> {
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    startActivityForResult(intent, 3);
                }
        );

        // Init
        if (profile == null) {
            // Only the first view creation fetches and loads the profile; the listeners are
            // attached above, so a sound box that load() checks can reveal its title.
            profile = ((EditActivity) getActivity()).getProfile();
            load();
        }

        return view;
    }
}
