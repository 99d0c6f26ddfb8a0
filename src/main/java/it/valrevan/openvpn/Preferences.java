/*
 * Keeps one cached set of settings per name, holding String, Integer, Boolean and String[] values,
 * and persists each set to an encrypted file under the app's files directory. getInstance returns
 * the single instance for a name and reloads it when the file's modification time has changed.
 * load reads a 12-byte header, then the salt and the encrypted XML, decrypts them through
 * CertUtils and parses the result with readXml; files in an older format are rewritten through
 * save. Setters only change memory. save serializes with writeXml, encrypts with a fresh salt and
 * rewrites the whole file.
 */
package it.valrevan.openvpn;

import android.content.Context;

import it.valrevan.common.xml.XmlHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class Preferences {
  /**
   * Holds one entry per distinct prefsId; entries are never removed.
   */
  private static List<Preferences> instances;
  private final Map<String, Object> values;
  private Context context;
  private String prefsId;
  /**
   * Stored in the file header. A value of exactly 2 becomes 6 in the constructor when
   * CertUtils.isKeyStoreAvailable returns true, and save may clear bit 4 again.
   */
  private int flags;
  /**
   * Holds the file modification time seen at the last successful load or save, which
   * reloadIfChanged compares against.
   */
  private long lastModified;

  private Preferences(final Context context, final String prefsId, final int flags) {
    // Keeps the application context when it can be obtained; if that call throws, the given
    // context is kept instead.
    try {
      this.context = context.getApplicationContext();
    } catch (Exception e) {
      this.context = context;
    }
    this.prefsId = prefsId;
    this.flags = flags;
    if (this.flags == 2 && CertUtils.isKeyStoreAvailable(context))
      this.flags |= 4;
    values = new HashMap<>();
    lastModified = 0;
    // A missing file leaves the map empty and lastModified at 0.
    File f = getPrefsFile(this.context, this.prefsId);
    if (f.exists())
      load(f);
  }

  static synchronized Preferences getInstance(final Context context, final String prefsName,
                                              final int flags) {
    // A name-based UUID, so the same name always maps to the same id and therefore to the same
    // file.
    final String prefsId = UUID.nameUUIDFromBytes(prefsName.getBytes()).toString();
    Preferences p;
    // The list is created lazily, under the class lock; a later request with other flags reuses the
    // first instance and ignores the new flags.
    if (instances != null) {
      p = null;
      for (Preferences instance : instances)
        if (prefsId.equals(instance.prefsId)) {
          p = instance;
          break;
        }
    } else {
      instances = new ArrayList<>();
      p = null;
    }
    if (p != null)
      p.reloadIfChanged(false);
    else {
      p = new Preferences(context, prefsId, flags);
      instances.add(p);
    }
    return p;
  }

  /**
   * Resolves to <files dir>/prefs/<prefsId>.prf and creates the prefs directory if it is missing.
   */
  private static File getPrefsFile(final Context context, final String prefsId) {
    final File prefsDir = new File(context.getFilesDir().getAbsolutePath(), "prefs");
    if (!prefsDir.isDirectory())
      prefsDir.mkdir();
    return new File(prefsDir, prefsId + ".prf");
  }

  private void decryptAndParse(int version, final int flags, byte[] salt, byte[] xmlBuf)
          throws IOException, XmlPullParserException {
    byte[] plainXml;
    // Version 1 uses a key derived from the salt and AppPrefs.key as decoded by
    // CertUtils.decodeKey, with an IV derived from that key and prefsId. Later versions go through
    // CertUtils.decrypt with the stored flags, and a null result there becomes an exception.
    if (version == 1) {
      final byte[] key = CertUtils.deriveKey(salt, CertUtils.decodeKey(AppPrefs.key));
      final byte[] iv = CertUtils.deriveKey(key, prefsId.getBytes());
      // the legacy format is decrypted in place
      CertUtils.decryptLegacy(key, salt, iv, xmlBuf);
      plainXml = xmlBuf;
    } else {
      plainXml = CertUtils.decrypt(context, version, flags, salt, xmlBuf);
      if (plainXml == null)
        throw new RuntimeException();
    }
    final ByteArrayInputStream bis = new ByteArrayInputStream(plainXml);
    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    XmlPullParser parser = factory.newPullParser();
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
    parser.setInput(bis, null);
    parser.nextTag();
    readXml(parser);
  }

  private void load(final File f) {
    try {
      // header: "pref" marker, format version and flags, followed by salt and encrypted XML
      FileInputStream fis = new FileInputStream(f);
      ByteBuffer byteBuffer = ByteBuffer.allocate(12);
      // The channel shares the stream's file position, so the later fis.read calls continue right
      // after the 12 header bytes.
      fis.getChannel().read(byteBuffer);
      ((Buffer) byteBuffer).flip();
      byte[] tmp = new byte["pref".length()];
      byteBuffer.get(tmp);
      String fileType = new String(tmp);
      if (!fileType.equals("pref"))
        throw new Exception();

      int version = byteBuffer.getInt();
      int flags = byteBuffer.getInt();

      // Versions above 2 carry a 16-byte salt and older ones an 8-byte salt, and everything after
      // the header and salt is ciphertext. For example, a 1000-byte version-3 file leaves 1000 -
      // 12 - 16 = 972 bytes.
      byte[] salt = new byte[(version > 2) ? 16 : 8];
      fis.read(salt);
      byte[] xmlBuf = new byte[(int) fis.getChannel().size() - 12 - salt.length];
      fis.read(xmlBuf);
      fis.close();
      decryptAndParse(version, flags, salt, xmlBuf);

      // A file in an older version, or one written with flags that differ from this instance's, is
      // rewritten in the current format at once.
      if ((version != 3) || (flags != this.flags))
        save();
      // Set only after a successful parse. On any failure the catch below leaves both the map and
      // lastModified untouched, so the next reloadIfChanged tries again.
      lastModified = f.lastModified();
    } catch (Exception ignored) {
    }
  }

  public int getInt(final String key, final int defaultValue) {
    Object o;
    synchronized (values) {
      o = values.get(key);
    }
    // A value of another type, such as the String "5", gives defaultValue.
    return (o != null && (o instanceof Integer)) ? (Integer) o : defaultValue;
  }

  public void save() {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      XmlSerializer serializer = factory.newSerializer();
      serializer.setOutput(bos, "utf-8");
      serializer.startDocument("utf-8", true);
      writeXml(serializer);
      serializer.endDocument();

      // Every save writes version 3 with a new 16-byte random salt, which matches what load
      // expects for versions above 2.
      int version = 3;
      byte[] salt = new byte[16];
      Random random = new Random();
      random.nextBytes(salt);
      byte[] xmlBuf = bos.toByteArray();
      byte[] encryptedXml = CertUtils.encrypt(context, version, flags, salt, xmlBuf);
      // If encryption fails while bit 4 is set, it is retried with bit 4 cleared, and on success
      // AppPrefs.setDoNotUseKeyStore is set to true. A second failure throws before the file is
      // opened.
      if (encryptedXml == null) {
        if ((flags & 4) == 4) {
          flags &= ~4;
          encryptedXml = CertUtils.encrypt(context, version, flags, salt, xmlBuf);
        }
        if (encryptedXml == null)
          throw new RuntimeException();
        AppPrefs.setDoNotUseKeyStore(context, true);
      }

      // The header layout mirrors load: 4 marker bytes and two big-endian ints, 12 bytes in all.
      ByteBuffer byteBuffer = ByteBuffer.allocate(12);
      File f = getPrefsFile(context, prefsId);
      FileOutputStream fos = new FileOutputStream(f);
      byteBuffer.put("pref".getBytes());
      byteBuffer.putInt(version);
      byteBuffer.putInt(flags);
      ((Buffer) byteBuffer).flip();
      fos.getChannel().write(byteBuffer);
      fos.write(salt);
      fos.write(encryptedXml);
      fos.flush();
      fos.close();
      // Recording the new time keeps reloadIfChanged from reloading this instance's own write.
      lastModified = f.lastModified();
    } catch (Exception ignored) {
    }
  }

  /**
   * A null value removes the key.
   */
  public void putString(final String key, final String value) {
    synchronized (values) {
      if (value == null)
        values.remove(key);
      else
        values.put(key, value);
    }
  }

  public void putStringList(String key, List<String> value) {
    synchronized (values) {
      // Stored as a String[] copy of the list; a null list leaves any existing entry untouched.
      if (value != null) {
        String[] tmp = new String[value.size()];
        values.put(key, value.toArray(tmp));
      }
    }
  }

  public void putBoolean(final String key, final boolean value) {
    synchronized (values) {
      values.put(key, value);
    }
  }

  public void readXml(XmlPullParser parser) throws IOException, XmlPullParserException {
    // Entries are collected in tmp and swapped in under the lock only after the whole document has
    // parsed, so a parse error such as a non-numeric int leaves the current map intact.
    final Map<String, Object> tmp = new HashMap<>();
    parser.require(XmlPullParser.START_TAG, null, "preferences");
    while (parser.next() != XmlPullParser.END_TAG)
      if (parser.getEventType() == XmlPullParser.START_TAG)
        switch (parser.getName()) {
          case "string":
            tmp.put(parser.getAttributeValue(null, "id"), XmlHelper.readText(parser));
            break;
          case "int":
            tmp.put(parser.getAttributeValue(null, "id"),
                    Integer.parseInt(XmlHelper.readText(parser)));
            break;
          case "bool":
            tmp.put(parser.getAttributeValue(null, "id"),
                    Boolean.parseBoolean(XmlHelper.readText(parser)));
            break;
          case "stringList":
            String id = parser.getAttributeValue(null, "id");
            List<String> item_values = new ArrayList<>();
            // Collects the item children and skips any other element; this loop also consumes the
            // closing stringList tag.
            while (parser.next() != XmlPullParser.END_TAG)
              if (parser.getEventType() == XmlPullParser.START_TAG)
                if (parser.getName().equals("item"))
                  item_values.add(XmlHelper.readText(parser));
                else
                  XmlHelper.skipSubTree(parser);
            String[] tmp1 = new String[item_values.size()];
            tmp.put(id, item_values.toArray(tmp1));
            break;
          default:
            XmlHelper.skipSubTree(parser);
            break;
        }
    synchronized (values) {
      values.clear();
      values.putAll(tmp);
    }
  }

  public void writeXml(final XmlSerializer s) throws IOException {
    s.startTag(null, "preferences");
    // Iterates over a copy taken under the values lock, as the getters and setters hold it.
    Map<String, Object> copy;
    synchronized (values) {
      copy = new HashMap<>(values);
    }
    // Each value type gets its own element name, the same names readXml reads back; any other type
    // aborts with an IOException.
    for (Map.Entry<String, Object> entry : copy.entrySet())
      if (entry.getValue() instanceof String) {
        s.startTag(null, "string");
        s.attribute(null, "id", entry.getKey());
        s.text(entry.getValue().toString());
        s.endTag(null, "string");
      } else if (entry.getValue() instanceof Integer) {
        s.startTag(null, "int");
        s.attribute(null, "id", entry.getKey());
        s.text(entry.getValue().toString());
        s.endTag(null, "int");
      } else if (entry.getValue() instanceof Boolean) {
        s.startTag(null, "bool");
        s.attribute(null, "id", entry.getKey());
        s.text(entry.getValue().toString());
        s.endTag(null, "bool");
      } else if (entry.getValue() instanceof String[]) {
        String[] v = (String[]) entry.getValue();
        s.startTag(null, "stringList");
        s.attribute(null, "id", entry.getKey());
        for (String item : v) {
          s.startTag(null, "item");
          s.text(item);
          s.endTag(null, "item");
        }
        s.endTag(null, "stringList");
      } else
        throw new IOException("Unsupported type");
    s.endTag(null, "preferences");
  }

  public void reloadIfChanged(final boolean forceReload) {
    File f = getPrefsFile(context, prefsId);
    // With forceReload true, the file is reloaded even when its modification time matches.
    if (forceReload || (f.lastModified() != lastModified))
      load(f);
  }

  public boolean contains(String key) {
    synchronized (values) {
      return values.containsKey(key);
    }
  }

  public String getString(final String key, final String defaultValue) {
    Object o;
    synchronized (values) {
      o = values.get(key);
    }
    // Any stored type is returned through toString, so an Integer 5 gives "5".
    return (o != null) ? o.toString() : defaultValue;
  }

  public List<String> getStringList(String key, List<String> defaultValue) {
    Object o;
    synchronized (values) {
      o = values.get(key);
    }
    // The returned list is a fixed-size view backed by the stored array.
    return (o != null && o instanceof String[]) ? Arrays.asList((String[])o) : defaultValue;
  }

  public void remove(final String key) {
    synchronized (values) {
      values.remove(key);
    }
  }

  public void putInt(final String key, final int value) {
    synchronized (values) {
      values.put(key, value);
    }
  }

  public boolean getBoolean(final String key, final boolean defaultValue) {
    Object o;
    synchronized (values) {
      o = values.get(key);
    }
    return (o != null && (o instanceof Boolean)) ? (Boolean) o : defaultValue;
  }
}
