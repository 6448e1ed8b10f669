/*
 * Adds one app file to Android key/value backup. onCreate registers a FileBackupHelper for it
 * under the key "files", and onBackup and onRestore hand off to the helper framework while holding
 * LOCK.
 */
package com.zensavio.nadeshiko.android;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class FileBackupAgent extends BackupAgentHelper{
    /**
     * Code that writes the backed-up file can synchronize on this same object so its writes never
     * overlap a backup or restore.
     */
    static final Object LOCK = new Object();
    static final String ENVIRONMENT = "PRODUCTION";
    static final String TAG ="FileBakupAgent";
    static final String FILES_BACKUP_KEY = "files";
    static final String USERID_FILENAME = "001.bin";
    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        Log.d(TAG, "Backup files...");

        synchronized (LOCK) {
            super.onBackup(oldState, data, newState);
        }
    }
    @Override
    public void onRestore( BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        Log.d(TAG, "Restore files...");

        synchronized (LOCK) {
            super.onRestore(data, appVersionCode, newState);
        }
    }
    @Override
    public void onCreate() {
        // The two constants are joined with no separator into one file name, which
        // FileBackupHelper resolves in the app's internal files directory.
        FileBackupHelper helper1 = new FileBackupHelper(this, ENVIRONMENT + USERID_FILENAME);
        addHelper( FILES_BACKUP_KEY, helper1);
    }
}
