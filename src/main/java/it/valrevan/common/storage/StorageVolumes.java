/*
 * Builds an array of readable storage root directories for the device. Candidate paths from the
 * EXTERNAL_STORAGE, EMULATED_STORAGE_TARGET and SECONDARY_STORAGE environment variables go into a
 * set, and only those that are readable directories are kept. On API 23 and later, roots derived
 * from the app's external files dirs are appended, and repeated primary-storage entries are
 * dropped. If nothing survives, it falls back to the public external storage directory or, failing
 * that, the filesystem root, so the result is never empty.
 */
package it.valrevan.common.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class StorageVolumes {

    private static final Pattern SLASH_PATTERN = Pattern.compile("/");

    /**
     * The context may be null, in which case the API 23+ step is skipped. Entries from the
     * environment come out in the set's unspecified order, followed by any appended roots.
     */
    public static File[] getStorageDirs(Context context) {
        // collect storage roots from the environment variables
        Set<String> storageDirs = new HashSet<>();
        String emulatedStorageTarget;

        String externalStorage = System.getenv("EXTERNAL_STORAGE");
        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        emulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
        // Without an emulated target, the external storage variable is used, or the fixed fallback
        // path when that variable is empty too.
        if (TextUtils.isEmpty(emulatedStorageTarget)) {
            if (TextUtils.isEmpty(externalStorage)) {
                storageDirs.add("/storage/sdcard0");
            } else {
                storageDirs.add(externalStorage);
            }
        } else {
            String path;
            // Below API 17 the emulated target is used as it is, with no user-number suffix.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                path = "";
            } else {
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
                // Only a numeric last segment is kept: "/storage/emulated/0" yields "0", so a
                // target of "/storage/emulated" becomes "/storage/emulated/0". A segment such as
                // "sdcard" leaves the path empty.
                String[] folders = SLASH_PATTERN.split(path);
                String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try {
                    // Called only as a numeric test; the parsed value is discarded.
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException e) {
                }
                path = isDigit ? lastFolder : "";
            }
            if (TextUtils.isEmpty(path)) {
                storageDirs.add(emulatedStorageTarget);
            } else {
                storageDirs.add(emulatedStorageTarget + File.separator + path);
            }
        }

        if (!TextUtils.isEmpty(secondaryStorage)) {
            // One variable can list several paths joined by the path separator, and each becomes a
            // candidate; the set drops exact duplicates.
            String[] rawSecondaryStorage = secondaryStorage.split(File.pathSeparator);
            Collections.addAll(storageDirs, rawSecondaryStorage);
        }

        List<File> actualStorageDirs = new ArrayList<>();

        for (String path : storageDirs) {
            File file = new File(path);
            if (file.isDirectory() && file.canRead()) {
                actualStorageDirs.add(file);
            }
        }

        // add the roots of the app's external files dirs and keep only one primary storage entry
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                if (context != null) {
                    File[] dirs = context.getExternalFilesDirs(null);
                    for (File dir : dirs) {
                        // An unmounted volume has a null entry.
                        if (dir == null)
                            continue;
                        // Cuts at the first "/Android", so
                        // "/storage/emulated/0/Android/data/pkg/files" becomes
                        // "/storage/emulated/0"; these roots must also be executable.
                        File f = new File(dir.getAbsolutePath().split("/Android")[0]);
                        if (f.isDirectory() && f.canRead() && f.canExecute()) {
                            actualStorageDirs.add(f);
                        }
                    }
                    // The first entry named "sdcard" or "0" is kept and any later one with either
                    // name is removed, even if its path differs. The iterator allows removal
                    // during the loop.
                    boolean sdcardFound = false;
                    Iterator<File> iterator = actualStorageDirs.iterator();
                    while (iterator.hasNext()) {
                        File file = iterator.next();
                        if (file.getName().equals("sdcard") || file.getName().equals("0")) {
                            if (sdcardFound) {
                                iterator.remove();
                            } else {
                                sdcardFound = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        if (actualStorageDirs.isEmpty()) {
            File file = Environment.getExternalStorageDirectory();
            if (file != null && file.isDirectory() && file.canRead()) {
                actualStorageDirs.add(file);
            } else {
                actualStorageDirs.add(new File("/"));
            }
        }

        return actualStorageDirs.toArray(new File[actualStorageDirs.size()]);
    }
}
