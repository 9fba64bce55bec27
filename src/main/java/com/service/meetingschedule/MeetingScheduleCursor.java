/*
 * Presents a list of MeetingScheduleQueries.WeekRecord objects as a database cursor with 133 fixed
 * columns, one row per record, computing each cell on demand from the record at the inherited
 * position. The constructor fixes the column order in columnNames, and getInt, getLong, getString,
 * getType and isNull each switch on that same index, so a column number must mean the same record
 * field in all five. Person slots are MeetingScheduleQueries.Assignment values read through small
 * helpers that turn a missing slot into an id and favorite of 0 and a name of null. getString asks
 * isNull first, so a null cell reads as null text even where getInt or getLong still return a
 * number.
 */
package com.service.meetingschedule;

import android.database.CharArrayBuffer;

import app.cursor.BaseCursorWrapper;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Every getter reads records.get(position) again on each call instead of caching, so a change made
 * to a record object shows on the next read. A position outside the list makes List.get throw
 * IndexOutOfBoundsException for any column whose case touches the record, while cases that return
 * a constant do not.
 */
public class MeetingScheduleCursor extends BaseCursorWrapper {
	
	/**
	 * The very list passed to the constructor, not a copy, so adding, removing or reordering its
	 * elements from outside changes which record a given position reads.
	 */
	private List<MeetingScheduleQueries.WeekRecord> records;

	/**
	 * Row i is rawRecords.get(i). The constructor fills columnNames, which is inherited from the base
	 * class.
	 */
	public MeetingScheduleCursor(List<MeetingScheduleQueries.WeekRecord> rawRecords) {
        // The list also goes to the base class constructor; the position field that every getter
        // indexes with is inherited from that base class.
        super(rawRecords);
        records = rawRecords;
        // The order of the add calls is the column index used by every switch below: _id is 0, the
        // record date Year, Month and Day are 1 to 3, the week fields 4 to 6, WeekType 7 and
        // idSpecialEvent 8. Inserting or moving a name here shifts every later index, so the cases
        // in getInt, getLong, getString, getType and isNull would all have to be renumbered to
        // match.
        columnNames = new ArrayList<String>();
        columnNames.add("_id");
        columnNames.add("Year");
        columnNames.add("Month");
        columnNames.add("Day");
        // Columns 4 to 6 take their names from MeetingScheduleQueries and read the week fields, while 1 to
        // 3 read the record's own date.
        columnNames.add(MeetingScheduleQueries.yearWeek);
        columnNames.add(MeetingScheduleQueries.monthWeek);
        columnNames.add(MeetingScheduleQueries.dayWeek);
        columnNames.add("WeekType");
        columnNames.add("idSpecialEvent");
        // Twelve groups of three follow, indexes 9 to 44, one per role: id, name and favorite.
        // getInt and getLong read the id and favorite from the role's Assignment, only getString
        // gives the name, and isNull answers the same for all three columns of a group.
        columnNames.add("idChairmanLAMM");
        columnNames.add("ChairmanLAMMName");
        columnNames.add("ChairmanLAMMFavorite");
        columnNames.add("idPrayerO");
        columnNames.add("PrayerName_O");
        columnNames.add("PrayerFavorite_O");
        columnNames.add("idTreasures");
        columnNames.add("TreasuresName");
        columnNames.add("TreasuresFavorite");
        columnNames.add("idGems");
        columnNames.add("GemsName");
        columnNames.add("GemsFavorite");
        columnNames.add("idCounselor1");
        columnNames.add("Counselor1Name");
        columnNames.add("Counselor1Favorite");
        columnNames.add("idCounselor2");
        columnNames.add("Counselor2Name");
        columnNames.add("Counselor2Favorite");
        columnNames.add("idLiving1");
        columnNames.add("Living1Name");
        columnNames.add("Living1Favorite");
        columnNames.add("idLiving2");
        columnNames.add("Living2Name");
        columnNames.add("Living2Favorite");
        columnNames.add("idLiving3");
        columnNames.add("Living3Name");
        columnNames.add("Living3Favorite");
        columnNames.add("idCongregationBS");
        columnNames.add("CongregationBSName");
        columnNames.add("CongregationBSFavorite");
        columnNames.add("idReaderBS");
        columnNames.add("ReaderBSName");
        columnNames.add("ReaderBSFavorite");
        columnNames.add("idPrayerC");
        columnNames.add("PrayerName_C");
        columnNames.add("PrayerFavorite_C");
        // halls 45 and livings 46 are plain numbers that isNull never reports as null, while the
        // eight time columns 47 to 54 and the three songs 55 to 57 count a stored 0 as null.
        columnNames.add("halls");
        columnNames.add("livings");
        columnNames.add("living1Time");
        columnNames.add("living2Time");
        columnNames.add("living3Time");
        columnNames.add("ReaderTime");
        columnNames.add("Ministry1Time");
        columnNames.add("Ministry2Time");
        columnNames.add("Ministry3Time");
        columnNames.add("Ministry4Time");
        columnNames.add("SongS");
        columnNames.add("SongM");
        columnNames.add("SongE");
        // The five titles 58 to 62 and Notes 63 are text only: getString returns the stored
        // string, and getInt and getLong return 0 for them.
        columnNames.add("titleBibleReading");
        columnNames.add("titleTreasures");
        columnNames.add("titleLiving1");
        columnNames.add("titleLiving2");
        columnNames.add("titleLiving3");
        columnNames.add("Notes");

        // Student0 fills 64 to 86: a reader triple of id, name and favorite, then four ministry
        // groups of five, id, name, favorite, assignment and assistant. The assignment and
        // assistant cells are read from the same ministry field as the other three, through the
        // Participant helpers.
        columnNames.add("Student0ReaderId");
        columnNames.add("Student0ReaderName");
        columnNames.add("Student0ReaderFavorite");
        columnNames.add("Student0Ministry1Id");
        columnNames.add("Student0Ministry1Name");
        columnNames.add("Student0Ministry1Favorite");
        columnNames.add("Student0Ministry1Assignment");
        columnNames.add("Student0Ministry1Assistant");
        columnNames.add("Student0Ministry2Id");
        columnNames.add("Student0Ministry2Name");
        columnNames.add("Student0Ministry2Favorite");
        columnNames.add("Student0Ministry2Assignment");
        columnNames.add("Student0Ministry2Assistant");
        columnNames.add("Student0Ministry3Id");
        columnNames.add("Student0Ministry3Name");
        columnNames.add("Student0Ministry3Favorite");
        columnNames.add("Student0Ministry3Assignment");
        columnNames.add("Student0Ministry3Assistant");
        columnNames.add("Student0Ministry4Id");
        columnNames.add("Student0Ministry4Name");
        columnNames.add("Student0Ministry4Favorite");
        columnNames.add("Student0Ministry4Assignment");
        columnNames.add("Student0Ministry4Assistant");

        // Student1 repeats the Student0 layout 23 places later, at 87 to 109, so for example
        // Student1Ministry2Id is 72 + 23 = 95.
        columnNames.add("Student1ReaderId");
        columnNames.add("Student1ReaderName");
        columnNames.add("Student1ReaderFavorite");
        columnNames.add("Student1Ministry1Id");
        columnNames.add("Student1Ministry1Name");
        columnNames.add("Student1Ministry1Favorite");
        columnNames.add("Student1Ministry1Assignment");
        columnNames.add("Student1Ministry1Assistant");
        columnNames.add("Student1Ministry2Id");
        columnNames.add("Student1Ministry2Name");
        columnNames.add("Student1Ministry2Favorite");
        columnNames.add("Student1Ministry2Assignment");
        columnNames.add("Student1Ministry2Assistant");
        columnNames.add("Student1Ministry3Id");
        columnNames.add("Student1Ministry3Name");
        columnNames.add("Student1Ministry3Favorite");
        columnNames.add("Student1Ministry3Assignment");
        columnNames.add("Student1Ministry3Assistant");
        columnNames.add("Student1Ministry4Id");
        columnNames.add("Student1Ministry4Name");
        columnNames.add("Student1Ministry4Favorite");
        columnNames.add("Student1Ministry4Assignment");
        columnNames.add("Student1Ministry4Assistant");

        // Student2 repeats it again at 110 to 132; 132 is the last index and the highest case in
        // every switch, so any larger index reaches the default return of each getter.
        columnNames.add("Student2ReaderId");
        columnNames.add("Student2ReaderName");
        columnNames.add("Student2ReaderFavorite");
        columnNames.add("Student2Ministry1Id");
        columnNames.add("Student2Ministry1Name");
        columnNames.add("Student2Ministry1Favorite");
        columnNames.add("Student2Ministry1Assignment");
        columnNames.add("Student2Ministry1Assistant");
        columnNames.add("Student2Ministry2Id");
        columnNames.add("Student2Ministry2Name");
        columnNames.add("Student2Ministry2Favorite");
        columnNames.add("Student2Ministry2Assignment");
        columnNames.add("Student2Ministry2Assistant");
        columnNames.add("Student2Ministry3Id");
        columnNames.add("Student2Ministry3Name");
        columnNames.add("Student2Ministry3Favorite");
        columnNames.add("Student2Ministry3Assignment");
        columnNames.add("Student2Ministry3Assistant");
        columnNames.add("Student2Ministry4Id");
        columnNames.add("Student2Ministry4Name");
        columnNames.add("Student2Ministry4Favorite");
        columnNames.add("Student2Ministry4Assignment");
        columnNames.add("Student2Ministry4Assistant");
	}

	/**
	 * Favorite cell value: the assignment's count, or 0 when the slot is null. An unset but
	 * non-null assignment still gives its stored count, since only null is tested here.
	 */
	private static int favoriteOf(MeetingScheduleQueries.Assignment ms) {
		return ms != null ? ms.count : 0;
	}

	/**
	 * Narrows idOf to int for getInt with a plain cast, which keeps only the low 32 bits: an id of
	 * 4294967297, which is 2 to the 32nd plus 1, comes out as 1. getLong uses idOf directly and
	 * keeps the full value.
	 */
	private static int intIdOf(MeetingScheduleQueries.Assignment ms) {
		return (int)idOf(ms);
	}

	/**
	 * Id cell value: the assignment's id, or 0 for a null slot, so a caller cannot tell a null
	 * slot from an id of 0 without asking isNull.
	 */
	private static long idOf(MeetingScheduleQueries.Assignment ms) {
		return ms != null ? ms.id : 0;
	}

	/**
	 * Name cell value for getString: the assignment's label, or null for a null slot; a non-null
	 * slot can still hand back a null label.
	 */
	private static String nameOf(MeetingScheduleQueries.Assignment ms) {
		return ms != null ? ms.label : null;
	}

	/**
	 * Null test shared by every id, name and favorite group: a slot counts as null when it is
	 * missing or when its own isUnset says so, so an assignment object can exist and still make
	 * all three of its cells null.
	 */
	private static boolean isAssignmentNull(MeetingScheduleQueries.Assignment ms) {
		return ms == null || ms.isUnset();
	}

	/**
	 * Null test for the assistant cells: null when the participant is missing or hasName reports
	 * no name. It does not look at note, which is the value getString returns for these cells.
	 */
	private static boolean isParticipantNull(MeetingScheduleQueries.Participant p) {
		return p == null || !p.hasName();
	}

	/**
	 * Assignment cell text for getString: the participant's display string, or null for a missing
	 * one. The ministry fields passed here are also passed to the Assignment helpers, so their
	 * declared type has to fit both parameter types.
	 */
	private static String participantNameOf(MeetingScheduleQueries.Participant p) {
		return p == null ? null : p.display;
	}

	/**
	 * Assistant cell text for getString: the participant's note, or null for a missing
	 * participant.
	 */
	private static String participantAssistantOf(MeetingScheduleQueries.Participant p) {
		return p == null ? null : p.note;
	}

	@Override
	public void copyStringToBuffer(int arg0, CharArrayBuffer arg1) {
	}

	@Override
	public byte[] getBlob(int arg0) {
		return new byte[0];
	}

	@Override
	public double getDouble(int arg0) {
		return 0;
	}

	@Override
	public float getFloat(int arg0) {
		return 0;
	}

	/**
	 * Integer read of the current row. Ids are cut to 32 bits through intIdOf or a cast; the name,
	 * title, note, assignment and assistant columns hold text and return 0, as does any index
	 * outside 0 to 132. Only the three date columns call isNull, so a null slot gives 0 here
	 * rather than an error.
	 */
	@Override
	public int getInt(int column) {
		switch (column) {
			// The record id is narrowed by the same cast as intIdOf, keeping its low 32 bits;
			// getLong returns it whole.
			case 0: return (int) records.get(position).id;
			// without a stored date, the year, month and day columns fall back to the week's year, month and day
			case 1: return isNull(column) ? records.get(position).week.year : records.get(position).date.year;
			case 2: return isNull(column) ? records.get(position).week.month : records.get(position).date.month;
			case 3: return isNull(column) ? records.get(position).week.day : records.get(position).date.day;
			// Columns 4 to 6 read week with no null test, so a record whose week is null throws
			// NullPointerException here, and in columns 1 to 3 too when date is also null.
			case 4: return records.get(position).week.year;
			case 5: return records.get(position).week.month;
			case 6: return records.get(position).week.day;
			case 7: return records.get(position).weekType;
			// specialEventId is narrowed to int by this cast in the same way as ids; getLong
			// returns it without the cast.
			case 8:
				return (int) records.get(position).specialEventId;

			// For each role triple the id is narrowed by intIdOf and the favorite read by
			// favoriteOf, both 0 for a null slot; the middle name column returns 0 because the
			// name is text. Example: a chairman with id 12 and count 3 reads 12, 0 and 3 from
			// columns 9, 10 and 11.
			case 9:
				return intIdOf(records.get(position).chairman);
			case 10:
				return 0;
			case 11:
				return favoriteOf(records.get(position).chairman);

			case 12:
				return intIdOf(records.get(position).openingPrayer);
			case 13:
				return 0;
			case 14:
				return favoriteOf(records.get(position).openingPrayer);

			case 15:
				return intIdOf(records.get(position).treasures);
			case 16:
				return 0;
			case 17:
				return favoriteOf(records.get(position).treasures);

			case 18:
				return intIdOf(records.get(position).gems);
			case 19:
				return 0;
			case 20:
				return favoriteOf(records.get(position).gems);

			case 21:
				return intIdOf(records.get(position).counselor1);
			case 22:
				return 0;
			case 23:
				return favoriteOf(records.get(position).counselor1);

			case 24:
				return intIdOf(records.get(position).counselor2);
			case 25:
				return 0;
			case 26:
				return favoriteOf(records.get(position).counselor2);

			case 27:
				return intIdOf(records.get(position).living1);
			case 28:
				return 0;
			case 29:
				return favoriteOf(records.get(position).living1);

			case 30:
				return intIdOf(records.get(position).living2);
			case 31:
				return 0;
			case 32:
				return favoriteOf(records.get(position).living2);

			case 33:
				return intIdOf(records.get(position).living3);
			case 34:
				return 0;
			case 35:
				return favoriteOf(records.get(position).living3);

			// The braces on these cases only add a block scope; the id, name and favorite pattern
			// continues unchanged for the Bible study, reader and closing prayer roles.
			case 36: {
				return intIdOf(records.get(position).congregationBibleStudy);
			}
			case 37: {
				return 0;
			}
			case 38: {
				return favoriteOf(records.get(position).congregationBibleStudy);
			}
			case 39: {
				return intIdOf(records.get(position).bibleStudyReader);
			}
			case 40: {
				return 0;
			}
			case 41: {
				return favoriteOf(records.get(position).bibleStudyReader);
			}
			case 42: {
				return intIdOf(records.get(position).closingPrayer);
			}
			case 43: {
				return 0;
			}
			case 44: {
				return favoriteOf(records.get(position).closingPrayer);
			}

			// halls and livings come straight from the record, and isNull never flags them.
			case 45: {
				return records.get(position).halls;
			}
			case 46: {
				return records.get(position).livings;
			}
			// Time columns return the stored number even when it is 0, which isNull treats as
			// null; a caller that must tell a missing time from a value has to check isNull first.
			case 47: {
				return records.get(position).living1Time;
			}
			case 48: {
				return records.get(position).living2Time;
			}
			case 49: {
				return records.get(position).living3Time;
			}
			case 50: {
				return records.get(position).readerTime;
			}
			case 51: {
				return records.get(position).ministry1Time;
			}
			case 52: {
				return records.get(position).ministry2Time;
			}
			case 53: {
				return records.get(position).ministry3Time;
			}
			case 54: {
				return records.get(position).ministry4Time;
			}
			// Song numbers follow the same rule: 0 comes back as 0 here but is counted as null by
			// isNull.
			case 55: {
				return records.get(position).songStart;
			}
			case 56: {
				return records.get(position).songMiddle;
			}
			case 57: {
				return records.get(position).songEnd;
			}
			// Columns 58 to 63 hold text, so the integer read is always 0; only getString gives
			// their content.
			case 58: {
				return 0;
			}
			case 59: {
				return 0;
			}
			case 60: {
				return 0;
			}
			case 61: {
				return 0;
			}
			case 62: {
				return 0;
			}
			case 63: {
				return 0;
			}

			// Student blocks read the id through intIdOf and the favorite through favoriteOf, as
			// the role triples do; the name column returns 0 because it is text.
			case 64://idStudent0ReaderColumnIndex
				return intIdOf(records.get(position).student0Reader);
			case 65://idStudent0ReaderNameColumnIndex
				return 0;
			case 66://idStudent0ReaderFavoriteColumnIndex
				return favoriteOf(records.get(position).student0Reader);
			case 67://idStudent0Ministry1ColumnIndex
				return intIdOf(records.get(position).student0Ministry1);
			case 68://idStudent0Ministry1NameColumnIndex
				return 0;
			case 69://idStudent0Ministry1FavoriteColumnIndex
				return favoriteOf(records.get(position).student0Ministry1);
			// The assignment and assistant cells of each ministry group hold participant text, so
			// the integer read is 0; the same holds in every ministry group up to 132.
			case 70://idStudent0Ministry1AssignmentColumnIndex
				return 0;
			case 71://idStudent0Ministry1AssistantColumnIndex
				return 0;
			case 72://idStudent0Ministry2ColumnIndex
				return intIdOf(records.get(position).student0Ministry2);
			case 73://idStudent0Ministry2NameColumnIndex
				return 0;
			case 74://idStudent0Ministry2FavoriteColumnIndex
				return favoriteOf(records.get(position).student0Ministry2);
			case 75://idStudent0Ministry2AssignmentColumnIndex
				return 0;
			case 76://idStudent0Ministry2AssistantColumnIndex
				return 0;
			case 77://idStudent0Ministry3ColumnIndex
				return intIdOf(records.get(position).student0Ministry3);
			case 78://idStudent0Ministry3NameColumnIndex
				return 0;
			case 79://idStudent0Ministry3FavoriteColumnIndex
				return favoriteOf(records.get(position).student0Ministry3);
			case 80://idStudent0Ministry3AssignmentColumnIndex
				return 0;
			case 81://idStudent0Ministry3AssistantColumnIndex
				return 0;
			case 82://idStudent0Ministry4ColumnIndex
				return intIdOf(records.get(position).student0Ministry4);
			case 83://idStudent0Ministry4NameColumnIndex
				return 0;
			case 84://idStudent0Ministry4FavoriteColumnIndex
				return favoriteOf(records.get(position).student0Ministry4);
			case 85://idStudent0Ministry4AssignmentColumnIndex
				return 0;
			case 86://idStudent0Ministry4AssistantColumnIndex
				return 0;
			// Student1 from here and Student2 from 471 repeat the Student0 cases at offsets of 23
			// and 46.
			case 87://idStudent1ReaderColumnIndex
				return intIdOf(records.get(position).student1Reader);
			case 88://idStudent1ReaderNameColumnIndex
				return 0;
			case 89://idStudent1ReaderFavoriteColumnIndex
				return favoriteOf(records.get(position).student1Reader);
			case 90://idStudent1Ministry1ColumnIndex
				return intIdOf(records.get(position).student1Ministry1);
			case 91://idStudent1Ministry1NameColumnIndex
				return 0;
			case 92://idStudent1Ministry1FavoriteColumnIndex
				return favoriteOf(records.get(position).student1Ministry1);
			case 93://idStudent1Ministry1AssignmentColumnIndex
				return 0;
			case 94://idStudent1Ministry1AssistantColumnIndex
				return 0;
			case 95://idStudent1Ministry2ColumnIndex
				return intIdOf(records.get(position).student1Ministry2);
			case 96://idStudent1Ministry2NameColumnIndex
				return 0;
			case 97://idStudent1Ministry2FavoriteColumnIndex
				return favoriteOf(records.get(position).student1Ministry2);
			case 98://idStudent1Ministry2AssignmentColumnIndex
				return 0;
			case 99://idStudent1Ministry2AssistantColumnIndex
				return 0;
			case 100://idStudent1Ministry3ColumnIndex
				return intIdOf(records.get(position).student1Ministry3);
			case 101://idStudent1Ministry3NameColumnIndex
				return 0;
			case 102://idStudent1Ministry3FavoriteColumnIndex
				return favoriteOf(records.get(position).student1Ministry3);
			case 103://idStudent1Ministry3AssignmentColumnIndex
				return 0;
			case 104://idStudent1Ministry3AssistantColumnIndex
				return 0;
			case 105://idStudent1Ministry4ColumnIndex
				return intIdOf(records.get(position).student1Ministry4);
			case 106://idStudent1Ministry4NameColumnIndex
				return 0;
			case 107://idStudent1Ministry4FavoriteColumnIndex
				return favoriteOf(records.get(position).student1Ministry4);
			case 108://idStudent1Ministry4AssignmentColumnIndex
				return 0;
			case 109://idStudent1Ministry4AssistantColumnIndex
				return 0;
			case 110://idStudent2ReaderColumnIndex
				return intIdOf(records.get(position).student2Reader);
			case 111://idStudent2ReaderNameColumnIndex
				return 0;
			case 112://idStudent2ReaderFavoriteColumnIndex
				return favoriteOf(records.get(position).student2Reader);
			case 113://idStudent2Ministry1ColumnIndex
				return intIdOf(records.get(position).student2Ministry1);
			case 114://idStudent2Ministry1NameColumnIndex
				return 0;
			case 115://idStudent2Ministry1FavoriteColumnIndex
				return favoriteOf(records.get(position).student2Ministry1);
			case 116://idStudent2Ministry1AssignmentColumnIndex
				return 0;
			case 117://idStudent2Ministry1AssistantColumnIndex
				return 0;
			case 118://idStudent2Ministry2ColumnIndex
				return intIdOf(records.get(position).student2Ministry2);
			case 119://idStudent2Ministry2NameColumnIndex
				return 0;
			case 120://idStudent2Ministry2FavoriteColumnIndex
				return favoriteOf(records.get(position).student2Ministry2);
			case 121://idStudent2Ministry2AssignmentColumnIndex
				return 0;
			case 122://idStudent2Ministry2AssistantColumnIndex
				return 0;
			case 123://idStudent2Ministry3ColumnIndex
				return intIdOf(records.get(position).student2Ministry3);
			case 124://idStudent2Ministry3NameColumnIndex
				return 0;
			case 125://idStudent2Ministry3FavoriteColumnIndex
				return favoriteOf(records.get(position).student2Ministry3);
			case 126://idStudent2Ministry3AssignmentColumnIndex
				return 0;
			case 127://idStudent2Ministry3AssistantColumnIndex
				return 0;
			case 128://idStudent2Ministry4ColumnIndex
				return intIdOf(records.get(position).student2Ministry4);
			case 129://idStudent2Ministry4NameColumnIndex
				return 0;
			case 130://idStudent2Ministry4FavoriteColumnIndex
				return favoriteOf(records.get(position).student2Ministry4);
			case 131://idStudent2Ministry4AssignmentColumnIndex
				return 0;
			case 132://idStudent2Ministry4AssistantColumnIndex
				return 0;
		}
		// Any column outside 0 to 132 returns 0 here rather than throwing.
		return 0;
	}

	/**
	 * Long read of the current row, with the same column map as getInt except that ids and
	 * specialEventId come back whole instead of cut to 32 bits. Text columns and unknown indexes
	 * return 0.
	 */
	@Override
	public long getLong(int column) {
		switch (column) {
		case 0://_idColumnIndex
			// The full record id, with no narrowing.
			return records.get(position).id;
		// without a stored date, the year, month and day columns fall back to the week's year, month and day
		case 1://yearColumnIndex
			return isNull(column) ? records.get(position).week.year : records.get(position).date.year;
		case 2://monthColumnIndex
			return isNull(column) ? records.get(position).week.month : records.get(position).date.month;
		case 3://dayColumnIndex
			return isNull(column) ? records.get(position).week.day : records.get(position).date.day;
		case 4://yColumnIndex
			// The week fields are read whether or not the record date is set, and a null week
			// throws NullPointerException as it does in getInt.
			return records.get(position).week.year;
		case 5://mColumnIndex
			return records.get(position).week.month;
		case 6://dColumnIndex
			return records.get(position).week.day;
		case 7://weekTypeColumnIndex
			return records.get(position).weekType;
		case 8://idSpecialEventColumnIndex
			// specialEventId is returned whole, with no cast.
			return records.get(position).specialEventId;

		case 9://idChairmanLAMMColumnIndex
			// idOf keeps the whole id: an id of 4294967297 reads as 4294967297 here but as 1
			// through getInt.
			return idOf(records.get(position).chairman);
		case 10://ChairmanLAMMNameColumnIndex
			// Name columns are text, so they read 0 here.
			return 0;
		case 11://ChairmanLAMMFavoriteColumnIndex
			return favoriteOf(records.get(position).chairman);

		case 12://idPrayerO_ColumnIndex
			return idOf(records.get(position).openingPrayer);
		case 13://PrayerNameO_ColumnIndex
			return 0;
		case 14://PrayerFavoriteO_ColumnIndex
			return favoriteOf(records.get(position).openingPrayer);

		case 15://idTreasuresColumnIndex
			return idOf(records.get(position).treasures);
		case 16://TreasuresNameColumnIndex
			return 0;
		case 17://TreasuresFavoriteColumnIndex
			return favoriteOf(records.get(position).treasures);

		case 18://idGemsColumnIndex
			return idOf(records.get(position).gems);
		case 19://GemsNameColumnIndex
			return 0;
		case 20://GemsFavoriteColumnIndex
			return favoriteOf(records.get(position).gems);

		case 21://idCounselor1ColumnIndex
			return idOf(records.get(position).counselor1);
		case 22://Counselor1NameColumnIndex
			return 0;
		case 23://Counselor1FavoriteColumnIndex
			return favoriteOf(records.get(position).counselor1);

		case 24://idCounselor2ColumnIndex
			return idOf(records.get(position).counselor2);
		case 25://Counselor2NameColumnIndex
			return 0;
		case 26://Counselor2FavoriteColumnIndex
			return favoriteOf(records.get(position).counselor2);

		case 27://idLiving1ColumnIndex
			return idOf(records.get(position).living1);
		case 28://Living1NameColumnIndex
			return 0;
		case 29://Living1FavoriteColumnIndex
			return favoriteOf(records.get(position).living1);

		case 30://idLiving2ColumnIndex
			return idOf(records.get(position).living2);
		case 31://Living2NameColumnIndex
			return 0;
		case 32://Living2FavoriteColumnIndex
			return favoriteOf(records.get(position).living2);

		case 33://idLiving3ColumnIndex
			return idOf(records.get(position).living3);
		case 34://Living3NameColumnIndex
			return 0;
		case 35://Living3FavoriteColumnIndex
			return favoriteOf(records.get(position).living3);

		case 36://idCongregationBS_ColumnIndex
			return idOf(records.get(position).congregationBibleStudy);
		case 37://CongregationBSNameColumnIndex
			return 0;
		case 38://CongregationBSFavoriteColumnIndex
			return favoriteOf(records.get(position).congregationBibleStudy);

		case 39://idReaderBS_ColumnIndex
			return idOf(records.get(position).bibleStudyReader);
		case 40://ReaderBSNameColumnIndex
			return 0;
		case 41://ReaderBSFavoriteColumnIndex
			return favoriteOf(records.get(position).bibleStudyReader);

		case 42://idPrayerC_ColumnIndex
			return idOf(records.get(position).closingPrayer);
		case 43://PrayerNameC_ColumnIndex
			return 0;
		case 44://PrayerFavoriteC_ColumnIndex
			return favoriteOf(records.get(position).closingPrayer);

		case 45://halls
			// halls through songEnd are returned unchanged; a 0 time or song comes back as 0 even
			// though isNull counts it as null.
			return records.get(position).halls;
		case 46://livings
			return records.get(position).livings;
		case 47://living1Time
			return records.get(position).living1Time;
		case 48://living2Time
			return records.get(position).living2Time;
		case 49://living3Time
			return records.get(position).living3Time;
		case 50://ReaderTime
			return records.get(position).readerTime;
		case 51://Ministry1Time
			return records.get(position).ministry1Time;
		case 52://Ministry2Time
			return records.get(position).ministry2Time;
		case 53://Ministry3Time
			return records.get(position).ministry3Time;
		case 54://Ministry4Time
			return records.get(position).ministry4Time;
		case 55://SongS
			return records.get(position).songStart;
		case 56://SongM
			return records.get(position).songMiddle;
		case 57://SongE
			return records.get(position).songEnd;
		case 58://titleBibleReading
			// Titles and notes are text, so they read 0 here.
			return 0;
		case 59://titleTreasures
			return 0;
		case 60://titleLiving1
			return 0;
		case 61://titleLiving2
			return 0;
		case 62://titleLiving3
			return 0;
		case 63://Notes
			return 0;
		case 64://idStudent0ReaderColumnIndex
			// Student ids come whole from idOf and favorites from favoriteOf; the name, assignment
			// and assistant columns are text and return 0.
			return idOf(records.get(position).student0Reader);
		case 65://idStudent0ReaderNameColumnIndex
			return 0;
		case 66://idStudent0ReaderFavoriteColumnIndex
			return favoriteOf(records.get(position).student0Reader);
		case 67://idStudent0Ministry1ColumnIndex
			return idOf(records.get(position).student0Ministry1);
		case 68://idStudent0Ministry1NameColumnIndex
			return 0;
		case 69://idStudent0Ministry1FavoriteColumnIndex
			return favoriteOf(records.get(position).student0Ministry1);
		case 70://idStudent0Ministry1AssignmentColumnIndex
			return 0;
		case 71://idStudent0Ministry1AssistantColumnIndex
			return 0;
		case 72://idStudent0Ministry2ColumnIndex
			return idOf(records.get(position).student0Ministry2);
		case 73://idStudent0Ministry2NameColumnIndex
			return 0;
		case 74://idStudent0Ministry2FavoriteColumnIndex
			return favoriteOf(records.get(position).student0Ministry2);
		case 75://idStudent0Ministry2AssignmentColumnIndex
			return 0;
		case 76://idStudent0Ministry2AssistantColumnIndex
			return 0;
		case 77://idStudent0Ministry3ColumnIndex
			return idOf(records.get(position).student0Ministry3);
		case 78://idStudent0Ministry3NameColumnIndex
			return 0;
		case 79://idStudent0Ministry3FavoriteColumnIndex
			return favoriteOf(records.get(position).student0Ministry3);
		case 80://idStudent0Ministry3AssignmentColumnIndex
			return 0;
		case 81://idStudent0Ministry3AssistantColumnIndex
			return 0;
		case 82://idStudent0Ministry4ColumnIndex
			return idOf(records.get(position).student0Ministry4);
		case 83://idStudent0Ministry4NameColumnIndex
			return 0;
		case 84://idStudent0Ministry4FavoriteColumnIndex
			return favoriteOf(records.get(position).student0Ministry4);
		case 85://idStudent0Ministry4AssignmentColumnIndex
			return 0;
		case 86://idStudent0Ministry4AssistantColumnIndex
			return 0;
		// Student1 from here and Student2 from 758 repeat the Student0 cases at offsets of 23 and
		// 46.
		case 87://idStudent1ReaderColumnIndex
			return idOf(records.get(position).student1Reader);
		case 88://idStudent1ReaderNameColumnIndex
			return 0;
		case 89://idStudent1ReaderFavoriteColumnIndex
			return favoriteOf(records.get(position).student1Reader);
		case 90://idStudent1Ministry1ColumnIndex
			return idOf(records.get(position).student1Ministry1);
		case 91://idStudent1Ministry1NameColumnIndex
			return 0;
		case 92://idStudent1Ministry1FavoriteColumnIndex
			return favoriteOf(records.get(position).student1Ministry1);
		case 93://idStudent1Ministry1AssignmentColumnIndex
			return 0;
		case 94://idStudent1Ministry1AssistantColumnIndex
			return 0;
		case 95://idStudent1Ministry2ColumnIndex
			return idOf(records.get(position).student1Ministry2);
		case 96://idStudent1Ministry2NameColumnIndex
			return 0;
		case 97://idStudent1Ministry2FavoriteColumnIndex
			return favoriteOf(records.get(position).student1Ministry2);
		case 98://idStudent1Ministry2AssignmentColumnIndex
			return 0;
		case 99://idStudent1Ministry2AssistantColumnIndex
			return 0;
		case 100://idStudent1Ministry3ColumnIndex
			return idOf(records.get(position).student1Ministry3);
		case 101://idStudent1Ministry3NameColumnIndex
			return 0;
		case 102://idStudent1Ministry3FavoriteColumnIndex
			return favoriteOf(records.get(position).student1Ministry3);
		case 103://idStudent1Ministry3AssignmentColumnIndex
			return 0;
		case 104://idStudent1Ministry3AssistantColumnIndex
			return 0;
		case 105://idStudent1Ministry4ColumnIndex
			return idOf(records.get(position).student1Ministry4);
		case 106://idStudent1Ministry4NameColumnIndex
			return 0;
		case 107://idStudent1Ministry4FavoriteColumnIndex
			return favoriteOf(records.get(position).student1Ministry4);
		case 108://idStudent1Ministry4AssignmentColumnIndex
			return 0;
		case 109://idStudent1Ministry4AssistantColumnIndex
			return 0;
		case 110://idStudent2ReaderColumnIndex
			return idOf(records.get(position).student2Reader);
		case 111://idStudent2ReaderNameColumnIndex
			return 0;
		case 112://idStudent2ReaderFavoriteColumnIndex
			return favoriteOf(records.get(position).student2Reader);
		case 113://idStudent2Ministry1ColumnIndex
			return idOf(records.get(position).student2Ministry1);
		case 114://idStudent2Ministry1NameColumnIndex
			return 0;
		case 115://idStudent2Ministry1FavoriteColumnIndex
			return favoriteOf(records.get(position).student2Ministry1);
		case 116://idStudent2Ministry1AssignmentColumnIndex
			return 0;
		case 117://idStudent2Ministry1AssistantColumnIndex
			return 0;
		case 118://idStudent2Ministry2ColumnIndex
			return idOf(records.get(position).student2Ministry2);
		case 119://idStudent2Ministry2NameColumnIndex
			return 0;
		case 120://idStudent2Ministry2FavoriteColumnIndex
			return favoriteOf(records.get(position).student2Ministry2);
		case 121://idStudent2Ministry2AssignmentColumnIndex
			return 0;
		case 122://idStudent2Ministry2AssistantColumnIndex
			return 0;
		case 123://idStudent2Ministry3ColumnIndex
			return idOf(records.get(position).student2Ministry3);
		case 124://idStudent2Ministry3NameColumnIndex
			return 0;
		case 125://idStudent2Ministry3FavoriteColumnIndex
			return favoriteOf(records.get(position).student2Ministry3);
		case 126://idStudent2Ministry3AssignmentColumnIndex
			return 0;
		case 127://idStudent2Ministry3AssistantColumnIndex
			return 0;
		case 128://idStudent2Ministry4ColumnIndex
			return idOf(records.get(position).student2Ministry4);
		case 129://idStudent2Ministry4NameColumnIndex
			return 0;
		case 130://idStudent2Ministry4FavoriteColumnIndex
			return favoriteOf(records.get(position).student2Ministry4);
		case 131://idStudent2Ministry4AssignmentColumnIndex
			return 0;
		case 132://idStudent2Ministry4AssistantColumnIndex
			return 0;
		}

		// Unknown columns read 0.
		return 0;
	}

	@Override
	public short getShort(int arg0) {
		return 0;
	}

	/**
	 * Text read of the current row. It first asks isNull for the column and returns null when it
	 * says so; only otherwise does the switch format numbers with String.valueOf or return stored
	 * strings. For student id and favorite columns the result is null whatever the slot holds.
	 */
	@Override
	public String getString(int column) {
		// This early return is why a null date, an unset role, a 0 time or song, or a title judged
		// null by StringUtils.isNull all read as null text, while getInt and getLong still return
		// numbers. Example: a living1Time of 0 gives getString(47) null and getInt(47) 0; a value
		// of 5 gives "5" and 5.
		if (isNull(column)) {
			return null;
		}
		switch (column) {
		case 0://_idColumnIndex
			return String.valueOf(records.get(position).id);
		// The entry check has already passed, so this condition holds and the case returns; unlike
		// getInt and getLong, a null date gives null here with no fallback to week. Without the
		// entry check, a null date in any of columns 1 to 3 would fall through each false test to
		// case 4 and return the week's year, even for month and day.
		case 1://yearColumnIndex
			if (!isNull(column))
				return String.valueOf(records.get(position).date.year);
		case 2://monthColumnIndex
			if (!isNull(column))
				return String.valueOf(records.get(position).date.month);
		case 3://dayColumnIndex
			if (!isNull(column))
				return String.valueOf(records.get(position).date.day);
		case 4://yColumnIndex
			// Week fields, week type and special event id are formatted with String.valueOf;
			// isNull never flags columns 0 and 4 to 8, so these always give text.
			return String.valueOf(records.get(position).week.year);
		case 5://mColumnIndex
			return String.valueOf(records.get(position).week.month);
		case 6://dColumnIndex
			return String.valueOf(records.get(position).week.day);
		case 7://weekTypeColumnIndex
			return String.valueOf(records.get(position).weekType);
		case 8://idSpecialEventColumnIndex
			return String.valueOf(records.get(position).specialEventId);

		case 9://idChairmanLAMMColumnIndex
			// Role triples reach here only with a set slot, since isNull returns true for all
			// three columns of an unset one: id and favorite are formatted numbers, the id not
			// narrowed, and the name is the slot's label, which may itself be null.
			return String.valueOf(idOf(records.get(position).chairman));
		case 10://ChairmanLAMMNameColumnIndex
			return nameOf(records.get(position).chairman);
		case 11://ChairmanLAMMFavoriteColumnIndex
			return String.valueOf(favoriteOf(records.get(position).chairman));

		case 12://idPrayerO_ColumnIndex
			return String.valueOf(idOf(records.get(position).openingPrayer));
		case 13://PrayerNameO_ColumnIndex
			return nameOf(records.get(position).openingPrayer);
		case 14://PrayerFavoriteO_ColumnIndex
			return String.valueOf(favoriteOf(records.get(position).openingPrayer));

		case 15://idTreasuresColumnIndex
			return String.valueOf(idOf(records.get(position).treasures));
		case 16://TreasuresNameColumnIndex
			return nameOf(records.get(position).treasures);
		case 17://TreasuresFavoriteColumnIndex
			return String.valueOf(favoriteOf(records.get(position).treasures));

		case 18://idGemsColumnIndex
			return String.valueOf(idOf(records.get(position).gems));
		case 19://GemsNameColumnIndex
			return nameOf(records.get(position).gems);
		case 20://GemsFavoriteColumnIndex
			return String.valueOf(favoriteOf(records.get(position).gems));

		case 21://idCounselor1ColumnIndex
			return String.valueOf(idOf(records.get(position).counselor1));
		case 22://Counselor1NameColumnIndex
			return nameOf(records.get(position).counselor1);
		case 23://Counselor1FavoriteColumnIndex
			return String.valueOf(favoriteOf(records.get(position).counselor1));

		case 24://idCounselor2ColumnIndex
			return String.valueOf(idOf(records.get(position).counselor2));
		case 25://Counselor2NameColumnIndex
			return nameOf(records.get(position).counselor2);
		case 26://Counselor2FavoriteColumnIndex
			return String.valueOf(favoriteOf(records.get(position).counselor2));

		case 27://idLiving1ColumnIndex
			return String.valueOf(idOf(records.get(position).living1));
		case 28://Living1NameColumnIndex
			return nameOf(records.get(position).living1);
		case 29://Living1FavoriteColumnIndex
			return String.valueOf(favoriteOf(records.get(position).living1));

		case 30://idLiving2ColumnIndex
			return String.valueOf(idOf(records.get(position).living2));
		case 31://Living2NameColumnIndex
			return nameOf(records.get(position).living2);
		case 32://Living2FavoriteColumnIndex
			return String.valueOf(favoriteOf(records.get(position).living2));

		case 33://idLiving3ColumnIndex
			return String.valueOf(idOf(records.get(position).living3));
		case 34://Living3NameColumnIndex
			return nameOf(records.get(position).living3);
		case 35://Living3FavoriteColumnIndex
			return String.valueOf(favoriteOf(records.get(position).living3));

		case 36://idCongregationBS_ColumnIndex
			return String.valueOf(idOf(records.get(position).congregationBibleStudy));
		case 37://CongregationBSNameColumnIndex
			return nameOf(records.get(position).congregationBibleStudy);
		case 38://CongregationBSFavoriteColumnIndex
			return String.valueOf(favoriteOf(records.get(position).congregationBibleStudy));

		case 39://idReaderBS_ColumnIndex
			return String.valueOf(idOf(records.get(position).bibleStudyReader));
		case 40://ReaderBSNameColumnIndex
			return nameOf(records.get(position).bibleStudyReader);
		case 41://ReaderBSFavoriteColumnIndex
			return String.valueOf(favoriteOf(records.get(position).bibleStudyReader));

		case 42://idPrayerC_ColumnIndex
			return String.valueOf(idOf(records.get(position).closingPrayer));
		case 43://PrayerNameC_ColumnIndex
			return nameOf(records.get(position).closingPrayer);
		case 44://PrayerFavoriteC_ColumnIndex
			return String.valueOf(favoriteOf(records.get(position).closingPrayer));

		case 45://halls
			// halls and livings always format; a time or song reaches here only when non-zero,
			// because 0 was turned into null on entry.
			return String.valueOf(records.get(position).halls);
		case 46://livings
			return String.valueOf(records.get(position).livings);
		case 47://living1Time
			return String.valueOf(records.get(position).living1Time);
		case 48://living2Time
			return String.valueOf(records.get(position).living2Time);
		case 49://living3Time
			return String.valueOf(records.get(position).living3Time);
		case 50://ReaderTime
			return String.valueOf(records.get(position).readerTime);
		case 51://Ministry1Time
			return String.valueOf(records.get(position).ministry1Time);
		case 52://Ministry2Time
			return String.valueOf(records.get(position).ministry2Time);
		case 53://Ministry3Time
			return String.valueOf(records.get(position).ministry3Time);
		case 54://Ministry4Time
			return String.valueOf(records.get(position).ministry4Time);
		case 55://SongS
			return String.valueOf(records.get(position).songStart);
		case 56://SongM
			return String.valueOf(records.get(position).songMiddle);
		case 57://SongE
			return String.valueOf(records.get(position).songEnd);
		case 58://titleBibleReading
			// Stored strings are returned as they are, once StringUtils.isNull has passed them on
			// entry.
			return records.get(position).titleBibleReading;
		case 59://titleTreasures
			return records.get(position).titleTreasures;
		case 60://titleLiving1
			return records.get(position).titleLiving1;
		case 61://titleLiving2
			return records.get(position).titleLiving2;
		case 62://titleLiving3
			return records.get(position).titleLiving3;
		case 63://Notes
			return records.get(position).notes;
		case 64://idStudent0ReaderColumnIndex
			// Student id and favorite columns give null text even when the slot is set, unlike the
			// role triples above, while getType reports them as FIELD_TYPE_INTEGER; their values
			// come only from getInt or getLong.
			return null;
		case 65://idStudent0ReaderNameColumnIndex
			// The name comes from the slot's label through nameOf and may be null.
			return nameOf(records.get(position).student0Reader);
		case 66://idStudent0ReaderFavoriteColumnIndex
			return null;
		case 67://idStudent0Ministry1ColumnIndex
			return null;
		case 68://idStudent0Ministry1NameColumnIndex
			return nameOf(records.get(position).student0Ministry1);
		case 69://idStudent0Ministry1FavoriteColumnIndex
			return null;
		case 70://idStudent0Ministry1AssignmentColumnIndex
			// Assignment text is the participant's display string. isNull for this column tests
			// only that the field is non-null, so an unset slot still reaches here, and display
			// may still be null.
			return participantNameOf(records.get(position).student0Ministry1);
		case 71://idStudent0Ministry1AssistantColumnIndex
			// Assistant text is the participant's note; it is reached only when hasName reports a
			// name, and the note itself may be null.
			return participantAssistantOf(records.get(position).student0Ministry1);
		case 72://idStudent0Ministry2ColumnIndex
			return null;
		case 73://idStudent0Ministry2NameColumnIndex
			return nameOf(records.get(position).student0Ministry2);
		case 74://idStudent0Ministry2FavoriteColumnIndex
			return null;
		case 75://idStudent0Ministry2AssignmentColumnIndex
			return participantNameOf(records.get(position).student0Ministry2);
		case 76://idStudent0Ministry2AssistantColumnIndex
			return participantAssistantOf(records.get(position).student0Ministry2);
		case 77://idStudent0Ministry3ColumnIndex
			return null;
		case 78://idStudent0Ministry3NameColumnIndex
			return nameOf(records.get(position).student0Ministry3);
		case 79://idStudent0Ministry3FavoriteColumnIndex
			return null;
		case 80://idStudent0Ministry3AssignmentColumnIndex
			return participantNameOf(records.get(position).student0Ministry3);
		case 81://idStudent0Ministry3AssistantColumnIndex
			return participantAssistantOf(records.get(position).student0Ministry3);
		case 82://idStudent0Ministry4ColumnIndex
			return null;
		case 83://idStudent0Ministry4NameColumnIndex
			return nameOf(records.get(position).student0Ministry4);
		case 84://idStudent0Ministry4FavoriteColumnIndex
			return null;
		case 85://idStudent0Ministry4AssignmentColumnIndex
			return participantNameOf(records.get(position).student0Ministry4);
		case 86://idStudent0Ministry4AssistantColumnIndex
			return participantAssistantOf(records.get(position).student0Ministry4);
		// Student1 from here and Student2 from 1056 repeat the Student0 cases at offsets of 23 and
		// 46.
		case 87://idStudent1ReaderColumnIndex
			return null;
		case 88://idStudent1ReaderNameColumnIndex
			return nameOf(records.get(position).student1Reader);
		case 89://idStudent1ReaderFavoriteColumnIndex
			return null;
		case 90://idStudent1Ministry1ColumnIndex
			return null;
		case 91://idStudent1Ministry1NameColumnIndex
			return nameOf(records.get(position).student1Ministry1);
		case 92://idStudent1Ministry1FavoriteColumnIndex
			return null;
		case 93://idStudent1Ministry1AssignmentColumnIndex
			return participantNameOf(records.get(position).student1Ministry1);
		case 94://idStudent1Ministry1AssistantColumnIndex
			return participantAssistantOf(records.get(position).student1Ministry1);
		case 95://idStudent1Ministry2ColumnIndex
			return null;
		case 96://idStudent1Ministry2NameColumnIndex
			return nameOf(records.get(position).student1Ministry2);
		case 97://idStudent1Ministry2FavoriteColumnIndex
			return null;
		case 98://idStudent1Ministry2AssignmentColumnIndex
			return participantNameOf(records.get(position).student1Ministry2);
		case 99://idStudent1Ministry2AssistantColumnIndex
			return participantAssistantOf(records.get(position).student1Ministry2);
		case 100://idStudent1Ministry3ColumnIndex
			return null;
		case 101://idStudent1Ministry3NameColumnIndex
			return nameOf(records.get(position).student1Ministry3);
		case 102://idStudent1Ministry3FavoriteColumnIndex
			return null;
		case 103://idStudent1Ministry3AssignmentColumnIndex
			return participantNameOf(records.get(position).student1Ministry3);
		case 104://idStudent1Ministry3AssistantColumnIndex
			return participantAssistantOf(records.get(position).student1Ministry3);
		case 105://idStudent1Ministry4ColumnIndex
			return null;
		case 106://idStudent1Ministry4NameColumnIndex
			return nameOf(records.get(position).student1Ministry4);
		case 107://idStudent1Ministry4FavoriteColumnIndex
			return null;
		case 108://idStudent1Ministry4AssignmentColumnIndex
			return participantNameOf(records.get(position).student1Ministry4);
		case 109://idStudent1Ministry4AssistantColumnIndex
			return participantAssistantOf(records.get(position).student1Ministry4);
		case 110://idStudent2ReaderColumnIndex
			return null;
		case 111://idStudent2ReaderNameColumnIndex
			return nameOf(records.get(position).student2Reader);
		case 112://idStudent2ReaderFavoriteColumnIndex
			return null;
		case 113://idStudent2Ministry1ColumnIndex
			return null;
		case 114://idStudent2Ministry1NameColumnIndex
			return nameOf(records.get(position).student2Ministry1);
		case 115://idStudent2Ministry1FavoriteColumnIndex
			return null;
		case 116://idStudent2Ministry1AssignmentColumnIndex
			return participantNameOf(records.get(position).student2Ministry1);
		case 117://idStudent2Ministry1AssistantColumnIndex
			return participantAssistantOf(records.get(position).student2Ministry1);
		case 118://idStudent2Ministry2ColumnIndex
			return null;
		case 119://idStudent2Ministry2NameColumnIndex
			return nameOf(records.get(position).student2Ministry2);
		case 120://idStudent2Ministry2FavoriteColumnIndex
			return null;
		case 121://idStudent2Ministry2AssignmentColumnIndex
			return participantNameOf(records.get(position).student2Ministry2);
		case 122://idStudent2Ministry2AssistantColumnIndex
			return participantAssistantOf(records.get(position).student2Ministry2);
		case 123://idStudent2Ministry3ColumnIndex
			return null;
		case 124://idStudent2Ministry3NameColumnIndex
			return nameOf(records.get(position).student2Ministry3);
		case 125://idStudent2Ministry3FavoriteColumnIndex
			return null;
		case 126://idStudent2Ministry3AssignmentColumnIndex
			return participantNameOf(records.get(position).student2Ministry3);
		case 127://idStudent2Ministry3AssistantColumnIndex
			return participantAssistantOf(records.get(position).student2Ministry3);
		case 128://idStudent2Ministry4ColumnIndex
			return null;
		case 129://idStudent2Ministry4NameColumnIndex
			return nameOf(records.get(position).student2Ministry4);
		case 130://idStudent2Ministry4FavoriteColumnIndex
			return null;
		case 131://idStudent2Ministry4AssignmentColumnIndex
			return participantNameOf(records.get(position).student2Ministry4);
		case 132://idStudent2Ministry4AssistantColumnIndex
			return participantAssistantOf(records.get(position).student2Ministry4);
		}
		// Unknown columns give null.
		return null;
	}

	/**
	 * Storage type per column, fixed by index and not by the row: it never calls isNull, so a null
	 * cell still reports its column's type, and any index outside 0 to 132 returns 0.
	 */
	@Override
	public int getType(int column) {
		switch (column) {
		case 0://_idColumnIndex
			// Columns 0 to 57 report FIELD_TYPE_INTEGER except the twelve role name columns, which
			// report FIELD_TYPE_STRING.
			return FIELD_TYPE_INTEGER;
		case 1://yearColumnIndex
			return FIELD_TYPE_INTEGER;
		case 2://monthColumnIndex
			return FIELD_TYPE_INTEGER;
		case 3://dayColumnIndex
			return FIELD_TYPE_INTEGER;
		case 4://yColumnIndex
			return FIELD_TYPE_INTEGER;
		case 5://mColumnIndex
			return FIELD_TYPE_INTEGER;
		case 6://dColumnIndex
			return FIELD_TYPE_INTEGER;
		case 7://weekTypeColumnIndex
			return FIELD_TYPE_INTEGER;
		case 8://idSpecialEventColumnIndex
			return FIELD_TYPE_INTEGER;

		case 9://idChairmanLAMMColumnIndex
			return FIELD_TYPE_INTEGER;
		case 10://ChairmanLAMMNameColumnIndex
			return FIELD_TYPE_STRING;
		case 11://ChairmanLAMMFavoriteColumnIndex
			return FIELD_TYPE_INTEGER;

		case 12://idPrayerO_ColumnIndex
			return FIELD_TYPE_INTEGER;
		case 13://PrayerNameO_ColumnIndex
			return FIELD_TYPE_STRING;
		case 14://PrayerFavoriteO_ColumnIndex
			return FIELD_TYPE_INTEGER;

		case 15://idTreasuresColumnIndex
			return FIELD_TYPE_INTEGER;
		case 16://TreasuresNameColumnIndex
			return FIELD_TYPE_STRING;
		case 17://TreasuresFavoriteColumnIndex
			return FIELD_TYPE_INTEGER;

		case 18://idGemsColumnIndex
			return FIELD_TYPE_INTEGER;
		case 19://GemsNameColumnIndex
			return FIELD_TYPE_STRING;
		case 20://GemsFavoriteColumnIndex
			return FIELD_TYPE_INTEGER;

		case 21://idCounselor1ColumnIndex
			return FIELD_TYPE_INTEGER;
		case 22://Counselor1NameColumnIndex
			return FIELD_TYPE_STRING;
		case 23://Counselor1FavoriteColumnIndex
			return FIELD_TYPE_INTEGER;

		case 24://idCounselor2ColumnIndex
			return FIELD_TYPE_INTEGER;
		case 25://Counselor2NameColumnIndex
			return FIELD_TYPE_STRING;
		case 26://Counselor2FavoriteColumnIndex
			return FIELD_TYPE_INTEGER;

		case 27://idLiving1ColumnIndex
			return FIELD_TYPE_INTEGER;
		case 28://Living1NameColumnIndex
			return FIELD_TYPE_STRING;
		case 29://Living1FavoriteColumnIndex
			return FIELD_TYPE_INTEGER;

		case 30://idLiving2ColumnIndex
			return FIELD_TYPE_INTEGER;
		case 31://Living2NameColumnIndex
			return FIELD_TYPE_STRING;
		case 32://Living2FavoriteColumnIndex
			return FIELD_TYPE_INTEGER;

		case 33://idLiving3ColumnIndex
			return FIELD_TYPE_INTEGER;
		case 34://Living3NameColumnIndex
			return FIELD_TYPE_STRING;
		case 35://Living3FavoriteColumnIndex
			return FIELD_TYPE_INTEGER;

		case 36://idCongregationBS_ColumnIndex
			return FIELD_TYPE_INTEGER;
		case 37://CongregationBSNameColumnIndex
			return FIELD_TYPE_STRING;
		case 38://CongregationBSFavoriteColumnIndex
			return FIELD_TYPE_INTEGER;

		case 39://idReaderBS_ColumnIndex
			return FIELD_TYPE_INTEGER;
		case 40://ReaderBSNameColumnIndex
			return FIELD_TYPE_STRING;
		case 41://ReaderBSFavoriteColumnIndex
			return FIELD_TYPE_INTEGER;

		case 42://idPrayerC_ColumnIndex
			return FIELD_TYPE_INTEGER;
		case 43://PrayerNameC_ColumnIndex
			return FIELD_TYPE_STRING;
		case 44://PrayerFavoriteC_ColumnIndex
			return FIELD_TYPE_INTEGER;

		case 45://halls
			// halls through SongE report FIELD_TYPE_INTEGER even when isNull flags a stored 0 time
			// or song.
			return FIELD_TYPE_INTEGER;
		case 46://livings
			return FIELD_TYPE_INTEGER;
		case 47://living1Time
			return FIELD_TYPE_INTEGER;
		case 48://living2Time
			return FIELD_TYPE_INTEGER;
		case 49://living3Time
			return FIELD_TYPE_INTEGER;
		case 50://ReaderTime
			return FIELD_TYPE_INTEGER;
		case 51://Ministry1Time
			return FIELD_TYPE_INTEGER;
		case 52://Ministry2Time
			return FIELD_TYPE_INTEGER;
		case 53://Ministry3Time
			return FIELD_TYPE_INTEGER;
		case 54://Ministry4Time
			return FIELD_TYPE_INTEGER;
		case 55://SongS
			return FIELD_TYPE_INTEGER;
		case 56://SongM
			return FIELD_TYPE_INTEGER;
		case 57://SongE
			return FIELD_TYPE_INTEGER;
		case 58://titleBibleReading
			// Titles, notes and, below, the student name, assignment and assistant columns return
			// the literal 3, while student ids and favorites report FIELD_TYPE_INTEGER.
			return 3;
		case 59://titleTreasures
			return 3;
		case 60://titleLiving1
			return 3;
		case 61://titleLiving2
			return 3;
		case 62://titleLiving3
			return 3;
		case 63://Notes
			return 3;

		// Each student block has the same pattern: id and favorite FIELD_TYPE_INTEGER, name,
		// assignment and assistant 3, repeated at offsets of 23 and 46.
		case 64://idStudent0ReaderColumnIndex
			return FIELD_TYPE_INTEGER;
		case 65://idStudent0ReaderNameColumnIndex
			return 3;
		case 66://idStudent0ReaderFavoriteColumnIndex
			return FIELD_TYPE_INTEGER;
		case 67://idStudent0Ministry1ColumnIndex
			return FIELD_TYPE_INTEGER;
		case 68://idStudent0Ministry1NameColumnIndex
			return 3;
		case 69://idStudent0Ministry1FavoriteColumnIndex
			return FIELD_TYPE_INTEGER;
		case 70://idStudent0Ministry1AssignmentColumnIndex
			return 3;
		case 71://idStudent0Ministry1AssistantColumnIndex
			return 3;
		case 72://idStudent0Ministry2ColumnIndex
			return FIELD_TYPE_INTEGER;
		case 73://idStudent0Ministry2NameColumnIndex
			return 3;
		case 74://idStudent0Ministry2FavoriteColumnIndex
			return FIELD_TYPE_INTEGER;
		case 75://idStudent0Ministry2AssignmentColumnIndex
			return 3;
		case 76://idStudent0Ministry2AssistantColumnIndex
			return 3;
		case 77://idStudent0Ministry3ColumnIndex
			return FIELD_TYPE_INTEGER;
		case 78://idStudent0Ministry3NameColumnIndex
			return 3;
		case 79://idStudent0Ministry3FavoriteColumnIndex
			return FIELD_TYPE_INTEGER;
		case 80://idStudent0Ministry3AssignmentColumnIndex
			return 3;
		case 81://idStudent0Ministry3AssistantColumnIndex
			return 3;
		case 82://idStudent0Ministry4ColumnIndex
			return FIELD_TYPE_INTEGER;
		case 83://idStudent0Ministry4NameColumnIndex
			return 3;
		case 84://idStudent0Ministry4FavoriteColumnIndex
			return FIELD_TYPE_INTEGER;
		case 85://idStudent0Ministry4AssignmentColumnIndex
			return 3;
		case 86://idStudent0Ministry4AssistantColumnIndex
			return 3;
		case 87://idStudent1ReaderColumnIndex
			return FIELD_TYPE_INTEGER;
		case 88://idStudent1ReaderNameColumnIndex
			return 3;
		case 89://idStudent1ReaderFavoriteColumnIndex
			return FIELD_TYPE_INTEGER;
		case 90://idStudent1Ministry1ColumnIndex
			return FIELD_TYPE_INTEGER;
		case 91://idStudent1Ministry1NameColumnIndex
			return 3;
		case 92://idStudent1Ministry1FavoriteColumnIndex
			return FIELD_TYPE_INTEGER;
		case 93://idStudent1Ministry1AssignmentColumnIndex
			return 3;
		case 94://idStudent1Ministry1AssistantColumnIndex
			return 3;
		case 95://idStudent1Ministry2ColumnIndex
			return FIELD_TYPE_INTEGER;
		case 96://idStudent1Ministry2NameColumnIndex
			return 3;
		case 97://idStudent1Ministry2FavoriteColumnIndex
			return FIELD_TYPE_INTEGER;
		case 98://idStudent1Ministry2AssignmentColumnIndex
			return 3;
		case 99://idStudent1Ministry2AssistantColumnIndex
			return 3;
		case 100://idStudent1Ministry3ColumnIndex
			return FIELD_TYPE_INTEGER;
		case 101://idStudent1Ministry3NameColumnIndex
			return 3;
		case 102://idStudent1Ministry3FavoriteColumnIndex
			return FIELD_TYPE_INTEGER;
		case 103://idStudent1Ministry3AssignmentColumnIndex
			return 3;
		case 104://idStudent1Ministry3AssistantColumnIndex
			return 3;
		case 105://idStudent1Ministry4ColumnIndex
			return FIELD_TYPE_INTEGER;
		case 106://idStudent1Ministry4NameColumnIndex
			return 3;
		case 107://idStudent1Ministry4FavoriteColumnIndex
			return FIELD_TYPE_INTEGER;
		case 108://idStudent1Ministry4AssignmentColumnIndex
			return 3;
		case 109://idStudent1Ministry4AssistantColumnIndex
			return 3;
		case 110://idStudent2ReaderColumnIndex
			return FIELD_TYPE_INTEGER;
		case 111://idStudent2ReaderNameColumnIndex
			return 3;
		case 112://idStudent2ReaderFavoriteColumnIndex
			return FIELD_TYPE_INTEGER;
		case 113://idStudent2Ministry1ColumnIndex
			return FIELD_TYPE_INTEGER;
		case 114://idStudent2Ministry1NameColumnIndex
			return 3;
		case 115://idStudent2Ministry1FavoriteColumnIndex
			return FIELD_TYPE_INTEGER;
		case 116://idStudent2Ministry1AssignmentColumnIndex
			return 3;
		case 117://idStudent2Ministry1AssistantColumnIndex
			return 3;
		case 118://idStudent2Ministry2ColumnIndex
			return FIELD_TYPE_INTEGER;
		case 119://idStudent2Ministry2NameColumnIndex
			return 3;
		case 120://idStudent2Ministry2FavoriteColumnIndex
			return FIELD_TYPE_INTEGER;
		case 121://idStudent2Ministry2AssignmentColumnIndex
			return 3;
		case 122://idStudent2Ministry2AssistantColumnIndex
			return 3;
		case 123://idStudent2Ministry3ColumnIndex
			return FIELD_TYPE_INTEGER;
		case 124://idStudent2Ministry3NameColumnIndex
			return 3;
		case 125://idStudent2Ministry3FavoriteColumnIndex
			return FIELD_TYPE_INTEGER;
		case 126://idStudent2Ministry3AssignmentColumnIndex
			return 3;
		case 127://idStudent2Ministry3AssistantColumnIndex
			return 3;
		case 128://idStudent2Ministry4ColumnIndex
			return FIELD_TYPE_INTEGER;
		case 129://idStudent2Ministry4NameColumnIndex
			return 3;
		case 130://idStudent2Ministry4FavoriteColumnIndex
			return FIELD_TYPE_INTEGER;
		case 131://idStudent2Ministry4AssignmentColumnIndex
			return 3;
		case 132://idStudent2Ministry4AssistantColumnIndex
			return 3;
		}
		// Unknown columns report 0.
		return 0;
	}
		
	/**
	 * Null test per column of the current row: the gate getString checks first and the switch for
	 * the date fallback in getInt and getLong. Columns 0, 4 to 8, 45 and 46, and any index outside
	 * 0 to 132, are never null.
	 */
	@Override
	public boolean isNull(int column) {
		switch (column) {
		case 1://yearColumnIndex
			// All three date columns test the same date field, so year, month and day are null
			// together and fall back to the week together.
			return records.get(position).date == null;
		case 2://monthColumnIndex
			return records.get(position).date == null;
		case 3://dayColumnIndex
			return records.get(position).date == null;
			
		// Cases with no return of their own fall through, so the id, name and favorite of a role
		// share one answer from isAssignmentNull: null when the slot is missing or isUnset holds.
		case 9://idChairmanLAMMColumnIndex
		case 10://ChairmanLAMMNameColumnIndex
		case 11://ChairmanLAMMFavoriteColumnIndex
			return isAssignmentNull(records.get(position).chairman);
			
		case 12://idPrayerO_ColumnIndex
		case 13://PrayerNameO_ColumnIndex
		case 14://PrayerFavoriteO_ColumnIndex
			return isAssignmentNull(records.get(position).openingPrayer);
			
		case 15://idTreasuresColumnIndex
		case 16://TreasuresNameColumnIndex
		case 17://TreasuresFavoriteColumnIndex
			return isAssignmentNull(records.get(position).treasures);
			
		case 18://idGemsColumnIndex
		case 19://GemsNameColumnIndex
		case 20://GemsFavoriteColumnIndex
			return isAssignmentNull(records.get(position).gems);
			
		case 21://idCounselor1ColumnIndex
		case 22://Counselor1NameColumnIndex
		case 23://Counselor1FavoriteColumnIndex
			return isAssignmentNull(records.get(position).counselor1);
			
		case 24://idCounselor2ColumnIndex
		case 25://Counselor2NameColumnIndex
		case 26://Counselor2FavoriteColumnIndex
			return isAssignmentNull(records.get(position).counselor2);
			
		case 27://idLiving1ColumnIndex
		case 28://Living1NameColumnIndex
		case 29://Living1FavoriteColumnIndex
			return isAssignmentNull(records.get(position).living1);
			
		case 30://idLiving2ColumnIndex
		case 31://Living2NameColumnIndex
		case 32://Living2FavoriteColumnIndex
			return isAssignmentNull(records.get(position).living2);
			
		case 33://idLiving3ColumnIndex
		case 34://Living3NameColumnIndex
		case 35://Living3FavoriteColumnIndex
			return isAssignmentNull(records.get(position).living3);
			
		case 36://idCongregationBS_ColumnIndex
		case 37://CongregationBSNameColumnIndex
		case 38://CongregationBSFavoriteColumnIndex
			return isAssignmentNull(records.get(position).congregationBibleStudy);
			
		case 39://idReaderBS_ColumnIndex
		case 40://ReaderBSNameColumnIndex
		case 41://ReaderBSFavoriteColumnIndex
			return isAssignmentNull(records.get(position).bibleStudyReader);
			
		case 42://idPrayerC_ColumnIndex
		case 43://PrayerNameC_ColumnIndex
		case 44://PrayerFavoriteC_ColumnIndex
			return isAssignmentNull(records.get(position).closingPrayer);

		// A stored 0 is the only sign of a missing time or song; there is no separate flag, so a
		// real value of 0 cannot be told from an absent one.
		case 47://living1Time
			return records.get(position).living1Time == 0;
		case 48://living2Time
			return records.get(position).living2Time == 0;
		case 49://living3Time
			return records.get(position).living3Time == 0;
		case 50://ReaderTime
			return records.get(position).readerTime == 0;
		case 51://Ministry1Time
			return records.get(position).ministry1Time == 0;
		case 52://Ministry2Time
			return records.get(position).ministry2Time == 0;
		case 53://Ministry3Time
			return records.get(position).ministry3Time == 0;
		case 54://Ministry4Time
			return records.get(position).ministry4Time == 0;
		case 55://SongS
			return records.get(position).songStart == 0;
		case 56://SongM
			return records.get(position).songMiddle == 0;
		case 57://SongE
			return records.get(position).songEnd == 0;

		case 58://titleBibleReading
			// Whether a title or the notes count as null is left entirely to StringUtils.isNull.
			return StringUtils.isNull(records.get(position).titleBibleReading);
		case 59://titleTreasures
			return StringUtils.isNull(records.get(position).titleTreasures);
		case 60://titleLiving1
			return StringUtils.isNull(records.get(position).titleLiving1);
		case 61://titleLiving2
			return StringUtils.isNull(records.get(position).titleLiving2);
		case 62://titleLiving3
			return StringUtils.isNull(records.get(position).titleLiving3);
		case 63://Notes
			return StringUtils.isNull(records.get(position).notes);

		// Student reader and ministry triples follow the role rule through isAssignmentNull.
		case 64://idStudent0ReaderColumnIndex
		case 65://idStudent0ReaderNameColumnIndex
		case 66://idStudent0ReaderFavoriteColumnIndex
			return isAssignmentNull(records.get(position).student0Reader);
		case 67://idStudent0Ministry1ColumnIndex
		case 68://idStudent0Ministry1NameColumnIndex
		case 69://idStudent0Ministry1FavoriteColumnIndex
			return isAssignmentNull(records.get(position).student0Ministry1);
		case 70://idStudent0Ministry1AssignmentColumnIndex
			// The assignment column is null only when the field itself is missing; an unset slot
			// still counts as present here, although its id, name and favorite columns count as
			// null.
			return records.get(position).student0Ministry1 == null;
		case 71://idStudent0Ministry1AssistantColumnIndex
			// The assistant column is null when the participant is missing or has no name, through
			// isParticipantNull.
			return isParticipantNull(records.get(position).student0Ministry1);
		case 72://idStudent0Ministry2ColumnIndex
		case 73://idStudent0Ministry2NameColumnIndex
		case 74://idStudent0Ministry2FavoriteColumnIndex
			return isAssignmentNull(records.get(position).student0Ministry2);
		case 75://idStudent0Ministry2AssignmentColumnIndex
			return records.get(position).student0Ministry2 == null;
		case 76://idStudent0Ministry2AssistantColumnIndex
			return isParticipantNull(records.get(position).student0Ministry2);
		case 77://idStudent0Ministry3ColumnIndex
		case 78://idStudent0Ministry3NameColumnIndex
		case 79://idStudent0Ministry3FavoriteColumnIndex
			return isAssignmentNull(records.get(position).student0Ministry3);
		case 80://idStudent0Ministry3AssignmentColumnIndex
			return records.get(position).student0Ministry3 == null;
		case 81://idStudent0Ministry3AssistantColumnIndex
			return isParticipantNull(records.get(position).student0Ministry3);
		case 82://idStudent0Ministry4ColumnIndex
		case 83://idStudent0Ministry4NameColumnIndex
		case 84://idStudent0Ministry4FavoriteColumnIndex
			return isAssignmentNull(records.get(position).student0Ministry4);
		case 85://idStudent0Ministry4AssignmentColumnIndex
			return records.get(position).student0Ministry4 == null;
		case 86://idStudent0Ministry4AssistantColumnIndex
			return isParticipantNull(records.get(position).student0Ministry4);
		// Student1 from here and Student2 from 1571 repeat the Student0 tests at offsets of 23 and
		// 46.
		case 87://idStudent1ReaderColumnIndex
		case 88://idStudent1ReaderNameColumnIndex
		case 89://idStudent1ReaderFavoriteColumnIndex
			return isAssignmentNull(records.get(position).student1Reader);
		case 90://idStudent1Ministry1ColumnIndex
		case 91://idStudent1Ministry1NameColumnIndex
		case 92://idStudent1Ministry1FavoriteColumnIndex
			return isAssignmentNull(records.get(position).student1Ministry1);
		case 93://idStudent1Ministry1AssignmentColumnIndex
			return records.get(position).student1Ministry1 == null;
		case 94://idStudent1Ministry1AssistantColumnIndex
			return isParticipantNull(records.get(position).student1Ministry1);
		case 95://idStudent1Ministry2ColumnIndex
		case 96://idStudent1Ministry2NameColumnIndex
		case 97://idStudent1Ministry2FavoriteColumnIndex
			return isAssignmentNull(records.get(position).student1Ministry2);
		case 98://idStudent1Ministry2AssignmentColumnIndex
			return records.get(position).student1Ministry2 == null;
		case 99://idStudent1Ministry2AssistantColumnIndex
			return isParticipantNull(records.get(position).student1Ministry2);
		case 100://idStudent1Ministry3ColumnIndex
		case 101://idStudent1Ministry3NameColumnIndex
		case 102://idStudent1Ministry3FavoriteColumnIndex
			return isAssignmentNull(records.get(position).student1Ministry3);
		case 103://idStudent1Ministry3AssignmentColumnIndex
			return records.get(position).student1Ministry3 == null;
		case 104://idStudent1Ministry3AssistantColumnIndex
			return isParticipantNull(records.get(position).student1Ministry3);
		case 105://idStudent1Ministry4ColumnIndex
		case 106://idStudent1Ministry4NameColumnIndex
		case 107://idStudent1Ministry4FavoriteColumnIndex
			return isAssignmentNull(records.get(position).student1Ministry4);
		case 108://idStudent1Ministry4AssignmentColumnIndex
			return records.get(position).student1Ministry4 == null;
		case 109://idStudent1Ministry4AssistantColumnIndex
			return isParticipantNull(records.get(position).student1Ministry4);
		case 110://idStudent2ReaderColumnIndex
		case 111://idStudent2ReaderNameColumnIndex
		case 112://idStudent2ReaderFavoriteColumnIndex
			return isAssignmentNull(records.get(position).student2Reader);
		case 113://idStudent2Ministry1ColumnIndex
		case 114://idStudent2Ministry1NameColumnIndex
		case 115://idStudent2Ministry1FavoriteColumnIndex
			return isAssignmentNull(records.get(position).student2Ministry1);
		case 116://idStudent2Ministry1AssignmentColumnIndex
			return records.get(position).student2Ministry1 == null;
		case 117://idStudent2Ministry1AssistantColumnIndex
			return isParticipantNull(records.get(position).student2Ministry1);
		case 118://idStudent2Ministry2ColumnIndex
		case 119://idStudent2Ministry2NameColumnIndex
		case 120://idStudent2Ministry2FavoriteColumnIndex
			return isAssignmentNull(records.get(position).student2Ministry2);
		case 121://idStudent2Ministry2AssignmentColumnIndex
			return records.get(position).student2Ministry2 == null;
		case 122://idStudent2Ministry2AssistantColumnIndex
			return isParticipantNull(records.get(position).student2Ministry2);
		case 123://idStudent2Ministry3ColumnIndex
		case 124://idStudent2Ministry3NameColumnIndex
		case 125://idStudent2Ministry3FavoriteColumnIndex
			return isAssignmentNull(records.get(position).student2Ministry3);
		case 126://idStudent2Ministry3AssignmentColumnIndex
			return records.get(position).student2Ministry3 == null;
		case 127://idStudent2Ministry3AssistantColumnIndex
			return isParticipantNull(records.get(position).student2Ministry3);
		case 128://idStudent2Ministry4ColumnIndex
		case 129://idStudent2Ministry4NameColumnIndex
		case 130://idStudent2Ministry4FavoriteColumnIndex
			return isAssignmentNull(records.get(position).student2Ministry4);
		case 131://idStudent2Ministry4AssignmentColumnIndex
			return records.get(position).student2Ministry4 == null;
		case 132://idStudent2Ministry4AssistantColumnIndex
			return isParticipantNull(records.get(position).student2Ministry4);
		}
		// Any other column, including halls, livings, the week fields and unknown indexes, is
		// reported as not null.
		return false;
	}

}
