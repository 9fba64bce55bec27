/*
 * Background work task that builds a Drive backup manager for the account name saved in
 * preferences and asks it to sync the locally saved backup file. The work's result mirrors the
 * sync's boolean, so a failed sync ends as a failure rather than a retry.
 */
package com.service.common.drive;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.drive.backup.DriveBackupManager;

/** Uploads the backup that was saved locally while offline, once a network is connected. */
public class UploadWorker extends Worker {

    public UploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        DriveBackupManager manager = new DriveBackupManager(context, DriveBackupManager.getSavedAccountName(context));
        return manager.syncLocalBackup(manager.getLocalBackupFile()) ? Result.success() : Result.failure();
    }
}
