/*
 * Provides locale-aware day, month and period names, and steps dates through report periods chosen
 * by an int option id. DateValue holds a year, a 0-based month and a day, each -1 when empty, and
 * goes through Calendar for arithmetic and formatting. It reads and writes itself to cursors,
 * bundles, intents and ContentValues under Year, Month and Day keys plus a suffix. getPeriodTitle
 * and movePeriod both take month counts from periodMonths, so one table sets a type's span and
 * step. normalizeHour parses free-typed hours into TimeValue's "HH:mm" text.
 */
package com.service.common;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import util.StringUtils;

/**
 * Date and period helpers. Periods (option ids): 0 one date, 1 month, 8 two months, 2 three
 * months, 3 six months (each ending at the date's month), 4 year, 5 season (from Month 8), 6 week.
 * Week days are numbered 0 (Sunday) to 6 (Saturday).
 */
public class CommonUtils {

    /**
     * The configuration locale can be null, and then the JVM default is used; every name and
     * format below goes through this lookup.
     */
    public static Locale getLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * Reads the current date in the default time zone and drops the time of day.
     */
    public static DateValue today() {
        return new DateValue(Calendar.getInstance());
    }

    public static DateValue getToday() {
        return today();
    }

    /**
     * Whole seconds since the epoch, truncated by the long division.
     */
    public static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Never returns null: a null date gives a new empty one and any other gives a copy, so the
     * caller can change the result without touching the source.
     */
    public static DateValue toDateValue(DateValue date) {
        return date == null ? new DateValue() : date.copy();
    }

    public static DateFormat getDateFormat(Context context) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, getLocale(context));
    }

    private static String capitalize(String text, Locale locale) {
        // Uppercases only the first char, in the given locale; null or empty text comes back
        // unchanged.
        return text == null || text.isEmpty() ? text : text.substring(0, 1).toUpperCase(locale) + text.substring(1);
    }

    public static String getDayOfWeekName(Context context, int day) {
        Locale locale = getLocale(context);
        // getWeekdays() is indexed 1 (Sunday) to 7 with slot 0 unused, so the day is folded into
        // 0..6 and offset by Calendar.SUNDAY; -1 folds to 6 and gives Saturday's name, 8 folds to
        // 1 and gives Monday's.
        return capitalize(new DateFormatSymbols(locale).getWeekdays()[Calendar.SUNDAY + ((day % 7) + 7) % 7], locale);
    }

    /**
     * Same as getDayOfWeekName, like the two methods after it.
     */
    public static String getDayName(Context context, int day) {
        return getDayOfWeekName(context, day);
    }

    public static String getWeekDayName(Context context, int day) {
        return getDayOfWeekName(context, day);
    }

    public static String formatWeekday(Context context, int day) {
        return getDayOfWeekName(context, day);
    }

    public static CharSequence getMonthName(Context context, int month) {
        Locale locale = getLocale(context);
        // The month is 0-based; LLLL is the stand-alone full month name, which some locales spell
        // differently from the form used inside a date. Year and day only make a valid date, since
        // the pattern prints just the month.
        return capitalize(new SimpleDateFormat("LLLL", locale).format(new DateValue(2000, month, 1).toCalendar().getTime()), locale);
    }

    private static String formatPattern(Context context, String pattern, DateValue date) {
        // A new SimpleDateFormat is made on each call, so no formatter instance is shared between
        // calls or threads.
        return capitalize(new SimpleDateFormat(pattern, getLocale(context)).format(date.toCalendar().getTime()), getLocale(context));
    }

    /** Months covered by a period that ends at the date's month; 0 for the others. */
    private static int periodMonths(int periodType) {
        // Types 4, 5 and 9 each span a whole year; 0, 6 and any unknown id give 0, which
        // movePeriod turns into a day or week step.
        switch (periodType) {
            case 1: return 1;
            case 8: return 2;
            case 2: return 3;
            case 3: return 6;
            case 4:
            case 5:
            case 9: return 12;
            default: return 0;
        }
    }

    public static CharSequence getPeriodTitle(Context context, DateValue date, int periodType) {
        switch (periodType) {
            case 0:
                return date.formatFullDate(context);
            case 1:
                return formatPattern(context, "LLLL yyyy", date);
            case 2:
            case 3:
            case 8: {
                // Counts back months-1 so the range includes the date's own month: for type 2 with
                // the date in June, addMonths(-2) gives April. Each end prints its own year, so a
                // range crossing January shows both years.
                DateValue start = date.copy();
                start.addMonths(1 - periodMonths(periodType));
                return formatPattern(context, "LLL yyyy", start) + " – " + formatPattern(context, "LLL yyyy", date);
            }
            case 4:
                return String.valueOf(date.year);
            case 5:
            case 9:
                // A season spans two calendar years: a date in October (month 9) of year Y gives
                // "Y-(Y+1)", and one in March gives "(Y-1)-Y".
                return date.getSeasonYear() + "-" + (date.getSeasonYear() + 1);
            // A twelve-month span that starts on the date itself: adding 12 months and taking off
            // one day ends it the day before the same date a year later, e.g. 1 Sep to 31 Aug.
            case -10: {
                DateValue end = date.copy();
                end.addMonths(12);
                end.addDays(-1);
                return formatPattern(context, "d MMM yyyy", date) + " – " + formatPattern(context, "d MMM yyyy", end);
            }
            // Every other id, type 6 included, shows the Monday-to-Sunday week that holds the
            // date; only the end carries the year.
            default: {
                DateValue start = date.copy();
                start.toWeekStart();
                DateValue end = start.copy();
                end.addDays(6);
                return formatPattern(context, "d MMM", start) + " – " + formatPattern(context, "d MMM yyyy", end);
            }
        }
    }

    /**
     * Sets the given holders in place rather than returning new ones. Weekly goes to this week's
     * Monday, the four multi-month holders to the first of the current month (the month each
     * period ends at), and year to 1 January.
     */
    public static void initDates(DateValue weekly, DateValue month, DateValue bimonthly, DateValue quarter,
                                 DateValue biannual, DateValue year) {
        DateValue today = today();
        weekly.set(today);
        weekly.toWeekStart();
        month.set(today.year, today.month, 1);
        bimonthly.set(month);
        quarter.set(month);
        biannual.set(month);
        year.set(today.year, 0, 1);
    }

    public static void nextPeriod(DateValue date, int periodType) {
        movePeriod(date, periodType, 1);
    }

    public static void previousPeriod(DateValue date, int periodType) {
        movePeriod(date, periodType, -1);
    }

    public static void moveNext(DateValue date, int periodType) {
        movePeriod(date, periodType, 1);
    }

    public static void movePrevious(DateValue date, int periodType) {
        movePeriod(date, periodType, -1);
    }

    /**
     * Steps by the period's month count, or, for types with none, by one day for type 0 and seven
     * days for any other type, in the given direction.
     */
    private static void movePeriod(DateValue date, int periodType, int direction) {
        int months = periodMonths(periodType);
        // A month step keeps the day when the target month has it and otherwise uses the month's
        // last day, so 31 Jan plus one month becomes the last day of February, and later steps
        // keep that smaller day.
        if (months > 0)
            date.addMonths(months * direction);
        else
            date.addDays((periodType == 0 ? 1 : 7) * direction);
    }

    public static void showDatePicker(Context context, DatePickerDialog.OnDateSetListener listener, DateValue date) {
        // Opens on today for a null or empty date; DatePickerDialog takes a 0-based month, which
        // matches DateValue.
        DateValue value = date == null || date.isEmpty() ? today() : date;
        new DatePickerDialog(context, listener, value.year, value.month, value.day).show();
    }

    /**
     * Returns the hour as "HH:mm", or null when the text is not an hour. Accepts "9", "930",
     * "9:30", "9.30", "09h30" and an am/pm mark.
     */
    public static String normalizeHour(String text, Context context) {
        if (text == null)
            return null;
        // Lowercases with Locale.US so the am/pm checks do not depend on locale-specific case
        // rules.
        String value = text.trim().toLowerCase(Locale.US);
        // A bare trailing "p" or "a" also counts as a mark; pm is checked first, so am is only
        // looked for when pm is absent.
        boolean pm = value.endsWith("pm") || value.endsWith("p.m.") || value.endsWith("p");
        boolean am = !pm && (value.endsWith("am") || value.endsWith("a.m.") || value.endsWith("a"));
        // Drops every char except digits, ':', '.' and 'h', which also removes the mark's letters;
        // the trailing dots left by "p.m." are then cut, so "9:30 p.m." becomes "9:30".
        value = value.replaceAll("[^0-9:.h]", "").replaceAll("\\.+$", "");
        if (value.isEmpty())
            return null;
        int hours;
        int minutes = 0;
        try {
            // The -1 limit keeps a trailing empty part, so "9h" splits into "9" and "" and gets 0
            // minutes; three or more parts return null.
            String[] parts = value.split("[:.h]", -1);
            if (parts.length == 1) {
                String digits = parts[0];
                // Without a separator, the last two digits are the minutes: "930" gives 9:30 and
                // "1215" gives 12:15, while "9" or "09" is a bare hour.
                if (digits.length() > 2) {
                    hours = Integer.parseInt(digits.substring(0, digits.length() - 2));
                    minutes = Integer.parseInt(digits.substring(digits.length() - 2));
                } else
                    hours = Integer.parseInt(digits);
            } else if (parts.length == 2) {
                hours = Integer.parseInt(parts[0]);
                minutes = parts[1].isEmpty() ? 0 : Integer.parseInt(parts[1]);
            } else
                return null;
        } catch (NumberFormatException e) {
            // Also catches digit runs too long for an int.
            return null;
        }
        // With a mark, only hours 1 to 12 are accepted; then 12 pm stays 12, 1 pm becomes 13, and
        // 12 am becomes 0, so "12am" returns "00:00".
        if ((pm || am) && (hours < 1 || hours > 12))
            return null;
        if (pm && hours < 12)
            hours += 12;
        else if (am && hours == 12)
            hours = 0;
        // Runs after the am/pm conversion, so an unmarked "24" or "7:60" returns null.
        if (hours > 23 || minutes > 59)
            return null;
        // Both fields are zero-padded, e.g. 9 and 5 give "09:05".
        return new TimeValue(hours, minutes).getText();
    }

    /**
     * A date with a 0-based month. Empty when any part is below 0. Stored as the columns or keys
     * "Year"+suffix, "Month"+suffix and "Day"+suffix, as DbAdapter builds them.
     */
    public static class DateValue {

        /**
         * Ordinals run from sunday 0 to saturday 6, the same numbering as getDay().
         */
        public enum DayOfWeek {
            sunday, monday, tuesday, wednesday, thursday, friday, saturday;

            public static DayOfWeek fromNumber(int number) {
                // Folds any int into 0..6 first, so -1 maps to saturday and 7 to sunday.
                return values()[((number % 7) + 7) % 7];
            }
        }

        /**
         * -1 marks an empty field; any field below 0 makes isEmpty() true.
         */
        public int year = -1;
        public int month = -1;
        public int day = -1;

        public DateValue() {
        }

        public DateValue(int year, int month, int day) {
            set(year, month, day);
        }

        public DateValue(DateValue date) {
            if (date != null)
                set(date);
        }

        private DateValue(Calendar calendar) {
            set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }

        /**
         * The millis are read in the default time zone, so near midnight the day can differ from
         * the UTC day.
         */
        public DateValue(Long millis) {
            if (millis != null)
                set(calendarOf(new Date(millis)));
        }

        public DateValue(Date date) {
            if (date != null)
                set(calendarOf(date));
        }

        public DateValue(Cursor cursor) {
            this(cursor, "");
        }

        public DateValue(Cursor cursor, String suffix) {
            // getColumnIndex returns -1 for a missing column, which the next constructor treats
            // like a null value, so the date stays empty.
            this(cursor, cursor.getColumnIndex("Year" + suffix), cursor.getColumnIndex("Month" + suffix),
                    cursor.getColumnIndex("Day" + suffix));
        }

        public DateValue(Cursor cursor, int yearColumn, int monthColumn, int dayColumn) {
            // All three columns must exist and hold non-null values; otherwise nothing is set and
            // the date stays empty.
            if (yearColumn >= 0 && monthColumn >= 0 && dayColumn >= 0 && !cursor.isNull(yearColumn)
                    && !cursor.isNull(monthColumn) && !cursor.isNull(dayColumn))
                set(cursor.getInt(yearColumn), cursor.getInt(monthColumn), cursor.getInt(dayColumn));
        }

        public DateValue(Bundle bundle) {
            this(bundle, "");
        }

        public DateValue(Bundle bundle, String suffix) {
            // Needs all three keys, which matches saveTo removing them for an empty date.
            if (bundle != null && bundle.containsKey("Year" + suffix) && bundle.containsKey("Month" + suffix)
                    && bundle.containsKey("Day" + suffix))
                set(bundle.getInt("Year" + suffix), bundle.getInt("Month" + suffix), bundle.getInt("Day" + suffix));
        }

        /**
         * Parses numbers in the locale's day, month and year order; a 2-digit year is taken as
         * 20xx. Text that does not hold three numbers gives an empty date.
         */
        public DateValue(String text, Context context) {
            if (text == null)
                return;
            // Any run of non-digits is a separator, so "5.3.24" and "5/3/24" read alike; a leading
            // separator leaves an empty first part, which is rejected.
            String[] parts = text.trim().split("[^0-9]+");
            if (parts.length != 3 || parts[0].isEmpty())
                return;
            // The locale's order maps each number to a field, e.g. in day-month-year order
            // "12/03/24" sets day 12, month 2 and year 2024.
            char[] order = android.text.format.DateFormat.getDateFormatOrder(context);
            int y = -1, m = -1, d = -1;
            try {
                for (int i = 0; i < 3 && i < order.length; i++) {
                    int value = Integer.parseInt(parts[i]);
                    switch (Character.toLowerCase(order[i])) {
                        case 'y': y = parts[i].length() <= 2 ? 2000 + value : value; break;
                        // Input months are 1-based and are stored 0-based.
                        case 'm': m = value - 1; break;
                        // Any order char other than y or m is read as the day.
                        default: d = value;
                    }
                }
            } catch (NumberFormatException e) {
                return;
            }
            if (y >= 0 && m >= 0 && d >= 0)
                set(y, m, d);
        }

        private static Calendar calendarOf(Date date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar;
        }

        /**
         * Stores the values as given; toCalendar's lenient Calendar later rolls an overflowing day
         * into the next month, e.g. day 32 of month 0 reads as 1 February.
         */
        void set(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        void set(DateValue date) {
            set(date.year, date.month, date.day);
        }

        private void set(Calendar calendar) {
            set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }

        public boolean isEmpty() {
            return year < 0 || month < 0 || day < 0;
        }

        public boolean isBlank() {
            return isEmpty();
        }

        public boolean hasValue() {
            return !isEmpty();
        }

        /**
         * Packs the date into one sortable int, which works because month and day are below 100: 5
         * March (month 2) of year Y gives Y*10000+205. An empty date gives -1, so it sorts before
         * every set date and equals every other empty one.
         */
        private int key() {
            return isEmpty() ? -1 : year * 10000 + month * 100 + day;
        }

        /**
         * Compares keys, so two empty dates match each other, but a null argument never matches.
         */
        public boolean sameAs(DateValue date) {
            return date != null && key() == date.key();
        }

        /**
         * Same as sameAs, like the five methods after it.
         */
        public boolean eq(DateValue date) {
            return sameAs(date);
        }

        public boolean equalsDate(DateValue date) {
            return sameAs(date);
        }

        public boolean isSameAs(DateValue date) {
            return sameAs(date);
        }

        public boolean isSameDate(DateValue date) {
            return sameAs(date);
        }

        public boolean isSameDay(DateValue date) {
            return sameAs(date);
        }

        public boolean matches(DateValue date) {
            return sameAs(date);
        }

        public boolean isBefore(DateValue date) {
            return key() < date.key();
        }

        public boolean isAfter(DateValue date) {
            return key() > date.key();
        }

        public boolean isOnOrAfter(DateValue date) {
            return key() >= date.key();
        }

        public boolean isSameOrAfter(DateValue date) {
            return isOnOrAfter(date);
        }

        /** The date that updateFrom last took; reset() forgets it. */
        private int taken = -2;

        /**
         * Copies the date and tells whether it differs from the one last taken. A holder handed
         * its own instance back (a list sharing its screen's date) sees a change after reset().
         */
        public boolean updateFrom(DateValue date) {
            // taken starts at -2, which no key() value can equal because keys are -1 or more, so
            // the first call after creation or reset() always reports a change. For example, with
            // b on 5 March, a.updateFrom(b) returns true the first time and false the second.
            boolean changed = date.key() != taken;
            set(date);
            taken = key();
            return changed;
        }

        /** Days from this date to the given one. */
        public int daysBetween(DateValue date) {
            // Both ends are UTC midnights, so no daylight-saving hour cuts the difference short of
            // whole days; 1 March to 8 March gives 7, and an earlier argument gives a negative
            // count.
            return (int) ((date.utcMillis() - utcMillis()) / 86400000L);
        }

        private long utcMillis() {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.clear();
            calendar.set(year, month, day);
            return calendar.getTimeInMillis();
        }

        public DateValue copy() {
            return new DateValue(this);
        }

        /** Forgets the date last taken, so the next updateFrom reports a change; the date stays. */
        public void reset() {
            taken = -2;
        }

        public Calendar toCalendar() {
            Calendar calendar = Calendar.getInstance();
            // clear() zeroes the time fields, so the calendar holds midnight of the date in the
            // default zone instead of the current time that getInstance sets.
            calendar.clear();
            calendar.set(year, month, day);
            return calendar;
        }

        public void addDays(int days) {
            Calendar calendar = toCalendar();
            // Calendar carries across month and year ends, e.g. 31 Dec plus one day gives 1 Jan of
            // the next year.
            calendar.add(Calendar.DAY_OF_MONTH, days);
            set(calendar);
        }

        public void addMonths(int months) {
            Calendar calendar = toCalendar();
            // Calendar keeps the day when the target month has it and otherwise uses the month's
            // last day: 31 Mar plus one month gives 30 Apr.
            calendar.add(Calendar.MONTH, months);
            set(calendar);
        }

        /** Week day, 0 (Sunday) to 6 (Saturday). */
        public int getDay() {
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting SUNDAY gives 0 to 6.
            return toCalendar().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        }

        public static int fromDayIndex(int index) {
            return ((index % 7) + 7) % 7;
        }

        /** Moves forward, by 0 to 6 days, to the given week day (0 = Sunday). */
        public void setDay(int weekDay) {
            // Adding 7 before the modulo keeps the step non-negative: from Wednesday (3) to Monday
            // (1) it moves (1-3+7)%7 = 5 days, and to the same day it moves 0.
            addDays((fromDayIndex(weekDay) - getDay() + 7) % 7);
        }

        /** Moves back to the Monday of the week. */
        public void toWeekStart() {
            // Renumbers so Monday is 0: Sunday (0) goes back 6 days, Wednesday (3) back 2, and
            // Monday stays.
            addDays(-((getDay() + 6) % 7));
        }

        /** Moves to the given day in the week (Monday to Sunday) of the date. */
        public void setDayOfWeek(DayOfWeek dayOfWeek) {
            toWeekStart();
            // (ordinal+6)%7 maps monday to 0 through sunday to 6, so sunday lands at the end of
            // the week, not its start.
            addDays((dayOfWeek.ordinal() + 6) % 7);
        }

        public boolean isWeekendDay() {
            int weekDay = getDay();
            return weekDay == 0 || weekDay == 6;
        }

        /** The year in which the season (starting at Month 8) of this date began. */
        public int getSeasonYear() {
            // Months are 0-based, so 8 is September: September to December keep their year, and
            // January to August take the year before.
            return month >= 8 ? year : year - 1;
        }

        /** "yyyy-MM-dd", as the contacts provider stores dates. */
        public String getValue() {
            // Writes the month 1-based; an empty date gives null, which toString turns into an
            // empty string.
            return isEmpty() ? null : String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
        }

        private String formatStyle(Context context, int style) {
            return isEmpty() ? "" : DateFormat.getDateInstance(style, getLocale(context)).format(toCalendar().getTime());
        }

        private String formatWith(Context context, String pattern) {
            return isEmpty() ? "" : formatPattern(context, pattern, this);
        }

        /** Numbers in the locale's order, separated by "/"; read back by DateValue(String, Context). */
        public String format(Context context) {
            if (isEmpty())
                return "";
            StringBuilder text = new StringBuilder();
            // Each order char adds one field, with '/' between fields: a 4-digit year, a 2-digit
            // 1-based month and a 2-digit day, so day 5 of month 2 in day-month-year order starts
            // with "05/03/".
            for (char part : android.text.format.DateFormat.getDateFormatOrder(context)) {
                if (text.length() > 0)
                    text.append('/');
                switch (Character.toLowerCase(part)) {
                    case 'y': text.append(String.format(Locale.US, "%04d", year)); break;
                    case 'm': text.append(String.format(Locale.US, "%02d", month + 1)); break;
                    default: text.append(String.format(Locale.US, "%02d", day));
                }
            }
            return text.toString();
        }

        /** The string resource labelId with the date in its placeholder, or after it as a label. */
        public String format(Context context, int labelId) {
            return StringUtils.format(context, labelId, format(context));
        }

        public String formatDate(Context context) {
            return format(context);
        }

        public String formatFullDate(Context context) {
            return formatStyle(context, DateFormat.FULL);
        }

        public String formatLabel(Context context) {
            return formatStyle(context, DateFormat.LONG);
        }

        public String formatTitle(Context context) {
            return formatStyle(context, DateFormat.LONG);
        }

        /** The week day name. */
        public String formatSubtitle(Context context) {
            return formatWith(context, "EEEE");
        }

        public String formatLong(Context context) {
            return formatWith(context, "EEEE");
        }

        public String formatDayOfWeek(Context context) {
            return formatLong(context);
        }

        public String formatShort(Context context) {
            return formatWith(context, "EEE");
        }

        public String formatMonthDay(Context context) {
            return formatWith(context, "d MMM");
        }

        /** Month and year, for month headers. */
        public String getLabel(Context context) {
            return formatWith(context, "LLLL yyyy");
        }

        /** The date as the import sheets write it, so that DateValue(String, Context) reads it back. */
        public String getShortLabel(Context context) {
            return format(context);
        }

        public String toDisplayString(Context context) {
            return formatStyle(context, DateFormat.MEDIUM);
        }

        public String toDisplayText(Context context) {
            return toDisplayString(context);
        }

        public String getDisplayText(Context context) {
            return toDisplayString(context);
        }

        /**
         * Removing the keys for an empty date stops a stale value from being read back by
         * DateValue(Bundle), which needs all three keys.
         */
        public void saveTo(Bundle bundle, String suffix) {
            if (isEmpty()) {
                bundle.remove("Year" + suffix);
                bundle.remove("Month" + suffix);
                bundle.remove("Day" + suffix);
            } else {
                bundle.putInt("Year" + suffix, year);
                bundle.putInt("Month" + suffix, month);
                bundle.putInt("Day" + suffix, day);
            }
        }

        /**
         * The one-argument save and write methods use an empty suffix; the ones taking a suffix
         * pass it through.
         */
        public void saveTo(Bundle bundle) {
            saveTo(bundle, "");
        }

        public void saveToBundle(Bundle bundle) {
            saveTo(bundle, "");
        }

        public void writeTo(Bundle bundle) {
            saveTo(bundle, "");
        }

        public void writeToBundle(Bundle bundle) {
            saveTo(bundle, "");
        }

        public void writeToBundle(Bundle bundle, String suffix) {
            saveTo(bundle, suffix);
        }

        public void saveState(Bundle bundle, String suffix) {
            saveTo(bundle, suffix);
        }

        public void putExtras(Intent intent) {
            // The date goes into a fresh bundle that is merged into the intent, so an empty date
            // adds no keys, and any Year, Month or Day extras already in the intent stay.
            Bundle extras = new Bundle();
            saveTo(extras, "");
            intent.putExtras(extras);
        }

        public void saveToIntent(Intent intent) {
            putExtras(intent);
        }

        /** Writes the columns Year+suffix, Month+suffix and Day+suffix; nulls for an empty date. */
        public void putValuesWithPrefix(ContentValues values, String suffix) {
            if (isEmpty()) {
                values.putNull("Year" + suffix);
                values.putNull("Month" + suffix);
                values.putNull("Day" + suffix);
            } else {
                values.put("Year" + suffix, year);
                values.put("Month" + suffix, month);
                values.put("Day" + suffix, day);
            }
        }

        public void putValues(ContentValues values) {
            putValuesWithPrefix(values, "");
        }

        @Override
        public String toString() {
            return getValue() == null ? "" : getValue();
        }
    }

    /** A time of day as "HH:mm"; empty when the text is not a time. */
    public static class TimeValue {
        /**
         * Minutes since midnight; -1 marks an empty time.
         */
        private int minutes = -1;

        public TimeValue(String text) {
            if (text == null)
                return;
            // Needs exactly one colon: "9:30" gives 570, and anything else stays empty. The parts
            // are not range-checked.
            String[] parts = text.trim().split(":");
            try {
                if (parts.length == 2)
                    minutes = Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
            } catch (NumberFormatException e) {
                minutes = -1;
            }
        }

        public TimeValue(int hours, int minutes) {
            // Does no range check; normalizeHour checks the hour and minutes before it builds one.
            this.minutes = hours * 60 + minutes;
        }

        public boolean isEmpty() {
            return minutes < 0;
        }

        public int getMinutes() {
            return minutes;
        }

        public void advance(int hours, int minutes) {
            // Adds to the count without wrapping at midnight, so 23:30 plus one hour gives 1470
            // minutes, which prints as "24:30".
            this.minutes += hours * 60 + minutes;
        }

        public boolean isBefore(TimeValue time) {
            return minutes < time.minutes;
        }

        public String getText() {
            // Splits the count into zero-padded hours and minutes: 570 gives "09:30".
            return isEmpty() ? "" : String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
        }

        public String format() {
            return getText();
        }

        @Override
        public String toString() {
            return getText();
        }
    }

    /** A period for DbAdapter's date-range queries: type is a period id, end is used by types 101 and 102. */
    public static class AssignmentFilter {
        public DateValue start;
        public DateValue end = new DateValue();
        public int type;

        public AssignmentFilter(DateValue start, int type) {
            // A null start becomes an empty date, so start is non-null after construction.
            this.start = start == null ? new DateValue() : start;
            this.type = type;
        }
    }
}
