/*
 * Groups the app's certificate and key helpers around a few shared building blocks: SHA-256,
 * HMAC-SHA256, a 1000-round PBKDF2 (deriveKey), PEM framing and DER wrapping. Certificates and
 * keys read from PEM or PKCS#12 come out as PEM text in a CertParseResult, and the detail and
 * common-name methods parse that text again. Private keys, static keys and saved files are each
 * protected by their own cipher setup. The fixed aliases name the two AES keys kept in the Android
 * key store: one for files, one for fingerprint unlock.
 */
package it.valrevan.openvpn;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Certificate and key helpers: PEM and PKCS#12 parsing, certificate details, password
 * protection of private and static keys, key derivation and hashing, and the encryption of the
 * saved profile and preference files (with the Android key store when flag 4 is set, with a key
 * derived from the app or device key otherwise).
 */
public class CertUtils {
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String FILES_KEY_ALIAS = "files";
    private static final String FINGERPRINT_KEY_ALIAS = "fingerprint";
    private static final String STATIC_BEGIN = "------BEGIN ENCRYPTED STATIC KEY------";
    private static final String STATIC_END = "------END ENCRYPTED STATIC KEY------";
    /**
     * The reluctant body with DOTALL ends each match at its own END line, and the backreference
     * requires the END label to equal the BEGIN label, so several blocks in one text are found one
     * by one.
     */
    private static final Pattern PEM_BLOCK = Pattern.compile(
            "-----BEGIN ([A-Z0-9 ]+)-----(.*?)-----END \\1-----", Pattern.DOTALL);
    private static int mtu = 0;

    /**
     * One certificate as shown to the user: a display name and its PEM text. Both start empty
     * rather than null.
     */
    public static class CertEntry implements Serializable {
        public String name = "";
        public String pem = "";
    }

    public static class CertParseResult {
        public ArrayList<CertEntry> certs = new ArrayList<>();
        /** PEM text of the private key, or null when the input holds none. */
        public String privateKey;
    }

    /* ---------------------------------------------------------------- hashing and keys */

    public static byte[] hash(byte[] data) {
        try {
            // SHA-256 is a required algorithm on Java platforms, so the wrapped exception is not
            // expected in practice.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /** HMAC-SHA256 of data under key; a null key gives the plain hash. */
    public static byte[] hash(byte[] key, byte[] data) {
        // With a null key, deriveKey and the other callers get plain SHA-256 values instead of
        // HMACs.
        if (key == null)
            return hash(data);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // HMAC pads short keys with zeros, so an empty key equals a single zero byte.
            mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /** PBKDF2-HMAC-SHA256 (one 32-byte block, 1000 rounds) of key with salt. */
    public static byte[] deriveKey(byte[] salt, byte[] key) {
        // block is salt followed by four bytes holding 1 in big-endian order, the index of the
        // single output block. The array starts zeroed, so only the last byte needs setting. For
        // an 8-byte salt, block is 12 bytes ending 00 00 00 01.
        byte[] block = new byte[salt.length + 4];
        System.arraycopy(salt, 0, block, 0, salt.length);
        block[block.length - 1] = 1;
        // U1 = HMAC(key, block), then each Ui = HMAC(key, U(i-1)), and out is the XOR of U1 to
        // U1000. The 32-byte result serves as an AES-256 key.
        byte[] u = hash(key, block);
        byte[] out = u.clone();
        for (int i = 1; i < 1000; i++) {
            u = hash(key, u);
            for (int j = 0; j < out.length; j++)
                out[j] ^= u[j];
        }
        return out;
    }

    /** The app key is used as it is stored. */
    public static byte[] decodeKey(byte[] key) {
        // The clone gives the caller its own array, so changing the result leaves the argument as
        // it was.
        return key.clone();
    }

    public static String randomName() {
        // A random UUID string, 36 characters with hyphens.
        return UUID.randomUUID().toString();
    }

    /** Kept for the key helpers; the tunnel MTU reported by the management interface. */
    public static void setMtu(int value) {
        mtu = value;
    }

    /* ---------------------------------------------------------------- in-place ciphers */

    private static void cryptInPlace(byte[] key, byte[] iv, byte[] pass, byte[] data) {
        try {
            // CTR keeps the output the same length as the input, so the copy back fills data
            // exactly. Encryption and decryption are the same XOR with the key stream, so running
            // this twice with the same arguments restores the data. That is why encrypt, decrypt
            // and decryptLegacy all end here.
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            // key serves as the PBKDF2 salt and pass as the secret. The counter starts at the
            // first 16 bytes of SHA-256(iv).
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(deriveKey(key, pass), "AES"),
                    new IvParameterSpec(Arrays.copyOf(hash(iv), 16)));
            byte[] out = c.doFinal(data);
            System.arraycopy(out, 0, data, 0, data.length);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /** Encrypts data in place with a key derived from key and pass; iv selects the counter. */
    public static void encrypt(byte[] key, byte[] iv, byte[] pass, byte[] data) {
        cryptInPlace(key, iv, pass, data);
    }

    public static void decrypt(byte[] key, byte[] iv, byte[] pass, byte[] data) {
        cryptInPlace(key, iv, pass, data);
    }

    /** Files of format version 1 use the same in-place cipher. */
    public static void decryptLegacy(byte[] key, byte[] iv, byte[] pass, byte[] data) {
        cryptInPlace(key, iv, pass, data);
    }

    /* ---------------------------------------------------------------- saved files */

    public static boolean isKeyStoreAvailable(Context context) {
        // Below Android 6.0 the key generation specs used here do not exist. The user can also opt
        // out in the app settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || AppPrefs.isDoNotUseKeyStore(context))
            return false;
        try {
            // Loading the provider is the probe: any failure counts as no key store.
            KeyStore.getInstance(KEY_STORE).load(null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static SecretKey getFilesKey() throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance(KEY_STORE);
        ks.load(null);
        // The key is made once and then reused, so files encrypted earlier stay readable.
        Key key = ks.getKey(FILES_KEY_ALIAS, null);
        if (key instanceof SecretKey)
            return (SecretKey) key;
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        kg.init(new KeyGenParameterSpec.Builder(FILES_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(false)
                .build());
        return kg.generateKey();
    }

    /**
     * Flag 4 encrypts with the key store, flag 2 with the device key and otherwise with the app
     * key. Returns null on failure.
     */
    private static byte[] cryptFile(Context context, int mode, int flags, byte[] iv, byte[] data) {
        try {
            Cipher c;
            if ((flags & 4) == 4) {
                c = Cipher.getInstance("AES/GCM/NoPadding");
                // A 12-byte GCM nonce and a 128-bit tag. The nonce depends only on iv, so
                // decrypting needs the same iv that was used to encrypt.
                c.init(mode, getFilesKey(), new GCMParameterSpec(128, Arrays.copyOf(hash(iv), 12)));
            } else {
                // The key comes from deriveKey with iv as salt, so each distinct iv yields its own
                // AES-256 key as well as its own CBC IV.
                byte[] base = (flags & 2) == 2 ? AppPrefs.getDeviceKey(context) : AppPrefs.key;
                c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                c.init(mode, new SecretKeySpec(deriveKey(iv, base), "AES"),
                        new IvParameterSpec(Arrays.copyOf(hash(iv), 16)));
            }
            // A wrong key usually shows as a GCM tag or padding failure here, and the catch turns
            // it into null.
            return c.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] encrypt(Context context, int version, int flags, byte[] iv, byte[] data) {
        return cryptFile(context, Cipher.ENCRYPT_MODE, flags, iv, data);
    }

    public static byte[] decrypt(Context context, int version, int flags, byte[] iv, byte[] data) {
        return cryptFile(context, Cipher.DECRYPT_MODE, flags, iv, data);
    }

    /* ---------------------------------------------------------------- fingerprint key */

    public static void createFingerprintKey() throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance(KEY_STORE);
        ks.load(null);
        // An existing key is kept, since replacing it would leave data encrypted under it
        // unreadable.
        if (ks.containsAlias(FINGERPRINT_KEY_ALIAS))
            return;
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        kg.init(new KeyGenParameterSpec.Builder(FINGERPRINT_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(true)
                .build());
        kg.generateKey();
    }

    public static SecretKey getFingerprintKey() throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance(KEY_STORE);
        ks.load(null);
        Key key = ks.getKey(FINGERPRINT_KEY_ALIAS, null);
        // A missing alias gives a null key, which is reported as unrecoverable rather than
        // returned.
        if (!(key instanceof SecretKey))
            throw new UnrecoverableKeyException("no fingerprint key");
        return (SecretKey) key;
    }

    public static Cipher getFingerprintCipher() throws GeneralSecurityException {
        // The cipher is returned uninitialized; the caller initializes it with getFingerprintKey.
        return Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
    }

    public static void deleteFingerprintKey() {
        try {
            KeyStore ks = KeyStore.getInstance(KEY_STORE);
            ks.load(null);
            // Any failure, including a key store that can't load, is ignored.
            ks.deleteEntry(FINGERPRINT_KEY_ALIAS);
        } catch (Exception ignored) {
        }
    }

    /* ---------------------------------------------------------------- certificates */

    public static String toPem(byte[] der) {
        return toPem("CERTIFICATE", der);
    }

    private static String toPem(String type, byte[] der) {
        StringBuilder sb = new StringBuilder("-----BEGIN ").append(type).append("-----\n");
        String b64 = Codec.encode(der);
        // The encoded text is cut into 64-character lines; for example, 1000 characters give 15
        // full lines and one of 40.
        for (int i = 0; i < b64.length(); i += 64)
            sb.append(b64, i, Math.min(b64.length(), i + 64)).append('\n');
        return sb.append("-----END ").append(type).append("-----").toString();
    }

    private static byte[] pemBody(String body) {
        StringBuilder sb = new StringBuilder();
        // Lines are trimmed, blank ones are skipped, and what is left is joined before decoding.
        for (String line : body.split("\n")) {
            line = line.trim();
            // header lines such as "Proc-Type: 4,ENCRYPTED" are not part of the base64 data
            if (!line.isEmpty() && !line.contains(":"))
                sb.append(line);
        }
        return Codec.decode(sb.toString());
    }

    private static X509Certificate readCertificate(byte[] der) throws CertificateParsingException {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            throw new CertificateParsingException(e);
        }
    }

    private static X509Certificate readPemCertificate(String pem) throws CertificateParsingException {
        Matcher m = PEM_BLOCK.matcher(pem);
        // Only the first PEM block is examined, and its label must end in CERTIFICATE.
        if (!m.find() || !m.group(1).endsWith("CERTIFICATE"))
            throw new CertificateParsingException("no certificate");
        return readCertificate(pemBody(m.group(2)));
    }

    private static String commonName(X509Certificate cert) {
        // getName() gives the RFC 2253 form, where a comma inside a value is escaped as a
        // backslash and a comma.
        String dn = cert.getSubjectX500Principal().getName();
        // The match starts at the beginning or after a comma and runs to the next unescaped comma.
        // For "O=Org,CN=vpn\, main" the group is "vpn\, main", returned as "vpn, main". A subject
        // without CN is returned whole.
        Matcher m = Pattern.compile("(?:^|,)CN=((?:\\\\,|[^,])*)").matcher(dn);
        return m.find() ? m.group(1).replace("\\,", ",") : dn;
    }

    private static CertEntry entry(X509Certificate cert) throws CertificateParsingException {
        CertEntry e = new CertEntry();
        e.name = commonName(cert);
        try {
            // Re-encoding from the parsed certificate normalizes the PEM whatever its original
            // line layout.
            e.pem = toPem(cert.getEncoded());
        } catch (Exception ex) {
            throw new CertificateParsingException(ex);
        }
        return e;
    }

    /**
     * Reads every PEM block: certificates go to certs (named by their common name), the first
     * private key block goes to privateKey as it is written. Input with no PEM block, or a
     * certificate that does not parse, throws.
     */
    public static CertParseResult parsePem(byte[] data, String password) throws CertificateParsingException {
        CertParseResult res = new CertParseResult();
        // Removing carriage returns makes CRLF files match the same way as LF files.
        Matcher m = PEM_BLOCK.matcher(new String(data, StandardCharsets.UTF_8).replace("\r", ""));
        boolean found = false;
        while (m.find()) {
            found = true;
            String type = m.group(1);
            // Suffix tests accept prefixed labels, such as RSA PRIVATE KEY or ENCRYPTED PRIVATE
            // KEY for keys.
            if (type.endsWith("CERTIFICATE"))
                res.certs.add(entry(readCertificate(pemBody(m.group(2)))));
            else if (type.endsWith("PRIVATE KEY") && res.privateKey == null)
                res.privateKey = password == null ? m.group() : decryptPrivateKey(m.group(), password);
        }
        if (!found)
            throw new CertificateParsingException("no PEM data");
        return res;
    }

    public static CertParseResult parseCertificates(byte[] data) throws CertificateParsingException {
        return parsePem(data, null);
    }

    /**
     * The certificate chain of the key entry comes first (client certificate, then its CAs),
     * followed by the trusted certificates. A wrong password throws PasswordException.
     */
    public static CertParseResult parsePkcs12(byte[] data, String password) throws CertificateParsingException {
        // A null password opens the file with an empty password.
        char[] pwd = password == null ? new char[0] : password.toCharArray();
        KeyStore ks;
        try {
            ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(data), pwd);
        } catch (IOException e) {
            // A wrong password reaches load as an IOException, so its cause or message is checked
            // to tell it apart from a damaged file.
            if (e.getCause() instanceof UnrecoverableKeyException
                    || String.valueOf(e.getMessage()).contains("password"))
                throw new PasswordException();
            throw new CertificateParsingException(e);
        } catch (GeneralSecurityException e) {
            throw new CertificateParsingException(e);
        }
        CertParseResult res = new CertParseResult();
        ArrayList<CertEntry> trusted = new ArrayList<>();
        try {
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Only the first key entry that yields a private key is taken. Later key entries
                // match neither branch and are skipped, chain included.
                if (ks.isKeyEntry(alias) && res.privateKey == null) {
                    Key key = ks.getKey(alias, pwd);
                    if (key instanceof PrivateKey)
                        res.privateKey = toPem("PRIVATE KEY", key.getEncoded());
                    Certificate[] chain = ks.getCertificateChain(alias);
                    if (chain != null)
                        for (Certificate c : chain)
                            res.certs.add(entry((X509Certificate) c));
                } else if (ks.isCertificateEntry(alias)) {
                    trusted.add(entry((X509Certificate) ks.getCertificate(alias)));
                }
            }
        } catch (UnrecoverableKeyException e) {
            throw new PasswordException();
        } catch (GeneralSecurityException e) {
            throw new CertificateParsingException(e);
        }
        // Trusted certificates are collected apart and appended last, so the key's own chain
        // always leads the list whatever the alias order.
        res.certs.addAll(trusted);
        return res;
    }

    /** The common name of the first certificate in pem, or "" when it can't be read. */
    public static String getCommonName(String pem) {
        try {
            // Any read failure, including text without a certificate, ends in "".
            return commonName(readPemCertificate(pem));
        } catch (Exception e) {
            return "";
        }
    }

    /** Subject, issuer, validity, serial number and fingerprint of the first certificate. */
    public static String getDetails(String pem) {
        try {
            X509Certificate c = readPemCertificate(pem);
            DateFormat df = DateFormat.getDateTimeInstance();
            StringBuilder sb = new StringBuilder();
            sb.append("Subject: ").append(c.getSubjectX500Principal().getName()).append('\n');
            sb.append("Issuer: ").append(c.getIssuerX500Principal().getName()).append('\n');
            sb.append("Valid from: ").append(df.format(c.getNotBefore())).append('\n');
            sb.append("Valid until: ").append(df.format(c.getNotAfter())).append('\n');
            // The serial number is written in hexadecimal.
            sb.append("Serial: ").append(c.getSerialNumber().toString(16)).append('\n');
            // SHA-256 of the DER encoding, as colon-separated uppercase hex pairs from hex.
            sb.append("SHA-256: ").append(hex(MessageDigest.getInstance("SHA-256").digest(c.getEncoded())));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Details of a PEM certificate; any other text is shown as it is. */
    public static String describeCertificate(String certificate) {
        if (certificate == null)
            return "";
        String details = getDetails(certificate);
        // An empty result from getDetails means the text did not parse as a certificate.
        return details.isEmpty() ? certificate : details;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++)
            sb.append(i > 0 ? ":" : "").append(String.format("%02X", b[i]));
        return sb.toString();
    }

    /* ---------------------------------------------------------------- private keys */

    /**
     * Returns the key without password protection: PKCS#8 "ENCRYPTED PRIVATE KEY" blocks and
     * OpenSSL "Proc-Type: 4,ENCRYPTED" blocks are decrypted, other keys are returned unchanged.
     * A wrong password gives null.
     */
    public static String decryptPrivateKey(String pem, String password) {
        if (pem == null)
            return null;
        // Only the first PEM block is used; any text around it is dropped.
        Matcher m = PEM_BLOCK.matcher(pem.replace("\r", ""));
        if (!m.find())
            return null;
        String type = m.group(1);
        String body = m.group(2);
        char[] pwd = password == null ? new char[0] : password.toCharArray();
        try {
            if (type.equals("ENCRYPTED PRIVATE KEY")) {
                EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(pemBody(body));
                // PBES2 keys name their real scheme only in the parameters
                String alg = info.getAlgName().equals("PBES2") || info.getAlgName().startsWith("1.")
                        ? info.getAlgParameters().toString() : info.getAlgName();
                SecretKeyFactory f = SecretKeyFactory.getInstance(alg);
                Cipher c = Cipher.getInstance(alg);
                // An unsupported scheme or a wrong password throws here or in getKeySpec, and the
                // catch returns null.
                c.init(Cipher.DECRYPT_MODE, f.generateSecret(new PBEKeySpec(pwd)), info.getAlgParameters());
                PKCS8EncodedKeySpec spec = info.getKeySpec(c);
                return toPem("PRIVATE KEY", spec.getEncoded());
            }
            // The header gives the cipher name and the IV in hex, for example AES-256-CBC and 32
            // hex digits.
            Matcher dek = Pattern.compile("DEK-Info: *([A-Z0-9-]+), *([0-9A-Fa-f]+)").matcher(body);
            // An unencrypted key is returned as its first PEM block, carriage returns removed.
            if (!body.contains("ENCRYPTED") || !dek.find())
                return m.group();
            String cipherName = dek.group(1);
            byte[] iv = unhex(dek.group(2));
            int keyLen;
            String transformation;
            String keyAlg;
            if (cipherName.startsWith("AES-")) {
                // The three digits after "AES-" give the key size in bits: "AES-128-CBC" gives 128
                // / 8 = 16 bytes. A name without digits there throws and yields null.
                keyLen = Integer.parseInt(cipherName.substring(4, 7)) / 8;
                transformation = "AES/CBC/PKCS5Padding";
                keyAlg = "AES";
            } else if (cipherName.equals("DES-EDE3-CBC")) {
                keyLen = 24;
                transformation = "DESede/CBC/PKCS5Padding";
                keyAlg = "DESede";
            } else {
                // Any other cipher name is not handled and gives null.
                return null;
            }
            byte[] key = bytesToKey(password == null ? new byte[0] : password.getBytes(StandardCharsets.UTF_8),
                    Arrays.copyOf(iv, 8), keyLen);
            Cipher c = Cipher.getInstance(transformation);
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, keyAlg), new IvParameterSpec(iv));
            byte[] der = c.doFinal(pemBody(body));
            // the key must be a DER sequence that the key factory accepts
            if (der.length == 0 || der[0] != 0x30)
                return null;
            if (type.equals("RSA PRIVATE KEY"))
                KeyFactory.getInstance("RSA").generatePrivate(
                        new PKCS8EncodedKeySpec(rsaToPkcs8(der)));
            return toPem(type, der);
        } catch (Exception e) {
            return null;
        }
    }

    /** OpenSSL's EVP_BytesToKey with MD5 and one round. */
    private static byte[] bytesToKey(byte[] pass, byte[] salt, int len) throws GeneralSecurityException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] out = new byte[len];
        byte[] prev = new byte[0];
        int pos = 0;
        while (pos < len) {
            // Each round digests the previous digest, the password and the salt. A 32-byte key
            // takes two 16-byte digests, and a 24-byte key takes the second one cut to 8 bytes.
            md5.update(prev);
            md5.update(pass);
            md5.update(salt);
            prev = md5.digest();
            int n = Math.min(prev.length, len - pos);
            System.arraycopy(prev, 0, out, pos, n);
            pos += n;
        }
        return out;
    }

    /** Wraps a PKCS#1 RSA key in a PKCS#8 structure. */
    private static byte[] rsaToPkcs8(byte[] pkcs1) {
        byte[] algId = {0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7,
                0x0d, 0x01, 0x01, 0x01, 0x05, 0x00};
        // The PKCS#1 bytes become an OCTET STRING (tag 0x04). inner holds the three leading bytes,
        // then algId, then that string, and the whole is wrapped as a SEQUENCE (tag 0x30).
        byte[] octet = derWrap(0x04, pkcs1);
        byte[] inner = new byte[3 + algId.length + octet.length];
        inner[0] = 0x02;
        inner[1] = 0x01;
        inner[2] = 0x00;
        System.arraycopy(algId, 0, inner, 3, algId.length);
        System.arraycopy(octet, 0, inner, 3 + algId.length, octet.length);
        return derWrap(0x30, inner);
    }

    private static byte[] derWrap(int tag, byte[] content) {
        int len = content.length;
        byte[] lenBytes;
        // DER short form below 128; otherwise 0x81, 0x82 or 0x83 followed by one to three length
        // bytes. For example, 300 gives 82 01 2C.
        if (len < 128)
            lenBytes = new byte[]{(byte) len};
        else if (len < 256)
            lenBytes = new byte[]{(byte) 0x81, (byte) len};
        else if (len < 65536)
            lenBytes = new byte[]{(byte) 0x82, (byte) (len >> 8), (byte) len};
        else
            lenBytes = new byte[]{(byte) 0x83, (byte) (len >> 16), (byte) (len >> 8), (byte) len};
        byte[] out = new byte[1 + lenBytes.length + len];
        out[0] = (byte) tag;
        System.arraycopy(lenBytes, 0, out, 1, lenBytes.length);
        System.arraycopy(content, 0, out, 1 + lenBytes.length, len);
        return out;
    }

    private static byte[] unhex(String s) {
        // Each pair of hex digits becomes one byte, so "0A1B" gives {0x0A, 0x1B}. With an odd
        // length the last digit is dropped. A non-hex digit throws NumberFormatException.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /* ---------------------------------------------------------------- static keys */

    private static Cipher staticKeyCipher(int mode, byte[] salt, String password) throws GeneralSecurityException {
        // The password goes through deriveKey with the salt. The IV comes from the first 16 bytes
        // of HMAC(key, salt), so the salt alone is enough to rebuild both at decryption.
        byte[] key = deriveKey(salt, password.getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(hash(key, salt), 16)));
        return c;
    }

    /** Wraps the static key in an "ENCRYPTED STATIC KEY" block protected by password. */
    public static String encryptStaticKey(String key, String password) {
        try {
            // A fresh 8-byte salt for each call gives a different key and IV each time. The salt
            // is stored in front of the ciphertext.
            byte[] salt = new byte[8];
            new SecureRandom().nextBytes(salt);
            byte[] ct = staticKeyCipher(Cipher.ENCRYPT_MODE, salt, password)
                    .doFinal(key.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[salt.length + ct.length];
            System.arraycopy(salt, 0, all, 0, salt.length);
            System.arraycopy(ct, 0, all, salt.length, ct.length);
            String b64 = Codec.encode(all);
            StringBuilder sb = new StringBuilder(STATIC_BEGIN).append('\n');
            // Laid out like PEM: the begin line, then the salt and ciphertext in 64-character
            // lines, then the end line.
            for (int i = 0; i < b64.length(); i += 64)
                sb.append(b64, i, Math.min(b64.length(), i + 64)).append('\n');
            return sb.append(STATIC_END).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the plain static key; a key that is not encrypted is returned as it is. A wrong
     * password gives null.
     */
    public static String decryptStaticKey(String key, String password) {
        if (key == null)
            return null;
        int begin = key.indexOf(STATIC_BEGIN);
        if (begin < 0)
            return key;
        try {
            // A missing end marker gives -1, which makes substring throw and the method return
            // null.
            int end = key.indexOf(STATIC_END, begin);
            byte[] all = pemBody(key.substring(begin + STATIC_BEGIN.length(), end));
            byte[] salt = Arrays.copyOf(all, 8);
            // A null password is tried as the empty string.
            byte[] pt = staticKeyCipher(Cipher.DECRYPT_MODE, salt, password == null ? "" : password)
                    .doFinal(Arrays.copyOfRange(all, 8, all.length));
            String plain = new String(pt, StandardCharsets.UTF_8);
            // A wrong password can yield valid padding by chance, so the text must also contain
            // the static key header.
            return plain.contains("-----BEGIN OpenVPN Static key") ? plain : null;
        } catch (Exception e) {
            return null;
        }
    }

    /* ---------------------------------------------------------------- key store and signing */

    /**
     * Stores the certificate in the Android key store under alias and returns it as PEM, or null
     * where the key store is absent.
     */
    public static String saveCert(String pem, String alias) {
        try {
            X509Certificate cert = readPemCertificate(pem);
            KeyStore ks = KeyStore.getInstance(KEY_STORE);
            ks.load(null);
            ks.setCertificateEntry(alias, cert);
            // The certificate is returned re-encoded from its parsed form, not as the text it was
            // given.
            return toPem(cert.getEncoded());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores the unencrypted private key in the Android key store under alias and returns it as
     * PEM, or null where the key store is absent or the key can't be read.
     */
    public static String saveKey(String pem, String alias) {
        try {
            Matcher m = PEM_BLOCK.matcher(pem.replace("\r", ""));
            if (!m.find())
                return null;
            byte[] der = pemBody(m.group(2));
            // PKCS#1 RSA keys are wrapped in PKCS#8 first, because only that encoding is parsed
            // below.
            if (m.group(1).equals("RSA PRIVATE KEY"))
                der = rsaToPkcs8(der);
            PrivateKey key = null;
            // RSA is tried first, then EC. The first factory that accepts the bytes wins, and null
            // follows when neither does.
            for (String alg : new String[]{"RSA", "EC"}) {
                try {
                    key = KeyFactory.getInstance(alg).generatePrivate(new PKCS8EncodedKeySpec(der));
                    break;
                } catch (Exception ignored) {
                }
            }
            if (key == null)
                return null;
            KeyStore ks = KeyStore.getInstance(KEY_STORE);
            ks.load(null);
            Certificate cert = ks.getCertificate(alias);
            // A certificate already stored under the same alias, for example by saveCert, becomes
            // the chain of the key entry.
            ks.setKeyEntry(alias, key, null, cert == null ? null : new Certificate[]{cert});
            return toPem("PRIVATE KEY", key.getEncoded());
        } catch (Exception e) {
            return null;
        }
    }

    /** Raw PKCS#1 signature of an already hashed value; null on failure. */
    public static byte[] sign(PrivateKey key, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // With PKCS#1 padding, data must be at least 11 bytes shorter than the key's modulus,
            // or doFinal throws and null is returned.
            c.init(Cipher.ENCRYPT_MODE, key);
            return c.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
