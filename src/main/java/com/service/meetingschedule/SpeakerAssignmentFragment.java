/*
 * Shows a week-by-week list of talk assignments from a database cursor and writes the same data to
 * spreadsheet workbooks for export and import. AssignmentCursorLoader picks one of three queries
 * from invitation mode and the settings id. buildAdapter picks a row layout and a ViewBinder for
 * the same mode, and every binder ends in the shared bindCell. The export and import methods
 * return Runnables that run on a new thread. Where they query, they open their own
 * MeetingScheduleQueries and close it in a finally block. The mode fields (date, option, showAll,
 * settings, invitationMode) are set by configure or setupForInvitation and round-trip through
 * saveState and restoreState.
 */
package com.service.meetingschedule;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.meetingschedule.preferences.ImportPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;

import java.util.ArrayList;
import java.util.List;

import app.database.AssignmentCursorAdapter;
import app.database.DrawerAdapter;
import app.export.ExportHelper;
import app.resources.BaseListFragment;
import util.ErrorReporter;
import util.StringUtils;
import xlsx.Border2;
import xlsx.CellRenderer;
import xlsx.Workbook;

/**
 * Loading does not start from onCreate; setupList installs the adapter and then starts the loader,
 * so the mode fields must already be set by configure, setupForInvitation or restoreState.
 */
public class SpeakerAssignmentFragment extends BaseListFragment {
    /**
     * Drawer item whose id chooses the display: -10 counts as the month option and -11 as the
     * congregation option. It is never assigned by restoreState in invitation mode, so the null
     * checks in isMonthOption and isCongregationOption return false there.
     */
    private DrawerAdapter.DrawerItem settings;
    /**
     * Set through setOptionAndDate from dateValue.copy(), or to today in setupForInvitation. It is
     * read by every query and export.
     */
    CommonUtils.DateValue date;
    /**
     * -10 switches to the visit layouts and turns off date grouping in the monthly export. A
     * previous value of -1 forces an adapter rebuild in applyOption, and 1 turns on wideLayout in
     * the list and monthly exports.
     */
    int option;
    /**
     * Passed unchanged to every query and stored in the bundle under MeetingNavigator.sortAscKey.
     */
    public boolean showAll;
    /**
     * When true, the loader runs queryScheduleAssignments and buildAdapter uses the invitation row
     * layout, whatever settings and option say.
     */
    private boolean invitationMode = false;
    /**
     * Bundle key shared by saveState, restoreState and the AssignmentCursorLoader constructor, so
     * all three agree on the invitation flag.
     */
    public static String forInvitationKey = "forInvitation";

    /**
     * Binder for the full assignment layout. Columns 20, 23 and 26 become labelled lines through
     * bindLabeledText; column 20 is still shown in weeks of type 1, while the other two show only
     * in weeks of type 0. Any column not handled here goes to bindCell with isAssignment true,
     * which lets the speaker name be bold.
     */
    private boolean bindAssignmentCell(View v, Cursor cursor, int colIndex) {
        if (colIndex == 20) {
            return bindLabeledText(v, cursor, colIndex, 2131755599, 1);
        }
        if (colIndex == 23) {
            return bindLabelCell(v, cursor, colIndex, 2131755490);
        }
        if (colIndex == 26) {
            // Column 8 equal to 1 hides this line even when it has a value, and no label or
            // placeholder is drawn.
            if (cursor.getInt(8) == 1) {
                v.setVisibility(View.GONE);
                return true;
            }
            return bindLabelCell(v, cursor, colIndex, 2131755477);
        } else {
            // Flag columns: exactly 1 shows the view. Any other value makes it INVISIBLE rather
            // than GONE, so the row keeps its space.
            if (colIndex == 21 || colIndex == 24 || colIndex == 27) {
                v.setVisibility(cursor.getInt(colIndex) != 1 ? View.INVISIBLE : View.VISIBLE);
                return true;
            }
            return this.bindCell(v, cursor, colIndex, true);
        }
    }

    /**
     * Same as bindCell but with isAssignment false, so the speaker name is never wrapped in bold
     * tags.
     */
    private boolean bindCommonCell(View v, Cursor cursor, int colIndex) {
        return this.bindCell(v, cursor, colIndex, false);
    }

    /**
     * Returns true when it has set the view itself, and false to let SimpleCursorAdapter bind the
     * raw column value. Visibility is set again on shown views because list rows are reused, and a
     * view hidden for one row would stay hidden in the next.
     */
    private boolean bindCell(View v, Cursor cursor, int colIndex, boolean isAssignment) {
        if (colIndex == 2) {
            // The date uses column 1, this column and a fixed day of 1, so only a month is shown.
            // An empty DateValue hides the view.
            CommonUtils.DateValue dateValue = new CommonUtils.DateValue(cursor.getInt(1), cursor.getInt(colIndex), 1);
            if (dateValue.isEmpty()) {
                v.setVisibility(View.GONE);
            } else {
                v.setVisibility(View.VISIBLE);
                ((TextView) v).setText(dateValue.getLabel(this.context));
            }
            return true;
        }
        // Status text. If column 9 is non-zero and column 14 is zero, the week type name is shown
        // bold in the accent colour. If column 14 is non-zero, either the fixed text is shown
        // (when column 7 is 1) or the week type name, falling back to a default string. If column
        // 9 is zero, column 7 and the sign of column 0 choose between three fixed strings.
        if (colIndex == 9) {
            int color;
            TextView textView = (TextView) v;
            if (cursor.getInt(colIndex) != 0) {
                if (cursor.getLong(14) != 0) {
                    if (cursor.getInt(7) == 1) {
                        textView.setText(2131755608);
                        color = AppHelper.getColorCompat(this.context, com.service.meetingschedule.R.color.com_tertiary_text_dark);
                    } else {
                        textView.setText(StringUtils.valueOrDefault(MeetingSpecialWeekFragment.weekTypeNameFromCursor(this.context, cursor, colIndex), this.context.getString(2131755609)));
                        color = AppHelper.getColorCompat(this.context, com.service.meetingschedule.R.color.loc_toBeDefined);
                    }
                    textView.setTextColor(color);
                    // The plain typeface is set again because a reused row may still carry the
                    // bold style from a special week.
                    textView.setTypeface(null, 0);
                } else {
                    textView.setText(MeetingSpecialWeekFragment.weekTypeNameFromCursor(this.context, cursor, colIndex));
                    textView.setTextColor(AppHelper.getColorCompat(this.context, com.service.meetingschedule.R.color.loc_colorAccentSpecialEvents));
                    textView.setTypeface(null, Typeface.BOLD);
                }
            } else {
                if (cursor.getInt(7) == 1) {
                    textView.setText(2131755608);
                    color = AppHelper.getColorCompat(this.context, com.service.meetingschedule.R.color.com_tertiary_text_dark);
                } else {
                    // A negative column 0 gives a different placeholder text from a zero or
                    // positive one.
                    if (cursor.getInt(0) < 0) {
                        textView.setText(2131755789);
                    } else {
                        textView.setText(2131755609);
                    }
                    color = AppHelper.getColorCompat(this.context, com.service.meetingschedule.R.color.loc_toBeDefined);
                }
                textView.setTextColor(color);
                textView.setTypeface(null, 0);
            }
            return true;
        }
        // Speaker line. For example, with name "A", column 17 "B", column 15 "C" and column 14
        // zero in an assignment row, the text is "<b>A / B (C)</b>". With column 14 non-zero it
        // becomes "A / B ➔ C" without bold.
        if (colIndex == 12) {
            StringBuilder text = new StringBuilder();
            if (!cursor.isNull(colIndex)) {
                // A zero column 14 picks both the bold style and the bracket form for column 15; a
                // non-zero value picks the arrow form.
                boolean highlight = cursor.getLong(14) == 0;
                if (isAssignment && highlight) {
                    text.append("<b>");
                }
                text.append(cursor.getString(colIndex));
                if (!cursor.isNull(17)) {
                    text.append(" / ");
                    text.append(cursor.getString(17));
                }
                if (!cursor.isNull(15)) {
                    if (highlight) {
                        text.append(" (");
                        text.append(cursor.getString(15));
                        text.append(")");
                    } else {
                        text.append(" ➔ ");
                        text.append(cursor.getString(15));
                    }
                }
                if (isAssignment && highlight) {
                    text.append("</b>");
                }
            } else {
                // A missing speaker in a week whose column 9 is non-zero hides the line instead of
                // showing the placeholder.
                if (cursor.getInt(9) != 0) {
                    v.setVisibility(View.GONE);
                    return true;
                }
                text.append(StringUtils.getStringRes(this.context, 2131755551));
                text.append(" ");
                // The coloured marker is added to the placeholder only when column 0 is positive.
                if (cursor.getInt(0) > 0) {
                    text.append(AppHelper.wrapWithFont(this.context, 2131755789, this.context.getString(2131755050)));
                }
            }
            TextView textView = (TextView) v;
            // Html.fromHtml turns the bold tags and the font wrappers from AppHelper into styled
            // text. Cursor values are inserted as they are.
            textView.setText(Html.fromHtml(text.toString()));
            textView.setVisibility(View.VISIBLE);
            return true;
        }
        // Number line with an extra count in column 30. For example, value "X" with count 3 gives
        // "X (3)". A null value with count 3 gives the label and then "3". A null value with count
        // 0 gets the marker only when column 9 is 0 and column 0 is positive.
        if (colIndex == 29) {
            StringBuilder text = new StringBuilder();
            if (!cursor.isNull(colIndex)) {
                text.append(cursor.getString(colIndex));
                if (cursor.getInt(30) != 0) {
                    text.append(" (");
                    text.append(cursor.getInt(30));
                    text.append(")");
                }
            } else {
                text.append(StringUtils.getStringRes(this.context, 2131755739));
                text.append(" ");
                if (cursor.getInt(30) != 0) {
                    text.append(cursor.getInt(30));
                } else if (cursor.getInt(9) == 0 && cursor.getInt(0) > 0) {
                    text.append(AppHelper.wrapWithFont(this.context, 2131755789, this.context.getString(2131755050)));
                }
            }
            TextView textView = (TextView) v;
            textView.setText(Html.fromHtml(text.toString()));
            textView.setVisibility(View.VISIBLE);
            return true;
        }
        if (colIndex == 13) {
            // Only a value of exactly 1 makes this view visible.
            v.setVisibility(cursor.getInt(colIndex) != 1 ? View.INVISIBLE : View.VISIBLE);
            return true;
        }
        if (colIndex == 32) {
            // Only visibility is set here. Returning false still lets the adapter write the column
            // text into the view.
            v.setVisibility(cursor.isNull(colIndex) ? View.GONE : View.VISIBLE);
        }
        return false;
    }

    /**
     * Chairman binder for the month layout. Column 20 is formatted into a resource string and is
     * hidden when null, with no date window as in bindLabeledText. Column 21 is a show/hide flag,
     * and every other column goes to bindCommonCell.
     */
    private boolean bindChairmanCell(View v, Cursor cursor, int colIndex) {
        if (colIndex == 20) {
            if (!cursor.isNull(colIndex)) {
                TextView textView = (TextView) v;
                textView.setText(StringUtils.formatString(this.context, 2131755599, cursor.getString(colIndex)));
                textView.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
            return true;
        }
        if (colIndex == 21) {
            v.setVisibility(cursor.getInt(colIndex) != 1 ? View.INVISIBLE : View.VISIBLE);
            return true;
        }
        return bindCommonCell(v, cursor, colIndex);
    }

    /**
     * Passes an expected week type of 0, so the line is hidden in every week whose column 9 is
     * non-zero.
     */
    private boolean bindLabelCell(View v, Cursor cursor, int colIndex, int stringRes) {
        return bindLabeledText(v, cursor, colIndex, stringRes, 0);
    }

    /**
     * A non-zero week type in column 9 that differs from expectedWeekType hides the view. A value
     * is shown as a grey label followed by the text. A null value shows the label and an optional
     * marker only when the row date falls inside the window tested below; otherwise it is hidden.
     */
    private boolean bindLabeledText(View v, Cursor cursor, int colIndex, int labelRes, int expectedWeekType) {
        String html;
        TextView textView;
        int weekType = cursor.getInt(9);
        if (weekType != 0 && weekType != expectedWeekType) {
            v.setVisibility(View.GONE);
            return true;
        } else if (cursor.isNull(colIndex)) {
            // The row date is built from columns 1, 2 and 3. For example, if today is 15 March the
            // window runs from 1 March to 1 May inclusive: a null slot on 20 April shows the
            // label, and one on 10 May is hidden.
            CommonUtils.DateValue dateValue = new CommonUtils.DateValue(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3));
            CommonUtils.DateValue dateValue2 = CommonUtils.today();
            dateValue2.day = 1;
            CommonUtils.DateValue dateValue3 = dateValue2.copy();
            dateValue3.addMonths(2);
            // An empty slot is only pointed out from the start of this month up to two months ahead
            if (dateValue.isOnOrAfter(dateValue2) && dateValue3.isOnOrAfter(dateValue)) {
                StringBuilder text = new StringBuilder();
                text.append(AppHelper.wrapFontColor(StringUtils.getStringRes(this.context, labelRes), "#727272"));
                text.append(" ");
                // The marker is appended only when column 0 is positive.
                if (cursor.getInt(0) > 0) {
                    text.append(AppHelper.wrapWithFont(this.context, 2131755789, this.context.getString(2131755050)));
                }
                html = text.toString();
                textView = (TextView) v;
            } else {
                v.setVisibility(View.GONE);
                return true;
            }
        } else {
            textView = (TextView) v;
            // The label colour is the fixed grey, and the cursor text follows it after one space.
            html = AppHelper.wrapFontColor(StringUtils.getStringRes(this.context, labelRes), "#727272") + " " + cursor.getString(colIndex);
        }
        textView.setText(Html.fromHtml(html));
        textView.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Binder for visit rows. Column 3 becomes a short date built from columns 1, 2 and 3, and
     * everything else goes to bindCommonCell. Because bindCommonCell returns false for columns it
     * does not handle, bindVisitCell can be chained with another binder.
     */
    private boolean bindVisitCell(View v, Cursor cursor, int colIndex) {
        if (colIndex == 3) {
            CommonUtils.DateValue dateValue = new CommonUtils.DateValue(cursor.getInt(1), cursor.getInt(2), cursor.getInt(colIndex));
            ((TextView) v).setText(dateValue.getShortLabel(this.context));
            return true;
        } else {
            return this.bindCommonCell(v, cursor, colIndex);
        }
    }

    /**
     * Fills the named import sheet from queryAssignments with false as the last argument. The
     * return value tells createImportRunnable whether to go on. Both Error and Exception are
     * reported and turned into false, and the query helper is closed in every case.
     */
    public static boolean addImportSheet(Workbook workbook, final Activity activity, CommonUtils.DateValue dateValue, int option, boolean showAll) {
        MeetingScheduleQueries queries = new MeetingScheduleQueries(activity, true);
        try {
            queries.useFixedRequestCode();
            Cursor assignmentsCursor = queries.queryAssignments(dateValue, option, showAll, false);
            CellRenderer cellRenderer = new CellRenderer() {
                @Override
                public boolean renderCell(Workbook.Worksheet sheet, Cursor cursor, int column, int cellIndex, Workbook.Worksheet.Row row) {
                    // Returns true when the cell has been written here, and false to let
                    // ExportHelper write the raw value. The Year column is replaced by a short
                    // date label built from the whole cursor row.
                    if (column == cursor.getColumnIndex("Year")) {
                        row.addCell(cellIndex, new CommonUtils.DateValue(cursor).getShortLabel(activity));
                        return true;
                    }
                    // Zero numbers and songs are left empty
                    return (column == cursor.getColumnIndex("Number") || column == cursor.getColumnIndex("Song")) && cursor.getInt(column) == 0;
                }

                @Override
                public void afterCell(Workbook.Worksheet sheet, Cursor cursor, int column, Workbook.Worksheet.Cell cell, Workbook.Worksheet.Row row) {
                }

                @Override
                public void beforeCell(Workbook.Worksheet sheet, Cursor cursor, int column, int cellIndex, Workbook.Worksheet.Row row) {
                }
            };
            Border2 columns = new Border2(activity, assignmentsCursor);
            columns.rawValues = true;
            columns.addColumn("Year", activity.getString(2131755186), 1.4f);
            columns.addColumn("ChairmanName", activity.getString(2131755599), 2.5f);
            columns.addColumn("Song", activity.getString(2131755770), 1.5f);
            columns.addColumn("Number", activity.getString(2131755739), 1.5f);
            columns.addColumn("Title", activity.getString(2131755742), 4.0f);
            columns.addColumn("StudentName", activity.getString(2131755551), 2.5f);
            columns.addColumn("Congregation", activity.getString(2131755611), 2.5f);
            columns.addColumn("SymposiumName", activity.getString(2131755566), 2.5f);
            columns.addColumn("ReaderName", activity.getString(2131755493), 2.5f);
            columns.addColumn("PrayerName_C", activity.getString(2131755478), 2.5f);
            columns.addColumn("Notes", activity.getString(2131755293), 3.0f);
            Workbook.Worksheet worksheet = workbook.addNamedSheet("IMPORT_SCHEDULE_WEEKEND_MS");
            worksheet.index--;
            ExportHelper.writeSheet(activity, worksheet, assignmentsCursor, columns, cellRenderer);
        } catch (Error e) {
            ErrorReporter.reportError(e, activity);
            return false;
        } catch (Exception e) {
            ErrorReporter.reportException(e, activity);
            return false;
        } finally {
            queries.closeHelper();
        }
        return true;
    }

    /**
     * Removes the adapter so the list drops the old layout and binder before a new adapter is set.
     */
    private void clearAdapter() {
        this.setAdapter(null);
    }

    /**
     * columns and viewIds are parallel lists: entry i binds the cursor column named columns[i] to
     * the view viewIds[i], so they must be added in pairs. Invitation mode wins first, then the
     * congregation option, then the month option (visit layout for option -10, chairman columns
     * when cbeEnabled is off, plain otherwise). Any other case gets the chairman, reader and
     * prayer columns, or the visit layout when option is -10.
     */
    private SimpleCursorAdapter buildAdapter() {
        List<String> columns = new ArrayList<>();
        List<Integer> viewIds = new ArrayList<>();
        // The header shows Year in the visit view and Month otherwise. The hall view is bound only
        // for the congregation option.
        if (this.option == -10) {
            columns.add("Year");
            viewIds.add(R.id.txtHeader);
        } else {
            boolean congregationOption = this.isCongregationOption();
            columns.add("Month");
            viewIds.add(R.id.txtHeader);
            if (congregationOption) {
                columns.add("idCongregation");
                viewIds.add(R.id.txtHall);
            }
        }
        columns.add("Day");
        viewIds.add(R.id.txtDay);
        columns.add("WeekType");
        viewIds.add(R.id.txtStatus);
        columns.add("Title");
        viewIds.add(R.id.txtTalk);
        columns.add("StudentName");
        viewIds.add(R.id.txtSpeaker);
        columns.add("StudentFavorite");
        viewIds.add(R.id.txtSpeakerFavorite);
        columns.add("Notes");
        viewIds.add(R.id.txtNotes);
        SimpleCursorAdapter.ViewBinder viewBinder;
        int layout;
        if (this.invitationMode) {
            columns.add("Invitations");
            viewIds.add(R.id.txtChairman);
            viewBinder = new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int colIndex) {
                    // Column 33 holds a count. Zero hides the view, and for example 2 shows the
                    // plural string chosen for quantity 2 in the schedule accent colour.
                    if (colIndex == 33) {
                        int pending = cursor.getInt(colIndex);
                        if (pending == 0) {
                            view.setVisibility(View.GONE);
                        } else {
                            view.setVisibility(View.VISIBLE);
                            TextView textView = (TextView) view;
                            textView.setText(context.getResources().getQuantityString(R.plurals.plurals_pending_invitations, pending, pending));
                            textView.setTextColor(AppHelper.getColorCompat(context, R.color.loc_colorAccentSchedule));
                        }
                        return true;
                    }
                    return bindCommonCell(view, cursor, colIndex);
                }
            };
            layout = R.layout.speaker_assignment_row_invitation;
        } else if (this.isCongregationOption()) {
            viewBinder = new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int colIndex) {
                    return bindCommonCell(view, cursor, colIndex);
                }
            };
            layout = R.layout.speaker_assignment_row_month;
        } else if (this.isMonthOption()) {
            if (this.option == -10) {
                viewBinder = new SimpleCursorAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(View view, Cursor cursor, int colIndex) {
                        return bindVisitCell(view, cursor, colIndex);
                    }
                };
                layout = R.layout.speaker_assignment_visitco;
            } else if (!this.isLocalCongregationEnabled()) {
                columns.add("ChairmanName");
                viewIds.add(R.id.txtChairman);
                columns.add("ChairmanFavorite");
                viewIds.add(R.id.txtChairmanFavorite);
                viewBinder = new SimpleCursorAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(View view, Cursor cursor, int colIndex) {
                        return bindChairmanCell(view, cursor, colIndex);
                    }
                };
                layout = R.layout.speaker_assignment_row_month;
            } else {
                viewBinder = new SimpleCursorAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(View view, Cursor cursor, int colIndex) {
                        return bindCommonCell(view, cursor, colIndex);
                    }
                };
                layout = R.layout.speaker_assignment_row_month;
            }
        } else {
            columns.add("ChairmanName");
            viewIds.add(R.id.txtChairman);
            columns.add("ChairmanFavorite");
            viewIds.add(R.id.txtChairmanFavorite);
            if (this.option != -10) {
                columns.add("ReaderName");
                viewIds.add(R.id.txtReader);
                columns.add("ReaderFavorite");
                viewIds.add(R.id.txtReaderFavorite);
                columns.add("PrayerName_C");
                viewIds.add(R.id.txtPrayer_C);
                columns.add("PrayerFavorite_C");
                viewIds.add(R.id.txtPrayerFavorite_C);
                viewBinder = new SimpleCursorAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(View view, Cursor cursor, int colIndex) {
                        return bindAssignmentCell(view, cursor, colIndex);
                    }
                };
                layout = R.layout.speaker_assignment_row_month;
            } else {
                viewBinder = new SimpleCursorAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(View view, Cursor cursor, int colIndex) {
                        // bindVisitCell runs first, so every column it or bindCell handles is
                        // bound with isAssignment false. bindAssignmentCell only sees columns that
                        // bindCommonCell returned false for, such as 20, 23 and 26.
                        return bindVisitCell(view, cursor, colIndex) || bindAssignmentCell(view, cursor, colIndex);
                    }
                };
                layout = R.layout.speaker_assignment_visitco;
            }
        }
        // The adapter is created with no cursor; the rows appear when the loader's cursor is given
        // to it.
        SimpleCursorAdapter cursorAdapter = new AssignmentCursorAdapter(this.context, layout, R.layout.com_row_header_clickable, null, columns, viewIds);
        cursorAdapter.setViewBinder(viewBinder);
        return cursorAdapter;
    }

    /**
     * date, option and showAll are copied into finals now, so the thread uses the values from the
     * moment the export was started even if the fragment changes them later. The workbook holds
     * the schedule sheet from addScheduleSheet plus a report sheet from AttendantsFragment, with
     * the same subtitle on both.
     */
    private Runnable createScheduleExportRunnable(final ExportHelper.ExportCallback callback, final Activity activity) {
        final CommonUtils.DateValue date = this.date;
        final int option = this.option;
        final boolean showAll = this.showAll;
        return new Runnable() {
            @Override
            public void run() {
                try {
                    String title = activity.getString(2131755702);
                    ExportHelper.DocumentSource source = ExportHelper.getDocumentSource(activity);
                    // If verifyCallback returns false, nothing is built and no toast is shown.
                    if (source.verifyCallback(activity, callback)) {
                        ErrorReporter.showToast(activity, activity.getString(2131755284));
                        String subtitle = DateUtils.formatDateTitle(activity, date, option);
                        Workbook workbook = new Workbook();
                        addScheduleSheet(activity, workbook, date, option, showAll, subtitle);
                        AttendantsFragment.buildReportSheet(activity, workbook, -18, date, option, showAll, subtitle);
                        Uri uri = source.saveWorkbook(activity, workbook, title, subtitle);
                        // Sharing happens only when saveWorkbook returned a Uri; a null Uri ends
                        // the run silently.
                        if (uri != null) {
                            ExportHelper.shareDocument(callback, uri, activity, title, subtitle,
                                    MeetingNavigator.computeRankKey700(date, option),
                                    R.drawable.ic_calendar_clock, null, MeetingNavigator.getMeetingsTitle(context));
                        }
                    }
                } catch (Exception e) {
                    ErrorReporter.reportException(e, activity);
                }
            }
        };
    }

    /**
     * Captures date, option and showAll when called, like the schedule export. The import workbook
     * is built in order: the assignments sheet, then the person sheet, then the speakers. It is
     * handed to ImportPreference.sendReadyToImport only when addImportSheet returned true.
     */
    private Runnable createImportRunnable(final ExportHelper.ExportCallback callback, final Activity activity) {
        final CommonUtils.DateValue date = this.date;
        final int option = this.option;
        final boolean showAll = this.showAll;
        return new Runnable() {
            @Override
            public void run() {
                try {
                    ExportHelper.DocumentSource source = ExportHelper.getDocumentSource(activity);
                    if (source.verifySource(activity, ExportHelper.toSource(callback))) {
                        ErrorReporter.showToast(activity, activity.getString(2131755284));
                        Workbook workbook = new Workbook();
                        if (addImportSheet(workbook, activity, date, option, showAll)) {
                            DateUtils.writePersonSheet(workbook, activity, MeetingScheduleListFragment.PersonType.Brothers);
                            SpeakerListFragment.importSpeakers(workbook, activity, null, MeetingNavigator.buildStudentQuery(activity), null, -1, 2);
                            ImportPreference.sendReadyToImport(callback, activity, workbook, source,
                                    MeetingNavigator.computeRankKey800(date, option),
                                    activity.getString(2131755702),
                                    DateUtils.formatDateTitle(activity, date, option),
                                    0L);
                        }
                    }
                } catch (Exception e) {
                    ErrorReporter.reportException(e, activity);
                }
            }
        };
    }

    /**
     * Unlike the schedule and import runnables, this one reads the fragment fields date, option
     * and showAll when the thread runs, not when the runnable is created. It uses
     * getPublicTalkAssignments, the same query the loader uses for the congregation option.
     */
    private Runnable createListExportRunnable(final ExportHelper.ExportCallback callback, final Activity activity) {
        return new Runnable() {
            @Override
            public void run() {
                MeetingScheduleQueries queries = new MeetingScheduleQueries(context, true);
                try {
                    queries.useFixedRequestCode();
                    Cursor cursor = queries.getPublicTalkAssignments(date, option, showAll, false);
                    String title = activity.getString(2131755554);
                    String subtitle = DateUtils.formatDateTitle(activity, date, option);
                    // The styles and idColumn stay unset until afterCell runs for the StudentName
                    // column. The renderCell branches that read them depend on that cell having
                    // been written earlier in the sheet.
                    CellRenderer cellRenderer = new CellRenderer() {
                        Workbook.CellFormat headerStyle;
                        Workbook.CellFormat titleStyle;
                        Workbook.CellFormat plainStyle;
                        int idColumn;

                        @Override
                        @SuppressLint("Range")
                        public boolean renderCell(Workbook.Worksheet sheet, Cursor cursor, int column, int cellIndex, Workbook.Worksheet.Row row) {
                            if (column == cursor.getColumnIndex("Year")) {
                                CommonUtils.DateValue dateValue = new CommonUtils.DateValue(cursor);
                                // An _id of 0 marks a month heading row, which gets height 4 and
                                // the full label. Other rows get the short label indented by four
                                // spaces.
                                if (cursor.getLong(cursor.getColumnIndex("_id")) == 0) {
                                    row.setHeight(4.0f);
                                    row.addCell(cellIndex, dateValue.getLabel(activity)).setStyle(this.plainStyle);
                                } else {
                                    row.addCell(cellIndex, "    ".concat(dateValue.getShortLabel(activity)));
                                }
                                return true;
                            }
                            Workbook.Worksheet.Cell cell;
                            Workbook.CellFormat style;
                            // Congregation: heading rows get an empty plain cell, and rows with a
                            // non-zero idCongregation fall back to the raw value. A zero
                            // idCongregation writes a fixed string in the italic wrapping style.
                            if (column == cursor.getColumnIndex("Congregation")) {
                                if (cursor.getLong(this.idColumn) == 0) {
                                    cell = row.addEmptyCell(cellIndex);
                                    style = this.plainStyle;
                                } else if (cursor.getLong(cursor.getColumnIndex("idCongregation")) != 0) {
                                    return false;
                                } else {
                                    cell = row.addCell(cellIndex, activity.getString(2131755614));
                                    style = this.headerStyle;
                                }
                            } else if (column == cursor.getColumnIndex("Number")) {
                                // In data rows, returning true writes nothing, so a zero talk
                                // number leaves the cell empty and other numbers fall back to the
                                // raw value.
                                if (cursor.getLong(this.idColumn) != 0) {
                                    return cursor.getInt(column) == 0;
                                }
                                cell = row.addEmptyCell(cellIndex);
                                style = this.plainStyle;
                            } else if (column != cursor.getColumnIndex("Title")) {
                                if (column != cursor.getColumnIndex("StudentName")) {
                                    return false;
                                }
                                // Speaker: heading rows are empty and confirmed rows use the raw
                                // name. Unconfirmed rows join a fixed label with the name in the
                                // italic style.
                                if (cursor.getLong(this.idColumn) == 0) {
                                    cell = row.addEmptyCell(cellIndex);
                                    style = this.plainStyle;
                                } else if (cursor.getInt(cursor.getColumnIndex("Confirmed")) != 0) {
                                    return false;
                                } else {
                                    cell = row.addCell(cellIndex, StringUtils.joinLabelValue(activity, activity.getString(2131755609), cursor.getString(column)));
                                    style = this.headerStyle;
                                }
                            } else if (cursor.getLong(this.idColumn) == 0) {
                                cell = row.addEmptyCell(cellIndex);
                                style = this.plainStyle;
                            } else if (!cursor.isNull(column)) {
                                cell = row.addCell(cellIndex, cursor.getString(column));
                                style = this.titleStyle;
                            } else {
                                cell = row.addCell(cellIndex, activity.getString(2131755789));
                                style = this.headerStyle;
                            }
                            cell.setStyle(style);
                            return true;
                        }

                        @Override
                        public void afterCell(Workbook.Worksheet sheet, Cursor cursor, int column, Workbook.Worksheet.Cell cell, Workbook.Worksheet.Row row) {
                            // Runs after every StudentName cell, so idColumn and the three styles
                            // are rebuilt on each row, not only once.
                            if (column == cursor.getColumnIndex("StudentName")) {
                                this.idColumn = cursor.getColumnIndex("_id");
                                this.headerStyle = sheet.getCellFormat();
                                this.headerStyle.font = sheet.workbook.copyBaseFont();
                                this.headerStyle.font.italic = true;
                                this.headerStyle.alignment = new Workbook.Alignment();
                                this.headerStyle.alignment.wrapText = 1;
                                this.titleStyle = sheet.getCellFormat();
                                this.titleStyle.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlignment.Left);
                                this.titleStyle.alignment.wrapText = 1;
                                this.plainStyle = sheet.getCellFormat();
                                this.plainStyle.font = sheet.workbook.getDefaultFont();
                            } else if (column == cursor.getColumnIndex("Title")) {
                                // Merges the Title cell with the cell just left of it, which is
                                // Number, since the two columns are added next to each other under
                                // the same talkHeader.
                                sheet.addMergedRange(cell.column - 1, row.rowIndex, cell.column, row.rowIndex);
                            }
                        }

                        @Override
                        public void beforeCell(Workbook.Worksheet sheet, Cursor cursor, int column, int cellIndex, Workbook.Worksheet.Row row) {
                        }
                    };
                    Border2 columns = new Border2(activity, cursor);
                    // Option 1 exports with wideLayout turned on; every other option keeps the
                    // default.
                    if (option == 1) {
                        columns.wideLayout = true;
                    }
                    columns.addColumn("Year", activity.getString(2131755186), 1.7f);
                    columns.addColumn("StudentName", activity.getString(2131755551), 3.0f);
                    columns.addColumn("Congregation", activity.getString(2131755616), 2.5f);
                    // The same header text is given to Number and Title so that the merged pair
                    // reads as one column.
                    String talkHeader = "   ".concat(activity.getString(2131755739));
                    columns.addColumn("Number", talkHeader, 0.7f);
                    columns.addColumn("Title", talkHeader, 5.3f);
                    columns.addColumnRes("Notes", 2131755293, 3.5f);
                    ExportHelper.exportCursor(callback, cursor, columns,
                            activity.getString(2131755571),
                            cellRenderer, activity, title, subtitle,
                            MeetingNavigator.computeRankKey130000(date, option),
                            R.drawable.ic_calendar_clock,
                            null, MeetingNavigator.getMeetingsTitle(context));
                } catch (Exception e) {
                    ErrorReporter.reportException(e, activity);
                } finally {
                    queries.closeHelper();
                }
            }
        };
    }

    /**
     * Reads date, option and showAll at run time, like the list export. With groupByDate, the
     * first heading record of each new date gets a shaded date row. Each data record takes a row
     * for the talk, a row for the congregation, and further rows for the song and notes.
     */
    private Runnable createMonthlyExportRunnable(final ExportHelper.ExportCallback callback, final Activity activity) {
        return new Runnable() {
            @Override
            public void run() {
                MeetingScheduleQueries queries = new MeetingScheduleQueries(activity, true);
                try {
                    queries.useFixedRequestCode();
                    Cursor cursor = queries.queryAssignments(date, option, showAll, true);
                    String title = activity.getString(2131755740);
                    String subtitle = DateUtils.formatDateTitle(activity, date, option);
                    final boolean groupByDate = option != -10;
                    CellRenderer cellRenderer = new CellRenderer() {
                        Workbook.CellFormat nameStyle;
                        Workbook.CellFormat nameRightStyle;
                        Workbook.CellFormat plainStyle;
                        Workbook.CellFormat plainRightStyle;
                        Workbook.CellFormat redStyle;
                        Workbook.CellFormat shadedStyle;
                        // Row that the current record's data belongs to. When a date heading is
                        // inserted, row stays on the heading and lastRow moves to the new row
                        // below it. The later columns then see lastRow != row and write shaded
                        // blanks on the heading row.
                        private Workbook.Worksheet.Row lastRow;
                        // Starts as an empty DateValue, so the first heading record always differs
                        // from it and gets a date row.
                        private CommonUtils.DateValue lastDate = new CommonUtils.DateValue();
                        // Set on the first row that has a symposium name, so the StudentName
                        // column's font size is changed only once.
                        private boolean congregationShown = false;

                        @Override
                        @SuppressLint("Range")
                        public boolean renderCell(Workbook.Worksheet sheet, Cursor cursor, int column, int cellIndex, Workbook.Worksheet.Row row) {
                            Workbook.Worksheet.Cell cell;
                            Workbook.CellFormat style;
                            if (column == cursor.getColumnIndex("Year")) {
                                this.lastRow = row;
                                CommonUtils.DateValue dateValue = new CommonUtils.DateValue(cursor);
                                if (cursor.getLong(cursor.getColumnIndex("_id")) == 0) {
                                    // A heading record with the same date as the one before, or
                                    // any heading when grouping is off, adds no row. lastRow then
                                    // equals row, and the other columns render normally.
                                    if (groupByDate && !this.lastDate.sameAs(dateValue)) {
                                        row.setHeight(2.8f);
                                        this.lastDate = dateValue.copy();
                                        row.addCell(cellIndex, dateValue.getLabel(context)).setStyle(this.shadedStyle);
                                        this.lastRow = sheet.addRowAt(row.rowIndex + 1);
                                    }
                                } else {
                                    row.addCell(cellIndex, "    ".concat(dateValue.getShortLabel(context)));
                                    sheet.index += 2;
                                }
                                return true;
                            } else if (column == cursor.getColumnIndex("StudentName")) {
                                if (this.lastRow != row) {
                                    row.addEmptyCell(cellIndex).setStyle(this.shadedStyle);
                                    return true;
                                }
                                // A non-blank congregation is written in brackets, right-aligned,
                                // in the row just below the speaker's name.
                                String congregation = cursor.getString(cursor.getColumnIndex("Congregation"));
                                if (!StringUtils.isBlank(congregation)) {
                                    sheet.rowAt(row.rowIndex + 1).addCell(cellIndex, "(".concat(congregation).concat(")")).setStyle(this.nameRightStyle);
                                }
                                String symposiumName = cursor.getString(cursor.getColumnIndex("SymposiumName"));
                                if (!StringUtils.isBlank(symposiumName)) {
                                    // With a symposium name the cell reads "name / symposium".
                                    // Without one, control falls through to return false and the
                                    // raw name is written.
                                    row.addCell(cellIndex, StringUtils.joinWithSeparator(cursor.getString(column), " / ", symposiumName));
                                    if (!this.congregationShown) {
                                        this.congregationShown = true;
                                        sheet.findColumn(cellIndex).setFontSize(11.2f);
                                    }
                                    return true;
                                }
                            } else if (column == cursor.getColumnIndex("Number")) {
                                if (this.lastRow != row) {
                                    row.addEmptyCell(cellIndex).setStyle(this.shadedStyle);
                                    return true;
                                } else if (cursor.getInt(column) == 0) {
                                    return true;
                                } else {
                                    row.addCell(cellIndex, String.valueOf(cursor.getInt(column)).concat(" ")).setStyle(this.plainRightStyle);
                                    return true;
                                }
                            } else if (column == cursor.getColumnIndex("Title")) {
                                if (this.lastRow != row) {
                                    row.addEmptyCell(cellIndex).setStyle(this.shadedStyle);
                                    return true;
                                }
                                if (cursor.isNull(column)) {
                                    int weekType = cursor.getInt(cursor.getColumnIndex("WeekType"));
                                    // A missing title shows the placeholder when the week type is
                                    // 0, and the week type name otherwise.
                                    cell = row.addCell(cellIndex, weekType == 0 ? context.getString(2131755789) : MeetingSpecialWeekFragment.weekTypeName(context, weekType));
                                    style = this.nameStyle;
                                } else {
                                    cell = row.addCell(cellIndex, cursor.getString(column));
                                    style = this.plainStyle;
                                }
                                cell.setStyle(style);
                                int song = cursor.getInt(cursor.getColumnIndex("Song"));
                                Workbook.Worksheet.Row lastUsedRow;
                                // A positive song number adds a labelled row under the title;
                                // otherwise later rows are counted from the title row itself.
                                if (song > 0) {
                                    lastUsedRow = sheet.addRowAt(row.rowIndex + 1);
                                    lastUsedRow.addCell(cellIndex, StringUtils.joinLabelValue(context, context.getString(2131755770), String.valueOf(song))).setStyle(this.nameStyle);
                                } else {
                                    lastUsedRow = row;
                                }
                                String notes = cursor.getString(cursor.getColumnIndex("Notes"));
                                // Confirmed 0 with both a title and a speaker puts the unconfirmed
                                // label, then a newline, in front of any notes.
                                if (cursor.getInt(cursor.getColumnIndex("Confirmed")) == 0 && !cursor.isNull(cursor.getColumnIndex("Title")) && !cursor.isNull(cursor.getColumnIndex("StudentName"))) {
                                    notes = StringUtils.joinWithSeparator(context.getString(2131755609), "\n", notes);
                                }
                                if (!StringUtils.isBlank(notes)) {
                                    lastUsedRow = sheet.addRowAt(lastUsedRow.rowIndex + 1);
                                    lastUsedRow.addCell(cellIndex, notes);
                                }
                                // The next record starts after the last row this one used, and
                                // never before row + 2, which leaves room for the congregation
                                // line. For example, with row 10, a song row at 11 and notes at 12
                                // the result is 13; with neither it is 12.
                                sheet.index = Math.max(lastUsedRow.rowIndex + 1, row.rowIndex + 2);
                                return true;
                            } else if (this.lastRow != row) {
                                row.addEmptyCell(cellIndex).setStyle(this.shadedStyle);
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void afterCell(Workbook.Worksheet sheet, Cursor cursor, int column, Workbook.Worksheet.Cell cell, Workbook.Worksheet.Row row) {
                            if (column == cursor.getColumnIndex("StudentName")) {
                                this.redStyle = sheet.getCellFormat();
                                this.redStyle.font = sheet.workbook.copyBaseFont();
                                this.redStyle.font.color = new Workbook.Color("C0392B");
                                this.nameStyle = sheet.getCellFormat();
                                this.nameStyle.font = sheet.workbook.copyBaseFont();
                                this.nameStyle.font.italic = true;
                                this.nameRightStyle = sheet.copyCellFormat(this.nameStyle);
                                this.nameRightStyle.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlignment.Right);
                                this.plainStyle = sheet.getCellFormat();
                                this.plainStyle.font = sheet.workbook.getDefaultFont();
                                this.plainStyle.alignment = new Workbook.Alignment();
                                this.plainStyle.alignment.wrapText = 1;
                                this.plainRightStyle = sheet.copyCellFormat(this.plainStyle);
                                this.plainRightStyle.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlignment.Right);
                                this.shadedStyle = sheet.getCellFormat();
                                this.shadedStyle.font = sheet.workbook.getDefaultFont();
                                this.shadedStyle.fill = sheet.getFont("d9e5fa");
                                this.shadedStyle.border = sheet.newBorder();
                                Workbook.Border border = this.shadedStyle.border;
                                Workbook.BorderSide.BorderStyle none = Workbook.BorderSide.BorderStyle.none;
                                border.left.style = none;
                                border.right.style = none;
                                border.top.style = none;
                                border.bottom.style = none;
                            } else if (column == cursor.getColumnIndex("Title")) {
                                // As in the list export, Title is merged with the Number cell to
                                // its left on the same row.
                                sheet.addMergedRange(cell.column - 1, row.rowIndex, cell.column, row.rowIndex);
                            }
                        }

                        @Override
                        public void beforeCell(Workbook.Worksheet sheet, Cursor cursor, int column, int cellIndex, Workbook.Worksheet.Row row) {
                        }
                    };
                    Border2 columns = new Border2(activity, cursor);
                    if (option == 1) {
                        columns.wideLayout = true;
                    }
                    // Only four columns are exported: date, number, title and speaker. Number and
                    // Title share talkHeader.
                    columns.addColumn("Year", activity.getString(2131755186), 1.5f);
                    String talkHeader = "   ".concat(activity.getString(2131755739));
                    columns.addColumn("Number", talkHeader, 0.7f);
                    columns.addColumn("Title", talkHeader, 5.7f);
                    columns.addColumn("StudentName", activity.getString(2131755551), 2.5f);
                    ExportHelper.exportCursor(callback, cursor, columns,
                            context.getString(2131755571),
                            cellRenderer, activity, title, subtitle,
                            MeetingNavigator.computeRankKey120000(date, option),
                            R.drawable.ic_calendar_clock,
                            null,
                            MeetingNavigator.getMeetingsTitle(context));
                } catch (Exception e) {
                    ErrorReporter.reportException(e, activity);
                } finally {
                    queries.closeHelper();
                }
            }
        };
    }

    /**
     * Writes a two-column sheet of label/value rows. Each record with _id 0 becomes a merged month
     * heading. Each other record gets a shaded date band, then chairman, song, talk and speaker
     * rows, then optional conductor, reader, prayer and notes rows. Exceptions are only logged, so
     * the caller goes on with whatever rows were written. The query helper is always closed.
     */
    public static void addScheduleSheet(Context context, Workbook workbook, CommonUtils.DateValue dateValue, int option, boolean showAll, String subtitle) {
        MeetingScheduleQueries queries = new MeetingScheduleQueries(context, true);
        try {
            queries.useFixedRequestCode();
            Cursor cursor = queries.queryAssignments(dateValue, option, showAll, true);
            String title = context.getString(2131755702);
            Workbook.Worksheet sheet = workbook.addNamedSheet(context.getString(2131755571));
            sheet.setTitle(title);
            // Option 1 gets the title only, with no subtitle.
            if (option != 1) {
                sheet.setSubtitle(subtitle);
            }
            // First column for labels, second for values; the widths are set in this order.
            sheet.addColumnWidth(24.0f);
            sheet.addColumnWidth(62.4f);
            Workbook.CellFormat monthStyle = sheet.getTitleFormat();
            Workbook.Font monthFont = sheet.workbook.copyBaseFont();
            monthStyle.font = monthFont;
            monthFont.bold = true;
            monthFont.size++;
            monthStyle.fill = sheet.getFont("#d9e5fa");
            Workbook.CellFormat labelStyle = sheet.getCellFormat();
            (labelStyle.font = sheet.workbook.copyBaseFont()).italic = true;
            labelStyle.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlignment.Right);
            Workbook.CellFormat talkLabelStyle = sheet.copyCellFormat(labelStyle);
            Workbook.Font talkLabelFont = sheet.workbook.copyBaseFont();
            talkLabelStyle.font = talkLabelFont;
            talkLabelFont.italic = true;
            talkLabelFont.bold = true;
            talkLabelStyle.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlignment.Right);
            Workbook.CellFormat dateStyle = sheet.getCellFormat();
            dateStyle.font = sheet.workbook.getDefaultFont();
            dateStyle.fill = sheet.getFont("#F1F1F1");
            Workbook.CellFormat valueStyle = sheet.getCellFormat();
            (valueStyle.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlignment.Left)).wrapText = 1;
            Workbook.CellFormat talkStyle = sheet.copyCellFormat(valueStyle);
            talkStyle.font = sheet.workbook.getDefaultFont();
            // Rows grow from index 4; the first heading or date row is placed at index 5.
            Workbook.Worksheet.Row row = sheet.addRowAt(4);
            if (cursor != null && cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex("_id");
                int yearColumn = cursor.getColumnIndex("Year");
                int monthColumn = cursor.getColumnIndex("Month");
                int dayColumn = cursor.getColumnIndex("Day");
                int chairmanColumn = cursor.getColumnIndex("ChairmanName");
                int songColumn = cursor.getColumnIndex("Song");
                int titleColumn = cursor.getColumnIndex("Title");
                int numberColumn = cursor.getColumnIndex("Number");
                int studentColumn = cursor.getColumnIndex("StudentName");
                int congregationColumn = cursor.getColumnIndex("Congregation");
                int readerColumn = cursor.getColumnIndex("ReaderName");
                int prayerNameColumn = cursor.getColumnIndex("PrayerName_C");
                int prayerColumn = cursor.getColumnIndex("Prayer");
                int notesColumn = cursor.getColumnIndex("Notes");
                MeetingNavigator.ProfileFlags flags = new MeetingNavigator.ProfileFlags(context);
                String watchtowerConductor = LocalCongregationPreference.getWatchtowerConductor(context);
                boolean showConductor;
                boolean showReader;
                boolean showPrayer;
                // Reader and prayer rows appear only when cbeEnabled is on. The conductor row also
                // needs a non-blank conductor name from the preference.
                if (flags.cbeEnabled) {
                    showConductor = !StringUtils.isBlank(watchtowerConductor);
                    showReader = true;
                    showPrayer = true;
                } else {
                    showConductor = false;
                    showReader = false;
                    showPrayer = false;
                }
                do {
                    CommonUtils.DateValue rowDate = new CommonUtils.DateValue(cursor, yearColumn, monthColumn, dayColumn);
                    if (cursor.getLong(idColumn) == 0) {
                        // Month header row
                        row = sheet.addRowAt(row.rowIndex + 1);
                        row.setHeight(6.0f);
                        row.addCell(0, rowDate.getLabel(context)).setStyle(monthStyle);
                        sheet.addMergedRange(0, row.rowIndex, 1, row.rowIndex);
                    } else {
                        Workbook.Worksheet.Row dateRow = sheet.addRowAt(row.rowIndex + 1);
                        dateRow.addCell(0, "   " + rowDate.getShortLabel(context)).setStyle(dateStyle);
                        dateRow.addEmptyCell(1).setStyle(dateStyle);
                        sheet.addMergedRange(0, dateRow.rowIndex, 1, dateRow.rowIndex);
                        Workbook.Worksheet.Row chairmanRow = sheet.addRowAt(dateRow.rowIndex + 1);
                        chairmanRow.addCell(0, StringUtils.getStringRes(context, 2131755599)).setStyle(labelStyle);
                        chairmanRow.addCell(1, cursor.getString(chairmanColumn)).setStyle(valueStyle);
                        Workbook.Worksheet.Row songRow = sheet.addRowAt(chairmanRow.rowIndex + 1);
                        songRow.addCell(0, StringUtils.getStringRes(context, 2131755770)).setStyle(labelStyle);
                        if (cursor.getInt(songColumn) != 0) {
                            songRow.addNumberCell(1, cursor.getInt(songColumn)).setStyle(valueStyle);
                        }
                        Workbook.Worksheet.Row talkRow = sheet.addRowAt(songRow.rowIndex + 1);
                        talkRow.addCell(0, StringUtils.getStringRes(context, 2131755739)).setStyle(talkLabelStyle);
                        String talk = cursor.getString(titleColumn);
                        // A non-zero number is appended in brackets, so title "T" with number 12
                        // becomes "T (12)".
                        if (cursor.getInt(numberColumn) != 0) {
                            talk = talk.concat(" (")
                                    .concat(String.valueOf(cursor.getInt(numberColumn))).concat(")");
                        }
                        talkRow.addCell(1, talk).setStyle(talkStyle);
                        String speaker = cursor.getString(studentColumn);
                        String congregation = cursor.getString(congregationColumn);
                        if (!StringUtils.isBlank(congregation)) {
                            speaker = speaker.concat(" (").concat(congregation).concat(")");
                        }
                        Workbook.Worksheet.Row lastRow = sheet.addRowAt(talkRow.rowIndex + 1);
                        lastRow.addCell(0, StringUtils.getStringRes(context, 2131755551)).setStyle(labelStyle);
                        lastRow.addCell(1, speaker).setStyle(valueStyle);
                        if (showConductor) {
                            lastRow = sheet.addRowAt(lastRow.rowIndex + 1);
                            // Only the first extra row after the speaker gets height 5. That is
                            // the conductor row, or the reader row when there is no conductor.
                            lastRow.setHeight(5.0f);
                            lastRow.addCell(0, StringUtils.getStringRes(context, 2131755569)).setStyle(labelStyle);
                            lastRow.addCell(1, watchtowerConductor).setStyle(valueStyle);
                        }
                        if (showReader) {
                            lastRow = sheet.addRowAt(lastRow.rowIndex + 1);
                            if (!showConductor) {
                                lastRow.setHeight(5.0f);
                            }
                            lastRow.addCell(0, StringUtils.getStringRes(context, 2131755493)).setStyle(labelStyle);
                            lastRow.addCell(1, cursor.getString(readerColumn)).setStyle(valueStyle);
                        }
                        if (showPrayer) {
                            lastRow = sheet.addRowAt(lastRow.rowIndex + 1);
                            lastRow.addCell(0, StringUtils.getStringRes(context, 2131755478)).setStyle(labelStyle);
                            Workbook.Worksheet.Cell prayerCell;
                            // Prayer equal to 1 puts the speaker's own name on the prayer row;
                            // otherwise PrayerName_C is used.
                            if (cursor.getInt(prayerColumn) == 1) {
                                prayerCell = lastRow.addCell(1, cursor.getString(studentColumn));
                            } else {
                                prayerCell = lastRow.addCell(1, cursor.getString(prayerNameColumn));
                            }
                            prayerCell.setStyle(valueStyle);
                        }
                        if (!StringUtils.isBlank(cursor.getString(notesColumn))) {
                            lastRow = sheet.addRowAt(lastRow.rowIndex + 1);
                            lastRow.addCell(1, cursor.getString(notesColumn));
                        }
                        // Adds an empty row after each record, so records are separated by one
                        // blank row. A month heading gets no such gap, and its first date band
                        // follows right under it.
                        row = sheet.addRowAt(lastRow.rowIndex + 1);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            ErrorReporter.logException(e, context);
        } finally {
            queries.closeHelper();
        }
    }

    private boolean isLocalCongregationEnabled() {
        // Builds ProfileFlags on each call, so a change to the profile shows up the next time the
        // adapter is built.
        return new MeetingNavigator.ProfileFlags(this.context).cbeEnabled;
    }

    private boolean isMonthOption() {
        DrawerAdapter.DrawerItem shareOption = this.settings;
        // A null settings, as in invitation mode, never counts as the month option.
        return shareOption != null && shareOption.getId() == -10;
    }

    private boolean isCongregationOption() {
        DrawerAdapter.DrawerItem shareOption = this.settings;
        return shareOption != null && shareOption.getId() == -11;
    }

    /**
     * The congregation option exports the list, the month option with cbeEnabled exports the
     * monthly table, and anything else exports the full schedule workbook. The work runs on a new
     * thread with the activity taken from getActivity() now.
     */
    public void startExport(ExportHelper.ExportCallback callback) {
        Thread thread;
        if (this.isCongregationOption()) {
            thread = new Thread(this.createListExportRunnable(callback, this.getActivity()));
        } else {
            if (this.isMonthOption() && this.isLocalCongregationEnabled()) {
                thread = new Thread(this.createMonthlyExportRunnable(callback, this.getActivity()));
            } else {
                thread = new Thread(this.createScheduleExportRunnable(callback, this.getActivity()));
            }
        }
        thread.start();
    }

    public void startImport(ExportHelper.ExportCallback callback) {
        // Takes the activity at call time and runs the import on a new thread.
        new Thread(this.createImportRunnable(callback, this.getActivity())).start();
    }

    public void reload() {
        // Restarts the loader with fresh args and keeps the current adapter and its binder.
        this.restartLoader(false, this.getLoaderArgs());
    }

    public void selectOption(int newOption, CommonUtils.DateValue dateValue) {
        // The option counts as changed when the number differs or when equalsDate says the dates
        // differ.
        this.applyOption(newOption, dateValue, this.option != newOption || !this.date.equalsDate(dateValue));
    }

    /**
     * Does nothing when changed is false. Otherwise it stores the new option and date and restarts
     * the loader. The adapter is rebuilt only when moving into or out of the visit view, or when
     * the old option was -1. For example, 0 to -10 rebuilds, while 3 to 5 only reloads.
     */
    public void applyOption(int optionParam, CommonUtils.DateValue dateValue, boolean changed) {
        if (changed) {
            boolean rebuild;
            // The layout changes when switching to or from the visit view
            if ((this.option == -10) != (optionParam == -10)) {
                rebuild = true;
            } else {
                rebuild = this.option == -1;
            }
            this.setOptionAndDate(optionParam, dateValue);
            // The old adapter is removed before the loader restarts, and the new one is set after
            // the restart is requested.
            if (rebuild) {
                this.clearAdapter();
            }
            this.restartLoader(false, false, this.getLoaderArgs());
            if (rebuild) {
                this.setAdapter(this.buildAdapter());
            }
        }
    }

    public void refreshAll() {
        // Clears and rebuilds the adapter around a reload, for changes that affect both the data
        // and the layout.
        this.clearAdapter();
        this.reload();
        this.setAdapter(this.buildAdapter());
    }

    public void refreshAdapter() {
        // Rebuilds layout and binder without reloading, for example after settings or profile
        // flags change.
        this.clearAdapter();
        this.setAdapter(this.buildAdapter());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The bundle given to the loader must carry the keys read by the AssignmentCursorLoader
        // constructor.
        return new SpeakerAssignmentFragment.AssignmentCursorLoader(this.context, bundle);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Turns off the base class loadOnCreate flag; loading instead starts from setupList.
        this.loadOnCreate = false;
    }

    @Override
    public void restoreState(Bundle bundle) {
        // Reads the same keys that saveState writes. In invitation mode, settings is left as it
        // was.
        this.date = new CommonUtils.DateValue(bundle);
        this.option = bundle.getInt("Option");
        this.showAll = bundle.getBoolean(MeetingNavigator.sortAscKey);
        this.invitationMode = bundle.getBoolean(forInvitationKey);
        if (!this.invitationMode) {
            this.settings = new DrawerAdapter.DrawerItem(bundle);
        }
    }

    @Override
    public void setupList() {
        // The adapter is set before the loader starts, so the cursor has an adapter to bind to.
        this.setAdapter(this.buildAdapter());
        this.initLoader(this.getLoaderArgs());
    }

    /**
     * Sets the full display mode before setupList; option and date go through setOptionAndDate.
     */
    public void configure(DrawerAdapter.DrawerItem settings, int option, CommonUtils.DateValue dateValue, boolean showAll) {
        this.settings = settings;
        this.setOptionAndDate(option, dateValue);
        this.showAll = showAll;
    }

    /**
     * Invitation mode starts from today with showAll on and a filter on publictalks_assignments
     * turned on. settings is left unset.
     */
    public void setupForInvitation() {
        this.invitationMode = true;
        this.date = CommonUtils.today();
        this.showAll = true;
        this.filterKey = MeetingScheduleQueries.buildFilter("publictalks_assignments", "", true);
        this.filterEnabled = true;
    }

    @Override
    public void saveState(Bundle bundle) {
        // The keys written here must match restoreState and the loader constructor. settings is
        // written only outside invitation mode.
        this.date.saveToBundle(bundle);
        bundle.putInt("Option", this.option);
        bundle.putBoolean(MeetingNavigator.sortAscKey, this.showAll);
        bundle.putBoolean(forInvitationKey, this.invitationMode);
        if (!this.invitationMode) {
            this.settings.saveToBundle(bundle);
        }
    }

    public void setSettings(DrawerAdapter.DrawerItem settings) {
        this.settings = settings;
    }

    public void setOptionAndDate(int optionParam, CommonUtils.DateValue dateValue) {
        this.option = optionParam;
        // Stores dateValue.copy() rather than the caller's object.
        this.date = dateValue.copy();
    }

    /**
     * Static nested loader, so it keeps no reference to the fragment. Every input is read from the
     * args bundle when it is constructed.
     */
    public static final class AssignmentCursorLoader extends CursorLoader {
        private Context context;
        private CommonUtils.DateValue date;
        private int option;
        private String sortKey;
        private boolean showAll;
        private DrawerAdapter.DrawerItem settings;
        private boolean forInvitation;

        public AssignmentCursorLoader(Context context, Bundle args) {
            super(context);
            this.context = context;
            this.date = new CommonUtils.DateValue(args);
            this.option = args.getInt("Option");
            this.sortKey = args.getString(BaseListFragment.sortKeyName);
            this.showAll = args.getBoolean(MeetingNavigator.sortAscKey);
            // A DrawerItem is built from the args even in invitation mode, but its id is used only
            // when forInvitation is false.
            this.settings = new DrawerAdapter.DrawerItem(args);
            this.forInvitation = args.getBoolean(forInvitationKey);
        }

        @Override
        public Cursor loadInBackground() {
            MeetingScheduleQueries queries = new MeetingScheduleQueries(this.context, true);
            Cursor assignmentsCursor;
            try {
                queries.useFixedRequestCode();
                if (this.forInvitation) {
                    assignmentsCursor = queries.queryScheduleAssignments(this.date, this.option, this.showAll);
                } else {
                    if (this.settings.getId() == -11) {
                        assignmentsCursor = queries.getPublicTalkAssignments(this.date, this.option, this.showAll, false);
                    } else {
                        assignmentsCursor = queries.queryAssignments(this.date, this.option, this.showAll, true);
                    }
                }
                if (assignmentsCursor != null) {
                    // Fills the cursor window while the database is still open
                    assignmentsCursor.getCount();
                }
                return assignmentsCursor;
            } finally {
                queries.closeHelper();
            }
        }
    }

}
