/*
 * Collects static helpers for a meeting-schedule app. Integer key builders combine a fixed base, a
 * date or id and an offset, mostly through AppHelper. Text helpers format ages, stars and arrows.
 * Row loaders open a MeetingScheduleQueries, turn one cursor into a Bundle and close everything in
 * finally. Launchers build Intents for detail and list screens and start them for a result. Ids
 * picked in a list screen come back through handleActivityResult, or stay in the static
 * pendingListIds until a save*WithPending method gets a parent row id for them. ListSelection
 * pairs comma-separated ids with "; "-separated names, and ProfileFlags mirrors four booleans kept
 * in the "meeting" preferences.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.widget.AdapterView;

import app.database.DbAdapter;
import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.DateValue;
import com.service.meetingschedule.preferences.GeneralPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;
import util.ErrorReporter;
import util.StringUtils;

/**
 * Every method declared directly here is static, and the only state is the public static fields
 * near the end, so callers never need an instance.
 */
public class MeetingNavigator {

    /**
     * Passes the fixed base 900, the version and the code to AppHelper.combineTypedId. The other
     * computeRankKey methods differ only in their base and in whether they take a long version
     * (combineTypedId) or a DateValue (computeVersionCode).
     */
    public static int computeRankKey900(long version, int code) {
        return AppHelper.combineTypedId(900, version, code);
    }

    /**
     * The base is cast to int before the offset is added, so only its low 32 bits count, and the
     * int sum can wrap; base 3 with offset 500000 gives 500003.
     */
    private static int computeOffsetKey(long base, int offset) {
        return (int) base + offset;
    }

    /**
     * Base 700, with the date and code handed to AppHelper.computeVersionCode.
     */
    public static int computeRankKey700(DateValue v, int c) {
        return AppHelper.computeVersionCode(700, v, c);
    }

    public static int computeRankKey800(DateValue v, int c) {
        return AppHelper.computeVersionCode(800, v, c);
    }

    public static int computeRankKey180000(long version, int code) {
        return AppHelper.combineTypedId(180000, version, code);
    }

    /**
     * Uses the same base as computeRankKey180000 but goes through computeVersionCode with a
     * DateValue, so the two come from different helpers.
     */
    public static int computeRankKey180000Alt(DateValue v, int c) {
        return AppHelper.computeVersionCode(180000, v, c);
    }

    /**
     * The long code is narrowed to int before the call, so only its low 32 bits reach
     * combineTypedId.
     */
    public static int computeRankKey190000(long version, long code) {
        return AppHelper.combineTypedId(190000, version, (int) code);
    }

    public static int computeRankKey120000(DateValue v, int c) {
        return AppHelper.computeVersionCode(120000, v, c);
    }

    public static int computeRankKey130000(DateValue v, int c) {
        return AppHelper.computeVersionCode(130000, v, c);
    }

    public static int computeRankKey140000(DateValue v, int c) {
        return AppHelper.computeVersionCode(140000, v, c);
    }

    public static int computeRankKey110000(DateValue v, int c) {
        return AppHelper.computeVersionCode(110000, v, c);
    }

    /**
     * Same base and helper as computeRankKey110000, so both return equal keys for equal arguments.
     */
    public static int computeRankKey110000Alt(DateValue v, int c) {
        return AppHelper.computeVersionCode(110000, v, c);
    }

    public static int computeRankKey100000(DateValue v, int c) {
        return AppHelper.computeVersionCode(100000, v, c);
    }

    public static int computeRankKey600(DateValue v, int c) {
        return AppHelper.computeVersionCode(600, v, c);
    }

    /**
     * Adds 500000 to the id through computeOffsetKey; id 12 gives 500012.
     */
    public static int computeRankKey500000(long id) {
        return computeOffsetKey(id, 500000);
    }

    /**
     * Brothers shift the id by 100 and Publishers by 200, while any other type keeps it unchanged.
     * The shifted id and the sum a + b then go to AppHelper.combineId; id 7 for Brothers becomes
     * 107 before combining.
     */
    public static int computeSortKeyByType(MeetingScheduleListFragment.PersonType pt, long id, int a, int b) {
        long v = id;
        if (pt == MeetingScheduleListFragment.PersonType.Brothers) v += 100;
        else if (pt == MeetingScheduleListFragment.PersonType.Publishers) v += 200;
        return AppHelper.combineId(v, a + b);
    }

    /**
     * Multiplies the year by 140 in int arithmetic, then adds b; year 3 with b 5 gives 425.
     */
    public static int computeSortKeyTimes140(DateValue d, int b) {
        return computeOffsetKey(d.year * 140, b);
    }

    /**
     * year * 100 + b; year 3 with b 7 gives 307.
     */
    public static int computeSortKeyTimes100(DateValue d, int b) {
        return computeOffsetKey(d.year * 100, b);
    }

    public static int computeSortKeyMinusIds(DateValue d, int b, String commaSeparated) {
        int sum = 0;
        // Splitting an empty string yields one empty part, which goes through
        // AppHelper.parseIntOrZero like any other part; a null string throws here.
        String[] parts = commaSeparated.split(",");
        for (String p : parts) sum += AppHelper.parseIntOrZero(p);
        // The parsed values are subtracted from b before the year scaling; year 1, b 10 and "2,3"
        // give 100 + (10 - 5) = 105.
        return computeSortKeyTimes100(d, b - sum);
    }

    public static int computeSortKeySix(long id) {
        // The id plus 6000 is narrowed to int, then combined with the fixed 300 through
        // AppHelper.combineId.
        return AppHelper.combineId(300, (int)(id + 6000));
    }

    public static int computeSortKeySixThousand(long id) {
        return computeOffsetKey(id, 6000);
    }

    /**
     * Year times 248 plus the month; year 2 and month 5 give 501.
     */
    public static int computeSortKeyTimes248(DateValue d) {
        return computeOffsetKey(d.year * 248, d.month);
    }

    public static int computeSortKeyTimes2000(long id, DateValue d) {
        // The id is scaled in long arithmetic, and the sum is narrowed to int only inside
        // computeOffsetKey; id 1 and year 6 give 2000 + 1240 = 3240.
        return computeOffsetKey(id * 2000L, d.year + 1234);
    }

    public static int computeSortKeyTimes1000(long id, int b) {
        // id * 1000 + b; id 4 with b 2 gives 4002.
        return computeOffsetKey(id * 1000L, b);
    }

    // Values are scaled by 100 unless raw is set
    public static int computeSortKeyWeighted(long base, long value, boolean raw) {
        // With base 0 and value 3, the scaled form gives 4000 + 300 = 4300, while raw gives 4003;
        // the value is narrowed to int after scaling.
        return computeOffsetKey((base + 1L) * 4000L, (int) (!raw ? value * 100L : value));
    }

    /**
     * Brothers shift the id by 1500 and Publishers by 3000; b is raised by 5000 before both go to
     * AppHelper.combineId.
     */
    public static int computeSortKeyByTypeB(MeetingScheduleListFragment.PersonType pt, long id, int b) {
        long v = id;
        if (pt == MeetingScheduleListFragment.PersonType.Brothers) v += 1500;
        else if (pt == MeetingScheduleListFragment.PersonType.Publishers) v += 3000;
        return AppHelper.combineId(v, b + 5000);
    }

    public static int computeSortKeyScaled(int id, int b) {
        // id 2 with b 1 gives 2 * 200 + 5000 + 1 = 5401, all in int arithmetic.
        return computeOffsetKey(id * 200 + 5000, b);
    }

    public static int computeSortKeyStudentOffset(long base) {
        // Here the fixed 8000 is the base and the argument is the offset, the reverse of
        // computeSortKeyStudent.
        return computeOffsetKey(8000, (int) base);
    }

    public static int computeSortKeyStudent(long base) {
        // Adds 800000 to the base; base 5 gives 800005.
        return computeOffsetKey(base, 800000);
    }

    public static int computeSortKeyPriority(long id) {
        // The id plus 7000 is narrowed to int and combined with the fixed 400.
        return AppHelper.combineId(400, (int)(id + 7000));
    }

    public static int computeSortKeyFromField(AppHelper.GroupFilter gf) {
        // Adds the filter's groupId, narrowed to int, to 7000; groupId 3 gives 7003.
        return computeOffsetKey(7000L, (int) gf.groupId);
    }

    public static String formatPercent(int p) {
        // Appends a percent sign to the decimal text; 45 becomes "45%".
        return String.valueOf(p).concat("%");
    }

    public static String buildAgeText(Context ctx, int template, Cursor c, String columnName) {
        // Reads the date from the named column of the cursor's current row, so the caller must
        // have the cursor positioned on a row.
        DateValue d = new DateValue(c, columnName);
        return formatAgeString(ctx, template, d);
    }

    public static String formatAgeString(Context ctx, int template, DateValue birth) {
        // An empty birth date yields null rather than an age text, and callers must handle that.
        if (birth.isEmpty()) return null;
        DateValue now = CommonUtils.today();
        int years = now.year - birth.year;
        int months = now.month - birth.month;
        // When the current month is earlier than the birth month, or it is the same month but the
        // birthday day has not come yet, one year is borrowed as twelve months. Birth month 5, day
        // 20 and today month 3, day 10 two years later gives years 1 and months 10 here.
        if (months < 0 || (months == 0 && now.day < birth.day)) {
            years--;
            months += 12;
        }
        // A day not yet reached removes one more month, whether or not a year was borrowed; the
        // example above ends with 1 year and 9 months.
        if (now.day < birth.day) months--;
        String topPart;
        // Under one year the month plural is used with whole months as both count and argument.
        if (years == 0) {
            topPart = ctx.getResources().getQuantityString(R.plurals.plurals_ageMonth, months, months);
        } else {
            // The year plural is chosen by whole years, but its argument is the fractional age; 1
            // year and 9 months gives 1.75.
            float ageV = (float) years + (float) months / 12;
            topPart = ctx.getResources().getQuantityString(R.plurals.plurals_ageYear, years, ageV);
        }
        // The age phrase is placed into the caller's template resource by
        // StringUtils.formatResource.
        return StringUtils.formatResource(ctx, template, topPart);
    }

    public static String buildTableUri(Context ctx, String table) {
        // Starts an OrderBuilder on the given table and adds the default name ordering; its string
        // form is the result.
        DbAdapter.OrderBuilder ob = new DbAdapter.OrderBuilder(table, true);
        ob.addNameOrderDefault(ctx, false);
        return ob.toString();
    }

    public static String getMeetingsTitle(Context ctx) {
        // Hands a tag, a string resource id, an icon and a negative number to
        // AppHelper.sendTrackedEvent and returns the string it produces; the four title helpers
        // below follow the same pattern with their own arguments.
        return AppHelper.sendTrackedEvent(ctx, "meetings", 2131755581, R.drawable.ic_library_white_24dp, -5);
    }

    public static String getPublishersTitle(Context ctx) {
        return AppHelper.sendTrackedEvent(ctx, "publishers", 2131755838, R.drawable.ic_group_white_24px, -8);
    }

    public static String getOutlinesTitle(Context ctx) {
        return AppHelper.sendTrackedEvent(ctx, "Outlines", 2131755716, R.drawable.ic_note_text_outline_white_24px, -7);
    }

    public static String getS89Title(Context ctx) {
        return AppHelper.sendTrackedEvent(ctx, "S89", 2131755436, R.drawable.ic_file_document_box_outline_white, -6);
    }

    public static String getImportTitle(Context ctx) {
        return AppHelper.sendTrackedEvent(ctx, "import", 2131755747, R.drawable.com_ic_file_download_white_36dp, -8);
    }

    public static String buildStudentQuery(Context ctx) {
        // Unlike getStudentsUri, this one orders by idCongregation before the default name
        // ordering.
        DbAdapter.OrderBuilder ob = new DbAdapter.OrderBuilder("students", true);
        ob.addColumn("idCongregation");
        ob.addNameOrderDefault(ctx, false);
        return ob.toString();
    }

    public static String appendStarSuffix(String base, Context ctx) {
        // The star is colored with loc_colorAccent. ListSelection's Bundle constructor strips the
        // plain text " ★" from the names it reads.
        return base.concat(AppHelper.colorizeText(ctx, " ★", R.color.loc_colorAccent));
    }

    public static StringBuilder appendStar(StringBuilder sb, Context ctx) {
        sb.append(AppHelper.colorizeText(ctx, " ★", R.color.loc_colorAccent));
        return sb;
    }

    public static StringBuilder appendNameWithArrow(Context ctx, StringBuilder sb, String first, String last) {
        // Only when both parts are null or empty is the fixed string resource used instead of the
        // names.
        if (StringUtils.isNullOrEmpty(first) && StringUtils.isNullOrEmpty(last)) {
            sb.append(ctx.getString(2131755406));
        } else {
            appendArrow(sb, first).append(last);
        }
        return sb;
    }

    public static StringBuilder appendArrow(StringBuilder sb, String v) {
        // Appends the value followed by the arrow and one space, so the next text starts after the
        // space.
        sb.append(v).append("➝ ");
        return sb;
    }

    public static StringBuilder appendFormattedTitle(StringBuilder sb, Context ctx) {
        // Reads one string resource and wraps it in another through AppHelper.wrapWithFont before
        // appending it.
        String theme = ctx.getString(2131755050);
        String formatted = AppHelper.wrapWithFont(ctx, 2131755789, theme);
        sb.append(formatted);
        return sb;
    }

    public static String getStudentsUri(Context ctx) {
        // Orders students by the default name ordering only, without the congregation column that
        // buildStudentQuery adds.
        return buildTableUri(ctx, "students");
    }

    public static long countByName(Context ctx, CharSequence firstName, String lastName) {
        // No catch here, unlike the loaders below. Lookup exceptions reach the caller, and finally
        // still releases the helper.
        MeetingScheduleQueries q = new MeetingScheduleQueries(ctx, true);
        try {
            q.useFixedRequestCode();
            return q.findStudentId(firstName.toString(), lastName);
        } finally {
            q.closeHelper();
        }
    }

    public static long countByNameLookup(Context ctx, CharSequence name) {
        MeetingScheduleQueries q = new MeetingScheduleQueries(ctx, true);
        try {
            q.useFixedRequestCode();
            // Passes the whole name as one string, where countByName passes first and last name
            // separately.
            return q.getStudentIdByName(name.toString());
        } finally {
            q.closeHelper();
        }
    }

    public static boolean checkRecordExists(DateValue week, long idAssignment, Context ctx) {
        MeetingScheduleQueries q = new MeetingScheduleQueries(ctx, true);
        try {
            q.useFixedRequestCode();
            return q.hasMidweekAssignment(week, idAssignment);
        } catch (Exception ex) {
            ErrorReporter.handleError(ex, ctx);
        } finally {
            q.closeHelper();
        }
        return false;
    }

    public static int countRowsFor(DateValue week, Context ctx) {
        MeetingScheduleQueries q = new MeetingScheduleQueries(ctx, true);
        try {
            q.useFixedRequestCode();
            // On failure the error is reported and 0 is returned, the same as a week with no rows.
            return q.countSpecialWeeks(week);
        } catch (Exception ex) {
            ErrorReporter.handleError(ex, ctx);
        } finally {
            q.closeHelper();
        }
        return 0;
    }

    public static long fetchStudentRowId(long relation, Context ctx) {
        MeetingScheduleQueries q = new MeetingScheduleQueries(ctx, true);
        try {
            q.useFixedRequestCode();
            // Returns 0 both on failure and whenever the query itself yields 0.
            return q.getStudentCongregation(relation);
        } catch (Exception ex) {
            ErrorReporter.handleError(ex, ctx);
        } finally {
            q.closeHelper();
        }
        return 0;
    }

    public static void removeRecord(Context ctx, long id) {
        // Constructed with false, unlike the readers, which pass true; exceptions from the clear
        // propagate to the caller.
        MeetingScheduleQueries q = new MeetingScheduleQueries(ctx, false);
        try {
            q.useFixedRequestCode();
            q.clearFamilyOperation(id);
        } finally {
            q.closeHelper();
        }
    }

    // One menu item per person: grouped by favorite flag, item id is the negated row id, order starts at 5
    public static void addPersonMenuItems(Context ctx, ContextMenu menu, String ids) {
        // A null or empty id list adds no items and opens no query.
        if (!StringUtils.isNullOrEmpty(ids)) {
            MeetingScheduleQueries q = new MeetingScheduleQueries(ctx, true);
            Cursor c = null;
            try {
                q.useFixedRequestCode();
                c = q.queryPersons(ids);
                // A null cursor or an empty result leaves the menu unchanged.
                if (c != null && c.moveToFirst()) {
                    int colIndexId = c.getColumnIndex("_id");
                    int colIndexName = c.getColumnIndex("FullName");
                    int colIndexFavorite = c.getColumnIndex("Favorite");
                    int order = 5;
                    do {
                        // The Favorite column becomes the group id, and the row id is negated and
                        // narrowed to int. Rows 42 and 43 become items -42 and -43 with orders 5
                        // and 6.
                        menu.add(c.getInt(colIndexFavorite), (int) -c.getLong(colIndexId), order++, c.getString(colIndexName));
                    } while (c.moveToNext());
                }
            } catch (Exception ex) {
                ErrorReporter.handleError(ex, ctx);
            } finally {
                // The cursor is closed before the helper in every outcome, including after an
                // exception.
                if (c != null) c.close();
                q.closeHelper();
            }
        }
    }

    /**
     * Each load*Bundle method follows this shape: one query, AppHelper.cursorToBundle, then cursor
     * and helper closed in finally. Any exception is reported through ErrorReporter.handleError
     * and yields null.
     */
    public static Bundle loadAbsenceBundle(long id, Context ctx) {
        Cursor c = null;
        MeetingScheduleQueries q = new MeetingScheduleQueries(ctx, true);
        try {
            q.useFixedRequestCode();
            c = q.getAbsence(id);
            return AppHelper.cursorToBundle(c);
        } catch (Exception ex) {
            ErrorReporter.handleError(ex, ctx);
            return null;
        } finally {
            if (c != null) c.close();
            q.closeHelper();
        }
    }

    public static Bundle loadAbsenceBundleFromMenu(ContextMenu.ContextMenuInfo info, Context ctx) {
        // The cast requires an AdapterContextMenuInfo; any other ContextMenuInfo throws
        // ClassCastException. The id used is the adapter row id of the long-pressed item.
        AdapterView.AdapterContextMenuInfo ami = (AdapterView.AdapterContextMenuInfo) info;
        return loadAbsenceBundle(ami.id, ctx);
    }

    public static Bundle loadBundleByIdM(long id, Context ctx) {
        Cursor c = null;
        MeetingScheduleQueries q = new MeetingScheduleQueries(ctx, true);
        try {
            q.useFixedRequestCode();
            // Goes through queryStudentWithCongregation for a single id; loadBundleByIdK uses
            // queryStudentsWithCongregation.
            c = q.queryStudentWithCongregation(id);
            return AppHelper.cursorToBundle(c);
        } catch (Exception ex) {
            ErrorReporter.handleError(ex, ctx);
            return null;
        } finally {
            if (c != null) c.close();
            q.closeHelper();
        }
    }

    public static Bundle loadStudentCongregationBundleFromMenu(ContextMenu.ContextMenuInfo info, Context ctx) {
        AdapterView.AdapterContextMenuInfo ami = (AdapterView.AdapterContextMenuInfo) info;
        // Resolves the pressed row's id and delegates to loadBundleByIdM.
        return loadBundleByIdM(ami.id, ctx);
    }

    public static Bundle loadAssignmentDetailsBundle(long id, Context ctx) {
        Cursor c = null;
        MeetingScheduleQueries q = new MeetingScheduleQueries(ctx, true);
        try {
            q.useFixedRequestCode();
            // Reads the assignment row through getAssignmentDetails; nulls and errors behave as in
            // loadAbsenceBundle.
            c = q.getAssignmentDetails(id);
            return AppHelper.cursorToBundle(c);
        } catch (Exception ex) {
            ErrorReporter.handleError(ex, ctx);
            return null;
        } finally {
            if (c != null) c.close();
            q.closeHelper();
        }
    }

    public static Bundle loadAssignmentDetailsBundleFromMenu(ContextMenu.ContextMenuInfo info, Context ctx) {
        AdapterView.AdapterContextMenuInfo ami = (AdapterView.AdapterContextMenuInfo) info;
        return loadAssignmentDetailsBundle(ami.id, ctx);
    }

    public static Bundle loadArrangementBundle(long id, Context ctx) {
        Cursor c = null;
        MeetingScheduleQueries q = new MeetingScheduleQueries(ctx, true);
        try {
            q.useFixedRequestCode();
            // Arrangement rows come from getArrangement; loadArrangementBundleFromMenu near the
            // end is its menu entry point.
            c = q.getArrangement(id);
            return AppHelper.cursorToBundle(c);
        } catch (Exception ex) {
            ErrorReporter.handleError(ex, ctx);
            return null;
        } finally {
            if (c != null) c.close();
            q.closeHelper();
        }
    }

    public static Bundle loadCongregationBundle(long id, Context ctx) {
        Cursor c = null;
        MeetingScheduleQueries q = new MeetingScheduleQueries(ctx, true);
        try {
            q.useFixedRequestCode();
            // Loads one congregation row by id, reporting failures and returning null as the other
            // loaders do.
            c = q.getCongregation(id);
            return AppHelper.cursorToBundle(c);
        } catch (Exception ex) {
            ErrorReporter.handleError(ex, ctx);
            return null;
        } finally {
            if (c != null) c.close();
            q.closeHelper();
        }
    }

    public static Bundle loadLocationBundle(long id, Context ctx) {
        Cursor c = null;
        MeetingScheduleQueries q = new MeetingScheduleQueries(ctx, true);
        try {
            q.useFixedRequestCode();
            // Loads one location row by id; loadLocationBundleFromMenu resolves the id from a list
            // long-press.
            c = q.getLocation(id);
            return AppHelper.cursorToBundle(c);
        } catch (Exception ex) {
            ErrorReporter.handleError(ex, ctx);
            return null;
        } finally {
            if (c != null) c.close();
            q.closeHelper();
        }
    }

    public static Bundle loadLocationBundleFromMenu(ContextMenu.ContextMenuInfo info, Context ctx) {
        AdapterView.AdapterContextMenuInfo ami = (AdapterView.AdapterContextMenuInfo) info;
        return loadLocationBundle(ami.id, ctx);
    }

    public static Bundle loadMidweekAssignmentsBundle(long id, Context ctx) {
        Cursor c = null;
        MeetingScheduleQueries q = new MeetingScheduleQueries(ctx, true);
        try {
            q.useFixedRequestCode();
            // Reads midweek assignments for the id; no menu variant of this loader exists in this
            // class.
            c = q.getMidweekAssignments(id);
            return AppHelper.cursorToBundle(c);
        } catch (Exception ex) {
            ErrorReporter.handleError(ex, ctx);
            return null;
        } finally {
            if (c != null) c.close();
            q.closeHelper();
        }
    }

    public static Bundle loadBundleById(long id, Context ctx) {
        Cursor c = null;
        MeetingScheduleQueries q = new MeetingScheduleQueries(ctx, true);
        try {
            q.useFixedRequestCode();
            // Uses the generic getById query; loadBundleByIdFromMenu feeds it the pressed row's
            // id.
            c = q.getById(id);
            return AppHelper.cursorToBundle(c);
        } catch (Exception ex) {
            ErrorReporter.handleError(ex, ctx);
            return null;
        } finally {
            if (c != null) c.close();
            q.closeHelper();
        }
    }

    public static Bundle loadBundleByIdFromMenu(ContextMenu.ContextMenuInfo info, Context ctx) {
        AdapterView.AdapterContextMenuInfo ami = (AdapterView.AdapterContextMenuInfo) info;
        return loadBundleById(ami.id, ctx);
    }

    public static Bundle loadPublicTalkByNumberBundle(int number, Context ctx) {
        Cursor c = null;
        MeetingScheduleQueries q = new MeetingScheduleQueries(ctx, true);
        try {
            q.useFixedRequestCode();
            // Keyed by the talk number rather than by a row id.
            c = q.getPublicTalkByNumber(number);
            return AppHelper.cursorToBundle(c);
        } catch (Exception ex) {
            ErrorReporter.handleError(ex, ctx);
            return null;
        } finally {
            if (c != null) c.close();
            q.closeHelper();
        }
    }

    public static Bundle loadSpecialWeekByIdBundle(long id, Context ctx) {
        Cursor c = null;
        MeetingScheduleQueries q = new MeetingScheduleQueries(ctx, true);
        try {
            q.useFixedRequestCode();
            // Loads a special week by row id, whereas loadBundleByCode looks one up by its week
            // date.
            c = q.getSpecialWeekById(id);
            return AppHelper.cursorToBundle(c);
        } catch (Exception ex) {
            ErrorReporter.handleError(ex, ctx);
            return null;
        } finally {
            if (c != null) c.close();
            q.closeHelper();
        }
    }

    public static Bundle loadSpecialWeekByIdBundleFromMenu(ContextMenu.ContextMenuInfo info, Context ctx) {
        AdapterView.AdapterContextMenuInfo ami = (AdapterView.AdapterContextMenuInfo) info;
        return loadSpecialWeekByIdBundle(ami.id, ctx);
    }

    public static Bundle loadBundleByCode(DateValue week, Context ctx) {
        Cursor c = null;
        MeetingScheduleQueries q = new MeetingScheduleQueries(ctx, true);
        try {
            q.useFixedRequestCode();
            // The week date itself is the lookup key here.
            c = q.getSpecialWeek(week);
            return AppHelper.cursorToBundle(c);
        } catch (Exception ex) {
            ErrorReporter.handleError(ex, ctx);
            return null;
        } finally {
            if (c != null) c.close();
            q.closeHelper();
        }
    }

    public static Bundle loadBundleByCodeAndId(DateValue week, long id, Context ctx) {
        Cursor c = null;
        MeetingScheduleQueries q = new MeetingScheduleQueries(ctx, true);
        try {
            q.useFixedRequestCode();
            // Passes both the week and the id to queryPublicTalkAssignmentsExcept and bundles
            // whatever that query returns.
            c = q.queryPublicTalkAssignmentsExcept(week, id);
            return AppHelper.cursorToBundle(c);
        } catch (Exception ex) {
            ErrorReporter.handleError(ex, ctx);
            return null;
        } finally {
            if (c != null) c.close();
            q.closeHelper();
        }
    }

    public static Bundle loadBundleByIdK(long id, Context ctx) {
        Cursor c = null;
        MeetingScheduleQueries q = new MeetingScheduleQueries(ctx, true);
        try {
            q.useFixedRequestCode();
            // Goes through queryStudentsWithCongregation; loadStudentsCongregationBundleFromMenu
            // is its menu entry point.
            c = q.queryStudentsWithCongregation(id);
            return AppHelper.cursorToBundle(c);
        } catch (Exception ex) {
            ErrorReporter.handleError(ex, ctx);
            return null;
        } finally {
            if (c != null) c.close();
            q.closeHelper();
        }
    }

    public static Bundle loadStudentsCongregationBundleFromMenu(ContextMenu.ContextMenuInfo info, Context ctx) {
        AdapterView.AdapterContextMenuInfo ami = (AdapterView.AdapterContextMenuInfo) info;
        return loadBundleByIdK(ami.id, ctx);
    }

    public static Bundle loadEntryBundle(long id, Context ctx) {
        Cursor c = null;
        MeetingScheduleQueries q = new MeetingScheduleQueries(ctx, true);
        try {
            q.useFixedRequestCode();
            // Loads one entry row by id through getEntryById.
            c = q.getEntryById(id);
            return AppHelper.cursorToBundle(c);
        } catch (Exception ex) {
            ErrorReporter.handleError(ex, ctx);
            return null;
        } finally {
            if (c != null) c.close();
            q.closeHelper();
        }
    }

    public static Bundle loadEntryBundleFromMenu(ContextMenu.ContextMenuInfo info, Context ctx) {
        AdapterView.AdapterContextMenuInfo ami = (AdapterView.AdapterContextMenuInfo) info;
        return loadEntryBundle(ami.id, ctx);
    }

    public static Bundle getStudentWithGroupBundleFromMenu(ContextMenu.ContextMenuInfo info, Context ctx) {
        AdapterView.AdapterContextMenuInfo ami = (AdapterView.AdapterContextMenuInfo) info;
        // Delegates to getStudentWithGroupBundle further down, which reports errors the same way
        // but returns null after its finally block.
        return getStudentWithGroupBundle(ami.id, ctx);
    }

    public static Bundle loadPublisherScheduleBundle(long id, Context ctx) {
        Cursor c = null;
        MeetingScheduleQueries q = new MeetingScheduleQueries(ctx, true);
        try {
            q.useFixedRequestCode();
            // Reads the publisher schedule row for the id through getPublisherSchedule.
            c = q.getPublisherSchedule(id);
            return AppHelper.cursorToBundle(c);
        } catch (Exception ex) {
            ErrorReporter.handleError(ex, ctx);
            return null;
        } finally {
            if (c != null) c.close();
            q.closeHelper();
        }
    }

    public static Bundle loadPublisherScheduleBundleFromMenu(ContextMenu.ContextMenuInfo info, Context ctx) {
        AdapterView.AdapterContextMenuInfo ami = (AdapterView.AdapterContextMenuInfo) info;
        return loadPublisherScheduleBundle(ami.id, ctx);
    }

    public static void saveListIdsFromIntent(Context ctx, long id, Intent data, boolean exclusive) {
        // A null result Intent, as when the picker returns nothing, makes this a no-op.
        if (data != null) {
            MeetingScheduleQueries q = new MeetingScheduleQueries(ctx, false);
            try {
                // The extras are read inside the try, so the helper opened for writing is released
                // even if reading them throws.
                String ids = data.getExtras().getString("ListIds");
                q.useFixedRequestCode();
                // The ids string and the exclusive flag are passed unchanged to addFamilyMembers
                // for the given id.
                q.addFamilyMembers(id, ids, exclusive);
            } finally {
                q.closeHelper();
            }
        }
    }

    public static void startAbsenceDetail(Activity activity, Bundle data, int requestCode) {
        // Every key in the bundle is copied into the Intent extras for the detail screen.
        Intent intent = new Intent(activity, AbsenceDetailSave.class);
        intent.putExtras(data);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startAbsenceDetailNew(Activity activity, int requestCode) {
        // No extras at all, so the detail screen starts with an empty form.
        Intent intent = new Intent(activity, AbsenceDetailSave.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startArrangementDetail(Activity activity, Bundle data, int requestCode) {
        // A null bundle launches nothing, so no result will come back for that request code.
        if (data != null) {
            Intent intent = new Intent(activity, ArrangementDetailSave.class);
            intent.putExtras(data);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static void startArrangementDetailForGroup(Activity activity, long groupId, int requestCode) {
        Intent intent = new Intent(activity, ArrangementDetailSave.class);
        // The group extra is only set for a positive id, so 0 or a negative id leaves the screen
        // without idGroup.
        if (groupId > 0) intent.putExtra("idGroup", groupId);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startAssignmentDetailNew(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, AssignmentDetailSave.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startAssignmentDetail(Activity activity, Bundle data, int requestCode) {
        if (data != null) {
            Intent intent = new Intent(activity, AssignmentDetailSave.class);
            intent.putExtras(data);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static void startAssignmentDetailForStudent(Activity activity, long studentId, String name, int requestCode) {
        Intent intent = new Intent(activity, AssignmentDetailSave.class);
        // Prefills the student id and display name for a new assignment.
        intent.putExtra("idStudent", studentId);
        intent.putExtra("StudentName", name);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startAttendantAssignmentDetail(Activity activity, Bundle data, int requestCode) {
        if (data != null) {
            Intent intent = new Intent(activity, AttendantAssignmentDetailSave.class);
            intent.putExtras(data);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static void startLocationDetail(Activity activity, long id, String name, int requestCode) {
        // Starts LocationDetailActivity with the id and name, while startLocationDetailSave
        // targets LocationDetailSave with a whole bundle.
        Intent intent = new Intent(activity, LocationDetailActivity.class);
        intent.putExtra("_id", id);
        intent.putExtra("Name", name);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startLocationDetailSave(Activity activity, Bundle data, int requestCode) {
        if (data != null) {
            Intent intent = new Intent(activity, LocationDetailSave.class);
            intent.putExtras(data);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static void startLocationDetailForGroup(Activity activity, long groupId, int requestCode) {
        Intent intent = new Intent(activity, LocationDetailSave.class);
        // As in startArrangementDetailForGroup, idGroup is added only for a positive group id.
        if (groupId > 0) intent.putExtra("idGroup", groupId);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startMidweekAssignmentDetail(Activity activity, Bundle data, int requestCode) {
        if (data != null) {
            Intent intent = new Intent(activity, MidweekAssignmentDetailSave.class);
            intent.putExtras(data);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static void startPublicTalkDetailForGroup(Activity activity, long groupId, int requestCode) {
        // Delegates with an empty title.
        startPublicTalkDetailWithTitle(activity, "", groupId, requestCode);
    }

    public static void startPublicTalkDetailWithTitle(Activity activity, String title, long groupId, int requestCode) {
        Intent intent = new Intent(activity, PublicTalkDetailSave.class);
        // Unlike the other group launchers, idGroup is always put here, even when it is 0 or
        // negative.
        intent.putExtra("idGroup", groupId);
        intent.putExtra("Title", title);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startPublisherScheduleDetail(Activity activity, Bundle data, int requestCode) {
        if (data != null) {
            Intent intent = new Intent(activity, PublisherScheduleDetailSave.class);
            intent.putExtras(data);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static void startPublisherScheduleDetailFor(Activity activity, long id, String name, int requestCode) {
        Intent intent = new Intent(activity, PublisherScheduleDetailSave.class);
        // Prefills the publisher id and name for a new schedule entry.
        intent.putExtra("idPublisher", id);
        intent.putExtra("PublisherName", name);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startServiceAssignmentDetail(Activity activity, Bundle data, int requestCode) {
        if (data != null) {
            Intent intent = new Intent(activity, ServiceAssignmentDetailSave.class);
            intent.putExtras(data);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Starts the service assignment editor without extras.
     */
    public static void startServiceAssignmentNew(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ServiceAssignmentDetailSave.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startSpecialEventsDetail(Activity activity, Bundle data, int requestCode) {
        if (data != null) {
            Intent intent = new Intent(activity, SpecialEventsDetailSave.class);
            intent.putExtras(data);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static void startSpeakerDetail(Activity activity, long id, String name, int flag, int requestCode) {
        // Puts the same _id, FullName and Favorite extras as startStudentDetailActivity, but
        // targets SpeakerDetailActivity.
        Intent intent = new Intent(activity, SpeakerDetailActivity.class);
        intent.putExtra("_id", id);
        intent.putExtra("FullName", name);
        intent.putExtra("Favorite", flag);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startSpeakerDetailSave(Activity activity, Bundle data, int requestCode) {
        // Returns early on a null bundle, with the same effect as the if-guards in the other
        // Bundle launchers.
        if (data == null) return;
        Intent intent = new Intent(activity, SpeakerDetailSave.class);
        intent.putExtras(data);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startStudentDetailActivity(Activity activity, long id, String name, int flag, int requestCode) {
        Intent intent = new Intent(activity, StudentDetailActivity.class);
        intent.putExtra("_id", id);
        intent.putExtra("FullName", name);
        intent.putExtra("Favorite", flag);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startStudentDetailNew(Activity activity, int requestCode) {
        // Opens the new-student form with status 0 and no extra key.
        startStudentDetailForStatus(activity, 0, requestCode);
    }

    public static void startStudentDetailForStatus(Activity activity, int status, int requestCode) {
        // Passes a null key, so no extra flag is added beyond the status.
        startStudentDetailSaveForStatus(activity, status, null, requestCode);
    }

    public static void startStudentDetailSave(Activity activity, Bundle data, int requestCode) {
        // This variant has no null check before copying the bundle.
        Intent intent = new Intent(activity, StudentDetailSaveActivity.class);
        intent.putExtras(data);
        activity.startActivityForResult(intent, requestCode);
    }

    // Status 5 stands for a pioneer: saved as status 2 with the pioneer flag set
    public static void startStudentDetailSaveForStatus(Activity activity, int status, String key, int requestCode) {
        Intent intent = new Intent(activity, StudentDetailSaveActivity.class);
        if (status == 5) {
            intent.putExtra("Status", 2);
            intent.putExtra("Pioneer", 1);
        } else {
            intent.putExtra("Status", status);
        }
        // Any non-empty key becomes an extra with value 1; status 5 with key "X" yields Status 2,
        // Pioneer 1 and X 1.
        if (!StringUtils.isNullOrEmpty(key)) {
            intent.putExtra(key, 1);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startStudentMultiSelection(Activity activity, long id, String name, boolean async) {
        // The request code is fixed at 184, the parent filter is switched off and the editing-mode
        // extra takes the async argument.
        Intent intent = new Intent(activity, StudentListActivity.class);
        intent.putExtra("ForMultiSelection", true);
        intent.putExtra("idStudent", id);
        intent.putExtra("FullName", name);
        intent.putExtra(MeetingScheduleListFragment.filerParentKey, false);
        intent.putExtra(MeetingScheduleListFragment.editingModeKey, async);
        activity.startActivityForResult(intent, 184);
    }

    public static void startStudentSelectToOther(Activity activity, Bundle data, int requestCode) {
        Intent intent = new Intent(activity, StudentListActivity.class);
        // Differs from startStudentSelectToPublisher only in which boolean flag is set.
        intent.putExtra("SelectToOther", true);
        putSelectionExtrasAndStart(intent, activity, data, requestCode);
    }

    public static void startStudentSelectToPublisher(Activity activity, Bundle data, int requestCode) {
        Intent intent = new Intent(activity, StudentListActivity.class);
        intent.putExtra("SelectToPublisher", true);
        putSelectionExtrasAndStart(intent, activity, data, requestCode);
    }

    private static void putSelectionExtrasAndStart(Intent i, Activity act, Bundle data, int requestCode) {
        // The caller's bundle travels whole as the nested "Assistant" extra, with IdItem fixed at
        // -2000.
        i.putExtra("ForSelection", true);
        i.putExtra("IdItem", -2000);
        i.putExtra("Assistant", data);
        act.startActivityForResult(i, requestCode);
    }

    public static void startWeekendAssignmentDetail(Activity activity, Bundle data, int requestCode) {
        // Copies the bundle into the weekend assignment editor, and a null bundle launches
        // nothing.
        if (data != null) {
            Intent intent = new Intent(activity, WeekendAssignmentDetailSave.class);
            intent.putExtras(data);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static void startNewWeekendAssignment(Activity activity, boolean unused, int requestCode) {
        Intent intent = new Intent(activity, WeekendAssignmentDetailSave.class);
        // idCongregation is put as the long -1, not an int.
        intent.putExtra("idCongregation", -1L);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startWeekendAssignmentNew(Activity activity, long idTalk, int number, String title, int requestCode) {
        Intent intent = new Intent(activity, WeekendAssignmentDetailSave.class);
        // Prefills the talk id, number and title for a new weekend assignment.
        intent.putExtra("idTalk", idTalk);
        intent.putExtra("Number", number);
        intent.putExtra("Title", title);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startWeekendAssignmentForStudent(Activity activity, long studentId, String name, int requestCode) {
        Intent intent = new Intent(activity, WeekendAssignmentDetailSave.class);
        // Shares the student-extras step with any caller that supplies its own Intent.
        putStudentExtrasAndStart(activity, studentId, name, requestCode, intent);
    }

    public static void putStudentExtrasAndStart(Activity activity, long studentId, String name, int requestCode, Intent intent) {
        // Any extras already on the passed Intent are kept; only idStudent and StudentName are
        // added before starting it.
        intent.putExtra("idStudent", studentId);
        intent.putExtra("StudentName", name);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openStudentDetail(Activity activity, long id, int fallbackStatus, String studentName, int requestCode) {
        // Id 0 opens the new-student form with the fallback status. The name is passed as the
        // extra key of startStudentDetailSaveForStatus.
        if (id == 0) {
            startStudentDetailSaveForStatus(activity, fallbackStatus, studentName, requestCode);
        } else {
            Bundle data = getStudentWithGroupBundle(id, activity);
            // If the student row cannot be loaded, nothing is started.
            if (data != null) {
                startStudentDetailActivity(activity, id, data.getString("FullName"), data.getInt("Favorite"), requestCode);
            }
        }
    }

    // Links the picked ids to the chosen parent; nothing is confirmed when the update reports no change
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity context) {
        // The picked ids are stored before the parent check, so a parent of -2 leaves them pending
        // for a later save*WithPending call.
        pendingListIds = data.getExtras().getString("ListIds");
        long result = data.getExtras().getLong("IdParent");
        if (result == -2) return;
        MeetingScheduleQueries query = new MeetingScheduleQueries(context, false);
        try {
            query.useFixedRequestCode();
            // Each known request code links through its own query. If that query returns false the
            // method returns early, skipping the message and leaving pendingListIds set. Other
            // codes fall to the default branch and still get the message and the reset.
            switch (requestCode) {
                case 1015:
                    if (!query.updatePublicTalk(pendingListIds, result)) {
                        return;
                    }
                    GeneralPreference.OpenListPublicTalkSubject(context);
                    break;
                case 1016:
                    if (!query.updateStudent(pendingListIds, result)) {
                        return;
                    }
                    LocalCongregationPreference.OpenListGroupsService(context);
                    break;
                case 1025:
                    if (!query.existsCongregation(pendingListIds, result)) {
                        return;
                    }
                    GeneralPreference.OpenListCongregation(context);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // After an exception is reported with reportError, control continues past the finally,
            // so the message is still shown and the pending ids are cleared.
            ErrorReporter.reportError(ex, context);
        } finally {
            query.closeHelper();
        }

        ErrorReporter.showMessage(context, 2131755141);
        pendingListIds = "";
    }

    /**
     * ids is a comma-separated id list and names the matching "; "-separated names in the same
     * order. idsPrev holds the ids as first loaded, so edits can be detected.
     */
    public static class ListSelection {
        protected String names;
        protected String ids;
        protected String idsPrev;

        /**
         * Leaves all three fields null; parseListSelection returns this for a blank id string.
         */
        public ListSelection() {
        }

        public ListSelection(Bundle data, String prefix) {
            // Each field is read from the key formed by the prefix plus its suffix, so
            // saveToBundle must use the same prefix to round-trip.
            ids = data.getString(prefix + "Ids");
            idsPrev = data.getString(prefix + "IdsPrev");
            names = data.getString(prefix + "Names");
            if (names != null) names = names.replace(" ★", "");
        }

        protected boolean hasChanged() {
            // True when ids differs from the ids recorded at load time, as decided by
            // StringUtils.areEqual.
            return !StringUtils.areEqual(ids, idsPrev);
        }

        protected boolean hasIds() {
            // False for null and for the empty string that removeAt leaves after the last removal.
            return !StringUtils.isNullOrEmpty(ids);
        }

        protected void saveToBundle(Bundle data, String prefix) {
            // Writes the same three prefixed keys that the Bundle constructor reads.
            data.putString(prefix + "Ids", ids);
            data.putString(prefix + "IdsPrev", idsPrev);
            data.putString(prefix + "Names", names);
        }

        protected void removeAt(int index) {
            // Ids split on commas and names on semicolons, so both lists must have the same length
            // and order.
            String[] parts = ids.split(",");
            String[] namesParts = names.split(";");
            StringBuilder newIds = new StringBuilder();
            StringBuilder newNames = new StringBuilder();
            // Every kept entry gets a leading separator, which is cut off below. "4,7,9" with "A;
            // B; C" and index 1 becomes "4,9" and "A; C". An index outside the list removes
            // nothing.
            for (int i = 0; i < parts.length; i++) {
                if (i != index) {
                    newIds.append(",");
                    newIds.append(parts[i]);
                    newNames.append(";");
                    newNames.append(" ");
                    newNames.append(namesParts[i].trim());
                }
            }
            // When nothing is kept, both fields become empty strings rather than null.
            if (newIds.length() == 0) ids = "";
            else ids = newIds.substring(1);
            if (newNames.length() == 0) names = "";
            else names = newNames.substring(2);
        }
    }

    public static class ProfileFlags {
        /**
         * The four flags are stored under PROFILE_CBE, PROFILE_PTC, PROFILE_LMMO and PROFILE_SO.
         */
        public boolean cbeEnabled, ptcEnabled, lmmoEnabled, soEnabled;

        /**
         * One default covers all four keys, so a missing key takes defaultCbe.
         */
        public ProfileFlags(SharedPreferences prefs, boolean defaultCbe) {
            cbeEnabled = prefs.getBoolean("PROFILE_CBE", defaultCbe);
            ptcEnabled = prefs.getBoolean("PROFILE_PTC", defaultCbe);
            lmmoEnabled = prefs.getBoolean("PROFILE_LMMO", defaultCbe);
            soEnabled = prefs.getBoolean("PROFILE_SO", defaultCbe);
        }

        public ProfileFlags(Context context) {
            // Reads the "meeting" preferences file in mode 0 (MODE_PRIVATE), with false for any
            // missing flag.
            this(context.getSharedPreferences("meeting", 0), false);
        }

        public boolean anyEnabled() {
            // True if at least one of the four flags is set.
            return cbeEnabled || ptcEnabled || lmmoEnabled || soEnabled;
        }

        public boolean saveToPreferences(Context context) {
            SharedPreferences prefs = context.getSharedPreferences("meeting", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("PROFILE_CBE", cbeEnabled);
            editor.putBoolean("PROFILE_PTC", ptcEnabled);
            editor.putBoolean("PROFILE_LMMO", lmmoEnabled);
            editor.putBoolean("PROFILE_SO", soEnabled);
            // commit writes synchronously and returns whether the write succeeded, so the result
            // tells the caller if the flags were stored.
            return editor.commit();
        }
    }

    // Ids picked in a list, linked to the next parent that gets saved
    public static String pendingListIds = "";

    public static ListSelection parseListSelection(Context ctx, String dbIds) {
        // Null input gives null, and blank input gives an empty selection without touching the
        // database.
        if (dbIds == null) return null;
        if (dbIds.trim().length() == 0) return new ListSelection();

        MeetingScheduleQueries query = new MeetingScheduleQueries(ctx, true);
        Cursor c = null;
        try {
            query.useFixedRequestCode();
            c = query.queryStudentNames(dbIds);
            // readListSelection closes the cursor itself; this method only closes the helper. A
            // failure is reported and falls through to null.
            return readListSelection(c);
        } catch (Exception e) {
            ErrorReporter.handleError(e, ctx);
        } finally {
            query.closeHelper();
        }
        return null;
    }

    public static ListSelection readListSelection(Cursor c) {
        ListSelection result = new ListSelection();
        StringBuilder listIds = new StringBuilder();
        StringBuilder listNames = new StringBuilder();
        // A null cursor yields empty strings for ids, idsPrev and names.
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    int colIndexId = c.getColumnIndexOrThrow("_id");
                    int colIndexName = c.getColumnIndexOrThrow("Name");
                    do {
                        String id = ",".concat(Long.toString(c.getLong(colIndexId)));
                        listIds.append(id);
                        // Semicolons in a name become commas so they cannot split the list; rows
                        // (4,"A") and (7,"B;C") give "4,7" and "A; B,C".
                        listNames.append(";").append(" ").append(c.getString(colIndexName).replace(";", ","));
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }

        // Drops the leading comma added before the first id.
        if (listIds.length() == 0) result.ids = "";
        else result.ids = listIds.substring(",".length());

        // idsPrev starts equal to ids, so hasChanged is false until the selection is edited.
        result.idsPrev = result.ids;

        // Drops the two-character "; " prefix added before the first name.
        if (listNames.length() == 0) result.names = "";
        else result.names = listNames.substring(";".length() + " ".length());

        return result;
    }

    public static Bundle getStudentWithGroupBundle(long studentId, Context context) {
        MeetingScheduleQueries query = new MeetingScheduleQueries(context, true);
        Cursor itemCursor = null;
        try {
            query.useFixedRequestCode();
            itemCursor = query.getStudentWithGroup(studentId);
            return AppHelper.cursorToBundle(itemCursor);
        } catch (Exception e) {
            // The error is reported, and null is returned after the finally block.
            ErrorReporter.handleError(e, context);
        } finally {
            if (itemCursor != null) itemCursor.close();
            query.closeHelper();
        }
        return null;
    }

    public static long saveSubjectWithPending(String publicTalkName, MeetingScheduleQueries query) {
        // A row id of -1 counts as not found. The pending ids are linked only to a found row and
        // cleared only then, through the same update as request code 1015.
        long rowId = query.findSubjectId(publicTalkName);
        if (pendingListIds.length() != 0 && rowId != -1) {
            query.updatePublicTalk(pendingListIds, rowId);
            pendingListIds = "";
        }
        return rowId;
    }

    public static long saveServiceGroupWithPending(String congregationName, MeetingScheduleQueries query) {
        // Mirrors saveSubjectWithPending with updateStudent, the update used for request code
        // 1016.
        long rowId = query.findServiceGroupId(congregationName);
        if (pendingListIds.length() != 0 && rowId != -1) {
            query.updateStudent(pendingListIds, rowId);
            pendingListIds = "";
        }
        return rowId;
    }

    public static long saveStudentWithPending(String studentName, int status, MeetingScheduleQueries query) {
        // Uses existsCongregation as request code 1025 does; its boolean result is ignored, and
        // the pending ids are cleared whenever the row id is not -1.
        long rowId = query.insertCongregation(studentName, status);
        if (pendingListIds.length() != 0 && rowId != -1) {
            query.existsCongregation(pendingListIds, rowId);
            pendingListIds = "";
        }
        return rowId;
    }

    /**
     * The key under which the ascending-sort setting is passed.
     */
    public static String sortAscKey = "SortAsc";

    public static int resolveSortKey(long v1, DateValue v2) {
        // An id of -2 is replaced by the date's year; any other value is narrowed to int.
        if (v1 == -2) return v2.year;
        else return (int)v1;
    }

    /**
     * Marker value for a long id that has not been set.
     */
    public static long unsetLongId = -10L;

    /**
     * -5 is the congregation id that startSpeakerDetailWithType treats as "no congregation" and
     * leaves out of the Intent.
     */
    public static int defaultCongregationId = -5;
    public static int defaultTypeId = -4;
    public static int defaultOutlinesId = -7;

    public static void startPublicTalkDetail(Activity act, Bundle args, int code) {
        // A null bundle launches nothing.
        if (args != null) {
            Intent intent = new Intent(act, PublicTalkDetailSave.class);
            intent.putExtras(args);
            act.startActivityForResult(intent, code);
        }
    }

    public static void startPublicTalkDetailActivity(Activity activity, long talkId, int number, String title, int requestCode) {
        // Starts PublicTalkDetailActivity with the talk id, number and title, while
        // startPublicTalkDetail passes a whole bundle to PublicTalkDetailSave.
        Intent intent = new Intent(activity, PublicTalkDetailActivity.class);
        intent.putExtra("_id", talkId);
        intent.putExtra("Number", number);
        intent.putExtra("Title", title);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startSpeakerDetailWithType(Activity act, SpeakerListActivity.ListType type, long congregationId, int code) {
        Intent intent = new Intent(act, SpeakerDetailSave.class);
        // visiting sets Visiting and symposium sets Symposium, while any other type adds neither
        // flag.
        if (type == SpeakerListActivity.ListType.visiting) intent.putExtra("Visiting", 1);
        else if (type == SpeakerListActivity.ListType.symposium) intent.putExtra("Symposium", 1);
        // Only a congregation id other than -5 is passed, so -5 opens the form without
        // idCongregation.
        if (congregationId != -5L) {
            intent.putExtra("idCongregation", congregationId);
        }
        act.startActivityForResult(intent, code);
    }

    public static void startSpeakerListNone(Activity act, long speakerId, int code) {
        // With ListType.none no type flag is set, and the speaker id is passed in the
        // congregation-id position.
        startSpeakerDetailWithType(act, SpeakerListActivity.ListType.none, speakerId, code);
    }

    // Weekend (public talk) assignment row (weekend == true) or attendants week row by id, as the load*Bundle methods above.
    private static Bundle loadWeekRow(long id, boolean weekend, Context ctx) {
        Cursor c = null;
        MeetingScheduleQueries q = new MeetingScheduleQueries(ctx, true);
        try {
            q.useFixedRequestCode();
            // The flag selects which of the two queries supplies the cursor; the rest matches the
            // other loaders.
            c = weekend ? q.getPublicTalkAssignment(id) : q.getAttendantsWeek(id);
            return AppHelper.cursorToBundle(c);
        } catch (Exception ex) {
            ErrorReporter.handleError(ex, ctx);
            return null;
        } finally {
            if (c != null) c.close();
            q.closeHelper();
        }
    }

    public static Bundle loadWeekendAssignmentBundle(long id, Context ctx) {
        // Weekend (public talk) assignment row through loadWeekRow.
        return loadWeekRow(id, true, ctx);
    }

    public static Bundle loadWeekendAssignmentBundleFromMenu(ContextMenu.ContextMenuInfo info, Context ctx) {
        // Resolves the pressed row's id, and the cast fails for any non-adapter menu info.
        return loadWeekendAssignmentBundle(((AdapterView.AdapterContextMenuInfo) info).id, ctx);
    }

    public static Bundle loadAttendantsWeekBundle(long id, Context ctx) {
        // Attendants week row through loadWeekRow.
        return loadWeekRow(id, false, ctx);
    }

    public static Bundle loadArrangementBundleFromMenu(ContextMenu.ContextMenuInfo info, Context ctx) {
        // Menu entry point for loadArrangementBundle, using the pressed row's adapter id.
        return loadArrangementBundle(((AdapterView.AdapterContextMenuInfo) info).id, ctx);
    }
}
