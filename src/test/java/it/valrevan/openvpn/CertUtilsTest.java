package it.valrevan.openvpn;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CertUtilsTest {
    static byte[] res(String name) throws Exception {
        try (InputStream in = CertUtilsTest.class.getResourceAsStream("/model/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void pemGivesCertificatesByCommonNameAndTheKey() throws Exception {
        byte[] both = (new String(res("ca.pem")) + new String(res("key.pem"))).getBytes();
        CertUtils.CertParseResult r = CertUtils.parsePem(both, null);
        assertEquals(1, r.certs.size());
        assertEquals("Test CA", r.certs.get(0).name);
        assertTrue(r.privateKey.startsWith("-----BEGIN PRIVATE KEY-----"));
        assertTrue(CertUtils.getDetails(r.certs.get(0).pem).contains("CN=Test CA"));
        try {
            CertUtils.parsePem("no pem here".getBytes(), null);
            fail();
        } catch (java.security.cert.CertificateParsingException expected) {
        }
    }

    @Test
    public void passwordProtectedKeysOpenOnlyWithTheirPassword() throws Exception {
        for (String name : new String[] {"key-pkcs8.pem", "key-trad.pem"}) {
            String pem = new String(res(name));
            assertNotNull(name, CertUtils.decryptPrivateKey(pem, "pw"));
            assertNull(name, CertUtils.decryptPrivateKey(pem, "bad"));
        }
        String plain = new String(res("key.pem"));
        assertEquals(plain.trim(), CertUtils.decryptPrivateKey(plain, "any").trim());
    }

    @Test
    public void pkcs12BundleLoadsIntoTheProfileAndRefusesAWrongPassword() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File f = new File(ctx.getCacheDir(), "b.p12");
        Files.write(f.toPath(), res("bundle.p12"));
        OvpnProfile p = new OvpnProfile();
        p.loadPkcs12(ctx, Uri.fromFile(f), "pw");
        assertEquals("Test CA", p.getString(36));
        assertTrue(p.getKey().contains("PRIVATE KEY"));
        try {
            p.loadPkcs12(ctx, Uri.fromFile(f), "wrong");
            fail();
        } catch (PasswordException expected) {
        }
    }

    @Test
    public void staticKeyEncryptionRoundTrip() {
        String key = "-----BEGIN OpenVPN Static key V1-----\nabcdef\n-----END OpenVPN Static key V1-----";
        String enc = CertUtils.encryptStaticKey(key, "pw");
        assertTrue(enc.startsWith("------BEGIN ENCRYPTED STATIC KEY------"));
        assertEquals(key, CertUtils.decryptStaticKey(enc, "pw"));
        assertNull(CertUtils.decryptStaticKey(enc, "nope"));
        assertEquals(key, CertUtils.decryptStaticKey(key, "unused"));
    }

    @Test
    public void savedFilesUseThePlainPathWithoutAKeyStore() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertFalse(CertUtils.isKeyStoreAvailable(ctx));
        byte[] iv = new byte[16];
        byte[] enc = CertUtils.encrypt(ctx, 3, 2, iv, "hello".getBytes());
        assertNull(CertUtils.encrypt(ctx, 3, 6, iv, "hello".getBytes()));
        assertEquals("hello", new String(CertUtils.decrypt(ctx, 3, 2, iv, enc)));
        byte[] other = CertUtils.decrypt(ctx, 3, 2, new byte[] {1}, enc);
        assertTrue(other == null || !"hello".equals(new String(other)));
    }
}
