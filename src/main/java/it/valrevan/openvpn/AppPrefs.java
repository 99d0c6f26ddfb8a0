/*
 * Central static helper for app settings and small utilities. It offers typed getters and setters
 * over several named Preferences stores, with defaults chosen per platform version or device, plus
 * file, formatting, device-identity and network helpers. Most settings live in the main store from
 * getPrefs; per-device paths and flags live in the local store, which copies four keys from the
 * main store the first time it is opened. A setter puts a value and then calls save(); a getter
 * passes its default through, so an absent key yields that default. The data unit choice is cached
 * in a static field shared by all callers. Device identity falls back from the hardware serial to
 * the secure Android ID to a random UUID kept in its own store.
 */
package it.valrevan.openvpn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import it.valrevan.common.filepicker.FilePickerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.UnknownFormatConversionException;
import java.util.concurrent.TimeUnit;

public class AppPrefs
{

    /**
     * Algorithm table entry: a name, a bit size that is 0 for the "default" and "none"
     * pseudo-entries, and a legacy flag that CIPHERS sets only on the BF, CAST5 and RC2 families.
     */
    public static class AlgorithmInfo {
        public String name;
        public int bits;
        public boolean legacy;

        public AlgorithmInfo(String name, int bits, boolean legacy)
        {
            this.name = name;
            this.bits = bits;
            this.legacy = legacy;
        }

        /**
         * Returns just the name, so list adapters that call toString() display the bare algorithm
         * name.
         */
        @Override
        public String toString()
        {
            return name;
        }

        /**
         * Linear search by exact, case-sensitive name. An unknown or null name yields 0 rather
         * than -1, and index 0 is the "default" entry in both CIPHERS and DIGESTS. Example:
         * "AES-256-GCM" in CIPHERS gives 6, while "aes-256-gcm" gives 0.
         */
        public static int indexOf(AlgorithmInfo[] algorithms, String name) {
            int i = 0;

            while (i < algorithms.length) {
                if (algorithms[i].name.equals(name))
                    return i;
                i++;
            }
            return 0;
        }
    }

    /**
     * Order matters: callers get positions from indexOf, and index 0 must stay the "default" entry
     * because it doubles as the not-found result.
     */
    public static final AlgorithmInfo[] CIPHERS = new AlgorithmInfo[] {
            new AlgorithmInfo("default", 0, false),
            new AlgorithmInfo("AES-128-CBC", 128, false),
            new AlgorithmInfo("AES-128-GCM", 128, false),
            new AlgorithmInfo("AES-192-CBC", 192, false),
            new AlgorithmInfo("AES-192-GCM", 192, false),
            new AlgorithmInfo("AES-256-CBC", 256, false),
            new AlgorithmInfo("AES-256-GCM", 256, false),
            new AlgorithmInfo("BF-CBC", 128, true),
            new AlgorithmInfo("CAMELLIA-128-CBC", 128, false),
            new AlgorithmInfo("CAMELLIA-192-CBC", 192, false),
            new AlgorithmInfo("CAMELLIA-256-CBC", 256, false),
            new AlgorithmInfo("CAST5-CBC", 128, true),
            new AlgorithmInfo("DES-CBC", 64, false),
            new AlgorithmInfo("DES-EDE-CBC", 128, false),
            new AlgorithmInfo("DES-EDE3-CBC", 192, false),
            new AlgorithmInfo("DESX-CBC", 192, false),
            new AlgorithmInfo("IDEA-CBC", 128, false),
            new AlgorithmInfo("RC2-CBC", 128, true),
            new AlgorithmInfo("RC2-40-CBC", 40, true),
            new AlgorithmInfo("RC2-64-CBC", 64, true),
            new AlgorithmInfo("SEED-CBC", 128, false),
            new AlgorithmInfo("AES-128-CFB", 128, false),
            new AlgorithmInfo("AES-128-CFB1", 128, false),
            new AlgorithmInfo("AES-128-CFB8", 128, false),
            new AlgorithmInfo("AES-128-OFB", 128, false),
            new AlgorithmInfo("AES-192-CFB", 192, false),
            new AlgorithmInfo("AES-192-CFB1", 192, false),
            new AlgorithmInfo("AES-192-CFB8", 192, false),
            new AlgorithmInfo("AES-192-OFB", 192, false),
            new AlgorithmInfo("AES-256-CFB", 256, false),
            new AlgorithmInfo("AES-256-CFB1", 256, false),
            new AlgorithmInfo("AES-256-CFB8", 256, false),
            new AlgorithmInfo("AES-256-OFB", 256, false),
            new AlgorithmInfo("BF-CFB", 128, true),
            new AlgorithmInfo("BF-OFB", 128, true),
            new AlgorithmInfo("CAMELLIA-128-CFB", 128, false),
            new AlgorithmInfo("CAMELLIA-128-CFB1", 128, false),
            new AlgorithmInfo("CAMELLIA-128-CFB8", 128, false),
            new AlgorithmInfo("CAMELLIA-128-OFB", 128, false),
            new AlgorithmInfo("CAMELLIA-192-CFB", 192, false),
            new AlgorithmInfo("CAMELLIA-192-CFB1", 192, false),
            new AlgorithmInfo("CAMELLIA-192-CFB8", 192, false),
            new AlgorithmInfo("CAMELLIA-192-OFB", 192, false),
            new AlgorithmInfo("CAMELLIA-256-CFB", 256, false),
            new AlgorithmInfo("CAMELLIA-256-CFB1", 256, false),
            new AlgorithmInfo("CAMELLIA-256-CFB8", 256, false),
            new AlgorithmInfo("CAMELLIA-256-OFB", 256, false),
            new AlgorithmInfo("CAST5-CFB", 128, true),
            new AlgorithmInfo("CAST5-OFB", 128, true),
            new AlgorithmInfo("DES-CFB", 64, false),
            new AlgorithmInfo("DES-CFB1", 64, false),
            new AlgorithmInfo("DES-CFB8", 64, false),
            new AlgorithmInfo("DES-OFB", 64, false),
            new AlgorithmInfo("DES-EDE-CFB", 128, false),
            new AlgorithmInfo("DES-EDE-OFB", 128, false),
            new AlgorithmInfo("DES-EDE3-CFB", 192, false),
            new AlgorithmInfo("DES-EDE3-CFB1", 192, false),
            new AlgorithmInfo("DES-EDE3-CFB8", 192, false),
            new AlgorithmInfo("DES-EDE3-OFB", 192, false),
            new AlgorithmInfo("IDEA-CFB", 128, false),
            new AlgorithmInfo("IDEA-OFB", 128, false),
            new AlgorithmInfo("RC2-CFB", 128, true),
            new AlgorithmInfo("RC2-OFB", 128, true),
            new AlgorithmInfo("SEED-CFB", 128, false),
            new AlgorithmInfo("SEED-OFB", 128, false),
            new AlgorithmInfo("none", 0, false)
    };

    /**
     * Same layout as CIPHERS: "default" first as the fallback index and "none" last; no digest is
     * marked legacy.
     */
    public static final AlgorithmInfo[] DIGESTS = new AlgorithmInfo[] {
            new AlgorithmInfo("default", 0, false),
            new AlgorithmInfo("DSA", 160, false),
            new AlgorithmInfo("DSA-SHA", 160, false),
            new AlgorithmInfo("DSA-SHA1", 160, false),
            new AlgorithmInfo("DSA-SHA1-old", 160, false),
            new AlgorithmInfo("ecdsa-with-SHA1", 160, false),
            new AlgorithmInfo("MD4", 128, false),
            new AlgorithmInfo("MD5", 128, false),
            new AlgorithmInfo("MDC2", 128, false),
            new AlgorithmInfo("RSA-MD4", 128, false),
            new AlgorithmInfo("RSA-MD5", 128, false),
            new AlgorithmInfo("RSA-MDC2", 128, false),
            new AlgorithmInfo("RSA-RIPEMD160", 160, false),
            new AlgorithmInfo("RSA-SHA", 160, false),
            new AlgorithmInfo("RSA-SHA1", 160, false),
            new AlgorithmInfo("RSA-SHA1-2", 160, false),
            new AlgorithmInfo("RSA-SHA224", 224, false),
            new AlgorithmInfo("RSA-SHA256", 256, false),
            new AlgorithmInfo("RSA-SHA384", 384, false),
            new AlgorithmInfo("RSA-SHA512", 512, false),
            new AlgorithmInfo("RIPEMD160", 160, false),
            new AlgorithmInfo("SHA", 160, false),
            new AlgorithmInfo("SHA1", 160, false),
            new AlgorithmInfo("SHA224", 224, false),
            new AlgorithmInfo("SHA256", 256, false),
            new AlgorithmInfo("SHA384", 384, false),
            new AlgorithmInfo("SHA512", 512, false),
            new AlgorithmInfo("whirlpool", 512, false),
            new AlgorithmInfo("none", 0, false)
    };

    // placeholder key bytes
    static final byte[] key = new byte[32];
    /**
     * Process-wide cache of the "data_unit" setting; -1 means it has not yet been read from
     * preferences.
     */
    private static int dataUnit = -1;
    /**
     * Built once with the default locale when the class loads, using a short date and a medium
     * time; later locale changes do not reach it.
     */
    private static final DateFormat DATE_FORMAT =
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

    /**
     * One address of one interface as reported by listNetworkAddresses: interface name, address
     * and prefix length (e.g. 24 for a /24 IPv4 subnet).
     */
    public static class NetworkAddress {
        public String name;
        public InetAddress address;
        public int prefixLength;

        NetworkAddress(String name, InetAddress address, int prefixLength) {
            this.name = name;
            this.address = address;
            this.prefixLength = prefixLength;
        }
    }

    /**
     * Returns the versionCode of this app's own package, or 0 if the package manager cannot find
     * it.
     */
    public static int getVersionCode(Context context) {
        int ret = 0;
        try {
            PackageInfo pInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            ret = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return ret;
    }

    /**
     * Creates the logs folder under the app's private files directory when it is absent. The mkdir
     * result is not checked, so the returned File may still not exist.
     */
    public static File getLogsDir(Context context) {
        File ret = new File(context.getFilesDir(), "logs");
        if (!ret.exists())
            //noinspection ResultOfMethodCallIgnored
            ret.mkdir();
        return ret;
    }

    /**
     * Unlike the logs and temp helpers, this one does not create the folder.
     */
    public static File getConfigsDir(Context context) {
        return new File(context.getFilesDir(), "configs");
    }

    public static File getTempDir(Context context) {
        File ret = new File(context.getFilesDir(), "temp");
        if (!ret.exists())
            //noinspection ResultOfMethodCallIgnored
            ret.mkdir();
        return ret;
    }

    /**
     * Main settings store; the theme, language, data unit, log display and connect options all
     * live here.
     */
    public static Preferences getPrefs(Context context) {
        return Preferences.getInstance(context, "OpenVPNClient", 1);
    }

    /**
     * Per-device store. On the first call (no "init" key) it copies the initialized flag and the
     * three last-used paths from the main store, then sets "init" and saves, so the copy happens
     * once. Later calls just return the store.
     */
    public static Preferences getLocalPrefs(Context context) {
        Preferences ret = Preferences.getInstance(context, "OpenVPNClientLocal", 1);
        if (!ret.contains("init")) {
            Preferences oldPrefs = getPrefs(context);
            ret.putBoolean("initialized", oldPrefs.getBoolean("initialized", false));
            ret.putString("last_backup_path", oldPrefs.getString("last_backup_path", ""));
            ret.putString("last_cert_path", oldPrefs.getString("last_cert_path", ""));
            ret.putString("last_ovpn_path", oldPrefs.getString("last_ovpn_path", ""));
            ret.putBoolean("init", true);
            ret.save();
        }
        return ret;
    }

    /**
     * In this class it holds only the "uuid" value that getDeviceUuid falls back to.
     */
    public static Preferences getUidPrefs(Context context) {
        return Preferences.getInstance(context, "OpenVPNClientUID", 1);
    }

    public static Preferences getTilesPrefs(Context context) {
        return Preferences.getInstance(context, "OpenVPNClientTiles", 1);
    }

    public static Preferences getWidgetsPrefs(Context context) {
        return Preferences.getInstance(context, "OpenVPNClientWidgets", 1);
    }

    public static String getTheme(Context context, String def) {
        return getPrefs(context).getString("theme", def);
    }

    public static void setTheme(Context context, String val) {
        Preferences prefs = getPrefs(context);
        prefs.putString("theme", val);
        prefs.save();
    }

    /**
     * Must run before the activity inflates its views for the chosen style to take effect.
     */
    public static void applyTheme(Activity activity) {
        activity.setTheme(getThemeResId(activity));
    }

    /**
     * Maps the stored theme to a style; "small", a missing value or any unknown string all give
     * AppTheme_Small.
     */
    public static int getThemeResId(Context context) {
        switch (getTheme(context, "small")) {
            case "medium":
                return R.style.AppTheme_Medium;
            case "large":
                return R.style.AppTheme_Large;
            default:
                return R.style.AppTheme_Small;
        }
    }

    /**
     * Starts from the system locale (English if none), lets a saved "language" override it, and
     * writes the result into this context's resource configuration. Any failure is swallowed,
     * leaving the current locale in place.
     */
    public static void applyLocale(Context context)
    {
        try {
            Locale currentLocale = Resources.getSystem().getConfiguration().locale;
            if (currentLocale == null)
                currentLocale = Locale.ENGLISH;
            Locale locale = resolveLocale(context, currentLocale);

            Resources res = context.getResources();
            Configuration config = res.getConfiguration();
            // setLocale exists from API 17; older releases need the public locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                config.setLocale(locale);
            else
                config.locale = locale;
            res.updateConfiguration(config, res.getDisplayMetrics());
        } catch (Exception ignored) {}
    }

    /**
     * Splits the stored tag on underscores into language, country and variant. Example: "pt_BR"
     * gives Locale("pt", "BR", ""). An empty stored value keeps the given locale.
     */
    public static Locale resolveLocale(Context context, Locale current)
    {
        Locale ret = current;
        String language = getPrefs(context).getString("language", "");
        if (!language.isEmpty()) {
            String[] parts = language.split("_");
            String fLanguage = parts.length > 0 ? parts[0] : "";
            String fCountry = parts.length > 1 ? parts[1] : "";
            String fVariant = parts.length > 2 ? parts[2] : "";
            ret = new Locale(fLanguage, fCountry, fVariant);
        }
        return ret;
    }

    /**
     * Inverse of resolveLocale's parsing. A null locale stores an empty string, which means follow
     * the system. The variant is appended only after a country, so a locale with a variant but no
     * country is stored as its language alone.
     */
    public static void setLanguage(Context context, Locale locale)
    {
        Preferences prefs = getPrefs(context);
        String language = "";
        if (locale != null) {
            language = locale.getLanguage();
            if (!locale.getCountry().isEmpty()) {
                language += "_" + locale.getCountry();
                if (!locale.getVariant().isEmpty())
                    language += "_" + locale.getVariant();
            }
        }
        prefs.putString("language", language);
        prefs.save();
    }

    /**
     * Reads preferences only on first use and returns the cached value afterwards. Writes to
     * "data_unit" that bypass setDataUnit are not seen while the process lives.
     */
    public static int getDataUnit(Context context) {
        if (dataUnit < 0)
            dataUnit = getPrefs(context).getInt("data_unit", 0);
        return dataUnit;
    }

    /**
     * Saves only when the value differs from the cache. Since the cache starts at -1, a first call
     * with 0 before any read still writes.
     */
    public static void setDataUnit(Context context, int val) {
        if (val != dataUnit) {
            dataUnit = val;
            Preferences prefs = getPrefs(context);
            prefs.putInt("data_unit", dataUnit);
            prefs.save();
        }
    }

    /**
     * The default is the first entry of the ping executables array resource.
     */
    public static String getPingExecutable(Context context) {
        String defExe = context.getResources().getStringArray(
                R.array.port_knocking_ping_executables)[0];
        return getPrefs(context).getString("ping_executable", defExe);
    }

    public static void setPingExecutable(Context context, String val) {
        Preferences prefs = getPrefs(context);
        String defExe = context.getResources().getStringArray(
                R.array.port_knocking_ping_executables)[0];
        // Storing nothing for the default means a later change to the array's first entry is
        // picked up automatically.
        if ((val == null) || val.isEmpty() || val.equals(defExe))
            prefs.remove("ping_executable");
        else
            prefs.putString("ping_executable", val);
        prefs.save();
    }

    /**
     * Always false below KitKat; otherwise the default is true.
     */
    public static boolean isUseAndroidFileBrowser(Context context) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) &&
                getPrefs(context).getBoolean("use_android_file_browser", true);
    }

    /**
     * Writes are ignored below KitKat, matching the getter.
     */
    public static void setUseAndroidFileBrowser(Context context, boolean val) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Preferences prefs = getPrefs(context);
            prefs.putBoolean("use_android_file_browser", val);
            prefs.save();
        }
    }

    public static boolean isCloseTunBeforeOpen(Context context) {
        // Defaults to true only on API 19 exactly; every other version defaults to false.
        boolean defValue = (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT);
        return getPrefs(context).getBoolean("close_tun_before_open", defValue);
    }

    public static void setCloseTunBeforeOpen(Context context, boolean val) {
        Preferences prefs = getPrefs(context);
        prefs.putBoolean("close_tun_before_open", val);
        prefs.save();
    }

    public static boolean isShowLogTime(Context context) {
        return getPrefs(context).getBoolean("show_log_time", false);
    }

    public static void setShowLogTime(Context context, boolean val) {
        Preferences prefs = getPrefs(context);
        prefs.putBoolean("show_log_time", val);
        prefs.save();
    }

    public static boolean isShowLogDate(Context context) {
        return getPrefs(context).getBoolean("show_log_date", false);
    }

    public static void setShowLogDate(Context context, boolean val) {
        Preferences prefs = getPrefs(context);
        prefs.putBoolean("show_log_date", val);
        prefs.save();
    }

    public static boolean isHideAutoConnectIcon(Context context) {
        return getPrefs(context).getBoolean("hide_auto_connect_icon", false);
    }

    public static void setHideAutoConnectIcon(Context context, boolean val) {
        Preferences prefs = getPrefs(context);
        prefs.putBoolean("hide_auto_connect_icon", val);
        prefs.save();
    }

    public static boolean isHideConnectOnDemandIcon(Context context) {
        return getPrefs(context).getBoolean("hide_connect_on_demand_icon", false);
    }

    public static void setHideConnectOnDemandIcon(Context context, boolean val) {
        Preferences prefs = getPrefs(context);
        prefs.putBoolean("hide_connect_on_demand_icon", val);
        prefs.save();
    }

    public static boolean isFloatingButtonsHidden(Context context, boolean def) {
        return getPrefs(context).getBoolean("hide_floating_buttons", def);
    }

    public static void setHideFloatingButtons(Context context, boolean val) {
        Preferences prefs = getPrefs(context);
        prefs.putBoolean("hide_floating_buttons", val);
        prefs.save();
    }

    public static boolean isDoNotUseKeyStore(Context context)
    {
        // The default is true when Build.MANUFACTURER, lower-cased, equals one fixed name; a
        // stored value overrides it. The value is kept in the local store.
        boolean isHuawei = Build.MANUFACTURER.toLowerCase().equals("huawei");
        return getLocalPrefs(context).getBoolean("do_not_use_key_store", isHuawei);
    }

    public static void setDoNotUseKeyStore(Context context, boolean val)
    {
        Preferences prefs = getLocalPrefs(context);
        prefs.putBoolean("do_not_use_key_store", val);
        prefs.save();
    }

    /**
     * Read from the local store, which may have received this flag from the main store during its
     * first-open copy.
     */
    public static boolean isInitialized(Context context, boolean def) {
        return getLocalPrefs(context).getBoolean("initialized", def);
    }

    public static void setInitialized(Context context, boolean val) {
        Preferences prefs = getLocalPrefs(context);
        prefs.putBoolean("initialized", val);
        prefs.save();
    }

    public static boolean isDisableAutoConnect(Context context) {
        return getPrefs(context).getBoolean("disable_auto_connect", false);
    }

    public static void setDisableAutoConnect(Context context, boolean val) {
        Preferences prefs = getPrefs(context);
        prefs.putBoolean("disable_auto_connect", val);
        prefs.save();
    }

    public static boolean isDisableConnectOnDemand(Context context) {
        return getPrefs(context).getBoolean("disable_connect_on_demand", false);
    }

    public static void setDisableConnectOnDemand(Context context, boolean val) {
        Preferences prefs = getPrefs(context);
        prefs.putBoolean("disable_connect_on_demand", val);
        prefs.save();
    }

    /**
     * Returns null, not an empty list, when nothing is stored.
     */
    public static List<String> getDisableConnectOnDemandSsidList(Context context) {
        return getPrefs(context).getStringList("disable_connect_on_demand_ssid_list", null);
    }

    public static void setDisableConnectOnDemandSsidList(Context context, List<String> val) {
        Preferences prefs = getPrefs(context);
        // An empty or null list removes the key, so the getter then returns null.
        if ((val != null) && !val.isEmpty())
            prefs.putStringList("disable_connect_on_demand_ssid_list", val);
        else
            prefs.remove("disable_connect_on_demand_ssid_list");
        prefs.save();
    }

    public static String getLastBackupPath(Context context, String def) {
        return getLocalPrefs(context).getString("last_backup_path", def);
    }

    public static void setLastBackupPath(Context context, String val) {
        Preferences prefs = getLocalPrefs(context);
        prefs.putString("last_backup_path", val);
        prefs.save();
    }

    public static String getLastCertPath(Context context, String def) {
        return getLocalPrefs(context).getString("last_cert_path", def);
    }

    public static void setLastCertPath(Context context, String val) {
        Preferences prefs = getLocalPrefs(context);
        prefs.putString("last_cert_path", val);
        prefs.save();
    }

    public static String getLastOvpnPath(Context context, String def) {
        return getLocalPrefs(context).getString("last_ovpn_path", def);
    }

    public static void setLastOvpnPath(Context context, String val) {
        Preferences prefs = getLocalPrefs(context);
        prefs.putString("last_ovpn_path", val);
        prefs.save();
    }

    public static void setShortcutsBehavior(Context context, int val) {
        Preferences prefs = getPrefs(context);
        prefs.putInt("shortcuts_behavior", val);
        prefs.save();
    }

    public static int getShortcutsBehavior(Context context) {
        return getPrefs(context).getInt("shortcuts_behavior", 0);
    }

    /**
     * The sort order is stored as an enum ordinal; a value outside the enum's range falls back to
     * SORT_BY_NAME. Reordering the SortOrder constants would change the meaning of saved values.
     */
    public static VpnProfile.SortOrder getVpnListSortMode(Context context) {
        int ret = getPrefs(context).getInt("vpn_list_sort_mode", 0);
        try {
            return VpnProfile.SortOrder.values()[ret];
        } catch (Exception e) {
            return VpnProfile.SortOrder.SORT_BY_NAME;
        }
    }

    public static void setVpnListSortMode(Context context, VpnProfile.SortOrder val) {
        Preferences prefs = getPrefs(context);
        prefs.putInt("vpn_list_sort_mode", val.ordinal());
        prefs.save();
    }

    /**
     * Cuts at the last dot wherever it is: "a.b.ovpn" gives "a.b", and ".ovpn" gives an empty
     * string. Compare removeExtension.
     */
    public static String dropExtension(String name) {
        int idx = name.lastIndexOf(".");
        if (idx != -1)
            return name.substring(0, idx);
        else
            return name;
    }

    /**
     * Picks a scale from the value after any bit conversion: above 1e9 it divides by 1e9, above
     * 1e6 by 1e6, otherwise by 1e3. Each scale has its own prefix character, and the unit
     * character is appended last. Example: 1,500 with unit 1 becomes 12,000, which is below 1e6,
     * so it prints " 12.00" with the smallest-scale prefix.
     */
    @SuppressLint("DefaultLocale")
    public static String formatTraffic(long traffic, int dataUnit) {
        char unit = 66;
        // Data unit 1 multiplies by 8 and swaps the unit character; any other value keeps the byte
        // count as is.
        if (dataUnit == 1) {
            unit = 98;
            traffic *= 8L;
        }
        // The comparisons are strict, so exactly 1,000,000 stays on the lowest tier and prints as
        // "1000.00".
        return (traffic > 1000000000L ?
                        String.format("%6.2f %c", (float)traffic / 1.0E9f, 71) :
                        traffic > 1000000L ?
                                String.format("%6.2f %c", (float)traffic / 1000000.0f, 77) :
                                String.format("%6.2f %c", (float)traffic / 1000.0f, 107)) + unit;
    }

    /**
     * Zero is treated as no date and prints "n/a"; other values go through the shared formatter.
     */
    public static String formatDate(long millis) {
        if (millis == 0)
            return "n/a";
        else
            return DATE_FORMAT.format(millis);
    }

    /**
     * Peels off whole hours, then minutes, then seconds, and drops the leftover milliseconds.
     * Example: 3,725,400 ms gives 1 h, the remaining 125,400 gives 2 min, then 5,400 gives 5 s, so
     * the result is "01:02:05". Hours above 99 simply print wider.
     */
    public static String formatDuration(long millis) {
        long h = TimeUnit.MILLISECONDS.toHours(millis);
        millis -= TimeUnit.HOURS.toMillis(h);
        long m = TimeUnit.MILLISECONDS.toMinutes(millis);
        millis -= TimeUnit.MINUTES.toMillis(m);
        long s = TimeUnit.MILLISECONDS.toSeconds(millis);
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
    }

    /**
     * Prefers a name-based UUID from the hardware serial, then from the secure Android ID, and
     * otherwise a random UUID generated once and kept in the UID store. A source is used only if
     * it contains a digit and is not all zeros. The same input always yields the same UUID.
     */
    public static String getDeviceUuid(Context context) {
        try {
            String serial = Build.SERIAL;
            if ((serial != null) && serial.equals(Build.SERIAL)) {
                serial = serial.trim();
                // Example: "0000" is rejected by the all-zero test and "abcdef" by the digit test,
                // while "ab12" passes.
                if (serial.matches(".*[0-9]+.*") && !serial.matches("0+"))
                    return UUID.nameUUIDFromBytes(serial.getBytes()).toString();
            }
        } catch (Exception ignored) {}
        try {
            String aid = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // The Android ID is fetched twice and used only when both reads agree.
            if ((aid != null) && aid.equals(Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID))) {
                aid = aid.trim();
                if (aid.matches(".*[0-9]+.*") && !aid.matches("0+"))
                    return UUID.nameUUIDFromBytes(aid.getBytes()).toString();
            }
        } catch (Exception ignored) {}
        // Last resort: the random UUID is saved so that later calls return the same value, as long
        // as the UID store keeps it.
        Preferences prefs = getUidPrefs(context);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.putString("uuid", uuid);
            prefs.save();
        }
        return uuid;
    }

    /**
     * Passes the UUID's bytes and CertUtils.hash of those bytes to CertUtils.deriveKey, so the key
     * is only as stable as the UUID it starts from.
     */
    public static byte[] getDeviceKey(Context context) {
        byte[] uuid = getDeviceUuid(context).getBytes();
        return CertUtils.deriveKey(CertUtils.hash(uuid), uuid);
    }

    /**
     * Uses the system picker when enabled: GET_CONTENT with the local-only extra when localOnly is
     * set, otherwise OPEN_DOCUMENT, both limited to openable content of any type. If the system
     * picker is off or no activity resolves the intent, it builds the in-app FilePickerActivity
     * intent instead. initialDir, initialFile, acceptedExts and the theme are passed only in that
     * fallback case.
     */
    public static Intent createFilePickerIntent(Context context, String initialDir,
                                                String initialFile, ArrayList<String> acceptedExts,
                                                boolean localOnly) {
        Intent ret = null;
        if (isUseAndroidFileBrowser(context)) {
            if (localOnly) {
                ret = new Intent(Intent.ACTION_GET_CONTENT);
                ret.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            } else {
                ret = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            }
            ret.addCategory(Intent.CATEGORY_OPENABLE);
            ret.setType("*/*");
        }
        if ((ret == null) || (ret.resolveActivity(context.getPackageManager()) == null)) {
            ret = new Intent(context, FilePickerActivity.class);
            // Extras keyed P01, P02, P04 and P09 carry the start folder, the optional file name,
            // the extension list and the theme style.
            ret.putExtra("P01", initialDir);
            if (!TextUtils.isEmpty(initialFile))
                ret.putExtra("P02", initialFile);
            if (acceptedExts != null)
                ret.putExtra("P04", acceptedExts);
            ret.putExtra("P09", getThemeResId(context));
        }
        return ret;
    }

    /**
     * Reads until the end of the stream into a 50 KiB buffer; a result that fills the buffer is
     * rejected as too big. Every failure is rethrown as a RuntimeException carrying only a message.
     */
    public static byte[] readUriBytes(Context context, Uri uri) {
        try {
            InputStream is = context.getContentResolver().openInputStream(uri);
            byte[] buf = new byte[1024 * 50];
            int len = 0, n;
            // Stops when the buffer is full or read returns 0 or -1. A single read need not fill
            // the buffer, hence the loop.
            while (len < buf.length && (n = is.read(buf, len, buf.length - len)) > 0)
                len += n;
            if (len == buf.length) {
                is.close();
                throw new RuntimeException(context.getString(R.string.error_file_too_big));
            }
            is.close();
            return Arrays.copyOf(buf, len);
        } catch (RuntimeException exception) {
            throw new RuntimeException(exception.getMessage());
        } catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
    }

    /**
     * Deletes only the direct entries; a subfolder that still holds files is left in place because
     * File.delete fails on it. A path that is not a folder makes listFiles return null, and the
     * resulting exception is swallowed.
     */
    public static void clearDirectory(File folder) {
        try {
            File[] files = folder.listFiles();
            for (File file : files)
                file.delete();
        } catch (Exception ignored) {}
    }

    /**
     * A directory destination is resolved to a file with the source's name inside it. The whole
     * source is copied with one transferTo call, and any exception, such as a missing source,
     * returns false.
     */
    public static boolean copyFile(File src, File dest) {
        try {
            if (dest.isDirectory())
                dest = new File(dest, src.getName());
            FileChannel sourceChannel = new FileInputStream(src).getChannel();
            FileChannel destChannel = new FileOutputStream(dest).getChannel();
            sourceChannel.transferTo(0, sourceChannel.size(), destChannel);
            sourceChannel.close();
            destChannel.close();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * The source is deleted only after a successful copy. If that delete fails, the result is
     * false even though the copy exists.
     */
    public static boolean moveFile(File src, File dest) {
        if (copyFile(src, dest))
            return src.delete();
        else
            return false;
    }

    /**
     * Only a dot after the first character counts, so hidden names survive: ".ovpn" stays ".ovpn",
     * while "vpn.conf" gives "vpn".
     */
    public static String removeExtension(String s) {
        int dot = s.lastIndexOf(".");
        if (dot > 0)
            return s.substring(0, dot);
        else
            return s;
    }

    /**
     * Lists every address of each interface except loopback "lo" and names starting with "tun" or
     * "rmnet", so an interface with both IPv4 and IPv6 gives several entries. On any exception,
     * the addresses gathered so far are returned.
     */
    public static ArrayList<NetworkAddress> listNetworkAddresses() {
        ArrayList<NetworkAddress> ret = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                String name = intf.getName();
                if (!name.equals("lo") && !name.startsWith("tun") && !name.startsWith("rmnet")) {
                    for (InterfaceAddress addr : intf.getInterfaceAddresses())
                        ret.add(new NetworkAddress(name, addr.getAddress(),
                                addr.getNetworkPrefixLength()));
                }
            }
        } catch (Exception ignored) {}
        return ret;
    }

    /**
     * Logs at debug level with a tag of the caller's file and line and a first line naming its
     * class and method. The frame at index 3 is taken as that caller, so calling through another
     * helper would name the helper instead. Only UnknownFormatConversionException is caught: a bad
     * pattern logs the exception text in place of the message, while other format errors
     * propagate.
     */
    public static void logDebug(String format, Object... args) {
        Thread th = Thread.currentThread();
        StackTraceElement[] trace = th.getStackTrace();
        StackTraceElement el = trace[3];
        String msg;
        try {
            msg = String.format(format, args);
        } catch (UnknownFormatConversionException exception) {
            msg = exception.toString();
        }
        Log.d(el.getFileName() + " (" + el.getLineNumber() + ")",
                el.getClassName() + "." + el.getMethodName() + "\n" + msg);
    }
}
