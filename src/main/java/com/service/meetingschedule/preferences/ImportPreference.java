/*
 * Imports spreadsheet worksheets and an S-34 talk file into the meeting-schedule database, and
 * builds the on-screen guide to each sheet's column layout. getItemsToImportBase lists fourteen
 * import items by numeric id, and the listener from GetImportListenerBase sends a chosen id to one
 * static importer, with the id of the worksheet to read. Each worksheet importer loads the
 * workbook from the DocumentSource and walks the sheet's rows. It reads fixed column indexes,
 * passes them to one MeetingScheduleQueries save method and updates the shared ProgressImport. The
 * S-34 item instead opens the file as a zip, finds a nested zip entry named contents, copies an
 * embedded .db entry to a temp file and reads its Document table. The GetHowTo builders and
 * getInfo helpers produce the column guides, and sendReadyToImport writes a Workbook through the
 * source and passes it to ExportHelper.exportFile.
 */
package com.service.meetingschedule.preferences;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.common.preferences.ImportPreferenceBase;
import com.service.meetingschedule.MeetingNavigator;
import com.service.meetingschedule.MeetingScheduleQueries;
import com.service.meetingschedule.PublisherScheduleDetailSave;
import com.service.meetingschedule.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import util.ErrorReporter;
import util.StringUtils;

import app.export.ExportHelper;

import xlsx.Workbook;

/**
 * Every worksheet importer here follows the same rules. Each call opens one MeetingScheduleQueries, runs
 * useFixedRequestCode before any save, and closes the helper in finally. Nothing happens when
 * source.load returns false. Every worksheet row costs exactly one progress step, including rows
 * skipped for a blank key cell. A row counts as imported when its save call returns true and goes
 * to addRowFailed when it returns false. Skipped rows count as neither. Any exception is reported
 * and ends the loop, and rows saved before it are not undone here.
 */
public class ImportPreference extends ImportPreferenceBase {
    /**
     * Keys handed to ImportItem in getItemsToImportBase, one per list entry. All fourteen values
     * differ, so no two items share a key.
     */
    public static final String IMPORT_STUDENTS = "IMPORT_STUDENTS_MS";
    public static final String IMPORT_PUBLISHERS = "IMPORT_PUBLISHERS_MS";
    public static final String IMPORT_BROTHERS = "IMPORT_BROTHERS_MS";
    public static final String IMPORT_SPEAKERS = "IMPORT_SPEAKERS_MS";
    public static final String IMPORT_PUBLIC_TALKS = "IMPORT_PUBLIC_TALKS_MS";
    public static final String IMPORT_PUBLIC_TALKS_S34 = "IMPORT_PUBLIC_TALKS_S34_MS";
    public static final String IMPORT_SCHEDULE_STUDENTS = "IMPORT_SCHEDULE_STUDENTS_MS";
    public static final String IMPORT_SCHEDULE_MIDWEEK = "IMPORT_SCHEDULE_MIDWEEK_MS";
    public static final String IMPORT_SCHEDULE_WEEKEND = "IMPORT_SCHEDULE_WEEKEND_MS";
    public static final String IMPORT_SERVICE_MEETINGS = "IMPORT_SERVICE_MEETINGS_MS";
    public static final String IMPORT_PUBLIC_WITNESSING = "IMPORT_PUBLIC_WITNESSING_MS";
    public static final String IMPORT_PW_SCHEDULES = "IMPORT_PW_SCHEDULES_MS";
    public static final String IMPORT_ATTENDANTS = "IMPORT_ATTENDANTS_MS";
    public static final String IMPORT_ABSENCES = "IMPORT_ABSENCES_MS";

    /**
     * Item ids given to ImportItem and matched by the switch in GetImportListenerBase. The values
     * run from 0 to 13 with no repeats, but not in declaration or list order. A new item needs an
     * unused id, a list entry and a matching case, or a click on it falls through the switch and
     * nothing is imported.
     */
    private static final int ItemStudents = 0;
    private static final int ItemPublishers = 2;
    private static final int ItemBrothers = 1;
    private static final int ItemSpeakers = 5;
    private static final int ItemPublicTalks = 6;
    private static final int ItemPublicTalksS34 = 7;
    private static final int ItemStudentsAssignments = 3;
    private static final int ItemMidweekAssignments = 4;
    private static final int ItemWeekendAssignments = 8;
    private static final int ItemServiceMeetingAssignments = 9;
    private static final int ItemPublicWitnessingAssignments = 10;
    private static final int ItemPublicWitnessingSchedules = 11;
    private static final int ItemAttendantsAssignments = 12;
    private static final int ItemAbsences = 13;

    /**
     * Hands the fragment host to ImportPreferenceBase. The mContext and mActivity fields used
     * below are inherited from there.
     */
    public ImportPreference(PreferenceFragment fragment) {
        super(fragment);
    }

    /**
     * Same as the fragment form, for a host that is a PreferenceActivity.
     */
    public ImportPreference(PreferenceActivity activity) {
        super(activity);
    }

    /**
     * Reads absence rows. Column 0 is the person name, 1 the start date, 2 the end date and 3 free
     * text, and all four go to saveAbsence as read. A row is used when either the name or the
     * start date is present, so a row holding only an end date or a reason is skipped without a
     * failure entry.
     */
    private static void importAbsences(Context context, ExportHelper.DocumentSource source, int sheetId, ProgressImport progress) {
        MeetingScheduleQueries db = new MeetingScheduleQueries(context, false);
        try {
            db.useFixedRequestCode();
            Workbook workbook = new Workbook();
            if (source.load(context, workbook)) {
                // sheetId is the idType that the click listener received for this item.
                Workbook.Worksheet worksheet = workbook.findSheetById(sheetId);
                for (Workbook.Worksheet.Row row : worksheet.getRows()) {
                    // rowSaved starts true, so the skip branch needs no bookkeeping. Only a false
                    // return from the save call clears it.
                    boolean rowSaved = true;
                    String name = row.getText(0, "");
                    CommonUtils.DateValue dateFrom = getValueDate(context, row, 1);
                    // Example: a blank name and an empty column 1 give false || false, so the row
                    // is skipped. A non-blank name with no dates still reaches saveAbsence, which
                    // then decides whether the row fails.
                    if (!StringUtils.isBlank(name) || !dateFrom.isEmpty()) {
                        if (db.saveAbsence(row.getText(0, ""), dateFrom,
                                getValueDate(context, row, 2),
                                row.getText(3, ""))) {
                            progress.Imported = progress.Imported + 1;
                        } else rowSaved = false;
                    }
                    if (!rowSaved) progress.addRowFailed(row);
                    progress.Performstep();
                }
            }
        } catch (Exception error) {
            ErrorReporter.report(error, context);
        } finally {
            db.close();
        }
    }

    /**
     * Reads attendant rows. Column 0 is the date, 1 the attendant number, 2 the person name and 3
     * free text. The number is one of the codes listed by getInfoAttendantAssignment, 1 to 6 in
     * that guide, and a missing cell reads as the default 0.
     */
    private static void importAttendantsAssignments(Context context, ExportHelper.DocumentSource source, int sheetId, ProgressImport progress) {
        MeetingScheduleQueries db = new MeetingScheduleQueries(context, false);
        try {
            db.useFixedRequestCode();
            Workbook workbook = new Workbook();
            if (source.load(context, workbook)) {
                Workbook.Worksheet worksheet = workbook.findSheetById(sheetId);
                for (Workbook.Worksheet.Row row : worksheet.getRows()) {
                    boolean rowSaved = true;
                    String name = row.getText(2, "");
                    CommonUtils.DateValue dateFrom = getValueDate(context, row, 0);
                    int indexAttendant = row.getInt(1, 0);
                    // A row goes to saveAttendant when it has a date or a number above 0, so a row
                    // with only a name or text is skipped. Example: an empty date with number 3 is
                    // still saved, with an empty dateFrom.
                    if (!dateFrom.isEmpty() || indexAttendant > 0) {
                        if (db.saveAttendant(dateFrom, indexAttendant, name, row.getText(3, ""))) {
                            progress.Imported = progress.Imported + 1;
                        } else rowSaved = false;
                    }
                    if (!rowSaved) progress.addRowFailed(row);
                    progress.Performstep();
                }
            }
        } catch (Exception error) {
            ErrorReporter.report(error, context);
        } finally {
            db.close();
        }
    }

    /**
     * Reads member rows by fixed columns. Column 0 is the name and 1 a second text field passed as
     * address. Columns 2 to 16 are fifteen integers passed in column order, 17 and 18 start and
     * end dates, 19 and 20 phone numbers, and 21 trailing text. Contact and photo lookups run only
     * inside the non-blank-name branch, so blank rows cost no lookups.
     */
    private static void importBrothers(Context context, ExportHelper.DocumentSource source, int sheetId, ProgressImport progress) {
        MeetingScheduleQueries db = new MeetingScheduleQueries(context, false);
        try {
            db.useFixedRequestCode();
            Workbook workbook = new Workbook();
            if (source.load(context, workbook)) {
                Workbook.Worksheet worksheet = workbook.findSheetById(sheetId);
                for (Workbook.Worksheet.Row row : worksheet.getRows()) {
                    boolean rowSaved = true;
                    String name = row.getText(0, "");
                    if (!StringUtils.isBlank(name)) {
                        // Column 19 goes through getPhoneNumber while column 20 is kept raw, and
                        // both go to getContactUri. Its result is the input for getPhotoUri, so
                        // the photo lookup must stay after the contact lookup.
                        String phoneNumber = getPhoneNumber(row.getText(19, ""));
                        String phoneNumberLocal = row.getText(20, "");
                        String uriContact = getContactUri(context, phoneNumberLocal, phoneNumber);
                        String uriImage = getPhotoUri(context, uriContact);
                        CommonUtils.DateValue startAssistant = getValueDate(context, row, 17);
                        CommonUtils.DateValue endAssistant = getValueDate(context, row, 18);
                        String address = row.getText(1, "");
                        // saveBrother takes the fifteen integers by position, so the getInt calls
                        // must keep their column order. A missing cell gives 0.
                        if (db.saveBrother(name, address,
                                uriContact, uriImage,
                                row.getInt(2, 0),
                                row.getInt(3, 0),
                                row.getInt(4, 0),
                                row.getInt(5, 0),
                                row.getInt(6, 0),
                                row.getInt(7, 0),
                                row.getInt(8, 0),
                                row.getInt(9, 0),
                                row.getInt(10, 0),
                                row.getInt(11, 0),
                                row.getInt(12, 0),
                                row.getInt(13, 0),
                                row.getInt(14, 0),
                                row.getInt(15, 0),
                                row.getInt(16, 0),
                                startAssistant, endAssistant, phoneNumber, phoneNumberLocal, row.getText(21, ""))) {
                            progress.Imported = progress.Imported + 1;
                        } else rowSaved = false;
                    }
                    if (!rowSaved) progress.addRowFailed(row);
                    progress.Performstep();
                }
            }
        } catch (Exception error) {
            ErrorReporter.report(error, context);
        } finally {
            db.close();
        }
    }

    /**
     * Reads midweek rows. Column 0 is the date, and columns 1 to 13 are read as text and passed to
     * importMidweekAssignment in the same order. The date is the only key, so a row with names but
     * no date is skipped.
     */
    private static void importMidweekAssignments(Context context, ExportHelper.DocumentSource source, int sheetId, ProgressImport progress) {
        MeetingScheduleQueries db = new MeetingScheduleQueries(context, false);
        try {
            db.useFixedRequestCode();
            Workbook workbook = new Workbook();
            if (source.load(context, workbook)) {
                Workbook.Worksheet worksheet = workbook.findSheetById(sheetId);
                for (Workbook.Worksheet.Row row : worksheet.getRows()) {
                    boolean rowSaved = true;
                    CommonUtils.DateValue dateFrom = getValueDate(context, row, 0);
                    if (!dateFrom.isEmpty()) {
                        if (db.importMidweekAssignment(dateFrom,
                                row.getText(1, ""), row.getText(2, ""),
                                row.getText(3, ""), row.getText(4, ""),
                                row.getText(5, ""), row.getText(6, ""),
                                row.getText(7, ""), row.getText(8, ""),
                                row.getText(9, ""), row.getText(10, ""),
                                row.getText(11, ""), row.getText(12, ""),
                                row.getText(13, ""))) {
                            progress.Imported = progress.Imported + 1;
                        } else rowSaved = false;
                    }
                    if (!rowSaved) progress.addRowFailed(row);
                    progress.Performstep();
                }
            }
        } catch (Exception error) {
            ErrorReporter.report(error, context);
        } finally {
            db.close();
        }
    }

    /**
     * Reads talk rows. Column 0 is the talk number, 1 the title, 2 the subject name, 3 an integer
     * and 4 text. A row is used only when column 0 reads above 0. A missing number, read as the
     * default 0, skips the row without touching the subject cache.
     */
    private static void importPublicTalks(Context context, ExportHelper.DocumentSource source, int sheetId, ProgressImport progress) {
        MeetingScheduleQueries db = new MeetingScheduleQueries(context, false);
        try {
            db.useFixedRequestCode();
            Workbook workbook = new Workbook();
            if (source.load(context, workbook)) {
                Workbook.Worksheet worksheet = workbook.findSheetById(sheetId);
                // subjectId and subjectTitle carry across rows, so consecutive rows with the same
                // subject make one getPublicTalkSubjectId call.
                long subjectId = 0;
                String subjectTitle = null;
                for (Workbook.Worksheet.Row row : worksheet.getRows()) {
                    int talkNumber = row.getInt(0, 0);
                    if (talkNumber > 0) {
                        boolean rowSaved = true;
                        String subject = row.getText(2, "");
                        // A blank subject clears the cache, and that talk is saved with subject id
                        // 0. Trace: subjects A, A, blank, A give lookups on rows 1 and 4 only,
                        // with id 0 on row 3.
                        if (StringUtils.isBlank(subject)) {
                            subjectId = 0;
                            subjectTitle = null;
                        } else if (StringUtils.isBlank(subjectTitle) || !StringUtils.isSame(subjectTitle, subject)) {
                            subjectId = db.getPublicTalkSubjectId(subject);
                            subjectTitle = subject;
                        }
                        if (db.savePublicTalk(talkNumber, row.getText(1, ""), subjectId, row.getInt(3, 0), row.getText(4, ""))) {
                            progress.Imported = progress.Imported + 1;
                        } else rowSaved = false;
                        // Here the failure check sits inside the talkNumber branch. rowSaved can
                        // only become false there, so the outcome matches the other importers.
                        if (!rowSaved) progress.addRowFailed(row);
                    }
                    // Rows with no talk number still advance progress, because this call is
                    // outside the branch.
                    progress.Performstep();
                }
            }
        } catch (Exception error) {
            ErrorReporter.report(error, context);
        } finally {
            db.close();
        }
    }

    /**
     * Imports the S-34 talk list from a file rather than a worksheet, so it takes no sheet id. The
     * descriptor comes from the content resolver for the source's Uri and is wrapped in an
     * AutoCloseInputStream, which closes it when the stream is closed. Errors are shown with
     * ErrorReporter.showError instead of being reported, and the boolean from readFileTitles is
     * not used.
     */
    private static void importPublicTalksS34(final Activity context, ExportHelper.DocumentSource source, final ProgressImport progress) {
        FileInputStream inputStream = null;
        try {
            try {
                ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(source.getUri(), "r");
                inputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
                readFileTitles(context, inputStream, progress);
            } catch (Exception e) {
                ErrorReporter.showError(e, context);
            }
        } finally {
            // Runs after both success and a caught error, so an opened descriptor is released on
            // either path.
            ExportHelper.closeQuietly(inputStream);
        }
    }

    /**
     * Reads public witnessing rows. Column 0 is the location name, 1 the date, 2 and 3 the start
     * and end times, and 4 and 5 text. The date decides whether a row is used, and the location is
     * resolved only for used rows.
     */
    private static void importPublicWitnessingAssignments(Context context, ExportHelper.DocumentSource source, int sheetId, ProgressImport progress) {
        MeetingScheduleQueries db = new MeetingScheduleQueries(context, false);
        try {
            db.useFixedRequestCode();
            Workbook workbook = new Workbook();
            if (source.load(context, workbook)) {
                Workbook.Worksheet worksheet = workbook.findSheetById(sheetId);
                // location and locationId carry across rows so that repeated location names share
                // one lookup.
                String location = null;
                long locationId = 0;
                for (Workbook.Worksheet.Row row : worksheet.getRows()) {
                    boolean rowSaved = true;
                    CommonUtils.DateValue dateFrom = getValueDate(context, row, 1);
                    if (!dateFrom.isEmpty()) {
                        String currentLocation = row.getText(0, "");
                        // The id is looked up again only when the cached name is blank or differs
                        // from this row's. Rows Park, Park, Mall call getOrCreateLocation twice. A
                        // blank location becomes the cached name, so the next row looks up again.
                        // This importer passes 2 where importServiceMeetingAssignments passes 1
                        // for the same call.
                        if (StringUtils.isBlank(location) || !StringUtils.isSame(location, currentLocation)) {
                            location = currentLocation;
                            locationId = db.getOrCreateLocation(location, 2);
                        }
                        if (db.savePublicWitnessingAssignment(locationId,
                                dateFrom,
                                getValueTime(row, 2),
                                getValueTime(row, 3),
                                row.getText(4, ""), row.getText(5, ""))) {
                            progress.Imported = progress.Imported + 1;
                        } else rowSaved = false;
                    }
                    if (!rowSaved) progress.addRowFailed(row);
                    progress.Performstep();
                }
            }
        } catch (Exception error) {
            ErrorReporter.report(error, context);
        } finally {
            db.close();
        }
    }

    /**
     * Reads availability rows. Column 0 is the name, 1 and 2 the from and to dates, 3 and 4
     * integers, 5 and 6 times, and 7 text. One times list is shared by every saveAvailability call
     * and is passed to saveScheduleTimes once, after the loop.
     */
    private static void importPublicWitnessingSchedules(Context context, ExportHelper.DocumentSource source, int sheetId, ProgressImport progress) {
        MeetingScheduleQueries db = new MeetingScheduleQueries(context, false);
        try {
            db.useFixedRequestCode();
            Workbook workbook = new Workbook();
            if (source.load(context, workbook)) {
                Workbook.Worksheet worksheet = workbook.findSheetById(sheetId);
                ArrayList<Times> times = new ArrayList<>();
                for (Workbook.Worksheet.Row row : worksheet.getRows()) {
                    boolean rowSaved = true;
                    String name = row.getText(0, "");
                    CommonUtils.DateValue dateFrom = getValueDate(context, row, 1);
                    // A row is used when the name or the from date is present. Column 4 should
                    // hold a day number from getInfoDayOfWeek's list, 1 for Sunday through 7 for
                    // Saturday.
                    if (!StringUtils.isBlank(name) || !dateFrom.isEmpty()) {
                        if (db.saveAvailability(name,
                                dateFrom,
                                getValueDate(context, row, 2),
                                row.getInt(3, 0),
                                row.getInt(4, 0),
                                getValueTime(row, 5),
                                getValueTime(row, 6),
                                row.getText(7, ""), times)) {
                            progress.Imported = progress.Imported + 1;
                        } else rowSaved = false;
                    }
                    if (!rowSaved) progress.addRowFailed(row);
                    progress.Performstep();
                }
                // This call is reached only when the loop finishes without an exception, so an
                // error mid-sheet also skips saving the collected times.
                db.saveScheduleTimes(times);
            }
        } catch (Exception error) {
            ErrorReporter.report(error, context);
        } finally {
            db.close();
        }
    }

    /**
     * Reads publisher rows. Column 0 is the name, 1 a second text field, 2 the group title, 3 to
     * 14 integers, 15 and 16 dates, 17 and 18 phone numbers, and 19 trailing text. Column 9 is
     * passed as a boolean that is true for any nonzero value, and the publisher id is passed as
     * 0L.
     */
    private static void importPublishers(Context context, ExportHelper.DocumentSource source, int sheetId, ProgressImport progress) {
        MeetingScheduleQueries db = new MeetingScheduleQueries(context, false);
        try {
            db.useFixedRequestCode();
            Workbook workbook = new Workbook();
            if (source.load(context, workbook)) {
                Workbook.Worksheet worksheet = workbook.findSheetById(sheetId);
                // groupTitle and groupId carry across rows, so the group lookup runs only when the
                // title changes.
                String groupTitle = "";
                long groupId = 0;
                for (Workbook.Worksheet.Row row : worksheet.getRows()) {
                    boolean rowSaved = true;
                    String name = row.getText(0, "");
                    if (!StringUtils.isBlank(name)) {
                        String phoneNumber = getPhoneNumber(row.getText(17, ""));
                        String phoneNumberLocal = row.getText(18, "");
                        String uriContact = getContactUri(context, phoneNumberLocal, phoneNumber);
                        String uriImage = getPhotoUri(context, uriContact);
                        CommonUtils.DateValue dateAppointed = getValueDate(context, row, 15);
                        CommonUtils.DateValue dateBaptized = getValueDate(context, row, 16);
                        // Columns 6 and 4 default to 100 when empty, one of the values listed by
                        // getInfoFrequency. Every other integer column defaults to 0. They are
                        // passed to savePublisher in column order 3, 4, 5, 6.
                        int defaultPrivilege = row.getInt(6, 100);
                        int defaultPrivilegeOpposite = row.getInt(4, 100);
                        String currentGroupTitle = row.getText(2, "");
                        // A blank title saves the row with group 0. Through the assignment after
                        // the save, it also makes null the cached title.
                        if (StringUtils.isBlank(currentGroupTitle)) {
                            currentGroupTitle = null;
                            groupId = 0;
                        } else if (!StringUtils.isSame(groupTitle, currentGroupTitle)) {
                            groupId = db.getIdByName("service_groups", currentGroupTitle);
                            if (groupId == 0) groupId = db.findServiceGroupId(currentGroupTitle);
                        } else currentGroupTitle = groupTitle;

                        if (db.savePublisher(0L, name,
                                row.getText(1, ""),
                                uriContact, uriImage,
                                row.getInt(9, 0) != 0,
                                row.getInt(3, 0),
                                defaultPrivilegeOpposite,
                                row.getInt(5, 0),
                                defaultPrivilege,
                                row.getInt(7, 0),
                                row.getInt(8, 0),
                                groupId,
                                row.getInt(10, 0),
                                row.getInt(11, 0),
                                row.getInt(12, 0),
                                row.getInt(13, 0),
                                row.getInt(14, 0),
                                dateAppointed,
                                dateBaptized,
                                phoneNumber,
                                phoneNumberLocal,
                                row.getText(19, "")
                        )) {
                            progress.Imported = progress.Imported + 1;
                        } else rowSaved = false;
                        // The cache is updated after the save whatever its result, so a failed row
                        // still sets the title the next row is compared with.
                        groupTitle = currentGroupTitle;
                    }
                    if (!rowSaved) progress.addRowFailed(row);
                    progress.Performstep();
                }
            }
        } catch (Exception error) {
            ErrorReporter.report(error, context);
        } finally {
            db.close();
        }
    }

    /**
     * Reads service meeting rows. Column 0 is the location name, 1 the date, 2 a time, and 3 to 5
     * text. A row is used only when the date is present, and the location cache works as in
     * importPublicWitnessingAssignments.
     */
    private static void importServiceMeetingAssignments(Context context, ExportHelper.DocumentSource source, int sheetId, ProgressImport progress) {
        MeetingScheduleQueries db = new MeetingScheduleQueries(context, false);
        try {
            db.useFixedRequestCode();
            Workbook workbook = new Workbook();
            if (source.load(context, workbook)) {
                Workbook.Worksheet worksheet = workbook.findSheetById(sheetId);
                String location = null;
                long locationId = 0;
                for (Workbook.Worksheet.Row row : worksheet.getRows()) {
                    boolean rowSaved = true;
                    CommonUtils.DateValue dateFrom = getValueDate(context, row, 1);
                    if (!dateFrom.isEmpty()) {
                        String currentLocation = row.getText(0, "");
                        // A blank cached name or a changed name triggers a new getOrCreateLocation
                        // call with 1. Consecutive rows with the same place reuse locationId.
                        if (StringUtils.isBlank(location) || !StringUtils.isSame(location, currentLocation)) {
                            location = currentLocation;
                            locationId = db.getOrCreateLocation(location, 1);
                        }
                        if (db.saveServiceMeetingAssignment(
                                locationId, dateFrom,
                                getValueTime(row, 2),
                                row.getText(3, ""),
                                row.getText(4, ""),
                                row.getText(5, ""))) {
                            progress.Imported = progress.Imported + 1;
                        } else rowSaved = false;
                    }
                    if (!rowSaved) progress.addRowFailed(row);
                    progress.Performstep();
                }
            }
        } catch (Exception error) {
            ErrorReporter.report(error, context);
        } finally {
            db.close();
        }
    }

    /**
     * Reads speaker rows. Column 0 is the name, 1 a second text field, 2 text, 3 an integer, 4 the
     * congregation name, 5 to 10 integers, 11 and 12 phone numbers, and 13 text. Column 6 is
     * passed before column 5, so the argument order follows saveSpeaker's parameters, not the
     * sheet.
     */
    private static void importSpeakers(Context context, ExportHelper.DocumentSource source, int sheetId, ProgressImport progress) {
        MeetingScheduleQueries db = new MeetingScheduleQueries(context, false);
        try {
            db.useFixedRequestCode();
            Workbook workbook = new Workbook();
            if (source.load(context, workbook)) {
                Workbook.Worksheet worksheet = workbook.findSheetById(sheetId);
                String groupTitle = null;
                long groupId = 0;
                // Both names are read once before the loop and compared with each row's
                // congregation title.
                String localCongregation = LocalCongregationPreference.getCongregationName(context);
                String nameOpenCongregation = db.getOpenBrackets();
                for (Workbook.Worksheet.Row row : worksheet.getRows()) {
                    boolean rowSaved = true;
                    String name = row.getText(0, "");
                    if (!StringUtils.isBlank(name)) {
                        String phoneNumber = getPhoneNumber(row.getText(11, ""));
                        String phoneNumberLocal = row.getText(12, "");
                        String uriContact = getContactUri(context, phoneNumberLocal, phoneNumber);
                        String uriImage = getPhotoUri(context, uriContact);

                        String currentGroupTitle = row.getText(4, "");
                        // The congregation id is looked up only when the title changes. A title
                        // equal to the local congregation name or to getOpenBrackets gets group 0
                        // with no lookup. Any other title goes to getCongregationId.
                        if (StringUtils.isBlank(groupTitle) || !StringUtils.isSame(groupTitle, currentGroupTitle)) {
                            groupTitle = currentGroupTitle;
                            if (StringUtils.isSame(localCongregation, groupTitle)
                                    || StringUtils.isSame(nameOpenCongregation, groupTitle)) {
                                groupId = 0;
                            } else {
                                groupId = db.getCongregationId(groupTitle);
                            }
                        }
                        // Column 0 is read again here for the name; the blank check above used the
                        // same cell.
                        if (db.saveSpeaker(
                                0L, row.getText(0, ""),
                                row.getText(1, ""),
                                uriContact, uriImage,
                                row.getText(2, ""),
                                row.getInt(3, 0),
                                groupId,
                                row.getInt(6, 0),
                                row.getInt(5, 0),
                                row.getInt(7, 0),
                                row.getInt(8, 0),
                                row.getInt(9, 0),
                                row.getInt(10, 0),
                                phoneNumber,
                                phoneNumberLocal,
                                row.getText(13, ""))) {
                            progress.Imported = progress.Imported + 1;
                        } else rowSaved = false;
                    }
                    if (!rowSaved) progress.addRowFailed(row);
                    progress.Performstep();
                }
            }
        } catch (Exception error) {
            ErrorReporter.report(error, context);
        } finally {
            db.close();
        }
    }

    /**
     * Reads student assignment rows. Column 0 is the date, 1 an assignment code from
     * getInfoStudentAssignment, 2 text, 3 and 4 integers, 5 text, 6 an integer, 7 and 8 text, 9 a
     * code from getInfoHall, 10 an integer and 11 text. A row is used only when the date is
     * present.
     */
    private static void importStudentAssignments(Context context, ExportHelper.DocumentSource source, int sheetId, ProgressImport progress) {
        MeetingScheduleQueries db = new MeetingScheduleQueries(context, false);
        try {
            db.useFixedRequestCode();
            Workbook workbook = new Workbook();
            if (source.load(context, workbook)) {
                Workbook.Worksheet worksheet = workbook.findSheetById(sheetId);
                for (Workbook.Worksheet.Row row : worksheet.getRows()) {
                    boolean rowSaved = true;
                    CommonUtils.DateValue dateFrom = getValueDate(context, row, 0);
                    if (!dateFrom.isEmpty()) {
                        // saveAssignment takes columns 7 and 8 first, then the date, then the rest
                        // in the mixed order written here. The argument order is therefore not the
                        // column order.
                        if (db.saveAssignment(
                                row.getText(7, ""), row.getText(8, ""),
                                dateFrom,
                                row.getInt(3, 0),
                                row.getInt(4, 0),
                                row.getText(5, ""),
                                row.getInt(1, 0),
                                row.getText(2, ""),
                                row.getInt(6, 0),
                                row.getInt(9, 0),
                                row.getInt(10, 0),
                                row.getText(11, ""))) {
                            progress.Imported = progress.Imported + 1;
                        } else rowSaved = false;
                    }
                    if (!rowSaved) progress.addRowFailed(row);
                    progress.Performstep();
                }
            }
        } catch (Exception error) {
            ErrorReporter.report(error, context);
        } finally {
            db.close();
        }
    }

    /**
     * Reads student rows. Column 0 is the name, 1 a second text field, 2 a boolean true for any
     * nonzero value, 3 to 16 integers, 17 and 18 dates, 19 and 20 phone numbers, and 21 text.
     * importStudent receives id 0L.
     */
    private static void importStudents(Context context, ExportHelper.DocumentSource source, int sheetId, ProgressImport progress) {
        MeetingScheduleQueries db = new MeetingScheduleQueries(context, false);
        try {
            db.useFixedRequestCode();
            Workbook workbook = new Workbook();
            if (source.load(context, workbook)) {
                Workbook.Worksheet worksheet = workbook.findSheetById(sheetId);
                for (Workbook.Worksheet.Row row : worksheet.getRows()) {
                    boolean rowSaved = true;
                    String name = row.getText(0, "");
                    if (!StringUtils.isBlank(name)) {
                        String phoneNumber = getPhoneNumber(row.getText(19, ""));
                        String phoneNumberLocal = row.getText(20, "");
                        String uriContact = getContactUri(context, phoneNumberLocal, phoneNumber);
                        String uriImage = getPhotoUri(context, uriContact);
                        CommonUtils.DateValue dateAppointed = getValueDate(context, row, 17);
                        CommonUtils.DateValue dateBaptized = getValueDate(context, row, 18);
                        // Only column 10 falls back to 100 when empty. The guide shows the
                        // getInfoFrequency list for that column, and every other integer column
                        // falls back to 0.
                        int defaultPrivilege = 100;
                        if (db.importStudent(0L, name,
                                row.getText(1, ""),
                                uriContact, uriImage,
                                row.getInt(2, 0) != 0,
                                row.getInt(3, 0),
                                row.getInt(4, 0),
                                row.getInt(5, 0),
                                row.getInt(6, 0),
                                row.getInt(7, 0),
                                row.getInt(8, 0),
                                row.getInt(9, 0),
                                row.getInt(10, defaultPrivilege),
                                row.getInt(11, 0),
                                row.getInt(12, 0),
                                row.getInt(13, 0),
                                row.getInt(14, 0),
                                row.getInt(15, 0),
                                row.getInt(16, 0),
                                dateAppointed,
                                dateBaptized,
                                phoneNumber,
                                phoneNumberLocal,
                                row.getText(21, ""))) {
                            progress.Imported = progress.Imported + 1;
                        } else rowSaved = false;
                    }
                    if (!rowSaved) progress.addRowFailed(row);
                    progress.Performstep();
                }
            }
        } catch (Exception error) {
            ErrorReporter.report(error, context);
        } finally {
            db.close();
        }
    }

    /**
     * Reads weekend rows. Column 0 is the date, 1 text, 2 and 3 integers, 4 and 5 text, 6 the
     * congregation title, and 7 to 10 text. The congregation id is cached across rows as in the
     * speaker import, but without the local-name check, so every new title goes to
     * getCongregationId.
     */
    private static void importWeekendAssignments(Context context, ExportHelper.DocumentSource source, int sheetId, ProgressImport progress) {
        MeetingScheduleQueries db = new MeetingScheduleQueries(context, false);
        try {
            db.useFixedRequestCode();
            Workbook workbook = new Workbook();
            if (source.load(context, workbook)) {
                Workbook.Worksheet worksheet = workbook.findSheetById(sheetId);
                String groupTitle = null;
                long groupId = 0;
                for (Workbook.Worksheet.Row row : worksheet.getRows()) {
                    boolean rowSaved = true;
                    CommonUtils.DateValue dateFrom = getValueDate(context, row, 0);
                    if (!dateFrom.isEmpty()) {
                        String currentGroupTitle = row.getText(6, "");
                        if (StringUtils.isBlank(groupTitle) || !StringUtils.isSame(groupTitle, currentGroupTitle)) {
                            groupTitle = currentGroupTitle;
                            // Trace: titles X, X, Y call getCongregationId on rows 1 and 3. A
                            // blank title is cached, so the next row looks up again.
                            groupId = db.getCongregationId(groupTitle);
                        }

                        if (db.saveWeekendAssignment(dateFrom,
                                row.getText(1, ""),
                                row.getInt(2, 0),
                                row.getInt(3, 0),
                                row.getText(4, ""),
                                row.getText(5, ""),
                                groupId,
                                row.getText(7, ""),
                                row.getText(8, ""),
                                row.getText(9, ""),
                                row.getText(10, ""))) {
                            progress.Imported = progress.Imported + 1;
                        } else rowSaved = false;
                    }
                    if (!rowSaved) progress.addRowFailed(row);
                    progress.Performstep();
                }
            }
        } catch (Exception error) {
            ErrorReporter.report(error, context);
        } finally {
            db.close();
        }
    }

    /**
     * Scans the outer zip for the first entry named exactly contents and reads that entry as a
     * nested zip. The loop stops at the first match, and the method returns false when no entry
     * has that name.
     */
    private static boolean readFileTitles(Context context, FileInputStream inputStream, ProgressImport progress) throws IOException {
        ZipInputStream zipStream = null;
        boolean isImported = false;
        try {
            zipStream = new ZipInputStream(inputStream);
            ZipEntry zipEntry;

            while ((zipEntry = zipStream.getNextEntry()) != null) {
                if (zipEntry.getName().equals("contents")) {
                    isImported = readJwpubContent(context, zipStream, progress);
                    break;
                }
            }
            return isImported;
        } finally {
            // Closing a ZipInputStream also closes the stream it wraps, here the caller's file
            // stream.
            ExportHelper.closeQuietly(zipStream);
        }
    }

    /**
     * Reads the nested zip and copies each entry whose name starts with S-34 and ends in .db to a
     * temp file. It returns readJwpubDb's result for the first entry that gets that far. It
     * returns false when no entry matches or every matching entry throws before readJwpubDb
     * returns.
     */
    private static boolean readJwpubContent(Context context, InputStream inputStream, ProgressImport progress) throws IOException {
        ZipInputStream zipStream = null;
        try {
            zipStream = new ZipInputStream(inputStream);
            ZipEntry zipEntry;

            while ((zipEntry = zipStream.getNextEntry()) != null) {
                String fileName = zipEntry.getName();
                if (fileName.startsWith("S-34") && fileName.endsWith(".db")) {
                    // SQLite opens a path, not a stream, so the entry is written to disk first.
                    // The file is marked for deletion at exit and is not removed here.
                    File file = File.createTempFile("content", ".db");
                    file.deleteOnExit();
                    FileOutputStream fileOutputStream = null;
                    try {
                        fileOutputStream = new FileOutputStream(file);
                        // A ZipInputStream yields only the current entry's bytes until that entry
                        // ends, so copy writes just the .db entry.
                        InputStream contentInputStream = zipStream;
                        ExportHelper.copy(contentInputStream, fileOutputStream);

                        // This return leaves the loop, so the first copied .db decides the result,
                        // including a false from an empty table.
                        return readJwpubDb(context, file, progress);
                    } catch (Exception error) {
                        // Report and go on with the next entry
                        ErrorReporter.report(error, context);
                    } finally {
                        ExportHelper.closeQuietly(fileOutputStream);
                    }
                }
            }
        } finally {
            // Closing this stream also closes inputStream, which is the outer zip positioned on
            // the contents entry.
            ExportHelper.closeQuietly(zipStream);
        }
        return false;
    }

    /**
     * Opens the copied file read-only and imports each Document row, ordered by DocumentId, as a
     * talk. Returns false when the query gives no cursor or no rows, and true once all rows are
     * read. Exceptions are not caught here and pass to readJwpubContent's catch. Finally closes
     * the query helper, the cursor and the database.
     */
    private static boolean readJwpubDb(Context context, File file, ProgressImport progress) {
        MeetingScheduleQueries db = new MeetingScheduleQueries(context, false);
        SQLiteDatabase databaseJwpub = null;
        Cursor cursor = null;
        try {
            db.useFixedRequestCode();
            databaseJwpub = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            cursor = databaseJwpub.query("Document", new String[]{"DocumentId", "Title"}, null, null, null, null, "DocumentId");
            if (cursor != null && cursor.moveToFirst()) {
                String title;
                int rowCode;
                // Sets the progress maximum from the real row count before the first step.
                progress.UpdateMax(cursor.getCount());
                do {
                    // The fallback talk number is DocumentId plus one. Example: DocumentId 0 gives
                    // 1 when the title has no usable number.
                    rowCode = cursor.getInt(0);
                    rowCode++;
                    boolean rowSaved = true;
                    title = cursor.getString(1);
                    // Non-breaking spaces become plain spaces, so the dot search, trim and saved
                    // title see ordinary spaces.
                    title = title.replace("\u00A0", " ");
                    // A short number before the first dot is taken as the talk number
                    int position = title.indexOf(".");
                    // Trace: in "12. Title" the first dot is at 2, so code is "12", rowCode
                    // becomes 12 and the title becomes "Title". A dot at 0 or after index 5 leaves
                    // both unchanged. A prefix that does not parse keeps the DocumentId-based
                    // number, but the prefix is still cut from the title.
                    if (position > 0 && position <= 5) {
                        String code = title.substring(0, position);
                        rowCode = AppHelper.parseIntOr(code, rowCode);
                        title = title.substring(position + 1).trim();
                    }
                    if (db.importPublicTalk(rowCode, title)) {
                        progress.Imported = progress.Imported + 1;
                    } else rowSaved = false;

                    // Failures are recorded by talk number, because there is no worksheet row to
                    // pass here.
                    if (!rowSaved) progress.addRowFailed(rowCode);
                    progress.Performstep();
                } while (cursor.moveToNext());
            } else return false;
            return true;
        } finally {
            db.close();
            // The cursor is closed before the database it came from.
            if (cursor != null)
                cursor.close();
            if (databaseJwpub != null)
                databaseJwpub.close();
        }
    }

    /**
     * Writes doc through source to a generated path and passes the result to
     * ExportHelper.exportFile with the import dialog title. A groupId of -2 uses only
     * mngTypeFolder. Any other value joins both folders, group first for the path and type first
     * for the text shown.
     */
    public static void sendReadyToImport(ExportHelper.ExportCallback callback, final Activity context, Workbook doc, final ExportHelper.DocumentSource source,
                                         final int titleId, final String mngTypeFolder, final String mngGroupFolder, final long groupId) {

        String msgInfo = context.getString(2131755747);

        // Example: groupId 5, group G and type T give joinStrings(G, T) for the folder path and
        // joinStrings(T, G) for the send text. With groupId -2 both are just T.
        String pathFolder = groupId != -2 ? StringUtils.joinStrings(mngGroupFolder, mngTypeFolder) : mngTypeFolder;
        String msgSendInfo = groupId != -2 ? StringUtils.joinStrings(mngTypeFolder, mngGroupFolder) : mngTypeFolder;

        String path = ExportHelper.createPath(pathFolder, msgInfo);
        // The path from buildSource replaces the one from createPath, so exportFile gets whatever
        // the source returns.
        path = source.buildSource(context, doc, path);

        // The dialog title comes from MeetingNavigator, while titleId is passed to exportFile as
        // its own argument.
        String titleDialog = MeetingNavigator.getImportTitle(context);
        ExportHelper.exportFile(callback, path, context, msgInfo, msgSendInfo,
                titleId, R.drawable.com_ic_file_download_white_36dp, null, titleDialog);
    }

    @Override
    public List<ImportItem> getItemsToImport() {
        return getItemsToImportBase();
    }

    /**
     * Builds a new list on each call. Its fourteen entries follow the same order as the guides in
     * getHowToImport and use the ids declared above. Some entries pass a fourth boolean and others
     * omit it, and the S-34 entry passes the JWPUB type instead.
     */
    public static List<ImportItem> getItemsToImportBase() {
        List<ImportItem> list = new ArrayList<>();
        list.add(new ImportItem(ItemStudents, R.string.msg_students, IMPORT_STUDENTS, true));
        list.add(new ImportItem(ItemPublishers, R.string.label_publishers, IMPORT_PUBLISHERS, true));
        list.add(new ImportItem(ItemBrothers, R.string.title_section_members, IMPORT_BROTHERS, true));
        list.add(new ImportItem(ItemStudentsAssignments, R.string.label_assignments, IMPORT_SCHEDULE_STUDENTS));
        list.add(new ImportItem(ItemMidweekAssignments, R.string.msg_midweekMeetings, IMPORT_SCHEDULE_MIDWEEK));
        list.add(new ImportItem(ItemSpeakers, R.string.msg_speakers, IMPORT_SPEAKERS, true));
        list.add(new ImportItem(ItemPublicTalks, R.string.title_section_public_talk, IMPORT_PUBLIC_TALKS));
        // The S-34 entry has its rowsCount set to a fixed 194 before any file is read. readJwpubDb
        // later sets the progress maximum from the real row count.
        ImportItem itemS34 = new ImportItem(ItemPublicTalksS34, 2131755012, IMPORT_PUBLIC_TALKS_S34, ImportItem.Type.JWPUB);
        itemS34.rowsCount = 194;
        list.add(itemS34);
        list.add(new ImportItem(ItemWeekendAssignments, R.string.msg_weekendMeetings, IMPORT_SCHEDULE_WEEKEND));
        list.add(new ImportItem(ItemServiceMeetingAssignments, R.string.title_section_local_needs, IMPORT_SERVICE_MEETINGS));
        list.add(new ImportItem(ItemPublicWitnessingAssignments, R.string.msg_publicWitnessing, IMPORT_PUBLIC_WITNESSING));
        list.add(new ImportItem(ItemPublicWitnessingSchedules, R.string.msg_reportPublicWitnessing, IMPORT_PW_SCHEDULES));
        list.add(new ImportItem(ItemAttendantsAssignments, R.string.msg_attendants, IMPORT_ATTENDANTS));
        list.add(new ImportItem(ItemAbsences, R.string.title_section_absences, IMPORT_ABSENCES, false));
        return list;
    }

    /**
     * Returns the static listener, bound to the host activity inherited from the base class.
     */
    @Override
    public OnClickImportListener GetImportListener() {
        return GetImportListenerBase(mActivity);
    }

    /**
     * Returns a listener that holds activity and dispatches by item id. idType is the worksheet id
     * for the sheet importers. An id with no matching case does nothing: no import, no error and
     * no progress step.
     */
    public static OnClickImportListener GetImportListenerBase(final Activity activity) {
        return new OnClickImportListener() {

            @Override
            public void onClick(ExportHelper.DocumentSource source, int item, int idType, ProgressImport progress) {
                switch (item) {
                    case ItemStudents:
                        importStudents(activity, source, idType, progress);
                        break;
                    case ItemBrothers: 
                        importBrothers(activity, source, idType, progress);
                        break;
                    case ItemPublishers: 
                        importPublishers(activity, source, idType, progress);
                        break;
                    case ItemStudentsAssignments: 
                        importStudentAssignments(activity, source, idType, progress);
                        break;
                    case ItemMidweekAssignments: 
                        importMidweekAssignments(activity, source, idType, progress);
                        break;
                    case ItemSpeakers: 
                        importSpeakers(activity, source, idType, progress);
                        break;
                    case ItemPublicTalks: 
                        importPublicTalks(activity, source, idType, progress);
                        break;
                    // The only case that does not pass idType, because its importer reads a packed
                    // file instead of a sheet.
                    case ItemPublicTalksS34:
                        importPublicTalksS34(activity, source, progress);
                        break;
                    case ItemWeekendAssignments: 
                        importWeekendAssignments(activity, source, idType, progress);
                        break;
                    case ItemServiceMeetingAssignments: 
                        importServiceMeetingAssignments(activity, source, idType, progress);
                        break;
                    case ItemPublicWitnessingAssignments: 
                        importPublicWitnessingAssignments(activity, source, idType, progress);
                        break;
                    case ItemPublicWitnessingSchedules:
                        importPublicWitnessingSchedules(activity, source, idType, progress);
                        break;
                    case ItemAttendantsAssignments:
                        importAttendantsAssignments(activity, source, idType, progress);
                        break;
                    case ItemAbsences:
                        importAbsences(activity, source, idType, progress);
                        break;
                }
            }
        };
    }

    /**
     * TimeSlot with an added rowId. importPublicWitnessingSchedules passes one list of these to
     * every saveAvailability call and then to saveScheduleTimes. rowId is not set in this class.
     */
    public static class Times extends PublisherScheduleDetailSave.TimeSlot {
        public long rowId;

        public Times(int disabled, int type, String day, String time) {
            super(disabled, type, day, time);
        }
    }

    /**
     * Returns fourteen guides in the same order as getItemsToImportBase, each built fresh on every
     * call.
     */
    @Override
    public List<iStringBuilder> getHowToImport() {
        List<iStringBuilder> list = new ArrayList<>();
        list.add(GetHowToStudents());
        list.add(GetHowToPublishers());
        list.add(GetHowToBrothers());
        list.add(GetHowToStudentAssignments());
        list.add(GetHowToMidweekAssignments());
        list.add(GetHowToSpeakers());
        list.add(GetHowToPublicTalks());
        list.add(GetHowToPublicTalksS34());
        list.add(GetHowToWeekendAssignments());
        list.add(GetHowToServiceMeetingAssignments());
        list.add(GetHowToPublicWitnessingAssignments());
        list.add(GetHowToPublicWitnessingSchedules());
        list.add(GetHowToAttendantAssignments());
        list.add(GetHowToAbsences());
        return list;
    }

    /**
     * Guide for the absence sheet: four columns in the order importAbsences reads them, namely
     * name, start date, end date and reason. The two status_from columns differ only in the info
     * text appended after each.
     */
    private iStringBuilder GetHowToAbsences() {
        return new iStringBuilder(mContext)
                .appendTitle(R.string.title_section_absences)
                .appendColumn(R.string.label_name)
                .appendInfo(R.string.msg_importPersonName)
                .appendColumn(R.string.status_from)
                .appendInfo(2131755187)
                .appendColumn(R.string.status_from)
                .appendInfo(2131755188)
                .appendColumn(R.string.label_reason);
    }

    /**
     * Guide for attendants: date, attendant number with the code list from
     * getInfoAttendantAssignment, person name and reason. These match columns 0 to 3 of
     * importAttendantsAssignments.
     */
    private iStringBuilder GetHowToAttendantAssignments() {
        return new iStringBuilder(mContext)
                .appendTitle(R.string.msg_attendants)
                .appendColumn(R.string.status_from)
                .appendColumn(R.string.label_assigned)
                .appendInfoLong(getInfoAttendantAssignment())
                .appendColumn(R.string.label_at)
                .appendInfo(R.string.msg_importPersonName)
                .appendColumn(R.string.label_reason);
    }

    /**
     * Guide for members. It has twenty-two appendColumn calls, the same count of cells
     * importBrothers reads (0 to 21). Most columns add a yes/no hint, and the last two dates carry
     * the format hint.
     */
    private iStringBuilder GetHowToBrothers() {
        return new iStringBuilder(mContext)
                .appendTitle(R.string.title_section_members)
                .appendColumn(R.string.label_firstname)
                .appendColumn(R.string.label_lastname)
                .appendColumn(2131755428)
                .appendYesNo()
                .appendColumn(R.string.label_readingLector).appendYesNo()
                .appendColumn(R.string.SPEAKER).appendYesNo()
                .appendColumn(R.string.READER).appendYesNo()
                .appendColumn(2131755457).appendInfo(2131755471).appendYesNo()
                .appendColumn(2131755420).appendYesNo()
                .appendColumn(R.string.ASSIGNMENT_SCHOOL).appendYesNo()
                .appendColumn(2131755421).appendYesNo()
                .appendColumn(R.string.EXERCISES).appendYesNo()
                .appendColumn(2131755602).appendYesNo()
                .appendColumn(2131755493).appendYesNo()
                .appendColumn(R.string.label_meeting_start_prayer).appendYesNo()
                .appendColumn(R.string.label_nextReading).appendYesNo()
                .appendColumn(R.string.label_nextTalks).appendYesNo()
                .appendColumn(R.string.label_valid).appendYesNo()
                .appendColumn(R.string.status_AppointedServiceGroup)
                .appendColumn(R.string.status_appointed)
                .appendColumn(R.string.status_termDate).appendInfo(R.string.msg_importFormat)
                .appendColumn(R.string.status_stoppedDate).appendInfo(R.string.msg_importFormat)
                .appendColumn(R.string.label_reason);
    }

    /**
     * Guide for midweek rows. Its fourteen appendColumn calls match the fourteen cells
     * importMidweekAssignments reads, date first. The appendTitle calls and double newlines
     * between them split the guide into sections.
     */
    private iStringBuilder GetHowToMidweekAssignments() {
        return new iStringBuilder(mContext)
                .appendTitle(R.string.msg_midweekMeetings)
                .appendColumn(R.string.status_from)
                .appendColumn(R.string.label_readingLector).appendInfo(R.string.msg_importPersonName)
                .appendColumn(R.string.Online_treasures).appendInfo(R.string.msg_importPersonName).appendNewLine().appendNewLine()
                .appendTitle(R.string.LIVING_CHRISTIANS_PART)
                .appendColumn(R.string.SPEAKER).appendInfo(R.string.msg_importPersonName)
                .appendColumn(R.string.READER).appendInfo(R.string.msg_importPersonName).appendNewLine().appendNewLine()
                .appendTitle(R.string.APPLY_YOURSELF_TO_FIELD_MINISTRY)
                .appendColumn(R.string.ASSISTANT).appendInfo(R.string.msg_importPersonName)
                .appendColumn(R.string.Person).appendInfo(R.string.msg_importPersonName).appendNewLine().appendNewLine()
                .appendTitle(R.string.ASSIGNMENT_SCHOOL)
                .appendColumn(R.string.SPEAKER_STUDENT).appendInfo(R.string.msg_importPersonName)
                .appendColumn(R.string.ASSISTANT_STUDENT).appendInfo(R.string.msg_importPersonName)
                .appendColumn(R.string.THEME).appendInfo(R.string.msg_importPersonName)
                .appendColumn(2131755422).appendInfo(R.string.msg_importPersonName)
                .appendColumn(R.string.EXERCISES).appendInfo(R.string.msg_importPersonName)
                .appendColumn(2131755478).appendInfo(R.string.msg_importPersonName)
                .appendColumn(R.string.label_reason);
    }

    /**
     * Guide for the public talk sheet: five columns, the count importPublicTalks reads. The first
     * column carries the number hint.
     */
    private iStringBuilder GetHowToPublicTalks() {
        return new iStringBuilder(mContext)
                .appendTitle(R.string.title_section_public_talk)
                .appendColumn(R.string.label_talkNumber).appendInfo(R.string.msg_importNumber)
                .appendColumn(R.string.label_talkTitle)
                .appendColumn(R.string.label_talkRevision)
                .appendColumn(R.string.label_valid).appendYesNo()
                .appendColumn(R.string.label_reason);
    }

    /**
     * The S-34 guide has no columns. It has only a title, the public talk title with " (S-34)"
     * appended, and the JWPUB flag.
     */
    private iStringBuilder GetHowToPublicTalksS34() {
        return new iStringBuilder(mContext)
                .appendTitle(mContext.getString(R.string.title_section_public_talk).concat(" (S-34)"))
                .setJWPUB(true);
    }

    /**
     * Guide for public witnessing: six columns in the order importPublicWitnessingAssignments
     * reads them. The two time columns carry the time format hint.
     */
    private iStringBuilder GetHowToPublicWitnessingAssignments() {
        return new iStringBuilder(mContext)
                .appendTitle(R.string.msg_publicWitnessing)
                .appendColumn(R.string.label_place)
                .appendColumn(R.string.status_from)
                .appendColumn(R.string.msg_publisherName).appendInfo(2131755187).appendInfoLong(R.string.msg_importTimeFormat)
                .appendColumn(R.string.msg_publisherName).appendInfo(2131755188).appendInfoLong(R.string.msg_importTimeFormat)
                .appendColumn(R.string.label_publishers).appendInfoLong(R.string.msg_importNote)
                .appendColumn(R.string.label_reason);
    }

    /**
     * Guide for availability rows: eight columns matching columns 0 to 7 of
     * importPublicWitnessingSchedules. Column 4 carries the day list from getInfoDayOfWeek.
     */
    private iStringBuilder GetHowToPublicWitnessingSchedules() {
        return new iStringBuilder(mContext)
                .appendTitle(R.string.msg_reportPublicWitnessing)
                .appendColumn(R.string.label_name).appendInfo(R.string.msg_importPersonName)
                .appendColumn(R.string.status_from).appendInfo(2131755187)
                .appendColumn(R.string.status_from).appendInfo(2131755188)
                .appendColumn(R.string.label_never).appendYesNo()
                .appendColumn(R.string.label_day_of_week).appendInfoLong(getInfoDayOfWeek())
                .appendColumn(R.string.msg_publisherName).appendInfo(2131755187).appendInfoLong(R.string.msg_importTimeFormat)
                .appendColumn(R.string.msg_publisherName).appendInfo(2131755188).appendInfoLong(R.string.msg_importTimeFormat)
                .appendColumn(R.string.label_reason);
    }

    /**
     * Guide for publishers: twenty columns, the count importPublishers reads. The frequency list
     * appears on columns 4 and 6, the two that default to 100 on import.
     */
    private iStringBuilder GetHowToPublishers() {
        return new iStringBuilder(mContext)
                .appendTitle(R.string.label_publishers)
                .appendColumn(R.string.label_firstname)
                .appendColumn(R.string.label_lastname)
                .appendColumn(2131755839)
                .appendColumn(2131755464).appendInfo(R.string.status_title).appendYesNo()
                .appendColumn(R.string.msg_talkNumber).appendInfo(R.string.status_title).appendInfoLong(getInfoFrequency())
                .appendColumn(R.string.msg_publicWitnessing).appendYesNo()
                .appendColumn(R.string.msg_talkNumber).appendInfo(R.string.msg_publicWitnessing).appendInfoLong(getInfoFrequency())
                .appendColumn(2131755482).appendYesNo()
                .appendColumn(2131755451).appendYesNo()
                .appendColumn(2131755232).appendManWoman()
                .appendColumn(R.string.label_talksTwp).appendYesNo()
                .appendColumn(R.string.label_meeting_start_prayer).appendYesNo()
                .appendColumn(R.string.label_nextReading).appendYesNo()
                .appendColumn(R.string.label_nextTalks).appendYesNo()
                .appendColumn(R.string.label_valid).appendYesNo()
                .appendColumn(R.string.status_AppointedServiceGroup)
                .appendColumn(R.string.status_appointed)
                .appendColumn(R.string.status_termDate).appendInfo(R.string.msg_importFormat)
                .appendColumn(R.string.status_stoppedDate).appendInfo(R.string.msg_importFormat)
                .appendColumn(R.string.label_reason);
    }

    /**
     * Numbered list for the attendant column. Each line after the first starts with a newline and
     * three spaces so it lines up under the first. The numbers 1 to 6 are the values column 1 of
     * the sheet should hold.
     */
    private String getInfoAttendantAssignment() {
        StringBuilder info = new StringBuilder();
        info.append("1➝ ").append(mContext.getString(R.string.MSG_ATT_MICROPHONE_1));
        info.append("\n   2➝ ").append(mContext.getString(R.string.MSG_ATT_CAMERA));
        info.append("\n   3➝ ").append(mContext.getString(R.string.MSG_ATT_MICROPHONE_2));
        info.append("\n   4➝ ").append(mContext.getString(R.string.MSG_ATT_MICROPHONE_3));
        info.append("\n   5➝ ").append(mContext.getString(R.string.MSG_ATT_CHAIRMAN));
        info.append("\n   6➝ ").append(mContext.getString(R.string.MSG_ATT_AUDIO_VIDEO));
        return info.toString();
    }

    /**
     * Guide for service meetings: six columns matching importServiceMeetingAssignments, the third
     * with the time format hint.
     */
    private iStringBuilder GetHowToServiceMeetingAssignments() {
        return new iStringBuilder(mContext)
                .appendTitle(R.string.title_section_local_needs)
                .appendColumn(R.string.label_place)
                .appendColumn(R.string.status_from)
                .appendColumn(R.string.msg_publisherName).appendInfoLong(R.string.msg_importTimeFormat)
                .appendColumn(R.string.status_title).appendInfo(R.string.msg_importPersonName)
                .appendColumn(R.string.label_assignmentNote).appendInfoLong(R.string.msg_importNote)
                .appendColumn(R.string.label_reason);
    }

    /**
     * Guide for student assignments: twelve columns, the count importStudentAssignments reads.
     * Column 1 carries the assignment code list and column 9 the measuring list from getInfoHall.
     */
    private iStringBuilder GetHowToStudentAssignments() {
        return new iStringBuilder(mContext)
                .appendTitle(2131755436)
                .appendColumn(R.string.status_from)
                .appendColumn(R.string.label_assigned)
                .appendInfoLong(getInfoStudentAssignment())
                .appendColumn(R.string.status_lesson)
                .appendColumn(R.string.label_talkNumber).appendInfoLong(2131755661)
                .appendColumn(R.string.label_note).appendInfo(R.string.msg_enterSeparator)
                .appendColumn(R.string.label_outgoing)
                .appendColumn(R.string.label_qtySamples).appendYesNo()
                .appendColumn(2131755563).appendInfo(R.string.msg_importPersonName)
                .appendColumn(R.string.lesson_bible_reading).appendInfo(R.string.msg_importPersonName)
                .appendColumn(R.string.MSG_measuringMethod).appendInfoLong(getInfoHall())
                .appendColumn(R.string.room_auditorium).appendYesNo()
                .appendColumn(R.string.label_reason);
    }

    /**
     * Guide for students: twenty-two columns, the count importStudents reads. Column 10 carries
     * the frequency list, and it is the one column that defaults to 100 on import.
     */
    private iStringBuilder GetHowToStudents() {
        return new iStringBuilder(mContext)
                .appendTitle(R.string.msg_students)
                .appendColumn(R.string.label_firstname)
                .appendColumn(R.string.label_lastname)
                .appendColumn(2131755232)
                    .appendManWoman()
                .appendColumn(R.string.MSG_questionAnswering).appendYesNo()
                .appendColumn(R.string.lesson_bible_reading).appendYesNo()
                .appendColumn(R.string.lesson_starting_conversation).appendYesNo()
                .appendColumn(R.string.lesson_following_up).appendYesNo()
                .appendColumn(R.string.lesson_making_disciples).appendYesNo()
                .appendColumn(2131755522).appendYesNo()
                .appendColumn(R.string.lesson_talk).appendYesNo()
                .appendColumn(R.string.msg_talkNumber).appendInfoLong(getInfoFrequency())
                .appendColumn(2131755835).appendYesNo()
                .appendColumn(R.string.label_talksTwp).appendYesNo()
                .appendColumn(R.string.label_meeting_start_prayer).appendYesNo()
                .appendColumn(R.string.label_nextReading).appendYesNo()
                .appendColumn(R.string.label_nextTalks).appendYesNo()
                .appendColumn(R.string.label_valid).appendYesNo()
                .appendColumn(R.string.status_AppointedServiceGroup)
                .appendColumn(R.string.status_appointed)
                .appendColumn(R.string.status_termDate).appendInfo(R.string.msg_importFormat)
                .appendColumn(R.string.status_stoppedDate).appendInfo(R.string.msg_importFormat)
                .appendColumn(R.string.label_reason);
    }

    /**
     * Guide for speakers: fourteen columns, the count importSpeakers reads (0 to 13). Two columns
     * add the import-and-filter hint before their yes/no.
     */
    private iStringBuilder GetHowToSpeakers() {
        return new iStringBuilder(mContext)
                .appendTitle(2131755557)
                .appendColumn(R.string.label_firstname)
                .appendColumn(R.string.label_lastname)
                .appendColumn(R.string.title_section_public_talk).appendInfoLong(2131755660)
                .appendColumn(2131755488).appendInfoLong(2131755659)
                .appendColumn(R.string.label_nextmidweek_talks)
                .appendColumn(R.string.label_meeting_start_prayer).appendYesNo()
                .appendColumn(R.string.label_nextReading).appendYesNo()
                .appendColumn(R.string.label_organizer).appendInfo(R.string.msg_importAndFilter).appendYesNo()
                .appendColumn(2131755558).appendInfo(R.string.msg_importAndFilter).appendYesNo()
                .appendColumn(R.string.label_substitute).appendYesNo()
                .appendColumn(R.string.label_valid).appendYesNo()
                .appendColumn(R.string.status_termDate).appendInfo(R.string.msg_importFormat)
                .appendColumn(R.string.status_stoppedDate).appendInfo(R.string.msg_importFormat)
                .appendColumn(R.string.label_reason);
    }

    /**
     * Guide for weekend rows: eleven columns, the count importWeekendAssignments reads (0 to 10).
     */
    private iStringBuilder GetHowToWeekendAssignments() {
        return new iStringBuilder(mContext)
                .appendTitle(R.string.msg_weekendMeetings)
                .appendColumn(R.string.status_from)
                .appendColumn(R.string.MSG_ATT_CHAIRMAN).appendInfo(R.string.msg_importPersonName)
                .appendColumn(2131755770).appendInfo(R.string.label_talkNumber)
                .appendColumn(R.string.label_speaker).appendInfo(R.string.label_talkNumber)
                .appendColumn(R.string.label_talkCongregation).appendInfo(R.string.label_talkTitle)
                .appendColumn(R.string.label_reader).appendInfo(R.string.msg_importPersonName)
                .appendColumn(R.string.label_nextmidweek_talks).appendInfoLong(2131755662)
                .appendColumn(2131755566).appendInfo(R.string.msg_importPersonName)
                .appendColumn(R.string.label_prayer).appendInfo(R.string.msg_importPersonName)
                .appendColumn(2131755478).appendInfo(R.string.msg_importPersonName)
                .appendColumn(R.string.label_reason);
    }

    /**
     * Day list for column 4 of the availability sheet, numbered 1 for Sunday through 7 for
     * Saturday, with the same line indent as the other lists.
     */
    private String getInfoDayOfWeek() {
        StringBuilder info = new StringBuilder();
        info.append("1➝ ").append(mContext.getString(R.string.day_of_week_sunday));
        info.append("\n   2➝ ").append(mContext.getString(R.string.day_of_week_monday));
        info.append("\n   3➝ ").append(mContext.getString(R.string.day_of_week_tuesday));
        info.append("\n   4➝ ").append(mContext.getString(R.string.day_of_week_wednesday));
        info.append("\n   5➝ ").append(mContext.getString(R.string.day_of_week_thursday));
        info.append("\n   6➝ ").append(mContext.getString(R.string.day_of_week_friday));
        info.append("\n   7➝ ").append(mContext.getString(R.string.day_of_week_saturday));
        return info.toString();
    }

    /**
     * Frequency codes 0, 50, 100 and 150. The value 100 is also the import default for every
     * column that shows this list.
     */
    private String getInfoFrequency() {
        StringBuilder info = new StringBuilder();
        info.append("0➝ ").append(mContext.getString(R.string.frequency_none));
        info.append("\n   50➝ ").append(mContext.getString(R.string.frequency_50));
        info.append("\n   100➝ ").append(mContext.getString(R.string.frequency_100));
        info.append("\n   150➝ ").append(mContext.getString(R.string.frequency_150));
        return info.toString();
    }

    /**
     * Measuring codes 0, 1 and 2 for column 9 of the student assignment sheet.
     */
    private String getInfoHall() {
        StringBuilder info = new StringBuilder();
        info.append("0➝ ").append(mContext.getString(R.string.measuring_auto));
        info.append("\n   1➝ ").append(mContext.getString(R.string.measuring_meters));
        info.append("\n   2➝ ").append(mContext.getString(R.string.measuring_feet));
        return info.toString();
    }

    /**
     * Assignment codes for column 1 of the student assignment sheet. They are not consecutive, and
     * 0 is listed last even though it is the smallest.
     */
    private String getInfoStudentAssignment() {
        StringBuilder info = new StringBuilder();
        info.append("10➝ ").append(mContext.getString(R.string.MSG_questionAnswering));
        info.append("\n   20➝ ").append(mContext.getString(R.string.reading_bible_from_chair));
        info.append("\n   30➝ ").append(mContext.getString(R.string.starting_conversation));
        info.append("\n   60➝ ").append(mContext.getString(R.string.explaining_beliefs));
        info.append("\n   65➝ ").append(mContext.getString(R.string.lesson_explaining_beliefs));
        info.append("\n   66➝ ").append(mContext.getString(2131755525));
        info.append("\n   70➝ ").append(mContext.getString(R.string.lesson_talk));
        info.append("\n   0➝ ").append(mContext.getString(R.string.discourse));
        return info.toString();
    }

}
