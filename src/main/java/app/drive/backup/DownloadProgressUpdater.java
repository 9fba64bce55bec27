/*
 * Runs on the UI thread for each download progress callback and updates the manager's progress
 * dialog from the downloader's state. While bytes are still arriving it hands off to
 * ProgressPercentUpdater to set the percentage. On completion it fills the bar and replaces the
 * message with the restore prompt and the backup's details.
 */
package app.drive.backup;

import com.google.api.client.googleapis.media.MediaHttpDownloader;

import app.export.ExportHelper;

import util.StringUtils;

import app.resources.StringRes;

class DownloadProgressUpdater implements Runnable {
    final ProgressListener listener;
    final MediaHttpDownloader progress;

    DownloadProgressUpdater(final ProgressListener listener, final MediaHttpDownloader progress) {
        this.listener = listener;
        this.progress = progress;
    }

    @Override
    public void run() {
        switch (progress.getDownloadState()) {
            case MEDIA_IN_PROGRESS:
                listener.manager.activity.runOnUiThread(new ProgressPercentUpdater(this));
                break;
            case MEDIA_COMPLETE:
                StringBuilder builder = new StringBuilder(listener.manager.context.getString(StringRes.download_complete));
                builder.append(listener.manager.context.getString(StringRes.restore_prompt));
                // The description, which uploads set to the device name, is listed unless it
                // equals BACKUP_NAME. The modified time and the size follow on their own bulleted
                // lines.
                if (!StringUtils.isEqual(listener.file.getDescription(), DriveBackupManager.BACKUP_NAME)) {
                    builder.append("\n   \u2022 ").append(listener.file.getDescription());
                }
                builder.append("\n   \u2022 ")
                        .append(listener.manager.formatModifiedTime(listener.file.getModifiedTime(), false)).append("\n   \u2022 ").append(ExportHelper.formatFileSize(listener.file.getSize(), true));
                listener.manager.progressDialog.setProgress(100);
                listener.manager.progressDialog.setMessage(builder.toString());
                break;
            default:
                break;
        }
    }
}
