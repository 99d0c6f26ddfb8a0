package it.valrevan.openvpn;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileMigrationTest {
    @Test
    public void versionTwoFileWithOldXmlIsMigratedAndRewritten() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String id = "0b8e6c2e-1111-2222-3333-444455556666";
        String xml = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?><ovpn><uuid>" + id + "</uuid><name>Old</name>"
                + "<item id=\"1002\">Home;Office</item><Connections><connection id=\"c1\"><item id=\"1\">old.example</item>"
                + "<item id=\"13\">Agent/1</item></connection></Connections></ovpn>";
        byte[] iv = new byte[8];
        byte[] data = CertUtils.encrypt(ctx, 2, 2, iv, xml.getBytes("UTF-8"));
        File dir = AppPrefs.getConfigsDir(ctx);
        dir.mkdirs();
        File f = new File(dir, id + ".cfg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(ByteBuffer.allocate(12).put("ovpn".getBytes()).putInt(2).putInt(2).array());
            out.write(iv);
            out.write(data);
        }

        OvpnProfile p = (OvpnProfile) VpnProfile.loadProfile(ctx, id);
        assertEquals("Old", p.getName());
        assertEquals(2, p.getWifiSsids().size());
        assertFalse(p.contains(1002));
        VpnProfile.Connection c = p.getConnections().get(0);
        assertEquals("old.example", c.getHost());
        assertEquals("User-Agent: Agent/1", c.getHeaders().get(0).toString());
        assertFalse(c.contains(13));
        assertEquals(3, ByteBuffer.wrap(Files.readAllBytes(f.toPath())).getInt(4));
        assertEquals(2, VpnProfile.loadProfile(ctx, id).getWifiSsids().size());
    }

    @Test
    public void unreadableFilesAreDroppedOnLoad() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = AppPrefs.getConfigsDir(ctx);
        dir.mkdirs();
        File junk = new File(dir, "junk.cfg");
        Files.write(junk.toPath(), "not a profile".getBytes());
        assertTrue(VpnProfile.loadProfiles(ctx, true).isEmpty());
        assertFalse(junk.exists());
    }
}
