/*
 * Shows one VPN profile with start/stop and pause/resume buttons and a pinned checkbox, and keeps
 * them in step with the service state. Between onStart and onStop a VpnStateReceiver passes state
 * changes to onVpnStateChanged. That method reads VpnClientService's static state to choose icons,
 * enablement and status text. Each tap first notifies the host through ConnectionActions, if the
 * host implements it, and then asks the profile to act. The options menu offers edit, delete, a
 * home-screen shortcut and .ovpn export. Export passes through a password prompt, a send-to
 * chooser and onActivityResult.
 */
package it.valrevan.openvpn;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import it.valrevan.common.dialog.CommonDialog;
import it.valrevan.common.dialog.PasswordDialog;
import it.valrevan.common.dialog.SendToDialog;
import it.valrevan.common.saveto.SendToSdCardActivity;
import it.valrevan.openvpn.VpnConnection.ConnectionState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class VpnDetailsFragment extends Fragment implements VpnStateReceiver.VpnStateListener {
    private ImageButton startStopButton;
    private ImageButton pauseResumeButton;
    private View pauseResumeGroup;
    private CheckBox preferredCheckBox;
    private TextView nameText;
    private TextView statusText;
    
    private VpnProfile profile;
    /**
     * Gates the options menu. onCreateView resets it to true each time the view is built, which
     * overrides an earlier setOptionsEnabled(false).
     */
    private boolean optionsEnabled;
    /**
     * Created once and reused. It is registered in onStart and unregistered in onStop.
     */
    private VpnStateReceiver stateMonitor;
    /**
     * Holds the key password while the document picker is open, because onActivityResult has no
     * other way to get it. It is cleared after the write.
     */
    private String pendingPassword;

    public void setOptionsEnabled(boolean enabled) {
        this.optionsEnabled = enabled;
    }

    /**
     * The pause/resume button does three jobs. In PWD_REQUEST it asks for the password, in
     * SAVE_SERVER_CERT_REQUEST it saves the server certificate, and otherwise it toggles pause
     * based on isPaused(). Start/stop connects only from DISCONNECTED and disconnects
     * from any other state.
     */
    private View.OnClickListener buttonClickListener = v -> {
        switch (v.getId()) {
        case R.id.btn_start_stop:
            if (VpnClientService.getConnectionState() == ConnectionState.DISCONNECTED)
                connect();
            else if (VpnClientService.getConnectionState() != ConnectionState.DISCONNECTED)
                disconnect();
            break;
        case R.id.btn_pause_resume:
            if (VpnClientService.getConnectionState() == ConnectionState.PWD_REQUEST)
                enterPassword();
            else if (VpnClientService.getConnectionState() == ConnectionState.SAVE_SERVER_CERT_REQUEST)
                saveServerCert();
            else {
                // A paused connection is resumed by the button. Otherwise it pauses.
                if (VpnClientService.isPaused())
                    resume();
                else
                    pause();
            }
            break;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        if (stateMonitor == null) 
            stateMonitor = new VpnStateReceiver(getActivity(), this);
        stateMonitor.register(false);
        
        // When the service is running and no profile has been set, the fragment adopts the
        // service's profile. A failed lookup leaves profile null.
        if (VpnClientService.isRunning() && profile == null) {
            try {
                profile = VpnProfile.findById(getActivity(), VpnClientService.getProfileId());
            } catch (Exception ex) {
            }
        }
        // Called even with null, so the checkbox and menu are refreshed on every start.
        setProfile(profile);
    }

    @Override
    public void onStop() {
        super.onStop();
        stateMonitor.unregister();
    }

    /**
     * Needs the views created in onCreateView. A non-null profile refreshes the checkbox, the name
     * and the button state through onVpnStateChanged. Null only unchecks the box and rebuilds the
     * menu.
     */
    public void setProfile(VpnProfile profile) {
        this.profile = profile;
        if (profile != null) {
            preferredCheckBox.setChecked(profile.isPinned());
            nameText.setText(profile.getName());
            onVpnStateChanged(VpnClientService.getConnectionState());
        }
        else {
            preferredCheckBox.setChecked(false);
            Activity a = getActivity();
            if (a != null)
                a.invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu stays empty when there is no profile, when options are off, or when the service
        // is running this same profile.
        if (profile == null || !optionsEnabled || (VpnClientService.isRunning() && profile.getId().equals(VpnClientService.getProfileId())))
            return;
        inflater.inflate(R.menu.vpn_connect, menu);
        MenuItem item = menu.findItem(R.id.export_ovpn);
        // The export item is shown only for OvpnProfile, because exportOvpn casts the profile to
        // that type.
        if (item != null)
            item.setVisible(profile instanceof OvpnProfile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A retained instance keeps profile and pendingPassword across configuration changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        optionsEnabled = true;
        
        View v = inflater.inflate(R.layout.vpn_connect, container, false);        
        pauseResumeButton = (ImageButton) v.findViewById(R.id.btn_pause_resume);
        pauseResumeGroup = v.findViewById(R.id.btn_pause_resume_grp);
        startStopButton = (ImageButton) v.findViewById(R.id.btn_start_stop);
        preferredCheckBox = (CheckBox) v.findViewById(R.id.preferred);
        nameText = (TextView) v.findViewById(R.id.name);
        statusText = (TextView) v.findViewById(R.id.status);
        startStopButton.setOnClickListener(buttonClickListener);
        pauseResumeButton.setOnClickListener(buttonClickListener);
        // Hidden until onVpnStateChanged shows it for the active profile.
        pauseResumeGroup.setVisibility(View.GONE);
        preferredCheckBox.setOnCheckedChangeListener((buttonview, isChecked) -> { 
            // Skipping when the value already matches keeps the setChecked calls in setProfile and
            // onProfileUpdated from saving the profile again.
            if (profile != null && profile.isPinned() != isChecked) {
                profile.setPinned(isChecked);
                profile.saveAndReload(getActivity());
            }
        });        
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;

        switch (item.getItemId()) {
        case R.id.add_to_home_screen:
            addToHomeScreen();
            break;
            
        case R.id.delete:
            // Wrapped in a list so the single delete goes through the same confirmDelete used for
            // several profiles.
            ArrayList<VpnProfile> profiles = new ArrayList<>();
            profiles.add(profile);
            confirmDelete(profiles);
            break;
            
        case R.id.edit:
            openProfile(profile, false);
            break;
            
        case R.id.export_ovpn:
            exportOvpn();
            break;
            
        default:
            isHandled = false;
            break;
        }

        return isHandled;
    }
        
    public void openProfile(VpnProfile p, boolean create) {
        // An unmodified profile is reloaded from storage by id, so the saved copy is the one
        // edited. A dirty profile is edited as it is, which keeps its unsaved changes. If the
        // lookup returns null, nothing is edited.
        if (p != null && !p.isDirty())
            p = VpnProfile.findById(getActivity(), p.getId());
        if (p != null)
            p.edit(getActivity(), 7, create);    
    }
    
    public void confirmDelete(final ArrayList<VpnProfile> profiles) {
        String message;
        if (profiles.size() == 1)
            message = getString(R.string.confirm_delete_vpn);
        else
            message = getString(R.string.confirm_delete_vpns);
        CommonDialog.newConfirmInstance(getString(R.string.confirm), message, dialog -> {
            if (dialog.isPositive()) {
                for (VpnProfile currentProfile : profiles)
                    currentProfile.delete(getActivity());
                ((VpnListFragment.VpnListCallbacks)getActivity()).onRequestRefresh();
            }
        } ).show(getFragmentManager(), "MDF");
    }
    
    private void addToHomeScreen() {
        Context appContext = getActivity().getApplicationContext();
        
        Intent shortcutRunIntent = new Intent(appContext, ShortcutActivity.class);
        shortcutRunIntent.setAction(Intent.ACTION_MAIN);
        shortcutRunIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The shortcut intent carries the profile id under the extra P01.
        shortcutRunIntent.putExtra("P01", profile.getId());
        
        // Broadcasts the launcher's install-shortcut action with the name and icon. The host
        // activity is finished afterwards.
        Intent i = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        i.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutRunIntent);
        i.putExtra(Intent.EXTRA_SHORTCUT_NAME, profile.getName());
        i.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(appContext, R.mipmap.ic_launcher_link));
        appContext.sendBroadcast(i);
        getActivity().finish();        
    }

    @Override
    public void onVpnStateChanged(ConnectionState state) {
        // A state change can arrive while the fragment is detached, and without an activity there
        // are no resources to draw with.
        if (getActivity() == null)
            return;
        
        // The menu is rebuilt on every state change because onCreateOptionsMenu hides it while
        // this profile is the running one.
        getActivity().invalidateOptionsMenu();
        
        if (VpnClientService.isActiveProfile(profile)) {
            String message = VpnConnection.getStateDetailText(getActivity(), VpnClientService.getConnectionState());
            
            // Paused: a stop button, plus a resume button only when isPauseRequested().
            if (VpnClientService.isPaused()) {
                if (VpnClientService.isPauseRequested()) {
                    pauseResumeGroup.setVisibility(View.VISIBLE);
                    pauseResumeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_start));
                }
                else
                    pauseResumeGroup.setVisibility(View.GONE);
                
                startStopButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_stop));
                startStopButton.setEnabled(true);
            }
            else {
                pauseResumeGroup.setVisibility(View.VISIBLE);
                // Both prompt states reuse the start icon, because a tap in these states answers
                // the prompt instead of pausing.
                if (state == ConnectionState.PWD_REQUEST || state == ConnectionState.SAVE_SERVER_CERT_REQUEST)
                    pauseResumeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_start));
                else
                    pauseResumeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_pause));

                // Example: DISCONNECTING hides pause/resume and shows the stop icon disabled until
                // a later state arrives.
                switch (state) {
                case DISCONNECTED:
                    pauseResumeGroup.setVisibility(View.GONE);
                    startStopButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_start));
                    startStopButton.setEnabled(true);
                    break;
                case DISCONNECTING:
                    pauseResumeGroup.setVisibility(View.GONE);
                    startStopButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_stop));
                    startStopButton.setEnabled(false);
                    break;
                default:
                    startStopButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_stop));
                    startStopButton.setEnabled(true);
                    break;
                }
            }
            statusText.setText(message);
        }
        else {
            // For a profile the service is not running, start is disabled while the service runs
            // and enabled once it has stopped.
            pauseResumeGroup.setVisibility(View.GONE);
            if (VpnClientService.isRunning())
                startStopButton.setEnabled(false);
            else
                startStopButton.setEnabled(true);
            startStopButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_start));
            statusText.setText(R.string.disconnected);
        }
    }

    public void onProfileUpdated(String profileId) {
        // Reacts only to updates of the profile being shown. If the reload finds nothing, the old
        // object is kept.
        if (profile != null && profile.getId().equals(profileId)) {
            VpnProfile p = VpnProfile.findById(getActivity(), profileId);
            if (p != null) {
                profile = p;
                preferredCheckBox.setChecked(profile.isPinned());
                nameText.setText(profile.getName());
            }
        }
    }

    @Override
    public void onVpnEvent() {
    }

    @Override
    public void onVpnMessage(String message) {
    }

    /**
     * The host hears of the request before the profile starts connecting. Hosts that do not
     * implement ConnectionActions are skipped, and the same pattern holds for the other actions
     * below.
     */
    public void connect() {
        if (getActivity() instanceof ConnectionActions)
            ((ConnectionActions) getActivity()).onConnectRequested();

        // Needs a non-null profile.
        profile.startConnect(getActivity(), "Connecting request by user", false);
    }

    public void disconnect() {
        if (getActivity() instanceof ConnectionActions)
            ((ConnectionActions) getActivity()).onDisconnectRequested();

        profile.startDisconnect(getActivity(), "Disconnecting request by user");
    }

    /**
     * Leaving the save-certificate prompt goes through showSaveCertDialog on the profile.
     */
    public void saveServerCert() {
        if (getActivity() instanceof ConnectionActions)
            ((ConnectionActions) getActivity()).onSaveCertRequested();

        profile.showSaveCertDialog(getActivity());
    }
    
    /**
     * Calling showDialog again in PWD_REQUEST continues into the password step.
     */
    public void enterPassword() {
        if (getActivity() instanceof ConnectionActions)
            ((ConnectionActions) getActivity()).onPasswordRequested();

        profile.showDialog(getActivity());
    }

    public void pause() {
        if (getActivity() instanceof ConnectionActions)
            ((ConnectionActions) getActivity()).onPauseRequested();

        profile.startPause(getActivity(), "Pausing request by user");
    }

    public void resume() {
        if (getActivity() instanceof ConnectionActions)
            ((ConnectionActions) getActivity()).onResumeRequested();

        profile.startResume(getActivity(), "Resuming request by user");
    }
    
    /**
     * When entry 39 holds a private key marked ENCRYPTED, its password is asked for first, so
     * the exported file holds the key decrypted. Otherwise the export runs with an empty
     * password, which writeProfile treats as "do not decrypt".
     */
    private void exportOvpn() {
        // Reached only for OvpnProfile, because onCreateOptionsMenu hides the export item for
        // other types.
        OvpnProfile p = (OvpnProfile) profile;
        // entry 39 holds the private key; ask for its password when it is encrypted
        if (p.contains(39) && p.getString(39).contains("ENCRYPTED")) {
            PasswordDialog.create(getString(R.string.password_request), getString(R.string.request_private_key_password), dialog -> {
                // A cancelled prompt exports nothing.
                if (dialog.isPositive())
                    exportProfile(dialog.getPassword());
            } ).show(getFragmentManager(), "IDF");
        }
        else
            exportProfile("");
    }
    
    private void exportProfile(String pwd) {
        SendToDialog senddialog = SendToDialog.newInstance(getString(R.string.send_to), "text/plain", dialog -> {
            if (!dialog.isCancelled()) {
                String outputName = profile.getName() + ".ovpn";
                
                // When the Android file browser is preferred, the user picks a destination, and
                // the write waits for request 2 in onActivityResult.
                if (dialog.isSendToSdCard() && AppPrefs.isUseAndroidFileBrowser(getActivity())) {
                    try {
                        this.pendingPassword = pwd;
                        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        i.putExtra(Intent.EXTRA_TITLE, outputName);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("application/octet-stream");
                        startActivityForResult(i, 2);                        
                        // Returning here skips the share path. If launching the picker throws, the
                        // code falls through to that path instead.
                        return;
                    } catch (Exception ex) {
                    }
                }
 
                try {
                    File tmpDir = new File(getActivity().getCacheDir(), "confs");
                    tmpDir.mkdirs();
                    // Clearing the folder leaves only this export in the shared cache folder.
                    AppPrefs.clearDirectory(tmpDir);
                    // This result is discarded; the file is written through the content URI by
                    // writeProfile.
                    new File(tmpDir, outputName);
                    Uri.Builder b = new Uri.Builder();
                    b.scheme("content");
                    b.authority(getActivity().getPackageName() + ".fileprovider");
                    b.appendPath("confs").appendPath(outputName);
                    Uri uri = b.build();
                    writeProfile(uri, pwd);
                    
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setClassName(dialog.getTargetPackage(), dialog.getTargetActivity());
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_STREAM, uri);
                    // The read grant lets the chosen app open the URI.
                    i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // For SendToSdCardActivity, the last used folder and the theme travel under
                    // P01 and P02. Request 1 then stores the folder it returns.
                    if (SendToSdCardActivity.class.getName().equals(dialog.getTargetActivity())) {
                        i.putExtra("P01", AppPrefs.getLastOvpnPath(getActivity(), null));
                        i.putExtra("P02", AppPrefs.getThemeResId(getActivity()));
                        startActivityForResult(i, 1);
                    }
                    else
                        startActivity(i);
                } catch (Exception ex) {
                    CommonDialog.newInstance(getString(R.string.error), ex.toString()).show(getFragmentManager(), "MDF");
                }
            }
        } );
        senddialog.show(getFragmentManager(), "SDF");
    }
    
    private void writeProfile(Uri uri, String pwd) throws java.io.IOException {
        // Works on a copy, so the stored profile keeps entry 39 unchanged. If decryption yields an
        // empty result, the copy also keeps the original entry.
        OvpnProfile p = (OvpnProfile) profile.copy();
        if (!TextUtils.isEmpty(pwd)) {
            String s = CertUtils.decryptPrivateKey(p.getString(39), pwd);
            if (!TextUtils.isEmpty(s))
                p.putString(39, s);
        }
        p.exportToUri(getActivity(), uri, false);        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // Request 1 records the folder that SendToSdCardActivity returned under P01. Request 2
        // writes the profile to the document the picker created.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String s = returnedIntent.getStringExtra("P01");
            AppPrefs.setLastOvpnPath(getActivity(), s);
        }
        else if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            try {
                writeProfile(returnedIntent.getData(), pendingPassword);
            } catch (Exception ex) {
                CommonDialog.newInstance(getString(R.string.error), ex.toString()).show(getFragmentManager(), "MDF");
            }
            // Cleared whether or not the write succeeded.
            pendingPassword = null;
        }
    }
    
    /**
     * Lets a host react to each user action. Each method runs just before the matching profile
     * call.
     */
    public interface ConnectionActions {
        public void onDisconnectRequested();

        public void onConnectRequested();

        public void onPasswordRequested();
        
        public void onSaveCertRequested();

        public void onPauseRequested();
        
        public void onResumeRequested();
    }
}
