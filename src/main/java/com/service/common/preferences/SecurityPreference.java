/*
 * Builds the security settings screen with two password fields that write to the database rather
 * than to preferences. Each field is non-persistent and its change listener returns false, so no
 * value is kept in SharedPreferences. The app password goes to SecureBaseActivity.setPassword. The
 * reset password is salted, hashed and saved through the app's DbAdapter.
 */
package com.service.common.preferences;

import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.util.Base64;

import app.database.DbAdapter;
import app.resources.AppPreferenceHost;
import app.resources.StringRes;
import com.service.common.security.SecureBaseActivity;

import java.security.SecureRandom;

/** The security screen: the app password and the data-reset password; an empty value removes either. */
public class SecurityPreference extends PreferenceBase {

    public SecurityPreference(PreferenceActivity activity) {
        super(activity);
        addPassword(activity, "prefSecurityPassword", StringRes.security_app_password, StringRes.security_app_password_summary);
        addPassword(activity, "prefSecurityDataReset", StringRes.security_reset_password, StringRes.security_reset_password_summary);
    }

    private void addPassword(PreferenceActivity activity, final String key, int titleRes, int summaryRes) {
        EditTextPreference password = new EditTextPreference(activity);
        password.setKey(key);
        password.setTitle(titleRes);
        password.setSummary(summaryRes);
        password.setPersistent(false);
        // Masks the typed characters.
        password.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The key selects the target: the app lock, or otherwise the data-reset password.
                if ("prefSecurityPassword".equals(key))
                    SecureBaseActivity.setPassword(mContext, (String) newValue);
                else
                    setDataResetPassword((String) newValue);
                return false;
            }
        });
        activity.getPreferenceScreen().addPreference(password);
    }

    private void setDataResetPassword(String password) {
        DbAdapter db = ((AppPreferenceHost) mContext.getApplicationContext()).getDbAdapter(mContext, false);
        try {
            db.openDatabase();
            // A null or empty value clears the reset password instead of storing one.
            if (password == null || password.length() == 0) {
                db.clearDataReset();
            } else {
                // 16 random bytes, Base64-encoded without line breaks, give a 24-character salt.
                // The hash uses the same SHA-256 scheme as the app password.
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                String salt = Base64.encodeToString(bytes, Base64.NO_WRAP);
                db.setDataResetPassword(SecureBaseActivity.hash(password, salt), salt);
            }
        } finally {
            // Closed even if hashing or the database write throws.
            db.close();
        }
    }
}
