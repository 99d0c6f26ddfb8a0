/*
 * Writes and restores an encrypted backup of all VPN profiles and of the app and tiles
 * preferences. writeBackup first writes a 26-byte header: ten bytes of magic text, a version int,
 * a flags int and an eight-byte salt. It then writes a verification token derived from the salt
 * and the key, then an XML document. In that document each profile block and each preferences
 * block is serialized to XML, encrypted in place and Base64-encoded. The key is the password's
 * bytes or, when no password is given, the device key, and flag bit 0 records which one was used.
 * restoreBackup moves the current config files aside, checks the header and token, replays the
 * blocks, then settles the set-aside files according to merge mode.
 */
package it.valrevan.openvpn;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.List;
import java.security.SecureRandom;

import it.valrevan.common.xml.XmlHelper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class Backup {
    /**
     * Carries a message meant for the user: restoreBackup rethrows it unchanged, while every other
     * failure becomes a generic cannot-read message.
     */
    public static class BackupException extends Exception {
        BackupException(String msg) { super(msg); }
    }

    /**
     * Holding area in the app's temp dir where the current config files wait while a restore runs.
     */
    private static File getBackupDir(Context ctx) {
        return new File(AppPrefs.getTempDir(ctx), "backup");
    }

    public static void writeBackup(Context ctx, Uri uri, String password) throws IOException, XmlPullParserException {
        boolean useDeviceKey = false;

        try (OutputStream os = ctx.getContentResolver().openOutputStream(uri)) {
            // A fresh salt per backup serves for the token and for every block's encryption, so
            // restore must read it from the header before anything else.
            byte[] salt = new byte[8];
            new SecureRandom().nextBytes(salt);

            byte[] encryptionKey;
            // A null or empty password falls back to the device key and leaves the flags at 0, so
            // such a backup only verifies against the same device key.
            if (password != null && !password.isEmpty())
                encryptionKey = password.getBytes();
            else {
                useDeviceKey = true;
                encryptionKey = AppPrefs.getDeviceKey(ctx);
            }

            byte[] verificationToken = CertUtils.deriveKey(salt, encryptionKey);
            // 26 bytes = 10 for the magic text + 4 version + 4 flags + 8 salt; ByteBuffer writes
            // the ints big-endian, matching the reader's getInt calls.
            ByteBuffer buf = ByteBuffer.allocate(26);
            buf.put("ovpnbackup".getBytes());
            buf.putInt(1); // Version
            buf.putInt(useDeviceKey ? 0 : 1);
            buf.put(salt);
            ((Buffer) buf).flip();

            // Header and token go straight to the raw stream before the serializer attaches, so
            // the XML begins right after the token bytes, where the reader expects it.
            WritableByteChannel byteChannel = Channels.newChannel(os);
            byteChannel.write(buf);
            os.write(verificationToken);

            XmlSerializer xml = XmlPullParserFactory.newInstance().newSerializer();
            xml.setOutput(os, "utf-8");
            xml.startDocument("utf-8", true);

            xml.startTag(null, "ovpnbackup");

            xml.startTag(null, "Profiles");
            List<VpnProfile> profiles = VpnProfile.loadAll(ctx);
            for (VpnProfile profile : profiles) {
                xml.startTag(null, "profile");
                xml.attribute(null, "id", profile.getId());

                // Each profile gets its own key derived from the salt and its id, and the id is
                // also written in clear as an attribute so restore can derive the same key.
                byte[] profileData = encryptProfile(salt, encryptionKey, profile);
                xml.text(Base64.encodeToString(profileData, Base64.NO_WRAP));

                xml.endTag(null, "profile");
            }
            xml.endTag(null, "Profiles");

            // App Preferences
            xml.startTag(null, "Preferences");
            xml.attribute(null, "id", "app");
            String appPrefs = Base64.encodeToString(encryptPreferences(salt, encryptionKey, AppPrefs.getPrefs(ctx)), Base64.NO_WRAP);
            xml.text(appPrefs);
            xml.endTag(null, "Preferences");

            // Tiles Preferences
            xml.startTag(null, "Preferences");
            xml.attribute(null, "id", "tiles");
            String tilesPrefs = Base64.encodeToString(encryptPreferences(salt, encryptionKey, AppPrefs.getTilesPrefs(ctx)), Base64.NO_WRAP);
            xml.text(tilesPrefs);
            xml.endTag(null, "Preferences");

            xml.endTag(null, "ovpnbackup");
            xml.endDocument();

            os.flush();
        }
    }

    /**
     * mergeMode keeps any existing config file that no restored file replaces and skips the
     * backup's preferences; without it, all old files are deleted after a successful restore.
     */
    public static void restoreBackup(Context ctx, Uri uri, String password, boolean mergeMode) throws Exception {
        try {
            // Moves every current config file into the backup dir, leaving configs empty; this has
            // to happen before anything is written so rollbackBackup can bring back the exact
            // previous set.
            copyToBackupDir(ctx);

            InputStream is = ctx.getContentResolver().openInputStream(uri);

            ByteBuffer buf = ByteBuffer.allocate(26);
            ReadableByteChannel byteChannel = Channels.newChannel(is);
            // Reads until all 26 bytes are there or the stream ends; a short file fails the magic
            // check or a later get.
            while (buf.hasRemaining() && byteChannel.read(buf) != -1) ;
            ((Buffer) buf).flip();
            byte[] bytes = new byte["ovpnbackup".length()];
            buf.get(bytes);
            String s = new String(bytes);
            if (!s.equals("ovpnbackup"))
                throw new Exception("Bad format");
            // The version is read and only passed on; bit 0 of the flags chooses between the
            // password and the device key.
            int version = buf.getInt();
            int flags = buf.getInt();
            byte[] salt = new byte[8];
            buf.get(salt);

            // The same stream is now positioned right after the 26-byte header, which is where the
            // token starts.
            readBackupStream(ctx, is, s, password, version, flags, salt, mergeMode);

            is.close();

            // The set-aside files are settled only after the whole stream was read without error.
            moveBackupFiles(ctx, mergeMode);

            VpnProfile.loadProfiles(ctx, true);
        } catch (Exception e) {
            // Any failure, including a wrong password or device, puts the previous config files
            // back and reloads profiles so memory matches disk again.
            rollbackBackup(ctx);

            VpnProfile.loadProfiles(ctx, true);

            if (e instanceof BackupException)
                throw e;

            throw new Exception(ctx.getString(R.string.error_cant_read_backup));
        }
    }

    /**
     * keepConfigurations is the caller's merge flag; when true, preference blocks are skipped.
     */
    private static void readBackupStream(Context ctx, InputStream is, String tag, String password, int version,
                                         int flags, byte[] salt, boolean keepConfigurations) throws BackupException, IOException, XmlPullParserException {
        boolean useBackupPassword = (flags & 1) == 1;

        // Exactly 32 bytes are taken as the token; readFully throws EOFException on a shorter
        // stream.
        byte[] verificationToken = new byte[32];
        new DataInputStream(is).readFully(verificationToken);

        byte[] encryptionKey = useBackupPassword ? password.getBytes() : AppPrefs.getDeviceKey(ctx);
        // Recomputes the token from the header salt and the chosen key; a mismatch means a wrong
        // password, or a backup made with another device key, and is reported before any profile
        // is touched.
        if (!Arrays.equals(verificationToken, CertUtils.deriveKey(salt, encryptionKey)))
            throw new BackupException(useBackupPassword ?
                    ctx.getString(R.string.error_backup_restore_bad_password) : ctx.getString(R.string.error_backup_restore_bad_device));

        XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
        XmlPullParser xml = xmlFactory.newPullParser();
        xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        xml.setInput(is, null);

        xml.nextTag();
        String name = xml.getName();
        if (!name.equals("ovpnbackup"))
            throw new XmlPullParserException("Bad element");

        // Both loops end at the first END_TAG they meet, so they rely on each branch leaving the
        // parser on the end tag of the element it consumed.
        while (xml.next() != XmlPullParser.END_TAG) {
            if (xml.getEventType() != XmlPullParser.START_TAG)
                continue;
            switch (xml.getName()) {
                case "Profiles":
                    while (xml.next() != XmlPullParser.END_TAG) {
                        if (xml.getEventType() != XmlPullParser.START_TAG)
                            continue;
                        if (!xml.getName().equals("profile"))
                            XmlHelper.skipSubTree(xml);
                        else {
                            String id = xml.getAttributeValue(null, "id");
                            // Mirrors encryptProfile: the per-profile key comes from the salt and
                            // the clear-text id attribute.
                            byte[] profileKey = CertUtils.deriveKey(salt, id.getBytes());

                            String profileData = XmlHelper.readText(xml);
                            byte[] data = Base64.decode(profileData, Base64.NO_WRAP);
                            // Decrypts in place
                            CertUtils.decrypt(profileKey, salt, encryptionKey, data);

                            // The decrypted bytes form a standalone XML document; nextTag moves
                            // onto its root element before parseProfile is given the parser.
                            XmlPullParser xml2 = xmlFactory.newPullParser();
                            xml2.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                            xml2.setInput(new ByteArrayInputStream(data), null);
                            xml2.nextTag();

                            VpnProfile profile = VpnProfile.parseProfile(xml2);
                            profile.saveAndReload(ctx);
                        }
                    }
                    break;
                case "Preferences":
                    if (keepConfigurations)
                        XmlHelper.skipSubTree(xml);
                    else {
                        // Any error inside one preferences block is swallowed so it does not abort
                        // the restore; ids other than app and tiles are decrypted and then
                        // ignored.
                        try {
                            String id = xml.getAttributeValue(null, "id");
                            String data = XmlHelper.readText(xml);
                            // Unlike profiles, preference blocks pass the salt itself as the first
                            // argument, matching encryptPreferences.
                            byte[] decData = Base64.decode(data, Base64.NO_WRAP);
                            // Decrypts in place
                            CertUtils.decrypt(salt, salt, encryptionKey, decData);

                            XmlPullParser xml2 = xmlFactory.newPullParser();
                            xml2.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                            xml2.setInput(new ByteArrayInputStream(decData), null);
                            xml2.nextTag();

                            if (id.equals("app")) {
                                Preferences prefs = AppPrefs.getPrefs(ctx);
                                prefs.readXml(xml2);
                                prefs.save();
                            }
                            else if (id.equals("tiles")) {
                                Preferences prefs = AppPrefs.getTilesPrefs(ctx);
                                prefs.readXml(xml2);
                                prefs.save();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    break;
                default:
                    XmlHelper.skipSubTree(xml);
                    break;
            }
        }
    }

    /**
     * In merge mode a set-aside file returns to configs unless the restore produced a file of the
     * same name, in which case the restored one wins and the old one is deleted. Otherwise every
     * set-aside file is discarded. The backup dir is removed either way.
     */
    private static void moveBackupFiles(Context ctx, boolean mergeConfigurations) {
        File backupDir = getBackupDir(ctx);
        if (mergeConfigurations) {
            File configsDir = AppPrefs.getConfigsDir(ctx);
            for (File srcFile : backupDir.listFiles())
                if (new File(configsDir, srcFile.getName()).exists())
                    srcFile.delete();
                else
                    AppPrefs.moveFile(srcFile, configsDir);
        }
        else
            AppPrefs.clearDirectory(backupDir);
        backupDir.delete();
    }

    /**
     * Reads only the header; a short file, wrong magic or any I/O failure gives false, so a
     * non-backup file is treated as needing no password.
     */
    public static boolean isPasswordProtected(Context ctx, Uri uri) {
        try {
            InputStream is = ctx.getContentResolver().openInputStream(uri);

            ByteBuffer buf = ByteBuffer.allocate(26);
            ReadableByteChannel byteChannel = Channels.newChannel(is);
            while (buf.hasRemaining() && byteChannel.read(buf) != -1) ;
            ((Buffer) buf).flip();

            byte[] bytes = new byte["ovpnbackup".length()];
            buf.get(bytes);

            String s = new String(bytes);
            if (!s.equals("ovpnbackup")) {
                is.close();
                return false;
            }

            buf.getInt(); // Version
            int flags = buf.getInt();

            is.close();

            return (flags & 1) == 1;
        }
        catch (Exception ignored) {}

        return false;
    }

    /**
     * Serializes the preferences to an in-memory XML document and encrypts the bytes in place,
     * using the salt as the first argument; readBackupStream has to decrypt with the same
     * arguments.
     */
    private static byte[] encryptPreferences(byte[] salt, byte[] encryptionKey, Preferences prefs) throws IOException, XmlPullParserException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
        XmlSerializer xmlSer = xmlFactory.newSerializer();
        xmlSer.setOutput(os, "utf-8");
        xmlSer.startDocument("utf-8", true);
        prefs.writeXml(xmlSer);
        xmlSer.endDocument();

        byte[] data = os.toByteArray();
        // Encrypts in place
        CertUtils.encrypt(salt, salt, encryptionKey, data);

        return data;
    }

    /**
     * Same as encryptPreferences except that the first argument is a key derived from the salt and
     * the profile id.
     */
    private static byte[] encryptProfile(byte[] salt, byte[] encryptionKey, VpnProfile profile) throws IOException, XmlPullParserException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
        XmlSerializer xmlSer = xmlFactory.newSerializer();
        xmlSer.setOutput(os, "utf-8");
        xmlSer.startDocument("utf-8", true);
        profile.writeXml(xmlSer);
        xmlSer.endDocument();

        byte[] data = os.toByteArray();
        // Encrypts in place
        CertUtils.encrypt(CertUtils.deriveKey(salt, profile.getId().getBytes()), salt, encryptionKey, data);

        return data;
    }

    /**
     * A leftover backup dir from an earlier run is emptied first so only the current files end up
     * there; the configs dir is created if absent so listFiles has a directory to list.
     */
    private static void copyToBackupDir(Context ctx) {
        File configsDir = AppPrefs.getConfigsDir(ctx);
        File backupDir = getBackupDir(ctx);

        if (backupDir.exists())
            AppPrefs.clearDirectory(backupDir);
        else
            backupDir.mkdir();
        if (!configsDir.exists())
            configsDir.mkdir();

        for (File srcFile : configsDir.listFiles())
            AppPrefs.moveFile(srcFile, backupDir);
    }

    /**
     * Restored files are wiped before the set-aside ones move back, so a partial restore leaves
     * nothing of its own behind.
     */
    private static void rollbackBackup(Context ctx) {
        File configsDir = AppPrefs.getConfigsDir(ctx);
        File backupDir = getBackupDir(ctx);

        AppPrefs.clearDirectory(configsDir);

        for (File srcFile : backupDir.listFiles())
            AppPrefs.moveFile(srcFile, configsDir);
    }
}
