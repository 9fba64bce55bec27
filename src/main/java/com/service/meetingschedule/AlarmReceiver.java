package com.service.meetingschedule;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.meetingschedule.preferences.GeneralPreference;

import java.io.File;

import app.database.DbAdapter;
import app.export.ExportHelper;
import app.resources.AppPreferenceHost;
import util.ErrorReporter;

/**
 * Fires the weekly public-talk reminder and sets the alarm of the next week. It also answers the
 * "com.service.import" ordered broadcast of a sibling app with a readable copy of the database.
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * One id serves as the PendingIntent request code for the alarm, the content intent and the
     * notification id, so each reuse replaces the earlier one instead of adding another.
     */
    private static final int REMINDER_ID = 1928;

    public static PendingIntent getPendingIntent(Context context) {
        return getPendingReminder(context, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** With FLAG_NO_CREATE this gives null while no reminder is set. */
    public static PendingIntent getPendingReminder(Context context, int flags) {
        // PendingIntent.getBroadcast matches on this explicit intent and REMINDER_ID. With
        // FLAG_UPDATE_CURRENT the scheduled intent is reused, and with FLAG_NO_CREATE it is only
        // looked up.
        Intent intent = new Intent(context, AlarmReceiver.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, REMINDER_ID, intent, flags);
    }

    /** A round badge in the accent color with the talk number on it. */
    public static Bitmap getIconBitmap(Activity activity, int talkNumber) {
        // The bitmap is 48dp square, for example 96 px at a density of 2, which gives text 38.4 px
        // tall.
        int size = AppHelper.dpToPixels(activity, 48);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(AppHelper.getColorCompat(activity, R.color.loc_colorAccentSchedule));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size * 0.4f);
        // Ascent is negative, so subtracting half of (descent + ascent) moves the baseline down to
        // center the digits vertically on the circle.
        canvas.drawText(String.valueOf(talkNumber), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }

    /**
     * Actions other than the import request are treated as the alarm firing. The reminder is
     * shown, and then the alarm for the next week is scheduled again, because each alarm fires
     * only once.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.service.import".equals(action)) {
            answerImport(context, intent.getStringExtra("fromPackage"));
        } else {
            showReminder(context);
            GeneralPreference.scheduleNotificationReminder(context);
        }
    }

    private static void showReminder(Context context) {
        // As MainActivity.openInvitationList: the week (option 6) from its Monday.
        Intent open = new Intent(context, InvitationListActivity.class).putExtra("Option", 6);
        // The date is moved to its week's first day, so a notification tapped midweek opens the
        // list from that day.
        CommonUtils.DateValue week = CommonUtils.today();
        week.toWeekStart();
        week.putExtras(open);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        String channelId = ((AppPreferenceHost) context.getApplicationContext()).getReminderChannelId();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_email_plus_outline_white)
                .setContentTitle(context.getString(R.string.notificationTitle))
                .setContentText(context.getString(R.string.reminder_format, context.getString(2131755739)))
                .setContentIntent(PendingIntent.getActivity(context, REMINDER_ID, open, flags))
                .setAutoCancel(true);
        // A SecurityException from notify is logged rather than thrown, so rescheduling in
        // onReceive still runs.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            manager.notify(REMINDER_ID, builder.build());
        } catch (SecurityException e) {
            ErrorReporter.logError(e, context);
        }
    }

    /** The result data is the copy's content Uri, readable by the asking package; empty on failure. */
    private void answerImport(Context context, String fromPackage) {
        // The copy goes into the cache directory under the database file's own name, which a
        // FileProvider under ExportHelper.AUTHORITY can serve.
        File copy = new File(context.getCacheDir(), DbAdapter.getDatabaseFile(context).getName());
        // With no asking package or a failed backup, no result data is set.
        if (fromPackage == null || !DbAdapter.backupToFile(context, true, false, copy))
            return;
        Uri uri = FileProvider.getUriForFile(context, ExportHelper.AUTHORITY, copy);
        // Only the asking package is granted read access to the Uri, and only then does it go back
        // as the ordered broadcast's result.
        context.grantUriPermission(fromPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setResultData(uri.toString());
    }
}
