package it.valrevan.openvpn;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileStoreTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private OvpnProfile imported(String name) {
        OvpnProfile p = OvpnImportTest.importText(OvpnImportTest.CONFIG);
        p.setName(name);
        return p;
    }

    @Test
    public void savedProfileLoadsBackFromItsEncryptedFile() throws Exception {
        OvpnProfile p = imported("Work");
        p.save(ctx, false);
        File f = new File(ctx.getFilesDir(), "configs/" + p.getId() + ".cfg");
        byte[] raw = Files.readAllBytes(f.toPath());
        assertEquals("ovpn", new String(raw, 0, 4));
        assertFalse(new String(raw, "ISO-8859-1").contains("vpn.example.com"));

        OvpnProfile back = (OvpnProfile) VpnProfile.loadProfile(ctx, p.getId());
        assertEquals("Work", back.getName());
        assertEquals(2, back.getConnections().size());
        assertEquals("vpn.example.com", back.getConnections().get(0).getHost());
        assertEquals(p.getIpv4Routes().get(0).toString(), back.getIpv4Routes().get(0).toString());
        assertEquals(p.getCaCerts().get(0).pem, back.getCaCerts().get(0).pem);
        assertEquals(p.getKey(), back.getKey());
    }

    @Test
    public void exportedConfigImportsToTheSameSettings() throws Exception {
        OvpnProfile p = imported("Export");
        File out = new File(ctx.getCacheDir(), "out.ovpn");
        p.exportToUri(ctx, Uri.fromFile(out), false);
        String text = new String(Files.readAllBytes(out.toPath()));
        assertTrue(text.contains("<ca>"));
        OvpnProfile again = OvpnImportTest.importText(text);
        assertEquals(p.getConnections().size(), again.getConnections().size());
        assertEquals(p.getConnections().get(1).getHost(), again.getConnections().get(1).getHost());
        assertEquals(p.getString(36), again.getString(36));
        assertEquals(p.getInt(46), again.getInt(46));
        assertEquals(p.getIpv4Routes().get(0).toString(), again.getIpv4Routes().get(0).toString());
        assertEquals(p.getString(41).trim(), again.getString(41).trim());
    }

    @Test
    public void copyDeletePinAndSort() {
        VpnProfile.loadProfiles(ctx, true);
        OvpnProfile b = imported("Bravo");
        OvpnProfile a = imported("Alpha");
        b.saveAndReload(ctx);
        a.saveAndReload(ctx);
        VpnProfile copy = a.copy();
        assertNotEquals(a.getId(), copy.getId());
        assertEquals(a.getConnections().get(0).getHost(), copy.getConnections().get(0).getHost());

        VpnProfile.setSortOrder(ctx, VpnProfile.SortOrder.SORT_BY_NAME);
        List<VpnProfile> list = VpnProfile.loadAll(ctx);
        assertEquals("Alpha", list.get(0).getName());
        b.setLastUsed(System.currentTimeMillis());
        VpnProfile.setSortOrder(ctx, VpnProfile.SortOrder.SORT_BY_USAGE);
        assertEquals("Bravo", VpnProfile.loadAll(ctx).get(0).getName());
        VpnProfile.setSortOrder(ctx, VpnProfile.SortOrder.SORT_BY_NAME);
        b.setPinned(true);
        b.saveAndReload(ctx);
        assertEquals("Bravo", VpnProfile.loadAll(ctx).get(0).getName());

        StatsLogger stats = new StatsLogger(ctx);
        stats.open();
        stats.writeStats(a.getId(), 1000, 60000, 10, 20);
        stats.close();
        File log = a.getLogFile(ctx);
        log.getParentFile().mkdirs();
        new File(log.getPath()).delete();
        try { assertTrue(log.createNewFile()); } catch (Exception e) { fail(); }
        a.delete(ctx);
        assertFalse(a.getConfigFile(ctx).exists());
        assertFalse(log.exists());
        assertNull(VpnProfile.findById(ctx, a.getId()));
        stats.open();
        assertTrue(stats.readStats(a.getId()).isEmpty());
        stats.close();
    }
}
