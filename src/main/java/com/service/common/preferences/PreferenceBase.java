/*
 * Shared base for preference screens hosted in either a PreferenceActivity or a
 * PreferenceFragment. It keeps whichever host it was built with and routes preference lookup,
 * adding, removing and activity launches to that host. Static helpers build the top-level list of
 * preference entries, where each entry launches a given class with its own action and expects a
 * result. Instance helpers write to the default SharedPreferences and tell the backup helper after
 * each write. They also manage a picked folder stored under either a URI key or a file-name key,
 * taking and releasing persistable URI permissions as the choice changes.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.service.common.AppHelper;

import util.ErrorReporter;
import util.StringUtils;

import app.resources.AppPreferenceHost;
import app.resources.BackupHelper;
import app.resources.StringRes;

import app.export.ExportHelper;

/**
 * Subclasses override the empty lifecycle hooks below and call the protected save and folder
 * helpers from them.
 */
public abstract class PreferenceBase {
    /**
     * Each action string serves as both the preference key and the intent action of one top-level
     * entry built by getPreference.
     */
    public static final String ACTION_PREFS_LANGUAGES = "PREFS_LANGUAGES";
    public static final String ACTION_PREFS_LOCALBD = "PREFS_LOCALBD";
    public static final String ACTION_PREFS_ONLINEBD = "PREFS_ONLINEBD";
    public static final String ACTION_PREFS_SECURITY = "PREFS_SECURITY";
    public static final String ACTION_PREFS_ABOUT = "PREFS_ABOUT";
    /**
     * These two keys hold the asset folder as either a URI string or a file name; saveSettingsUri
     * and saveSettingsFile each write one key and remove the other, so after either save only one
     * is set.
     */
    private static final String prefFolderAssetUri = "prefFolderAssetUri";
    private static final String prefFolderAssetFile = "prefFolderAssetFile";
    /**
     * Request code of the folder picker started by startActivityForFolderAsset; a subclass's
     * onActivityResult can match it and pass the data to saveFolderAsset.
     */
    protected static final int GET_FOLDER_ASSET = 7642;
    /**
     * Request code for entries launched from the top-level list; a child screen that calls
     * setActivityRestart returns RESULT_OK with KEY_RESTART_ACTIVITY set to true.
     */
    public static final int RESULT_INTENT_PREFERENCE = 96;
    public static final String KEY_RESTART_ACTIVITY = "RESTART_ACTIVITY";
    /**
     * Only one of fPreference and aPreference is set, depending on the constructor used;
     * host-dependent methods check aPreference first.
     */
    protected PreferenceFragment fPreference;
    public Context mContext;
    public Activity mActivity;
    private BackupHelper backupManager;
    private PreferenceActivity aPreference;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PreferenceBase(PreferenceFragment fr) {
        this.fPreference = fr;

        mActivity = fr.getActivity();
        mContext = mActivity;

        // initialize reads mContext, so it must run after mContext is assigned.
        initialize();
    }

    public PreferenceBase(PreferenceActivity aPreference) {
        this.aPreference = aPreference;

        mActivity = aPreference;
        mContext = aPreference;

        initialize();
    }

    /**
     * Entries go onto root in a fixed order: languages, host extras, online database, local
     * database, more host extras, security, about. The application context must implement
     * AppPreferenceHost, or the cast below throws ClassCastException.
     */
    public static PreferenceScreen buildPreferenceScreen(PreferenceScreen root, final Activity pActivity, Class<?> pMainPreference) {
        Preference.OnPreferenceClickListener listenerPreference = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The intent was attached to the preference in getPreference. Returning true marks
                // the click as handled.
                pActivity.startActivityForResult(preference.getIntent(), RESULT_INTENT_PREFERENCE);

                return true;
            }
        };

        root.addPreference(getPreference(StringRes.prefsLanguages, ACTION_PREFS_LANGUAGES, pActivity, pMainPreference, listenerPreference));

        AppPreferenceHost prefHost = (AppPreferenceHost) pActivity.getApplicationContext();

        prefHost.addPreferencesAfterLanguages(root, pActivity, pMainPreference, listenerPreference);

        root.addPreference(getPreference(StringRes.prefsOnlineDb, ACTION_PREFS_ONLINEBD, pActivity, pMainPreference, listenerPreference));
        root.addPreference(getPreference(StringRes.prefsLocalDb, ACTION_PREFS_LOCALBD, pActivity, pMainPreference, listenerPreference));

        prefHost.addPreferencesAfterDatabases(root, pActivity, pMainPreference, listenerPreference);

        root.addPreference(getPreference(StringRes.prefsSecurity, ACTION_PREFS_SECURITY, pActivity, pMainPreference, listenerPreference));

        root.addPreference(getPreference(StringRes.prefsAbout, ACTION_PREFS_ABOUT, pActivity, pMainPreference, listenerPreference));

        return root;
    }

    /**
     * All entries may target the same class, so the action is what tells the launched screen
     * apart.
     */
    public static Intent getIntentPreference(String action, Context pActivity, Class<?> pMainPreference) {
        Intent intente = new Intent(pActivity, pMainPreference);
        intente.setAction(action);

        return intente;
    }

    public static Preference getPreference(int stringResId, String action, Activity pActivity, Class<?> pMainPreference, Preference.OnPreferenceClickListener listenerPreference) {
        String title = pActivity.getString(stringResId);

        return getPreference(title, action, pActivity, pMainPreference, listenerPreference);
    }

    /**
     * The action doubles as the key, so findPreference(action) can locate the entry later.
     */
    public static Preference getPreference(String title, String action, Activity pActivity, Class<?> pMainPreference, Preference.OnPreferenceClickListener listenerPreference) {
        Preference pref = new Preference(pActivity);
        pref.setKey(action);
        pref.setTitle(title);
        pref.setIntent(getIntentPreference(action, pActivity, pMainPreference));
        pref.setOnPreferenceClickListener(listenerPreference);

        return pref;
    }

    public static void setActivityRestart(Activity activity) {
        setActivityRestart(activity, true);
    }

    /**
     * The activity's own launch intent is reused as the result data, so its existing extras go
     * back together with the restart flag; a new Intent is used only when none exists.
     */
    public static void setActivityRestart(Activity activity, boolean pFinish) {
        Intent intentData = activity.getIntent();

        if (intentData == null)
            intentData = new Intent();

        intentData.putExtra(KEY_RESTART_ACTIVITY, true);

        activity.setResult(Activity.RESULT_OK, intentData);

        if (pFinish)
            activity.finish();
    }

    /**
     * The stored folder is used only when document-tree reading is required and the stored value
     * is not empty. In every other case the default export folder is returned, even if a folder
     * was saved.
     */
    public static ExportHelper.DocumentSource GetFolderAsset(Context context) {
        if (isFolderAssetMandatory()) {
            ExportHelper.DocumentSource docSource = GetPrefFolderAsset(context);

            if (!docSource.isEmpty())
                return docSource;
        }

        return ExportHelper.getDefaultFolder(context);
    }

    public static ExportHelper.DocumentSource GetFolderAssetFileResult(Context context, String pFileName) {
        return GetFolderAsset(context).getFile(context, pFileName, false);
    }

    /**
     * Builds the folder from the URI key and the file-name key in the default preferences.
     */
    protected static ExportHelper.DocumentSource GetPrefFolderAsset(Context context) {
        return ExportHelper.DocumentSource.fromPreferences(context, PreferenceManager.getDefaultSharedPreferences(context), prefFolderAssetUri, prefFolderAssetFile);
    }

    public static boolean HasFolderAsset(Context context) {
        return !GetPrefFolderAsset(context).isEmpty();
    }

    protected static boolean isFolderAssetMandatory() {
        return ExportHelper.usesDocumentTreeRead();
    }

    /**
     * When BackupHelper is unavailable, backupManager stays null and backupManagerDataChanged does
     * nothing.
     */
    private void initialize() {
        if (BackupHelper.isAvailable())
            backupManager = new BackupHelper(mContext);

    }

    /**
     * Returns true only when the picker was launched; its result arrives later through
     * onActivityResult with GET_FOLDER_ASSET.
     */
    protected boolean DefineFolderAsset() {
        if (isFolderAssetMandatory() && !HasFolderAsset(mContext)) {
            startActivityForFolderAsset();
            return true;
        }

        return false;
    }

    protected void DeleteFolderAsset() {
        // The permission must be released before the keys are removed, because the release reads
        // the URI from prefFolderAssetUri. Read and write flags match those taken by
        // saveSettingsFolderWrite.
        releasePersistableUriPermission(prefFolderAssetUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.remove(prefFolderAssetUri).remove(prefFolderAssetFile);
        editor.apply();
    }

    /**
     * Keys with no matching preference are skipped; a change to any found key only signals the
     * backup helper and is always accepted.
     */
    public void addBackupChangeListener(String... prefKeys) {
        Preference.OnPreferenceChangeListener listener = getPrefBackupChangeListener();

        for (String key : prefKeys) {
            Preference currentPref = findPreference(key);
            if (currentPref != null)
                currentPref.setOnPreferenceChangeListener(listener);
        }
    }

    /**
     * Does nothing when neither host is set, for example after dispose.
     */
    @SuppressWarnings("deprecation")
    public void addPreference(PreferenceCategory category) {
        PreferenceScreen screen;
        if (aPreference != null) {
            screen = aPreference.getPreferenceScreen();
        } else if (fPreference != null) {
            screen = fPreference.getPreferenceScreen();
        } else
            return;

        screen.addPreference(category);
    }

    protected void backupManagerDataChanged() {
        if (backupManager != null)
            backupManager.dataChanged();
    }

    public void close() {
        dispose();
    }

    protected void deleteSettings(String prefKey) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.remove(prefKey);

        editor.apply();

        backupManagerDataChanged();
    }

    /**
     * After this, findPreference returns null and the host-routed methods become no-ops, while
     * methods that read mContext or mActivity must not be called.
     */
    public void dispose() {
        mActivity = null;
        mContext = null;
        aPreference = null;
        fPreference = null;
    }

    @SuppressWarnings("deprecation")
    public Preference findPreference(CharSequence pKey) {
        if (aPreference != null) {
            return aPreference.findPreference(pKey);
        }

        if (fPreference != null) {
            return fPreference.findPreference(pKey);
        }

        return null;
    }

    public Preference.OnPreferenceChangeListener getPrefBackupChangeListener() {
        return new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference prefPreference, Object newValue) {
                backupManagerDataChanged();

                return true;
            }

        };
    }

    /**
     * A missing or empty stored value gives null rather than an empty Uri.
     */
    protected Uri getSettingsUri(String prefKey) {
        String fileUri = PreferenceManager.getDefaultSharedPreferences(mContext).getString(prefKey, "");
        if (!StringUtils.isNullOrEmpty(fileUri))
            return Uri.parse(fileUri);

        return null;
    }

    protected String getSummaryTip(int id_title, int id_tip) {
        String msgTitle = mContext.getString(id_title);
        String msgTip = mContext.getString(id_tip);

        return getSummaryTip(msgTitle, msgTip);
    }

    /**
     * Builds title, then the tip colour prefix, then the tip, in that order. For example, title
     * "Sync" and tip "Needs network" give "Sync" + colour text + "Needs network".
     */
    protected String getSummaryTip(String msgTitle, String msgTip) {
        String colorTip = StringUtils.getColorText(mContext, StringRes.colorTip);

        msgTip = StringUtils.concat(colorTip, msgTip);
        msgTip = StringUtils.concat(msgTitle, msgTip);

        return msgTip;
    }

    private String getSummaryWarning(int id_title, int id_tip) {
        String msgTitle = mContext.getString(id_title);
        String msgTip = mContext.getString(id_tip);

        return getSummaryWarning(msgTitle, msgTip);
    }

    /**
     * Same layout as getSummaryTip, using the warning colour instead of the tip colour.
     */
    protected String getSummaryWarning(String msgTitle, String msgTip) {
        String msgWarning;
        String colorWarning = StringUtils.getColorText(mContext, StringRes.colorWarning);

        msgWarning = StringUtils.concat(colorWarning, msgTip);
        msgWarning = StringUtils.concat(msgTitle, msgWarning);

        return msgWarning;
    }

    /**
     * Same layout as getSummaryTip, but the colour resource is chosen by the caller.
     */
    private String getTipSummary(int id_title, int id_tip, int prefColorId) {
        String msgTitle = mContext.getString(id_title);
        String msgTip = mContext.getString(id_tip);

        String colorTip = StringUtils.getColorText(mContext, prefColorId);

        msgTip = StringUtils.concat(colorTip, msgTip);
        msgTip = StringUtils.concat(msgTitle, msgTip);

        return msgTip;
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    protected void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * On small screens the requested entry opens as its own activity and true is returned.
     * Otherwise false tells the caller to show it some other way.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean openPreference(String actionPreference) {
        if (AppHelper.isSmallScreen(mContext)) {
            mActivity.startActivityForResult(getIntentPreference(actionPreference, mContext, MainPreferencesBase.class), RESULT_INTENT_PREFERENCE);
            return true;
        }

        return false;
    }

    protected void releasePersistableUriPermission(Uri prefUri, int flag) {
        try {
            // Persistable permissions exist from KitKat on; below that, or with a null URI,
            // nothing happens. Any exception is reported instead of thrown.
            if (prefUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ContentResolver resolver = mActivity.getContentResolver();
                resolver.releasePersistableUriPermission(prefUri, flag);
            }

        } catch (Exception ex) {
            ErrorReporter.report(ex, mActivity);
        }
    }

    protected void releasePersistableUriPermission(String prefKey, int flag) {
        Uri prefUri = getSettingsUri(prefKey);

        releasePersistableUriPermission(prefUri, flag);
    }

    protected void releasePersistableUriPermissionDocument(String prefKey) {
        releasePersistableUriPermission(prefKey, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @SuppressWarnings("deprecation")
    public void removePreference(PreferenceCategory category) {
        PreferenceScreen screen;
        if (aPreference != null) {
            screen = aPreference.getPreferenceScreen();
        } else if (fPreference != null) {
            screen = fPreference.getPreferenceScreen();
        } else
            return;

        screen.removePreference(category);
    }

    @SuppressWarnings("deprecation")
    public void removePreference(String pOwner, Preference pPreference) {
        // The owner key must name a PreferenceCategory; otherwise the cast fails, and a missing
        // key leaves mCategory null.
        PreferenceCategory mCategory = (PreferenceCategory) findPreference(pOwner);

        mCategory.removePreference(pPreference);
    }

    public void restartActivity() {
        // This is the same intent object that setActivityRestart fills, so the relaunched activity
        // also carries KEY_RESTART_ACTIVITY set to true.
        Intent intent = mActivity.getIntent();

        setActivityRestart(mActivity);

        // The old activity is already finishing when the copy is started through the host.
        startActivity(intent);
    }

    protected void saveFolderAsset(Intent intente) {
        saveSettingsFolderWrite(intente, prefFolderAssetUri, prefFolderAssetFile);
    }

    protected void saveSettings(String prefKey, float prefValue) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putFloat(prefKey, prefValue);

        editor.apply();

        backupManagerDataChanged();
    }

    protected void saveSettings(String prefKey, int prefValue) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putInt(prefKey, prefValue);

        editor.apply();

        backupManagerDataChanged();
    }

    protected void saveSettings(String prefKey, String prefValue) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putString(prefKey, prefValue);

        editor.apply();

        backupManagerDataChanged();
    }

    /**
     * File-name mode: stores the name and drops any stored URI, so the folder reads back from a
     * single key.
     */
    protected void saveSettingsFile(String prefKeyUri, String prefKeyFile, String prefValueUri) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.remove(prefKeyUri);
        editor.putString(prefKeyFile, prefValueUri);

        editor.apply();

        backupManagerDataChanged();
    }

    /**
     * In document-URI mode it takes read permission on the picked URI and stores it; otherwise it
     * stores the "FileName" extra. It returns false only when no data came back.
     */
    public boolean saveSettingsFile(Intent data, String prefKey, String prefFile) {
        if (data != null) {
            if (ExportHelper.usesDocumentUri()) {
                Uri mUri = data.getData();
                ExportHelper.takePersistableReadPermission(mContext, mUri);

                saveSettingsUri(prefKey, prefFile, mUri.toString());
            } else
                saveSettingsFile(prefKey, prefFile, data.getExtras().getString("FileName"));

            return true;
        }

        return false;
    }

    /**
     * In tree mode with a key, picking the same URI again only re-takes the permission and saves
     * nothing. A different URI first releases the old permission, then takes the new one and
     * stores it. When not in tree mode, or with a null key, the "FileName" extra is stored
     * instead.
     */
    private void saveSettingsFolder(Intent intente, String pPrefKey, String pPrefFolder, boolean pRead, int flags) {
        if (intente != null) {
            if (pRead && pPrefKey != null) {
                Uri uriNew = intente.getData();
                Uri uriOld = getSettingsUri(pPrefKey);

                if (uriOld != null) {
                    if (uriNew.equals(uriOld)) {
                        takePersistableUriPermission(uriNew, flags);
                        return;
                    }

                    releasePersistableUriPermission(uriOld, flags);
                }

                takePersistableUriPermission(uriNew, flags);
                saveSettingsUri(pPrefKey, pPrefFolder, uriNew.toString());

            } else
                saveSettingsFile(pPrefKey, pPrefFolder, intente.getExtras().getString("FileName"));
        }
    }

    /**
     * The read variant takes read permission only and uses tree mode when document-tree reading
     * applies.
     */
    protected void saveSettingsFolderRead(Intent intente, String pPrefKey, String pPrefFolder) {
        saveSettingsFolder(intente, pPrefKey, pPrefFolder, ExportHelper.usesDocumentTreeRead(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * The write variant takes read and write permission and uses tree mode when document-tree
     * writing applies.
     */
    protected void saveSettingsFolderWrite(Intent intente, String pPrefKey, String pPrefFolder) {
        saveSettingsFolder(intente, pPrefKey, pPrefFolder, ExportHelper.usesDocumentTreeWrite(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     * URI mode: stores the URI and drops any stored file name, mirroring saveSettingsFile.
     */
    protected void saveSettingsUri(String prefKeyUri, String prefKeyFile, String prefValueUri) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putString(prefKeyUri, prefValueUri);
        editor.remove(prefKeyFile);

        editor.apply();

        backupManagerDataChanged();
    }

    /**
     * Fills the summary first; the listener is attached only when the key names an existing
     * preference.
     */
    public void setPreparePreference(SharedPreferences prefs, Preference.OnPreferenceChangeListener preferenceChangeListener, String key) {
        Preference preference = setSummaryValue(prefs, key);
        if (preference != null)
            preference.setOnPreferenceChangeListener(preferenceChangeListener);
    }

    /**
     * Check boxes are left alone. An EditTextPreference with a dialog message uses that message as
     * a format template for the stored value. Any other preference shows the raw value, and an
     * empty string is shown when no value is stored. The preference is returned, or null when the
     * key is not found.
     */
    public Preference setSummaryValue(SharedPreferences prefs, String SharedPrefKey) {
        Preference preference = findPreference(SharedPrefKey);
        if (preference != null) {
            if (!(preference instanceof CheckBoxPreference)) {
                String summary = null;

                if (preference instanceof EditTextPreference) {
                    EditTextPreference editTextPreference = (EditTextPreference) preference;
                    summary = (String) editTextPreference.getDialogMessage();
                }

                String sumText;
                String sValue = prefs.getString(SharedPrefKey, "");

                if (StringUtils.isNullOrEmpty(summary))
                    sumText = sValue;
                else
                    sumText = StringUtils.format(mContext, summary, sValue);

                preference.setSummary(sumText);
            }
        }

        return preference;
    }

    public void startActivity(Intent intent) {
        if (aPreference != null) {
            aPreference.startActivity(intent);
        } else if (fPreference != null) {
            fPreference.startActivity(intent);
        }
    }

    @SuppressWarnings("deprecation")
    protected void startActivityForFolderAsset() {
        Intent intentFolder = ExportHelper.getFolderPickerIntent(mContext, prefFolderAssetUri, prefFolderAssetFile, mContext.getString(StringRes.selectFolderAsset));

        startActivityForResult(intentFolder, GET_FOLDER_ASSET);
    }

    /**
     * Launch failures are reported, not thrown; with no host, nothing is launched.
     */
    @SuppressWarnings("deprecation")
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            if (aPreference != null) {
                aPreference.startActivityForResult(intent, requestCode);
            } else if (fPreference != null) {
                fPreference.startActivityForResult(intent, requestCode);
            }

        } catch (Exception ex) {
            ErrorReporter.report(ex, mActivity);
        }
    }

    /**
     * Delegates to ExportHelper with this instance's context.
     */
    private void takePersistableUriPermission(Uri uri, int flags) {
        ExportHelper.takePersistableUriPermission(mContext, uri, flags);
    }
}
