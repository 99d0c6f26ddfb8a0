package it.valrevan.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.CheckBox;
import android.widget.EditText;

import it.valrevan.openvpn.VpnConnection.ConnectionState;
import it.valrevan.openvpn.shadows.ShadowVpnServiceBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVpnService;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VpnClientServiceTest {
    static final String CONFIG = "client\ndev tun\nremote localhost 1194 udp\nifconfig 10.8.0.2 255.255.255.0\n"
            + "route 192.168.10.0 255.255.255.0\ntun-mtu 1400\ndhcp-option DNS 10.8.0.1\n";
    private static final String ENCRYPTED_KEY = "<key>\n-----BEGIN ENCRYPTED PRIVATE KEY-----\n"
            + "MIIBvTBXBgkqhkiG9w0BBQ0wSjApBgkqhkiG9w0BBQww\n-----END ENCRYPTED PRIVATE KEY-----\n</key>\n";

    private VpnSession session;

    @Before
    public void setUp() {
        session = new VpnSession();
    }

    @After
    public void tearDown() {
        session.close();
    }

    private VpnProfile connect(String config) {
        VpnProfile profile = VpnSession.saveProfile("office", config);
        profile.startConnect(session.app, "Connecting request by user", false);
        return profile;
    }

    /** The prompt the service opened: its activity is started and the dialog fragment returned. */
    @SuppressWarnings("unchecked")
    private <T extends DialogFragment> T awaitDialog(String tag) {
        Intent[] started = new Intent[1];
        assertTrue(session.await(() -> (started[0] = shadowOf(session.app).getNextStartedActivity()) != null));
        assertEquals(ServiceDialogActivity.class.getName(), started[0].getComponent().getClassName());
        ActivityController<ServiceDialogActivity> c =
                Robolectric.buildActivity(ServiceDialogActivity.class, started[0]).setup();
        shadowOf(Looper.getMainLooper()).idle();
        T dialog = (T) c.get().getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    /** Presses the button of the service's notification that has this title. */
    private void pressNotificationAction(int title) throws Exception {
        NotificationManager nm = (NotificationManager) session.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Action[] found = new Notification.Action[1];
        assertTrue(session.await(() -> {
            Notification n = shadowOf(nm).getNotification(100);
            for (Notification.Action a : n != null && n.actions != null ? n.actions : new Notification.Action[0])
                if (a.title.toString().equals(session.app.getString(title)))
                    found[0] = a;
            return found[0] != null;
        }));
        found[0].actionIntent.send();
    }

    private static void type(DialogFragment dialog, int id, String text) {
        ((EditText) dialog.getView().findViewById(id)).setText(text);
    }

    private static void click(DialogFragment dialog, int id) {
        dialog.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectBuildsTheTunnelCountsTrafficAndTheLicenceRefusalEndsIt() throws Exception {
        VpnProfile profile = VpnSession.saveProfile("office", CONFIG);
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        profile.startConnect(session.app, "Connecting request by user", false);
        session.pump();

        // No consent yet: the service asks for it and starts nothing.
        Intent prepare = shadowOf(session.app).getNextStartedActivity();
        assertEquals(PrepareVpnServiceActivity.class.getName(), prepare.getComponent().getClassName());
        assertFalse(VpnClientService.isRunning());
        ActivityController<PrepareVpnServiceActivity> consent =
                Robolectric.buildActivity(PrepareVpnServiceActivity.class, prepare).create();
        Intent consentScreen = shadowOf(consent.get()).getNextStartedActivity();
        ShadowVpnService.setPrepareResult(null);
        shadowOf(consent.get()).receiveResult(consentScreen, Activity.RESULT_OK, null);

        assertTrue(session.awaitState(ConnectionState.CONNECTED));
        assertTrue(VpnClientService.isActiveProfile(profile));
        assertTrue(session.await(() -> session.states.contains(ConnectionState.CONNECTED)));
        assertTrue(session.states.contains(ConnectionState.CONNECTING_RESOLVE));

        ShadowVpnServiceBuilder.Tun tun = ShadowVpnServiceBuilder.getLastTun();
        assertNotNull(tun);
        assertTrue(tun.addresses.toString(), tun.addresses.contains("10.8.0.2/24"));
        assertTrue(tun.routes.toString(), tun.routes.contains("192.168.10.0/24"));
        assertTrue(tun.dnsServers.contains("10.8.0.1"));
        assertEquals(1400, tun.mtu);

        // What the system sends into the tunnel is counted by the engine and reported.
        try (FileOutputStream out = new FileOutputStream(tun.file, true)) {
            out.write(new byte[1500]);
        }
        assertTrue(session.await(() -> VpnClientService.getBytesOutSession() >= 1500));

        // The engine's licence check is refused: the session ends with the warning in the log.
        session.releaseTasks();
        assertTrue(session.awaitState(ConnectionState.DISCONNECTED));
        assertTrue(session.await(() -> !VpnClientService.isRunning()));
        assertTrue(tun.isClosed());
        session.assertLicenceWarning(profile.getId());
    }

    @Test
    public void disconnectClosesTheTunnelAndStopsTheEngine() throws Exception {
        ShadowProcess.setPid(4242); // the host's own id is 0, which is never signalled
        connect(CONFIG);
        assertTrue(session.awaitState(ConnectionState.CONNECTED));
        ShadowVpnServiceBuilder.Tun tun = ShadowVpnServiceBuilder.getLastTun();

        pressNotificationAction(R.string.disconnect);
        assertTrue(session.awaitState(ConnectionState.DISCONNECTED));
        assertTrue(session.await(() -> !VpnClientService.isRunning()));
        assertTrue(tun.isClosed());
        assertTrue(session.states.contains(ConnectionState.DISCONNECTING));
        // The engine's process is ended once its channel is gone.
        assertTrue(ShadowProcess.wasKilled(4242));
    }

    @Test
    public void pauseDropsTheTunnelAndResumeBuildsItAgain() throws Exception {
        connect(CONFIG);
        assertTrue(session.awaitState(ConnectionState.CONNECTED));
        ShadowVpnServiceBuilder.Tun first = ShadowVpnServiceBuilder.getLastTun();

        pressNotificationAction(R.string.pause);
        assertTrue(session.awaitState(ConnectionState.PAUSED));
        assertTrue(VpnClientService.isPaused());
        assertTrue(first.isClosed());
        assertTrue(VpnClientService.isRunning());

        pressNotificationAction(R.string.resume);
        assertTrue(session.awaitState(ConnectionState.CONNECTED));
        assertFalse(VpnClientService.isPaused());
        ShadowVpnServiceBuilder.Tun resumed = ShadowVpnServiceBuilder.getLastTun();
        assertTrue(resumed != first && !resumed.isClosed());
        assertTrue(resumed.addresses.contains("10.8.0.2/24"));
    }

    @Test
    public void userPasswordIsAskedSavedAndNotAskedAgain() throws Exception {
        VpnProfile profile = connect(CONFIG + "auth-user-pass\n");
        assertTrue(session.awaitState(ConnectionState.PWD_REQUEST));
        UserAuthDialog dialog = awaitDialog("UAD");
        type(dialog, R.id.user, "alice");
        type(dialog, R.id.password, "s3cr3t-pw");
        ((CheckBox) dialog.getView().findViewById(R.id.save_password)).setChecked(true);
        click(dialog, R.id.positive_button);

        // The answer reaches the engine, which goes on to connect.
        assertTrue(session.awaitState(ConnectionState.CONNECTED));
        assertTrue(session.await(() -> VpnProfile.loadProfile(session.app, profile.getId()).isPasswordSaved()));
        VpnProfile saved = VpnProfile.loadProfile(session.app, profile.getId());
        assertEquals("alice", saved.getUserName());
        File stored = new File(AppPrefs.getConfigsDir(session.app), profile.getId() + ".cfg");
        assertFalse(new String(Files.readAllBytes(stored.toPath()), "ISO-8859-1").contains("s3cr3t-pw"));

        saved.startDisconnect(session.app, "Disconnecting request by user");
        assertTrue(session.await(() -> !VpnClientService.isRunning()));
        saved.startConnect(session.app, "Connecting request by user", false);
        assertTrue(session.awaitState(ConnectionState.CONNECTED));
        assertNull(shadowOf(session.app).getNextStartedActivity());
    }

    @Test
    public void hiddenPromptStaysPendingAndThePasswordActionShowsItAgain() throws Exception {
        connect(CONFIG + "auth-user-pass\n");
        assertTrue(session.awaitState(ConnectionState.PWD_REQUEST));
        UserAuthDialog dialog = awaitDialog("UAD");
        click(dialog, R.id.negative_button);
        session.pump();
        assertEquals(ConnectionState.PWD_REQUEST, VpnClientService.getConnectionState());

        pressNotificationAction(R.string.password_request);
        UserAuthDialog again = awaitDialog("UAD");
        type(again, R.id.user, "bob");
        type(again, R.id.password, "pw");
        click(again, R.id.positive_button);
        assertTrue(session.awaitState(ConnectionState.CONNECTED));
    }

    @Test
    public void keyPasswordAndOneTimePasswordPromptsReachTheEngine() {
        connect(CONFIG + "static-challenge \"Enter the code\" 1\n" + ENCRYPTED_KEY);
        assertTrue(session.awaitState(ConnectionState.PWD_REQUEST));
        PrivateKeyPasswordDialog keyDialog = awaitDialog("PKD");
        type(keyDialog, R.id.password, "key-pw");
        // Enter submits once: the key goes down and up
        android.view.View field = keyDialog.getView().findViewById(R.id.password);
        field.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));

        OneTimePasswordDialog otp = awaitDialog("OTP");
        assertEquals("Enter the code", ((android.widget.TextView) otp.getView().findViewById(R.id.message)).getText().toString());
        type(otp, R.id.password, "123456");
        click(otp, R.id.positive_button);
        assertTrue(session.awaitState(ConnectionState.CONNECTED));
    }

    @Test
    public void aSavedKeyPasswordAnswersTheNextConnect() {
        VpnProfile profile = connect(CONFIG + ENCRYPTED_KEY);
        PrivateKeyPasswordDialog keyDialog = awaitDialog("PKD");
        type(keyDialog, R.id.password, "key-pw");
        ((CheckBox) keyDialog.getView().findViewById(R.id.save_password)).setChecked(true);
        click(keyDialog, R.id.positive_button);
        assertTrue(session.awaitState(ConnectionState.CONNECTED));
        VpnClientService.startDisconnect(session.app, profile, "test");
        assertTrue(session.awaitState(ConnectionState.DISCONNECTED));

        VpnProfile.loadProfile(session.app, profile.getId()).startConnect(session.app, "Connecting request by user", false);
        assertTrue(session.awaitState(ConnectionState.CONNECTED));
        assertNull(shadowOf(session.app).getNextStartedActivity());
    }

    private static byte[] frame(int id, int type, byte[] body) {
        return ByteBuffer.allocate(7 + body.length).putShort((short) (7 + body.length)).putInt(id)
                .put((byte) type).put(body).array();
    }

    private static ByteBuffer readFrame(DataInputStream in) throws Exception {
        byte[] msg = new byte[in.readShort() - 2];
        in.readFully(msg);
        return ByteBuffer.wrap(msg);
    }

    @Test
    public void serverChoiceAndServerCertificateAnswersGoBackToTheEngine() throws Exception {
        // This test speaks the engine's side itself: the sandbox is left unbound, so the engine
        // stand-in never starts and cannot take the one management connection first.
        shadowOf(session.app).declareComponentUnbindable(
                new ComponentName(session.app, OpenVpnSandBoxService.class));
        VpnProfile profile = VpnSession.saveProfile("office", CONFIG);
        profile.startConnect(session.app, "Connecting request by user", false);
        session.deliver();
        LocalSocket engine = null;
        for (int i = 0; engine == null && i < 1500; i++) {
            try {
                LocalSocket s = new LocalSocket();
                s.connect(new LocalSocketAddress(profile.getId()));
                engine = s;
            } catch (java.io.IOException e) {
                Thread.sleep(20);
            }
        }
        assertNotNull(engine);
        DataInputStream in = new DataInputStream(engine.getInputStream());

        String a = "a.example,1194", b = "b.example,443";
        engine.getOutputStream().write(frame(5, 30, ByteBuffer.allocate(4 + 4 + a.length() + b.length())
                .putInt(2).putShort((short) a.length()).put(a.getBytes())
                .putShort((short) b.length()).put(b.getBytes()).array()));
        GroupSelectDialog groups = awaitDialog("GSD");
        ((Spinner) groups.getView().findViewById(R.id.group)).setSelection(1);
        click(groups, R.id.positive_button);
        session.pump();
        ByteBuffer reply = readFrame(in);
        assertEquals(5, reply.getInt());
        assertEquals(33, reply.get());
        byte[] host = new byte[reply.getShort()];
        reply.get(host);
        assertEquals("b.example", new String(host));

        String cert = OvpnImportTest.CA;
        engine.getOutputStream().write(frame(6, 19, ByteBuffer.allocate(2 + cert.length() + 1)
                .putShort((short) cert.length()).put(cert.getBytes()).put((byte) 0).array()));
        SaveCertificateDialog save = awaitDialog("SCD");
        click(save, R.id.positive_button);
        session.pump();
        reply = readFrame(in);
        assertEquals(6, reply.getInt());
        assertEquals(36, reply.get());
        assertEquals(1, reply.get());
        assertTrue(VpnProfile.loadProfile(session.app, profile.getId()).hasServerCertificate());
        engine.close();
    }

    @Test
    public void disconnectFromThePromptEndsTheSession() {
        connect(CONFIG + "auth-user-pass\n");
        assertTrue(session.awaitState(ConnectionState.PWD_REQUEST));
        UserAuthDialog dialog = awaitDialog("UAD");
        click(dialog, R.id.neutral_button);
        assertTrue(session.await(() -> !VpnClientService.isRunning()));
        assertEquals(ConnectionState.DISCONNECTED, VpnClientService.getConnectionState());
    }

    @Test
    public void withTheKillSwitchTheRefusedSessionStaysBlockedUntilTheWatchdogEndsIt() throws Exception {
        OvpnProfile saved = (OvpnProfile) VpnSession.saveProfile("office", CONFIG);
        saved.putString(1005, "1");
        saved.saveAndReload(session.app);
        VpnProfile profile = VpnProfile.loadProfile(session.app, saved.getId());
        profile.startConnect(session.app, "Connecting request by user", false);
        assertTrue(session.awaitState(ConnectionState.CONNECTED));

        session.releaseTasks();
        // The refusal ends the engine, but the blocking tunnel keeps traffic in: PAUSED.
        assertTrue(session.awaitState(ConnectionState.PAUSED));
        assertTrue(VpnClientService.isRunning());
        assertFalse(ShadowVpnServiceBuilder.getLastTun().isClosed());

        // With the engine gone, only the 9 s watchdog can finish the user's disconnect.
        long asked = System.currentTimeMillis();
        profile.startDisconnect(session.app, "Disconnecting request by user");
        session.pump();
        Thread.sleep(2000);
        session.pump();
        assertEquals(ConnectionState.PAUSED, VpnClientService.getConnectionState());
        // The watchdog's thread clears the running flag, then sets the state, then closes the tun.
        assertTrue(session.await(() -> !VpnClientService.isRunning()
                && ShadowVpnServiceBuilder.getLastTun().isClosed(), 40000));
        assertTrue(System.currentTimeMillis() - asked >= 9000);
        assertEquals(ConnectionState.DISCONNECTED, VpnClientService.getConnectionState());
    }

    @Test
    public void alwaysOnWithoutADefaultProfileLetsTheUserChooseOne() {
        VpnSession.saveProfile("office", CONFIG);
        VpnProfile home = VpnSession.saveProfile("home", CONFIG);
        VpnProfile.loadProfiles(session.app, true);
        session.app.startService(new Intent(VpnService.SERVICE_INTERFACE)
                .setClassName(session.app, VpnClientService.class.getName()));
        ProfilePickerDialog picker = awaitDialog("PPD");
        ListView list = picker.getView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((VpnProfile) list.getAdapter().getItem(i)).getId().equals(home.getId()))
                list.performItemClick(null, i, i);
        assertTrue(session.awaitState(ConnectionState.CONNECTED));
        assertTrue(VpnClientService.isActiveProfile(home));
    }

    @Test
    public void aSecondProfilesConnectIsIgnoredWhileOneRuns() {
        VpnProfile first = connect(CONFIG);
        assertTrue(session.awaitState(ConnectionState.CONNECTED));
        VpnProfile second = VpnSession.saveProfile("home", CONFIG);
        second.startConnect(session.app, "Connecting request by user", false);
        second.startDisconnect(session.app, "Disconnecting request by user");
        session.pump();
        assertTrue(VpnClientService.isActiveProfile(first));
        assertEquals(ConnectionState.CONNECTED, VpnClientService.getConnectionState());
    }
}
