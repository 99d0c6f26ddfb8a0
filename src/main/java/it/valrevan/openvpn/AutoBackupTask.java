package it.valrevan.openvpn;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Background backup of all profiles, started by MainActivity on each fresh start. It needs no
 * password: Backup.writeBackup with none encrypts with the device key, so the file can be restored
 * on this device only. It is kept in the app's own files folder (the older copy on external
 * storage is deleted by MainActivity), written aside first so a failed write keeps the last one.
 */
public class AutoBackupTask extends Thread {
    private final Context context;

    public AutoBackupTask(Context context) {
        super("AutoBackupTask");
        // The application context keeps the thread from holding an activity alive.
        this.context = context.getApplicationContext();
    }

    public static File getBackupFile(Context context) {
        return new File(context.getFilesDir(), "autobackup.bak");
    }

    @Override
    public void run() {
        // Nothing to keep before the first profile exists.
        if (VpnProfile.loadAll(context).isEmpty())
            return;
        File file = getBackupFile(context);
        // The temporary file sits in the same folder, so the rename replaces the backup in one
        // step.
        File tmpFile = new File(file.getPath() + ".tmp");
        try {
            Backup.writeBackup(context, Uri.fromFile(tmpFile), null);
            // If the rename fails, the temporary file is dropped and the previous backup stays.
            if (!tmpFile.renameTo(file))
                tmpFile.delete();
        } catch (Exception e) {
            tmpFile.delete();
        }
    }
}
