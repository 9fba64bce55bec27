/*
 * Sets the progress dialog to the downloader's completed fraction times 100, truncated, so 0.375
 * shows as 37.
 */
package app.drive.backup;

class ProgressPercentUpdater implements Runnable {
    final DownloadProgressUpdater updater;

    ProgressPercentUpdater(DownloadProgressUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void run() {
        updater.listener.manager.progressDialog.setProgress((int) (updater.progress.getProgress() * 100));
    }
}
