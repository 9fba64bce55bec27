/*
 * Base class for the app's SQLite access. The nested DbHelper creates the security tables and then
 * the adapter's own schema, calls migrate once for each newer version, and turns a downgrade into
 * DowngradeException, which openHelper answers by sending the user to the store page. Static
 * methods copy the database file to a backup File or Uri, and restore it from a File, Uri or byte
 * stream, telling the application object before and after. Instance read and write helpers work on
 * the database field, which openVersion sets. Most instance writes call notifyChanged, which
 * starts the automatic local or online backup two seconds after the last change, or marks it
 * pending until close or closeHelper runs it; the static updateRows, updateByColumn and updateById
 * do not. The rest builds SQL text with ? placeholders (date filters, accent-insensitive GLOB
 * search, joins, select lists with fixed entries) next to builders of the matching argument
 * arrays, plus OrderBuilder, ColumnList and NameParts.
 */
package app.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;

import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.AssignmentFilter;
import com.service.common.CommonUtils.DateValue;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.common.preferences.LocalBDPreference;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.EditTextDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.drive.backup.DriveBackupManager;
import app.export.ExportHelper;
import app.resources.AppPreferenceHost;
import app.resources.BackupHelper;
import app.resources.BoolRes;
import app.resources.StringRes;
import util.ErrorReporter;
import util.StringUtils;

/**
 * DbHelper calls adapter.onCreateSchema, needsMigration and migrate. The open, security and
 * shortcut methods further down are left abstract.
 */
public abstract class DbAdapter implements AppHelper.DatabaseMigrator {

	/**
	 * Opens the file named by getDatabaseName at the version passed to openVersion, and hands
	 * creation and upgrades back to the adapter that built it.
	 */
	private static class DbHelper extends SQLiteOpenHelper {
		private final DbAdapter adapter;
		private final int version;
		private final Context appContext;

		DbHelper(DbAdapter adapter, String databaseName, int version) {
			super(adapter.context, databaseName, null, version);
			appContext = adapter.context;
			this.adapter = adapter;
			this.version = version;
		}

		/**
		 * Runs when the file has no schema yet: the security and datareset tables come first, then
		 * the adapter's own tables. A SQLException is printed and not rethrown, so opening carries
		 * on.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				DbAdapter.createSecurityTables(db);
				adapter.onCreateSchema(db);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Refuses to open a file written by a newer version. openHelper catches this exception
		 * type, shows a toast, opens the store page and finishes the activity.
		 */
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			throw new DowngradeException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// When needsMigration returns false no step runs, and SQLiteOpenHelper still records
			// newVersion once this method returns.
			if (adapter.needsMigration(db, oldVersion, newVersion)) {
				Log.w("DbAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion
						+ ", which will run each step in order");
				// Runs migrate once for every version above oldVersion up to newVersion, in
				// order. From 3 to 5 it calls migrate(4) and then migrate(5). A failing step
				// is only logged, and the later steps still run on the partly upgraded schema.
				while ((++oldVersion <= newVersion)) {
					try {
						adapter.migrate(db, oldVersion);
					} catch (Exception e) {
						ErrorReporter.logError(e, appContext);
					}
				}
			}
		}
	}

	/**
	 * A separate subclass so openHelper can tell a downgrade apart from other open failures. Its
	 * catch clause has to stay ahead of the SQLiteException one.
	 */
	private static class DowngradeException extends SQLiteException {
		public DowngradeException(String error) {
			super(error);
		}
	}

	/**
	 * Uses the database_name string resource and falls back to "datas" when that resource is
	 * empty. getDatabaseFile resolves the same name, so backups and restores touch the file the
	 * helper opens.
	 */
	private static String getDatabaseName(Context context) {
		String name = context.getString(StringRes.database_name);
		return StringUtils.isEmpty(name) ? "datas" : name;
	}

	/**
	 * Wraps the target File in a BackupResult that has no Uri, so performBackup takes its file
	 * branch.
	 */
	public static boolean backupToFile(Context context, boolean isAuto, boolean isInteractive, File toFile) {
		LocalBDPreference.BackupResult backup = new LocalBDPreference.BackupResult();
		backup.backupFile = toFile;
		return performBackup(context, isAuto, isInteractive, backup);
	}

	/**
	 * Storage permission is only asked for when the configured target is a File; a Uri target goes
	 * straight to performBackup. A false return can mean that the permission request under
	 * requestCode is still open.
	 */
	public static boolean backupLocalWithPermission(Activity activity, int requestCode, boolean isAuto,
			boolean isInteractive) {
		LocalBDPreference.BackupResult backup = LocalBDPreference.GetBackupUri(activity);
		if (backup.backupFile != null && !AppHelper.checkStoragePermission(activity, requestCode)) {
			return false;
		}
		return performBackup(activity, isAuto, isInteractive, backup);
	}

	/**
	 * Path of the live database file: the source of every backup and the destination of every
	 * restore.
	 */
	public static File getDatabaseFile(Context context) {
		return context.getDatabasePath(getDatabaseName(context));
	}

	/**
	 * Delegates to the application object, which must implement AppPreferenceHost or the cast
	 * throws ClassCastException.
	 */
	public static boolean isDatabaseInUse(Context context) {
		return ((AppPreferenceHost) context.getApplicationContext()).isDatabaseInUse(context);
	}

	/**
	 * Returns null instead of throwing when the database was never opened or is already closed, so
	 * callers must be ready for a null cursor.
	 */
	public static Cursor rawQueryIfOpen(SQLiteDatabase libraryDB, String sql, String[] selectionArgs) {
		return ((libraryDB != null) && libraryDB.isOpen()) ? libraryDB.rawQuery(sql, selectionArgs) : null;
	}

	/**
	 * Reads the prefConfLastNameFirst preference, with the boolean resource of the same name as
	 * the default. buildFullName, buildShortName, NameParts and OrderBuilder.addNameOrder all
	 * follow this setting.
	 */
	public static boolean isLastNameFirst(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefConfLastNameFirst",
				context.getResources().getBoolean(BoolRes.prefConfLastNameFirst));
	}

	/**
	 * Opens the content Uri and hands the stream to restoreFromInputStream. The stream is closed
	 * in finally on every path, a null Uri returns false at once, and any failure is shown to the
	 * user and returns false.
	 */
	public static boolean restoreFromUri(Activity activity, RestoreListener listener, Uri uri) {
		if (uri != null) {
			InputStream inputStream = null;
			try {
				inputStream = activity.getContentResolver().openInputStream(uri);
				return restoreFromInputStream(activity, listener, inputStream);
			} catch (Exception e) {
				ErrorReporter.showError(e, activity);
			} finally {
				ExportHelper.closeQuietly(inputStream);
			}
		}
		return false;
	}

	/**
	 * Passed on to the application's onDatabaseRestored; no method in this class calls it
	 * directly.
	 */
	public interface RestoreListener {
		void onSuccess();

		void onFailure();
	}

	/**
	 * Writes the bytes held in output over the database file. onRestoreStart is signalled before
	 * the copy, and the toast and onDatabaseRestored follow only when copyBytes reports success.
	 */
	public static boolean restoreFromStream(Activity activity, RestoreListener listener, ByteArrayOutputStream output) {
		try {
			notifyRestoreStart(activity);
			if (ExportHelper.copyBytes(output, getDatabaseFile(activity), activity, true)) {
				notifyRestored(activity, listener);
				return true;
			}
		} catch (Exception e) {
			ErrorReporter.showError(e, activity);
		}
		return false;
	}

	/**
	 * Shortcut for an ORDER BY on the Year, Month and Day columns with the given suffix. With
	 * table "P", suffix "Birth" and ascending false it gives "P.YearBirth DESC,P.MonthBirth
	 * DESC,P.DayBirth DESC".
	 */
	public static String buildOrderBy(String tableName, String dateColumnSuffix, boolean ascending) {
		OrderBuilder orderBy = new OrderBuilder(tableName, ascending);
		orderBy.addDateOrder(dateColumnSuffix);
		return orderBy.toString();
	}

	/**
	 * A missing file shows the file_not_found message with its absolute path and returns false,
	 * and no restore start is signalled. An existing file is copied over the database file with
	 * the same start and completion steps as the other restore methods.
	 */
	public static boolean restoreFromFile(Activity activity, RestoreListener listener, File file) {
		try {
			if (file.exists()) {
				notifyRestoreStart(activity);
				if (ExportHelper.copyFile(file, getDatabaseFile(activity), activity, true)) {
					notifyRestored(activity, listener);
					return true;
				}
			} else {
				String message = activity.getString(StringRes.file_not_found);
				message = StringUtils.format(message, file.getAbsolutePath());
				ErrorReporter.showMessage(activity, message);
			}
		} catch (Exception e) {
			ErrorReporter.showError(e, activity);
		}
		return false;
	}

	/**
	 * Same sequence as restoreFromStream, reading from a stream that restoreFromUri opens and
	 * closes.
	 */
	private static boolean restoreFromInputStream(Activity activity, RestoreListener listener, InputStream inputStream) {
		try {
			notifyRestoreStart(activity);
			if (ExportHelper.copyStream(inputStream, getDatabaseFile(activity), activity, true)) {
				notifyRestored(activity, listener);
				return true;
			}
		} catch (Exception e) {
			ErrorReporter.showError(e, activity);
		}
		return false;
	}

	/**
	 * Lets the application prepare before the database file is overwritten. The cast needs an
	 * AppPreferenceHost application.
	 */
	private static void notifyRestoreStart(Activity activity) {
		((AppPreferenceHost) activity.getApplicationContext()).onRestoreStart();
	}

	/**
	 * Shows the restore_completed toast, then hands control and the listener to the application.
	 */
	private static void notifyRestored(Activity activity, RestoreListener listener) {
		ErrorReporter.showToast(activity, StringRes.restore_completed);
		((AppPreferenceHost) activity.getApplicationContext()).onDatabaseRestored(activity, listener);
	}

	/**
	 * Builds the single Name value used by insertNamed and updateName. The name is trimmed, and a
	 * null name is stored as SQL NULL.
	 */
	private ContentValues nameValues(String name) {
		ContentValues values = new ContentValues();
		values.put("Name", (name != null) ? name.trim() : name);
		return values;
	}

	/*
	 * Turns the text into a GLOB pattern that matches the accented variants of each letter.
	 */
	private String normalizeSearchText(String text) {
		if (text == null) {
			return "";
		}
		// Trimming and lower-casing first means the patterns only have to cover lower-case
		// letters, and callers compare against lower(column). Example: " Sol" becomes "sol" and
		// then "[sšș][oóòöôõ]l".
		text = text.trim();
		text = text.toLowerCase();
		// No replacement text contains a base letter that a later line rewrites, so a character
		// class built here is never rewritten again. A new letter added to an earlier class would
		// break that.
		text = text.replaceAll("[aáàäâãă]", "\\[aáàäâãă\\]");
		text = text.replaceAll("[eéèëêě]", "\\[eéèëêě\\]");
		text = text.replaceAll("[iíìïî]", "\\[iíìïî\\]");
		text = text.replaceAll("[oóòöôõ]", "\\[oóòöôõ\\]");
		text = text.replaceAll("[uúùüûů]", "\\[uúùüûů\\]");
		text = text.replaceAll("[sšș]", "\\[sšș\\]");
		text = text.replaceAll("[zž]", "\\[zž\\]");
		text = text.replaceAll("[cč]", "\\[cč\\]");
		text = text.replaceAll("[yý]", "\\[yý\\]");
		text = text.replaceAll("[rř]", "\\[rř\\]");
		text = text.replaceAll("[nň]", "\\[nň\\]");
		text = text.replaceAll("[dď]", "\\[dď\\]");
		text = text.replaceAll("[t\u0165\u021b]", "\\[t\u0165\u021b\\]");
		// Doubles single quotes because buildLikeTerms and buildLikeClause put the pattern inside
		// a quoted SQL literal.
		text = text.replace("'", "''");
		// Wraps * and ? in brackets so GLOB reads them as literal characters instead of wildcards.
		text = text.replace("*", "[*]");
		text = text.replace("?", "[?]");
		return text;
	}

	/**
	 * Empty or null text is stored as NULL and reported as false. Other text is stored unchanged,
	 * without trimming.
	 */
	protected static boolean putNullableString(ContentValues values, String column, String value) {
		if (StringUtils.isEmpty(value)) {
			values.putNull(column);
			return false;
		}
		values.put(column, value);
		return true;
	}

	/**
	 * Zero is stored as NULL, so a column written this way never holds 0. The return value tells
	 * whether a real value went in.
	 */
	protected static boolean putNullableInt(ContentValues values, String column, int value) {
		if (value == 0) {
			values.putNull(column);
			return false;
		}
		values.put(column, value);
		return true;
	}

	/**
	 * True when at least one row changed. This method is static and takes the database as a
	 * parameter, so it does not call notifyChanged and no automatic backup follows.
	 */
	protected static boolean updateRows(SQLiteDatabase db, String table, ContentValues values, String where,
			String... whereArgs) {
		return db.update(table, values, where, whereArgs) > 0;
	}

	/**
	 * Converts the list for updateRowsRefresh; a null list becomes a null argument array.
	 */
	protected boolean updateRowsList(String table, ContentValues values, String where, List<String> whereArgs) {
		return updateRowsRefresh(table, values, where, toStringArray(whereArgs));
	}

	/**
	 * Builds "column=?" and passes the value, through AppHelper.longToString, as its only
	 * argument.
	 */
	protected boolean updateRowByColumn(String table, ContentValues values, String column, long value) {
		return updateRowsRefresh(table, values, new StringBuilder(column).append("=?").toString(),
				AppHelper.longToString(value));
	}

	protected boolean updateRowById(String table, ContentValues values, long id) {
		return updateRowByColumn(table, values, "_id", id);
	}

	/**
	 * A read-only adapter skips all backup setup, so its fields keep their defaults and
	 * notifyChanged does nothing for it. The field initializers written further down run before
	 * this body, so the values set here are kept.
	 */
	public DbAdapter(Context context, boolean readOnly) {
		this.context = context;
		this.readOnly = readOnly;
		if (!readOnly) {
			// localBackup is told about each notifyChanged call, apart from the automatic backup
			// task.
			if (BackupHelper.isEnabled()) {
				localBackup = BackupHelper.getInstance(context);
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			enableAutoLocalBackup = prefs.getBoolean("prefDBLocalBackupAuto",
					context.getResources().getBoolean(BoolRes.prefDBLocalBackupAuto));
			// Automatic online backup needs both the default-account preference and the
			// auto-backup preference. Only then is a DriveBackupManager created, and the task
			// below relies on it.
			enableAutoOnlineBackup = prefs.getBoolean("prefDBOnlineAccountDefault", false)
					&& prefs.getBoolean("prefDBOnlineBackupAuto", false);
			if (enableAutoOnlineBackup) {
				onlineBackup = new DriveBackupManager(context);
			}
			if (isAutoBackupEnabled()) {
				// A Handler binds to the looper of the thread that creates it, so one is only made
				// on the UI thread. Without it, notifyChanged sets backupPending and the backup
				// runs when the adapter is closed.
				if (ErrorReporter.isUiThread()) {
					handler = new Handler();
				}
				// Runs the local backup as automatic and non-interactive, then the online one.
				// Each half runs only when its preference was on when the adapter was built.
				autoBackupTask = new Runnable() {

					@Override
					public void run() {
						Log.w("Backup!", "Backup auto");
						if (enableAutoLocalBackup) {
							backupLocal(DbAdapter.this.context, true, false);
						}
						if (enableAutoOnlineBackup) {
							onlineBackup.backup(true);
						}
					}
				};
			}
		}
	}

	/**
	 * Any failure is logged and swallowed, so it does not stop the caller.
	 */
	protected void dropTable(SQLiteDatabase db, String table) {
		try {
			db.execSQL("  DROP TABLE if exists " + table);
		} catch (Exception exc) {
			ErrorReporter.log(exc);
		}
	}

	/**
	 * Looks the name up in sqlite_master with limit 1; the empty strings leave out GROUP BY,
	 * HAVING and ORDER BY. The cursor is closed in finally after the count is read.
	 */
	protected boolean tableExists(SQLiteDatabase db, String table) {
		Cursor cursor = null;
		try {
			cursor = db.query("sqlite_master", new String[] { "name" }, "type=? AND name=?", new String[] { "table",
					table }, "", "", "", "1");
			return cursor != null && cursor.getCount() > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Checks whether the table's stored CREATE TABLE text contains the column name anywhere. LIKE
	 * in SQLite ignores ASCII case.
	 */
	protected boolean columnExists(SQLiteDatabase db, String table, String column) {
		Cursor cursor = null;
		try {
			cursor = db.query("sqlite_master", new String[] { "rootpage" }, "type=? AND name=? AND sql like '%"
					+ column + "%'", new String[] { "table", table }, "", "", "", "1");
			return cursor != null && cursor.getCount() > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Runs ALTER TABLE ... ADD with the names and the type pasted in as given, so they must be
	 * valid SQL identifiers and type text.
	 */
	protected void addColumn(SQLiteDatabase db, String table, String column, String columnTypeDecl) {
		db.execSQL("ALTER TABLE " + table + " ADD " + column + " " + columnTypeDecl);
	}

	protected void addTextColumn(SQLiteDatabase db, String table, String column) {
		addTextColumnNullable(db, table, column, true);
	}

	/**
	 * Declares the column as "text null" or "text not null". For example,
	 * addTextColumnNullable(db, "P", "Note", true) runs ALTER TABLE P ADD Note text null.
	 */
	protected void addTextColumnNullable(SQLiteDatabase db, String table, String column, boolean nullable) {
		addColumn(db, table, column, new StringBuilder().append("text ").append(nullable ? "null" : "not null")
				.toString());
	}

	protected void addIntegerColumn(SQLiteDatabase db, String table, String column) {
		addIntegerColumnNullable(db, table, column, true);
	}

	/**
	 * Integer version of addTextColumnNullable, declaring "integer null" or "integer not null".
	 */
	protected void addIntegerColumnNullable(SQLiteDatabase db, String table, String column, boolean nullable) {
		addColumn(db, table, column, new StringBuilder().append("integer ").append(nullable ? "null" : "not null")
				.toString());
	}

	/**
	 * Recreates a table under a new definition. tableSql is the parenthesised column list of the
	 * new table, destColumns names its columns, and sourceColumns gives the matching expressions
	 * from the old table, in the same order and count.
	 */
	protected void rebuildTable(SQLiteDatabase db, String table, String sourceColumns, String destColumns,
			String tableSql) {
		// A leftover tmp table is dropped first. The original is dropped only after its rows are
		// copied, and the rename then gives tmp the original name.
		dropTable(db, "tmp");
		db.execSQL(" Create table tmp " + tableSql);
		db.execSQL("INSERT INTO tmp (" + destColumns + ")  SELECT " + sourceColumns + " FROM " + table);
		db.execSQL("  DROP TABLE " + table);
		db.execSQL(" ALTER TABLE tmp RENAME TO " + table);
	}

	/**
	 * Copies the database file to result.backupFile when that is set, otherwise to
	 * result.backupUri, and returns whether it succeeded. Nothing is copied while the application
	 * reports the database in use, and only a manual backup warns about that.
	 */
	public static boolean performBackup(Context context, boolean isAuto, boolean isInteractive,
			LocalBDPreference.BackupResult result) {
		try {
			if (!isDatabaseInUse(context)) {
				try {
					File origin = getDatabaseFile(context);
					if (result.backupFile != null) {
						// The copy receives !isAuto as its last argument. Its result decides
						// between the failure path below and the success message.
						if (!ExportHelper.copyFile(origin, result.backupFile, context, !isAuto)) {
							// When an automatic copy fails and storage permission is missing, the
							// user is asked. prefDBLocalBackupAuto is turned off only when
							// notifyUser returns true, and later automatic local backups then
							// stop.
							if (isAuto && !AppHelper.hasStoragePermission(context)) {
								String warning = StringUtils.joinResources(context, StringRes.auto_backup_failed,
										StringRes.auto_backup_disable);
								if (ErrorReporter.notifyUser(context, warning)) {
									SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
											context);
									SharedPreferences.Editor editor = preferences.edit();
									editor.putBoolean("prefDBLocalBackupAuto", false);
									editor.apply();
								}
							}
							return false;
						}
					} else if (result.backupUri != null) {
						if (ExportHelper.copyFileToUri(origin, result.backupUri, context, !isAuto)) {
							// Only Uris that came from the MediaStore, and only on API 30 or
							// later, have their entry updated: date_modified in seconds since the
							// epoch (currentTimeMillis / 1000) and is_favorite set to 0.
							if (result.fromMediaStore && Build.VERSION.SDK_INT >= 30) {
								ContentValues cv = new ContentValues();
								cv.put("date_modified", System.currentTimeMillis() / 1000L);
								cv.put("is_favorite", 0);
								context.getContentResolver().update(result.backupUri, cv, null);
							}
						} else {
							return false;
						}
					} else {
						// Neither a File nor a Uri was configured: the path error is shown with
						// whatever getPath reports, and the backup fails.
						ErrorReporter.showMessage(context, StringUtils.format(context.getString(
								StringRes.backup_path_error), result.getPath()));
						return false;
					}
					// The saved message is shown only for interactive calls, so automatic backups
					// stay silent when they succeed.
					if (isInteractive) {
						ErrorReporter.showMessage(context, StringUtils.format(context.getString(StringRes.backup_saved),
								result.getPath()));
					}
					return true;
				} catch (Exception e) {
					ErrorReporter.logError(e, context);
					return false;
				}
			} else if (!isAuto) {
				// An automatic backup is skipped without a message while the database is in use.
				// The next notifyChanged schedules another attempt.
				ErrorReporter.showWarning(context, StringRes.database_in_use);
			}
		} catch (Exception e) {
			ErrorReporter.logError(e, context);
		}
		return false;
	}

	/**
	 * True when either automatic backup was on at construction. The same test decides whether
	 * autoBackupTask exists.
	 */
	private boolean isAutoBackupEnabled() {
		return enableAutoLocalBackup || enableAutoOnlineBackup;
	}

	/**
	 * Backs up to the location that GetBackupUri returns, with no permission request. The
	 * automatic task calls it.
	 */
	private static boolean backupLocal(Context context, boolean isAuto, boolean isInteractive) {
		return performBackup(context, isAuto, isInteractive, LocalBDPreference.GetBackupUri(context));
	}

	/**
	 * Created only on the UI thread. When it is null, changes set backupPending instead of
	 * posting.
	 */
	private Handler handler;
	/**
	 * Created by the constructor only when an automatic backup is on, so it exists whenever
	 * notifyChanged posts it or sets backupPending.
	 */
	private Runnable autoBackupTask;

	/**
	 * Must be called before any instance read or write, because it is what sets database. The
	 * version chooses which migrate steps DbHelper runs.
	 */
	public DbAdapter openVersion(int version) {
		return openHelper(version);
	}

	/**
	 * Builds a new helper each time and opens it read-only or writable, as set in the constructor.
	 * On failure, database keeps its earlier value, and this adapter is still returned, so the
	 * return value does not show the failure.
	 */
	private DbAdapter openHelper(int version) {
		helper = new DbHelper(this, getDatabaseName(context), version);

		try {
			if (readOnly) {
				database = helper.getReadableDatabase();
			} else {
				// SQLite enforces foreign keys per connection and leaves them off by default, so
				// they are switched on each time a writable connection opens. Read-only
				// connections skip this.
				database = helper.getWritableDatabase();
				// Enables the foreign key constraints
				database.execSQL("PRAGMA foreign_keys = ON");
			}
		} catch (DowngradeException e) {
			// A file from a newer version cannot be used: the user is sent to the store page, and
			// when the context is an activity, that activity is finished.
			ErrorReporter.showToast(context, StringRes.database_from_unknown_newer_version_ota);
			AppHelper.openPlayStoreForApp(context);
			if (context instanceof Activity) {
				((Activity) context).finish();
			}
		} catch (SQLiteException exception) {
			// Other open failures are only logged, and database keeps its earlier value.
			ErrorReporter.logError(exception, context);
		}
		return this;
	}

	/**
	 * Runs a pending automatic backup on the calling thread before closing the helper. Unlike
	 * close, it leaves the database field set.
	 */
	public void closeHelper() {
		if (backupPending) {
			backupPending = false;
			autoBackupTask.run();
		}
		if (helper != null) {
			helper.close();
			helper = null;
		}
	}

	/**
	 * Null when the database is missing or closed; otherwise a plain SQLiteDatabase.query.
	 */
	public static Cursor queryTable(SQLiteDatabase libraryDB, String tableName, String[] columns, String where,
			String[] selectionArgs, String groupBy, String having, String orderBy) {
		return ((libraryDB != null) && libraryDB.isOpen())
				? libraryDB.query(tableName, columns, where, selectionArgs, groupBy, having, orderBy) : null;
	}

	/**
	 * Matches one column against a text value through a bound placeholder, and returns the cursor
	 * already moved to its first row.
	 */
	private Cursor queryByColumn(String tableName, String[] columns, String column, String value, String orderBy,
			String limit) {
		String query = new StringBuilder(column).append("=?").toString();
		return queryFirstRow(tableName, columns, query, new String[] { value }, orderBy, limit);
	}

	/**
	 * Version of queryTable with DISTINCT and LIMIT. It also returns null when the database is not
	 * open.
	 */
	public static Cursor queryDistinct(SQLiteDatabase libraryDB, boolean distinct, String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		return ((libraryDB != null) && libraryDB.isOpen()) ? libraryDB.query(distinct, table, columns, selection,
				selectionArgs, groupBy, having, orderBy, limit) : null;
	}

	/**
	 * Runs queryDistinct on this adapter's database. Most instance reads below go through it or
	 * through rawQueryArgs.
	 */
	public Cursor queryDistinctWith(boolean distinct, String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		return queryDistinct(database, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy,
				limit);
	}

	/**
	 * A null where deletes every row. notifyChanged fires only when the table held rows.
	 */
	protected boolean clearTable(String tableName) {
		return deleteRows(tableName, null, null);
	}

	/**
	 * Returns true and calls notifyChanged only when at least one row was deleted, so deleting
	 * nothing starts no backup.
	 */
	protected boolean deleteRows(String tableName, String where, String[] whereArgs) {
		boolean hasDeleted = database.delete(tableName, where, whereArgs) > 0;
		if (hasDeleted) {
			notifyChanged();
		}
		return hasDeleted;
	}

	protected boolean deleteByColumn(String tableName, String column, long value) {
		String query = new StringBuilder(column).append("=?").toString();
		return deleteRows(tableName, query, new String[] { AppHelper.longToString(value) });
	}

	protected boolean deleteById(String tableName, long id) {
		return deleteByColumn(tableName, "_id", id);
	}

	/**
	 * The empty argument array means where must contain no placeholders.
	 */
	protected boolean deleteWhere(String tableName, String where) {
		return deleteRows(tableName, where, new String[0]);
	}

	/**
	 * A null list gives a null argument array, which is accepted when where has no placeholders.
	 */
	protected boolean deleteWhereList(String tableName, String where, List<String> whereArgs) {
		return deleteRows(tableName, where, toStringArray(whereArgs));
	}

	/**
	 * Binds the id through queryByColumnValue, so the cursor comes back on the row when one
	 * exists.
	 */
	protected Cursor queryById(String tableName, String[] columns, long id) {
		return queryByColumnValue(tableName, columns, "_id", id);
	}

	public Cursor queryTableList(String tableName, String[] columns, String where, List<String> selectionArgs,
			String groupBy, String having, String orderBy) {
		return queryTableArgs(tableName, columns, where, toStringArray(selectionArgs), groupBy, having, orderBy);
	}

	public Cursor queryTableArgs(String tableName, String[] columns, String where, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return queryTable(database, tableName, columns, where, selectionArgs, groupBy, having, orderBy);
	}

	protected Cursor queryFirstRowList(String tableName, String[] columns, String selection,
			List<String> selectionArgs, String orderBy, String limit) {
		return queryFirstRow(tableName, columns, selection, toStringArray(selectionArgs), orderBy, limit);
	}

	/**
	 * Moves the cursor to its first row but ignores whether one exists, so callers check getCount
	 * or isAfterLast before reading.
	 */
	protected Cursor queryFirstRow(String tableName, String[] columns, String selection, String[] selectionArgs,
			String orderBy, String limit) {
		Cursor cursor = queryDistinctWith(false, tableName, columns, selection, selectionArgs, null, null, orderBy,
				limit);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Turns the number into text with String.valueOf and uses no ORDER BY and no LIMIT.
	 */
	protected Cursor queryByColumnValue(String tableName, String[] columns, String column, long value) {
		return queryByColumn(tableName, columns, column, String.valueOf(value), null, null);
	}

	protected Cursor queryWithList(String selection, List<String> args) {
		return queryFirstMatch(selection, toStringArray(args));
	}

	/**
	 * Raw-SQL version of queryFirstRow: null when the database is closed, otherwise a cursor moved
	 * to its first row if there is one.
	 */
	protected Cursor queryFirstMatch(String sql, String[] args) {
		Cursor cursor = rawQueryArgs(sql, args);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Appends other after args; either side may be null, as concatStringArrays explains.
	 */
	public static String[] concatArgs(String[] args, String... other) {
		return concatStringArrays(args, other);
	}

	/**
	 * Called after each successful write. With a handler, the pending task is removed and posted
	 * again, so writes at 0 s, 1 s and 1.5 s lead to one backup at 3.5 s. Without a handler it
	 * only sets backupPending.
	 */
	private void notifyChanged() {
		if (localBackup != null) {
			localBackup.onDatabaseChanged();
		}
		if (isAutoBackupEnabled()) {
			if (handler != null) {
				handler.removeCallbacks(autoBackupTask);
				handler.postDelayed(autoBackupTask, 2000L);
			} else {
				backupPending = true;
			}
		}
	}

	/**
	 * Binds the id in "_id=?" and reads the column from the first matching row, or returns
	 * defaultValue when there is none.
	 */
	protected int readIntById(String table, String column, long id, int defaultValue) {
		String where = "_id".concat("=?");
		String[] whereArgs = new String[] { String.valueOf(id) };
		return readIntWhere(table, column, where, whereArgs, defaultValue);
	}

	protected int readInt(String table, String column, String where, String[] whereArgs) {
		return readIntWhere(table, column, where, whereArgs, 0);
	}

	/**
	 * Expects a SELECT whose first column is the count. Returns 0 when no row comes back or the
	 * database is not open.
	 */
	protected int countRows(String selectCountSql, String[] selectionArgs) {
		return getFirstInt(rawQueryArgs(selectCountSql, selectionArgs));
	}

	private int getFirstInt(Cursor cursor) {
		return readFirstInt(cursor, 0);
	}

	/**
	 * Reads column 0 of the first row and closes the cursor in finally. defaultValue covers both a
	 * null cursor and an empty result.
	 */
	private int readFirstInt(Cursor cursor, int defaultValue) {
		try {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return defaultValue;
	}

	protected int readIntWhere(String table, String column, String where, String[] whereArgs, int defaultValue) {
		return readIntColumn(table, column, where, whereArgs, null, null, defaultValue);
	}

	/**
	 * Reads a single column with an optional ORDER BY and LIMIT. When several rows come back, only
	 * the first is used.
	 */
	protected int readIntColumn(String table, String column, String where, String[] whereArgs, String orderBy,
			String limit, int defaultValue) {
		Cursor cursor = queryDistinctWith(false, table, new String[] { column }, where, whereArgs, null, null, orderBy,
				limit);
		return readFirstInt(cursor, defaultValue);
	}

	/**
	 * lastNameFirst picks the full-name expression (with middle name) instead of the short one,
	 * while the order of the parts still comes from the preference. The result is a buildLikeTerms
	 * clause such as " AND ( lower(<name>) GLOB '*...*')".
	 */
	protected String buildQualifiedName(String table, String text, boolean lastNameFirst) {
		String name = lastNameFirst ? buildFullNameLocal(table) : buildShortNameLocal(table);
		String query = buildLikeTerms(text, name);
		return query;
	}

	protected long insertValues(String tableName, ContentValues values) {
		return insertRow(database, tableName, values);
	}

	/**
	 * SQLiteDatabase.insert returns -1 on failure, so notifyChanged fires only for a real new row.
	 * The row id, or -1, is returned either way.
	 */
	protected long insertRow(SQLiteDatabase libraryDB, String tableName, ContentValues values) {
		long insertId = libraryDB.insert(tableName, null, values);
		if (insertId != -1L) {
			notifyChanged();
		}
		return insertId;
	}

	/**
	 * Inserts a row that holds only the trimmed Name. Any other NOT NULL column without a default
	 * makes SQLite reject the row, and -1 is returned.
	 */
	protected long insertNamed(String tableName, String name) {
		ContentValues values = nameValues(name);
		return insertValues(tableName, values);
	}

	protected static boolean updateById(SQLiteDatabase libraryDB, String table, ContentValues values, long id) {
		return updateByColumn(libraryDB, table, values, "_id", id);
	}

	/**
	 * Sets the idGroup column of the rows listed in ids.
	 */
	public boolean updateGroup(String table, String ids, long groupId) {
		return updateGroupColumn(table, ids, groupId, "idGroup");
	}

	protected static boolean updateByColumn(SQLiteDatabase libraryDB, String table, ContentValues values,
			String column, long value) {
		String whereClause = new StringBuilder(column).append("=?").toString();
		return updateRows(libraryDB, table, values, whereClause, AppHelper.longToString(value));
	}

	/**
	 * ids is a comma-separated id list pasted into IN (...); "3,8" with groupId 5 on table T gives
	 * UPDATE T Set idGroup=5 Where _id IN (3,8). An empty list changes nothing and returns false.
	 * Otherwise true is returned and a change is reported even when no id matched, because execSQL
	 * gives no row count.
	 */
	public boolean updateGroupColumn(String table, String ids, long groupId, String column) {
		boolean hasUpdated = false;
		try {
			if (ids.length() > 0) {
				String sql = "UPDATE " + table + " Set " + column + "=" + groupId + " Where _id IN (" + ids + ")";
				database.execSQL(sql);
				hasUpdated = true;
				notifyChanged();
			}
		} catch (SQLException exception) {
			ErrorReporter.logError(exception, context);
		}
		return hasUpdated;
	}

	/**
	 * Instance update path: returns true and calls notifyChanged only when at least one row
	 * changed.
	 */
	protected boolean updateRowsRefresh(String table, ContentValues values, String where, String... whereArgs) {
		boolean hasUpdated = updateRows(database, table, values, where, whereArgs);
		if (hasUpdated) {
			notifyChanged();
		}
		return hasUpdated;
	}

	/**
	 * Writes the trimmed name to the row with that _id through updateRowById.
	 */
	protected boolean updateName(String table, long id, String name) {
		ContentValues values = nameValues(name);
		return updateRowById(table, values, id);
	}

	/**
	 * Doubles single quotes so the resource text can sit inside a quoted SQL literal.
	 */
	public String getEscapedString(int stringResource) {
		return context.getString(stringResource).replace("'", "''");
	}

	/**
	 * The empty projection makes Android's query builder select every column.
	 */
	protected Cursor getRowById(String table, long id) {
		return queryById(table, new String[0], id);
	}

	/**
	 * tableJoin must already hold a full SELECT ... FROM text that names table; see
	 * queryByIdWhere.
	 */
	protected Cursor getCursorById(String table, StringBuilder tableJoin, long id) {
		String where = String.valueOf(id);
		Cursor cursor = queryByIdWhere(table, tableJoin, where);
		return cursor;
	}

	/**
	 * Appends " WHERE table._id=?" to the caller's builder, which changes that builder. It then
	 * runs the text as raw SQL with arg bound and returns the cursor on its first row.
	 */
	protected Cursor queryByIdWhere(String table, StringBuilder tableJoin, String arg) {
		tableJoin.append(" WHERE ");
		tableJoin.append(table);
		tableJoin.append(".");
		tableJoin.append("_id");
		tableJoin.append("=?");
		String where = tableJoin.toString();
		String[] whereArgs = new String[] { arg };
		return queryFirstMatch(where, whereArgs);
	}

	/**
	 * The value counts as unique when no row has column equal to typeId, leaving out the row being
	 * edited (editId, or -1 for a new row). On a clash the field shows unique_entry_exists and
	 * takes focus; otherwise its error is cleared.
	 */
	public boolean validateUnique(String table, String column, EditText editText, int typeId, long editId) {
		StringBuilder where = new StringBuilder();
		List<String> values = new ArrayList<String>();
		where.append(column);
		where.append("=?");
		values.add(String.valueOf(typeId));
		if (editId != -1L) {
			where.append(" AND NOT ");
			where.append("_id");
			where.append("=?");
			values.add(String.valueOf(editId));
		}
		// findIdWhereList returns 0 when no row matches, and that is read as no duplicate.
		if (findIdWhereList(table, where.toString(), values) == 0L) {
			editText.setError(null);
			return true;
		}
		editText.setError(context.getString(StringRes.unique_entry_exists));
		editText.requestFocus();
		return false;
	}

	protected long findIdWhereList(String table, String selection, List<String> selectionArgs) {
		return findIdWhere(table, selection, toStringArray(selectionArgs));
	}

	/**
	 * Returns the first matching _id with LIMIT 1, or 0 when nothing matches or the database is
	 * not open.
	 */
	protected long findIdWhere(String table, String selection, String[] selectionArgs) {
		Cursor cursor = queryDistinctWith(false, table, new String[] {
		        "_id"
		}, selection, selectionArgs, null, null, null, "1");
		return getFirstLong(cursor);
	}

	/**
	 * Empty or null text gives null; anything else is returned trimmed.
	 */
	protected String trimToNull(String value) {
		if (StringUtils.isEmpty(value)) {
			return null;
		}
		return value.trim();
	}

	/**
	 * Full name expression (first, middle and last name) of the given table, in the preferred name order.
	 */
	protected String buildFullNameLocal(String table) {
		return buildFullName(context, table);
	}

	/**
	 * Builds a SQL expression that joins the three name parts in the preferred order. With the
	 * last-name-first preference the order is LastName, MiddleName, FirstName; otherwise
	 * FirstName, MiddleName, LastName.
	 */
	protected static String buildFullName(Context context, String table) {
		boolean lastNameFirst = isLastNameFirst(context);
		String firstNameColumn = "LastName";
		String lastNameColumn = "FirstName";
		if (!lastNameFirst) {
			firstNameColumn = lastNameColumn;
			lastNameColumn = "LastName";
		}
		// In SQLite, ' ' || NULL is NULL, so IfNull turns a missing middle or last part into ''
		// instead of a stray space. Trim then drops the leading space left when the first part is
		// missing. Parts 'A', NULL, 'B' give 'A B'.
		String result = new String("Trim(IfNull(").concat(table).concat(".").concat(firstNameColumn).concat(",'')")
				.concat(" ").concat("||  IfNull(' ' || ").concat(table).concat(".").concat("MiddleName")
						.concat(", '')").concat(" ").concat("||  IfNull(' ' || ").concat(table).concat(".")
								.concat(lastNameColumn).concat(", ''))");
		return result;
	}

	protected String buildShortNameLocal(String table) {
		return buildShortName(context, table);
	}

	/**
	 * Like buildFullName without the middle name: the two parts are joined by one space and
	 * trimmed, so a missing part leaves no extra space.
	 */
	protected static String buildShortName(Context context, String table) {
		boolean lastNameFirst = isLastNameFirst(context);
		String firstNameColumn = "LastName";
		String lastNameColumn = "FirstName";
		if (!lastNameFirst) {
			firstNameColumn = lastNameColumn;
			lastNameColumn = "LastName";
		}
		// The separating space is always added; Trim removes it when either side is NULL. For
		// example, 'A' and NULL give 'A'.
		String result = "Trim(IfNull(".concat(table).concat(".").concat(firstNameColumn).concat(",'') || ' ' || ")
				.concat("IfNull(").concat(table).concat(".").concat(lastNameColumn).concat(",''))");
		return result;
	}

	/**
	 * INNER JOIN without an alias or extra column pairs; see buildJoin.
	 */
	protected static StringBuilder innerJoin(String table, String joinTable, String column, String joinColumn) {
		return innerJoinAs(table, joinTable, null, column, joinColumn);
	}

	protected static StringBuilder innerJoinAs(String table, String joinTable, String alias, String column,
			String joinColumn, String... columnPairs) {
		return buildJoin("   INNER JOIN ", table, joinTable, alias, column, joinColumn, columnPairs);
	}

	/**
	 * LEFT OUTER JOIN without an alias or extra column pairs; see buildJoin.
	 */
	protected static StringBuilder leftJoin(String table, String joinTable, String column, String joinColumn) {
		return leftJoinAs(table, joinTable, null, column, joinColumn);
	}

	protected static StringBuilder leftJoinAs(String table, String joinTable, String alias, String column,
			String joinColumn, String... columnPairs) {
		return buildJoin("   LEFT OUTER JOIN ", table, joinTable, alias, column, joinColumn, columnPairs);
	}

	/*
	 * columnPairs holds further (column, joinColumn) pairs that are added to the ON clause.
	 */
	private static StringBuilder buildJoin(String joinType, String table, String joinTable, String alias,
			String column, String joinColumn, String... columnPairs) {
		StringBuilder builder = new StringBuilder();
		builder.append(joinType);
		builder.append(joinTable);
		// With an alias, the ON clause refers to the alias instead of the table name.
		if (alias != null) {
			builder.append(" AS ");
			builder.append(alias);
			joinTable = alias;
		}
		builder.append(" ON ");
		builder.append(table);
		builder.append(".");
		builder.append(column);
		builder.append("=");
		builder.append(joinTable);
		builder.append(".");
		builder.append(joinColumn);
		// Walks columnPairs two at a time, so its length must be even, or the second read throws
		// ArrayIndexOutOfBoundsException. For example, leftJoinAs("A", "B", "b", "idB", "_id",
		// "x", "y") gives "   LEFT OUTER JOIN B AS b ON A.idB=b._id AND A.x=b.y".
		for (int i = 0; i < columnPairs.length; i += 2) {
			builder.append(" AND ");
			builder.append(table);
			builder.append(".");
			builder.append(columnPairs[i]);
			builder.append("=");
			builder.append(joinTable);
			builder.append(".");
			builder.append(columnPairs[i + 1]);
		}
		return builder;
	}

	/**
	 * Builds a strftime('%s', ...) expression that gives epoch seconds for the row's date. Month
	 * gets 1 added, and day and month are padded with substr('0' || v, -2, 2), so Year 2023, Month
	 * 4, Day 7 gives '2023-05-07'. A NULL Year becomes 1970, and a NULL Month or Day becomes 1.
	 */
	protected static StringBuilder dateToSeconds(String table) {
		return new StringBuilder().append(" strftime('%s', ifNull(").append(table).append(".").append("Year")
				.append(",1970)").append(" || '-' || substr('0' || ifNull(").append(table).append(".").append("Month")
				.append("+1, 1), -2, 2) ").append(" || '-' || substr('0' || ifNull(").append(table).append(".")
				.append("Day").append(",1), -2, 2) ").append(") ");
	}

	/**
	 * Returns the first value of the column with no ordering, or null when nothing matches or the
	 * database is not open.
	 */
	protected static String readString(SQLiteDatabase db, String table, String column, String where,
			String[] whereArgs) {
		return readStringOrdered(db, table, column, where, whereArgs, "");
	}

	/**
	 * Reads one column with LIMIT 1 and closes the cursor in finally. An empty orderBy leaves
	 * ORDER BY out.
	 */
	protected static String readStringOrdered(SQLiteDatabase db, String table, String column, String where,
			String[] whereArgs, String orderBy) {
		Cursor cursor = queryDistinct(db, false, table, new String[] { column }, where, whereArgs, null, null, orderBy,
				"1");
		try {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Turns the filter type into WHERE text that starts with " AND ", so it can be appended to an
	 * existing condition. Each case uses as many placeholders as buildOrderArgs returns for the
	 * same type, in the same order, so the two switches must change together. Types with no case
	 * here, such as 7, give "".
	 */
	public String buildDateCondition(String tableName, String suffix, AssignmentFilter filter) {
		StringBuilder where = new StringBuilder();
		switch (filter.type) {
		// Three placeholders, for Year, Month and Day, filled by buildYmArgs.
		case 0:
			where.append(" AND ");
			where.append(buildDateMatch(tableName, suffix));
			break;
		// Two placeholders: Year, then Month.
		case 1:
			where.append(" AND ");
			where.append(tableName);
			where.append(".");
			where.append("Year");
			where.append(suffix);
			where.append("=?");
			where.append(" AND ");
			where.append(tableName);
			where.append(".");
			where.append("Month");
			where.append(suffix);
			where.append("=?");
			break;
		// A range from two months before filter.start up to filter.start. buildOrderArgs builds
		// the same range with buildArgsWithOffset(-2, ...).
		case 2:
			where.append(buildMonthCondition(tableName, suffix, -2, filter.start));
			break;
		// Same as the case above, with a five-month offset.
		case 3:
			where.append(buildMonthCondition(tableName, suffix, -5, filter.start));
			break;
		// One placeholder: the year.
		case 4:
			where.append(" AND ");
			where.append(tableName);
			where.append(".");
			where.append("Year");
			where.append(suffix);
			where.append("=?");
			break;
		// Two year placeholders, the first paired with Month>=8 and the second with Month<8.
		// buildOrderArgs fills them with seasonYear and seasonYear+1.
		case 5:
			where.append(" AND ((");
			where.append(tableName);
			where.append(".");
			where.append("Year");
			where.append(suffix);
			where.append("=?");
			where.append(" AND ");
			where.append(tableName);
			where.append(".");
			where.append("Month");
			where.append(suffix);
			where.append(">=8");
			where.append("  ) OR (");
			where.append(tableName);
			where.append(".");
			where.append("Year");
			where.append(suffix);
			where.append("=?");
			where.append(" AND ");
			where.append(tableName);
			where.append(".");
			where.append("Month");
			where.append(suffix);
			where.append("<8");
			where.append("       ))");
			break;
		// Twelve placeholders, from an at-or-after and an at-or-before date comparison.
		// buildMonthArgs fills them with the start date and the date six days later.
		case 6:
			where.append(" AND ");
			where.append(dateBetween(tableName, suffix));
			break;
		// A one-month range that ends at filter.start.
		case 8:
			where.append(buildMonthCondition(tableName, suffix, -1, filter.start));
			break;
		// Three year placeholders: Month>=8 with the first, Month<8 with the second, and any month
		// with the third. buildOrderArgs passes seasonYear-1, seasonYear+1 and seasonYear, in that
		// order.
		case 9:
			where.append(" AND ((");
			where.append(tableName);
			where.append(".");
			where.append("Year");
			where.append(suffix);
			where.append("=?");
			where.append(" AND ");
			where.append(tableName);
			where.append(".");
			where.append("Month");
			where.append(suffix);
			where.append(">=8");
			where.append("  ) OR (");
			where.append(tableName);
			where.append(".");
			where.append("Year");
			where.append(suffix);
			where.append("=?");
			where.append(" AND ");
			where.append(tableName);
			where.append(".");
			where.append("Month");
			where.append(suffix);
			where.append("<8");
			where.append("  ) OR (");
			where.append(tableName);
			where.append(".");
			where.append("Year");
			where.append(suffix);
			where.append("=?");
			where.append("       ))");
			break;
		// Year-and-month comparison with three placeholders, filled by buildYmdPairArgs.
		case 10:
		case 11:
			where.append(" AND ");
			where.append(monthYearAfterOrEqual(tableName, suffix));
			break;
		// Each bound is added only when it is set, with six placeholders per bound. Both bounds
		// empty give "", which matches the empty array from buildOrderArgs.
		case 101:
		case 102:
			if (!filter.start.isEmpty()) {
				where.append(" AND ");
				where.append(afterOrEqualDateSuffixed(tableName, suffix));
			}
			if (!filter.end.isEmpty()) {
				where.append(" AND ");
				where.append(beforeOrEqualDateSuffixed(tableName, suffix));
			}
			break;
		default:
			break;
		}
		return where.toString();
	}

	/**
	 * Wraps date and type in an AssignmentFilter and builds the same text as buildDateCondition.
	 * getNameArgs gives the matching arguments.
	 */
	public String buildNameRange(String table, String suffix, DateValue date, int type) {
		AssignmentFilter filter = new AssignmentFilter(date, type);
		String result = buildDateCondition(table, suffix, filter);
		return result;
	}

	/**
	 * Exact date match on Year, Month and Day with the suffix, in parentheses and without a
	 * leading AND. buildYmArgs supplies year, month and day in that order.
	 */
	protected StringBuilder buildDateMatch(String table, String suffix) {
		StringBuilder where = new StringBuilder();
		where.append(" (");
		where.append(table);
		where.append(".");
		where.append("Year");
		where.append(suffix);
		where.append("=?");
		where.append(" AND ");
		where.append(table);
		where.append(".");
		where.append("Month");
		where.append(suffix);
		where.append("=?");
		where.append(" AND ");
		where.append(table);
		where.append(".");
		where.append("Day");
		where.append(suffix);
		where.append("=?");
		where.append(")");
		return where;
	}

	protected StringBuilder buildDateMatchDefault(String table) {
		return buildDateMatch(table, "");
	}

	/**
	 * Text value of the column for the row with that _id, or null when the row is missing.
	 */
	protected String readStringById(String tableName, String column, long id) {
		String where = "_id".concat("=?");
		String[] args = new String[] { String.valueOf(id) };
		return readStringWhere(tableName, column, where, args);
	}

	protected String readStringWhere(String tableName, String column, String where, String[] args) {
		return readStringWhereOrdered(tableName, column, where, args, "");
	}

	protected String readStringWhereOrdered(String tableName, String column, String where, String[] args,
			String orderBy) {
		return readStringOrdered(database, tableName, column, where, args, orderBy);
	}

	/**
	 * Shifts a copy of date by monthsBack (negative values go back) and builds the range from that
	 * month to the month of date. buildArgsWithOffset produces the matching arguments.
	 */
	public String buildMonthCondition(String tableName, String suffix, int monthsBack, DateValue date) {
		DateValue previous = date.copy();
		previous.addMonths(monthsBack);
		String where = buildDateRangeCondition(tableName, suffix, previous, date);
		return where;
	}

	/**
	 * The text takes one of two shapes depending on whether the range crosses a year boundary, and
	 * the argument count from buildRangeArgs changes with it: three in the same year, six
	 * otherwise. A null suffix is treated as "".
	 */
	private String buildDateRangeCondition(String tableName, String suffix, DateValue start, DateValue end) {
		if (suffix == null) {
			suffix = "";
		}
		StringBuilder where = new StringBuilder();
		// In the same year the text is Year=? AND Month>=? AND Month<=?, so arguments 2024, 2, 4
		// keep months 2 to 4 of 2024. Across years it is ((Year=? AND Month>=?) OR Year>?) AND
		// ((Year=? AND Month<=?) OR Year<?).
		if (start.year == end.year) {
			where.append(" AND ");
			where.append(tableName);
			where.append(".");
			where.append("Year");
			where.append(suffix);
			where.append("=?");
			where.append(" AND ");
			where.append(tableName);
			where.append(".");
			where.append("Month");
			where.append(suffix);
			where.append(">=?");
			where.append(" AND ");
			where.append(tableName);
			where.append(".");
			where.append("Month");
			where.append(suffix);
			where.append("<=?");
		} else {
			where.append(" AND ((");
			where.append(tableName);
			where.append(".");
			where.append("Year");
			where.append(suffix);
			where.append("=?");
			where.append(" AND ");
			where.append(tableName);
			where.append(".");
			where.append("Month");
			where.append(suffix);
			where.append(">=?");
			where.append(") OR ");
			where.append(tableName);
			where.append(".");
			where.append("Year");
			where.append(suffix);
			where.append(">?");
			where.append(")");
			where.append(" AND ((");
			where.append(tableName);
			where.append(".");
			where.append("Year");
			where.append(suffix);
			where.append("=?");
			where.append(" AND ");
			where.append(tableName);
			where.append(".");
			where.append("Month");
			where.append(suffix);
			where.append("<=?");
			where.append(") OR ");
			where.append(tableName);
			where.append(".");
			where.append("Year");
			where.append(suffix);
			where.append("<?");
			where.append(")");
		}
		return where.toString();
	}

	/**
	 * Returns "" for empty text. Otherwise each column name in the passed array is replaced, in
	 * place, by its table-qualified form, so the caller's array changes. The columns are then
	 * searched with buildLikeTerms.
	 */
	public String buildSearchClause(String tableName, String searchText, String... columns) {
		if (StringUtils.isEmpty(searchText)) {
			return "";
		}
		for (int i = 0; i < columns.length; i++) {
			columns[i] = tableName.concat(".").concat(columns[i]);
		}
		return buildLikeTerms(searchText, columns);
	}

	/**
	 * Single-column search, with the column qualified by the table.
	 */
	public String buildNameClause(String tableName, String searchText, String column) {
		return buildLikeTerms(searchText, tableName.concat(".").concat(column));
	}

	/**
	 * Builds " AND ( lower(c) GLOB 'p' Or ...)" for every column and pattern, or "" when the text
	 * is empty. Text shorter than three characters matches only at the start of a value. Longer
	 * text may match anywhere, and each space also allows other characters before the next word.
	 */
	public String buildLikeTerms(String searchText, String... columns) {
		StringBuilder where = new StringBuilder();
		if (!StringUtils.isEmpty(searchText)) {
			String normalized = normalizeSearchText(searchText);
			String likeValue;
			List<String> likeList = new ArrayList<String>();
			// The length is taken from the raw text, before trimming and before the character
			// classes lengthen it. For example, "jo" gives only j[oóòöôõ]*.
			if (searchText.length() < 3) {
				likeValue = normalized.concat("*");
			} else {
				// A trailing space in the raw text drops the final *, so the value must end with
				// the last typed word. Leaving out the accent classes, "ab " gives *ab.
				if (searchText.endsWith(" ")) {
					likeList.add("*".concat(normalized.replace(" ", " ".concat("*"))));
					likeValue = "*".concat(normalized.trim().replace(" ", " ".concat("*")));
				} else {
					// Otherwise the pattern gets * at both ends and every space becomes " *".
					// Leaving out the accent classes, "ab cd" gives *ab *cd*.
					likeValue = "*".concat(normalized.replace(" ", " ".concat("*"))).concat("*");
				}
			}
			likeList.add(likeValue);
			for (String column : columns) {
				for (String value : likeList) {
					where.append(" Or lower(");
					where.append(column);
					where.append(") GLOB '");
					where.append(value);
					where.append("'");
				}
			}
			// Removes the leading " Or" of the first term and wraps the rest in " AND (...)". With
			// no columns, nothing is added.
			if (where.length() > 0) {
				where.delete(0, 3);
				where.insert(0, " AND (").append(")");
			}
		}
		return where.toString();
	}

	/**
	 * A null table leaves the column unqualified: (null, "Name") gives "Name", and ("P", "Name")
	 * gives "P.Name".
	 */
	protected static String qualifyColumn(String table, String column) {
		if (table == null) {
			return column;
		}
		return table.concat(".").concat(column);
	}

	/**
	 * Read once in the constructor from preferences, so later preference changes do not reach an
	 * adapter that is already built.
	 */
	private boolean enableAutoLocalBackup = false;
	private boolean enableAutoOnlineBackup = false;

	/**
	 * Set by notifyChanged when there is no handler. close and closeHelper clear it and run
	 * autoBackupTask on the calling thread.
	 */
	private boolean backupPending = false;
	/**
	 * Set only when BackupHelper is enabled and the adapter is writable.
	 */
	private BackupHelper localBackup = null;
	/**
	 * Created only when automatic online backup is on.
	 */
	private DriveBackupManager onlineBackup;
	/**
	 * Set by openHelper and cleared by close. While it is null, reads give null cursors, and
	 * writes need it to be set.
	 */
	protected SQLiteDatabase database;

	/**
	 * Replaced on each openVersion, and closed and cleared by close and closeHelper.
	 */
	private DbHelper helper = null;
	protected final Context context;
	/**
	 * When true, getReadableDatabase is used and all backup setup is skipped.
	 */
	private boolean readOnly;

	/**
	 * checkDatabase calls this once on a fresh adapter and ignores the result.
	 */
	public abstract boolean openDatabase();

	public abstract boolean isDatabaseOpen();

	public abstract void setSecurityEnabled(boolean enable);

	public abstract boolean isSecurityEnabled();

	/**
	 * Called by addShortcut and removeShortcut when the dynamic and manifest shortcuts together
	 * reach the per-activity maximum.
	 */
	public abstract void trimShortcuts();

	/**
	 * Runs a pending automatic backup before anything is closed, then closes the helper and the
	 * database and clears both fields. After that, the adapter needs openVersion again.
	 */
	public void close() {
		if (backupPending) {
			backupPending = false;
			autoBackupTask.run();
		}
		if (helper != null) {
			helper.close();
			helper = null;
		}
		if (database != null) {
			database.close();
			database = null;
		}
	}

	/**
	 * When one side is null, the other array itself is returned, and both null give null.
	 * Otherwise a new array holds args1 and then args2: {a} and {b, c} give {a, b, c}.
	 */
	public static String[] concatStringArrays(String[] args1, String[] args2) {
		if (args2 == null) {
			return args1;
		} else if (args1 == null) {
			return args2;
		} else {
			String[] whereArgs = new String[(args1.length + args2.length)];
			int index = 0;
			for (String arg : args1) {
				whereArgs[index++] = arg;
			}
			for (String arg : args2) {
				whereArgs[index++] = arg;
			}
			return whereArgs;
		}
	}

	/**
	 * Drops the first four characters when the text has at least five. For example, " AND x=?"
	 * becomes " x=?". Shorter text is left as it is.
	 */
	protected StringBuilder removeFirstPrefix(StringBuilder builder) {
		if ((builder != null) && (builder.length() >= 5)) {
			builder.delete(0, 4);
		}
		return builder;
	}

	/**
	 * String version of removeFirstPrefix: the first four characters are cut when the length is
	 * five or more.
	 */
	protected String stripPrefix(String value) {
		if ((value != null) && (value.length() >= 5)) {
			return value.substring(4);
		}
		return value;
	}

	/**
	 * Opens and closes an adapter obtained from the application, which creates or upgrades the
	 * database file as a side effect. A SQLException is logged, and the adapter is closed in
	 * finally.
	 */
	public static void checkDatabase(Context context) {
		DbAdapter library = null;
		try {
			library = ((AppPreferenceHost) context.getApplicationContext()).getDbAdapter(context, false);
			library.openDatabase();
		} catch (SQLException e) {
			ErrorReporter.logError(e, context);
		} finally {
			if (library != null) {
				library.close();
			}
		}
	}

	/**
	 * Both tables hold a Password and a Salt. setSecurityPassword and setDataResetPassword keep at
	 * most one row in each by clearing before they insert.
	 */
	public static void createSecurityTables(SQLiteDatabase db) {
		db.execSQL("create table security(Password text not null, Salt text not null)");
		db.execSQL("create table datareset(Password text not null, Salt text not null)");
	}

	/**
	 * Lists every sqlite_master entry of type 'table' and deletes all rows from each. isFirst is
	 * true only when the list has at least one entry. Each table that held rows triggers
	 * notifyChanged.
	 */
	public void clearAllTables() {
		Cursor cursor = null;
		try {
			cursor = queryByColumn("sqlite_master", new String[] { "name" }, "type", "table", "", "");
			if (cursor != null && cursor.isFirst()) {
				do {
					clearTable(cursor.getString(0));
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public void clearSecurity() {
		clearTable("security");
	}

	public void clearDataReset() {
		clearTable("datareset");
	}

	/**
	 * Clears the table before inserting, so the new pair is the only row. Both steps call
	 * notifyChanged when they change rows.
	 */
	public void setDataResetPassword(String password, String salt) {
		clearDataReset();
		ContentValues values = new ContentValues();
		values.put("Password", password);
		values.put("Salt", salt);
		insertValues("datareset", values);
	}

	public void setSecurityPassword(String password, String salt) {
		clearSecurity();
		ContentValues values = new ContentValues();
		values.put("Password", password);
		values.put("Salt", salt);
		insertValues("security", values);
	}

	/**
	 * Cursor on the stored pair, moved to its first row. The empty strings leave out WHERE, ORDER
	 * BY and LIMIT.
	 */
	public Cursor getSecurity() {
		return queryFirstRow("security", new String[] { "Password", "Salt" }, "", new String[0], "", "");
	}

	public Cursor getDataReset() {
		return queryFirstRow("datareset", new String[] { "Password", "Salt" }, "", new String[0], "", "");
	}

	/**
	 * All table rows as _id, Name, Caption and idGroup 2, with no fixed entries, ordered by Name.
	 */
	public Cursor getAllRows(String table) {
		return queryAll(table, "", "");
	}

	/**
	 * extraColumns and extraUnionColumns are appended as given; see buildSelectSql.
	 */
	public Cursor queryAll(String table, String extraColumns, String extraUnionColumns) {
		return querySelectDefault(table, false, false, false, false, StringRes.item_all, extraColumns,
				extraUnionColumns);
	}

	public Cursor queryGroupsWithNone(String table) {
		return queryGroups(table, true);
	}

	public Cursor queryGroups(String table, boolean withNone) {
		return queryGroupsWith(table, withNone, "", "");
	}

	/**
	 * Table rows plus the others entry, and the none entry too when withNone is set.
	 */
	public Cursor queryGroupsWith(String table, boolean withNone, String extraColumns, String extraUnionColumns) {
		return querySelectDefault(table, false, true, withNone, false, StringRes.item_all, extraColumns,
				extraUnionColumns);
	}

	private static long getFirstLong(Cursor cursor) {
		return readFirstLong(cursor, 0L);
	}

	/**
	 * Long version of readFirstInt: column 0 of the first row, or defaultValue when there is none,
	 * with the cursor closed in finally.
	 */
	private static long readFirstLong(Cursor cursor, long defaultValue) {
		try {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return defaultValue;
	}

	/**
	 * Strictly-before comparison on Year, Month and Day without a suffix. It needs the six values
	 * from buildYmdArgs.
	 */
	protected static StringBuilder beforeDate(String table) {
		return beforeDateSuffixed(table, "");
	}

	protected static StringBuilder beforeDateSuffixed(String table, String suffix) {
		StringBuilder dateCutOff = buildDateCompare(table, suffix, "<", false);
		return dateCutOff;
	}

	/**
	 * Strictly-after comparison on the unsuffixed date columns, with the same six arguments.
	 */
	protected static StringBuilder afterDate(String table) {
		return afterDateSuffixed(table, "");
	}

	protected static StringBuilder afterDateSuffixed(String table, String suffix) {
		StringBuilder dateCutOff = buildDateCompare(table, suffix, ">", false);
		return dateCutOff;
	}

	protected static StringBuilder beforeOrEqualDate(String table) {
		return beforeOrEqualDateSuffixed(table, "");
	}

	protected static StringBuilder beforeOrEqualDateSuffixed(String table, String suffix) {
		StringBuilder dateCutOff = buildDateCompare(table, suffix, "<", true);
		return dateCutOff;
	}

	protected static StringBuilder afterOrEqualDate(String table) {
		return afterOrEqualDateSuffixed(table, "");
	}

	/**
	 * Inclusive range between two dates with twelve placeholders: the first six for the start
	 * date, the next six for the end date, as buildMonthArgs returns them.
	 */
	private String dateBetween(String tableName, String suffix) {
		return afterOrEqualDateSuffixed(tableName, suffix)
				.append(" AND ")
				.append(beforeOrEqualDateSuffixed(tableName, suffix)).toString();
	}

	/**
	 * Arguments for an inclusive seven-day window: the six values of date, then the six values of
	 * the date six days later.
	 */
	private String[] buildMonthArgs(DateValue date) {
		DateValue next = date.copy();
		next.addDays(6);
		return concatStringArrays(buildYmdArgs(date), buildYmdArgs(next));
	}

	/**
	 * Shifts a copy of date by monthOffset and returns the arguments for buildDateRangeCondition
	 * over that range, so monthOffset must equal the monthsBack used for the text.
	 */
	public String[] buildArgsWithOffset(int monthOffset, DateValue date) {
		DateValue previous = date.copy();
		previous.addMonths(monthOffset);
		String[] args1 = buildRangeArgs(previous, date);
		return args1;
	}

	/**
	 * Three values when both ends are in the same year: year, start month, end month. Otherwise
	 * six, in the order the cross-year text uses: start year, start month, start year, end year,
	 * end month, end year, for example 2023, 11, 2023, 2024, 1, 2024.
	 */
	private String[] buildRangeArgs(DateValue start, DateValue end) {
		int startYear = start.year;
		if (startYear == end.year) {
			String[] args = new String[] { AppHelper.integerToString(startYear), AppHelper.integerToString(start.month),
					AppHelper.integerToString(end.month), };
			return args;
		}
		String[] args = new String[] { AppHelper.integerToString(startYear), AppHelper.integerToString(start.month),
				AppHelper.integerToString(start.year), AppHelper.integerToString(end.year),
				AppHelper.integerToString(end.month), AppHelper.integerToString(end.year) };
		return args;
	}

	/**
	 * combineArgs without a group filter: the date arguments, with nulls dropped.
	 */
	protected String[] buildArgsOnly(String table, String... dateArgs) {
		return combineArgs(table, null, dateArgs);
	}

	/**
	 * Group filter arguments come first, then the extra values in order without nulls, so the
	 * WHERE text must put the group condition before the others.
	 */
	protected String[] combineArgs(String table, AppHelper.GroupFilter filter, String... extra) {
		List<String> values = new ArrayList<String>();
		if (filter != null) {
			filter.addArgs(values);
		}
		for (String arg : extra) {
			if (arg != null) {
				values.add(arg);
			}
		}
		String[] args = toStringArray(values);
		return args;
	}

	/**
	 * Argument array for the text that buildDateCondition makes for the same filter type; the two
	 * switches must stay in step. A type with no case gives null, which matches the empty text.
	 */
	public String[] buildOrderArgs(AssignmentFilter filter) {
		String[] args = null;
		switch (filter.type) {
		case 0:
			args = buildYmArgs(filter.start);
			break;
		case 1:
			args = new String[] { AppHelper.integerToString(filter.start.year),
					AppHelper.integerToString(filter.start.month) };
			break;
		case 2:
			args = buildArgsWithOffset(-2, filter.start);
			break;
		case 3:
			args = buildArgsWithOffset(-5, filter.start);
			break;
		case 4:
			args = new String[] { AppHelper.integerToString(filter.start.year) };
			break;
		// seasonYear comes from the start date and fills the Month>=8 and Month<8 placeholders, in
		// that order.
		case 5: {
			int seasonYear = filter.start.getSeasonYear();
			args = new String[] { AppHelper.integerToString(seasonYear), AppHelper.integerToString(seasonYear + 1) };
			break;
		}
		case 6:
			args = buildMonthArgs(filter.start);
			break;
		case 8:
			args = buildArgsWithOffset(-1, filter.start);
			break;
		// Order matters: the first placeholder takes the year before, the second the year after,
		// and the third seasonYear itself.
		case 9: {
			int seasonYear = filter.start.getSeasonYear();
			args = new String[] { AppHelper.integerToString(seasonYear - 1), AppHelper.integerToString(seasonYear + 1),
					AppHelper.integerToString(seasonYear) };
			break;
		}
		case 10:
		case 11:
			args = buildYmdPairArgs(filter.start);
			break;
		// Six values for each bound that is set, start before end, matching the clause order in
		// buildDateCondition.
		case 101:
		case 102: {
			List<String> args1 = new ArrayList<String>();
			if (!filter.start.isEmpty()) {
				addAllStrings(args1, buildYmdArgs(filter.start));
			}
			if (!filter.end.isEmpty()) {
				addAllStrings(args1, buildYmdArgs(filter.end));
			}
			args = toStringArray(args1);
			break;
		}
		}
		return args;
	}

	/**
	 * Date filter text without a column suffix.
	 */
	public String getNameByFilter(String table, AssignmentFilter filter) {
		return buildDateCondition(table, "", filter);
	}

	public String getNameByRule(String table, DateValue date, int type) {
		return buildNameRange(table, "", date, type);
	}

	/**
	 * Arguments for getNameByRule with the same date and type.
	 */
	public String[] getNameArgs(DateValue date, int type) {
		return buildOrderArgs(new AssignmentFilter(date, type));
	}

	/**
	 * Selects the first _id that matches selection, ordered by the Disabled column ascending, so
	 * the table must have that column. Returns 0 when no row matches.
	 */
	protected long readLongOrdered(String table, StringBuilder selection, List<String> args) {
		String sql = "Select _id From " + table + " Where " + selection + " Order By Disabled Limit 1";
		return readLongFromList(sql, args);
	}

	protected long readLongFromList(String sql, List<String> args) {
		return readLongFirst(sql, toStringArray(args));
	}

	protected long readLongFirst(String sql, String[] args) {
		return getFirstLong(rawQueryArgs(sql, args));
	}

	protected long readLongListDefault(String table, String column, String where, List<String> values,
			long defaultValue) {
		return readLongWhereDefault(table, column, where, toStringArray(values), defaultValue);
	}

	protected long readLongList(String table, String column, String where, List<String> values) {
		return readLongListDefault(table, column, where, values, 0L);
	}

	protected long readLongByIdDefault(String table, String column, long id, long defaultValue) {
		String where = "_id".concat("=?");
		String[] whereArgs = new String[] { String.valueOf(id) };
		return readLongWhereDefault(table, column, where, whereArgs, defaultValue);
	}

	protected long readLongById(String table, String column, long id) {
		return readLongByIdDefault(table, column, id, 0L);
	}

	protected long readLongWhere(String table, String column, String where, String[] args) {
		return readLongWhereDefault(table, column, where, args, 0L);
	}

	/**
	 * Column 0 of the first matching row, with LIMIT 1 and no ordering, or defaultValue.
	 */
	protected long readLongWhereDefault(String table, String column, String where, String[] whereArgs,
			long defaultValue) {
		Cursor cursor = queryDistinctWith(false, table, new String[] { column }, where, whereArgs, null, null, null,
				"1");
		return readFirstLong(cursor, defaultValue);
	}

	protected Cursor getCursorSorted(String tableName, int allCaptionRes, int noneRes, int othersRes) {
		return getCursorSortedPaged(tableName, true, allCaptionRes, noneRes, othersRes, "", "");
	}

	protected Cursor getCursorSortedWith(String tableName, int allCaptionRes, int noneRes, int othersRes,
			String extraColumns, String extraUnionColumns) {
		return getCursorSortedPaged(tableName, true, allCaptionRes, noneRes, othersRes, extraColumns,
				extraUnionColumns);
	}

	/**
	 * Table rows plus the others entry, and the none entry when withNone is set, so the fixed
	 * entries keep their place around the real rows.
	 */
	protected Cursor getCursorSortedPaged(String tableName, boolean withNone, int allCaptionRes, int noneRes,
			int othersRes, String extraColumns, String extraUnionColumns) {
		String sql = buildSelectSql(tableName, false, true, withNone, false, allCaptionRes, noneRes, othersRes,
				extraColumns, extraUnionColumns);
		// Sorting by idGroup puts all (0) first, then none (1), table rows (2), others (3) and add
		// (4) last; Name sorts within each group.
		String query = sql.concat(" ORDER BY ").concat("idGroup")
				.concat(",").concat("Name");

		return rawQueryArgs(query, new String[0]);
	}

	/**
	 * Table rows only, because every fixed entry is switched off here.
	 */
	protected Cursor querySelect(String tableName, int allCaptionRes, int noneRes) {
		return querySelectWith(tableName, allCaptionRes, noneRes, noneRes, "", "");
	}

	protected Cursor querySelectWith(String tableName, int allCaptionRes, int noneRes, int othersRes,
			String extraColumns, String extraUnionColumns) {
		return rawQueryArgs(buildSelectSql(tableName, false, false, false, false, allCaptionRes, noneRes, othersRes,
				extraColumns, extraUnionColumns).concat(" ORDER BY ").concat("idGroup").concat(",").concat("Name"),
				new String[0]);
	}

	/**
	 * Uses the default none and others captions.
	 */
	private Cursor querySelectDefault(String tableName, boolean withAll, boolean withOthers, boolean withNone,
			boolean withAdd, int allCaptionRes, String extraColumns, String extraUnionColumns) {
		return querySelectSorted(tableName, withAll, withOthers, withNone, withAdd, allCaptionRes,
				StringRes.item_none, StringRes.item_others, extraColumns, extraUnionColumns);
	}

	protected Cursor querySelectSorted(String tableName, boolean withAll, boolean withOthers, boolean withNone,
			boolean withAdd, int allCaptionRes, int noneRes, int othersRes, String extraColumns,
			String extraUnionColumns) {
		return rawQueryArgs(buildSelectSql(tableName, withAll, withOthers, withNone, withAdd, allCaptionRes, noneRes,
				othersRes, extraColumns, extraUnionColumns).concat(" ORDER BY ").concat("idGroup").concat(",")
				.concat("Name"), new String[0]);
	}

	/*
	 * Selects the rows of the table (group 2) together with the optional fixed entries: all (-2, group 0),
	 * none (0, group 1), others (-2, group 3) and add (-3, group 4).
	 */
	protected String buildSelectSql(String tableName, boolean withAll, boolean withOthers, boolean withNone,
			boolean withAdd, int allCaptionRes, int noneRes, int othersRes, String extraColumns,
			String extraUnionColumns) {
		// Every part must give the same number of columns for UNION ALL: four fixed ones, plus
		// extraColumns for the table and extraUnionColumns for each fixed row.
		StringBuilder builder = new StringBuilder("SELECT ");
		builder.append("_id");
		builder.append(",");
		builder.append("Name");
		builder.append(",");
		builder.append("Name");
		builder.append(" AS ");
		builder.append("Caption");
		builder.append(",");
		builder.append(" 2 AS ");
		builder.append("idGroup");
		// extraColumns is pasted after idGroup, so when it is not empty it must start with a
		// comma, and so must extraUnionColumns.
		builder.append(extraColumns);
		builder.append(" FROM ");
		builder.append(tableName);
		// The all row takes its Name from item_all and its Caption from allCaptionRes, with -2 as
		// _id and 0 as group.
		if (withAll) {
			builder.append(" UNION ALL SELECT ");
			builder.append(-2);
			builder.append(", ");
			builder.append(" '");
			builder.append(context.getString(StringRes.item_all));
			builder.append("',");
			builder.append(" '");
			builder.append(context.getString(allCaptionRes));
			builder.append("',");
			builder.append(" 0 ");
			builder.append(extraUnionColumns);
		}
		if (withNone) {
			builder.append(" UNION ALL SELECT ");
			builder.append("0, ");
			builder.append(" '");
			builder.append(context.getString(noneRes));
			builder.append("',");
			builder.append(" '");
			builder.append(context.getString(noneRes));
			builder.append("',");
			builder.append(" 1 ");
			builder.append(extraUnionColumns);
		}
		if (withOthers) {
			builder.append(" UNION ALL SELECT ");
			builder.append(-2);
			builder.append(", ");
			builder.append(" '");
			builder.append(context.getString(othersRes));
			builder.append("',");
			builder.append(" '");
			builder.append(context.getString(othersRes));
			builder.append("',");
			builder.append(" 3 ");
			builder.append(extraUnionColumns);
		}
		if (withAdd) {
			builder.append(" UNION ALL SELECT ");
			builder.append(-3);
			builder.append(", ");
			builder.append(" '");
			int addRes = StringRes.item_add;
			builder.append(context.getString(addRes));
			builder.append("',");
			builder.append(" '");
			builder.append(context.getString(addRes));
			builder.append("',");
			builder.append(" 4 ");
			builder.append(extraUnionColumns);
		}
		return builder.toString();
	}

	/**
	 * Runs SQL without arguments; returns null when the database is not open.
	 */
	public Cursor rawQuery(String sql) {
		return rawQueryArgs(sql, null);
	}

	public Cursor rawQueryArgs(String sql, String[] selectionArgs) {
		return rawQueryIfOpen(database, sql, selectionArgs);
	}

	public Cursor rawQueryList(String sql, List<String> selectionArgs) {
		return rawQueryArgs(sql, toStringArray(selectionArgs));
	}

	/**
	 * A null list gives a null array, which the SQLite calls treat as having no arguments.
	 */
	protected static String[] toStringArray(List<String> list) {
		return list == null ? null : list.toArray(new String[0]);
	}

	public void addAllList(List<String> values, List<String> args) {
		if (args != null) {
			values.addAll(args);
		}
	}

	public void addAllStrings(List<String> values, String... args) {
		if (args != null) {
			for (String arg : args) {
				values.add(arg);
			}
		}
	}

	/**
	 * Adds args twice in a row, so {a, b} becomes a, b, a, b, for WHERE text that repeats the same
	 * placeholders.
	 */
	public void addTwice(List<String> values, String... args) {
		if (args != null) {
			for (String arg : args) {
				values.add(arg);
			}
			for (String arg : args) {
				values.add(arg);
			}
		}
	}

	/**
	 * Appends the list to itself. It reads the size once, so the loop ends: [a, b] becomes [a, b,
	 * a, b].
	 */
	public void duplicateList(List<String> values) {
		int size = values.size();
		for (int i = 0; i < size; i++) {
			values.add(values.get(i));
		}
	}

	/**
	 * Like validateUnique, but compares Year, Month and Day with the given suffix against the date
	 * in the field. editId -1 means no row is left out.
	 */
	public boolean validateUniqueDate(String table, EditTextDate editText, String suffix, long editId) {
		StringBuilder where = buildDateMatch(table, suffix);
		List<String> values = new ArrayList<String>();
		addAllStrings(values, buildYmArgs(CommonUtils.toDateValue(editText.getValidDate())));
		if (editId != -1L) {
			where.append(" AND NOT ");
			where.append("_id");
			where.append("=?");
			values.add(String.valueOf(editId));
		}
		if (findIdWhereList(table, where.toString(), values) == 0L) {
			editText.setError(null);
			return true;
		}
		editText.setError(context.getString(StringRes.unique_entry_exists));
		editText.requestFocus();
		return false;
	}

	/**
	 * Also true when the database is not open, because countRows then falls back to 0.
	 */
	public boolean isTableEmpty(String table) {
		return countRows("SELECT Count(*) FROM " + table, null) == 0;
	}

	/**
	 * Any exception is logged and gives false. notifyChanged runs after every statement that does
	 * not throw, even one that changed no rows.
	 */
	protected boolean execute(String sql, Object[] bindArgs) {
		try {
			if (bindArgs == null) {
				database.execSQL(sql);
			} else {
				database.execSQL(sql, bindArgs);
			}
			notifyChanged();
			return true;
		} catch (Exception e) {
			ErrorReporter.log(e);
			return false;
		}
	}

	/**
	 * Dynamic shortcuts exist from API 25 on, so older systems do nothing. The shortcut id is the
	 * row id as text; once it is removed, trimShortcuts runs if the total equals the per-activity
	 * maximum.
	 */
	protected void removeShortcut(long id) {
		try {
			if (Build.VERSION.SDK_INT >= 25) {
				ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
				shortcutManager.removeDynamicShortcuts(Arrays.asList(new String[] { String.valueOf(id) }));
				if (shortcutManager.getDynamicShortcuts().size() + shortcutManager.getManifestShortcuts().size()
						== shortcutManager.getMaxShortcutCountPerActivity()) {
					trimShortcuts();
				}
			}
		} catch (Exception e) {
			ErrorReporter.logError(e, context);
		}
	}

	/**
	 * Adds the shortcut only while the dynamic and manifest count is below the maximum. At the
	 * limit, trimShortcuts is called instead and this shortcut is not added.
	 */
	protected void addShortcut(ShortcutInfo info) {
		if (info != null) {
			try {
				ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
				if (shortcutManager.getDynamicShortcuts().size() + shortcutManager.getManifestShortcuts().size()
						< shortcutManager.getMaxShortcutCountPerActivity()) {
					shortcutManager.addDynamicShortcuts(Arrays.asList(new ShortcutInfo[] { info }));
				} else {
					trimShortcuts();
				}
			} catch (Exception e) {
				ErrorReporter.logError(e, context);
			}
		}
	}

	/*
	 * True when the permission to read contacts is missing and some rows of the table are linked to a contact.
	 */
	protected boolean needsContactsPermission(Context context, SQLiteDatabase db, String table) {
		// The table is only queried when READ_CONTACTS is missing. With the permission granted,
		// the result is false without touching the database.
		if (!AppHelper.hasPermission(context, "android.permission.READ_CONTACTS")) {
			Cursor cursor = null;
			try {
				StringBuilder where = new StringBuilder().append(" Not ").append("IdContact").append(" Is null ");
				cursor = db.query(table, new String[] { "_id" }, where.toString(), null, null, null, null, "1");
				if (cursor != null && cursor.moveToFirst()) {
					return true;
				}
			} catch (Exception e) {
				ErrorReporter.logError(e, context);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return false;
	}

	/*
	 * Links the rows that have no contact yet to a contact found by their email or mobile phone.
	 */
	protected boolean linkContacts(Context context, SQLiteDatabase db, String table) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
			boolean hasEmail = false;
			boolean hasPhoneMobile = false;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						String column = cursor.getString(1);
						if ("Email".equals(column)) {
							hasEmail = true;
						} else if ("PhoneMobile".equals(column)) {
							hasPhoneMobile = true;
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
				cursor = null;
			}
			// Without either column there is nothing to match contacts on, and false is returned.
			if (hasEmail || hasPhoneMobile) {
				StringBuilder where = new StringBuilder().append("IdContact").append(" Is null ");
				ColumnList columns = new ColumnList(table);
				columns.add("_id");
				if (hasEmail) {
					columns.add("Email");
				}
				if (hasPhoneMobile) {
					columns.add("PhoneMobile");
				}
				cursor = db.query(table, columns.toArray(), where.toString(), null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int idIndex = cursor.getColumnIndex("_id");
					// -1 marks a column the table lacks, and null is passed in its place.
					int emailIndex = hasEmail ? cursor.getColumnIndex("Email") : -1;
					int phoneIndex = hasPhoneMobile ? cursor.getColumnIndex("PhoneMobile") : -1;
					do {
						String contactUri = ImportPreferenceBase.getContactUri(context,
								emailIndex != -1 ? cursor.getString(emailIndex) : null,
								phoneIndex != -1 ? cursor.getString(phoneIndex) : null);
						ContentValues values = new ContentValues();
						// A row with no match gets IdContact NULL again. Writes go through the
						// static updateById, so no automatic backup follows.
						if (contactUri == null) {
							values.putNull("IdContact");
						} else {
							values.put("IdContact", contactUri);
						}
						updateById(db, table, values, cursor.getLong(idIndex));
					} while (cursor.moveToNext());
					// True once at least one unlinked row was processed, whether or not a contact
					// was found for it.
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			ErrorReporter.logError(e, context);
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/*
	 * Refreshes the thumbnail of every row linked to a contact.
	 */
	protected boolean updateContactThumbnails(Context context, SQLiteDatabase db, String table) {
		if (AppHelper.hasPermission(context, "android.permission.READ_CONTACTS")) {
			// Links rows first, so rows that just gained an IdContact are refreshed in the same
			// pass.
			linkContacts(context, db, table);
			Cursor cursor = null;
			try {
				StringBuilder where = new StringBuilder().append(" Not ").append("IdContact").append(" Is null ");
				ColumnList columns = new ColumnList(table);
				columns.add("_id");
				columns.add("IdContact");
				cursor = db.query(table, columns.toArray(), where.toString(), null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int idIndex = cursor.getColumnIndex("_id");
					int contactIndex = cursor.getColumnIndex("IdContact");
					do {
						ContentValues values = new ContentValues();
						// A stored IdContact that gives no Uri or no thumbnail sets thumbnailUri
						// to NULL.
						Uri uri = ButtonContact.queryThumbnailUri(context,
								AppHelper.parseUriOrNull(cursor.getString(contactIndex)));
						if (uri == null) {
							values.put("thumbnailUri", (String) null);
						} else {
							values.put("thumbnailUri", uri.toString());
						}
						updateById(db, table, values, cursor.getLong(idIndex));
					} while (cursor.moveToNext());
					return true;
				}
				return false;
			} catch (Exception e) {
				ErrorReporter.logError(e, context);
				return false;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return false;
	}

	/**
	 * Builds the filter list in a fixed order: all (-2), then none (0) when asked, the extra
	 * items, every table row sorted by Name with the third argument true only for the first row,
	 * and add (-3) last.
	 */
	public List<AppHelper.GroupFilter> getGroupList(String table, boolean withNone, int noneRes,
			AppHelper.GroupFilter... extraItems) {
		List<AppHelper.GroupFilter> list = new ArrayList<AppHelper.GroupFilter>();
		list.add(new AppHelper.GroupFilter(-2L, context.getString(StringRes.item_all)));
		if (withNone) {
			list.add(new AppHelper.GroupFilter(0L, context.getString(noneRes)));
		}
		if (extraItems.length > 0) {
			for (AppHelper.GroupFilter item : extraItems) {
				list.add(item);
			}
		}
		Cursor cursor = null;
		try {
			// The empty selection, null arguments and empty limit leave WHERE and LIMIT out.
			cursor = queryFirstRow(table, new String[] { "_id", "Name" }, "", null, "Name", "");
			if (cursor != null && cursor.moveToFirst()) {
				int idIndex = cursor.getColumnIndex("_id");
				int nameIndex = cursor.getColumnIndex("Name");
				boolean first = true;
				while (true) {
					list.add(new AppHelper.GroupFilter(cursor.getLong(idIndex), cursor.getString(nameIndex), first));
					if (!cursor.moveToNext()) {
						break;
					}
					first = false;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		list.add(new AppHelper.GroupFilter(-3L, context.getString(StringRes.item_add), true));
		return list;
	}

	public List<AppHelper.GroupFilter> getGroupListDefault(String table, boolean withNone,
			AppHelper.GroupFilter... extraItems) {
		return getGroupList(table, withNone, StringRes.item_none, extraItems);
	}

	/**
	 * Three-level comparison on Year, Month and Day. ">" inclusive with 2023, 5, 10 gives (Y>2023
	 * Or (Y=2023 And M>5) Or (Y=2023 And M=5 And D>=10)). Only the day test becomes inclusive, and
	 * the six values must follow the order of buildYmdArgs.
	 */
	private static StringBuilder buildDateCompare(String tableName, String suffix, String op, boolean inclusive) {
		String yearColumn = tableName.concat(".").concat("Year").concat(suffix);
		String monthColumn = tableName.concat(".").concat("Month").concat(suffix);
		String dayColumn = tableName.concat(".").concat("Day").concat(suffix);
		StringBuilder where = new StringBuilder();
		where.append(" (");
		where.append(yearColumn);
		where.append(op);
		where.append("?");
		where.append(" Or (");
		where.append(yearColumn);
		where.append("=?");
		where.append(" And ");
		where.append(monthColumn);
		where.append(op);
		where.append("?)");
		where.append(" Or (");
		where.append(yearColumn);
		where.append("=?");
		where.append(" And ");
		where.append(monthColumn);
		where.append("=?");
		where.append(" And ");
		where.append(dayColumn);
		where.append(op);
		where.append(inclusive ? "=" : "");
		where.append("?)");
		where.append(")");
		return where;
	}

	/**
	 * Year and month at or after the given ones, with three placeholders filled by
	 * buildYmdPairArgs.
	 */
	protected static StringBuilder monthYearAfterOrEqual(String tableName, String suffix) {
		return monthYearCompare(tableName, suffix, ">", true);
	}

	/**
	 * Two-level version of buildDateCompare; inclusive only affects the month test.
	 */
	private static StringBuilder monthYearCompare(String tableName, String suffix, String op, boolean inclusive) {
		String yearColumn = tableName.concat(".").concat("Year").concat(suffix);
		String monthColumn = tableName.concat(".").concat("Month").concat(suffix);
		StringBuilder where = new StringBuilder();
		where.append(" (");
		where.append(yearColumn);
		where.append(op);
		where.append("?");
		where.append(" Or (");
		where.append(yearColumn);
		where.append("=?");
		where.append(" And ");
		where.append(monthColumn);
		where.append(op);
		where.append(inclusive ? "=" : "");
		where.append("?)");
		where.append(")");
		return where;
	}

	protected static StringBuilder afterOrEqualDateSuffixed(String table, String suffix) {
		StringBuilder dateCutOff = buildDateCompare(table, suffix, ">", true);
		return dateCutOff;
	}

	/**
	 * Six values in placeholder order for buildDateCompare: year, year, month, year, month, day.
	 */
	protected static String[] buildYmdArgs(DateValue date) {
		return new String[] {
				String.valueOf(date.year), String.valueOf(date.year), String.valueOf(date.month),
						String.valueOf(date.year), String.valueOf(date.month), String.valueOf(date.day) };
	}

	/**
	 * Year, month and day for the three placeholders of buildDateMatch.
	 */
	protected static String[] buildYmArgs(DateValue date) {
		return new String[] { String.valueOf(date.year), String.valueOf(date.month), String.valueOf(date.day) };
	}

	/**
	 * Year, year and month for the three placeholders of monthYearCompare.
	 */
	protected static String[] buildYmdPairArgs(DateValue date) {
		return new String[] { String.valueOf(date.year), String.valueOf(date.year), String.valueOf(date.month) };
	}

	/**
	 * Array version of duplicateList: {a, b} gives {a, b, a, b}.
	 */
	protected String[] doubleArray(String[] args) {
		int size = args.length;
		String[] duplicated = new String[size * 2];
		for (int index = 0; index < size; index++) {
			duplicated[index] = args[index];
			duplicated[index + size] = args[index];
		}
		return duplicated;
	}

	/**
	 * New list with the same elements; null gives an empty list.
	 */
	public List<String> copyList(List<String> values) {
		List<String> result = new ArrayList<String>();
		if (values != null) {
			for (String value : values) {
				result.add(value);
			}
		}
		return result;
	}

	/**
	 * Unlike buildLikeTerms, no * is added, so the whole name must match the text, with accents
	 * and case ignored.
	 */
	protected StringBuilder buildLikeClause(String table, String text, boolean lastNameFirst) {
		String name = lastNameFirst ? buildFullNameLocal(table) : buildShortNameLocal(table);
		StringBuilder where = new StringBuilder();
		where.append(" AND lower(").append(name);
		text = normalizeSearchText(text);
		where.append(") GLOB '").append(text).append("' ");
		return where;
	}

	/**
	 * First _id whose Name equals name, or 0 when there is none or name is null.
	 */
	public Long findIdByName(String table, String name) {
		return readLongWhereName(table, "Name", name);
	}

	protected long readLongWhereName(String table, String column, String value) {
		return readLongWhereOptional(table, column, value, null);
	}

	/**
	 * A null value returns 0 without a query. extraWhere is ANDed in as raw SQL.
	 */
	protected long readLongWhereOptional(String table, String column, String value, String extraWhere) {
		long result = 0L;
		if (value != null) {
			String where = column.concat(" = ?");
			if (extraWhere != null) {
				where = where.concat(" AND ").concat(extraWhere);
			}
			result = findIdWhere(table, where, new String[] { value });
		}
		return result;
	}

	/**
	 * Collects ORDER BY terms in call order; toString joins them with commas.
	 */
	public static class OrderBuilder {
		/**
		 * @param table
		 *            Name of the table whose columns are ordered
		 */
		public OrderBuilder(String table, boolean ascending) {
			this.table = table;
			this.ascending = ascending;
			// The builder's direction, "" or " DESC", applies to every clause added without a
			// direction of its own.
			direction = getDirection(ascending);
			clauses = new ArrayList<OrderClause>();
		}

		public void addColumn(String column) {
			addColumnFor(table, column);
		}

		public void addColumnFor(String tableName, String column) {
			clauses.add(new OrderClause(tableName, column, direction));
		}

		/**
		 * Only plain column clauses print their own direction. Date, name and raw clauses print
		 * the builder's direction.
		 */
		public void addColumnDirection(String tableName, String column, boolean ascending) {
			clauses.add(new OrderClause(tableName, column, getDirection(ascending)));
		}

		public void addWithDirection(String column, boolean ascending) {
			clauses.add(new OrderClause(table, column, getDirection(ascending)));
		}

		public void addDefaultOrder() {
			addDateOrder("");
		}

		/**
		 * @param suffix
		 *            Suffix of the Year, Month and Day columns
		 */
		public void addDateOrder(String suffix) {
			addCustom(table, suffix);
		}

		/**
		 * @param tableName
		 *            Name of the table the date columns belong to
		 * @param suffix
		 *            Suffix of the Year, Month and Day columns
		 */
		public void addCustom(String tableName, String suffix) {
			clauses.add(new DateOrderClause(tableName, suffix, direction));
		}

		public void addTableOrder(String suffix) {
			addDateOrder(suffix);
		}

		public void addNameOrder(Context context, String tableName, boolean addMiddleName) {
			// firstNameFirst is the opposite of the last-name-first preference, so the sort
			// follows the same setting as the name expressions.
			clauses.add(new NameOrderClause(tableName, !DbAdapter.isLastNameFirst(context), addMiddleName, direction));
		}

		public void addNameOrderDefault(Context context, boolean addMiddleName) {
			addNameOrder(context, table, addMiddleName);
		}

		public void addFirstLastName(boolean addMiddleName) {
			clauses.add(new NameOrderClause(table, true, addMiddleName, direction));
		}

		public void addLastFirstName(boolean addMiddleName) {
			clauses.add(new NameOrderClause(table, false, addMiddleName, direction));
		}

		public void addRawOrder(String expression) {
			clauses.add(new RawOrderClause(expression, direction));
		}

		/**
		 * COLLATE LOCALIZED makes the column sort by the device locale.
		 */
		public void addCollated(String tableName, String columnName) {
			clauses.add(new OrderClause(tableName, columnName, direction, true));
		}

		/**
		 * Each term is preceded by a comma and the first comma is cut off; no terms give "".
		 */
		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			for (OrderClause clause : clauses) {
				result.append(",");
				result.append(clause.toString());
			}
			return result.length() == 0
					? ""
					: result.substring(1);
		}

		/**
		 * Ascending is the SQLite default, so it needs no keyword.
		 */
		private static String getDirection(boolean ascending) {
			return ascending ? "" : " DESC";
		}

		private List<OrderClause> clauses;
		private String direction;
		private boolean ascending;
		private String table;

		/**
		 * Expands to Year, Month and Day with the suffix, each followed by the builder's
		 * direction. A null suffix is treated as "".
		 */
		private class DateOrderClause extends OrderClause {
			private String suffix;

			public DateOrderClause(String tableName, String suffix, String direction) {
				super(tableName, null, direction);
				if (suffix == null) {
					this.suffix = "";
				} else {
					this.suffix = suffix;
				}
			}

			@Override
			public String toString() {
				StringBuilder result = new StringBuilder();
				result.append(prefix);
				result.append("Year");
				result.append(suffix);
				result.append(OrderBuilder.this.direction);
				result.append(",");
				result.append(prefix);
				result.append("Month");
				result.append(suffix);
				result.append(OrderBuilder.this.direction);
				result.append(",");
				result.append(prefix);
				result.append("Day");
				result.append(suffix);
				result.append(OrderBuilder.this.direction);
				return result.toString();
			}
		}

		/**
		 * Sorts by first name and last name in the chosen order, with the middle name between them
		 * when asked, each with COLLATE LOCALIZED. Last name first, ascending and without a middle
		 * name gives "P.LastName COLLATE LOCALIZED ,P.FirstName COLLATE LOCALIZED ".
		 */
		private class NameOrderClause extends OrderClause {
			private boolean firstNameFirst;
			private boolean includesMiddleName;

			public NameOrderClause(String tableName, boolean firstNameFirst, boolean includesMiddleName,
					String direction) {
				super(tableName, null, direction);
				this.firstNameFirst = firstNameFirst;
				this.includesMiddleName = includesMiddleName;
			}

			@Override
			public String toString() {
				StringBuilder result = new StringBuilder();
				if (firstNameFirst) {
					result.append(prefix);
					result.append("FirstName");
					result.append(" COLLATE LOCALIZED ");
					result.append(OrderBuilder.this.direction);
					result.append(",");
					if (includesMiddleName) {
						result.append(prefix);
						result.append("MiddleName");
						result.append(" COLLATE LOCALIZED ");
						result.append(OrderBuilder.this.direction);
						result.append(",");
					}
					result.append(prefix);
					result.append("LastName");
				} else {
					result.append(prefix);
					result.append("LastName");
					result.append(" COLLATE LOCALIZED ");
					result.append(OrderBuilder.this.direction);
					result.append(",");
					if (includesMiddleName) {
						result.append(prefix);
						result.append("MiddleName");
						result.append(" COLLATE LOCALIZED ");
						result.append(OrderBuilder.this.direction);
						result.append(",");
					}
					result.append(prefix);
					result.append("FirstName");
				}
				result.append(" COLLATE LOCALIZED ");
				result.append(OrderBuilder.this.direction);
				return result.toString();
			}
		}

		/**
		 * Plain table.column term with its own direction and an optional COLLATE LOCALIZED. The
		 * subclasses reuse prefix.
		 */
		private class OrderClause {
			private String table;
			private String column;
			private String direction;
			protected String prefix;
			private boolean collate = false;

			public OrderClause(String table, String column, String direction) {
				super();
				this.table = table;
				// An empty or null table leaves the column unqualified.
				prefix = StringUtils.isEmpty(table) ? "" : table.concat(".");
				this.column = column;
				this.direction = direction;
			}

			public OrderClause(String table, String column, String direction, boolean collate) {
				this(table, column, direction);
				this.collate = collate;
			}

			@Override
			public String toString() {
				StringBuilder result = new StringBuilder();
				result.append(prefix);
				result.append(column);
				if (collate) {
					result.append(" COLLATE LOCALIZED ");
				}
				result.append(direction);
				return result.toString();
			}
		}

		/**
		 * Prints the expression unchanged, followed by the builder's direction.
		 */
		private class RawOrderClause extends OrderClause {
			private String rawSql;

			public RawOrderClause(String rawSql, String direction) {
				super(null, null, direction);
				this.rawSql = rawSql;
			}

			@Override
			public String toString() {
				return rawSql.concat(OrderBuilder.this.direction);
			}
		}
	}

	/**
	 * Builds the projection of a query. Each entry renders as "table.column AS alias", or
	 * "expression AS alias" for computed ones, and toArray gives the array that
	 * SQLiteDatabase.query takes.
	 */
	public static class ColumnList {
		/**
		 * @param tableName
		 *            Name of the table from where the select is to be done
		 */
		public ColumnList(String tableName) {
			table = tableName;
			columns = new ArrayList<Column>();
		}

		public ColumnList() {
			this(null);
		}

		public void add(String column) {
			addColumnAs(column, column);
		}

		public void addColumnAs(String column, String name) {
			addAliased(table, column, name);
		}

		/**
		 * @param tableName
		 *            Name of the table that the column belongs to
		 * @param column
		 *            Name of the column
		 * @param name
		 *            Name (alias) you will use to refer to the column
		 */
		public void addAliased(String tableName, String column, String name) {
			columns.add(new Column(tableName, column, name));
		}

		/**
		 * include a clause of COUNT(DISTINCT column)
		 * 
		 * @param column
		 *            Name of the column where the count is done; it'll be prefix with the table
		 * @param name
		 *            Name (alias) you will use to refer to the column
		 */
		public void addCountDistinct(String column, String name) {
			addCountDistinctTable(table, column, name);
		}

		/**
		 * include a clause of COUNT(DISTINCT column)
		 * 
		 * @param tableName
		 *            Name of the table that the column belongs to
		 * @param column
		 *            Name of the column where the count is done; it'll be prefix with the table
		 * @param name
		 *            Name (alias) you will use to refer to the column
		 */
		public void addCountDistinctTable(String tableName, String column, String name) {
			// The count expression is stored with a null table, so Column does not prefix it a
			// second time.
			columns.add(new Column(null, "Count(Distinct ".concat(DbAdapter.qualifyColumn(tableName, column))
					.concat(")"), name));
		}

		/**
		 * include a clause of IfNull(column,newValue); both the column and the new value are prefixed with the
		 * table provided on the constructor.
		 * 
		 * @param column
		 *            Name of the column to be checked
		 * @param newValue
		 *            Column to be used when the value is null
		 * @param name
		 *            Name (alias) you will use to refer to the column
		 */
		public void addIfNull(String column, String newValue, String name) {
			String tableName = table;
			addIfNullPair(tableName, column, tableName, newValue, name);
		}

		/**
		 * include a clause of IfNull(column,newValue)
		 * 
		 * @param tableName
		 *            Name of the table that the column to be replaced belongs to
		 * @param column
		 *            Name of the column to be checked; it'll be prefix with the table
		 * @param newValue
		 *            Value to be used when the value is null; it can be a constant (-1), a parameter (?) or any other
		 *            column
		 * @param name
		 *            Name (alias) you will use to refer to the column
		 */
		public void addIfNullWith(String tableName, String column, String newValue, String name) {
			// newValue goes in raw, so it may be a constant, a ? placeholder or another column.
			columns.add(new Column(null, "IfNull(".concat(DbAdapter.qualifyColumn(tableName, column)).concat(",")
					.concat(newValue).concat(")"), name));
		}

		/**
		 * include a clause of IfNull(column,newValue)
		 * 
		 * @param tableName
		 *            Name of the table that the column to be checked belongs to
		 * @param column
		 *            Name of the column to be checked; it'll be prefix with the table
		 * @param newTable
		 *            Name of the table that the new value belongs to
		 * @param newValue
		 *            Value to be used when the value is null; it'll be prefix with the new table
		 * @param name
		 *            Name (alias) you will use to refer to the column
		 */
		public void addIfNullPair(String tableName, String column, String newTable, String newValue, String name) {
			columns.add(new Column(null, "IfNull(".concat(DbAdapter.qualifyColumn(tableName, column)).concat(",")
					.concat(DbAdapter.qualifyColumn(newTable, newValue)).concat(")"), name));
		}

		/**
		 * include a clause of IfNull(column,newValue), aliased with the column's name
		 * 
		 * @param column
		 *            Name of the column to be checked; it'll be prefix with the table
		 * @param newValue
		 *            Value to be used when the value is null; it can be a constant (-1), a parameter (?) or any other
		 *            column
		 */
		public void addIfNullColumn(String column, String newValue) {
			addIfNullWith(table, column, newValue, column);
		}

		/**
		 * Adds Street, City and the four dbl_ columns, each qualified with the list's table.
		 */
		public void addDefaultColumns() {
			add("Street");
			add("City");
			add("dbl_NE_Latitude");
			add("dbl_NE_Longitude");
			add("dbl_SW_Latitude");
			add("dbl_SW_Longitude");
		}

		/**
		 * include a raw clause
		 * 
		 * @param clause
		 *            Expression to include
		 * @param name
		 *            Name (alias) you will use to refer to the calculated column
		 */
		public void addRaw(String clause, String name) {
			columns.add(new Column(null, clause, name));
		}

		/**
		 * include a raw clause
		 * 
		 * @param clause
		 *            Expression to include
		 * @param name
		 *            Name (alias) you will use to refer to the calculated column
		 */
		public void addRawBuilder(StringBuilder clause, String name) {
			addRaw(clause.toString(), name);
		}

		public void addDefaultYmd() {
			addYmd("");
		}

		/**
		 * Add to the select the date columns (Year, Month, Day), aliased with their own names.
		 * 
		 * @param name
		 *            Suffix of the columns (Birth for columns YearBirth, MonthBirth, DayBirth)
		 */
		public void addYmd(String name) {
			addYmdAlias(table, name);
		}

		/**
		 * Add to the select the date columns (Year, Month, Day), aliased with their own names.
		 * 
		 * @param table
		 *            Name of the table where the dates referred are; it'll be prefix to the columns' names
		 * @param name
		 *            Suffix of the columns (Birth for columns YearBirth, MonthBirth, DayBirth)
		 */
		public void addYmdAlias(String table, String name) {
			addAliased(table, "Year".concat(name), "Year".concat(name));
			addAliased(table, "Month".concat(name), "Month".concat(name));
			addAliased(table, "Day".concat(name), "Day".concat(name));
		}

		/**
		 * One string per column, in insertion order. ColumnList("P") with add("Name") and
		 * addIfNullColumn("Age", "-1") gives {"P.Name AS Name", "IfNull(P.Age,-1) AS Age"}.
		 */
		public String[] toArray() {
			List<String> values = new ArrayList<String>();
			for (Column column : columns) {
				values.add(column.toString());
			}
			return DbAdapter.toStringArray(values);
		}

		/**
		 * Joins the columns with ", " and cuts the first comma, so the text starts with a space.
		 * It needs at least one column, because substring(1) on an empty result throws.
		 */
		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			for (Column column : columns) {
				result.append(", ");
				result.append(column.toString());
			}
			return result.substring(1);
		}

		private String table;
		private List<Column> columns;

		public class Column {
			private String table;
			private String column;
			private String alias;

			/**
			 * Creates the column definition
			 * 
			 * @param tableName
			 *            Name of the table that the column belongs to
			 * @param column
			 *            Name of the column
			 * @param name
			 *            Name (alias) you will use to refer to this column
			 */
			public Column(String tableName, String column, String name) {
				table = tableName;
				this.column = column;
				alias = name;
			}

			@Override
			public String toString() {
				StringBuilder result = new StringBuilder();
				if (table != null) {
					result.append(table);
					result.append(".");
				}
				result.append(column);
				result.append(" AS ");
				result.append(alias);
				return result.substring(0);
			}
		}
	}

	/**
	 * Splits a full name held in one string into first, middle and last name, reading the parts in
	 * the order set by the last-name-first preference.
	 */
	public static class NameParts {
		public String lastName;
		/**
		 * Set only for three or more words with includesMiddleName; otherwise it stays null.
		 */
		public String middleName;
		public String firstName;

		public NameParts(Context context, String fullName) {
			this(context, fullName, false);
		}

		public NameParts(Context context, String fullName, boolean includesMiddleName) {
			StringBuilder middle;
			// A null name is handled as an empty one.
			if (fullName == null) {
				fullName = "";
			}
			fullName = fullName.trim();
			// Splits on single spaces, so repeated spaces give empty parts that count as words. An
			// empty name gives one empty part.
			String[] names = fullName.split(" ");
			int limit;
			boolean lastNameFirst = DbAdapter.isLastNameFirst(context);
			// With last name first, one word is the last name, and two words are the last name and
			// then the first name.
			if (lastNameFirst) {
				switch (names.length) {
				case 1:
					firstName = null;
					lastName = names[0];
					break;
				case 2:
					firstName = names[1];
					lastName = names[0];
					break;
				default:
					// Without middle names, the first half of the words (rounded down) forms the
					// leading part and the rest the trailing part, so "A B C D E" gives last name
					// "A B" and first name "C D E". With middle names, only the first word leads,
					// the last word trails, and the words between form the middle name.
					limit = includesMiddleName
							? 1
							: (names.length / 2);
					StringBuilder last = new StringBuilder();
					for (int i = 0; i <= (limit - 1); i++) {
						last.append(names[i]);
						last.append(" ");
					}
					lastName = last.toString().trim();
					// limit moves to the last word, so the trailing part keeps only that word.
					if (includesMiddleName) {
						middle = new StringBuilder();
						for (int i = 1; i <= names.length - 2; i++) {
							middle.append(names[i]);
							middle.append(" ");
						}
						middleName = middle.toString().trim();
						limit = names.length - 1;
					}
					StringBuilder first = new StringBuilder();
					for (int i = limit; i <= names.length - 1; i++) {
						first.append(names[i]);
						first.append(" ");
					}
					firstName = first.toString().trim();
					break;
				}
			} else {
				// Same rules with the roles swapped: the leading part is the first name. "A B C"
				// gives first name "A" and last name "B C" without middle names, or "A", "B" and
				// "C" with them.
				switch (names.length) {
				case 1:
					firstName = names[0];
					lastName = null;
					break;
				case 2:
					firstName = names[0];
					lastName = names[1];
					break;
				default:
					limit = includesMiddleName
							? 1
							: (names.length / 2);
					StringBuilder first = new StringBuilder();
					for (int i = 0; i <= (limit - 1); i++) {
						first.append(names[i]);
						first.append(" ");
					}
					firstName = first.toString().trim();
					if (includesMiddleName) {
						middle = new StringBuilder();
						for (int i = 1; i <= names.length - 2; i++) {
							middle.append(names[i]);
							middle.append(" ");
						}
						middleName = middle.toString().trim();
						limit = names.length - 1;
					}
					StringBuilder last = new StringBuilder();
					for (int i = limit; i <= names.length - 1; i++) {
						last.append(names[i]);
						last.append(" ");
					}
					lastName = last.toString().trim();
					break;
				}
			}
		}
	}
}
