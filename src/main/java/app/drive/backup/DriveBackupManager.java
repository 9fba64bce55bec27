/*
 * Backs up the app's database file to the account's hidden Drive app-data folder, restores a
 * chosen backup into the database, deletes backups and lists ordinary Drive folders for a file
 * picker. Drive calls are wrapped in Tasks on one single-thread executor, and listeners react by
 * showing dialogs, toasts or preference changes. The drive field is set only by initDriveAppData
 * or initDriveReadOnly, so one of them must succeed before any list, upload or download. The
 * progressDialog field is shared with ProgressListener, DownloadProgressUpdater and
 * ProgressPercentUpdater during a download.
 */
package app.drive.backup;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.common.FileListFragment;
import com.service.common.drive.UploadWorker;

import app.database.DbAdapter;
import app.export.ExportHelper;
import app.resources.ActivityLayoutRes;
import app.resources.AppPreferenceHost;
import app.resources.PluralsRes;
import app.resources.StringRes;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import util.ErrorReporter;
import util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveBackupManager {
	
	/**
	 * Upload gives new files the device name as their description. DownloadProgressUpdater leaves
	 * a description out of its completion message only when it equals this value.
	 */
	static String BACKUP_NAME = "Backup";

	/**
	 * With one worker thread, Drive requests from this manager run one at a time in submission
	 * order. Listeners added without an executor run on the main thread.
	 */
	private final Executor executor = Executors.newSingleThreadExecutor();
	private String accountName;
	private boolean silent;
	private List<String> mimeTypes;
	Activity activity;
	private Drive drive;
	private DateFormat dateFormat;
	private DateFormat timeFormat;
	Context context;
	ProgressDialog progressDialog;
	/**
	 * Caps both the restore list page and the number of backups that deleteOldBackups keeps.
	 */
	private final int maxBackups = 8;
	private DbAdapter.RestoreListener callback;

	public DriveBackupManager(Activity activity) {
		this(activity, getSavedAccountName(activity));
	}

	/**
	 * Dialogs, sign-in resolution, progress callbacks and restore all go through the activity
	 * field, so they need one of the Activity constructors.
	 */
	public DriveBackupManager(Activity activity, String accountName) {
		this.accountName = accountName;
		this.activity = activity;
		context = activity;
	}

	public DriveBackupManager(Activity activity, DbAdapter.RestoreListener callback) {
		this(activity);
		this.callback = callback;
	}

	public DriveBackupManager(Context context) {
		this(context, getSavedAccountName(context));
	}

	/**
	 * Leaves activity null, so checkPlayServices skips its resolution dialog and shows the plain
	 * message instead.
	 */
	public DriveBackupManager(Context context, String accountName) {
		this.accountName = accountName;
		this.context = context;
		activity = null;
	}

	private boolean hasPlayServices() {
		return checkPlayServices(context, activity);
	}

	public static boolean isPlayServicesReady(Activity activity_) {
		return checkPlayServices(activity_, activity_);
	}

	/**
	 * Returns true only on SUCCESS. With an activity and a user-resolvable status, it shows the
	 * Play Services error dialog under request code 1010 and returns false. In every other case it
	 * shows a fixed message and returns false, including when building that dialog throws.
	 */
	private static boolean checkPlayServices(Context context_, Activity activity_) {
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		if (googleApiAvailability != null) {
			int status = googleApiAvailability.isGooglePlayServicesAvailable(context_);
			if (status == ConnectionResult.SUCCESS) {
				return true;
			} else {
				try {
					if (activity_ != null && googleApiAvailability.isUserResolvableError(status)) {
						googleApiAvailability.getErrorDialog(activity_, status, 1010).show();
						return false;
					}
				} catch (Exception e) {
					ErrorReporter.logError(e);
				}

			}
		}
		ErrorReporter.showMessage(context_, "Latest version of Google Play Service not found!");
		return false;
	}

	/**
	 * listAllAppDataFiles returns ids oldest first, so deleting the leading size minus maxBackups
	 * entries keeps the newest eight. With 11 backups, indices 0 to 2 go; with 8 or fewer, the
	 * loop never runs. A delete that throws fails the task and stops the loop.
	 */
	private Task<Integer> deleteOldBackups() {
		return Tasks.call(executor, new Callable<Integer>() {
			@Override
			public Integer call() throws IOException {
				FileList files = listAllAppDataFiles();
				int deleted = 0;
				for (int i = 0; i < files.getFiles().size() - maxBackups; i++) {
					drive.files().delete(files.getFiles().get(i).getId()).execute();
					deleted++;
				}
				return deleted;
			}
		});

	}

	/**
	 * Builds the shared Drive client for one OAuth scope and the given account, named after the
	 * app label. On any exception it reports the error and returns false, leaving drive as it was.
	 */
	private boolean initDriveService(Account account, String scope) {
		try {
			HttpTransport transport = new NetHttpTransport();
			JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
			GoogleAccountCredential credential = buildCredential(account, scope);
			Drive.Builder builder = new Drive.Builder(transport, jsonFactory, credential);
			drive = builder
					.setApplicationName(context.getString(context.getApplicationInfo().labelRes))
					.build();
			return true;
		} catch (Exception e) {
			ErrorReporter.reportError(e, context);
		}
		return false;
	}

	private boolean initDriveAppData(Account account) {
		return initDriveService(account, DriveScopes.DRIVE_APPDATA);
	}

	private boolean initDriveReadOnly(Account account) {
		return initDriveService(account, DriveScopes.DRIVE_READONLY);
	}

	/**
	 * Tally for deleteAllBackups. restored counts deletes that succeeded, failed counts deletes
	 * that threw, and total is the number listed.
	 */
	private class BackupCounts {
		int total;
		int restored;
		int failed;
	}
	
	/**
	 * Each delete is tried on its own, so one failure does not stop the rest. Only a failure of
	 * the listing itself fails the task.
	 */
	private Task<BackupCounts> deleteAllBackups() {
		return Tasks.call(executor, new Callable<BackupCounts>() {
			@Override
			public BackupCounts call() throws IOException {
				BackupCounts b = new BackupCounts();
				b.restored = 0;
				b.failed = 0;
				b.total = 0;
				FileList fileList = listAllAppDataFiles();
				if (fileList != null) {
					if (fileList.getFiles().size() > 0) {
						b.total = fileList.getFiles().size();
						for (File fl : fileList.getFiles()) {
							try {
								drive.files().delete(fl.getId()).execute();
								b.restored++;
							} catch (Exception e) {
								ErrorReporter.logError(e);
								b.failed++;
							}
						}
					}
				}
				return b;
			}
		});
	}

	/**
	 * Buffers the whole file in memory. The request's MediaHttpDownloader, configured in
	 * downloadBackup, fetches it in chunks and reports progress from the executor thread.
	 */
	private Task<ByteArrayOutputStream> downloadToStream(final Drive.Files.Get request) {
		return Tasks.call(executor, new Callable<ByteArrayOutputStream>() {
			@Override
			public ByteArrayOutputStream call() throws IOException {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				request.executeMediaAndDownloadTo(outputStream);
				return outputStream;
			}
		});
	}

	/**
	 * Fetches at most one id. refreshPreference ignores the result and uses only success or
	 * failure as a test that the app-data folder can be read.
	 */
	private Task<FileList> checkBackupExists() {
		return Tasks.call(executor, new Callable<FileList>() {
			@Override
			public FileList call() throws IOException {
				return drive.files().list()
						.setSpaces("appDataFolder")
						.setFields("files(id)")
						.setPageSize(1)
						.execute();
			}
		});
	}

	/**
	 * Returns the newest files first, at most maxBackups of them, with the fields the chooser rows
	 * and the completion message display.
	 */
	private Task<FileList> listBackupFiles() {
		return Tasks.call(executor, new Callable<FileList>() {
			@Override
			public FileList call() throws IOException {
				return drive.files().list()
						.setSpaces("appDataFolder")
						.setFields("files(id, description,size,modifiedTime)")
						.setPageSize(maxBackups)
						.setOrderBy("modifiedTime desc")
						.execute();
			}
		});
	}

	/**
	 * Picks the download chunk from the file size in bytes. Files up to 256 KiB split into 2
	 * chunks, up to 512 KiB into 3, up to 1 MiB into 4 and up to 2 MiB into 6; larger files use a
	 * fixed 419430 bytes. The +1 rounds up so y chunks cover the file: 300000 bytes falls in the
	 * 512 KiB band, giving 100001-byte chunks, and three of them reach 300003.
	 */
	private int chunkSize(File file) {
		long v = file.getSize();
		long y = 1024;
		double  s1 = 104857.6;// files up to about 0.1 MB are fetched in one chunk
		long chunkSize = 1024 * 1024 * 32;
		if( v <= s1) return (int) chunkSize;
		// y starts as 1024 to express the KiB limits and is then reused as the chunk count.
		if( v <= 256 * y){ y = 2; }
		else if( v <= 512 * y){ y = 3; }
		else if( v <= 1024 * y){ y = 4; }
		else if( v <= 2048 * y){ y = 6; }
		else return 419430;
		chunkSize = v / y  + 1 ;
		return (int) chunkSize;
	}

	private GoogleAccountCredential buildCredential(Account account, String scope) {
		GoogleAccountCredential credential = GoogleAccountCredential
				.usingOAuth2(context, Collections.singleton(scope));
		credential.setSelectedAccount(account);
		return credential;
	}

	private Account getAccount() {
		Account account = new Account(accountName, "com.google");
		return account;
	}


	

	/**
	 * Returns the stored account only when the online-account switch preference is on. Otherwise,
	 * or when no account is stored, it returns an empty string.
	 */
	public static String getSavedAccountName(Context context) {
		String accountName_ = "";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isOnlineActive = prefs.getBoolean("prefDBOnlineAccountDefault", false);
		if (isOnlineActive) {
			accountName_ = prefs.getString("prefAccounDefault", "");
		}
		return accountName_;
	}

	/**
	 * One page for FileListFragment: the entries in display order plus the token for the next
	 * page, which stays null for unpaged listings.
	 */
	public class FileListPage {
		public List<FileListFragment.FileEntry> items;
		public String nextPageToken;
	}

	/**
	 * Lists the children of currentFolder in ordinary Drive, folders first and then by name,
	 * filtered by buildQuery. Paged calls ask for 100 items starting at pageToken; unpaged calls
	 * set no page size.
	 */
	private Task<FileListPage> fetchDrivePage(final FileListFragment.FileEntry parent, final String currentFolder, final String pageToken, final boolean paged) {
		return Tasks.call(executor, new Callable<FileListPage>() {
			@Override
			public FileListPage call() throws IOException {
				Drive.Files.List list = drive.files().list()
						.setSpaces("drive")
						.setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, parents)")
						.setQ(buildQuery(currentFolder))
						.setOrderBy("folder, name");
				if (paged) {
					list.setPageSize(100);
					if (pageToken != null) {
						list.setPageToken(pageToken);
					}
				}
				FileList result = list.execute();
				FileListPage page = new FileListPage();
				page.items = new ArrayList<>();
				// Only the first page, or an unpaged listing, gets the entry built from parent,
				// and never at root, so later pages do not repeat it.
				if ((!paged || pageToken == null) && !StringUtils.isEqual(currentFolder, "root")) {
					page.items.add(new FileListFragment.FileEntry(parent));
				}
				if (paged) {
					page.nextPageToken = result.getNextPageToken();
				}
				// Entries whose size is missing are stored with size 0.
				for (File file : result.getFiles()) {
					page.items.add(new FileListFragment.FileEntry(
							file.getId(),
							file.getName(),
							file.getModifiedTime().getValue(),
							(file.getSize() != null) ? file.getSize() : 0L,
							StringUtils.isEqual(file.getMimeType(), "application/vnd.google-apps.folder"),
							parent
					));
				}
				// A page of exactly 100 appends an extra parent entry flagged true. A page of 99
				// or fewer appends none, and unpaged listings never do.
				if (paged && result.getFiles().size() == 100) {    // might be more pages
					page.items.add(new FileListFragment.FileEntry(parent, true));
				}

				return page;
			}
		});
	}

	public Task<FileListPage> listBackupPage(FileListFragment.FileEntry parent, String currentFolder, final String pageToken, boolean paged) {
		return fetchDrivePage(parent, currentFolder, pageToken, paged);
	}
	
	/**
	 * Runs synchronously and is called only inside executor tasks. Ids come back oldest first,
	 * which deleteOldBackups relies on.
	 */
	private FileList listAllAppDataFiles() throws IOException {
		return drive.files().list()
				.setSpaces("appDataFolder")
				.setFields("files(id)")
				.setOrderBy("modifiedTime")
				.execute();
	}

	/**
	 * Example with currentFolder root and mimeTypes holding only application/pdf: " trashed=false
	 * and 'root' in parents and (mimeType='application/vnd.google-apps.folder' or mimeType =
	 * 'application/pdf')". Folders always match, so subfolders stay listed. A null or empty list
	 * adds no type clause.
	 */
	private String buildQuery(String currentFolder) {
		StringBuilder q = new StringBuilder();
		q.append(" trashed=false ");

		q.append(" and '")
				.append(currentFolder)
				.append("'")
				.append(" in parents");
		if (mimeTypes != null && mimeTypes.size() > 0) {
			q.append(" and (mimeType")
					.append("=")
					.append("'" + "application/vnd.google-apps.folder" + "'");
			for (String type : mimeTypes) {
				q.append(" or mimeType")
						.append(" = ")
						.append("'" + type + "'");
			}
			q.append(")");
		}
		return q.toString();
	}

	/**
	 * Needs dateFormat and timeFormat, which restore sets before listing backups.
	 */
	final String formatModifiedTime(DateTime modifiedTime, boolean include_deviceName) {
		return formatDateTime(new Date(modifiedTime.getValue()), include_deviceName);
	}

	/**
	 * Does nothing when there is no dialog, when it is already hidden, or when the activity is
	 * finishing, so every exit path can call it.
	 */
	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing() && !isActivityClosing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * The flag only picks the separator: true joins date and time with a bullet (chooser rows),
	 * false with a comma (completion message).
	 */
	private String formatDateTime(Date date, boolean include_deviceName) {
		String str = include_deviceName ? dateFormat.format(date).concat("  \u2022  ") : dateFormat.format(date).concat(",  ");
		str = str.concat(timeFormat.format(date));
		return str;
	}

	/**
	 * Hands the downloaded bytes to DbAdapter together with the activity and the callback from the
	 * constructor. The stream is closed only after a restore that did not throw.
	 */
	private void restoreDatabase(ByteArrayOutputStream stream) {
		try {
			DbAdapter.restoreFromStream(activity, callback, stream);
			ExportHelper.closeStream(stream);
		} catch (Exception e) {
			ErrorReporter.reportError(e, context);
		}
	}

	/**
	 * Requests the single Drive scope plus the email address, which getSignedInAccountName later
	 * reads.
	 */
	private static Intent buildSignInIntent(Context context, String scope) {
		GoogleSignInOptions signInOptions = new GoogleSignInOptions
				.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestScopes(new Scope(scope))
				.requestEmail()
				.build();
		GoogleSignInClient client = GoogleSignIn.getClient(context, signInOptions);
		client.signOut();
		return client.getSignInIntent();
	}

	public static Intent getSignInIntentAppData(Context context) {
		return buildSignInIntent(context, DriveScopes.DRIVE_APPDATA);
	}

	public static Intent getSignInIntentReadOnly(Context context) {
		return buildSignInIntent(context, DriveScopes.DRIVE_READONLY);
	}

	/**
	 * The intent asks the user to grant access. The result returns to the activity under the given
	 * code: 1006 for backup, 1007 for restore, 1009 for the preference check.
	 */
	private void startResolution(UserRecoverableAuthIOException e, int resolution) {
		activity.startActivityForResult(e.getIntent(), resolution);
	}

	private String deviceName() {
		return Build.BRAND.concat(" - ").concat(Build.MODEL);
	}

	private boolean isActivityClosing() {
		return AppHelper.isClosing(activity);
	}

	private String getDriveLabel() {
		return "My App Drive".concat(" (").concat(accountName).concat(")");
	}

	/**
	 * The task's state is read at once without waiting, so only an already successful result
	 * yields the account's email; otherwise null is returned. A failure is logged and reported.
	 */
	public static String getSignedInAccountName(final Context context, Intent data) {
		GoogleSignIn.getLastSignedInAccount(context);
		Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);

		getAccountTask.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				Log.e("ContentValues", "Unable to sign in.", e);
				ErrorReporter.reportError(e, context);
			}
		});
		GoogleSignInAccount account = getAccountTask.isSuccessful() ? getAccountTask.getResult() : null;
		if (account == null) {
			return null;
		} else {
			String accountName = account.getEmail();
			return accountName;
		}
	}

	public void restore() {
		restore(true);
	}
	
	/**
	 * Rebuilds drive with the read-only scope, so later calls on this manager use that client.
	 */
	public boolean hasReadOnlyAccess(){
		return initDriveReadOnly(getAccount());
	}

	/**
	 * The new account applies to every later call, not just this check.
	 */
	public boolean switchAccount(String accountName){
		this.accountName = accountName;
		return hasReadOnlyAccess();
	}

	/**
	 * Each call replaces the list. The bits are 2 images, 4 xls, 8 pdf, 16 kml, 32 dat plus
	 * octet-stream, 64 xlsx, 128 xml, 256 epub and 512 octet-stream. Example: 10 (2 and 8) gives
	 * six image types and pdf. 0 leaves the list empty, which buildQuery treats as no filter.
	 * Setting both 32 and 512 lists octet-stream twice, which only repeats an OR term.
	 */
	public void setMimeFilter(int filter) {
		mimeTypes = new ArrayList<>();
		if ((filter & 2) == 2) {
			mimeTypes.add("image/jpeg");
			mimeTypes.add("image/png");
			mimeTypes.add("image/gif");
			mimeTypes.add("image/bmp");
			mimeTypes.add("image/jpg");
			mimeTypes.add("image/webp");
		}
		if ((filter & 64) == 64) {
			mimeTypes.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		}
		if ((filter & 4) == 4) {
			mimeTypes.add("application/vnd.ms-excel");
		}
		if ((filter & 8) == 8) {
			mimeTypes.add("application/pdf");
		}
		if ((filter & 16) == 16) {
			mimeTypes.add("application/vnd.google-earth.kml+xml");
		}
		if ((filter & 128) == 128) {
			mimeTypes.add("text/xml");
		}
		if ((filter & 256) == 256) {
			mimeTypes.add("application/epub+zip");
		}
		if ((filter & 512) == 512) {
			mimeTypes.add("application/octet-stream");
		}
		if ((filter & 32) == 32) {
			mimeTypes.add("text/dat");
			mimeTypes.add("application/octet-stream");
		}
	}
	
	/**
	 * Needs Play Services and network. The loading dialog appears before the client is built. Zero
	 * backups shows a not-found message and closes the dialog, one backup goes straight to
	 * download, and more than one opens the chooser.
	 */
	public void restore(final boolean showProgress) {
		try {
			if (hasPlayServices() && AppHelper.isNetworkAvailable(context, true)) {
				if (showProgress) {
					showProgressDialog();
				}
				if (initDriveAppData(getAccount())) {
					dateFormat = CommonUtils.getDateFormat(context);
					timeFormat = android.text.format.DateFormat.getTimeFormat(context);
					listBackupFiles().addOnSuccessListener(new OnSuccessListener<FileList>() {
						@Override
						public void onSuccess(FileList fileList) {
							if (fileList != null && fileList.getFiles().size() != 0) {
								if (fileList.getFiles().size() > 1) {
									showBackupChooser(fileList.getFiles());
								} else {
									downloadBackup(fileList.getFiles().get(0));
								}
							} else {
								ErrorReporter.showMessage(context, StringUtils.joinParts(context.getString(StringRes.backup_not_found), getDriveLabel(), context.getString(StringRes.backup_not_found_hint)));
								dismissProgress();
							}
						}
					}).addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							dismissProgress();
							// A recoverable auth error relaunches consent with request code 1007;
							// any other error is reported.
							handleException(e, 1007);
						}
					});
				}
			}
		} catch (Exception e) {
			// Catches only errors thrown while starting the restore. Listing failures arrive in
			// the failure listener above.
			ErrorReporter.reportError(e, context);
		}

	}
	
	/**
	 * silent is kept in a field because the listeners read it after this method returns. Without
	 * network, the database is written to the local backup file and an upload is queued with
	 * WorkManager.
	 */
	public void backup(boolean silent) {
		if (hasPlayServices()) {
			this.silent = silent;
			if (AppHelper.isNetworkAvailable(context, false)) {
				if (initDriveAppData(getAccount())) {
					uploadLocalBackup().addOnSuccessListener(new OnSuccessListener<File>() {
						@Override
						public void onSuccess(File file) {
							Log.i("ContentValues", "Backup drive Success!");
							ExportHelper.finishUpload(context, getLocalBackupFile());
							if (!DriveBackupManager.this.silent) {
								ErrorReporter.showToast(context, StringUtils.join(context.getString(StringRes.backup_saved_to), getDriveLabel()));
							}
							// Prunes to the newest maxBackups after each successful upload. The
							// pruning task's outcome is not observed.
							deleteOldBackups();
						}
					}).addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							// An interactive backup relaunches consent under request code 1006. A
							// silent backup never opens a screen; it shows a toast and switches
							// the auto-backup preference off.
							if (e instanceof UserRecoverableAuthIOException) {
								if (!DriveBackupManager.this.silent) {
									startResolution((UserRecoverableAuthIOException) e, 1006);
								} else {
									ErrorReporter.showToast(context, StringUtils.join(context.getString(StringRes.auto_backup_disabled), e.getMessage()));
									// disable auto backup
									SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
									editor.putBoolean("prefDBOnlineBackupAuto", false);
									editor.commit();
								}
							} else {
								ErrorReporter.logError(e);
								showError(e);
							}
						}
					});
				}
			} else {
				backupLocally();
			}
		}
	}

	/**
	 * Message priority: first the localized quota text when the first error's reason is
	 * storageQuotaExceeded, then the message field of the error details, then the exception's own
	 * message. The chosen text follows the error title.
	 */
	private void showError(Exception exception) {
		String message = null;
		if (exception instanceof GoogleJsonResponseException) {
			GoogleJsonError details = ((GoogleJsonResponseException) exception).getDetails();
			if (details != null) {
				List<GoogleJsonError.ErrorInfo> errors = details.getErrors();
				if (errors != null && errors.size() > 0) {
					Object reason = errors.get(0).get("reason");
					if (reason != null && reason instanceof String && StringUtils.isEqual((String) reason, "storageQuotaExceeded")) {
						message = StringUtils.joinStrings(context, StringRes.storage_quota_exceeded, StringRes.storage_quota_hint);
					}
				}
				if (StringUtils.isEmpty(message)) {
					Object statusMessage = details.get("message");
					if (statusMessage instanceof String) {
						message = (String) statusMessage;
					}
				}
			}
		}
		if (StringUtils.isEmpty(message)) {
			message = exception.getMessage();
		}
		ErrorReporter.showMessage(context, StringUtils.join(StringUtils.getResString(context, StringRes.error_title), message));
	}

	/**
	 * The offline path writes the database to the per-account file, then queues UploadWorker to
	 * send it once a network is available.
	 */
	private void backupLocally() {
		DbAdapter.backupToFile(context, true, false, getLocalBackupFile());
		scheduleUpload();
	}

	/**
	 * Uploads on the calling thread and blocks for the network calls; Android refuses network I/O
	 * on the main thread. Returns true once the Drive client is built, even if backupFile is
	 * missing. Returns false when Play Services or client setup fail, or when the upload throws
	 * IOException.
	 */
	public boolean syncLocalBackup(java.io.File backupFile) {
		try {
			if (hasPlayServices() && initDriveAppData(getAccount())) {
				if (backupFile.exists()) {
					uploadBackup(backupFile);
					ExportHelper.finishUpload(context, backupFile);
				}
				return true;
			}
		} catch (IOException e) {
			ErrorReporter.logError(e);
		}
		return false;
	}
	
	/**
	 * Keeps at most one backup per three-hour window. halfOfHour holds 10,800,000 ms (three
	 * hours), and the current time is floored to a multiple of it since the epoch. The newest file
	 * modified at or after that point is overwritten. Example: at 10:47 UTC the window starts at
	 * 09:00, so a backup from 09:15 is updated in place, while one from 08:59 is kept and a new
	 * file is created.
	 */
	public File uploadBackup(java.io.File backupFile) throws IOException {
		final long halfOfHour = 1000 * 60 * 60 * 3;
		DateTime threeHoursPast = new DateTime((System.currentTimeMillis() + 0) / halfOfHour * halfOfHour);
		FileList fileList = drive.files().list()
				.setSpaces("appDataFolder")
				.setFields("files(id, description,size,modifiedTime)")
				.setPageSize(1)
				.setQ("modifiedTime >= '" + threeHoursPast.toStringRfc3339() + "'")
				.setOrderBy("modifiedTime desc")
				.execute();

		File file;
		int size = fileList.getFiles().size();
		// The MIME type is application/ followed by the app name, so the application object must
		// implement AppPreferenceHost or the cast throws.
		String mimeType = "application/" + ((AppPreferenceHost) context.getApplicationContext()).getAppName();
		FileContent mediaContent = new FileContent(mimeType, backupFile);
		AbstractGoogleClientRequest<File> request;
		// A new file goes into appDataFolder, named after the local file, with the device name as
		// its description. An update sends only a fresh modified time and the new content, keeping
		// the existing name and description.
		if (size == 0) {
			file = new File();
			file.setParents(Collections.singletonList("appDataFolder"));
			file.setName(backupFile.getName());
			file.setDescription(deviceName());
			request = drive.files().create(file, mediaContent);
		} else {
			file = fileList.getFiles().get(0);
			File fx = new File();
			fx.setModifiedTime(new DateTime(System.currentTimeMillis()));
			request = drive.files().update(file.getId(), fx, mediaContent);
		}
		File fileReturn = request.execute();
		return fileReturn;
	}

	private Task<File> uploadLocalBackup() {
		return Tasks.call(executor, new Callable<File>() {
			@Override
			public File call() throws IOException {
				java.io.File backupFile = DbAdapter.getDatabaseFile(context);
				return uploadBackup(backupFile);
			}
		});
	}

	/**
	 * Outcome example: 5 listed, 3 deleted and 2 failed gives the partial-failure toast with the
	 * plural for 2. All deleted and all failed each get their own message, and 0 listed reports
	 * that none were found.
	 */
	public void clearCloudBackups() {
		try {
			if (hasPlayServices() && AppHelper.isNetworkAvailable(context, true) && initDriveAppData(getAccount())) {
				ErrorReporter.showMessageRes(context, StringRes.deleting_backups);
				deleteAllBackups()
						.addOnSuccessListener(new OnSuccessListener<BackupCounts>() {
							@Override
							public void onSuccess(BackupCounts b) {
								if (b.total == 0) {
									ErrorReporter.showMessageRes(context, StringRes.no_backups_found);
								} else if (b.restored == b.total) {
									ErrorReporter.showMessageRes(context, StringRes.backups_deleted);
								} else if (b.failed == b.total) {
									ErrorReporter.showMessageRes(context, StringRes.delete_failed);
								} else {
									ErrorReporter.showToast(context, StringUtils.join(context.getString(StringRes.delete_partial_failure), context.getResources().getQuantityString(PluralsRes.failed, b.failed, b.failed)));
								}
							}
						}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						ErrorReporter.reportError(e, context);
					}
				});
			}
		} catch (Exception e) {
			ErrorReporter.reportError(e, context);
		}
	}
	
	/**
	 * Checks the preference only when the app-data folder answers. On a listing failure it
	 * unchecks and may launch consent with code 1009. When Play Services, network or client setup
	 * fail, it unchecks at once. Both outcomes leave the preference enabled.
	 */
	public void refreshPreference(final CheckBoxPreference preferenceDrive) {
		try {
			if (hasPlayServices() && AppHelper.isNetworkAvailable(context, true) && initDriveAppData(getAccount())) {
				checkBackupExists().addOnSuccessListener(new OnSuccessListener<FileList>() {
					@Override
					public void onSuccess(FileList fileList) {
						enablePreference(preferenceDrive);
					}

				}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						disablePreference(preferenceDrive);
						handleException(e, 1009);

					}
				});
				return;
			}
		} catch (Exception e) {
			ErrorReporter.reportError(e, context);
		}

		disablePreference(preferenceDrive);

	}
	
	public void handleException(Exception e, int requestCode) {
		if (e instanceof UserRecoverableAuthIOException) {
			startResolution((UserRecoverableAuthIOException) e, requestCode);
		} else {
			ErrorReporter.reportError(e, context);
		}
	}

	public java.io.File getLocalBackupFile() {
		String fileName = "backup@" + accountName.split("@")[0];
		return new java.io.File(context.getFilesDir(), fileName);
	}

	private void disablePreference(CheckBoxPreference preferenceDrive) {
		preferenceDrive.setEnabled(true);
		preferenceDrive.setChecked(false);
		preferenceDrive.setSummaryOff(StringRes.drive_summary_off);
	}

	private void enablePreference(CheckBoxPreference preferenceDrive) {
		preferenceDrive.setEnabled(true);
		preferenceDrive.setChecked(true);
		preferenceDrive.setSummaryOff(StringRes.drive_summary_off);
	}

	/**
	 * Cancels any queued work tagged Backup first, so at most one upload queued from here is
	 * pending. The CONNECTED constraint holds it until a network is available.
	 */
	private void scheduleUpload() {
		WorkManager workManager = WorkManager.getInstance(context);
		workManager.cancelAllWorkByTag("Backup");

		Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
		OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(UploadWorker.class)
				.setConstraints(constraints)
				.addTag("Backup")
				.build();
		workManager.enqueue(workRequest);
	}
	
	/**
	 * Progress is reported only when a dialog exists, since the listeners write to it. With no
	 * dialog, the downloaded bytes are restored at once. With a dialog, the hidden OK button is
	 * revealed and restores on click, while Cancel closes the stream.
	 */
	private void downloadBackup(final File file) {
		ProgressListener downloadProgressListener = progressDialog != null ? new ProgressListener(this, file) : null;
		try {
			if (AppHelper.isNetworkAvailable(context, true)) {
				final Drive.Files.Get request = drive.files().get(file.getId());
				MediaHttpDownloader downloader = request.getMediaHttpDownloader();
				downloader.setChunkSize(chunkSize(file))
						.setProgressListener(downloadProgressListener);
				downloadToStream(request).addOnSuccessListener(new OnSuccessListener<ByteArrayOutputStream>() {
					@Override
					public void onSuccess(final ByteArrayOutputStream stream) {
						if (progressDialog == null) {
							restoreDatabase(stream);
						} else {
							Button b = progressDialog.getButton(DialogInterface.BUTTON_POSITIVE);
							b.setVisibility(View.VISIBLE);
							// A View listener set on a dialog button replaces the dialog's own
							// click handling, which would dismiss it, so each handler here
							// dismisses explicitly.
							b.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									restoreDatabase(stream);
									dismissProgress();
								}
							});
							progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									ExportHelper.closeStream(stream);
									dismissProgress();
								}
							});
						}
					}
				}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception exception) {
						dismissProgress();
						ErrorReporter.reportError(exception, context);
					}
				});
			}
		} catch (Exception e) {
			dismissProgress();
			ErrorReporter.reportError(e, context);
		}
	}

	/**
	 * Each row shows the backup's description over its date, time and size. Picking a row starts
	 * that download and closes the list. The back key cannot dismiss the chooser; Cancel dismisses
	 * it and closes the progress dialog. Nothing is shown if the activity is finishing.
	 */
	private void showBackupChooser(final List<File> files) {
		final ArrayAdapter<File> arrayAdapter = new ArrayAdapter<File>(context, ActivityLayoutRes.backup_list_item, android.R.id.text1, files) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView text1 = (TextView) view.findViewById(android.R.id.text1);
				TextView text2 = (TextView) view.findViewById(android.R.id.text2);
				File file = files.get(position);
				text1.setText(file.getDescription());
				StringBuilder builder = new StringBuilder(formatModifiedTime(file.getModifiedTime(), true)).append("   (").append(ExportHelper.formatFileSize(file.getSize(), true)).append(")");
				text2.setText(builder);
				return view;
			}
		};
		if (!isActivityClosing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setIcon(AppHelper.getDefaultIcon(context))
					.setTitle(StringRes.drive_backup_title).setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							downloadBackup(files.get(which));
						}
					})
					.setCancelable(false)
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dismissProgress();
						}
					});
			builder.show();
		}
	}

	/**
	 * Replaces any earlier dialog. OK gets no listener and is hidden right after show(), because
	 * dialog buttons exist only once the dialog is shown. downloadBackup later reveals OK and
	 * attaches the restore action.
	 */
	private void showProgressDialog() {
		dismissProgress();
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setIcon(AppHelper.getDefaultIcon(context));
		progressDialog.setTitle(StringRes.drive_backup_title);
		progressDialog.setMessage(context.getString(StringRes.loading_message));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissProgress();
			}
		});
		progressDialog.show();
		progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
	}

}
