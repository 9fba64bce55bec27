/*
 * Turns an hour, minute and reminder text into an Entry that holds the next future moment at that
 * clock time, and Entry.schedule then hands that moment to AlarmScheduler with a broadcast
 * PendingIntent carrying the text. create has to run first, and the Entry keeps the time it
 * computed, so scheduling it later still uses the moment fixed at creation.
 */
package reminder;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

import app.resources.AlarmScheduler;

/** Schedules a reminder text as an alarm broadcast to the app at the next given hour and minute. */
public class ReminderScheduler {
    public static final String ACTION_REMINDER = "com.service.meetingschedule.REMINDER";
    public static final String EXTRA_TEXT = "text";

    /** Null when there is no text to remind of. */
    public static Entry create(Context context, int hour, int minute, String text, SharedPreferences settings) {
        if (text == null || text.isEmpty())
            return null;
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // A time not strictly after now moves to tomorrow. At 9:30, a request for 8:00 gives 8:00
        // the next day, and a request for the current minute also rolls over, because its seconds
        // were cleared.
        if (!time.after(Calendar.getInstance()))
            time.add(Calendar.DAY_OF_MONTH, 1);
        return new Entry(time, text);
    }

    public static class Entry {
        private final Calendar time;
        private final String text;

        Entry(Calendar time, String text) {
            this.time = time;
            this.text = text;
        }

        public void schedule(Context context, int requestId) {
            // setPackage limits the broadcast to this app's receivers, and FLAG_UPDATE_CURRENT
            // lets a later call with the same requestId replace the text of the pending alarm.
            Intent intent = new Intent(ACTION_REMINDER).setPackage(context.getPackageName()).putExtra(EXTRA_TEXT, text);
            AlarmScheduler.schedule(context, time, PendingIntent.getBroadcast(context, requestId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }
}
