/*
 * Supplies the app's activities with static helpers: lenient number parsing, form checks against
 * values saved in a Bundle, group and text-input dialogs, once-only notices, permission checks,
 * locale switching, icon tinting, and store, update and review calls. showStartupDialogs ties the
 * prompt helpers together. It runs first-launch and version checks, then at most once per calendar
 * week offers one dialog among the backup, companion-app and rating prompts. The prompt schedule
 * lives in the default SharedPreferences as a due time in seconds per prompt key, written as now
 * plus a delay and compared with CommonUtils.nowSeconds, plus boolean keys that end a prompt for
 * good. GroupFilter turns a group choice into SQL conditions and the matching bind arguments.
 */
package com.service.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.service.common.preferences.MainPreferencesBase;
import com.service.common.preferences.MainPreferencesBaseHeader;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.MyToolbar;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import config.ConfigReader;
import country.CountryDetector;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import app.database.DbAdapter;
import reminder.ReminderScheduler;
import app.resources.ActivityLayoutRes;
import app.resources.AppPreferenceHost;
import app.resources.ColorRes;
import app.resources.DrawableRes;
import app.resources.IdRes;
import app.resources.StringRes;
import app.resources.ThemeRes;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import util.ErrorReporter;
import util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Every method of AppHelper itself is static and keeps no fields; lasting state is kept in
 * SharedPreferences, and only the nested GroupFilter holds instance data.
 */
public class AppHelper {
    /**
     * Scales by ten to the power decimals, rounds half up with Math.round and scales back:
     * roundTo(3.14159, 2) gives 314.159, then 314, then 3.14. The result is still a double, so it
     * is a binary approximation of the decimal value.
     */
    public static double roundTo(double value, int decimals) {
        double factor = Math.pow(10, decimals);
        return Math.round(value * factor) / factor;
    }

    /**
     * Blank input gives the default. Otherwise the separator-normalised text is tried as an int,
     * then as a double cast toward zero, so "3,7" becomes "3.7" and then 3, and "-2.9" gives -2.
     * An int overflow such as "3000000000" fails parseInt, parses as a double, and the cast
     * saturates at Integer.MAX_VALUE.
     */
    public static int parseIntOr(String value, int defaultValue) {
        if (StringUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(normalizeNumber(value));
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(normalizeNumber(value));
            } catch (Exception e2) {
                return defaultValue;
            }
        } catch (Exception e3) {
            return defaultValue;
        }
    }

    /**
     * Zero stands for blank or unparsable text, so callers cannot tell "0" from bad input.
     */
    public static int parseIntOrZero(String value) {
        return parseIntOr(value, 0);
    }

    /**
     * There is no double fallback here: "2.5" stays "2.5" after normalising, Long.valueOf rejects
     * it, and the result is 0.
     */
    public static long parseLongOrZero(String value) {
        if (StringUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Long.valueOf(normalizeNumber(value));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The text is normalised before Float.parseFloat, so "1.234,5" is read as 1234.5. Blank input
     * or a failed parse gives the default.
     */
    public static float parseFloatOr(String value, float defaultValue) {
        if (StringUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(normalizeNumber(value));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static float parseSize(String value) {
        return parseFloatOr(value, 0);
    }

    // Rewrites thousand and decimal separators so that '.' is the only decimal point
    private static String normalizeNumber(String value) {
        // Counts both separators first. The branch taken depends only on these counts and, on a
        // tie, on which separator comes last.
        int dots = 0;
        int commas = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '.') {
                dots++;
            } else if (c == ',') {
                commas++;
            }
        }
        // No dots: a single comma is a decimal comma ("1,5" becomes "1.5") and no comma leaves the
        // text as it is. Two or more commas fall through to the end, where they are dropped as
        // grouping marks ("1,234,567" becomes "1234567").
        if (dots == 0) {
            if (commas == 1) {
                value = value.replace(",", ".");
                return value;
            }
            if (commas <= 1) {
                return value;
            }
        } else {
            // Dots without commas: several dots are grouping marks ("1.234.567" becomes
            // "1234567"), while a single dot stays the decimal point.
            if (commas == 0) {
                if (dots > 1) {
                    value = value.replace(".", "");
                }
                return value;
            }
            // Both separators present: more dots than commas, or a tie with the comma last, means
            // dot grouping with a decimal comma. So "1.234,56" becomes "1234.56" and
            // "1.234.567,89" becomes "1234567.89".
            if (dots > commas || dots == commas && value.lastIndexOf(",") > value.lastIndexOf(".")) {
                value = value.replace(".", "");
                value = value.replace(",", ".");
                return value;
            }
        }
        // All remaining cases treat commas as grouping marks: "1,234.56" becomes "1234.56" and
        // "1,234,567.89" becomes "1234567.89".
        value = value.replace(",", "");
        return value;
    }

    /**
     * Gives the query text only when the launching intent's action is the platform search action
     * or the assistant search action string. Any other action, a null action or no intent gives
     * null.
     */
    public static String getSearchQuery(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null) {
            return null;
        }
        String action = intent.getAction();
        if (action == null || !(action.equals(Intent.ACTION_SEARCH) || action.equals("com.google.android.gms.actions.SEARCH_ACTION"))) {
            return null;
        }
        return intent.getStringExtra(SearchManager.QUERY);
    }

    /**
     * The wrapper comes from ActivityLayoutRes.wrapperLayout, whose root must be a LinearLayout or
     * the cast throws. The view is added at full width and content height.
     */
    public static View wrapInLinearLayout(View view, Context context) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout linearLayout = (LinearLayout) inflateLayout(context, ActivityLayoutRes.wrapperLayout);
        linearLayout.addView(view, layoutParams);
        return linearLayout;
    }

    /**
     * Picks the helper by SDK level: 8 and above use ListCheckedItems, lower levels use
     * WindowColumnTypes.
     */
    public static String getSelectedItemText(ListView listView) {
        if (getSdkVersion() >= 8) {
            return ListCheckedItems.getCheckedIdsString(listView);
        }
        return WindowColumnTypes.getCheckedIdsString(listView);
    }

    /**
     * Unboxes in list order into an array of the same size. The list must hold no null element,
     * since unboxing null throws.
     */
    public static long[] toLongArray(List<Long> list) {
        long[] rc = new long[list.size()];
        int i = 0;
        Iterator<Long> it = list.iterator();
        while (it.hasNext()) {
            rc[i] = it.next().longValue();
            i++;
        }
        return rc;
    }

    /**
     * The layout must contain a MyToolbar under IdRes.toolbarId, which becomes the support action
     * bar. removeShadow sets its elevation to zero, which only has an effect from API 21.
     */
    public static void setContentViewWithToolbar(int layoutResId, AppCompatActivity activity, boolean removeShadow) {
        activity.setContentView(layoutResId);
        MyToolbar toolbar = (MyToolbar) activity.findViewById(IdRes.toolbarId);
        activity.setSupportActionBar(toolbar);
        if (removeShadow) {
            setElevationCompat(toolbar, 0);
        }
    }

    /**
     * The saved language is applied before the title is set, so titleId is resolved in the chosen
     * locale.
     */
    public static void setTitleWithLocale(Activity activity, int titleId) {
        applyLanguage(activity);
        activity.setTitle(titleId);
    }

    /**
     * titleId is resolved with activity.getString before setupActivity applies the saved language,
     * so the title uses the resources as they are configured at call time.
     */
    public static void setupDialogTitle(AppCompatActivity activity, int layoutResId, int titleId, boolean removeShadow) {
        setupActivity(activity, layoutResId, activity.getString(titleId), removeShadow);
    }

    /**
     * Order matters: the locale goes in before setContentView, so the inflated layout and any
     * later string lookups use the selected language.
     */
    public static void setupActivity(AppCompatActivity activity, int layoutResId, String title, boolean removeShadow) {
        applyLanguage(activity);
        setContentViewWithToolbar(layoutResId, activity, removeShadow);
        activity.setTitle(title);
    }

    /**
     * Below API 21 View.setElevation does not exist, so the call is skipped there and shadows stay
     * as drawn by the theme.
     */
    @TargetApi(21)
    public static void setElevationCompat(View view, float elevation) {
        if (Build.VERSION.SDK_INT >= 21) {
            view.setElevation(elevation);
        }
    }

    /**
     * Both bounds are inclusive: isSdkInRange(21, 23) is true on levels 21, 22 and 23.
     */
    public static boolean isSdkInRange(int minVersion, int maxVersion) {
        int sdkVersion = Build.VERSION.SDK_INT;
        return sdkVersion >= minVersion && sdkVersion <= maxVersion;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The density is read from Resources.getSystem(), the system-wide display metrics, not from
     * the given context. The result is not rounded, so 3 dp at density 2.75 gives 8.25.
     */
    public static float dpToPx(Context context, float dp) {
        context.getResources();
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel for non-negative values: 6 dp at
     * density 2.75 is 16.5, then 17.0, then 17, and 3 dp at 1.5 is 4.5, then 5. For negative
     * values the cast truncates toward zero instead.
     */
    public static int scaleRound(float density, float dp) {
        return (int) ((dp * density) + 0.5f);
    }

    /**
     * Same rounding as scaleRound, for a whole-number dp value.
     */
    public static int scaleRoundInt(float density, int dp) {
        return (int) ((dp * density) + 0.5f);
    }

    /**
     * Uses the context's own display density, unlike dpToPx, and rounds through scaleRound.
     */
    public static int dpToPixels(Context context, float dp) {
        return scaleRound(getDensity(context), dp);
    }

    public static int dpToPixelsInt(Context context, int dp) {
        return scaleRoundInt(getDensity(context), dp);
    }

    /**
     * From API 13 the configuration reports the width in dp directly. Older levels divide the
     * pixel width by density and truncate, so 720 px at density 2.0 gives 360.
     */
    public static int getScreenWidthDp(Context context) {
        int sdkVersion = getSdkVersion();
        Resources resources = context.getResources();
        if (sdkVersion >= 13) {
            return resources.getConfiguration().screenWidthDp;
        }
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        return (int) (displayMetrics.widthPixels / displayMetrics.density);
    }

    // True when the shorter side of the screen is at least 4.5 inches
    private static boolean isLargeScreen(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Width and height each use their own physical dpi to get inches. For example, 1080 px at
        // 420 xdpi is about 2.57 inches, below 4.5, so such a screen is not large.
        return Math.min(displayMetrics.heightPixels / displayMetrics.ydpi, displayMetrics.widthPixels / displayMetrics.xdpi) >= 4.5;
    }

    /**
     * Everything under the 4.5-inch threshold counts as small. buildSettingsIntent uses this to
     * choose between the single-list and the header preference screens.
     */
    public static boolean isSmallScreen(Context context) {
        return !isLargeScreen(context);
    }

    /**
     * Blank or unparsable text reads as 0 through parseIntOrZero, and decimal text is truncated.
     */
    public static int getIntValue(EditText editText) {
        return parseIntOrZero(editText.getText().toString());
    }

    /**
     * Checked gives 1 and unchecked gives 0, the integer form that isCheckBoxChanged compares
     * against.
     */
    public static int checkBoxToInt(CheckBox checkBox) {
        return booleanToInt(checkBox.isChecked());
    }

    /**
     * The saved state is an int where only 1 means checked. A missing key reads 0, so a box that
     * is now checked counts as changed against it.
     */
    public static boolean isCheckBoxChanged(CheckBox checkBox, String key, Bundle bundle) {
        return checkBox.isChecked() != isOne(bundle.getInt(key));
    }

    public static boolean isOne(int value) {
        return value == 1;
    }

    /**
     * A missing or null saved string compares as empty, so an empty field against an absent key is
     * not a change.
     */
    public static boolean isTextChangedFromBundle(EditText editText, String key, Bundle bundle) {
        return !StringUtils.areEqual(editText.getText().toString(), StringUtils.nullToEmpty(bundle.getString(key)));
    }

    /**
     * Builds a DateValue from the bundle under key and compares it with eq; changed means not
     * equal.
     */
    public static boolean isDateChanged(CommonUtils.DateValue date, String key, Bundle bundle) {
        return !date.eq(new CommonUtils.DateValue(bundle, key));
    }

    /**
     * Reads the saved date under an empty key through isDateChangedWithKey.
     */
    public static boolean isDateChangedNoKey(EditTextDate editTextDate, Bundle bundle) {
        return isDateChangedWithKey(editTextDate, "", bundle);
    }

    public static boolean isDateChangedWithKey(EditTextDate editTextDate, String key, Bundle bundle) {
        return isDateChanged(editTextDate.getValidDate(), key, bundle);
    }

    /**
     * Compares the parsed field, which is 0 for blank or bad text, with the saved int, which is 0
     * when absent. A blank field against a missing key is therefore unchanged.
     */
    public static boolean isIntChangedFromBundle(EditText editText, String key, Bundle bundle) {
        return getIntValue(editText) != bundle.getInt(key);
    }

    /**
     * No selection (position -1) with no saved key counts as unchanged. Otherwise the selected row
     * id is compared with the saved long, which defaults to 0.
     */
    public static boolean isSpinnerChangedFromBundle(Spinner spinner, String key, Bundle bundle) {
        if (spinner.getSelectedItemPosition() == -1 && !bundle.containsKey(key)) {
            return false;
        }
        return spinner.getSelectedItemId() != bundle.getLong(key, 0);
    }

    /**
     * At least one button must be passed, because the error is always shown on, or cleared from,
     * buttons[0]. Any checked button clears the error and returns true.
     */
    public static boolean validateRadioChecked(Context context, boolean requestFocus, RadioButton... buttons) {
        for (RadioButton button : buttons) {
            if (button.isChecked()) {
                buttons[0].setError(null);
                return true;
            }
        }
        RadioButton firstButton = buttons[0];
        firstButton.setError(context.getString(StringRes.requiredField));
        if (requestFocus) {
            firstButton.requestFocus();
        }
        return false;
    }

    /**
     * Only zero length fails; whitespace counts as content. The error is set or cleared on every
     * call, so the field always reflects the latest check.
     */
    public static boolean validateNotEmpty(EditText editText, Context context, boolean requestFocus) {
        if (editText.getText().length() == 0) {
            editText.setError(context.getString(StringRes.requiredField));
            if (requestFocus) {
                editText.requestFocus();
            }
            return false;
        }
        editText.setError(null);
        return true;
    }

    /**
     * validateNotEmpty runs first, so an empty field gets the required-field error rather than the
     * invalid-value one. The value comes from getIntValue, so "3.9" counts as 3.
     */
    public static boolean validateMinValue(EditText editText, Context context, boolean requestFocus, int minValue) {
        if (validateNotEmpty(editText, context, requestFocus)) {
            if (getIntValue(editText) >= minValue) {
                editText.setError(null);
                return true;
            }
            editText.setError(context.getString(StringRes.invalidValue));
            if (requestFocus) {
                editText.requestFocus();
            }
        }
        return false;
    }

    /**
     * Checks run in the order empty, minimum, maximum, and each failing stage sets its own error
     * and optional focus. For a range of 1 to 12, "" fails as required, "0" and "13" fail as
     * invalid, and "7" passes.
     */
    public static boolean validateRange(EditText editText, Context context, boolean requestFocus, int minValue, int maxValue) {
        if (validateMinValue(editText, context, requestFocus, minValue)) {
            if (getIntValue(editText) <= maxValue) {
                editText.setError(null);
                return true;
            }
            editText.setError(context.getString(StringRes.invalidValue));
            if (requestFocus) {
                editText.requestFocus();
            }
        }
        return false;
    }

    /**
     * Position 0 is taken as the unchosen placeholder row. The error is shown on the selected
     * view, which must be a TextView for the cast.
     */
    public static boolean validateSpinner(Spinner spinner, Context context, boolean requestFocus) {
        TextView selectedView = (TextView) spinner.getSelectedView();
        if (spinner.getSelectedItemPosition() == 0) {
            selectedView.setError(context.getString(StringRes.requiredField));
            if (requestFocus) {
                spinner.requestFocus();
            }
            return false;
        }
        selectedView.setError(null);
        return true;
    }

    /**
     * Acts only when some view has focus: that focus is cleared, and the soft keyboard is hidden
     * using the view's window token.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * When the field is still empty, the dialog window asks for the keyboard and the field takes
     * focus before show. A prefilled field opens without forcing the keyboard.
     */
    public static void showDialogWithKeyboard(AlertDialog.Builder builder, EditText edtName) {
        AlertDialog dialog = builder.create();
        if (StringUtils.isTextEmpty(edtName)) {
            setAdjustResize(dialog);
            edtName.requestFocus();
        }
        dialog.show();
    }

    /**
     * Sets SOFT_INPUT_STATE_VISIBLE on the dialog window so the keyboard opens with the dialog; a
     * dialog without a window is left unchanged.
     */
    public static void setAdjustResize(AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * SOFT_INPUT_STATE_HIDDEN keeps the keyboard closed when the activity window first shows.
     */
    public static void setKeyboardPanHidden(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Builds a format string such as "%03d": formatWithZeros(7, 3) gives "007", and a wider value
     * such as 1234 is printed in full.
     */
    public static String formatWithZeros(int value, int digits) {
        return String.format("%0" + String.valueOf(digits) + "d", value);
    }

    /**
     * The dialog must be an android.app.AlertDialog with a list. The checked position is its
     * single-choice selection, or ListView.INVALID_POSITION (-1) when nothing is checked.
     */
    public static int getSelectedDialogPosition(DialogInterface dialog) {
        AlertDialog d = (AlertDialog) dialog;
        ListView listView = d.getListView();
        return listView.getCheckedItemPosition();
    }

    public static void showCursorDialog(final Cursor cursor, int titleId, int neutralId, final Activity activity, final GroupCreateListener listener) {
        showCursorPicker(cursor, activity.getString(titleId), neutralId, activity, listener);
    }

    /**
     * A null cursor shows nothing. The cursor must stay open while the dialog is up, because each
     * click moves it to the clicked row and reads Name and _id there. The neutral button opens an
     * empty editor for a new group (id -2) titled with the neutral label.
     */
    public static void showCursorPicker(final Cursor cursor, final CharSequence title, final int neutralId, final Activity activity, final GroupCreateListener listener) {
        if (cursor != null) {
            try {
                // The adapter binds the Name column. Failures while building or showing the dialog
                // go to ErrorReporter.showError instead of propagating.
                SimpleCursorAdapter adapter = createNameAdapter(activity, cursor);
                new AlertDialog.Builder(activity).setTitle(title).setIcon(getAppIcon(activity)).setAdapter(adapter, new DialogInterface.OnClickListener() {

                    @SuppressLint("Range")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Adapter positions match cursor rows one to one, so which is the row to
                        // read.
                        cursor.moveToPosition(which);
                        String name = cursor.getString(cursor.getColumnIndex("Name"));
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                        // The picker's title is reused as the editor title for the chosen existing
                        // group.
                        showGroupEditorWithDefaults(name, id, activity, title.toString(), listener);
                    }
                }).setNegativeButton(StringRes.cancel, null).setNeutralButton(neutralId, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showGroupEditorWithDefaults("", -2L, activity, activity.getString(neutralId), listener);
                    }
                }).show();
            } catch (Exception e) {
                ErrorReporter.showError(e, activity);
            }
        }
    }

    public static void showCursorDialogSimple(Cursor cursor, int titleId, Activity activity, GroupCreateListener listener) {
        showCursorPickerDefault(cursor, activity.getString(titleId), activity, listener);
    }

    /**
     * StringRes.defaultNeutralLabel becomes the label of the new-group button.
     */
    public static void showCursorPickerDefault(Cursor cursor, CharSequence title, Activity activity, GroupCreateListener listener) {
        showCursorPicker(cursor, title, StringRes.defaultNeutralLabel, activity, listener);
    }

    /**
     * Passes an empty name and id -2, which showGroupEditor treats as creating a group.
     */
    public static void showNewGroupDialog(final Activity activity, int titleId, GroupCreateListener listener) {
        showGroupEditorWithDefaults("", -2L, activity, activity.getString(titleId), listener);
    }

    /**
     * Only activities implementing Refreshable are refreshed; any other activity is left alone.
     */
    public static void refreshIfRefreshable(Activity activity) {
        if (activity instanceof Refreshable) {
            ((Refreshable) activity).refresh();
        }
    }

    public static void showAddGroupDialog(Activity activity, GroupCreateListener listener) {
        showNewGroupDialog(activity, StringRes.addGroupTitle, listener);
    }

    /**
     * A fresh ActivityLayoutRes.groupEditorLayout is inflated on every call, so the dialog never
     * gets a view that already has a parent.
     */
    public static void showGroupEditorWithDefaults(final String name, final long groupId, Activity activity, String title, GroupCreateListener listener) {
        showGroupEditor(name, groupId, activity, title, inflateLayout(activity, ActivityLayoutRes.groupEditorLayout), listener);
    }

    /**
     * The title follows the id: -2 (a new group) uses titleId2, and any other id uses titleId.
     */
    public static void showGroupDialog(String name, long groupId, Activity activity, int titleId, int titleId2, View view, GroupCreateListener listener) {
        showGroupEditor(name, groupId, activity, activity.getString(groupId == -2L ? titleId2 : titleId), view, listener);
    }

    // A group id of -2 means a new group is being created
    public static void showGroupEditor(final String name, final long groupId, final Activity activity, String title, final View view, final GroupCreateListener listener) {
        // newGroup decides both the buttons and the callbacks. Creation calls onNewGroup; for an
        // existing group, edit, cancel and delete reach the caller only when the listener is a
        // GroupEditListener.
        final boolean newGroup = groupId == -2L;
        // The view must contain IdRes.nameId. The label and the search button are looked up in the
        // same view.
        final TextView nameView = (TextView) view.findViewById(IdRes.nameId);
        final TextView labelView = (TextView) view.findViewById(IdRes.labelId);
        // The label view is optional in the layout; when present, it gets the group-name label
        // followed by a colon.
        if (labelView != null) {
            labelView.setText(activity.getString(StringRes.groupNameLabel).concat(":"));
        }
        nameView.setText(name);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setView(view).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The name is read when OK is pressed, so the listener gets exactly what was
                // typed, with no trimming or empty check.
                String newName = nameView.getText().toString();
                if (newGroup) {
                    listener.onNewGroup(newName, view);
                } else if (listener instanceof GroupEditListener) {
                    ((GroupEditListener) listener).onEditGroup(groupId, newName, view);
                }
                // Runs after the listener call, so the activity refreshes with the listener's
                // changes already made.
                refreshIfRefreshable(activity);
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener instanceof GroupEditListener) {
                    ((GroupEditListener) listener).onCancel();
                }
            }
        });
        // Delete is offered only for an existing group. Its label is StringRes.groupLabel
        // formatted with an empty argument.
        if (!newGroup) {
            builder.setNeutralButton(activity.getResources().getString(StringRes.groupLabel, ""), new DeleteGroupDialogListener(activity, name, listener, groupId));
        }
        AlertDialog dialog = builder.create();
        // A new group opens with the keyboard requested and the name field focused; editing an
        // existing group opens without forcing the keyboard.
        if (newGroup) {
            setAdjustResize(dialog);
            nameView.requestFocus();
        }
        dialog.show();
        // The search button is wired after show. The layout must contain IdRes.searchButtonId,
        // because the button is used on both branches.
        ImageButton searchButton = (ImageButton) view.findViewById(IdRes.searchButtonId);
        if (listener instanceof GroupSearchListener) {
            searchButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((GroupSearchListener) listener).onSearchClick(groupId);
                    // Searching from an existing group's editor closes that editor; a new group's
                    // editor stays open.
                    if (!newGroup && dialog != null) {
                        dialog.cancel();
                    }
                }
            });
        } else {
            // Listeners without search support hide the button entirely, and it takes no space.
            searchButton.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates with no parent, so the root's layout_* attributes are not applied until a caller
     * adds the view somewhere. The context is wrapped in ThemeRes.start, so the layout is styled
     * by that theme whatever the caller's theme is.
     */
    public static View inflateLayout(Context context, int layoutId) {
        return getInflater(context).inflate(layoutId, null);
    }

    private static LayoutInflater getInflater(Context context) {
        return LayoutInflater.from(new ContextThemeWrapper(context, ThemeRes.start));
    }

    /**
     * Maps the Name column to text1 in the app's list item layout, with a simple drop-down row.
     * The cursor needs an _id column, as SimpleCursorAdapter requires, and flag 0 registers no
     * content observer.
     */
    public static SimpleCursorAdapter createNameAdapterWithLayout(Context context, Cursor cursor) {
        String[] from = new String[] { "Name" };
        int[] to = new int[] { android.R.id.text1 };
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, ActivityLayoutRes.listItemLayout, cursor, from, to, 0);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        return adapter;
    }

    /**
     * Single-layout variant used by the cursor picker, with the same Name mapping and the same _id
     * requirement.
     */
    public static SimpleCursorAdapter createNameAdapter(Context context, Cursor cursor) {
        String[] from = new String[] { "Name" };
        int[] to = new int[] { android.R.id.text1 };
        return new SimpleCursorAdapter(context, android.R.layout.simple_list_item_1, cursor, from, to, 0);
    }

    /**
     * Rows come from the string-array resource optionsId, in resource order, shown in the app's
     * list layout.
     */
    public static ArrayAdapter createStringAdapter(Context context, int optionsId) {
        ArrayAdapter adapter = new ArrayAdapter<>(context, ActivityLayoutRes.listItemLayout, context.getResources().getStringArray(optionsId));
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        return adapter;
    }

    public static String joinNames(Context context, String firstName, String lastName) {
        return joinNameParts(context, firstName, null, lastName);
    }

    public static String joinNameFromFields(Context context, EditText firstName, EditText lastName) {
        return joinNames(context, firstName.getText().toString(), lastName.getText().toString());
    }

    /**
     * Part order depends on DbAdapter.isLastNameFirst: first "Ana" and last "Silva" give "Silva
     * Ana" in last-first mode and "Ana Silva" otherwise. Empty or null parts are skipped. trim
     * removes the leading space left when the part placed first is missing, so "Ana" alone with no
     * last name gives "Ana".
     */
    public static String joinNameParts(Context context, String firstName, String middleName, String lastName) {
        StringBuilder name = new StringBuilder();
        if (DbAdapter.isLastNameFirst(context)) {
            if (!StringUtils.isEmpty(lastName)) {
                name.append(lastName);
            }
            if (!StringUtils.isEmpty(middleName)) {
                name.append(" ");
                name.append(middleName);
            }
            if (!StringUtils.isEmpty(firstName)) {
                name.append(" ");
                name.append(firstName);
            }
        } else {
            if (!StringUtils.isEmpty(firstName)) {
                name.append(firstName);
            }
            if (!StringUtils.isEmpty(middleName)) {
                name.append(" ");
                name.append(middleName);
            }
            if (!StringUtils.isEmpty(lastName)) {
                name.append(" ");
                name.append(lastName);
            }
        }
        return name.toString().trim();
    }

    /**
     * Reads the FirstName, MiddleName and LastName keys; absent keys come back null and are
     * skipped.
     */
    public static String joinNameFromBundle(Context context, Bundle bundle) {
        return joinNameParts(context, bundle.getString("FirstName"), bundle.getString("MiddleName"), bundle.getString("LastName"));
    }

    /**
     * Chooses by SDK level: 11 and up uses CursorColumnTypes, 8 to 10 uses ListCheckedItems, and
     * lower levels use WindowColumnTypes.
     */
    public static int getCheckedItemCount(ListView listView) {
        if (getSdkVersion() >= 11) {
            return CursorColumnTypes.getCheckedCount(listView);
        }
        if (getSdkVersion() >= 8) {
            return ListCheckedItems.getCheckedCount(listView);
        }
        return WindowColumnTypes.getCheckedCount(listView);
    }

    /**
     * Type codes per column index come from CursorColumnTypes from API 11 and from
     * WindowColumnTypes below it; toBundle switches on these codes.
     */
    public static int[] getColumnTypes(Cursor cursor) {
        if (getSdkVersion() >= 11) {
            return CursorColumnTypes.columnTypes(cursor);
        }
        return WindowColumnTypes.columnTypes(cursor);
    }

    /**
     * Leaves the cursor open, so the caller still owns it and must close it.
     */
    public static Bundle cursorToBundle(Cursor cursor) {
        return toBundle(cursor, false);
    }

    // Copies the current cursor row into a bundle keyed by column name
    public static Bundle toBundle(Cursor cursor, boolean closeCursor) {
        // A null cursor, or one not yet moved onto a row, gives null. In that case the cursor is
        // not closed even when closeCursor is true.
        if (cursor != null && !cursor.isBeforeFirst()) {
            Bundle bundle = new Bundle();
            // Column types are read once for the current row, in an array indexed by column index.
            int[] columnTypes = getColumnTypes(cursor);
            try {
                for (String column : cursor.getColumnNames()) {
                    int columnIndex = cursor.getColumnIndex(column);
                    // Each handled code writes the value with the matching Bundle type under the
                    // column name. A column whose code has no case is left out of the bundle.
                    switch (columnTypes[columnIndex]) {
                        case 1:
                            bundle.putInt(column, cursor.getInt(columnIndex));
                            break;
                        case 2:
                            bundle.putFloat(column, cursor.getFloat(columnIndex));
                            break;
                        case 3:
                            bundle.putString(column, cursor.getString(columnIndex));
                            break;
                        case 8:
                            bundle.putLong(column, cursor.getLong(columnIndex));
                            break;
                        case 9:
                            bundle.putDouble(column, cursor.getDouble(columnIndex));
                            break;
                        default:
                            break;
                    }
                }
            } finally {
                // With closeCursor set, the close sits in finally, so the cursor is closed even
                // when reading a column throws.
                if (closeCursor) {
                    cursor.close();
                }
            }
            return bundle;
        }
        return null;
    }

    /**
     * An empty spinner, or one with no selected item, gives 0 instead of an invalid row id.
     */
    public static long getSelectedItemId(Spinner spinner) {
        if (spinner.getSelectedItem() != null) {
            return spinner.getSelectedItemId();
        }
        return 0;
    }

    /**
     * Negative positions are ignored, and so are positions at or past the adapter's count. With no
     * adapter set, any non-negative position is passed on.
     */
    public static void setSpinnerSelection(Spinner spinner, int selection) {
        if (selection >= 0 && (spinner.getAdapter() == null || selection < spinner.getAdapter().getCount())) {
            spinner.setSelection(selection);
        }
    }

    /**
     * Writes only to a non-null field that is currently shown. For an AutoCompleteTextView, the
     * drop-down that setText can open is dismissed. The return says whether the text was written.
     */
    public static boolean setTextIfShown(EditText editText, String text) {
        if (editText != null && editText.isShown()) {
            editText.setText(text);
            if (editText instanceof AutoCompleteTextView) {
                ((AutoCompleteTextView) editText).dismissDropDown();
            }
            return true;
        }
        return false;
    }

    /**
     * Empty text hides the view and also clears it, so a reused view does not keep old text. The
     * return tells the caller whether anything is shown.
     */
    public static boolean bindTextView(TextView textView, String text) {
        if (StringUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
            textView.setText("");
            return false;
        }
        textView.setVisibility(View.VISIBLE);
        textView.setText(text);
        return true;
    }

    /**
     * Same show and hide rule as bindTextView, with the text formatted into the labelId string.
     */
    public static boolean bindFormattedText(TextView textView, String text, Context context, int labelId) {
        if (StringUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
            textView.setText("");
            return false;
        }
        textView.setVisibility(View.VISIBLE);
        textView.setText(StringUtils.format(context, labelId, text));
        return true;
    }

    /**
     * Hidden and cleared when the DateValue is empty; otherwise the date is formatted with the
     * labelId string.
     */
    public static boolean bindDateView(TextView dateText, CommonUtils.DateValue date, Context context, int labelId) {
        if (date.isEmpty()) {
            dateText.setVisibility(View.GONE);
            dateText.setText("");
            return false;
        }
        dateText.setVisibility(View.VISIBLE);
        dateText.setText(date.format(context, labelId));
        return true;
    }

    public static String integerToString(Integer value) {
        if (value == null) {
            return null;
        }
        return String.valueOf(value);
    }

    /**
     * Null stays null; true gives "1" and false gives "0", the form GroupFilter binds into SQL.
     */
    public static String booleanToString(Boolean value) {
        if (value == null) {
            return null;
        }
        return String.valueOf(booleanToInt(value.booleanValue()));
    }

    /**
     * Null or empty text gives null rather than an empty Uri.
     */
    public static Uri parseUriOrNull(String uri) {
        if (StringUtils.isEmpty(uri)) {
            return null;
        }
        return Uri.parse(uri);
    }

    public static String longToString(Long value) {
        if (value == null) {
            return null;
        }
        return String.valueOf(value);
    }

    /**
     * FirstInstall is stored in seconds by runFirstLaunchChecks, and a missing value counts as 0.
     * For an install time T and 30 days, the result is T + 2,592,000.
     */
    private static long getInstallTimePlus(SharedPreferences preferences, int days) {
        return preferences.getLong("FirstInstall", 0) + daysToMillis(days);
    }

    /**
     * A stored key holds the next due time written by setLastTimeWithDelay. Without it, the first
     * due time is the install time plus defaultDays.
     */
    private static long getLastTimeOrInstall(SharedPreferences preferences, String key, int defaultDays) {
        return preferences.contains(key) ? preferences.getLong(key, 0) : getInstallTimePlus(preferences, defaultDays);
    }

    /**
     * True once the given number of days has passed since FirstInstall. When no install time is
     * stored, the base is 0.
     */
    public static boolean isDaysElapsed(Context context, int days) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return CommonUtils.nowSeconds() >= getInstallTimePlus(preferences, days);
    }

    /**
     * Multiplies by 86,400, so 7 gives 604,800. The result is added to values taken from
     * CommonUtils.nowSeconds, which keeps all stored due times in one unit.
     */
    public static long daysToMillis(int days) {
        return ((long) days) * 24 * 60 * 60;
    }

    public static int booleanToInt(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * Passes id 0 to buildDateIdFor, so the id term adds nothing.
     */
    public static int computeVersionCode(int value, CommonUtils.DateValue date, int extra) {
        return buildDateIdFor(0L, value, date, extra);
    }

    /**
     * Packs the date into decimal positions: value + |year − 2000| × 100000 + month × 1000 + day ×
     * 10 + extra, and combineId then adds id × 17. A year 25 past 2000 adds 2,500,000, month field
     * 3 adds 3,000, day 15 adds 150, so value 1 and extra 2 give 2,503,153 with id 0.
     */
    public static int buildDateIdFor(long id, int value, CommonUtils.DateValue date, int extra) {
        return combineId(id, value + Math.abs(date.year - 2000) * 100000 + date.month * 1000 + date.day * 10 + extra);
    }

    /**
     * Adds type × 101 to value before combining: value 5, type 2 and id 3 give 5 + 202 + 51 = 258.
     */
    public static int combineTypedId(int value, long id, int type) {
        return combineId(id, value + type * 101);
    }

    /**
     * id is cast to int before the multiply, so ids outside the int range are truncated. Id 3 with
     * value 10 gives 10 + 51 = 61.
     */
    public static int combineId(long id, int value) {
        return value + (int) id * 17;
    }

    /**
     * Builds a reminder entry from the ConfigReader settings and schedules it under idValue;
     * combineId with id 0 leaves idValue unchanged. When create returns null nothing is scheduled,
     * and the text is returned either way.
     */
    public static String sendTrackedEvent(Context context, String text, int first, int second, int idValue) {
        ReminderScheduler.Entry entry = ReminderScheduler.create(context, first, second, text, ConfigReader.getSettings(context));
        if (entry != null) {
            entry.schedule(context, combineId(0L, idValue));
        }
        return text;
    }

    /**
     * From API 23, Context.getColor resolves the color with the context's theme; older levels use
     * the Resources lookup.
     */
    public static int getColorCompat(Context context, int colorId) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColor(colorId);
        }
        return context.getResources().getColor(colorId);
    }

    /**
     * Asks the PackageManager about this package, so any Context works, not only an Activity.
     */
    public static boolean hasPermission(Context context, String permission) {
        return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A package counts as installed only if it has a launch intent that resolves to an activity.
     * Any Throwable along the way gives false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        boolean found = false;
        try {
            PackageManager manager = context.getPackageManager();
            Intent launchIntent = manager.getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                if (!manager.queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
                    found = true;
                }
            }
        } catch (Throwable th) {
        }
        return found;
    }

    /**
     * A null intent gives false; otherwise the result is true when at least one activity matches
     * with MATCH_DEFAULT_ONLY.
     */
    private static boolean canResolveIntent(Context context, Intent intent) {
        if (intent == null) {
            return false;
        }
        List list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            return true;
        }
        return false;
    }

    // Looks for one of the Huawei system manager screens that control background apps
    private static Intent getPowerManagerIntent(Context context, boolean appScoped) {
        // Tries three explicit activities of the system manager package in turn, reusing one
        // Intent, and then the package's launcher entry. The first one that resolves is returned,
        // and null means none exists on this device.
        Intent intent = new Intent();
        intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        if (canResolveIntent(context, intent)) {
            return intent;
        }
        intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
        if (canResolveIntent(context, intent)) {
            return intent;
        }
        intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        if (canResolveIntent(context, intent)) {
            return intent;
        }
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.huawei.systemmanager");
        if (canResolveIntent(context, launchIntent)) {
            return launchIntent;
        }
        return null;
    }

    public static boolean isWhatsAppInstalled(Context context) {
        return isAppInstalled(context, "com.whatsapp");
    }

    public static boolean isPlayStoreInstalled(Context context) {
        return isAppInstalled(context, "com.android.vending");
    }

    /**
     * Encodes for a URL query, with spaces turned into "+". On the checked exception the error is
     * logged and the value is returned unencoded.
     */
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            ErrorReporter.log(e);
            return value;
        }
    }

    /**
     * With no phone, the text goes to the share path instead. Otherwise separators are stripped,
     * and a number without "+" gets the detected dialing code in front unless it already starts
     * with it: "12 34-56" with code "44" becomes "44123456". Failures, including no app able to
     * open the link, are logged.
     */
    public static void openWhatsAppChat(Context context, String phone, String message) {
        try {
            if (StringUtils.isEmpty(phone)) {
                shareToWhatsApp(context, message, null);
                return;
            }
            String strippedNumber = PhoneNumberUtils.stripSeparators(phone);
            if (!strippedNumber.startsWith("+")) {
                String defaultCode = new CountryDetector().getDialingCode(context);
                if (!strippedNumber.startsWith(defaultCode)) {
                    strippedNumber = defaultCode.concat(strippedNumber);
                }
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + strippedNumber + "&text=" + urlEncode(message)));
            context.startActivity(intent);
        } catch (Exception e) {
            ErrorReporter.logError(e, context);
        }
    }

    /**
     * One URI goes in EXTRA_STREAM with ACTION_SEND, and more than one switches to
     * ACTION_SEND_MULTIPLE with the whole list. A null or empty list sends only text. The intent
     * is pinned to one package, so startActivity fails when that package is absent, and the
     * failure is logged.
     */
    public static void shareToWhatsApp(Context context, String message, ArrayList<Uri> uris) {
        try {
            Intent intent = new Intent();
            String action = Intent.ACTION_SEND;
            if (uris != null && uris.size() > 1) {
                action = Intent.ACTION_SEND_MULTIPLE;
            }
            intent.setAction(action);
            intent.setPackage("com.whatsapp");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            intent.setType("text/plain");
            if (uris != null) {
                if (uris.size() == 1) {
                    intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                    // Lets the receiving app read the shared content URIs.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else if (uris.size() > 1) {
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            context.startActivity(intent);
        } catch (Exception e) {
            ErrorReporter.logError(e, context);
        }
    }

    /**
     * Empty text copies nothing and returns false; true means the clip was set on the clipboard.
     */
    public static boolean copyToClipboard(Context context, String label, String text) {
        try {
            if (!StringUtils.isEmpty(text)) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(label, text);
                    int sdkVersion = Build.VERSION.SDK_INT;
                    if (sdkVersion >= 24) {
                        // Marks the copied content as sensitive so the system hides its preview
                        PersistableBundle extras = new PersistableBundle();
                        extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
                        clip.getDescription().setExtras(extras);
                    }
                    clipboard.setPrimaryClip(clip);
                    // API 33 and later show a system confirmation after a copy, so the toast
                    // appears only on older levels.
                    if (sdkVersion <= 32) {
                        ErrorReporter.showToast(context, StringRes.copiedToClipboard);
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            ErrorReporter.logError(e, context);
        }
        return false;
    }

    public static void openPlayStoreForApp(Context context) {
        openPlayStorePage(context, context.getPackageName());
    }

    /**
     * Opens the store's web listing for packageName, which the store app or a browser can handle;
     * failures are logged.
     */
    public static void openPlayStorePage(Context context, String packageName) {
        try {
            context.startActivity(buildPlayStoreIntent(packageName));
        } catch (Exception e) {
            ErrorReporter.logError(e, context);
        }
    }

    /**
     * Builds a VIEW intent for the https store listing of packageName.
     */
    public static Intent buildPlayStoreIntent(String packageName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=".concat(packageName)));
    }

    private static Intent buildStoreIntentForSelf(Activity activity) {
        return buildPlayStoreIntent(activity.getPackageName());
    }

    /**
     * Uses startActivityForResult so the caller's onActivityResult receives requestCode when the
     * user comes back; showRatePrompt passes 207.
     */
    public static void startRateActivity(Activity activity, int requestCode) {
        try {
            activity.startActivityForResult(buildStoreIntentForSelf(activity), requestCode);
        } catch (Exception e) {
            ErrorReporter.showError(e, activity);
        }
    }

    public static void noOp(Activity activity) {
    }

    /**
     * Small screens get the single-list MainPreferencesBase. Other screens get
     * MainPreferencesBaseHeader, which is told through the ":android:show_fragment" extra which
     * fragment to open. A null action opens the top level, with no action and no extra.
     */
    public static Intent buildSettingsIntent(Context context, String action) {
        Intent intent;
        if (isSmallScreen(context)) {
            intent = new Intent(context, MainPreferencesBase.class);
        } else {
            intent = new Intent(context, MainPreferencesBaseHeader.class);
            if (action != null) {
                intent.putExtra(":android:show_fragment", MainPreferencesBaseHeader.getPreferenceFragmentName(action, context));
            }
        }
        if (action != null) {
            intent.setAction(action);
        }
        return intent;
    }

    /**
     * Opens the top-level settings, with no action.
     */
    public static void openSettings(Activity activity) {
        openSettingsScreen(activity, null);
    }

    /**
     * Started for result with request code 0, whatever the action.
     */
    public static void openSettingsScreen(Activity activity, String action) {
        activity.startActivityForResult(buildSettingsIntent(activity, action), 0);
    }

    /**
     * Always forces the load to start at once.
     */
    public static <D> void startLoaderForced(AppCompatActivity activity, int id, Bundle args, LoaderManager.LoaderCallbacks<D> callbacks) {
        startLoader(activity, id, args, callbacks, true);
    }

    /**
     * Null callbacks do nothing. When the manager reports any running loader, loader id is
     * destroyed first. restartLoader then replaces whatever was under id, and loadNow calls
     * forceLoad so loading starts at once.
     */
    public static <D> void startLoader(AppCompatActivity activity, int id, Bundle args, LoaderManager.LoaderCallbacks<D> callbacks, boolean loadNow) {
        if (callbacks != null) {
            LoaderManager loaderManager = activity.getSupportLoaderManager();
            if (loaderManager.hasRunningLoaders()) {
                loaderManager.destroyLoader(id);
            }
            if (loadNow) {
                loaderManager.restartLoader(id, args, callbacks).forceLoad();
            } else {
                loaderManager.restartLoader(id, args, callbacks);
            }
        }
    }

    /**
     * Fragment variant of startLoader, with the same destroy, restart and force steps on the
     * fragment's LoaderManager.
     */
    public static <D> void startFragmentLoader(Fragment fragment, int id, Bundle args, LoaderManager.LoaderCallbacks<D> callbacks, boolean loadNow) {
        if (callbacks != null) {
            LoaderManager loaderManager = fragment.getLoaderManager();
            if (loaderManager.hasRunningLoaders()) {
                loaderManager.destroyLoader(id);
            }
            if (loadNow) {
                loaderManager.restartLoader(id, args, callbacks).forceLoad();
            } else {
                loaderManager.restartLoader(id, args, callbacks);
            }
        }
    }

    /**
     * Reads prefConflanguage, where an empty value means the system locale. Errors are shown
     * rather than thrown, so activity setup can go on.
     */
    public static void applyLanguage(Activity activity) {
        try {
            setLocale(activity, PreferenceManager.getDefaultSharedPreferences(activity).getString("prefConflanguage", ""));
        } catch (Exception e) {
            ErrorReporter.showError(e, activity);
        }
    }

    /**
     * "pt_BR" gives language pt with country BR, "fr" gives a language-only Locale, and "" gives
     * the system configuration's locale. Only the first two underscore-separated parts are used.
     */
    public static Locale parseLocale(String lang) {
        Locale locale;
        if ("".equals(lang)) {
            locale = Resources.getSystem().getConfiguration().locale;
        } else {
            String[] partial = lang.split("_");
            if (partial.length > 1) {
                locale = new Locale(partial[0], partial[1]);
            } else {
                locale = new Locale(lang);
            }
        }
        return locale;
    }

    /**
     * Changes the process default locale and the base context's resource configuration. From API
     * 17 the layout direction follows the locale, so right-to-left languages are mirrored. Only
     * strings loaded afterwards use the new locale, which is why setupActivity applies it before
     * inflating.
     */
    public static void setLocale(Activity activity, String language) {
        Locale locale = parseLocale(language);
        Locale.setDefault(locale);
        Resources resources = activity.getBaseContext().getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        if (Build.VERSION.SDK_INT >= 17) {
            configuration.setLayoutDirection(locale);
        }
        resources.updateConfiguration(configuration, displayMetrics);
    }

    /**
     * Reads the system resources' configuration rather than the activity's, and translateText uses
     * it as the target language.
     */
    public static Locale getSysLocale() {
        return Resources.getSystem().getConfiguration().locale;
    }

    public static boolean supportsOpenGlEs2(Context context) {
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion >= 131072;
    }

    /**
     * Inflates ActivityLayoutRes.featureLayout and fills text1 and text2, then gives the icon a
     * color and drawable chosen by PromptType. Every enum value has a case; the default branch
     * returns the view without icon styling.
     */
    public static View buildFeatureView(Context context, PromptType promptType, String title, String description) {
        int color;
        int iconId;
        View view = inflateLayout(context, ActivityLayoutRes.featureLayout);
        ((TextView) view.findViewById(android.R.id.text1)).setText(title);
        ((TextView) view.findViewById(android.R.id.text2)).setText(description);
        switch (promptType) {
            case Secretary:
                color = -11817649;
                iconId = DrawableRes.secretaryIcon;
                break;
            case Toolmaps:
                color = -8562613;
                iconId = DrawableRes.toolmapsIcon;
                break;
            case Territory:
                color = -1723828;
                iconId = DrawableRes.territoryIcon;
                break;
            case WaterMeter:
                color = -9070399;
                iconId = DrawableRes.waterIcon;
                break;
            case ServiceReports:
                color = -10378803;
                iconId = DrawableRes.serviceReportIcon;
                break;
            case MeetingSchedule:
                color = -5552196;
                iconId = DrawableRes.meetingIcon;
                break;
            case Relatorios:
                color = -16603150;
                iconId = DrawableRes.relatoriosIcon;
                break;
            default:
                return view;
        }
        // 6 dp rounded to pixels. The eight radii are the x and y radii of the four corners, all
        // equal.
        float cornerRadius = dpToPixelsInt(context, 6);
        GradientDrawable gradient = new GradientDrawable();
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setCornerRadii(new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius });
        gradient.setColor(color);
        ImageView iconView = (ImageView) view.findViewById(IdRes.iconId);
        // The rounded, colored rectangle sits behind the icon image.
        iconView.setBackgroundDrawable(gradient);
        iconView.setImageResource(iconId);
        return view;
    }

    /**
     * The checkbox writes its state to prefKey on every toggle using apply, so checking and then
     * unchecking leaves the key false. Callers read that key to skip the message next time.
     */
    public static View buildCheckboxView(Context context, CharSequence message, SharedPreferences preferences, final String prefKey) {
        View view = inflateLayout(context, ActivityLayoutRes.checkboxLayout);
        CheckBox checkBox = (AppCompatCheckBox) view.findViewById(android.R.id.checkbox);
        checkBox.setText(StringRes.dontShowAgain);
        ((TextView) view.findViewById(android.R.id.text1)).setText(message);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean(prefKey, isChecked).apply();
            }
        });
        return view;
    }

    public static void showTextInputDialogNoIcon(View view, EditText editText, String text, String title, String label, Context context, int id, OnTextEnteredListener listener) {
        showTextInputDialog(null, view, editText, text, title, label, context, id, listener);
    }

    /**
     * The view must contain the EditText passed in, while labelView is optional. OK hands the
     * field's text and id to the listener, cancel does nothing, and a tap outside does not dismiss
     * the dialog.
     */
    public static void showTextInputDialog(Drawable icon, View view, final EditText editText, String text, String title, String label, Context context, final int id, final OnTextEnteredListener listener) {
        TextView labelView = (TextView) view.findViewById(IdRes.labelId);
        if (labelView != null) {
            labelView.setText(StringUtils.toLabel(context, label));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setView(view).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String text = editText.getText().toString();
                listener.onOkClicked(id, text);
            }
        }).setNegativeButton(android.R.string.cancel, null);
        if (icon != null) {
            builder.setIcon(icon);
        }
        // The text is written after the dialog shows, because setTextIfShown writes only to a
        // visible field. The emptiness check in showDialogWithKeyboard therefore sees the field
        // before this text arrives.
        showDialogWithKeyboard(builder, editText);
        setTextIfShown(editText, text);
    }

    public static void showInputDialog(int inputType, String text, String title, String label, Context context, int id, OnTextEnteredListener listener) {
        showInputDialogWithType(null, inputType, text, title, label, context, id, listener);
    }

    /**
     * Creates a bare EditText with the given input type and wraps it so it spans the dialog's
     * width.
     */
    public static void showInputDialogWithType(Drawable icon, int inputType, String text, String title, String label, Context context, int id, OnTextEnteredListener listener) {
        EditText editText = new EditText(context);
        editText.setInputType(inputType);
        showTextInputDialog(icon, wrapInLinearLayout(editText, context), editText, text, title, label, context, id, listener);
    }

    public static void showInputDialogByRes(String text, int titleId, int labelId, Context context, int id, OnTextEnteredListener listener) {
        showInputDialogMultiline(text, context.getString(titleId), context.getString(labelId), context, id, listener);
    }

    public static void showInputDialogByResDefault(String text, int titleId, int labelId, Context context, int id, OnTextEnteredListener listener) {
        showInputDialogDefaultType(text, context.getString(titleId), context.getString(labelId), context, id, listener);
    }

    public static void showInputDialogMultiline(String text, String title, String label, Context context, int id, OnTextEnteredListener listener) {
        showInputDialog(8193, text, title, label, context, id, listener);
    }

    public static void showInputDialogDefaultType(String text, String title, String label, Context context, int id, OnTextEnteredListener listener) {
        showInputDialog(getMultilineInputType(), text, title, label, context, id, listener);
    }

    public static int getMultilineInputType() {
        return 131153;
    }

    /**
     * Only zero length counts as empty; whitespace counts as text.
     */
    public static boolean isEmptyText(EditTextAutoComplete editTextAutoComplete) {
        return StringUtils.isEmpty(editTextAutoComplete.getText().toString());
    }

    public static Drawable getAppIcon(Context context) {
        return getAccentIcon(context, DrawableRes.appIcon);
    }

    public static Drawable getDefaultIcon(Context context) {
        return getAccentIcon(context, DrawableRes.defaultIcon);
    }

    /**
     * Tints the icon with the theme's primary color.
     */
    public static Drawable getAccentIcon(Context context, int icon) {
        return getColoredIcon(context, icon, getPrimaryColor(context));
    }

    public static Drawable getSecondaryIcon(Context context) {
        return getAccentIcon(context, DrawableRes.secondaryIcon);
    }

    /**
     * mutate gives this drawable its own state, so the color filter does not spread to other
     * drawables loaded from the same resource. SRC_ATOP colors only the icon's opaque pixels.
     */
    public static Drawable getColoredIcon(Context context, int iconId, int color) {
        Drawable icon = getIconDrawable(context, iconId, true);
        icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return icon;
    }

    public static Drawable getIconDrawable(Context context, int icon, boolean full) {
        Drawable appIcon = context.getResources().getDrawable(icon);
        return tintIcon(appIcon, full);
    }

    public static Drawable getTintedIcon(Context context, int icon, int colorId) {
        return getColoredIcon(context, icon, context.getResources().getColor(colorId));
    }

    /**
     * With full, the drawable keeps its loaded alpha and only a warning is logged. Otherwise its
     * state is mutated and its alpha set to 30 of 255.
     */
    public static Drawable tintIcon(Drawable drawable, boolean full) {
        if (full) {
            Log.w("GetIcon", "Icon.mutate().setAlpha(255)");
        } else {
            drawable.mutate().setAlpha(30);
        }
        return drawable;
    }

    public static int getPrimaryColor(Context context) {
        return resolveThemeColor(context, ColorRes.primary);
    }

    public static int getSecondaryColor(Context context) {
        return resolveThemeColor(context, ColorRes.secondary);
    }

    public static int getTertiaryColor(Context context) {
        return resolveThemeColor(context, ColorRes.tertiary);
    }

    /**
     * Pressed uses the tertiary color and every other state the secondary one. The empty state set
     * matches any state, so it must come last or it would shadow the pressed entry.
     */
    public static StateListDrawable buildPressedStateDrawable(Context context) {
        int pressedColor = getTertiaryColor(context);
        int normalColor = getSecondaryColor(context);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(pressedColor));
        drawable.addState(new int[0], new ColorDrawable(normalColor));
        return drawable;
    }

    /**
     * resolveRefs is true, so an attribute that points to a color resource yields the color
     * itself. An attribute that does not resolve leaves data at 0, which is fully transparent.
     */
    public static int resolveThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    public static String wrapWithFont(Context context, int resourceId, String color) {
        return wrapFontColor(context.getString(resourceId), color);
    }

    /**
     * wrapFontColor("Hi", "#ff0000") wraps Hi in a font tag whose color attribute is #ff0000; the
     * text is inserted as given.
     */
    public static String wrapFontColor(String text, String color) {
        return "<font color=\"".concat(color).concat("\">").concat(text).concat("</font>");
    }

    /**
     * Always eight lowercase hex digits in alpha, red, green, blue order: 0xFF3366CC gives
     * "#ff3366cc".
     */
    public static String colorToHex(int color) {
        int alpha = Color.alpha(color);
        int blue = Color.blue(color);
        int green = Color.green(color);
        int red = Color.red(color);
        return "#" + toTwoHex(alpha) + toTwoHex(red) + toTwoHex(green) + toTwoHex(blue);
    }

    /**
     * Drops "#" and the two alpha digits from colorToHex and adds "#" back, so the tag gets a
     * six-digit color: 0xFF3366CC gives "#3366cc".
     */
    public static String colorizeText(Context context, String text, int colorId) {
        int color = getColorCompat(context, colorId);
        return wrapFontColor(text, "#" + colorToHex(color).substring(3));
    }

    /**
     * Pads with zeros on the left and keeps the last two characters: 15 gives "00f" and then "0f",
     * 255 gives "00ff" and then "ff".
     */
    private static String toTwoHex(int value) {
        String hex = "00".concat(Integer.toHexString(value));
        return hex.substring(hex.length() - 2, hex.length());
    }

    /**
     * When the package info cannot be read, the error is logged and null is returned.
     */
    private static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ErrorReporter.log(e);
            return null;
        }
    }

    /**
     * Gives 0 when the package info cannot be read. runFirstLaunchChecks compares this value with
     * lastVersion, and checkForUpdate subtracts it from the available version code.
     */
    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            ErrorReporter.log(e);
            return 0;
        }
    }

    private static AppUpdateManager getUpdateManager(Context context) {
        return AppUpdateManagerFactory.create(context);
    }

    /**
     * From API 21, asks the update manager for update info. Availability code 2 starts the update
     * flow with type 1, any other availability opens the store listing, and a failed query also
     * opens the listing. Below 21 nothing happens; thrown Errors are reported as fatal and other
     * exceptions as ordinary errors.
     */
    public static void requestReviewIfSupported(final Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                AppUpdateManager manager = getUpdateManager(activity);
                if (manager != null) {
                    manager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {

                        @Override
                        public void onSuccess(AppUpdateInfo updateInfo) {
                            if (updateInfo.updateAvailability() == 2) {
                                startUpdateFlow(activity, updateInfo, 1);
                            } else {
                                openPlayStoreForApp(activity);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {

                        @Override
                        public void onFailure(Exception e) {
                            openPlayStoreForApp(activity);
                        }
                    });
                }
            }
        } catch (Error e) {
            ErrorReporter.showFatalError(e, activity);
        } catch (Exception e2) {
            ErrorReporter.showError(e2, activity);
        }
    }

    /**
     * Both the store package and API 21 are needed before the in-app review path is used.
     */
    public static boolean isPlayStoreAvailable(Activity activity) {
        return isPlayStoreInstalled(activity) && getSdkVersion() >= 21;
    }

    /**
     * Returns true as soon as the review request is sent, before its outcome is known. The review
     * flow launches only if the request succeeds, and a failed request is dropped without a
     * message.
     */
    public static boolean requestInAppReview(final Activity activity) {
        try {
            if (isPlayStoreAvailable(activity)) {
                ReviewManager reviewManager = ReviewManagerFactory.create(activity);
                reviewManager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {

                    @Override
                    public void onComplete(Task<ReviewInfo> task) {
                        if (task.isSuccessful()) {
                            ReviewInfo reviewInfo = task.getResult();
                            reviewManager.launchReviewFlow(activity, reviewInfo);
                        }
                    }
                });
                return true;
            }
        } catch (Exception e) {
            ErrorReporter.showError(e, activity);
        }
        return false;
    }

    /**
     * The permission request goes through the given Fragment, so its onRequestPermissionsResult
     * receives the answer.
     */
    public static boolean checkPermissionsFragment(Activity activity, Fragment fragment, int requestCode, String... permissions) {
        return requestPermissionsInternal(activity, null, fragment, requestCode, permissions);
    }

    public static boolean checkPermissions(Activity activity, int requestCode, String... permissions) {
        return requestPermissionsInternal(activity, null, null, requestCode, permissions);
    }

    /**
     * Below API 23 permissions are granted at install, so the answer is true. Otherwise the
     * ungranted ones are collected, and if none remain the answer is true. If some are missing the
     * answer is false; unless requestCode is -1 (check only), a rationale toast appears when any
     * permission needs one, and the request goes to the first non-null of preferenceFragment,
     * fragment or activity.
     */
    private static boolean requestPermissionsInternal(Activity activity, PreferenceFragment preferenceFragment, Fragment fragment, int requestCode, String... permissions) {
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> permissionsToRequest = new ArrayList<>();
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(permission);
                }
            }
            if (permissionsToRequest.size() > 0) {
                if (requestCode != -1) {
                    boolean showRationale = false;
                    for (String permission : permissionsToRequest) {
                        if (activity.shouldShowRequestPermissionRationale(permission)) {
                            showRationale = true;
                        }
                    }
                    if (showRationale) {
                        ErrorReporter.showToast(activity, StringRes.permissionRationale);
                    }
                    String[] permissionsArray = permissionsToRequest.toArray(new String[0]);
                    if (preferenceFragment != null) {
                        preferenceFragment.requestPermissions(permissionsArray, requestCode);
                    } else if (fragment != null) {
                        fragment.requestPermissions(permissionsArray, requestCode);
                    } else {
                        activity.requestPermissions(permissionsArray, requestCode);
                    }
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Only the first entry of grantResults decides, and an empty array (an interrupted request)
     * gives false. A denial shows a toast except for request code 8502.
     */
    public static boolean checkPermissionResult(Activity activity, int requestCode, int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            if (requestCode != 8502) {
                ErrorReporter.showToast(activity, StringRes.permissionDenied);
            }
            return false;
        }
        return true;
    }

    /**
     * From API 30 no storage permission is requested, and the check passes.
     */
    public static boolean checkStoragePermission(Activity activity, int requestCode) {
        if (needsStoragePermission()) {
            return checkPermissions(activity, requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return true;
    }

    public static boolean checkNotificationPermission(Activity activity) {
        return checkNotificationPermissionOrRequest(activity, 1928);
    }

    /**
     * Below API 33 notifications need no runtime permission, so the check passes.
     * checkNotificationPermission uses request code 1928.
     */
    public static boolean checkNotificationPermissionOrRequest(Activity activity, int requestCode) {
        if (needsNotificationPermission()) {
            return checkPermissions(activity, requestCode, Manifest.permission.POST_NOTIFICATIONS);
        }
        return true;
    }

    public static boolean needsStoragePermission() {
        return Build.VERSION.SDK_INT < 30;
    }

    public static boolean hasStoragePermission(Context context) {
        if (!needsStoragePermission()) {
            return true;
        }
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Same SDK rule as checkNotificationPermissionOrRequest, but it only checks and never asks.
     */
    public static boolean canPostNotifications(Context context) {
        if (!needsNotificationPermission()) {
            return true;
        }
        return hasPermission(context, "android.permission.POST_NOTIFICATIONS");
    }

    public static boolean needsNotificationPermission() {
        return Build.VERSION.SDK_INT >= 33;
    }

    /**
     * Both factories add FLAG_IMMUTABLE from API 23. From API 31 a mutability flag is required
     * whenever a PendingIntent is created.
     */
    public static PendingIntent getBroadcastIntent(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getBroadcast(context, requestCode, intent, withImmutableFlag(flags));
    }

    public static PendingIntent getActivityIntent(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, withImmutableFlag(flags));
    }

    private static int withImmutableFlag(int flags) {
        if (Build.VERSION.SDK_INT >= 23) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /**
     * Without ACCESS_NETWORK_STATE the state cannot be read, so the network is assumed to be
     * available. A network that is still connecting also counts as available.
     */
    public static boolean isNetworkAvailable(Context context, boolean showError) {
        if (!hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return true;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (!(networkInfo != null && networkInfo.isConnectedOrConnecting())) {
            if (showError) {
                ErrorReporter.showToast(context, StringRes.networkUnavailable);
            }
            return false;
        }
        return true;
    }

    /**
     * Images need READ_MEDIA_IMAGES from API 33 and READ_EXTERNAL_STORAGE on levels 16 to 32;
     * below 16 the check passes.
     */
    public static boolean hasMediaPermission(Context context) {
        if (Build.VERSION.SDK_INT >= 33) {
            return hasPermission(context, Manifest.permission.READ_MEDIA_IMAGES);
        } else if (Build.VERSION.SDK_INT >= 16) {
            return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            return true;
        }
    }

    /**
     * Same SDK split as hasMediaPermission, but this one may send the request with requestCode.
     */
    public static boolean checkMediaPermission(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= 33) {
            return checkPermissions(activity, requestCode, Manifest.permission.READ_MEDIA_IMAGES);
        } else if (Build.VERSION.SDK_INT >= 16) {
            return checkPermissions(activity, requestCode, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            return true;
        }
    }

    /**
     * Both the default-account and the restore-menu preferences must be on, and each defaults to
     * false.
     */
    public static boolean isOnlineRestoreAvailable(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("prefDBOnlineAccountDefault", false) && preferences.getBoolean("prefDBOnlineRestoreMenu", false);
    }

    // Treats the app as rated when the user came back at least 8 seconds after opening the store
    public static void markRatedIfReturnedLater(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // RatedPrefIntent is stamped by the rate dialog's Yes button. When it was never written it
        // reads 0, so any current time passes the 8-second test.
        long intentTime = preferences.getLong("RatedPrefIntent", 0L);
        if (CommonUtils.nowSeconds() - intentTime >= 8L) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("RatedPrefOk", true);
            editor.apply();
        }
    }

    public static void showOptionalDialog(Context context, String message, DialogInterface.OnClickListener onOk) {
        showConfirmDialog(context, message, StringRes.optionalMessage, onOk);
    }

    public static void showRequiredDialog(Context context, String message, DialogInterface.OnClickListener onOk) {
        showConfirmDialog(context, message, StringRes.requiredMessage, onOk);
    }

    /**
     * The message argument fills showMessageDialog's title slot, and the string for titleId fills
     * its message slot.
     */
    public static void showConfirmDialog(Context context, String message, int titleId, DialogInterface.OnClickListener onOk) {
        showMessageDialog(context, message, context.getString(titleId), onOk);
    }

    /**
     * OK calls onOk, or only closes the dialog when onOk is null; Cancel only closes. The icon is
     * the secondary tinted icon.
     */
    public static void showMessageDialog(Context context, String title, String message, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(context).setTitle(title).setIcon(getSecondaryIcon(context)).setMessage(message).setPositiveButton(android.R.string.ok, onOk).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Contexts that are not activities never count as closing.
     */
    public static boolean isActivityClosing(Context context) {
        if (context instanceof Activity) {
            return isClosing((Activity) context);
        }
        return false;
    }

    public static boolean isClosing(Activity activity) {
        return ErrorReporter.isClosing(activity);
    }

    /**
     * Called only from runFirstLaunchChecks on a start with no version or SDK change, and only
     * from API 21. An install status of 11 with no available update completes the downloaded
     * update. When an update is available but not started here, a RatingFlowListener activity that
     * is still open is refreshed.
     */
    private static void checkForUpdate(final Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                AppUpdateManager manager = getUpdateManager(activity);
                if (manager != null) {
                    manager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {

                        @Override
                        public void onSuccess(AppUpdateInfo updateInfo) {
                            if (updateInfo.updateAvailability() == 2) {
                                // Staleness can be null when unknown, in which case only the
                                // version-code gap can start the update.
                                Integer stalenessDays = updateInfo.clientVersionStalenessDays();
                                // Offers a flexible update when the installed version is old or far behind
                                if ((stalenessDays != null && stalenessDays.intValue() >= 7 || updateInfo.availableVersionCode() - getVersionCode(activity) >= 5) && updateInfo.isUpdateTypeAllowed(0)) {
                                    // Installed code 120 against available code 126 is a gap of 6,
                                    // so the flow starts even when staleness is null.
                                    startUpdateFlow(activity, updateInfo, 0);
                                    return;
                                }
                                if (activity instanceof RatingFlowListener && !isClosing(activity)) {
                                    ((RatingFlowListener) activity).refresh();
                                }
                            } else if (updateInfo.installStatus() == 11) {
                                getUpdateManager(activity).completeUpdate();
                            }
                        }
                    });
                }
            }
        } catch (Error e) {
            ErrorReporter.showFatalError(e, activity);
        } catch (Exception e2) {
            ErrorReporter.showError(e2, activity);
        }
    }

    /**
     * Request code 9243 identifies the update flow's result in onActivityResult, and a launch
     * failure is logged.
     */
    private static void startUpdateFlow(Activity activity, AppUpdateInfo updateInfo, int updateType) {
        try {
            getUpdateManager(activity).startUpdateFlowForResult(updateInfo, updateType, activity, 9243);
        } catch (IntentSender.SendIntentException e) {
            ErrorReporter.logIntentError(activity, e);
        }
    }

    /**
     * An already-set backupKey skips the dialog and returns false. Otherwise the checkbox dialog
     * is shown and true is returned; ticking its box is what sets the key.
     */
    public static boolean showSkippableDialog(Context context, Drawable icon, int titleId, String message, String backupKey, DialogInterface.OnClickListener onOk) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean(backupKey, false)) {
            return false;
        }
        return showCheckboxDialog(context, icon, titleId, message, preferences, backupKey, onOk);
    }

    public static boolean showOnceNotice(Context context, int titleId, String message, String backupKey) {
        return showOnceDialog(context, titleId, message, backupKey, null);
    }

    /**
     * When the key is already set, the listener fires at once as if OK had been pressed, and false
     * is returned. Otherwise the dialog's OK calls the listener, and the dialog comes back on
     * later calls until its checkbox is ticked.
     */
    public static boolean showOnceDialog(Context context, int titleId, String message, String backupKey, final OnAcknowledgeListener listener) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean(backupKey, false)) {
            if (listener != null) {
                listener.onAcknowledged();
            }
            return false;
        }
        DialogInterface.OnClickListener onOk;
        if (listener != null) {
            onOk = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onAcknowledged();
                }
            };
        } else {
            onOk = null;
        }
        return showPromptDialog(context, titleId, message, preferences, backupKey, onOk);
    }

    public static boolean showPromptDialog(Context context, int titleId, CharSequence message, SharedPreferences preferences, String prefKey, DialogInterface.OnClickListener onOk) {
        return showCheckboxDialog(context, getAppIcon(context), titleId, message, preferences, prefKey, onOk);
    }

    /**
     * A tap outside does not dismiss the dialog. Cancel appears only when onOk is given, so a
     * plain notice has just OK, and the method always returns true.
     */
    public static boolean showCheckboxDialog(Context context, Drawable icon, int titleId, CharSequence message, SharedPreferences preferences, String prefKey, DialogInterface.OnClickListener onOk) {
        View view = buildCheckboxView(context, message, preferences, prefKey);
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(titleId).setIcon(icon).setView(view).setCancelable(false).setPositiveButton(android.R.string.ok, onOk);
        if (onOk != null) {
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        builder.show();
        return true;
    }

    public static boolean showPermissionPrompt(Context context) {
        return showDefaultNotificationDialog(context, null);
    }

    public static boolean showNotificationDialog(Context context, int titleId, DialogInterface.OnClickListener onOk) {
        return showBackgroundAppsDialog(context, titleId, StringRes.backgroundAppsMessage, false, onOk);
    }

    public static boolean showDefaultNotificationDialog(Context context, DialogInterface.OnClickListener onOk) {
        return showNotificationDialog(context, StringRes.notificationTitle, onOk);
    }

    /**
     * State lives in the separate BackgroundApps preferences file, with its own key pair for each
     * appScoped value. The dialog shows only when the user has not skipped it and the
     * power-management screen was not already found missing. Yes opens the screen that was found
     * and then calls onOk, Remind later calls onOk directly, and the return is true only when the
     * dialog was shown.
     */
    private static boolean showBackgroundAppsDialog(final Context context, int titleId, int messageId, boolean appScoped, final DialogInterface.OnClickListener onOk) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("BackgroundApps", Context.MODE_PRIVATE);
            String skipKey;
            String availableKey;
            if (appScoped) {
                skipKey = "skipBackgroundAppsMessageApp";
                availableKey = "hasPowerManagementApp";
            } else {
                skipKey = "skipBackgroundAppsMessage";
                availableKey = "hasPowerManagement";
            }
            boolean skip = preferences.getBoolean(skipKey, false);
            // available defaults to true, so the first call probes the device; when no screen is
            // found, the key is stored as false.
            boolean available = preferences.getBoolean(availableKey, true);
            if (!skip && available) {
                final Intent intent = getPowerManagerIntent(context, appScoped);
                if (intent != null) {
                    // The instructions are formatted with the app's label, read from its label
                    // resource.
                    String message = StringUtils.joinLines(context.getString(messageId), context.getString(StringRes.backgroundAppsInstructions, context.getString(context.getApplicationInfo().labelRes)));
                    new AlertDialog.Builder(context).setTitle(titleId).setIcon(getSecondaryIcon(context)).setView(buildCheckboxView(context, message, preferences, skipKey)).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                context.startActivity(intent);
                                if (onOk != null) {
                                    onOk.onClick(dialog, which);
                                }
                            } catch (SecurityException e) {
                                // The target screen can refuse to be opened by other apps; that
                                // case shows a long toast instead.
                                ErrorReporter.showLongToast(context, StringRes.cannotOpenSettings);
                            } catch (Exception e) {
                                ErrorReporter.logError(e, context);
                            }
                        }
                    }).setNegativeButton(StringRes.remindLater, onOk).show();
                    return true;
                }
                // No power manager screen on this device, so the message is not shown again
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(availableKey, false);
                editor.apply();
            }
        } catch (Exception e) {
            ErrorReporter.logError(e, context);
        }
        return false;
    }

    /**
     * Errors are logged rather than thrown, so startup carries on.
     */
    private static void clearBackgroundAppsPrefs(Context context) {
        try {
            context.getSharedPreferences("BackgroundApps", Context.MODE_PRIVATE).edit().clear().apply();
        } catch (Exception e) {
            ErrorReporter.logError(e, context);
        }
    }

    /**
     * Runs only on a fresh start, not after recreation from saved state. First-launch checks come
     * first and end the chain when change notes were shown; after that, isNewWeek lets the rest
     * run once per calendar week. The backup prompt, the feature prompts in the order given, and
     * then the rating prompt are tried, stopping at the first dialog shown, and the return says
     * whether one was.
     */
    public static boolean showStartupDialogs(Activity activity, Bundle savedInstanceState, boolean checkOtherApps, PromptType... supportedFeatures) {
        if (savedInstanceState != null) {
            return false;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        if (runFirstLaunchChecks(activity, preferences)) {
            return true;
        }
        // isNewWeek stores the current week as soon as it returns true, so the week counts as used
        // even when no later prompt shows.
        if (!isNewWeek(preferences)) {
            return false;
        }
        if (showBackupPrompt(activity, preferences)) {
            return true;
        }
        // Only the features the caller lists are considered. A feature whose app is already
        // installed marks itself done and lets the loop go on.
        for (PromptType feature : supportedFeatures) {
            if (feature == PromptType.Territory && showTerritoryPrompt(activity, preferences, feature)) {
                return true;
            }
            if (feature == PromptType.WaterMeter && showWaterPrompt(activity, preferences, feature)) {
                return true;
            }
            if (feature == PromptType.ServiceReports && showServiceReportPrompt(activity, preferences, feature)) {
                return true;
            }
            if (feature == PromptType.MeetingSchedule && showMeetingPrompt(activity, preferences, feature)) {
                return true;
            }
            if (feature == PromptType.Secretary && showSecretaryPrompt(activity, preferences, feature)) {
                return true;
            }
            if (feature == PromptType.Toolmaps && showToolmapsPrompt(activity, preferences, feature)) {
                return true;
            }
        }
        return showDefaultPrompts(activity, preferences, checkOtherApps);
    }

    /**
     * Any result other than RESULT_OK refreshes an activity that implements RatingFlowListener.
     */
    public static void notifyActivityResult(Activity activity, int resultCode) {
        if (resultCode != Activity.RESULT_OK && (activity instanceof RatingFlowListener)) {
            ((RatingFlowListener) activity).refresh();
        }
    }

    /**
     * The application object must implement AppPreferenceHost, or the cast throws. A version code
     * higher than lastVersion is stored and triggers the change notes, except on first install,
     * where lastVersion is 0 and no notes are shown. Any change calls onVersionChanged; otherwise
     * onUnchangedStart runs and an update check starts.
     */
    private static boolean runFirstLaunchChecks(Activity activity, SharedPreferences preferences) {
        boolean firstInstall = false;
        if (!preferences.contains("FirstInstall")) {
            firstInstall = true;
            // Written only when absent, so it keeps the time of the first launch, in seconds.
            preferences.edit().putLong("FirstInstall", CommonUtils.nowSeconds()).apply();
        }
        boolean changed = false;
        boolean newFeaturesShown = false;
        int versionCode = getVersionCode(activity);
        int lastVersion = preferences.getInt("lastVersion", 0);
        if (lastVersion < versionCode) {
            preferences.edit().putInt("lastVersion", versionCode).apply();
            changed = true;
            newFeaturesShown = !firstInstall && showNewFeatures(activity, lastVersion);
        }
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion != preferences.getInt("LastSDK", 0)) {
            preferences.edit().putInt("LastSDK", sdkVersion).apply();
            // An SDK change clears the background-apps state, so that dialog probes the device and
            // asks again.
            clearBackgroundAppsPrefs(activity);
            changed = true;
        }
        AppPreferenceHost appHost = (AppPreferenceHost) activity.getApplicationContext();
        if (changed) {
            appHost.onVersionChanged(activity);
        } else {
            appHost.onUnchangedStart(activity);
            checkForUpdate(activity);
        }
        return newFeaturesShown;
    }

    /**
     * Shown when automatic online backup is off, Don't ask was never chosen, and the due time has
     * passed; the first due time is 10 days after install. Yes opens the PREFS_ONLINEBD settings
     * screen and leaves the schedule as it is, Remind later moves the due time 7 days ahead, and
     * Don't ask stops the prompt.
     */
    private static boolean showBackupPrompt(final Activity activity, SharedPreferences preferences) {
        try {
            if (!preferences.getBoolean("prefDBOnlineBackupAuto", false) && !preferences.getBoolean("DontAskToEnabled", false) && isTimeElapsed(preferences, "AskToEnabledLastTime3", 10)) {
                new AlertDialog.Builder(activity).setTitle(StringRes.backupTitle).setIcon(getSecondaryIcon(activity)).setMessage(StringUtils.joinParagraphs(activity, StringRes.backupMessageIntro, StringRes.backupMessageDetail)).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        openSettingsScreen(activity, "PREFS_ONLINEBD");
                    }
                }).setNegativeButton(StringRes.remindLater, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setLastTimeWithDelay(activity, "AskToEnabledLastTime3", 7);
                    }
                }).setNeutralButton(StringRes.dontAsk, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        markPreferenceTrue(activity, "DontAskToEnabled");
                    }
                }).show();
                return true;
            }
        } catch (Exception e) {
            ErrorReporter.showError(e, activity);
        }
        return false;
    }

    /**
     * With allowNeverAsk the rating dialog gets a Don't ask button and a 30-day delay; without it,
     * the delay is 22 days.
     */
    private static boolean showDefaultPrompts(Activity activity, SharedPreferences preferences, boolean allowNeverAsk) {
        boolean showNeverAsk;
        int delayDays;
        if (allowNeverAsk) {
            showNeverAsk = true;
            delayDays = 30;
        } else {
            showNeverAsk = false;
            delayDays = 22;
        }
        return showRatePrompt(activity, preferences, showNeverAsk, delayDays);
    }

    /**
     * When the store is usable, a passed due time is enough to start the in-app review. Otherwise
     * the custom dialog needs RatedPrefOk unset, a connection and a passed due time. Yes stamps
     * RatedPrefIntent and opens the store listing with request code 207, Remind later moves the
     * due time by delayDays, and Don't ask sets RatedPrefOk.
     */
    private static boolean showRatePrompt(final Activity activity, SharedPreferences preferences, boolean showNeverAsk, final int delayDays) {
        try {
            if (isPlayStoreAvailable(activity)) {
                if (isTimeElapsed(preferences, "RatedPrefLastTime", delayDays)) {
                    requestInAppReview(activity);
                    return true;
                }
            } else if (!preferences.getBoolean("RatedPrefOk", false) && isNetworkAvailable(activity, false) && isTimeElapsed(preferences, "RatedPrefLastTime", delayDays)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(StringRes.rateTitle).setIcon(getAppIcon(activity)).setCancelable(false).setMessage(StringUtils.joinParagraphs(activity, StringRes.rateMessageIntro, StringRes.rateMessageDetail)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // RatedPrefIntent records when the store was opened, for
                            // markRatedIfReturnedLater to compare against.
                            PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("RatedPrefIntent", CommonUtils.nowSeconds()).apply();
                            startRateActivity(activity, 207);
                        } catch (Exception e) {
                            ErrorReporter.showError(e, activity);
                        }
                    }
                }).setNegativeButton(StringRes.remindLater, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setLastTimeWithDelay(activity, "RatedPrefLastTime", delayDays);
                    }
                });
                if (showNeverAsk) {
                    builder.setNeutralButton(StringRes.dontAsk, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            markPreferenceTrue(activity, "RatedPrefOk");
                        }
                    });
                }
                builder.show();
                return true;
            }
        } catch (Exception e) {
            ErrorReporter.showError(e, activity);
        }
        return false;
    }

    /**
     * True once the current time reaches the stored due time or, when none is stored, the install
     * time plus defaultDays.
     */
    private static boolean isTimeElapsed(SharedPreferences preferences, String prefKey, int defaultDays) {
        long lastTime = getLastTimeOrInstall(preferences, prefKey, defaultDays);
        return CommonUtils.nowSeconds() >= lastTime;
    }

    /**
     * The key joins the year and WEEK_OF_YEAR with a dot, and week numbering follows the default
     * locale's calendar. commit writes synchronously, and only the first call in a new week
     * returns true.
     */
    private static boolean isNewWeek(SharedPreferences preferences) {
        Calendar c = Calendar.getInstance();
        String currentWeek = String.valueOf(c.get(Calendar.YEAR)).concat(".").concat(String.valueOf(c.get(Calendar.WEEK_OF_YEAR)));
        if (preferences.getString("LastWeekNews", "").equals(currentWeek)) {
            return false;
        }
        preferences.edit().putString("LastWeekNews", currentWeek).commit();
        return true;
    }

    /**
     * First due 35 days after install, then every 7 days after No.
     */
    private static boolean showServiceReportPrompt(Activity activity, SharedPreferences preferences, PromptType promptType) {
        return showUpdatePrompt(activity, preferences, promptType, "ServiceReportLastTime", "ServiceReport", StringRes.serviceReportPromptMessage, 35, 7, "com.service.reports");
    }

    /**
     * First due 65 days after install.
     */
    private static boolean showTerritoryPrompt(Activity activity, SharedPreferences preferences, PromptType promptType) {
        return showUpdatePrompt(activity, preferences, promptType, "TerritoriesLastTime", "Territories", StringRes.territoryPromptMessage, 65, 7, "com.servico.territorios");
    }

    /**
     * First due 155 days after install.
     */
    private static boolean showSecretaryPrompt(Activity activity, SharedPreferences preferences, PromptType promptType) {
        return showUpdatePrompt(activity, preferences, promptType, "SecretaryLastTime", "Secretary", StringRes.secretaryPromptMessage, 155, 7, "com.service.secretary");
    }

    /**
     * First due 95 days after install.
     */
    private static boolean showToolmapsPrompt(Activity activity, SharedPreferences preferences, PromptType promptType) {
        return showUpdatePrompt(activity, preferences, promptType, "ToolmapsLastTime", "Toolmaps", StringRes.toolmapsPromptMessage, 95, 7, "com.service.fullscreenmaps");
    }

    /**
     * First due 125 days after install.
     */
    private static boolean showMeetingPrompt(Activity activity, SharedPreferences preferences, PromptType promptType) {
        return showUpdatePrompt(activity, preferences, promptType, "MeetingScheduleLastTime", "MeetingSchedule", StringRes.meetingPromptMessage, 125, 7, "com.service.meetingschedule");
    }

    /**
     * Only the target package depends on the country. Keys, delays and message are shared, so
     * marking the prompt done covers both packages.
     */
    private static boolean showWaterPrompt(Activity activity, SharedPreferences preferences, PromptType promptType) {
        if (isBrazil(activity)) {
            return showUpdatePrompt(activity, preferences, promptType, "WaterLastTime", "WaterConsumption", StringRes.waterPromptMessage, 185, 7, "com.water.consumption.br");
        }
        return showUpdatePrompt(activity, preferences, promptType, "WaterLastTime", "WaterConsumption", StringRes.waterPromptMessage, 185, 7, "com.water.consumption");
    }

    // Brazil is detected from the SIM country code (724) or, without a SIM, from the detected country
    private static boolean isBrazil(Context context) {
        // A zero mcc means there is no SIM country, so the country detector decides, and both "BR"
        // and "076" from it count.
        int mcc = context.getResources().getConfiguration().mcc;
        if (mcc == 0) {
            String country = new CountryDetector().getCountryCode(context);
            if (StringUtils.areEqual(country, "BR") || StringUtils.areEqual(country, "076")) {
                return true;
            }
            return false;
        }
        if (mcc != 724) {
            return false;
        }
        return true;
    }

    /**
     * Once prefKey is true the prompt never shows again, and an installed app sets prefKey
     * silently. Otherwise, after timeKey's due time (promptDays after install when unset), Yes
     * sets prefKey and opens the store listing for appPackage, Don't ask sets prefKey, and No
     * moves the due time delayDays ahead. Returns true only when the dialog was shown.
     */
    private static boolean showUpdatePrompt(final Activity activity, SharedPreferences preferences, PromptType promptType, final String timeKey, final String prefKey, int messageId, int promptDays, final int delayDays, final String appPackage) {
        try {
            if (preferences.getBoolean(prefKey, false)) {
                return false;
            }
            if (isAppInstalled(activity, appPackage)) {
                markPreferenceTrue(activity, prefKey);
                return false;
            }
            if (!isTimeElapsed(preferences, timeKey, promptDays)) {
                return false;
            }
            new AlertDialog.Builder(activity).setTitle(StringRes.updateTitle).setIcon(getAppIcon(activity)).setView(buildFeatureView(activity, promptType, activity.getString(messageId), activity.getString(StringRes.updateMessage))).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        markPreferenceTrue(activity, prefKey);
                        // prefKey is set before the store opens, so the prompt ends even if the
                        // launch then fails.
                        activity.startActivity(buildPlayStoreIntent(appPackage));
                    } catch (Exception e) {
                        ErrorReporter.showError(e, activity);
                    }
                }
            }).setNeutralButton(StringRes.dontAsk, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    markPreferenceTrue(activity, prefKey);
                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    setLastTimeWithDelay(activity, timeKey, delayDays);
                }
            }).show();
            return true;
        } catch (Exception e) {
            ErrorReporter.showError(e, activity);
            return false;
        }
    }

    /**
     * Opens the database off the main thread and reports a failure with a toast. The activity is
     * held weakly, so the task does not keep it alive.
     */
    private static class PromptCheckTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Read in both doInBackground and onPostExecute; when the activity is gone, the work is
         * skipped.
         */
        private final WeakReference<Activity> activityRef;

        public PromptCheckTask(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Gets a DbAdapter from the AppPreferenceHost application and returns openDatabase's
            // result. closeHelper runs in finally on every path, and an exception or a lost
            // activity gives false.
            WeakReference<Activity> weakReference = activityRef;
            if (weakReference != null) {
                Activity activity = weakReference.get();
                if (activity != null) {
                    DbAdapter dbAdapter = ((AppPreferenceHost) activity.getApplicationContext()).getDbAdapter(activity, false);
                    try {
                        return dbAdapter.openDatabase();
                    } catch (Exception e) {
                        ErrorReporter.showError(e, activity);
                    } finally {
                        dbAdapter.closeHelper();
                    }
                }
            }
            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            WeakReference<Activity> weakReference = activityRef;
            if (weakReference != null) {
                Activity activity = weakReference.get();
                if (activity != null) {
                    // show is true when the activity reports busy or, from API 17, when it is not
                    // destroyed; below 17 only BusyAware decides. The toast appears only when show
                    // is true and the open did not succeed.
                    boolean show = false;
                    if (activity instanceof BusyAware) {
                        show = ((BusyAware) activity).isBusy();
                    }
                    if (Build.VERSION.SDK_INT >= 17) {
                        show = show || !activity.isDestroyed();
                    }
                    if (show && !Boolean.TRUE.equals(success)) {
                        ErrorReporter.showToast(activity, StringRes.contactsLoadError);
                    }
                }
            }
        }
    }

    /**
     * When READ_CONTACTS is already granted, the loading toast shows and the task starts.
     * Otherwise the request goes out with code 24219, and nothing loads until the caller handles
     * the result.
     */
    public static void requestContactsAndLoad(Activity activity) {
        if (checkPermissions(activity, 24219, Manifest.permission.READ_CONTACTS)) {
            ErrorReporter.showToast(activity, StringRes.contactsLoading);
            new PromptCheckTask(activity).execute();
        }
    }

    /**
     * apply writes in the background, and errors are shown rather than thrown.
     */
    private static void markPreferenceTrue(Activity activity, String prefKey) {
        try {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(prefKey, true).apply();
        } catch (Exception e) {
            ErrorReporter.showError(e, activity);
        }
    }

    /**
     * Stores now plus delayDays × 86,400 seconds as the next due time, which getLastTimeOrInstall
     * prefers over the install-based default. With now at N and 7 days, this is N + 604,800.
     */
    private static void setLastTimeWithDelay(Activity activity, String prefKey, int delayDays) {
        try {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong(prefKey, CommonUtils.nowSeconds() + daysToMillis(delayDays)).apply();
        } catch (Exception e) {
            ErrorReporter.showError(e, activity);
        }
    }

    // Shows the change notes of every version newer than the previously installed one
    private static boolean showNewFeatures(final Context context, int lastVersion) {
        try {
            // The version-code and notes arrays are parallel, with notes[i] belonging to codes[i].
            // The notes array must be at least as long; otherwise the lookup throws, which is
            // logged and gives false.
            AppPreferenceHost appHost = (AppPreferenceHost) context.getApplicationContext();
            appHost.getVersionCodesResId();
            int[] versionCodes = context.getResources().getIntArray(appHost.getVersionCodesResId());
            String[] changes = context.getResources().getStringArray(appHost.getVersionNotesResId());
            final StringBuilder message = new StringBuilder();
            int changeIndex = 0;
            // Collects the non-empty notes of every code above lastVersion, in array order. With
            // codes [10, 11, 12] and lastVersion 10, the notes for 11 and 12 are joined.
            for (int versionCode : versionCodes) {
                if (versionCode > lastVersion) {
                    String change = changes[changeIndex];
                    if (!StringUtils.isEmpty(change)) {
                        message.append("\n");
                        message.append(change);
                    }
                }
                changeIndex++;
            }
            // Each note was prefixed with a newline, so substring(1) drops the first one. The
            // title carries the installed version name.
            if (message.length() > 0) {
                new AlertDialog.Builder(context).setIcon(getAppIcon(context)).setTitle(StringUtils.format(context, StringRes.whatsNewTitle, getVersionName(context))).setIcon(getAppIcon(context)).setMessage(message.substring(1)).setPositiveButton(android.R.string.ok, null).setNeutralButton(StringRes.translateLabel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        translateText(context, message.substring(1));
                    }
                }).setCancelable(false).show();
                return true;
            }
        } catch (Exception e) {
            ErrorReporter.logError(e, context);
        }
        return false;
    }

    /**
     * Walks the arrays from last to first, so later entries appear first. Each non-empty note gets
     * a title line with its version code, and its lines are indented with non-breaking spaces.
     * When every note is empty, a toast shows instead.
     */
    public static void showChangeLog(final Context context) {
        try {
            AppPreferenceHost appHost = (AppPreferenceHost) context.getApplicationContext();
            appHost.getVersionCodesResId();
            int[] versionCodes = context.getResources().getIntArray(appHost.getVersionCodesResId());
            String[] changes = context.getResources().getStringArray(appHost.getVersionNotesResId());
            final HtmlBuilder message = new HtmlBuilder(context);
            for (int i = versionCodes.length - 1; i >= 0; i--) {
                String change = changes[i];
                if (!StringUtils.isEmpty(change)) {
                    message.appendLineBreak().appendTitleText(StringUtils.format(context, StringRes.versionLabel, String.valueOf(versionCodes[i])));
                    message.appendRaw("\u00a0\u00a0\u00a0").appendRaw(change.replace("\n", "<br></br>\u00a0\u00a0\u00a0")).appendLineBreak();
                }
            }
            if (!message.isEmpty()) {
                new AlertDialog.Builder(context).setIcon(getAppIcon(context)).setTitle(StringRes.whatsNewTitle).setIcon(getAppIcon(context)).setMessage(message.toSpanned()).setPositiveButton(android.R.string.ok, null).setNeutralButton(StringRes.translateLabel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The translator gets the plain text, not the markup.
                        translateText(context, message.toPlainText());
                    }
                }).setCancelable(false).show();
            } else {
                ErrorReporter.showToast(context, StringRes.noChanges);
            }
        } catch (Exception e) {
            ErrorReporter.logError(e, context);
        }
    }

    // Opens Google Translate; the source language falls back to English when the app language is not supported
    private static void translateText(Context context, String message) {
        try {
            String language = context.getResources().getConfiguration().locale.getLanguage();
            String from;
            switch (language) {
                case "en":
                case "pt":
                case "es":
                case "fr":
                    from = language;
                    break;
                default:
                    from = "en";
                    break;
            }
            // The target is the device language from getSysLocale, while the source is the app's
            // configured language. An app set to pt on an English device therefore translates from
            // pt to en.
            String to = getSysLocale().getLanguage();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The intent is pinned to the translate app's package. If that app is missing,
            // startActivity fails and the error is logged.
            intent.setPackage("com.google.android.apps.translate");
            intent.setData(new Uri.Builder().scheme("http").authority("translate.google.com").path("/m/translate").appendQueryParameter("q", message).appendQueryParameter("tl", to).appendQueryParameter("sl", from).build());
            context.startActivity(intent);
        } catch (Exception e) {
            ErrorReporter.logError(e, context);
        }
    }

    /**
     * Each value has a color and icon in buildFeatureView, and showStartupDialogs handles every
     * value except Relatorios.
     */
    public enum PromptType {
        Territory,
        WaterMeter,
        MeetingSchedule,
        ServiceReports,
        Toolmaps,
        Secretary,
        Relatorios
    }

    /**
     * Checked in PromptCheckTask.onPostExecute, where true lets the failure toast show.
     */
    public interface BusyAware {
        boolean isBusy();
    }

    public interface ViewReadyListener {
        void onValueChanged(View view);
    }

    public interface DatabaseMigrator {
        void onCreateSchema(SQLiteDatabase create);

        boolean needsMigration(SQLiteDatabase database, int oldVersion, int newVersion);

        void migrate(SQLiteDatabase database, int oldVersion);
    }

    /**
     * The minimum listener showGroupEditor needs; only group creation is reported to it.
     */
    public interface GroupCreateListener {
        long onNewGroup(String value, View view);
    }

    /**
     * Detected with instanceof: edit, cancel and the delete button depend on it.
     */
    public interface GroupEditListener extends GroupCreateListener {
        void onCancel();

        boolean onDeleteGroup(long id);

        boolean onEditGroup(long id, String value, View view);
    }

    /**
     * Implementing this shows the editor's search button. onSearchClick receives the group id,
     * which is -2 for a new group.
     */
    public interface GroupSearchListener extends GroupEditListener {
        void onSearchClick(long id);
    }

    public interface OnAcknowledgeListener {
        void onAcknowledged();
    }

    public interface OnTextEnteredListener {
        void onOkClicked(int id, String value);
    }

    /**
     * Refreshed after the group editor's OK, once the listener has run.
     */
    public interface Refreshable {
        void refresh();
    }

    /**
     * Refreshed by checkForUpdate when an update is not started, and after any activity result
     * other than RESULT_OK.
     */
    public interface RatingFlowListener {
        void refresh();
    }

    // Group ids: 0 = no group, -2 = all groups, -3 = ungrouped
    public static class GroupFilter {

        /**
         * Public and mutable; every predicate below reads it directly.
         */
        public long groupId;

        private String label;
        private String name;
        /**
         * Defaults to false; only the boolean constructors and setActive change it.
         */
        private boolean active = false;

        public GroupFilter(long groupId) {
            this.groupId = groupId;
        }

        /**
         * The name doubles as the label.
         */
        public GroupFilter(long groupId, String name) {
            this(groupId, name, name);
        }

        public GroupFilter(long groupId, String name, String label) {
            this.groupId = groupId;
            this.name = name;
            this.label = label;
        }

        public GroupFilter(long groupId, String name, boolean active) {
            this(groupId, name, name);
            this.active = active;
        }

        public GroupFilter(long groupId, String name, String label, boolean active) {
            this(groupId, name, label);
            this.active = active;
        }

        public boolean isAllGroups() {
            return groupId == -2L;
        }

        public String getLabel() {
            return label;
        }

        public boolean isUngrouped() {
            return groupId == -3L;
        }

        public boolean isActive() {
            return active;
        }

        public boolean isNoGroup() {
            return groupId == 0L;
        }

        /**
         * Special ids map to 0: -2, 0 and -3 all give 0, while 7 gives 7.
         */
        public long getGroupIdOrZero() {
            return (isAllGroups() || isNoGroup() || isUngrouped()) ? 0 : groupId;
        }

        public boolean isSpecificGroup() {
            return !isNoGroup() && !isAllGroups() && !isUngrouped();
        }

        /**
         * Must be called for the same filter, in the same order as appendFilterClause, since it
         * supplies that clause's placeholder values. First comes "1" for ungrouped or "0"
         * otherwise, for Disabled=?, then the id, only for a specific group. Group 5 adds "0" and
         * "5", -3 adds "1", and 0 or -2 add "0".
         */
        public void addToParams(List<String> params) {
            params.add(AppHelper.booleanToString(isUngrouped()));
            if (isSpecificGroup()) {
                params.add(String.valueOf(groupId));
            }
        }

        public void appendFilterClause(StringBuilder sql, String tableName) {
            appendFilterClause(sql, tableName, "idGroup");
        }

        /**
         * Group 5 on table T gives " AND T.Disabled=? AND T.idGroup=?". Group 0 gives Disabled=?
         * plus an Is Null test on the column, and -2 or -3 give only Disabled=?. The text starts
         * with AND, so the caller's SQL needs a condition before it.
         */
        public void appendFilterClause(StringBuilder sql, String tableName, String groupCol) {
            sql.append(" AND ");
            sql.append(tableName);
            sql.append(".");
            sql.append("Disabled");
            sql.append("=?");
            if (isNoGroup()) {
                sql.append(" AND ");
                sql.append(tableName);
                sql.append(".");
                sql.append(groupCol);
                sql.append(" Is Null");
            } else if (!isAllGroups() && !isUngrouped()) {
                sql.append(" AND ");
                sql.append(tableName);
                sql.append(".");
                sql.append(groupCol);
                sql.append("=?");
            }
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setLabelAndName(String label, String name) {
            this.label = label;
            this.name = name;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        /**
         * Adapters that display items through toString show this name; a filter built from an id
         * alone returns null here.
         */
        @Override
        public String toString() {
            return this.name;
        }

        public void addArgs(List<String> params) {
            addToParams(params);
        }

        public void setName(String name) {
            this.name = name;
        }

        // The one flag of a filter, asked for under these names.
        public boolean isChecked() {
            return active;
        }

        public boolean isLabeled() {
            return active;
        }

        public boolean isHeader() {
            return active;
        }

        // The special ids (all, none, ungrouped) stand for no real group; a real group can be deleted.
        public boolean isPlaceholder() {
            return !isSpecificGroup();
        }

        public boolean isDeletable() {
            return isSpecificGroup();
        }

        public void setTitles(String label, String name) {
            setLabelAndName(label, name);
        }

        public long getId() {
            return groupId;
        }

        public long getGroupId() {
            return groupId;
        }

        /** The talks list's new talk takes the tab's subject; all and the disabled talks give none (0). */
        public long getParentId() {
            return getGroupIdOrZero();
        }

        public long getValue() {
            return groupId;
        }
    }

    /**
     * full defaults to true, which keeps the loaded alpha.
     */
    public static Drawable getIconDrawable(Context context, int icon) {
        return getIconDrawable(context, icon, true);
    }

    // Asks before removing the entry named by title
    public static void showMessageDialog(Context context, String title, DialogInterface.OnClickListener onOk) {
        // title becomes the dialog title and the remove-confirmation string its body; OK runs
        // onOk.
        showMessageDialog(context, title, context.getString(StringRes.confirm_remove_message), onOk);
    }

    // Kind 3 is the notification permission the reminders need
    public static boolean needsPermission(Context context, int kind) {
        return kind == 3 && !canPostNotifications(context);
    }

    // The system screen of this app, where its permissions are granted
    public static void openAppSettings(Activity activity) {
        // Builds a package URI from this app's name and starts the screen without waiting for a
        // result.
        activity.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null)));
    }

    // No further prompt while the activity is closing
    public static boolean hasPendingPrompt(Activity activity) {
        return isClosing(activity);
    }

    // Installs a flexible update that finished downloading while the app was away
    public static void onResumeCheck(final Activity activity) {
        // There is no SDK check and no failure listener here, so a failed info request does
        // nothing. Errors thrown while starting the request are logged.
        try {
            getUpdateManager(activity).getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                @Override
                public void onSuccess(AppUpdateInfo updateInfo) {
                    if (updateInfo.installStatus() == 11)
                        getUpdateManager(activity).completeUpdate();
                }
            });
        } catch (Exception e) {
            ErrorReporter.logError(e, activity);
        }
    }
}
