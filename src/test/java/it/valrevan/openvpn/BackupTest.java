package it.valrevan.openvpn;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private OvpnProfile saved(String name) {
        OvpnProfile p = OvpnImportTest.importText(OvpnImportTest.CONFIG);
        p.setName(name);
        p.saveAndReload(ctx);
        return p;
    }

    @Test
    public void backupRestoresWithPasswordInReplaceAndMergeMode() throws Exception {
        VpnProfile.loadProfiles(ctx, true);
        OvpnProfile kept = saved("InBackup");
        AppPrefs.setShowLogTime(ctx, true);
        Uri uri = Uri.fromFile(new File(ctx.getCacheDir(), "b.bak"));
        Backup.writeBackup(ctx, uri, "secret");
        assertTrue(Backup.isPasswordProtected(ctx, uri));

        OvpnProfile later = saved("Later");
        AppPrefs.setShowLogTime(ctx, false);
        Backup.restoreBackup(ctx, uri, "secret", true);
        assertNotNull(VpnProfile.findById(ctx, later.getId()));
        assertNotNull(VpnProfile.findById(ctx, kept.getId()));
        assertFalse(AppPrefs.isShowLogTime(ctx));

        Backup.restoreBackup(ctx, uri, "secret", false);
        assertNull(VpnProfile.findById(ctx, later.getId()));
        assertEquals("InBackup", VpnProfile.findById(ctx, kept.getId()).getName());
        assertTrue(AppPrefs.isShowLogTime(ctx));
    }

    @Test
    public void wrongPasswordIsRefusedAndProfilesStay() throws Exception {
        VpnProfile.loadProfiles(ctx, true);
        saved("Old");
        Uri uri = Uri.fromFile(new File(ctx.getCacheDir(), "c.bak"));
        Backup.writeBackup(ctx, uri, "right");
        OvpnProfile extra = saved("Extra");
        try {
            Backup.restoreBackup(ctx, uri, "wrong", false);
            fail();
        } catch (Exception e) {
            assertEquals(ctx.getString(R.string.error_backup_restore_bad_password), e.getMessage());
        }
        assertEquals(2, VpnProfile.loadProfiles(ctx, true).size());
        assertNotNull(VpnProfile.findById(ctx, extra.getId()));
    }

    @Test
    public void backupWithoutPasswordUsesTheDeviceKey() throws Exception {
        VpnProfile.loadProfiles(ctx, true);
        OvpnProfile p = saved("Device");
        Uri uri = Uri.fromFile(new File(ctx.getCacheDir(), "d.bak"));
        Backup.writeBackup(ctx, uri, "");
        assertFalse(Backup.isPasswordProtected(ctx, uri));
        p.delete(ctx);
        Backup.restoreBackup(ctx, uri, null, false);
        assertEquals("Device", VpnProfile.findById(ctx, p.getId()).getName());
    }
}
