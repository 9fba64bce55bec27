/*
 * Wraps AlarmManager: schedule sets a one-shot alarm that wakes the device at the calendar's
 * wall-clock time, and cancel removes the alarm and then cancels the PendingIntent itself.
 */
package app.resources;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import java.util.Calendar;

/** Sets and cancels the app's alarms. */
public class AlarmScheduler {

    public static void schedule(Context context, Calendar calendar, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 23, setAndAllowWhileIdle lets the alarm fire while the device idles in Doze;
        // older releases use plain set. Either way the alarm fires once and is not repeated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    /** The PendingIntent is cancelled too, so a FLAG_NO_CREATE lookup no longer finds it. */
    public static void cancel(Context context, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }
}
