/*
 * Base activity that locks the app behind a password kept as a salted SHA-256 hash in the
 * database. The unlock state is a single static reference to the Application object. onResume sets
 * it directly when no password is stored, or else shows a modal dialog that repeats until the
 * right password is entered or the user cancels. setPassword replaces or removes the stored hash
 * and unlocks the current process. The loader wrappers force-load every loader they start.
 */
package com.service.common.security;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.database.DbAdapter;
import app.resources.AppPreferenceHost;
import app.resources.StringRes;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Base of the app's screens. When a password is stored in the database's security table, the
 * screen asks for it before it can be used; once given it stays valid until the process ends.
 */
public abstract class SecureBaseActivity extends AppCompatActivity {
    // The application that was unlocked: a new process (or a new Application) starts locked.
    private static Object unlockedApp;
    /**
     * Non-null while a lock dialog is showing, so repeated onResume calls don't stack dialogs.
     */
    private AlertDialog lockDialog;

    // The screens' own AsyncTaskLoaders don't start themselves (no onStartLoading), so the load is
    // forced here, as ServiceAssignmentDetailSave does by hand.
    public <D> Loader<D> initLoader(int id, Bundle args, LoaderManager.LoaderCallbacks<D> callbacks) {
        Loader<D> loader = LoaderManager.getInstance(this).initLoader(id, args, callbacks);
        // initLoader returns the existing loader for a known id, and forceLoad then starts a fresh
        // load of it too.
        loader.forceLoad();
        return loader;
    }

    public <D> Loader<D> restartLoader(int id, Bundle args, LoaderManager.LoaderCallbacks<D> callbacks) {
        Loader<D> loader = LoaderManager.getInstance(this).restartLoader(id, args, callbacks);
        loader.forceLoad();
        return loader;
    }

    public void destroyLoader(int id) {
        LoaderManager.getInstance(this).destroyLoader(id);
    }

    /** The "_id" extra that an editor or picker returned, or 0. */
    public long getReturnExtraId(Intent data) {
        // Missing data and a missing extra both give 0.
        return data == null ? 0 : data.getLongExtra("_id", 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped when already unlocked or when a dialog is already showing.
        if (!isUnlocked(this) && lockDialog == null) {
            // With no stored password the app counts as unlocked without a prompt, so later
            // screens skip the database lookup.
            if (getPassword(this) == null)
                unlockedApp = getApplicationContext();
            else
                showLockDialog();
        }
    }

    private void showLockDialog() {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        lockDialog = new AlertDialog.Builder(this).setTitle(StringRes.prefsSecurity).setView(input).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared before checking, so a wrong password can open a new dialog.
                        lockDialog = null;
                        if (checkPassword(SecureBaseActivity.this, input.getText().toString())) {
                            unlockedApp = getApplicationContext();
                        } else {
                            Toast.makeText(SecureBaseActivity.this, StringRes.error_invalid, Toast.LENGTH_SHORT).show();
                            // Each wrong attempt shows a toast and a fresh dialog with an empty
                            // field.
                            showLockDialog();
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        lockDialog = null;
                        // Cancelling leaves the app locked and closes this activity along with
                        // those below it in the task that share its affinity.
                        finishAffinity();
                    }
                }).show();
    }

    public static boolean isUnlocked(Context context) {
        // Compares identity, so a new process or a different Application object reads as locked.
        return unlockedApp == context.getApplicationContext();
    }

    /** The stored {hash, salt}, or null when no password is set. */
    private static String[] getPassword(Context context) {
        DbAdapter db = ((AppPreferenceHost) context.getApplicationContext()).getDbAdapter(context, true);
        try {
            if (db.openDatabase()) {
                Cursor cursor = db.getSecurity();
                if (cursor != null) {
                    try {
                        if (cursor.getCount() > 0)
                            return new String[] { cursor.getString(0), cursor.getString(1) };
                    } finally {
                        cursor.close();
                    }
                }
            }
        } finally {
            // Closed in finally, including when returning from inside the try.
            db.close();
        }
        return null;
    }

    public static boolean checkPassword(Context context, String password) {
        String[] stored = getPassword(context);
        // With no stored password, any input is accepted. Otherwise the input is hashed with the
        // stored salt (index 1) and compared to the stored hash (index 0).
        return stored == null || stored[0].equals(hash(password, stored[1]));
    }

    /** Stores the app password with a new salt; an empty password removes the lock. */
    public static void setPassword(Context context, String password) {
        DbAdapter db = ((AppPreferenceHost) context.getApplicationContext()).getDbAdapter(context, false);
        try {
            db.openDatabase();
            if (password == null || password.length() == 0) {
                // An empty value clears both the row and the enabled flag. A non-empty value
                // replaces the hash, using a new salt.
                db.clearSecurity();
                db.setSecurityEnabled(false);
            } else {
                byte[] salt = new byte[16];
                new SecureRandom().nextBytes(salt);
                String saltText = Base64.encodeToString(salt, Base64.NO_WRAP);
                db.setSecurityPassword(hash(password, saltText), saltText);
                db.setSecurityEnabled(true);
            }
        } finally {
            db.close();
        }
        // Whoever sets or clears the password stays unlocked, so the settings screen doesn't lock
        // right after a change.
        unlockedApp = context.getApplicationContext();
    }

    public static String hash(String password, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The salt is prepended to the password as text before UTF-8 encoding. The 32-byte
            // digest becomes 44 Base64 characters.
            return Base64.encodeToString(digest.digest((salt + password).getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            // Every Java platform must support SHA-256 and UTF-8, so this only rethrows checked
            // exceptions as unchecked.
            throw new IllegalStateException(e);
        }
    }
}
