/*
 * Moves exported data to where the user wants it: a DocumentSource names the destination as a
 * plain File, a single document Uri or a picked folder tree Uri, restored from preferences or a
 * Bundle. A workbook built from a Cursor, or copied bytes, is written into it, and deliver then
 * hands the saved Uri to a notification, a share chooser or an e-mail chooser. An export runs
 * getDocumentSource, prepare, writeSheet, save and deliver in that order, and stops when prepare
 * has to ask for permission. After a save, the source's written field makes getUri return the
 * saved child rather than the folder.
 */
package app.export;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.service.common.CommonUtils;
import xlsx.Border2;
import xlsx.CellRenderer;
import xlsx.Workbook;

/**
 * Saving, sharing and sending of exported files: plain files in the app's storage or a picked
 * folder, or documents of the Storage Access Framework (document and tree URIs).
 */
public class ExportHelper {
    private static final String TAG = "ExportHelper";
    /**
     * getUriForFile only accepts the authority of a FileProvider the app declares, so this value
     * must match that declaration; contentUri passes it for every file: Uri it shares.
     */
    public static final String AUTHORITY = "com.service.meetingschedule.fileprovider";
    /**
     * Channel id for export notifications; postNotification creates the channel on first use on
     * API 26 and later.
     */
    private static final String CHANNEL = "export";
    /**
     * Used both as the type of every workbook written here and to recognise a spreadsheet handed
     * in by a VIEW intent.
     */
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    /** What happens to an exported file; the three values are also the export targets. */
    public static class ExportCallback {
        /**
         * deliver and prepare compare callbacks with ==, so only these three objects select
         * behaviour; any other ExportCallback is treated like Share, which is neither Export nor
         * Send.
         */
        public static final ExportTarget Export = new ExportTarget("Export"), Send = new ExportTarget("Send"), Share = new ExportTarget("Share");
        private final String name;

        ExportCallback(String name) { this.name = name; }

        public String toString() { return name; }
    }

    public static final class ExportTarget extends ExportCallback {
        /**
         * The private constructor keeps the set of targets to the three constants above.
         */
        private ExportTarget(String name) { super(name); }
    }

    /**
     * Granted lets the export go on at once; Asked means a permission dialog is showing and the
     * answer arrives in the activity's permission result callback.
     */
    public enum PromptState { Granted, Asked }

    // storage modes

    public static boolean usesDocumentUri() { return Build.VERSION.SDK_INT >= 19; }

    /**
     * Folder (tree) Uris from the document picker exist only from API 21.
     */
    public static boolean usesDocumentTreeRead() { return Build.VERSION.SDK_INT >= 21; }

    public static boolean usesDocumentTreeWrite() { return Build.VERSION.SDK_INT >= 21; }

    /**
     * True only below API 21, where no folder can be picked and exports go to plain files.
     */
    public static boolean usesFileStorage() { return !usesDocumentTreeWrite(); }

    public static boolean useContentUris() { return usesDocumentUri(); }

    /**
     * Any state other than MEDIA_MOUNTED counts as unavailable, including a read-only mount.
     */
    public static boolean isStorageUnavailable() {
        return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Asks for storage (8501) or notification (8502) permission when the export needs it. */
    public static PromptState checkPermission(Activity activity) {
        // Below API 30 the write permission is needed; on API 30 to 32 p is null and nothing is
        // asked; from API 33 the notification permission is asked, for the notification that an
        // Export posts.
        String p = Build.VERSION.SDK_INT < 30 ? Manifest.permission.WRITE_EXTERNAL_STORAGE
                : Build.VERSION.SDK_INT >= 33 ? Manifest.permission.POST_NOTIFICATIONS : null;
        if (p == null || ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED)
            return PromptState.Granted;
        // The request code tells the permission callback which of the two permissions was asked.
        ActivityCompat.requestPermissions(activity, new String[]{p}, Build.VERSION.SDK_INT < 30 ? 8501 : 8502);
        return PromptState.Asked;
    }

    public static void takePersistableReadPermission(Context context, Uri uri) {
        takePersistableUriPermission(context, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * flags must be among those granted with the picked Uri, or the resolver throws a
     * SecurityException; a taken grant keeps the Uri usable after the app restarts.
     */
    public static void takePersistableUriPermission(Context context, Uri uri, int flags) {
        context.getContentResolver().takePersistableUriPermission(uri, flags);
    }

    // folders and sources

    public static DocumentSource getDefaultFolder(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable; the internal files
        // folder is then used, and it needs no permission.
        File dir = context.getExternalFilesDir(null);
        return new DocumentSource(dir != null ? dir : context.getFilesDir());
    }

    public static DocumentSource getExportFolder(Context context) {
        return getSavedFolder(context, "prefExportXlsUri", "prefExportXlsFolder");
    }

    public static DocumentSource getSavedFolder(Context context, String uriKey, String fileKey) {
        DocumentSource source = new DocumentSource(context, uriKey, fileKey);
        // Unlike getDocumentSource with keys, the result is never empty: with nothing saved it
        // falls back to the app's own folder.
        return source.isEmpty() ? getDefaultFolder(context) : source;
    }

    public static DocumentSource getDocumentSource(Context context, String uriKey, String fileKey) {
        return new DocumentSource(context, uriKey, fileKey);
    }

    public static DocumentSource getDocumentSource(Activity activity) { return getExportFolder(activity); }

    public static DocumentSource getDocumentSource(Intent data) { return new DocumentSource(data.getData()); }

    public static DocumentSource createDocumentSource(Activity activity) { return getExportFolder(activity); }

    public static Exporter getExporter(Activity activity) { return new Exporter(getExportFolder(activity)); }

    // the callback mappings: every step of an export works with the same callback

    public static ExportCallback getFormat(ExportCallback callback) { return callback; }

    public static ExportCallback getRequest(ExportCallback callback) { return callback; }

    public static ExportCallback resolveTarget(ExportCallback callback) { return callback; }

    public static ExportCallback toOpenCallback(ExportCallback callback) { return callback; }

    public static ExportCallback toSource(ExportCallback callback) { return callback; }

    public static ExportCallback toImportTarget(ExportCallback target) { return target; }

    // picker intents

    private static Intent treeIntent(Context context, String uriKey, String title) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).putExtra(Intent.EXTRA_TITLE, title);
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString(uriKey, null);
        // EXTRA_INITIAL_URI exists only from API 26; there the picker opens at the folder saved
        // under uriKey.
        if (saved != null && Build.VERSION.SDK_INT >= 26)
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(saved));
        // The persistable flag allows the caller to take a persistable grant on the picked folder
        // after the result arrives.
        return intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    public static Intent createFolderPickIntent(Context context, String uriKey, String fileKey, String title) {
        return treeIntent(context, uriKey, title);
    }

    public static Intent getFolderPickerIntent(Context context, String uriKey, String fileKey, String title) {
        return treeIntent(context, uriKey, title);
    }

    public static Intent createOpenIntent(Context context, String uriKey, String fileKey, String title) {
        return treeIntent(context, uriKey, title);
    }

    /** Picks the fillable PDF form that is kept under the two keys. */
    public static Intent createCreateFileIntent(Context context, String uriKey, String fileKey) {
        // File type 8 maps to the PDF type in getMimeType; the persistable flag lets the picked
        // form be read again in later sessions.
        return new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(getMimeType(8))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    public static Intent getOpenFileIntent(Context context, List<Integer> fileTypes) {
        String[] types = new String[fileTypes.size()];
        for (int i = 0; i < types.length; i++)
            types[i] = getMimeType(fileTypes.get(i));
        return new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, types).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    public static boolean isImportIntent(Intent intent) {
        // String.valueOf turns a null last segment into the text "null", so the endsWith checks
        // below never see null.
        String name = intent == null || intent.getData() == null ? "" : String.valueOf(intent.getData().getLastPathSegment()).toLowerCase(Locale.ROOT);
        // Example: a VIEW intent for ".../Plan.XLSX" gives "plan.xlsx", which ends with ".xlsx",
        // so it is an import even when the intent has no type.
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
                && (XLSX.equals(intent.getType()) || name.endsWith(extension(64)) || name.endsWith(extension(8)) || name.endsWith(extension(512)));
    }

    // files and streams

    public static void closeQuietly(Closeable c) {
        // Failures on close are logged and swallowed, so this can run in finally blocks without
        // hiding the exception that got there first.
        try {
            if (c != null)
                c.close();
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }

    public static void closeStream(Closeable c) { closeQuietly(c); }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 at the end, which ends the loop; neither stream is closed here, the
        // caller owns both.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
    }

    /**
     * Closes only the output stream it opened; the caller still owns and closes in.
     */
    public static boolean copyStream(InputStream in, File target, Context context, boolean showError) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            copy(in, out);
            return true;
        } catch (IOException e) {
            showError(context, e, showError);
            return false;
        } finally {
            // Runs on success and failure alike, so the target file is never left open.
            closeQuietly(out);
        }
    }

    public static boolean copyBytes(ByteArrayOutputStream bytes, File target, Context context, boolean showError) {
        return copyStream(new ByteArrayInputStream(bytes.toByteArray()), target, context, showError);
    }

    public static boolean copyFile(File source, File target, Context context, boolean showError) {
        InputStream in = null;
        try {
            // in is assigned inside the call so finally can close it; copyStream reports its own
            // write errors, and this catch handles a source that cannot be opened.
            return copyStream(in = new FileInputStream(source), target, context, showError);
        } catch (IOException e) {
            showError(context, e, showError);
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    public static boolean copyFileToUri(File source, Uri target, Context context, boolean showError) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            // Mode "wt" truncates the document, so writing a shorter file leaves no tail of the
            // earlier content; out is assigned inline so finally closes it.
            copy(in, out = context.getContentResolver().openOutputStream(target, "wt"));
            return true;
        } catch (IOException e) {
            showError(context, e, showError);
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /** Copies a template out of the assets into the folder; null when it could not be written. */
    public static Uri copyAssetToUri(Activity activity, DocumentSource folder, String asset, int requestCode) {
        // Returns null without writing when a permission dialog was started; the caller can repeat
        // the copy once the result with requestCode arrives.
        if (!folder.checkOrRequestPermission(activity, requestCode))
            return null;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = activity.getAssets().open(asset);
            // openOutputStream records the document it opened as the folder's written child, so
            // finishWrite and getUri below refer to the new copy.
            copy(in, out = folder.openOutputStream(activity, asset));
            // Closing before finishWrite makes the file complete before it is scanned, and a
            // failing close is reported; clearing out stops finally from closing it a second time.
            out.close();
            out = null;
            folder.finishWrite(activity);
            return folder.getUri();
        } catch (IOException e) {
            showError(activity, e, true);
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static void deleteDocument(Context context, DocumentSource source) {
        // A plain file is deleted directly; a document Uri is deleted only when the document still
        // exists.
        if (source.file != null)
            source.file.delete();
        else if (source.uri != null && source.exists(context))
            DocumentFile.fromSingleUri(context, source.uri).delete();
    }

    public static String createPath(String folder, String name) { return new File(folder, name).getPath(); }

    /**
     * Replaces backslash, slash, colon, star, question mark, quote, angle brackets, bar, newline,
     * carriage return and tab; for example "May/June: plan" becomes "May_June_ plan".
     */
    public static String getValidFileName(String name) { return name.replaceAll("[\\\\/:*?\"<>|\\n\\r\\t]", "_").trim(); }

    public static String formatFileSize(Long size, boolean si) {
        // Example: 1536 with si false uses 1024, exp is 1, and 1536 / 1024 gives "1.5 KiB"; with
        // si true it gives "1.5 KB"; below the unit only bytes are shown.
        int unit = si ? 1000 : 1024;
        if (size < unit)
            return size + " B";
        int exp = (int) (Math.log(size) / Math.log(unit));
        return String.format(Locale.getDefault(), "%.1f %s%sB", size / Math.pow(unit, exp), "KMGTPE".charAt(exp - 1), si ? "" : "i");
    }

    /** 8 = PDF, 64 = spreadsheet, 512 = JWPUB publication. */
    public static String getMimeType(int fileType) {
        switch (fileType) {
            case 8: return "application/pdf";
            case 64: return XLSX;
            case 512: return "application/octet-stream";
            default: return "*/*";
        }
    }

    /**
     * Extensions for the three known codes; any other code gives null, which callers check before
     * use.
     */
    private static String extension(int fileType) {
        return fileType == 8 ? ".pdf" : fileType == 64 ? ".xlsx" : fileType == 512 ? ".jwpub" : null;
    }

    private static String mimeOf(String name) {
        // Encoding the name first keeps characters such as spaces from stopping
        // getFileExtensionFromUrl from finding the extension.
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name));
        String mime = ext == null ? null : ext.equals("xlsx") ? XLSX : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
        // Names with no extension, or with one the map does not know, fall back to the generic
        // binary type.
        return mime != null ? mime : "application/octet-stream";
    }

    private static void showError(final Context context, final Exception e, boolean show) {
        // Always logged; the toast appears only when show is set and the context is an Activity.
        Log.e(TAG, "I/O failed", e);
        if (show && context instanceof Activity)
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            });
    }

    public static void finishUpload(Context context, File file) {
        // Scanning the path adds the file to the media store, so other apps and a connected
        // computer can see it.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    // opening, sharing, sending, notifying

    /** A content Uri another app can read: files go through the FileProvider. */
    private static Uri contentUri(Context context, Uri uri) {
        // A file: Uri cannot be handed to other apps from API 24, so files are served through the
        // FileProvider; content Uris pass through unchanged.
        return "file".equals(uri.getScheme()) ? FileProvider.getUriForFile(context, AUTHORITY, new File(uri.getPath())) : uri;
    }

    private static String mimeOf(Context context, Uri uri) {
        // The resolver knows the type of a content Uri; file: Uris have no provider, so the type
        // comes from the file name.
        String mime = "file".equals(uri.getScheme()) ? null : context.getContentResolver().getType(uri);
        return mime != null ? mime : mimeOf(uri.getLastPathSegment());
    }

    public static void openDocument(Uri uri, Activity activity, String title) {
        Uri content = contentUri(activity, uri);
        // The type is resolved from the original Uri, before it is wrapped by the FileProvider.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(content, mimeOf(activity, uri))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(view, title));
    }

    public static void shareMultiple(Activity activity, ArrayList<Uri> uris, int titleId) {
        ArrayList<Uri> content = new ArrayList<>();
        for (Uri uri : uris)
            content.add(contentUri(activity, uri));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType(uris.isEmpty() ? "*/*" : mimeOf(activity, uris.get(0)))
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, content).putExtra(Intent.EXTRA_SUBJECT, activity.getString(titleId))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, activity.getString(titleId)));
    }

    /**
     * Export posts a notification that opens the saved file; Share starts a share intent and Send
     * an e-mail intent, both with the file attached. A null uri (nothing saved) does nothing.
     */
    private static void deliver(final ExportCallback callback, final Uri uri, final Activity activity, final String title,
                                final String text, final int id, final int icon, final Bitmap largeIcon, final String footer, final String mime) {
        // save returns null after it has already shown its error, so nothing more is reported
        // here.
        if (uri == null)
            return;
        // startActivity and the notification run on the UI thread, since deliver may be reached
        // from a worker thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Uri content = contentUri(activity, uri);
                // A given mime wins; null or an empty string falls back to the type resolved from
                // the Uri.
                String type = mime != null && mime.length() > 0 ? mime : mimeOf(activity, uri);
                if (callback == ExportCallback.Export) {
                    postNotification(activity, content, type, title, text, id, icon, largeIcon, footer);
                    return;
                }
                Intent send = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, content)
                        .putExtra(Intent.EXTRA_SUBJECT, text != null && text.length() > 0 ? title + " - " + text : title)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (footer != null)
                    send.putExtra(Intent.EXTRA_TEXT, footer);
                // The mailto selector limits the chooser to e-mail apps, while the ACTION_SEND
                // intent still carries the attachment; the empty recipient list leaves the address
                // blank.
                if (callback == ExportCallback.Send)
                    send.putExtra(Intent.EXTRA_EMAIL, new String[0]).setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
                activity.startActivity(Intent.createChooser(send, title));
            }
        });
    }

    private static void postNotification(Context context, Uri content, String mime, String title, String text, int id, int icon,
                               Bitmap largeIcon, String footer) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel is required from API 26; it is created once, named after the app's label, and
        // found again on later calls.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL) == null)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(content, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Using id as the request code keeps the open intents of different exports apart;
        // FLAG_UPDATE_CURRENT refreshes the Uri when the same id is posted again, and
        // FLAG_IMMUTABLE is required when targeting API 31 and later.
        PendingIntent open = PendingIntent.getActivity(context, id, view, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The notification id is the same id, so a later export with that id replaces the earlier
        // notification; auto-cancel removes it once tapped.
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL).setSmallIcon(icon).setLargeIcon(largeIcon)
                .setContentTitle(title).setContentText(text).setSubText(footer).setContentIntent(open).setAutoCancel(true).build());
    }

    public static void finishExport(ExportCallback callback, Uri uri, Activity activity, String title, String text, long id, int icon,
                                    String extra, String footer) {
        // The long id is narrowed to int, so values outside the int range wrap.
        deliver(callback, uri, activity, title, text, (int) id, icon, null, footer, null);
    }

    public static void notifyExportDone(ExportCallback callback, Uri uri, Activity activity, String title, String text, int id, int icon,
                                        Bitmap largeIcon, String footer) {
        deliver(callback, uri, activity, title, text, id, icon, largeIcon, footer, null);
    }

    public static void deliverFile(ExportCallback callback, Uri uri, Activity activity, String title, String text, int id, int icon,
                                   Bitmap largeIcon, String footer) {
        deliver(callback, uri, activity, title, text, id, icon, largeIcon, footer, null);
    }

    public static void onDocumentCreated(ExportCallback callback, Uri uri, Activity activity, String title, String text, int id, int icon,
                                         Bitmap largeIcon, String footer) {
        deliver(callback, uri, activity, title, text, id, icon, largeIcon, footer, null);
    }

    public static void shareDocument(ExportCallback callback, Uri uri, Activity activity, String title, String text, int id, int icon,
                                     Bitmap largeIcon, String footer) {
        deliver(callback, uri, activity, title, text, id, icon, largeIcon, footer, null);
    }

    public static void exportDocument(ExportCallback callback, Uri uri, Activity activity, String title, String text, int id, int icon,
                                      Bitmap largeIcon, String footer) {
        deliver(callback, uri, activity, title, text, id, icon, largeIcon, footer, null);
    }

    public static void exportDocumentWithMime(ExportCallback callback, Uri uri, Activity activity, String title, String text, String extra,
                                              int id, String mime, int icon, Bitmap largeIcon, String footer) {
        // The given mime is passed through, so a caller can name a type that the Uri alone would
        // not give.
        deliver(callback, uri, activity, title, text, id, icon, largeIcon, footer, mime);
    }

    public static void shareFile(ExportCallback target, Uri uri, Activity activity, String title, String text, int id, int icon,
                                 Bitmap largeIcon, String footer) {
        deliver(target, uri, activity, title, text, id, icon, largeIcon, footer, null);
    }

    public static void openExported(ExportCallback callback, Uri uri, Activity activity, String title, String text, int id, int icon) {
        // Opens or shares with no large icon and no footer text.
        deliver(callback, uri, activity, title, text, id, icon, null, null, null);
    }

    /** path is the Uri text that DocumentSource.buildSource returns. */
    public static void exportFile(ExportCallback callback, String path, Activity activity, String title, String text, int id, int icon,
                                  Bitmap largeIcon, String footer) {
        // The saved Uri text is parsed back into a Uri; a null path, from a failed save, ends the
        // call silently.
        deliver(callback, path == null ? null : Uri.parse(path), activity, title, text, id, icon, largeIcon, footer, null);
    }

    public static void exportKml(ExportCallback callback, File file, Activity activity, String title, String text, int id, int icon,
                                 Bitmap largeIcon, String footer) {
        // The file becomes a file: Uri, which deliver wraps through the FileProvider, and it is
        // always sent with the KML type.
        deliver(callback, file == null ? null : Uri.fromFile(file), activity, title, text, id, icon, largeIcon, footer,
                "application/vnd.google-earth.kml+xml");
    }

    // a cursor as an xlsx sheet

    public static void exportSheet(ExportCallback callback, Cursor cursor, Border2 layout, String sheetName, CellRenderer renderer,
                                   Activity activity, String title, String subtitle, int id, int icon, Bitmap largeIcon, String footer) {
        exportCursor(callback, cursor, layout, sheetName, renderer, activity, title, subtitle, id, icon, largeIcon, footer);
    }

    public static void exportSheet(ExportCallback callback, Cursor cursor, Border2 layout, Activity activity, String title,
                                   String subtitle, int id, int icon, Bitmap largeIcon, String footer) {
        exportCursor(callback, cursor, layout, null, null, activity, title, subtitle, id, icon, largeIcon, footer);
    }

    public static void exportReport(ExportCallback callback, Cursor cursor, Border2 layout, String sheetName, CellRenderer renderer,
                                    Activity activity, String title, String subtitle, int id, int icon, Bitmap largeIcon, String footer) {
        exportCursor(callback, cursor, layout, sheetName, renderer, activity, title, subtitle, id, icon, largeIcon, footer);
    }

    public static void export(ExportCallback callback, Cursor cursor, Border2 layout, String sheetName, CellRenderer renderer,
                              Activity activity, String title, String subtitle, int id, int icon, Bitmap largeIcon, String footer) {
        exportCursor(callback, cursor, layout, sheetName, renderer, activity, title, subtitle, id, icon, largeIcon, footer);
    }

    public static void exportCursor(ExportCallback callback, Cursor cursor, Border2 layout, String sheetName, CellRenderer renderer,
                                    Activity activity, String title, String subtitle, int id, int icon, Bitmap largeIcon) {
        // Same as the full exportCursor with no footer text.
        exportCursor(callback, cursor, layout, sheetName, renderer, activity, title, subtitle, id, icon, largeIcon, null);
    }

    /**
     * Writes the title, the subtitle, the layout's title, the column headers and the cursor rows
     * into a new workbook, saves it where the callback asks for, and then notifies, shares or
     * sends it.
     */
    public static void exportCursor(ExportCallback callback, Cursor cursor, Border2 layout, String sheetName, CellRenderer renderer,
                                    Activity activity, String title, String subtitle, int id, int icon, Bitmap largeIcon, String footer) {
        // Starts from the saved export folder; prepare may swap it for the app's own folder.
        DocumentSource target = getDocumentSource(activity);
        // False when a storage permission dialog was started; the export ends here and has to be
        // run again after the grant.
        if (!target.prepare(activity, callback))
            return;
        Workbook workbook = new Workbook();
        // The sheet name comes from sheetName, else the title, else an empty name, with the
        // characters that are not allowed in file names replaced.
        Workbook.Worksheet sheet = workbook.addNamedSheet(getValidFileName(sheetName != null ? sheetName : title != null ? title : ""));
        if (title != null)
            sheet.createHeadingRow(title);
        // The subtitle goes in row 2 and the layout's title in row 3; writeSheet then starts one
        // blank row below the last row written.
        if (subtitle != null && subtitle.length() > 0)
            sheet.addRowAt(2).setSharedString(0, subtitle);
        if (layout.title != null)
            sheet.addRowAt(3).setSharedString(0, layout.title);
        writeSheet(activity, sheet, cursor, layout, renderer, true);
        // XLSX is forced as the type, and a null Uri from a failed save makes deliver do nothing.
        deliver(callback, target.saveWorkbook(activity, workbook, title, subtitle), activity, title, subtitle, id, icon, largeIcon, footer, XLSX);
    }

    public static void writeWorkbook(Context context, Workbook.Worksheet sheet, Cursor cursor, Border2 layout, CellRenderer renderer) {
        writeSheet(context, sheet, cursor, layout, renderer);
    }

    public static void fillSheet(Context context, Workbook.Worksheet sheet, Cursor cursor, Border2 layout, CellRenderer renderer) {
        writeSheet(context, sheet, cursor, layout, renderer);
    }

    public static void writeImportSheet(Context context, Workbook.Worksheet sheet, Cursor cursor, Border2 layout, CellRenderer renderer) {
        writeSheet(context, sheet, cursor, layout, renderer);
    }

    public static void writeCursorToSheet(Context context, Workbook.Worksheet sheet, Cursor cursor, Border2 layout, CellRenderer renderer) {
        writeSheet(context, sheet, cursor, layout, renderer);
    }

    public static void exportToSheet(Context context, Workbook.Worksheet sheet, Cursor cursor, Border2 layout, CellRenderer renderer) {
        writeSheet(context, sheet, cursor, layout, renderer);
    }

    /**
     * Writes the layout's columns one blank row below the sheet's last row (row 1 of an import
     * sheet, whose index is set back by one): the header row when the layout shows one (always in
     * an export, and in an import sheet, whose first row is read back as the column names), one
     * row per cursor row, and in an export a last row that the renderer may fill. The renderer can style each
     * header cell and write or skip each value; values it leaves are written as the cursor holds
     * them, except that a "Year…" column whose "Month…" and "Day…" columns are in the cursor is
     * written as the date they make (a layout marked rawValues keeps the raw year). Rows follow
     * the sheet's index, so a renderer may insert rows. Widths are relative: 1.0 is ten characters.
     */
    public static void writeSheet(Context context, Workbook.Worksheet sheet, Cursor cursor, Border2 layout, CellRenderer renderer) {
        writeSheet(context, sheet, cursor, layout, renderer, false);
    }

    private static void writeSheet(Context context, Workbook.Worksheet sheet, Cursor cursor, Border2 layout, CellRenderer renderer, boolean export) {
        // Decides once whether a header row is written; a negative sheet.index (no row yet) also
        // forces it.
        boolean header = export || layout.showHeader || sheet.index < 0;
        List<Border2.Column> columns = layout.columns;
        // index holds the cursor column for each layout column, or -1 when the cursor lacks it,
        // and cells in that column then stay empty.
        int[] index = new int[columns.size()];
        String[] dateSuffix = new String[index.length];
        for (int i = 0; i < index.length; i++) {
            Border2.Column column = columns.get(i);
            index[i] = cursor.getColumnIndex(column.key);
            // Example: key "YearBaptism" gives suffix "Baptism", and the column is written as a
            // date only when the cursor also has "MonthBaptism" and "DayBaptism".
            String suffix = column.key.startsWith("Year") ? column.key.substring(4) : null;
            if (!layout.rawValues && suffix != null && cursor.getColumnIndex("Month" + suffix) >= 0 && cursor.getColumnIndex("Day" + suffix) >= 0)
                dateSuffix[i] = suffix;
            sheet.addColumnWidth(i, column.width * 10);
        }
        // Wide layouts print in landscape.
        if (layout.wideLayout)
            sheet.setHeaderFooter(Workbook.PageSetup.Orientation.landscape);
        if (header) {
            // Placed two rows below the current last row, leaving one blank row; with an index of
            // -1 the header lands on row 1.
            Workbook.Worksheet.Row row = sheet.addRowAt(sheet.index + 2);
            for (int i = 0; i < index.length; i++) {
                Workbook.Worksheet.Cell cell = row.setSharedString(i, columns.get(i).label);
                // Every header cell gets the sheet's header format first; the renderer may then
                // change it.
                cell.setStyle(sheet.getHeaderCellFormat());
                if (renderer != null)
                    renderer.styleCell(sheet, cursor, index[i], cell, row);
            }
        }
        if (cursor.moveToFirst()) {
            do {
                // The first data row follows a header directly (+1) but leaves a blank row when
                // there is none (+2); setting header to true afterwards makes every later row
                // follow directly. Example: last row 3 and no header give rows 5, 6, 7.
                Workbook.Worksheet.Row row = sheet.addRowAt(sheet.index + (header ? 1 : 2));
                header = true;
                for (int i = 0; i < index.length; i++) {
                    // A true result from writeCell means the renderer has handled the cell, so the
                    // default writing is skipped.
                    if (index[i] < 0 || renderer != null && renderer.writeCell(sheet, cursor, index[i], i, row))
                        continue;
                    // A null year falls through to the switch, where a NULL field writes nothing.
                    if (dateSuffix[i] != null && !cursor.isNull(index[i])) {
                        row.setSharedString(i, new CommonUtils.DateValue(cursor, dateSuffix[i]).format(context));
                        continue;
                    }
                    // BLOB and NULL fields leave the cell empty.
                    switch (cursor.getType(index[i])) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.setNumber(i, cursor.getLong(index[i]));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.setNumber(i, cursor.getDouble(index[i]));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.setSharedString(i, cursor.getString(index[i]));
                            break;
                    }
                }
            } while (cursor.moveToNext());
        }
        // The closing row exists only in an export with a renderer; by now the cursor is no longer
        // on a row, so the renderer should not read values from it.
        if (export && renderer != null) {
            Workbook.Worksheet.Row row = sheet.addRowAt(sheet.index + 1);
            for (int i = 0; i < index.length; i++)
                renderer.afterCell(sheet, cursor, index[i], i, row);
        }
    }

    /** A File, a document Uri or a tree Uri (a folder picked through the document picker). */
    public static class DocumentSource {
        private static final String KEY_URI = "DocumentSource.uri", KEY_FILE = "DocumentSource.file";
        /**
         * The Uri constructor sets at most one of file, uri and tree, and isEmpty tests all three.
         */
        File file;
        Uri uri;
        Uri tree;
        /**
         * The wanted name of a folder child that has no document yet, used by getDisplayName.
         */
        String name;
        /**
         * The last child written through this source, or this source itself when a single document
         * was written; getUri follows it.
         */
        DocumentSource written;
        /**
         * Set by prepare; Export is assumed until then.
         */
        ExportCallback callback = ExportCallback.Export;

        public DocumentSource(File file) { this.file = file; }

        public DocumentSource(Uri uri) {
            if (uri == null)
                return;
            if ("file".equals(uri.getScheme()))
                file = new File(uri.getPath());
            else if (uri.getPathSegments().size() == 2 && "tree".equals(uri.getPathSegments().get(0)))
                tree = uri;
            else
                this.uri = uri;
        }

        /**
         * A null or empty path gives an empty source.
         */
        public DocumentSource(String path) { this(path == null || path.length() == 0 ? null : new File(path)); }

        public DocumentSource(Bundle state) {
            // The saved Uri goes through the Uri constructor again, which sorts it back into uri
            // or tree.
            this(state.getString(KEY_URI) != null ? Uri.parse(state.getString(KEY_URI)) : null);
            if (state.getString(KEY_FILE) != null)
                file = new File(state.getString(KEY_FILE));
        }

        /** The Uri key holds a picked document or folder, the file key a path; only one is set. */
        public DocumentSource(Context context, String uriKey, String fileKey) {
            this(PreferenceManager.getDefaultSharedPreferences(context), uriKey, fileKey);
        }

        private DocumentSource(SharedPreferences prefs, String uriKey, String fileKey) {
            // A missing key reads as "", which is treated like no value.
            this(prefs.getString(uriKey, "").length() > 0 ? Uri.parse(prefs.getString(uriKey, "")) : null);
            // The file key is read only when the Uri key gave nothing.
            if (isEmpty() && fileKey != null && prefs.getString(fileKey, "").length() > 0)
                file = new File(prefs.getString(fileKey, ""));
        }

        /**
         * Copies only the location; name, written and callback start fresh in the copy.
         */
        DocumentSource(DocumentSource source) {
            file = source.file;
            uri = source.uri;
            tree = source.tree;
        }

        public static DocumentSource fromPreferences(Context context, SharedPreferences prefs, String uriKey, String fileKey) {
            return new DocumentSource(prefs, uriKey, fileKey);
        }

        public void saveInstanceState(Bundle state) {
            // uri and tree share one Bundle key; the restoring constructor tells them apart again.
            Uri u = uri != null ? uri : tree;
            state.putString(KEY_URI, u != null ? u.toString() : null);
            state.putString(KEY_FILE, file != null ? file.getPath() : null);
        }

        public boolean isEmpty() { return file == null && uri == null && tree == null; }

        public boolean isUndefined() { return isEmpty(); }

        public boolean isFile() { return file != null; }

        public boolean isContentUri() { return uri != null; }

        public boolean exists(Context context) {
            if (file != null)
                return file.exists();
            DocumentFile doc = document(context);
            return doc != null && doc.exists();
        }

        private DocumentFile document(Context context) {
            return uri != null ? DocumentFile.fromSingleUri(context, uri) : tree != null ? DocumentFile.fromTreeUri(context, tree) : null;
        }

        public boolean isWritable(Activity activity) {
            if (file != null)
                return file.canWrite();
            DocumentFile doc = document(activity);
            return doc != null && doc.canWrite();
        }

        public boolean checkAccess(Context context, boolean showError) {
            // A file must be readable; a document Uri only has to exist; on failure the display
            // path is the error text.
            boolean ok = file != null ? file.canRead() : exists(context);
            if (!ok)
                showError(context, new IOException(getDisplayPath()), showError);
            return ok;
        }

        /** Plain files outside the app's storage need the storage permission before Android 11. */
        public boolean checkOrRequestPermission(Activity activity, int requestCode) {
            File own = activity.getExternalFilesDir(null);
            String path = file == null ? null : file.getAbsolutePath();
            // No permission is needed when the source is not a file, on API 30 and later, under
            // the parent folder of the app's external files folder or of its internal files
            // folder, or when the permission is already granted.
            if (path == null || Build.VERSION.SDK_INT >= 30 || own != null && path.startsWith(own.getParent())
                    || path.startsWith(activity.getFilesDir().getParent()) || ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                return true;
            // Returns false right after starting the request, so callers stop and wait for the
            // permission result with requestCode.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return false;
        }

        public boolean isFileType(Activity activity, int fileType) {
            String ext = extension(fileType), name = getDisplayName(activity).toLowerCase(Locale.ROOT);
            // Example: a document named "talk.PDF" matches ".pdf" once lowercased. Type 512 is
            // excluded from the type match because its type is the generic binary type, which
            // mimeOf also returns for any unknown file.
            return ext != null && name.endsWith(ext) || fileType != 512 && ExportHelper.getMimeType(fileType).equals(getMimeType(activity));
        }

        public String getDisplayName() {
            if (name != null)
                return name;
            if (file != null)
                return file.getName();
            Uri u = uri != null ? uri : tree;
            if (u == null)
                return "";
            String segment = u.getLastPathSegment();
            // Keeps the text after the last colon; for example "primary:Docs/Export" shows as
            // "Docs/Export".
            return segment.substring(segment.lastIndexOf(':') + 1);
        }

        public String getDisplayName(Context context) {
            // The provider is asked for a name only for Uri sources with no name set; files and
            // named children use getDisplayName.
            DocumentFile doc = file == null && name == null ? document(context) : null;
            String n = doc != null ? doc.getName() : null;
            return n != null ? n : getDisplayName();
        }

        public String getName(Context context) { return getDisplayName(context); }

        public String getDisplayPath() {
            if (file != null)
                return file.getAbsolutePath();
            Uri u = uri != null ? uri : tree;
            return u == null ? "" : u.getLastPathSegment();
        }

        public String getFolderName() { return getDisplayPath(); }

        public String getSummary(Context context) { return getDisplayName(context); }

        public String getMimeType(Activity activity) {
            // A folder tree has no type here and gives an empty string.
            return file != null ? mimeOf(file.getName()) : uri != null ? mimeOf(activity, uri) : "";
        }

        public Uri getUri() {
            // After a write into a folder this returns the written child's Uri; a source that
            // wrote into itself skips the redirect, which avoids endless recursion.
            if (written != null && written != this)
                return written.getUri();
            return file != null ? Uri.fromFile(file) : uri != null ? uri : tree;
        }

        public Uri getUri(Context context) { return getUri(); }

        public Uri getTreeUri() { return tree; }

        public Uri getShareUri() { return getUri(); }

        public File getFile() { return file; }

        /** The child name of this folder; a missing document child is only created when asked. */
        public DocumentSource getFile(Context context, String childName, boolean create) {
            // For a plain folder the child is only named here; openOutputStream creates it when
            // writing.
            if (file != null)
                return new DocumentSource(new File(file, childName));
            DocumentFile dir = tree != null ? DocumentFile.fromTreeUri(context, tree) : null;
            DocumentFile child = dir != null ? dir.findFile(childName) : null;
            // An existing child of the same name is reused, and a new one is made only when create
            // is set, with its type taken from the name.
            if (child == null && create && dir != null)
                child = dir.createFile(mimeOf(childName), childName);
            DocumentSource source = new DocumentSource(child != null ? child.getUri() : null);
            // Without a document the name is kept, so getDisplayName still reports the intended
            // child.
            if (child == null)
                source.name = childName;
            return source;
        }

        public InputStream openInputStream(Context context) throws IOException {
            // For a folder that has been written to, getUri points at the written child, so that
            // child is read.
            return file != null ? new FileInputStream(file) : context.getContentResolver().openInputStream(getUri());
        }

        /** Opens the named child of a folder (or this document itself) for writing. */
        public OutputStream openOutputStream(Context context, String childName) throws IOException {
            // A single document is overwritten in place with truncation, and childName is ignored.
            if (uri != null) {
                written = this;
                return context.getContentResolver().openOutputStream(uri, "wt");
            }
            written = getFile(context, childName, true);
            // A child of a folder tree is written through the resolver; a plain folder gives a
            // file child below.
            if (written.file == null)
                return context.getContentResolver().openOutputStream(written.uri, "wt");
            // Creates the folder and any missing parents before the file is opened.
            if (!file.exists())
                file.mkdirs();
            return new FileOutputStream(written.file);
        }

        public void finishWrite(Context context) {
            // Only plain files are scanned; documents are already known to their provider.
            if (written != null && written.file != null)
                finishUpload(context, written.file);
        }

        /** Where the file of this export goes: the folder for Export, the app's storage for Share and Send. */
        public boolean prepare(Activity activity, ExportCallback callback) {
            this.callback = callback;
            // Share and Send write into the app's own folder instead of the chosen one, and uri
            // and tree are cleared so that folder is used.
            if (callback != ExportCallback.Export) {
                DocumentSource own = getDefaultFolder(activity);
                file = own.file;
                uri = tree = null;
            }
            // 8501 is the same request code that checkPermission uses for the storage permission.
            return checkOrRequestPermission(activity, 8501);
        }

        public boolean prepareExport(Activity activity, ExportCallback callback) { return prepare(activity, callback); }

        public boolean canCreate(Activity activity, ExportCallback callback) { return prepare(activity, callback); }

        public boolean verifyCallback(Activity activity, ExportCallback callback) { return prepare(activity, callback); }

        public boolean canOpen(Activity activity, ExportCallback callback) { return prepare(activity, callback); }

        public boolean open(Activity activity, ExportCallback callback) { return prepare(activity, callback); }

        public boolean checkTarget(Activity activity, ExportCallback callback) { return prepare(activity, callback); }

        public boolean verifySource(Activity activity, ExportCallback callback) { return prepare(activity, callback); }

        public boolean isAvailable(Activity activity, ExportCallback callback) { return prepare(activity, callback); }

        /** Reads the workbook to import; the first row of each sheet holds the column names and is dropped. */
        public boolean load(Context context, Workbook workbook) {
            try {
                // When reading fails, the header rows are left alone and false is returned.
                boolean read = file != null ? workbook.readFromFile(file) : workbook.readFromUri(context, getUri());
                for (int i = 0; read && i < workbook.getSheetCount(); i++)
                    if (workbook.getSheet(i).getRowCount() > 0)
                        workbook.getSheet(i).getRows().remove(0);
                return read;
            } catch (Exception e) {
                Log.e(TAG, "read failed", e);
                return false;
            }
        }

        public boolean readWorkbook(Activity activity, Workbook workbook) { return load(activity, workbook); }

        /** Saves the workbook as name.xlsx; null when it could not be written. */
        public Uri save(Activity activity, Workbook workbook, String name) {
            OutputStream out = null;
            try {
                // Example: name "Roster - June" is written as "Roster - June.xlsx"; a null name
                // gives ".xlsx".
                out = openOutputStream(activity, getValidFileName(name != null ? name : "") + ".xlsx");
                workbook.writeToStream(activity, out);
                // Closed before finishWrite so the scanned file is complete; clearing out stops
                // finally from closing it again.
                out.close();
                out = null;
                finishWrite(activity);
                // For a folder this is the written child's Uri, by way of the written field.
                return getUri();
            } catch (IOException e) {
                showError(activity, e, true);
                return null;
            } finally {
                closeQuietly(out);
            }
        }

        public Uri saveWorkbook(Activity activity, Workbook workbook, String title, String subtitle) {
            // A non-empty subtitle is joined to the title, giving "title - subtitle" as the file
            // name.
            return save(activity, workbook, subtitle != null && subtitle.length() > 0 ? title + " - " + subtitle : title);
        }

        public Uri writeDocument(Activity activity, Workbook workbook, String title, String subtitle) {
            return saveWorkbook(activity, workbook, title, subtitle);
        }

        /** Saves the workbook under the path's name and returns the saved Uri as text. */
        public String buildSource(Activity activity, Workbook workbook, String path) {
            // exportFile later parses this text back into a Uri; a failed save gives null.
            Uri saved = save(activity, workbook, path);
            return saved != null ? saved.toString() : null;
        }
    }

    /** A file handed to the app to import (MainActivity's VIEW intent). */
    public static class ImportSource extends DocumentSource {
        public ImportSource(Uri uri) { super(uri); }
    }

    /** The export folder of a list export. */
    public static class Exporter extends DocumentSource {
        /**
         * Starts from a copy of the folder's location, so prepare and save change this Exporter
         * and not the folder it came from.
         */
        Exporter(DocumentSource folder) { super(folder); }

        public boolean prepareImport(Activity activity, ExportCallback callback) { return prepare(activity, callback); }

        public Uri saveWorkbook(Activity activity, Workbook workbook, String name) { return save(activity, workbook, name); }
    }
}
