/*
 * Receives progress from the MediaHttpDownloader that downloadBackup configures, on the executor
 * thread. It posts each update to the activity's UI thread as a DownloadProgressUpdater carrying
 * the file being downloaded.
 */
package app.drive.backup;

import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.services.drive.model.File;

class ProgressListener implements MediaHttpDownloaderProgressListener {
    final File file;
    final DriveBackupManager manager;

    ProgressListener(DriveBackupManager manager, File file) {
        this.manager = manager;
        this.file = file;
    }

    @Override
    public void progressChanged(MediaHttpDownloader progress) {
        manager.activity.runOnUiThread(new DownloadProgressUpdater(this, progress));
    }
}
