/*
 * Presents a list of arrangement groups as a read-only Cursor with 26 columns: id, three date
 * parts, five slots for each of four per-entry columns, and two group counts. Each getter reads
 * the group at the inherited position and maps the column index either to a group field or to the
 * entry in slot (index minus block start) through getAssignmentAt. Slot columns whose entry is
 * missing report null in isNull and getString, and 0 in getInt and getLong. getType gives a fixed
 * type per column and does not consult isNull.
 */
package com.service.meetingschedule;

import android.database.CharArrayBuffer;

import app.cursor.BaseCursorWrapper;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AssignmentCursor extends BaseCursorWrapper {
  /**
   * The rows in order; row i is assignments.get(i), and it is read by every getter at the current
   * position.
   */
  private List<MeetingScheduleQueries.ArrangementGroup> assignments;

  public AssignmentCursor(final List<MeetingScheduleQueries.ArrangementGroup> assignments) {
    super(assignments);
    this.assignments = assignments;
    // List order fixes the indices that the getters switch on: 0 to 3 are fixed, 4 to 8, 9 to 13,
    // 14 to 18 and 19 to 23 are the five-slot blocks, and 24 and 25 close the list. Inserting a
    // name here shifts every index below it.
    this.columnNames = new ArrayList<String>();
    columnNames.add("_id");
    columnNames.add(MeetingScheduleQueries.yearWeek);
    columnNames.add(MeetingScheduleQueries.monthWeek);
    columnNames.add(MeetingScheduleQueries.dayWeek);
    columnNames.add("Assignment1Type");
    columnNames.add("Assignment2Type");
    columnNames.add("Assignment3Type");
    columnNames.add("Assignment4Type");
    columnNames.add("Assignment5Type");
    columnNames.add("Assignment1Names");
    columnNames.add("Assignment2Names");
    columnNames.add("Assignment3Names");
    columnNames.add("Assignment4Names");
    columnNames.add("Assignment5Names");
    columnNames.add("Assignment1Favorite");
    columnNames.add("Assignment2Favorite");
    columnNames.add("Assignment3Favorite");
    columnNames.add("Assignment4Favorite");
    columnNames.add("Assignment5Favorite");
    columnNames.add("Assignment1Other");
    columnNames.add("Assignment2Other");
    columnNames.add("Assignment3Other");
    columnNames.add("Assignment4Other");
    columnNames.add("Assignment5Other");
    columnNames.add("Hall");
    columnNames.add("WeekType");
  }

  /**
   * code is the zero-based slot, so column 6 asks for slot 2 and yields null when that group has
   * only two entries; rowPosition is not range-checked.
   */
  private MeetingScheduleQueries.ArrangementGroup.AssignmentEntry getAssignmentAt(final int rowPosition, final int code) {
    if (code < assignments.get(rowPosition).entries.size())
      return assignments.get(rowPosition).entries.get(code);
    return null;
  }

  @Override
  public void copyStringToBuffer(final int columnIndex, final CharArrayBuffer buffer) {

  }
  @Override
  public byte[] getBlob(final int arg0) {
    return new byte[0];
  }
  /**
   * getDouble and getFloat call isNull for its check only, ignore the result and always return 0.
   */
  @Override
  public double getDouble(final int columnIndex) {
    isNull(columnIndex); // Check Browsable
    return 0;
  }
  @Override
  public float getFloat(final int columnIndex) {
    isNull(columnIndex); // Check Browsable
    return 0;
  }
  @Override
  public int getInt(final int columnIndex) {
    // Fixed columns read group fields directly; column 24 returns count and column 25 returns
    // countB.
    switch (columnIndex) {
    case 0:
      return (int) assignments.get(position).id;
    case 1:
      return assignments.get(position).date.year;
    case 2:
      return assignments.get(position).date.month;
    case 3:
      return assignments.get(position).date.day;
    case 24:
      return assignments.get(position).count;
    case 25:
      return assignments.get(position).countB;
    }
    // Columns 4 to 8 give the entry code, and an empty slot falls through to 0; the string-only
    // columns 9 to 13 and 19 to 23 also end at 0.
    if ((columnIndex >= 4) && (columnIndex <= 8)) {
      final MeetingScheduleQueries.ArrangementGroup.AssignmentEntry assignment = getAssignmentAt(position, columnIndex - 4);
      if (assignment != null)
        return assignment.code;
    } else if ((columnIndex >= 14) && (columnIndex <= 18)) {
      final MeetingScheduleQueries.ArrangementGroup.AssignmentEntry assignment = getAssignmentAt(position, columnIndex - 14);
      if (assignment != null)
        return assignment.duration;
      else
        return 0;
    }
    return 0;
  }
  @Override
  public long getLong(final int columnIndex) {
    // Returns the same mapping as getInt, but the id is returned as a long without the int cast.
    switch (columnIndex) {
    case 0:
      return assignments.get(position).id;
    case 1:
      return assignments.get(position).date.year;
    case 2:
      return assignments.get(position).date.month;
    case 3:
      return assignments.get(position).date.day;
    case 24:
      return assignments.get(position).count;
    case 25:
      return assignments.get(position).countB;
    }
    if ((columnIndex >= 4) && (columnIndex <= 8)) {
      final MeetingScheduleQueries.ArrangementGroup.AssignmentEntry assignment = getAssignmentAt(position, columnIndex - 4);
      if (assignment != null)
        return assignment.code;
    } else if ((columnIndex >= 14) && (columnIndex <= 18)) {
      final MeetingScheduleQueries.ArrangementGroup.AssignmentEntry assignment = getAssignmentAt(position, columnIndex - 14);
      if (assignment != null)
        return assignment.duration;
      else
        return 0;
    }
    return 0;
  }
  @Override
  public short getShort(final int columnIndex) {
    // Returns 0 for every column.
    return 0;
  }
  @Override
  public String getString(final int columnIndex) {
    // Empty slot columns return null before any mapping is done.
    if (isNull(columnIndex)) // Check Browsable
      return null;
    if (columnIndex == 0) {
      return String.valueOf(assignments.get(position).id);
    } else if (columnIndex == 1) {
      return String.valueOf(assignments.get(position).date.year);
    } else if (columnIndex == 2) {
      return String.valueOf(assignments.get(position).date.month);
    } else if (columnIndex == 3) {
      return String.valueOf(assignments.get(position).date.day);
    } else if ((columnIndex >= 4) && (columnIndex <= 8)) {
      final MeetingScheduleQueries.ArrangementGroup.AssignmentEntry assignment = getAssignmentAt(position, columnIndex - 4);
      if (assignment != null)
        return String.valueOf(assignment.code);
    } else if ((columnIndex >= 9) && (columnIndex <= 13)) {
      final MeetingScheduleQueries.ArrangementGroup.AssignmentEntry assignment = getAssignmentAt(position, columnIndex - 9);
      // Builds the names cell by joining the entry's name and assistant name with " + " through
      // StringUtils.joinWith.
      if (assignment != null)
        return StringUtils.joinWith(assignment.name, " + ", assignment.assistantName);
    } else if ((columnIndex >= 14) && (columnIndex <= 18)) {
      final MeetingScheduleQueries.ArrangementGroup.AssignmentEntry assignment = getAssignmentAt(position, columnIndex - 14);
      if (assignment != null)
        return String.valueOf(assignment.duration);
    } else if ((columnIndex >= 19) && (columnIndex <= 23)) {
      final MeetingScheduleQueries.ArrangementGroup.AssignmentEntry assignment = getAssignmentAt(position, columnIndex - 19);
      if (assignment != null)
        return assignment.title;
    } else if (columnIndex == 24) {
      return String.valueOf(assignments.get(position).count);
    } else if (columnIndex == 25) {
      return String.valueOf(assignments.get(position).countB);
    }
    // Reached by indices outside 0 to 25, and by a slot that isNull already reported.
    return null;
  }
  @Override
  public int getType(final int columnIndex) {
    switch (columnIndex) {
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 24:
    case 25:
      return FIELD_TYPE_INTEGER;
    case 9:
    case 10:
    case 11:
    case 12:
    case 13:
    case 19:
    case 20:
    case 21:
    case 22:
    case 23:
      return FIELD_TYPE_STRING;
    }
    return FIELD_TYPE_NULL;
  }
  @Override
  public boolean isNull(final int columnIndex) {
    // Only the four five-slot blocks can be null; columns 0 to 3, 24 and 25 never are.
    if ((columnIndex >= 4) && (columnIndex <= 8)) {
      if (getAssignmentAt(position, columnIndex - 4) == null)
        return true;
    } else if ((columnIndex >= 9) && (columnIndex <= 13)) {
      if (getAssignmentAt(position, columnIndex - 9) == null)
        return true;
    } else if ((columnIndex >= 14) && (columnIndex <= 18)) {
      if (getAssignmentAt(position, columnIndex - 14) == null)
        return true;
    } else if ((columnIndex >= 19) && (columnIndex <= 23)) {
      if (getAssignmentAt(position, columnIndex - 19) == null)
        return true;
    }
    return false;
  }

}
