package it.valrevan.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import android.support.v4.widget.DrawerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The main screen, driven through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String OVPN = "client\ndev tun\nproto udp\nremote vpn.example.com 1194\n";

    private Context ctx;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // The settings and profile caches are per process: start each test from its own files.
        java.lang.reflect.Field prefs = Preferences.class.getDeclaredField("instances");
        prefs.setAccessible(true);
        prefs.set(null, null);
        VpnProfile.loadProfiles(ctx, true);
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    static VpnProfile saveProfile(Context ctx, String name) {
        OvpnProfile p = new OvpnProfile();
        p.setName(name);
        assertTrue(p.importConfigStream(ctx, new ByteArrayInputStream(OVPN.getBytes()), null));
        p.saveAndReload(ctx);
        return VpnProfile.findById(ctx, p.getId());
    }

    static File writeFile(Context ctx, String name, String text) throws Exception {
        File f = new File(ctx.getCacheDir(), name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(text.getBytes());
        }
        return f;
    }

    /** Runs the main looper until the background work (AsyncTask, threads) has posted back. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String tabText(Activity a, int tab) {
        return ((TextView) a.findViewById(tab).findViewById(R.id.tab_text)).getText().toString();
    }

    private MainActivity start(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    private MainActivity start() throws InterruptedException {
        return start(new Intent(ctx, MainActivity.class));
    }

    static DialogFragment dialog(Activity a, String tag) {
        return (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
    }

    static void click(DialogFragment d, int id) throws InterruptedException {
        d.getDialog().findViewById(id).performClick();
        settle();
    }

    // The app opens on the profile list, and the drawer's settings are kept and applied.
    @Test
    public void opensOnProfileListAndAppliesDrawerSettings() throws Exception {
        saveProfile(ctx, "alpha");
        MainActivity a = start();
        ListView list = a.findViewById(R.id.vpn_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0, ((ViewFlipper) a.findViewById(R.id.view_flipper)).getDisplayedChild());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("alpha", ((TextView) row.findViewById(R.id.name)).getText().toString());

        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START);
        ((CheckBox) a.findViewById(R.id.use_app_file_browser)).setChecked(true);
        ((Spinner) a.findViewById(R.id.shortcuts_behavior)).setSelection(1);
        ((Spinner) a.findViewById(R.id.font_size)).setSelection(2);
        ((CheckBox) a.findViewById(R.id.do_not_show_floating_buttons)).setChecked(true);
        settle();
        assertFalse(AppPrefs.isUseAndroidFileBrowser(ctx));
        assertEquals(1, AppPrefs.getShortcutsBehavior(ctx));
        assertEquals("large", AppPrefs.getTheme(ctx, "small"));

        // Closing the drawer recreates the activity, which then runs with the large font theme.
        drawer.closeDrawers();
        settle();
        Activity recreated = controller.get();
        TypedValue tv = new TypedValue();
        recreated.getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, tv, true);
        assertEquals(R.style.AppText_Large, tv.resourceId);
        assertEquals(2, ((Spinner) recreated.findViewById(R.id.font_size)).getSelectedItemPosition());
        assertEquals(View.GONE, recreated.findViewById(R.id.add_floating_button).getVisibility());
    }

    // The start also writes the automatic backup, with the device key (no password).
    @Test
    public void startWritesAutomaticBackup() throws Exception {
        saveProfile(ctx, "alpha");
        start();
        File bak = AutoBackupTask.getBackupFile(ctx);
        for (int i = 0; i < 600 && !bak.exists(); i++)
            Thread.sleep(50);
        assertTrue(bak.exists());
        assertFalse(Backup.isPasswordProtected(ctx, Uri.fromFile(bak)));
    }

    // A VIEW intent for an .ovpn file opens the imported profile in the editor.
    @Test
    public void viewIntentImportsOvpnIntoEditor() throws Exception {
        File f = writeFile(ctx, "office.ovpn", OVPN);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f), ctx, MainActivity.class);
        MainActivity a = start(intent);
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertNotNull(editor);
        VpnProfile p = (VpnProfile) editor.getSerializableExtra("P01");
        assertEquals("office", p.getName());
        assertTrue(p.hasRemoteHost());
    }

    // Several shared files are each saved, a same-name profile is replaced.
    @Test
    public void sharedFilesAreEachSavedReplacingSameName() throws Exception {
        VpnProfile old = saveProfile(ctx, "one");
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(writeFile(ctx, "one.ovpn", OVPN)));
        uris.add(Uri.fromFile(writeFile(ctx, "two.ovpn", OVPN)));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE, null, ctx, MainActivity.class);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        MainActivity a = start(intent);
        click(dialog(a, "CDF"), R.id.positive_button);
        List<VpnProfile> all = VpnProfile.loadAll(ctx);
        assertEquals(2, all.size());
        assertTrue(VpnProfile.findById(ctx, old.getId()) == null);
    }

    // Rule: a file that cannot be read shows an error and saves nothing.
    @Test
    public void unreadableFileShowsErrorAndSavesNothing() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.fromFile(new File(ctx.getCacheDir(), "missing.ovpn")), ctx, MainActivity.class);
        MainActivity a = start(intent);
        assertNotNull(dialog(a, "MDF"));
        assertTrue(VpnProfile.loadAll(ctx).isEmpty());
        assertTrue(shadowOf(a).getNextStartedActivity() == null
                || !shadowOf(a).getNextStartedActivity().hasExtra("P01"));
    }

    // New VPN > import .ovpn picks a file; a bad one shows the error and opens nothing.
    @Test
    public void importDialogReadsPickedFile() throws Exception {
        saveProfile(ctx, "alpha");
        MainActivity a = start();
        a.findViewById(R.id.add_floating_button).performClick();
        settle();
        click(dialog(a, "NVF"), R.id.import_ovpn_button);
        DialogFragment d = dialog(a, "IODF");
        click(d, R.id.positive_button);
        Intent picker = shadowOf(a).getNextStartedActivity();
        File bad = writeFile(ctx, "bad.ovpn", "this is no profile\n");
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bad)));
        settle();
        assertEquals(ctx.getString(R.string.error_bad_file_format),
                ((TextView) d.getDialog().findViewById(R.id.import_status)).getText().toString());
        assertTrue(shadowOf(a).getNextStartedActivity() == null);

        click(d, R.id.positive_button);
        picker = shadowOf(a).getNextStartedActivity();
        File good = writeFile(ctx, "home.ovpn", OVPN);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(good)));
        settle();
        assertEquals("home", ((VpnProfile) shadowOf(a).getNextStartedActivity().getSerializableExtra("P01")).getName());
        assertEquals(1, VpnProfile.loadAll(ctx).size());
    }

    // The New VPN dialog opens an empty OpenVPN profile and copies a profile.
    @Test
    public void newVpnDialogEmptyProfileAndCopy() throws Exception {
        VpnProfile src = saveProfile(ctx, "source");
        AppPrefs.setHideFloatingButtons(ctx, true);
        MainActivity a = start();
        shadowOf(a).clickMenuItem(R.id.new_vpn);
        settle();
        click(dialog(a, "NVF"), R.id.empty_ovpn_button);
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertTrue(editor.getSerializableExtra("P01") instanceof OvpnProfile);

        shadowOf(a).clickMenuItem(R.id.new_vpn);
        settle();
        click(dialog(a, "NVF"), R.id.copy_button);
        ListView picker = dialog(a, "VLD").getDialog().findViewById(R.id.list);
        shadowOf(picker).performItemClick(0);
        settle();
        VpnProfile copy = (VpnProfile) shadowOf(a).getNextStartedActivity().getSerializableExtra("P01");
        assertEquals(src.getName(), copy.getName());
        assertFalse(src.getId().equals(copy.getId()));
    }

    // Selecting a profile shows its details with the tabs; pin it; delete it after confirming.
    @Test
    public void selectPinAndDeleteProfile() throws Exception {
        VpnProfile p = saveProfile(ctx, "alpha");
        MainActivity a = start();
        ListView list = a.findViewById(R.id.vpn_list);
        shadowOf(list).performItemClick(0);
        settle();
        assertEquals(1, ((ViewFlipper) a.findViewById(R.id.view_flipper)).getDisplayedChild());
        assertEquals("alpha", ((TextView) a.findViewById(R.id.vpn_connect_fragment)
                .findViewById(R.id.name)).getText().toString());
        assertEquals(ctx.getString(R.string.status) + ": " + ctx.getString(R.string.disconnected),
                tabText(a, R.id.vpn_status_fragment));
        TabHost tabs = a.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag("T03");
        tabs.setCurrentTabByTag("T04");
        assertEquals(ctx.getString(R.string.no_usage), tabText(a, R.id.vpn_usage_fragment));

        ((CheckBox) a.findViewById(R.id.vpn_connect_fragment).findViewById(R.id.preferred)).performClick();
        assertTrue(VpnProfile.findById(ctx, p.getId()).isPinned());

        shadowOf(a).clickMenuItem(R.id.delete);
        settle();
        click(dialog(a, "MDF"), R.id.positive_button);
        assertTrue(VpnProfile.loadAll(ctx).isEmpty());
        assertEquals(0, ((ViewFlipper) a.findViewById(R.id.view_flipper)).getDisplayedChild());
    }

    /** Picks the SendToDialog's first row (save to storage) and answers the document picker. */
    private static File sendToDocument(MainActivity a, String name) throws Exception {
        ListView targets = dialog(a, "SDF").getDialog().findViewById(R.id.list);
        shadowOf(targets).performItemClick(0);
        settle();
        Intent request = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        File out = new File(a.getCacheDir(), name);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        settle();
        return out;
    }

    static String read(File f) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()));
    }

    // Export the profile as .ovpn and its log, through SendToDialog to a document.
    @Test
    public void exportProfileAndLog() throws Exception {
        VpnProfile p = saveProfile(ctx, "alpha");
        File log = p.getLogFile(ctx);
        log.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(log)) {
            os.write("2024-01-02 10:11:12 first line\n".getBytes());
        }
        MainActivity a = start();
        shadowOf((ListView) a.findViewById(R.id.vpn_list)).performItemClick(0);
        settle();
        shadowOf(a).clickMenuItem(R.id.export_ovpn);
        settle();
        assertTrue(read(sendToDocument(a, "alpha.ovpn")).contains("vpn.example.com"));

        ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTabByTag("T03");
        settle();
        shadowOf(a).clickMenuItem(R.id.export_log);
        settle();
        assertEquals(read(log), read(sendToDocument(a, "alpha.log")));
    }

    // The key's password is asked for only when the profile's key is protected.
    @Test
    public void exportAsksKeyPasswordOnlyWhenKeyProtected() throws Exception {
        OvpnProfile p = (OvpnProfile) saveProfile(ctx, "alpha");
        p.putString(39, "-----BEGIN ENCRYPTED PRIVATE KEY-----\nAAAA\n-----END ENCRYPTED PRIVATE KEY-----\n");
        p.saveAndReload(ctx);
        MainActivity a = start();
        shadowOf((ListView) a.findViewById(R.id.vpn_list)).performItemClick(0);
        settle();
        shadowOf(a).clickMenuItem(R.id.export_ovpn);
        settle();
        assertTrue(dialog(a, "SDF") == null);
        DialogFragment pwd = dialog(a, "IDF");
        ((EditText) pwd.getDialog().findViewById(R.id.password)).setText("secret");
        click(pwd, R.id.positive_button);
        assertNotNull(dialog(a, "SDF"));
    }

    // A row's switch asks the service to connect that profile.
    @Test
    public void listSwitchConnectsProfile() throws Exception {
        VpnProfile p = saveProfile(ctx, "alpha");
        MainActivity a = start();
        ListView list = a.findViewById(R.id.vpn_list);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        list.getChildAt(0).findViewById(R.id.start_stop).performClick();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VpnClientService.class.getName(), service.getComponent().getClassName());
        assertEquals("A01", service.getAction());
        assertEquals(p.getId(), service.getStringExtra("P01"));
    }

    // A backup is created with a password through SendToDialog.
    @Test
    public void createBackupWithPassword() throws Exception {
        saveProfile(ctx, "alpha");
        MainActivity a = start();
        a.findViewById(R.id.create_backup).performClick();
        settle();
        DialogFragment pwd = dialog(a, "IDF");
        ((EditText) pwd.getDialog().findViewById(R.id.password)).setText("secret");
        click(pwd, R.id.positive_button);
        File bak = sendToDocument(a, "backup.bak");
        assertTrue(Backup.isPasswordProtected(ctx, Uri.fromFile(bak)));
    }

    // On a large screen the details of the selected profile show beside the list.
    @Test
    @Config(qualifiers = "large")
    public void largeLayoutShowsDetailsBesideList() throws Exception {
        saveProfile(ctx, "alpha");
        MainActivity a = start();
        assertTrue(a.findViewById(R.id.view_flipper) == null);
        shadowOf((ListView) a.findViewById(R.id.vpn_list)).performItemClick(0);
        settle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.vpn_connect_grp).getVisibility());
        assertEquals("alpha", ((TextView) a.findViewById(R.id.vpn_connect_fragment)
                .findViewById(R.id.name)).getText().toString());
    }

    // A backup made with a password restores the profiles; a wrong password changes nothing.
    @Test
    public void backupRestoreAndWrongPassword() throws Exception {
        saveProfile(ctx, "alpha");
        File bak = new File(ctx.getCacheDir(), "test.bak");
        Backup.writeBackup(ctx, Uri.fromFile(bak), "secret");
        VpnProfile.findById(ctx, VpnProfile.loadAll(ctx).get(0).getId()).delete(ctx);
        saveProfile(ctx, "beta");
        MainActivity a = start();

        Intent picked = new Intent().setData(Uri.fromFile(bak)).putExtra("P03", bak.getPath());
        a.onActivityResult(1, Activity.RESULT_OK, picked);
        settle();
        DialogFragment d = dialog(a, "RBD");
        ((EditText) d.getDialog().findViewById(R.id.password)).setText("wrong");
        click(d, R.id.positive_button);
        assertNotNull(dialog(a, "MDF"));
        assertEquals("beta", VpnProfile.loadAll(ctx).get(0).getName());

        a.onActivityResult(1, Activity.RESULT_OK, picked);
        settle();
        d = dialog(a, "RBD");
        ((EditText) d.getDialog().findViewById(R.id.password)).setText("secret");
        click(d, R.id.positive_button);
        assertEquals(1, VpnProfile.loadAll(ctx).size());
        assertEquals("alpha", VpnProfile.loadAll(ctx).get(0).getName());
    }

    // A shortcut for a profile opens it, or connects it, as the shortcuts setting says.
    @Test
    public void shortcutFollowsShortcutsBehavior() throws Exception {
        VpnProfile p = saveProfile(ctx, "alpha");
        AppPrefs.setShortcutsBehavior(ctx, 1);
        Intent shortcut = new Intent(ctx, ShortcutActivity.class).putExtra("P01", p.getId());
        ShortcutActivity s = Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup().get();
        Intent main = shadowOf(s).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(p.getId(), main.getStringExtra("P01"));
        assertTrue(main.getBooleanExtra("P02", false));
        assertTrue(s.isFinishing());

        AppPrefs.setShortcutsBehavior(ctx, 0);
        s = Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup().get();
        assertFalse(shadowOf(s).getNextStartedActivity().hasExtra("P02"));
    }
}
