/*
 * Builds a spreadsheet export of the person list shown by a MeetingScheduleListFragment and runs
 * as a Runnable. run first picks one query from the fragment's state. It then maps the chosen menu
 * item to a file suffix, a sort type and four flags, and adds columns to a Border2 in a fixed
 * order set by those flags, the list mode and the profile flags. Finally it passes the cursor, the
 * columns and an optional MeetingRowFormatter to ExportHelper.exportSheet; that formatter reads
 * menuItemId, activity and adapterFactory back from this task while the sheet is written. Errors
 * and exceptions are reported, not thrown, and the query helper is closed in every case.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.database.Cursor;

import app.export.ExportHelper;
import util.ErrorReporter;
import xlsx.Border2;

/**
 * Exports the list of persons
 */
class ExportTask implements Runnable {

    /**
     * Passed unchanged to queryStudentsByIds; when null, rows are chosen by list mode instead, and
     * a nonzero family id overrides it either way.
     */
    final String selectedIds;
    /**
     * Supplies every query and sort parameter (search text, sort key, item and group ids, list
     * mode, family id); MeetingRowFormatter reads it again while rendering.
     */
    final MeetingScheduleListFragment adapterFactory;
    /**
     * Chooses the column set in run and, in MeetingRowFormatter.renderCell, whether the extra
     * header row is used; the share and export variant of a menu give the same columns.
     */
    final int menuItemId;
    final Activity activity;
    final String title;
    /**
     * These last three values are only passed through to ExportHelper.exportSheet together with
     * the sheet.
     */
    final ExportHelper.ExportCallback callback;
    final String shareSubject;
    final String shareText;

    ExportTask(MeetingScheduleListFragment adapterFactory, Activity activity, String selectedIds, int menuItemId, String title, ExportHelper.ExportCallback callback, String shareSubject, String shareText) {
        this.adapterFactory = adapterFactory;
        this.activity = activity;
        this.selectedIds = selectedIds;
        this.menuItemId = menuItemId;
        this.title = title;
        this.callback = callback;
        this.shareSubject = shareSubject;
        this.shareText = shareText;
    }

    @Override
    public void run() {
        // Query database for the list of students
        Cursor exportCursor;
        // Created outside the try so the finally block can close it; a failure in this constructor
        // is not reported here and propagates to the caller.
        MeetingScheduleQueries dh = new MeetingScheduleQueries(activity, true);
        try {
            String suffix;
            int sortType;
            boolean checkedOnly, includeStatus, includeContact, useFullName;

            dh.useFixedRequestCode();

            // Query precedence is family id, then selected ids, then list mode; e.g. with familyId
            // 7 and selectedIds set, the selection is ignored.
            if (adapterFactory.familyId != 0) {
                // use family id
                exportCursor = dh.buildStudentQuery(adapterFactory.searchQuery, "", adapterFactory.sortKey, adapterFactory.itemId, adapterFactory.groupBy, adapterFactory.familyId, true, false, true);
            } else if (selectedIds != null) {
                // use selected ids
                exportCursor = dh.queryStudentsByIds(adapterFactory.searchQuery, selectedIds, adapterFactory.listMode, true, false);
            } else if (adapterFactory.listMode == MeetingScheduleListFragment.PersonType.Brothers) {
                exportCursor = dh.getStudentsWithOptions(adapterFactory.searchQuery, "", adapterFactory.sortKey, adapterFactory.itemId, adapterFactory.groupBy, adapterFactory.assignmentArgs, true, false);
            } else if (adapterFactory.listMode == MeetingScheduleListFragment.PersonType.Publishers) {
                exportCursor = dh.getAssignmentsByDateWithOptions(adapterFactory.searchQuery, "", adapterFactory.sortKey, adapterFactory.itemId, adapterFactory.groupBy, adapterFactory.assignmentArgs, true, false);
            } else {
                // Reached for any list mode other than Brothers and Publishers when there is no
                // family id and no selection.
                exportCursor = dh.queryStudentsFiltered(adapterFactory.searchQuery, "", adapterFactory.sortKey, adapterFactory.itemId, adapterFactory.groupBy, adapterFactory.assignmentArgs, true);
            }

            // checkedOnly and includeStatus also decide whether a row formatter is created and
            // whether assignment columns are added; e.g. menu_export_contacts gives sort type 501,
            // a full name, phone and email columns, and no formatter.
            switch (menuItemId) {
                case R.id.menu_export_assignments:
                case R.id.menu_share_assignments:
                    // compose assignments table (full name, assignments)
                    suffix = activity.getString(2131755436);
                    sortType = 502;
                    checkedOnly = true;
                    useFullName = true;
                    includeContact = false;
                    includeStatus = false;
                    break;
                case R.id.menu_export_complete:
                case R.id.menu_share_complete:
                    // compose complete table
                    suffix = activity.getString(2131755703);
                    sortType = 503;
                    checkedOnly = false;
                    useFullName = true;
                    includeContact = false;
                    includeStatus = true;
                    break;
                case R.id.menu_export_contacts:
                case R.id.menu_share_contacts:
                    // compose contacts table (full name, phone #, email)
                    suffix = activity.getString(2131755704);
                    sortType = 501;
                    checkedOnly = false;
                    useFullName = true;
                    includeContact = true;
                    includeStatus = false;
                    break;
                case R.id.menu_export_names:
                case R.id.menu_share_names:
                    // compose names table (first and last names only)
                    suffix = activity.getString(2131755706);
                    sortType = 500;
                    checkedOnly = false;
                    useFullName = false;
                    includeContact = false;
                    includeStatus = false;
                    break;
                // An unknown menu id still exports, with no suffix, sort type 500 and only the
                // full name column.
                default:
                    suffix = null;
                    sortType = 500;
                    checkedOnly = false;
                    useFullName = true;
                    includeContact = false;
                    includeStatus = false;
                    break;
            }

            // row formatter for the assignment columns
            MeetingRowFormatter rowFormatter = checkedOnly || includeStatus ? new MeetingRowFormatter(this) : null;

            // column formatter
            Border2 border = new Border2(activity, exportCursor);
            border.title = title;

            // The names menus split the name into two columns of width 2.5; every other case uses
            // one full name column of width 3.
            if (useFullName) {
                // full name column
                border.addColumn("FullName", 2131755280, 3f);
            } else {
                // first and last name columns
                border.addColumn("FirstName", 2131755275, 2.5f);
                border.addColumn("LastName", 2131755276, 2.5f);
            }
            // Only the assignments and complete menus set one of these flags, so only they get
            // assignment columns.
            if (checkedOnly || includeStatus) {
                MeetingNavigator.ProfileFlags flags = new MeetingNavigator.ProfileFlags(activity);

                // Brothers columns follow the profile flags: with only cbeEnabled set the sheet
                // gets Prayers, Chairman and ReaderW; with only lmmoEnabled it gets Prayers plus
                // the eight columns below.
                if (adapterFactory.listMode == MeetingScheduleListFragment.PersonType.Brothers) {
                    if (flags.cbeEnabled || flags.lmmoEnabled)
                        border.addColumn("Prayers", 2131755428, 1.6f);
                    if (flags.lmmoEnabled) {
                        border.addColumn("ChairmanLAMM", 2131755601, 1.6f);
                        border.addColumn("Treasures", 2131755429, 1.6f);
                        border.addColumn("Gems", 2131755423, 1.6f);
                        border.addColumn("discussion", 2131755457, 1.6f);
                        border.addColumn("Counselor", 2131755418, 1.6f);
                        border.addColumn("Living", 2131755470, 1.6f);
                        border.addColumn("CongregationBS", 2131755422, 1.6f);
                        border.addColumn("ReaderBS", 2131755492, 1.6f);
                    }
                    if (flags.cbeEnabled || flags.ptcEnabled)
                        border.addColumn("Chairman", 2131755602, 1.6f);
                    if (flags.cbeEnabled)
                        border.addColumn("ReaderW", 2131755493, 1.6f);
                } else if (adapterFactory.listMode == MeetingScheduleListFragment.PersonType.Publishers) {
                    // Order matters to MeetingRowFormatter.renderCell, which merges one group
                    // header over FieldServiceMeeting and the next column and another over
                    // PublicWitnessing and the two after it; with FullName at 0 these span columns
                    // 1-2 and 3-5.
                    border.addColumn("FieldServiceMeeting", 2131755454, 1.6f);
                    border.addColumn("FieldServiceMeetingFrequency", 2131755468, 1.5f);
                    border.addColumn("PublicWitnessing", 2131755409, 1.6f);
                    border.addColumn("PublicWitnessingFrequency", 2131755468, 1.5f);
                    border.addColumn("PublicMetropolitan", 2131755483, 1.6f);
                    border.addColumn("GroupDesc", 2131755839, 2.7f);
                } else {
                    // Any other list mode gets the student assignment columns, closed by a single
                    // Frequency column.
                    border.addColumn("BibleReading", 2131755520, 1.6f);
                    border.addColumn("Assistant", 2131755439, 1.6f);
                    border.addColumn("InitialCall", 2131755530, 1.6f);
                    border.addColumn("ReturnVisits", 2131755537, 1.6f);
                    border.addColumn("Explaining", 2131755526, 1.6f);
                    border.addColumn("BibleStudy", 2131755522, 1.6f);
                    border.addColumn("Talk", 2131755543, 1.6f);
                    border.addColumn("Frequency", 2131755468, 1.5f);
                }
            }
            // Status columns come before the contact columns, and Notes is added last, only in the
            // complete table.
            if (includeStatus) {
                border.addColumn("Status", 2131755494, 2.2f);
                border.addColumn("Pioneer", 2131755475, 1.2f);
                border.addColumn("SexMF", 2131755232, 1.3f);
                border.addColumn(MeetingScheduleQueries.yearBirth, 2131755450, 1.7f);
                border.addColumn(MeetingScheduleQueries.yearBapt, 2131755445, 1.7f);
            }
            // Phone and email appear in both the contacts and the complete table.
            if (includeContact || includeStatus) {
                border.addColumn("PhoneMobile", 2131755720, 2.2f);
                border.addColumn("Email", 2131755628, 3.8f);
            }
            if (includeStatus) {
                border.addColumn("Notes", 2131755293, 5f);
            }
            // The sort key is computed from list mode, group id, item id and the sort type chosen
            // above; the row formatter passed here is null for the names and contacts tables.
            ExportHelper.exportSheet(callback, exportCursor, border, suffix, rowFormatter, activity, shareSubject, shareText, MeetingNavigator.computeSortKeyByType(adapterFactory.listMode, adapterFactory.groupId, adapterFactory.itemId, sortType), R.drawable.ic_library_white_24dp, null, MeetingNavigator.getMeetingsTitle(activity));
        } catch (Error e) {
            ErrorReporter.reportError(e, activity);
        } catch (Exception e) {
            ErrorReporter.reportException(e, activity);
        } finally {
            // Closes the query helper whether the export finished or a failure was reported.
            dh.close();
        }
    }
}
