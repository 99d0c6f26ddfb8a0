package it.valrevan.openvpn;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OvpnImportTest {
    static final String CA = "-----BEGIN CERTIFICATE-----\nMIICADCCAWmgAwIBAgIUfTT1BfLDVIwAKtPzN2Uemgmfhs0wDQYJKoZIhvcNAQEL\nBQAwEjEQMA4GA1UEAwwHVGVzdCBDQTAeFw0yNjEyMTIxOTA0MTdaFw0zNjEyMDkx\nOTA0MTdaMBIxEDAOBgNVBAMMB1Rlc3QgQ0EwgZ8wDQYJKoZIhvcNAQEBBQADgY0A\nMIGJAoGBAMhaLBW+9jiGdTuJ7sjcJILsCguWWosJHcnZ4CetInkWYrz/9jcEsshA\nOwcGkLMFBeSNxzFONAZzdAlsttet1u4RDiqbb9wj13Vz5vvc92qiHrAV4Qn5HWH2\n9i5vMLRBYyk2PtaJduKYoY+w6xSHsOxgjiM7IePYq3G7yy6E6RXbAgMBAAGjUzBR\nMB0GA1UdDgQWBBSaiPyxX3jTpQBScM1QhPx8c7nXIjAfBgNVHSMEGDAWgBSaiPyx\nX3jTpQBScM1QhPx8c7nXIjAPBgNVHRMBAf8EBTADAQH/MA0GCSqGSIb3DQEBCwUA\nA4GBACTpoqXa92H0G9y5nSQD9+ULAJFd/X849dVIR7NZlCMSfzbitKIKVRqdAfQp\nFADtUwx+3VTBiRFRi9vxTm2bzt271/wnmLSy292ih7haBTOz3gEiN7lFM8jOVm6H\nG1SzWxmnKt/c2RzDfiNtxluwomND+ZVEFZarw98wlFnFkqnR\n-----END CERTIFICATE-----\n";
    static final String KEY = "-----BEGIN PRIVATE KEY-----\nMIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgEAAoGBAMhaLBW+9jiGdTuJ\n7sjcJILsCguWWosJHcnZ4CetInkWYrz/9jcEsshAOwcGkLMFBeSNxzFONAZzdAls\nttet1u4RDiqbb9wj13Vz5vvc92qiHrAV4Qn5HWH29i5vMLRBYyk2PtaJduKYoY+w\n6xSHsOxgjiM7IePYq3G7yy6E6RXbAgMBAAECgYAlDti8pPex+NzSSG8MY/u046fw\nAL16nhMOdOhLLnED6KoWv1lxT8Mp2weQAxzcn/85CShg7FAfKVe7LoqbViI8zsvu\nwzHaEAG5ZbwZYEQu7HuvVOJyUju6+PASVEDVlvMFNoirbV8R9ZKRb/SGm8MYDysB\nBYHZa4LTt7xAUaBdIQJBAOZfKBVv0xTTK/7jeitPt6IPvWbjTqIXnMTg0g6kFTf7\nCaVcn2dnLXWMseCy1LeFbtD1xNc+aqbOpL1Gy7sUnukCQQDepBRogWx89v6qlMeB\nIj8hHgfVGAUoAuo5PeHBasASIw/c9JbiUJkewx21D9vKDUCbZi/VfQdLXlvUJ2DZ\nGvwjAkEAq7UhW1kOK+d6U3GaDc5NQS4aLiYe5hJTdytbZi5G4oLqnaZ76caty4Ai\n1Sh2BJQgFQAax5RuSgacI7gxAjBMgQJAW6OPnuA+pkUH13B7mYReFaSFtsk3PhvN\nCpiU9oaY3h4+ZkTqYeaoz8ehz6fiYI0J3ay23ZmjyfrhszYuH86CnwJASbIqCZSs\nUYROtLQvtJsp4VpBpg9qDJPEPnoZdDFv41eNeLRW3jo+UMZGl6xs5aPV/KviKnBY\nR3U3TS7GAsY1RA==\n-----END PRIVATE KEY-----\n";
    static final String TLS = "-----BEGIN OpenVPN Static key V1-----\n0123456789abcdef0123456789abcdef\n-----END OpenVPN Static key V1-----\n";

    static final String CONFIG = "client\ndev tun\nproto tcp-client\nremote vpn.example.com 443\nremote 10.0.0.1 1195 udp\n"
            + "auth-user-pass\nroute 192.168.10.0 255.255.255.0\ndhcp-option DNS 10.8.0.1\ndhcp-option DOMAIN example.com\n"
            + "key-direction 1\n<ca>\n" + CA + "</ca>\n<cert>\n" + CA + "</cert>\n<key>\n" + KEY + "</key>\n<tls-auth>\n" + TLS + "</tls-auth>\n";

    static OvpnProfile importText(String text) {
        Context ctx = RuntimeEnvironment.getApplication();
        OvpnProfile p = new OvpnProfile();
        assertTrue(p.importConfigStream(ctx, new ByteArrayInputStream(text.getBytes()), ctx.getFilesDir()));
        return p;
    }

    @Test
    public void importsRemotesCertificatesRoutesAndDns() {
        OvpnProfile p = importText(CONFIG);
        assertEquals(2, p.getConnections().size());
        VpnProfile.Connection first = p.getConnections().get(0);
        assertEquals("vpn.example.com", first.getHost());
        assertEquals("443", first.getString(3));
        assertEquals("tcp-client", first.getString(2));
        assertEquals("udp", p.getConnections().get(1).getString(2));
        assertEquals("Test CA", p.getString(36));
        assertEquals(1, p.getCaCerts().size());
        assertTrue(p.getKey().contains("PRIVATE KEY"));
        assertTrue(p.getString(41).contains("Static key"));
        assertEquals("1", p.getString(72));
        assertEquals(8, p.getInt(46) & 8);
        assertEquals("192.168.10.0", p.getIpv4Routes().get(0).destination);
        assertEquals(24, p.getIpv4Routes().get(0).bits);
        assertEquals("10.8.0.1", p.getString(52));
        assertEquals("example.com", p.getString(57));
        assertTrue(p.getImportErrors().isEmpty());
    }

    @Test
    public void brokenOrUnsupportedLinesAreReportedNotFatal() {
        OvpnProfile p = importText("remote a.example 1194\nca missing.crt\npkcs12 bundle.p12\n'\nhttp-proxy-retry\n");
        assertEquals(2, p.getImportErrors().size());
        assertEquals("a.example", p.getConnections().get(0).getHost());
    }

    @Test
    public void referencedFilesAreReadFromTheConfigFolderOnly() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = new File(ctx.getFilesDir(), "imp");
        dir.mkdirs();
        java.nio.file.Files.write(new File(dir, "ca.crt").toPath(), CA.getBytes());
        java.nio.file.Files.write(new File(dir, "proxy.txt").toPath(), "puser\nppass\n".getBytes());
        OvpnProfile p = new OvpnProfile();
        String text = "remote r.example\nhttp-proxy px.example 8080 proxy.txt basic\nca ca.crt\ncert ../outside.crt\n";
        assertTrue(p.importConfigStream(ctx, new ByteArrayInputStream(text.getBytes()), dir));
        assertEquals(1, p.getCaCerts().size());
        assertEquals(1, p.getImportErrors().size());
        VpnProfile.Connection c = p.getConnections().get(0);
        assertEquals("puser", c.getHttpProxyUser());
        assertEquals("ppass", c.getHttpProxyPassword());
        assertFalse(p.contains(10));
    }

    @Test
    public void keyFilesAreReadWholeAndAnEmptyOneIsABadFormat() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String key = "-----BEGIN OpenVPN Static key V1-----\n0123abcd\n-----END OpenVPN Static key V1-----";
        android.net.Uri chunked = android.net.Uri.parse("content://keys/static.key");
        // a provider stream that hands out at most 10 bytes a read
        org.robolectric.Shadows.shadowOf(ctx.getContentResolver()).registerInputStream(chunked,
                new java.io.FilterInputStream(new ByteArrayInputStream(key.getBytes())) {
                    @Override
                    public int read(byte[] b, int off, int len) throws java.io.IOException {
                        return super.read(b, off, Math.min(len, 10));
                    }
                });
        assertEquals(key, OvpnProfile.readStaticKey(ctx, chunked));
        File empty = new File(ctx.getCacheDir(), "empty.key");
        empty.createNewFile();
        try {
            OvpnProfile.readStaticKey(ctx, android.net.Uri.fromFile(empty));
            fail();
        } catch (RuntimeException e) {
            assertEquals(ctx.getString(R.string.error_bad_file_format), e.getMessage());
        }
    }
}
