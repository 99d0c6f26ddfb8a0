/*
 * Notification settings page for Android 8.0 and later, where sound, vibration and lights belong
 * to system notification channels. Each button opens the system settings for one of the profile's
 * channels. On return the password, connect and disconnect channels are read back into fields, and
 * save() mirrors them into the same profile keys the older notifications page writes, along with
 * the flag from the single check box. The profile is fetched and loaded only on the first view
 * creation, and the retained instance keeps the mirrored values.
 */
package it.valrevan.openvpn;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

@TargetApi(Build.VERSION_CODES.O)
public class OreoNotificationsFragment
        extends
            Fragment
        implements
            EditPage {

    private OvpnProfile profile;
    private boolean userVisible;

    private CheckBox noSpeedTimeBox;
    /**
     * These fields mirror the password channel's sound, vibration and lights; they keep null and
     * false, or an earlier reading, when the channel does not exist.
     */
    private Uri pwdSoundUri;
    private boolean pwdVibrate;
    private boolean pwdLights;
    private Uri connectSoundUri;
    private boolean connectVibrate;
    private boolean connectLights;
    private Uri disconnectSoundUri;
    private boolean disconnectVibrate;
    private boolean disconnectLights;

    public OreoNotificationsFragment() {
        setRetainInstance(true);
    }

    // Private Methods

    private void loadChannelSettings() {
        // When getSystemService returns null, nothing is read and every mirrored field keeps its
        // value.
        NotificationManager notificationManager = (NotificationManager)
                getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            NotificationChannel pwdNotificationChannel =
                    notificationManager.getNotificationChannel(profile.getPasswordChannelId());
            // A channel that has not been created yet comes back as null and is skipped.
            if (pwdNotificationChannel != null) {
                pwdSoundUri = pwdNotificationChannel.getSound();
                pwdVibrate = pwdNotificationChannel.shouldVibrate();
                pwdLights = pwdNotificationChannel.shouldShowLights();
            }

            NotificationChannel connectNotificationChannel =
                    notificationManager.getNotificationChannel(profile.getConnectedChannelId());
            if (connectNotificationChannel != null) {
                connectSoundUri = connectNotificationChannel.getSound();
                connectVibrate = connectNotificationChannel.shouldVibrate();
                connectLights = connectNotificationChannel.shouldShowLights();
            }

            NotificationChannel disconnectNotificationChannel =
                    notificationManager.getNotificationChannel(profile.getDisconnectedChannelId());
            if (disconnectNotificationChannel != null) {
                disconnectSoundUri = disconnectNotificationChannel.getSound();
                disconnectVibrate = disconnectNotificationChannel.shouldVibrate();
                disconnectLights = disconnectNotificationChannel.shouldShowLights();
            }
        }
    }

    // Overriden Methods

    @Override
    public void load() {
        noSpeedTimeBox.setChecked(profile.contains(1034));
        loadChannelSettings();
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
        // Every mirrored key is removed first. Flags are then re-added with clearValue and sounds
        // with putString, so a channel without a sound leaves its key absent.
        profile.remove(1034);
        profile.remove(1025);
        profile.remove(1024);
        profile.remove(1026);
        profile.remove(1028);
        profile.remove(1027);
        profile.remove(1029);
        profile.remove(1031);
        profile.remove(1030);
        profile.remove(1032);

        if (noSpeedTimeBox.isChecked())
            profile.clearValue(1034);

        if (pwdSoundUri != null)
            profile.putString(1025, pwdSoundUri.toString());

        if (pwdVibrate)
            profile.clearValue(1024);

        if (pwdLights)
            profile.clearValue(1026);

        if (connectSoundUri != null)
            profile.putString(1028, connectSoundUri.toString());

        if (connectVibrate)
            profile.clearValue(1027);

        if (connectLights)
            profile.clearValue(1029);

        if (disconnectSoundUri != null)
            profile.putString(1031, disconnectSoundUri.toString());

        if (disconnectVibrate)
            profile.clearValue(1030);

        if (disconnectLights)
            profile.clearValue(1032);
    }

    @Override
    public boolean isUserVisible() {
        return userVisible;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request and result codes are ignored, so returning from any channel settings screen
        // re-reads all three channels.
        super.onActivityResult(requestCode, resultCode, data);
        loadChannelSettings();
    }

    // Lifecycle Methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_oreo_notifications, container, false);
        noSpeedTimeBox = view.findViewById(R.id.no_notification_speed_time);

        view.findViewById(R.id.on_password_request).setOnClickListener(
                v -> {
                    // The channel settings intent carries both the app package and the channel id
                    // so that the screen opens on this profile's channel.
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, profile.getPasswordChannelId());
                    startActivityForResult(intent, 1);
                }
        );

        view.findViewById(R.id.on_connect).setOnClickListener(
                v -> {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, profile.getConnectedChannelId());
                    startActivityForResult(intent, 2);
                }
        );

        view.findViewById(R.id.on_disconnect).setOnClickListener(
                v -> {
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, profile.getDisconnectedChannelId());
                    startActivityForResult(intent, 3);
                }
        );

        view.findViewById(R.id.on_status_change).setOnClickListener(
                v -> {
                    // The status channel can be opened here, but loadChannelSettings does not read
                    // it, so none of its settings reach the profile.
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, profile.getStatusChannelId());
                    startActivityForResult(intent, 4);
                }
        );

        // Init
        if (profile == null) {
            // Only the first view creation fetches the profile and reads the channels; later
            // recreations keep the retained fields.
            profile = ((EditActivity) getActivity()).getProfile();
            load();
        }

        return view;
    }
}
