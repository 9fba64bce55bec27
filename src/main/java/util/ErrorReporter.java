/*
 * Routes errors and messages to three outlets: the log under one tag, a toast, or an alert dialog,
 * with describe supplying the text taken from a Throwable. Every UI action passes through runOnUi,
 * so callers on any thread may report. A dialog needs a live Activity and falls back to a toast
 * otherwise. The e-mail and SMS helpers build intents and hand them to start, which wraps
 * ACTION_SEND in a chooser, adds FLAG_ACTIVITY_NEW_TASK for contexts that are not activities, and
 * turns a missing handler app into a logged toast.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import app.resources.StringRes;

/**
 * Static error and message helpers: log, show a message or a toast, and send e-mail or SMS.
 * Several names stand for one operation and share its body.
 */
public class ErrorReporter {
    private static final String TAG = "MeetingSchedule";

    public static boolean isUiThread() {
        // Only the main thread's Looper is the main Looper, and a worker thread without a Looper
        // gets null here, so it also yields false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isClosing(Activity activity) {
        // A dialog must not be shown on a finishing or destroyed activity, and a null activity
        // counts as closing, so callers need no separate null check.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    private static void runOnUi(Runnable action) {
        // On the main thread the action runs at once and keeps its order with the caller's own UI
        // work. From any other thread it is posted to the main Looper, and this method returns
        // before it runs.
        if (isUiThread())
            action.run();
        else
            new Handler(Looper.getMainLooper()).post(action);
    }

    private static String describe(Throwable e) {
        // An exception built with no message, such as new IllegalStateException(), yields its
        // simple class name instead of empty text.
        String message = e.getLocalizedMessage();
        return StringUtils.isEmpty(message) ? e.getClass().getSimpleName() : message;
    }

    // Log only

    public static void logError(Throwable e) {
        // The Throwable goes as the third argument so the stack trace reaches the log, not just
        // the text.
        Log.e(TAG, describe(e), e);
    }

    public static void logError(Throwable e, Context context) {
        logError(e);
    }

    public static void log(Throwable e) {
        logError(e);
    }

    public static void log(Throwable e, Context context) {
        logError(e);
    }

    public static void logException(Throwable e, Context context) {
        logError(e);
    }

    public static void reportQuietly(Throwable e, Context context) {
        logError(e);
    }

    public static void logIntentError(Activity activity, IntentSender.SendIntentException e) {
        logError(e);
    }

    // Log, and tell the user with a toast

    public static void report(Throwable e, Context context) {
        logError(e);
        // The toast shows the same text that was just logged, taken from describe.
        showToast(context, describe(e));
    }

    public static void reportError(Throwable e, Context context) {
        report(e, context);
    }

    public static void reportException(Throwable e, Context context) {
        report(e, context);
    }

    public static void handleError(Throwable e, Context context) {
        report(e, context);
    }

    public static void reportWarning(Throwable e, Context context) {
        report(e, context);
    }

    public static void reportInBackground(Throwable e, Context context) {
        report(e, context);
    }

    // Log, and tell the user with a message dialog

    public static void showError(Throwable e, Context context) {
        logError(e);
        showMessage(context, describe(e));
    }

    public static void showException(Throwable e, Context context) {
        showError(e, context);
    }

    public static void showFatalError(Throwable e, Context context) {
        showError(e, context);
    }

    // Messages

    /** A dialog when the context is a running activity, otherwise a toast. */
    public static void showMessage(final Context context, final String message) {
        // Any other context, such as a service or the application, gets a toast, which needs no
        // activity window.
        if (context instanceof Activity && !isClosing((Activity) context))
            runOnUi(new Runnable() {
                public void run() {
                    // The OK button has a null listener, so tapping it only dismisses the dialog.
                    new AlertDialog.Builder(context).setTitle(StringRes.message_title).setMessage(message)
                            .setPositiveButton(android.R.string.ok, null).show();
                }
            });
        else
            showToast(context, message);
    }

    public static void showMessage(Context context, int resId) {
        // The resource is resolved on the calling thread, before any hop to the UI thread.
        showMessage(context, context.getString(resId));
    }

    public static void showMessageRes(Context context, int resId) {
        showMessage(context, resId);
    }

    public static void showText(Context context, String message) {
        showMessage(context, message);
    }

    public static void showError(Context context, int resId) {
        showMessage(context, resId);
    }

    public static void showErrorResource(Context context, int resId) {
        showMessage(context, resId);
    }

    public static void showWarning(Context context, int resId) {
        showMessage(context, resId);
    }

    /** Tells whether the message could be shown to the user. */
    public static boolean notifyUser(Context context, String message) {
        // Unlike showMessage, this never falls back to a toast, so false tells the caller that
        // nothing was shown.
        if (!(context instanceof Activity) || isClosing((Activity) context))
            return false;
        showMessage(context, message);
        return true;
    }

    /** The generic "not saved" error. */
    public static void showError(Context context) {
        // error_title is passed as a resource id, so it goes through the int overload and is
        // resolved there.
        showMessage(context, StringRes.error_title);
    }

    public static void showNotSaved(Context context) {
        showError(context);
    }

    public static void showNotSavedMessage(Context context) {
        showError(context);
    }

    public static void showSaveFailed(Context context) {
        showError(context);
    }

    public static void reportSaveError(Context context) {
        showError(context);
    }

    public static void showErrorMessage(Context context) {
        showError(context);
    }

    public static void showGenericError(Context context) {
        showError(context);
    }

    // Toasts

    private static void toast(final Context context, final String message, final int duration) {
        runOnUi(new Runnable() {
            public void run() {
                // Using the application context means the toast does not depend on the caller's
                // activity staying alive while it is shown.
                Toast.makeText(context.getApplicationContext(), message, duration).show();
            }
        });
    }

    public static void showToast(Context context, String message) {
        toast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void showErrorToast(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showLongToast(Context context, int resId) {
        toast(context, context.getString(resId), Toast.LENGTH_LONG);
    }

    public static String getVersionName(Context context) {
        try {
            // Reads versionName from the installed package. If the lookup fails, the error is
            // logged and an empty name is returned.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logError(e);
            return "";
        }
    }

    // E-mail and SMS

    /**
     * Without an attachment and with send set, a "mailto:" intent straight to an e-mail app;
     * otherwise ACTION_SEND through a chooser. The body may hold HTML.
     */
    public static Intent buildEmailIntent(boolean send, String subject, String body, Uri attachment, String... addresses) {
        Intent intent;
        if (send && attachment == null) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            // The generic octet-stream type lets any sharing app accept the attachment, whatever
            // its file type. Plain text is used when there is no attachment.
            intent.setType(attachment != null ? "application/octet-stream" : "text/plain");
        }
        // A null or empty array adds no EXTRA_EMAIL, so the mail app opens with no recipient
        // filled in.
        if (addresses != null && addresses.length > 0)
            intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        if (subject != null)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null) {
            // EXTRA_TEXT gets the body with its tags rendered away, for apps that read only plain
            // text, while EXTRA_HTML_TEXT keeps the markup. For example, "<b>Hi</b>" becomes "Hi".
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body).toString());
            intent.putExtra(Intent.EXTRA_HTML_TEXT, body);
        }
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            // The read grant lets the receiving app open a content URI that it has no permission
            // for of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent;
    }

    /** "smsto:" with the numbers separated by ";", and the text as sms_body. */
    public static Intent buildSmsIntent(String numbers, String body) {
        // Null numbers give a bare "smsto:", so the SMS app opens with no recipient.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + StringUtils.nullToEmpty(numbers)));
        intent.putExtra("sms_body", body);
        return intent;
    }

    private static void start(Context context, Intent intent, CharSequence chooserTitle) {
        try {
            // Only ACTION_SEND gets a chooser, and SENDTO intents go straight to the resolved app.
            // That is why the null title from sendSms is never used: its intent is SENDTO.
            if (Intent.ACTION_SEND.equals(intent.getAction()))
                intent = Intent.createChooser(intent, chooserTitle);
            // Starting an activity from a context that is not an activity, such as a service or
            // the application, requires FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the intent, the user sees a toast with the exception text
            // instead of a crash.
            report(e, context);
        }
    }

    /** addresses is a list separated by "," or ";". */
    public static void sendEmail(Context context, String addresses, String subject, String body) {
        // The list is split on either separator without trimming: "a,b;c" gives three addresses,
        // and an empty or null list gives none.
        start(context, buildEmailIntent(true, subject, body, null,
                StringUtils.isEmpty(addresses) ? new String[0] : addresses.split("[,;]")), subject);
    }

    public static void sendEmail(Context context, String addresses) {
        sendEmail(context, addresses, null, null);
    }

    public static void sendEmail(Context context, boolean send, String subject, String body, Uri attachment,
                                 String... addresses) {
        start(context, buildEmailIntent(send, subject, body, attachment, addresses), subject);
    }

    public static void sendEmail(Context context, int chooserTitle, String subject, String body, Uri attachment,
                                 String... addresses) {
        // This overload always uses ACTION_SEND, so a chooser with the given title appears even
        // when there is no attachment.
        start(context, buildEmailIntent(false, subject, body, attachment, addresses), context.getString(chooserTitle));
    }

    public static void sendSms(Context context, String numbers, String body) {
        start(context, buildSmsIntent(numbers, body), null);
    }
}
