/*
 * Creates and migrates the app's SQLite schema and holds the queries and writes of the meeting
 * screens, built on DbAdapter helpers. Most reads assemble SQL text with "?" placeholders and
 * collect their arguments in a list in the order the placeholders appear, so helpers such as
 * inIds, period and personFilter must be called in text order. Week lists are built in memory:
 * periodRange and meetingDates give one date per week, stored rows are matched by weekKey, names
 * come from personMap, and the result is wrapped in a list cursor. Months are 0-based.
 */
package com.service.meetingschedule;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;

import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.DateValue;
import com.service.common.widgets.EditTextDate;
import com.service.placepicker.EditTextPlace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.database.DbAdapter;
import util.StringUtils;

public class MeetingScheduleQueries extends DbAdapter {

	public MeetingScheduleQueries(Context context, boolean readOnly) {
		super(context, readOnly);
	}

	/**
	 * Passed to openVersion. When an older database is opened, needsMigration asks for migration
	 * and migrate(…, 2) adds students_family.Pending, the column that new databases get from
	 * onCreateSchema.
	 */
	public static final int DB_VERSION = 2;

	// Tables. The code names students, congregation, service_groups, publictalks_subjects, publictalks,
	// publictalks_assignments, specialweeks, assignments, locations, arrangements, publishers_schedules
	// and absences; the other names are chosen here.
	public static final String TABLE_WEEKEND = "publictalks_assignments",
			TABLE_MIDWEEK = "midweek_meetings", TABLE_ASSIGNMENTS = "assignments",
			TABLE_ATTENDANT_WEEKS = "attendant_weeks", TABLE_ATTENDANT_BROTHERS = "attendant_brothers",
			TABLE_ARRANGEMENTS = "arrangements",
			TABLE_ARRANGEMENT_GROUPS = "arrangements_groups", TABLE_ARRANGEMENT_CONDUCTORS = "arrangements_conductors",
			TABLE_SERVICE = "service_assignments", TABLE_SERVICE_PUBLISHERS = "service_assignments_publishers",
			TABLE_SERVICE_GROUPS_LINK = "service_assignments_groups", TABLE_SCHEDULES = "publishers_schedules",
			TABLE_SCHEDULE_HOURS = "publishers_schedules_hours",
			TABLE_MEETING_TIMES = "meeting_times";

	public static final String yearWeek = "YearWeek", monthWeek = "MonthWeek", dayWeek = "DayWeek";
	public static final String yearIni = "YearIni", monthIni = "MonthIni", dayIni = "DayIni";
	public static final String yearEnd = "YearEnd", monthEnd = "MonthEnd", dayEnd = "DayEnd";
	public static final String yearBirth = "YearBirth", yearBapt = "YearBapt", yearLast = "YearLast";
	public static final String lastAssignment = "YearLast", prevAssignment = "YearPrev", nextAssignment = "YearNext";

	/**
	 * This only opens the database, like open(); callers use it before their first query.
	 */
	public void useFixedRequestCode() {
		openDatabase();
	}

	public void open() {
		openDatabase();
	}

	public void closeDatabase() {
		close();
	}

	@Override
	public boolean openDatabase() {
		// Opens at DB_VERSION only when not yet open, so repeated calls are cheap. The return
		// value says whether the database is open afterwards.
		if (!isDatabaseOpen())
			openVersion(DB_VERSION);
		return isDatabaseOpen();
	}

	@Override
	public boolean isDatabaseOpen() {
		return database != null && database.isOpen();
	}

	@Override
	public void setSecurityEnabled(boolean enable) {
		// Only switching security off does something (clearSecurity); switching it on is not
		// handled here.
		if (!enable)
			clearSecurity();
	}

	@Override
	public boolean isSecurityEnabled() {
		// Security counts as on exactly when the "security" table has at least one row.
		return !isTableEmpty("security");
	}

	@Override
	public void trimShortcuts() {
		// Dynamic shortcuts exist from API 25. Each call removes only the first listed one; with
		// three shortcuts listed, one call leaves two.
		if (Build.VERSION.SDK_INT >= 25) {
			ShortcutManager manager = context.getSystemService(ShortcutManager.class);
			List<ShortcutInfo> shortcuts = manager.getDynamicShortcuts();
			if (!shortcuts.isEmpty())
				manager.removeDynamicShortcuts(Arrays.asList(shortcuts.get(0).getId()));
		}
	}

	/**
	 * The Month column holds a 0-based month; the SQL elsewhere adds 1 before printf and subtracts
	 * 1 after strftime.
	 */
	private static final String DATE = "Year integer, Month integer, Day integer";

	private static String date(String suffix) {
		// For example, date("Ini") gives "YearIni integer, MonthIni integer, DayIni integer".
		return "Year" + suffix + " integer, Month" + suffix + " integer, Day" + suffix + " integer";
	}

	private static String ref(String column, String table, boolean cascade) {
		// For example, ref("idGroup", "service_groups", false) gives "idGroup integer references
		// service_groups(_id) on delete set null". Cascade removes the child row together with its
		// parent; set null keeps the row and clears the link.
		return column + " integer references " + table + "(_id) on delete " + (cascade ? "cascade" : "set null");
	}

	@Override
	public void onCreateSchema(SQLiteDatabase db) {
		// Every table starts with the same autoincrement _id, which the DbAdapter helpers use for
		// lookups by id.
		String id = "_id integer primary key autoincrement, ";
		// Read by StudentSaveFragment, MeetingScheduleListFragment, GeneralPreference, ServiceAssignmentDetailSave
		db.execSQL("create table congregation(" + id + "Name text not null, Favorite integer)");
		// Read by LocalCongregationPreference, StudentSaveFragment, the lists as GroupDesc
		db.execSQL("create table service_groups(" + id + "Name text not null)");
		// Read by StudentSaveFragment/StudentDetailFragment (students), SpeakerDetailFragment and SpeakerListFragment (speakers)
		StringBuilder students = new StringBuilder("create table students(").append(id)
				.append("FirstName text, MiddleName text, LastName text, IdContact text, thumbnailUri text, ")
				.append("SexMF integer, Disabled integer, Status integer, Pioneer integer, Favorite integer, ")
				.append(date("Birth")).append(", ").append(date("Bapt")).append(", ")
				.append(ref("idGroup", "service_groups", false)).append(", ")
				.append(ref("idCongregation", "congregation", false)).append(", ")
				.append("BibleReading integer, Assistant integer, InitialCall integer, ReturnVisits integer, ")
				.append("BibleStudy integer, Explaining integer, Talk integer, Frequency integer, discussion integer, DiscussionFrequency integer, ");
		// Each privilege gives a flag column and a frequency column, e.g. "Prayers integer,
		// PrayersFrequency integer, ". savePerson relies on these names when it defaults the
		// frequencies.
		for (String column : PRIVILEGES)
			students.append(column).append(" integer, ").append(column).append("Frequency integer, ");
		students.append("PublicMetropolitan integer, Transport integer, Approved integer, Rating integer, ")
				.append("Visiting integer, Symposium integer, ListTalks text, PhoneMobile text, Email text, Notes text)");
		db.execSQL(students.toString());
		// Family links (MeetingNavigator.saveListIdsFromIntent, StudentDetailSaveActivity, MeetingScheduleListFragment family list);
		// Pending=1 marks a link that the open person editor made and its Save has not kept yet
		db.execSQL("create table students_family(" + id + ref("idStudent", "students", true) + ", "
				+ ref("idMember", "students", true) + ", Pending integer)");
		// Read by PublicTalkListActivity, GeneralPreference, PublicTalkDetailSave
		db.execSQL("create table publictalks_subjects(" + id + "Name text not null)");
		// Read by PublicTalkListFragment, PublicTalkDetailSave/Fragment, SpeakerDetailActivity
		db.execSQL("create table publictalks(" + id + "Number integer, Title text, "
				+ ref("idGroup", "publictalks_subjects", false) + ", Disabled integer, Notes text)");
		// Weekend meeting: WeekendAssignmentDetailSave, SpeakerAssignmentFragment, MainActivity (ScheduleCursor2)
		db.execSQL("create table publictalks_assignments(" + id + DATE + ", " + date("Week") + ", "
				+ ref("idTalk", "publictalks", false) + ", " + ref("idStudent", "students", false) + ", "
				+ ref("idSymposium", "students", false) + ", " + ref("idCongregation", "congregation", false) + ", "
				+ ref("idChairman", "students", false) + ", " + ref("idReader", "students", false) + ", "
				+ ref("idPrayerC", "students", false) + ", Confirmed integer, Prayer integer, Song integer, Notes text)");
		// Read by SpecialEventsDetailSave/ListActivity, MeetingSpecialWeekFragment, MainActivity
		db.execSQL("create table specialweeks(" + id + DATE + ", " + date("Week") + ", WeekType integer, Notes text)");
		// Midweek meeting: MidweekAssignmentDetailSave, MainActivity (MeetingScheduleCursor)
		StringBuilder midweek = new StringBuilder("create table midweek_meetings(").append(id).append(DATE).append(", ")
				.append(date("Week"));
		// One students reference per midweek role, in MIDWEEK_ROLES order, each cleared (set null)
		// when the person is deleted.
		for (String column : MIDWEEK_ROLES)
			midweek.append(", ").append(ref(column, "students", false));
		midweek.append(", halls integer, livings integer, living1Time integer, living2Time integer, living3Time integer, ")
				.append("SongS integer, SongM integer, SongE integer, titleBibleReading text, titleTreasures text, ")
				.append("titleLiving1 text, titleLiving2 text, titleLiving3 text, Notes text)");
		db.execSQL(midweek.toString());
		// Student parts: StudentAssignmentListFragment, StudentDetailActivity, MainActivity
		db.execSQL("create table assignments(" + id + date("Week") + ", Assignment integer, "
				+ ref("idStudent", "students", false) + ", " + ref("idAssistant", "students", false)
				+ ", Hall integer, StudyPoint integer, StudyPointTxt text, Absent integer, Notes text, Time integer, OtherTxt text)");
		// Attendants: AttendantAssignmentDetailSave, AttendantsFragment (AttendantCursor), MainActivity
		db.execSQL("create table attendant_weeks(" + id + DATE + ", Notes text)");
		// Rows are cascaded with their week. deleteAttendantsRow also deletes them explicitly
		// before deleting the week.
		db.execSQL("create table attendant_brothers(" + id + ref("idWeek", "attendant_weeks", true)
				+ ", AttendantType integer, " + ref("idBrother", "students", false) + ")");
		// Read by LocationListActivity/Fragment, LocationDetailSave, EditTextPlace, ServiceAssignmentDetailSave
		db.execSQL("create table locations(" + id + "Name text, idGroup integer, Street text, City text, "
				+ "dbl_NE_Latitude real, dbl_NE_Longitude real, dbl_SW_Latitude real, dbl_SW_Longitude real, "
				+ "Disabled integer, Notes text)");
		// Field service arrangements: ArrangementListActivity, LocationListFragment2 (ScheduleCursor)
		db.execSQL("create table arrangements(" + id + ref("idLocation", "locations", false) + ", idGroup integer, "
				+ "DayOfWeek integer, HourStart text, HourEnd text, Option integer, shifts integer, publishers integer, "
				+ date("Ini") + ", " + date("End") + ", Disabled integer, Notes text)");
		// Group and conductor links cascade with their arrangement and with the group or person.
		db.execSQL("create table arrangements_groups(" + id + ref("idArrangement", "arrangements", true) + ", "
				+ ref("idGroup", "service_groups", true) + ")");
		db.execSQL("create table arrangements_conductors(" + id + ref("idArrangement", "arrangements", true) + ", "
				+ ref("idConductor", "students", true) + ")");
		// Field service assignments: ServiceAssignmentDetailSave, ServiceAssignmentFragment (LocationGroupCursor), MainActivity
		db.execSQL("create table service_assignments(" + id + ref("idLocation", "locations", false) + ", idGroup integer, "
				+ ref("idArrangement", "arrangements", false) + ", " + DATE + ", HourStart text, HourEnd text, "
				+ "publishers integer, " + ref("idConductor", "students", false) + ", Notes text)");
		// Shift rows cascade with their service assignment. A deleted publisher only clears
		// idPublisher, which leaves an empty place.
		db.execSQL("create table service_assignments_publishers(" + id + ref("idAssignment", "service_assignments", true)
				+ ", HourStart text, HourEnd text, " + ref("idPublisher", "students", false) + ")");
		db.execSQL("create table service_assignments_groups(" + id + ref("idAssignment", "service_assignments", true)
				+ ", " + ref("idGroup", "service_groups", true) + ")");
		// Availability: PublisherScheduleDetailSave, PublisherScheduleFragment (AbsenceCursor), StudentDetailActivity
		db.execSQL("create table publishers_schedules(" + id + ref("idPublisher", "students", true) + ", "
				+ date("Ini") + ", " + date("End") + ", availability integer, Notes text)");
		// Hour rows cascade with their availability period, and the period cascades with its
		// publisher.
		db.execSQL("create table publishers_schedules_hours(" + id + ref("idSchedule", "publishers_schedules", true)
				+ ", DayOfWeek integer, HourStart text, HourEnd text)");
		// Read by AbsencesFragment, MeetingNavigator.loadAbsenceBundle
		db.execSQL("create table absences(" + id + ref("idPublisher", "students", true) + ", " + date("Ini") + ", "
				+ date("End") + ", Notes text)");
		// Meeting times: LocalCongregationPreference
		db.execSQL("create table meeting_times(" + id + DATE + ", Weekend integer, DayOfWeek integer, Hour text, Notes text)");
	}

	@Override
	public boolean needsMigration(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any older version needs migration; an equal or newer one does not.
		return oldVersion < newVersion;
	}

	@Override
	public void migrate(SQLiteDatabase db, int version) {
		// Version 2 is the only step: it adds the Pending column used by the family editor
		// (addFamilyMembers, clearFamilyOperation, updateStudentSchedules).
		if (version == 2)
			db.execSQL("alter table students_family add column Pending integer");
	}

	/**
	 * These names are the students flag columns; each also has a "…Frequency" column. savePerson
	 * gives a new person 100 in each frequency that its values leave out.
	 */
	private static final String[] PRIVILEGES = { "Prayers", "ChairmanLAMM", "Treasures", "Gems",
			"Counselor", "Living", "CongregationBS", "ReaderBS", "Chairman", "ReaderW", "FieldServiceMeeting",
			"PublicWitnessing", "AttendantReception", "AttendantHall", "AttendantSoundVideo",
			"AttendantVideoconference", "AttendantMicrophones", "AttendantStage" };
	/**
	 * The index order here is shared by createMidweekValues' ids, ROLE_NAMES, the roles array of
	 * the midweek getCursorByCard, and importMidweekAssignment's brothers. Reordering it shifts
	 * all of them.
	 */
	private static final String[] MIDWEEK_ROLES = { "idChairmanLAMM", "idPrayerO", "idTreasures", "idGems",
			"idCounselor1", "idCounselor2", "idLiving1", "idLiving2", "idLiving3", "idCongregationBS", "idReaderBS",
			"idPrayerC" };

	// Week types of specialweeks: 1 visit, 2 assembly, 3 convention, 4 memorial, 5 special talk, 6 other.
	public static boolean isMeetingWeekType(int weekType) {
		// True for 2, 3, 4 and 6; false for 0 (no special week), 1 and 5. For example, an assembly
		// (2) gives true and a visit (1) gives false.
		return weekType >= 2 && weekType != 5;
	}

	public static boolean isAssemblyWeek(int weekType) {
		return weekType == 2 || weekType == 3;
	}

	/** The special week touches the weekend meeting: a memorial only when it falls on a weekend day. */
	public static boolean isBlockedWeek(int weekType, DateValue date) {
		// Any special week counts except a memorial on a weekday. A memorial (4) on a Wednesday
		// gives false and one on a Sunday gives true; a visit (1) gives true.
		return weekType != 0 && (weekType != 4 || date.isWeekendDay());
	}

	/** The special week touches the midweek meeting: no special talk, a memorial only on a weekday. */
	public static boolean isEligibleForPeriod(int weekType, DateValue date) {
		// Examples: a memorial on a Wednesday gives true, a memorial on a Sunday gives false, a
		// special talk (5) gives false, and 0 gives false.
		return weekType != 0 && weekType != 5 && (weekType != 4 || !date.isWeekendDay());
	}

	/** The midweek meeting is held that week. */
	public static boolean canAssign(int weekType, DateValue date) {
		// False only for types 2, 3 and 6, and for a memorial on a weekday. Type 0, a visit (1), a
		// special talk (5) and a memorial on a weekend day all give true.
		return !(isMeetingWeekType(weekType) && isEligibleForPeriod(weekType, date));
	}

	public static boolean isSpecialStatus(int weekType) {
		return isMeetingWeekType(weekType);
	}

	/** Card 1-6: reception, hall, sound/video, videoconference, microphones, stage. */
	public static String getMeetingLabel(Context context, int attendantType) {
		int[] labels = { R.string.attendant_reception, R.string.attendant_hall, R.string.attendant_sound_video,
				R.string.attendant_videoconference, R.string.attendant_microphones, R.string.attendant_stage };
		// Types outside 1 to 6, such as 0 or 7, give "".
		return attendantType >= 1 && attendantType <= 6 ? context.getString(labels[attendantType - 1]) : "";
	}

	public static String buildFilter(String table, String suffix, boolean ascending) {
		// This is the ORDER BY text from buildOrderBy, not a WHERE filter.
		return buildOrderBy(table, suffix, ascending);
	}

	/** A person in a role: id, name (label), favorite (count); also an availability or absence row. */
	public static class Assignment {
		public long id;
		public String label, label2;
		public int count, availability;
		public DateValue begin, end;

		public boolean isUnset() {
			// 0 means no person: no row has id 0, and the maps return null for missing ids rather
			// than an object with id 0.
			return id == 0;
		}
	}

	/** A student part: display is the part, note the assistant. */
	public static class Participant extends Assignment {
		/**
		 * addStudentParts sets display to the part type number as text and note to the assistant's
		 * name (null without one).
		 */
		public String display, note;

		public boolean hasName() {
			return !StringUtils.isEmpty(label);
		}
	}

	/** One midweek week (MeetingScheduleCursor). */
	public static class WeekRecord {
		/**
		 * id stays 0 when the week has no stored midweek record. specialEventId is the
		 * specialweeks _id of that week, or 0.
		 */
		public long id, specialEventId;
		public DateValue date, week;
		public int weekType, halls, livings, songStart, songMiddle, songEnd, living1Time, living2Time, living3Time,
				readerTime, ministry1Time, ministry2Time, ministry3Time, ministry4Time;
		public String notes, titleBibleReading, titleTreasures, titleLiving1, titleLiving2, titleLiving3;
		public Assignment chairman, openingPrayer, treasures, gems, counselor1, counselor2, living1, living2, living3,
				congregationBibleStudy, bibleStudyReader, closingPrayer;
		public Participant student0Reader, student1Reader, student2Reader, student0Ministry1, student0Ministry2,
				student0Ministry3, student0Ministry4, student1Ministry1, student1Ministry2, student1Ministry3,
				student1Ministry4, student2Ministry1, student2Ministry2, student2Ministry3, student2Ministry4;
	}

	/** One row of ScheduleCursor. */
	public static class ScheduleRow {
		public long id, parentId;
		/**
		 * arrangements() fills these fields with arrangement columns: confirmed is the location
		 * type, hall is Disabled, month is Option, studentName and assistantName are the start and
		 * end hours, congregationId is shifts, and chairmanCount is publishers. slot, day and
		 * hall2 hold the start day, month and year; chairmanId, chairmanName and chairmanFavorite
		 * hold the end day, month and year. firstName holds the notes, lastName and phone the
		 * group ids and names, and email and extra the conductor ids and names.
		 */
		public String title, notes, studentName, assistantName, firstName, lastName, phone, email, extra;
		public int confirmed, hall, hall2, dayOfWeek, month, day, slot, congregationId, chairmanCount, chairmanFavorite,
				chairmanId, chairmanName;
	}

	/** One weekend week (ScheduleCursor2). */
	public static class ScheduleEntry {
		public long id, talkId, studentId, symposiumId, chairmanId, readerId, prayerId, congregationId, specialEventId;
		public DateValue date, week;
		/**
		 * The …Favorite fields hold the person's Favorite value taken from personMap
		 * (Assignment.count), and 0 when the role is empty.
		 */
		public int weekType, confirmed, prayer, song, number, invitations, studentFavorite, symposiumFavorite,
				chairmanFavorite, readerFavorite, prayerFavorite;
		public String studentName, symposiumName, chairmanName, readerName, prayerName, congregationName, title, notes;
	}

	/** One week of student parts (AssignmentCursor); count is the hall, countB the week type. */
	public static class ArrangementGroup {
		public long id;
		public DateValue date;
		public List<AssignmentEntry> entries = new ArrayList<>();
		/**
		 * count and countB are whole-week values; the parts of the week are in entries.
		 */
		public int count, countB;

		public static class AssignmentEntry {
			public int code, duration;
			public String name, assistantName, title;
		}
	}

	// ---- persons (students) ----
	private static final String PERSON_FROM = " FROM students LEFT JOIN service_groups ON students.idGroup=service_groups._id"
			+ " LEFT JOIN congregation ON students.idCongregation=congregation._id";
	/**
	 * Local persons and visiting speakers share the students table. They are told apart only by
	 * whether idCongregation is set.
	 */
	private static final String LOCAL = " AND students.idCongregation IS NULL", SPEAKER = " AND students.idCongregation IS NOT NULL";

	private static List<String> withArg(List<String> args, long value) {
		// Returns the same list, so a call can build an argument list inline.
		args.add(String.valueOf(value));
		return args;
	}

	private static Cursor first(Cursor cursor) {
		// Callers read the current row directly or test isFirst. An empty cursor comes back
		// positioned on no row.
		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
	}

	/** " IN (?,?,…)" for a csv id list, its values added to args. */
	private static String inIds(String ids, List<String> args) {
		// Blank entries are skipped and values are trimmed. "3, 7," gives " IN (?,?)" with args
		// "3" and "7". Null or "" gives " IN (NULL)", which matches no row, and NOT IN (NULL) also
		// matches none.
		StringBuilder in = new StringBuilder(" IN (");
		for (String id : (ids == null ? "" : ids).split(",")) {
			if (id.trim().length() > 0) {
				in.append("?,");
				args.add(id.trim());
			}
		}
		// A trailing comma means at least one id was added, so that comma is removed; otherwise
		// NULL fills the empty list.
		if (in.charAt(in.length() - 1) == ',')
			in.setLength(in.length() - 1);
		else
			in.append("NULL");
		return in.append(")").toString();
	}

	private Cursor persons(String columns, String where, List<String> args, String orderBy) {
		return persons(columns, "", where, args, orderBy);
	}

	/** join: more tables after the person's own. */
	private Cursor persons(String columns, String join, String where, List<String> args, String orderBy) {
		// The caller's columns must start with ", " and each where fragment with " AND", because
		// they are appended after " WHERE 1". Placeholders in columns come before those in join
		// and where, so args must follow that order. Without an order, rows are sorted by
		// FullName.
		String sql = "SELECT students.*, " + buildFullNameLocal("students") + " AS FullName, service_groups.Name AS GroupDesc,"
				+ " congregation.Name AS Congregation" + columns + PERSON_FROM + join + " WHERE 1" + where
				+ (StringUtils.isEmpty(orderBy) ? " ORDER BY FullName" : " ORDER BY " + orderBy);
		return rawQueryList(sql, args);
	}

	private String personFilter(String kind, String search, long groupId, List<String> args) {
		StringBuilder where = new StringBuilder(kind);
		where.append(buildLikeTerms(search, buildFullNameLocal("students")));
		// groupId 5 keeps pioneers and -3 keeps persons without a group. 0 to 2 keep Status at or
		// above it, and 3, 4 and 6 or more keep that exact status. -2 and other negatives add no
		// filter. For example, 2 gives " AND students.Status>=?" with arg "2".
		if (groupId == 5) {
			where.append(" AND students.Pioneer=1");
		} else if (groupId == -3) {
			where.append(" AND students.idGroup IS NULL");
		} else if (groupId >= 0) {
			where.append(" AND students.Status").append(groupId <= 2 ? ">=?" : "=?");
			args.add(String.valueOf(groupId));
		}
		return where.toString();
	}

	private Cursor personList(String kind, String orderBy, String search, long groupId) {
		List<String> args = new ArrayList<>();
		return persons("", personFilter(kind, search, groupId, args), args, orderBy);
	}

	public Cursor queryBrothers(String orderBy, String filter, long groupId, int itemId, boolean groupBy, Bundle args) {
		// Local brothers are persons with no congregation and SexMF 1. personSearch turns this
		// into a role search or a plain list.
		return personSearch(LOCAL + " AND students.SexMF=1", orderBy, filter, groupId, itemId, args);
	}

	public Cursor searchStudents(String orderBy, String filter, long groupId, int itemId, boolean groupBy, Bundle args) {
		return queryBrothers(orderBy, filter, groupId, itemId, groupBy, args);
	}

	public Cursor queryPublishers(String orderBy, String filter, long groupId, int itemId, boolean groupBy, Bundle args) {
		return personSearch(LOCAL, orderBy, filter, groupId, itemId, args);
	}

	public Cursor getAssignmentsByDate(String orderBy, String filter, long groupId, int itemId, boolean groupBy, Bundle args) {
		return queryPublishers(orderBy, filter, groupId, itemId, groupBy, args);
	}

	public Cursor queryStudents(String orderBy, String filter, long groupId, int itemId, boolean groupBy, Bundle args) {
		return personSearch(LOCAL, orderBy, filter, groupId, itemId, args);
	}

	/** Conductor suggestions. */
	public Cursor searchStudents(String constraint, Bundle args) {
		// Local brothers with no status filter (-2), searched by the constraint.
		return personList(LOCAL + " AND students.SexMF=1", null, constraint, -2);
	}

	/** The persons with Checked = linked to familyId; only the members when filterParent (the family page). */
	public Cursor queryFamily(String orderBy, String filter, long groupId, int itemId, boolean groupBy, long familyId,
			boolean filterParent, boolean editing) {
		List<String> args = new ArrayList<>();
		// Arg order follows the SQL: first familyId for the EXISTS in the Checked column, then
		// personFilter's values, then familyId again for "students._id<>?", which keeps the family
		// head out of his own list.
		args.add(String.valueOf(familyId));
		String where = personFilter(LOCAL, filter, groupId, args) + " AND students._id<>?";
		args.add(String.valueOf(familyId));
		// With filterParent, " AND Checked" filters on the select-list alias, so only persons
		// linked from familyId remain. Links that are still pending count here too.
		return persons(", EXISTS(SELECT 1 FROM students_family f WHERE f.idStudent=? AND f.idMember=students._id) AS Checked",
				where + (filterParent ? " AND Checked" : ""), args, orderBy);
	}

	public Cursor buildStudentQuery(String search, String filter, String orderBy, int itemId, boolean groupBy, long familyId,
			boolean filterParent, boolean editing, boolean export) {
		return queryFamily(orderBy, search, -2, itemId, groupBy, familyId, filterParent, editing);
	}

	private static long groupOf(AppHelper.GroupFilter filter) {
		// No filter maps to -2, which personFilter reads as "no status filter".
		return filter == null ? -2 : filter.groupId;
	}

	public Cursor getStudentsCursorWithOptions(String search, String filter, AppHelper.GroupFilter group, int sort,
			boolean groupBy, Bundle args, boolean export, boolean all) {
		return queryBrothers(null, search, groupOf(group), sort, groupBy, args);
	}

	public Cursor getStudentsWithOptions(String search, String filter, String orderBy, int itemId, boolean groupBy,
			Bundle args, boolean export, boolean all) {
		return queryBrothers(orderBy, search, -2, itemId, groupBy, args);
	}

	public Cursor getAssignmentsForSelection(String search, String filter, AppHelper.GroupFilter group, int sort,
			boolean groupBy, Bundle args, boolean export, boolean all) {
		return queryPublishers(null, search, groupOf(group), sort, groupBy, args);
	}

	public Cursor getAssignmentsByDateWithOptions(String search, String filter, String orderBy, int itemId,
			boolean groupBy, Bundle args, boolean export, boolean all) {
		return queryPublishers(orderBy, search, -2, itemId, groupBy, args);
	}

	public Cursor queryStudentsWithBundle(String search, String filter, AppHelper.GroupFilter group, int sort,
			boolean groupBy, Bundle args, boolean export) {
		return queryStudents(null, search, groupOf(group), sort, groupBy, args);
	}

	public Cursor queryStudentsFiltered(String search, String filter, String orderBy, int itemId, boolean groupBy,
			Bundle args, boolean export) {
		return queryStudents(orderBy, search, -2, itemId, groupBy, args);
	}

	public Cursor queryStudentsByIds(String search, String ids, MeetingScheduleListFragment.PersonType type,
			boolean export, boolean all) {
		List<String> args = new ArrayList<>();
		// The persons whose _id is in the comma-separated ids, ordered by FullName. Empty ids give
		// no rows.
		return persons("", " AND students._id" + inIds(ids, args), args, null);
	}

	public Cursor getStudentsCursor() {
		return persons("", "", new ArrayList<String>(), null);
	}

	public Cursor queryPersons(String ids) {
		return queryStudentsByIds(null, ids, null, false, false);
	}

	public Cursor queryStudentNames(String ids) {
		List<String> args = new ArrayList<>();
		// Only _id, the full name as Name, and Favorite of the listed persons.
		return rawQueryList("SELECT _id, " + buildFullNameLocal("students") + " AS Name, Favorite FROM students WHERE _id"
				+ inIds(ids, args), args);
	}

	public Cursor queryStudentsByIds(String ids) {
		return queryPersons(ids);
	}

	/** Speakers export by id, with the speaker list's columns that its sort orders use; perTalk as in speakers. */
	public Cursor queryStudentsByIds(String orderBy, String ids, int sort, boolean perTalk, boolean b2, boolean b3) {
		List<String> args = new ArrayList<>();
		return speakers(orderBy, null, -2, " AND students._id" + inIds(ids, args), args, perTalk);
	}

	/** The column (Email, PhoneMobile) of the listed persons. */
	public Cursor getStudentsByIds(String ids, String column) {
		List<String> args = new ArrayList<>();
		// The column name goes into the SQL text as given. Persons whose value in that column is
		// null are left out, so "Email" lists only those with an email.
		return rawQueryList("SELECT " + column + ", _id, " + buildFullNameLocal("students") + " AS FullName"
				+ " FROM students WHERE _id" + inIds(ids, args) + " AND " + column + " IS NOT NULL", args);
	}

	/** The person of that full name (MeetingNavigator.countByName passes the name and the privilege column). */
	public long findStudentId(String name, String column) {
		return getStudentIdByName(name);
	}

	public long getStudentIdByName(String name) {
		// The name is trimmed before comparison, and null compares as "". The result is 0 when no
		// person has that full name, which callers such as getCongregationId read as none.
		return findIdWhere("students", buildFullNameLocal("students") + "=?", new String[] { name == null ? "" : name.trim() });
	}

	public long getStudentCongregation(long id) {
		return readLongById("students", "idCongregation", id);
	}

	private Cursor person(long id) {
		List<String> args = new ArrayList<>();
		args.add(String.valueOf(id));
		// One person with FullName, GroupDesc and Congregation, positioned on the row.
		return first(persons("", " AND students._id=?", args, null));
	}

	public Cursor getStudentWithGroup(long id) {
		return person(id);
	}

	public Cursor queryStudentWithCongregation(long id) {
		return person(id);
	}

	public Cursor queryStudentsWithCongregation(long id) {
		return person(id);
	}

	/** The person's family on his detail page: the persons linked to him, either way, whose link is saved. */
	public Cursor queryStudentSchedule(long id) {
		List<String> args = new ArrayList<>();
		args.add(String.valueOf(id));
		args.add(String.valueOf(id));
		// Links count in both directions. Rows with Pending=1 are left out, so members added in an
		// editor that was never saved do not show. The id is bound twice, once for each direction.
		return persons("", " AND EXISTS(SELECT 1 FROM students_family f WHERE IfNull(f.Pending,0)=0 AND ((f.idStudent=? AND f.idMember=students._id)"
				+ " OR (f.idMember=? AND f.idStudent=students._id)))", args, null);
	}

	public String getThumbnailUri(long id) {
		return readStringById("students", "thumbnailUri", id);
	}

	public String getListTalks(long id) {
		return readStringById("students", "ListTalks", id);
	}

	public boolean setFavorite(long id, int favorite) {
		ContentValues values = new ContentValues();
		values.put("Favorite", favorite);
		return updateRowById("students", values, id);
	}

	public boolean updateStudentFavorite(long id, int favorite) {
		return setFavorite(id, favorite);
	}

	public boolean updateStudentSchedule(long id, ContentValues values) {
		return updateRowById("students", values, id);
	}

	/** The person editor's Save; it also keeps the family links that the editor made. */
	public boolean updateStudentSchedules(long id, ContentValues values) {
		ContentValues kept = new ContentValues();
		// Links made while editing this person lose Pending (set to null), which makes them saved.
		// The person row is written afterwards; the return value reflects only that row update.
		kept.putNull("Pending");
		updateRowByColumn("students_family", kept, "idStudent", id);
		return updateStudentSchedule(id, values);
	}

	public long insertStudentRecord(ContentValues values) {
		return insertValues("students", values);
	}

	public boolean updateStudentColumn(String column, int value, String ids) {
		List<String> args = new ArrayList<>();
		// Sets one integer column on every listed person; empty ids update no row.
		String where = "_id" + inIds(ids, args);
		ContentValues values = new ContentValues();
		values.put(column, value);
		return updateRowsList("students", values, where, args);
	}

	public boolean deleteStudent(long id) {
		return deleteById("students", id);
	}

	public boolean deleteStudent2(long id) {
		return deleteStudent(id);
	}

	/** Called by StudentListActivity.deleteStudent on the absences tab: deletes the absence. */
	public boolean hasAbsence(long id) {
		return deleteAbsence(id);
	}

	/** Disables the person's row. */
	public boolean disableStudent(long id) {
		ContentValues values = new ContentValues();
		values.put("Disabled", 1);
		return updateRowById("students", values, id);
	}

	public boolean disableStudentRecord(long id) {
		return disableStudent(id);
	}

	/** Puts the listed students into the service group. */
	public boolean updateStudent(String ids, long groupId) {
		// idGroup is set to groupId as given, even 0 or negative, unlike putId, which would store
		// null for those.
		return updateStudentsColumn(ids, "idGroup", groupId);
	}

	/** Links the listed persons to the congregation. */
	public boolean existsCongregation(String ids, long congregationId) {
		return updateStudentsColumn(ids, "idCongregation", congregationId);
	}

	private boolean updateStudentsColumn(String ids, String column, long value) {
		List<String> args = new ArrayList<>();
		String where = "_id" + inIds(ids, args);
		ContentValues values = new ContentValues();
		values.put(column, value);
		return updateRowsList("students", values, where, args);
	}

	/** Suggestions for a role (option = role code); args may carry "ListIds" to leave out. */
	public Cursor searchStudentsByName(CharSequence constraint, int option, Bundle args) {
		List<String> values = new ArrayList<>();
		// Only enabled local persons. The picker's own ids in "ListIds" are excluded with NOT IN,
		// and their values are appended after personFilter's values in text order.
		String where = personFilter(LOCAL, constraint == null ? null : constraint.toString(), -2, values)
				+ " AND IfNull(students.Disabled,0)=0";
		if (args != null && !StringUtils.isEmpty(args.getString("ListIds")))
			where += " AND students._id NOT" + inIds(args.getString("ListIds"), values);
		return persons("", where, values, null);
	}

	public Cursor getStudentsList(String constraint) {
		return personList(LOCAL + " AND IfNull(students.Disabled,0)=0", null, constraint, -2);
	}

	/** A speaker's ListTalks as ",3,7,", for a LIKE '%,number,%' match. */
	private static final String LIST_TALKS = "',' || Replace(IfNull(students.ListTalks,''),' ','') || ','";

	/** perTalk: a row per talk of the speaker's ListTalks, with its Number and Title, a speaker's rows together. */
	private Cursor speakers(String orderBy, String search, long congregationId, String extra, List<String> args, boolean perTalk) {
		// Speakers are persons with a congregation.
		String where = SPEAKER + buildLikeTerms(search, buildFullNameLocal("students"));
		if (congregationId > 0) {
			where += " AND students.idCongregation=?";
			// The congregation id goes to the front of args because its placeholder comes before
			// those of extra, which the caller's args belong to.
			args.add(0, String.valueOf(congregationId));
		}
		String talks = "(SELECT %s FROM publictalks_assignments a WHERE a.idStudent=students._id%s) AS %s";
		String last = " ORDER BY a.Year DESC, a.Month DESC, a.Day DESC LIMIT 1";
		// Without perTalk, Number is the count of all the speaker's weekend records. With perTalk
		// it is the talk number from the join.
		String number = perTalk ? "publictalks.Number AS Number, publictalks.Title AS Title" : String.format(talks, "COUNT(*)", "", "Number");
		// The LEFT JOIN gives one row per talk whose number is in ListTalks, and a single row with
		// null Number and Title for a speaker with no matching talks.
		String join = perTalk ? " LEFT JOIN publictalks ON " + LIST_TALKS + " LIKE '%,' || publictalks.Number || ',%'" : "";
		if (perTalk)
			orderBy = (StringUtils.isEmpty(orderBy) ? "FullName" : orderBy) + ", students._id, publictalks.Number";
		// Invitations counts the speaker's unconfirmed records (Confirmed null or 0). YearLast,
		// MonthLast and DayLast come from his latest record. GroupSort is 1 for persons without a
		// congregation.
		return persons(", " + String.format(talks, "COUNT(*)", " AND IfNull(a.Confirmed,0)=0", "Invitations") + ", "
				+ number + ", " + String.format(talks, "a.Year", last, "YearLast") + ", "
				+ String.format(talks, "a.Month", last, "MonthLast") + ", " + String.format(talks, "a.Day", last, "DayLast")
				+ ", (congregation.Name IS NULL) AS GroupSort",
				join, where + extra, args, "FullName".equals(orderBy) ? null : orderBy);
	}

	/** viewMode is SpeakerListActivity's drawer row: 0 all, 1 to 4 those with an invitation of that status (Confirmed 0 to 3); perTalk as in speakers. */
	public Cursor queryStudentsWeek(String orderBy, String search, long congregationId, int viewMode, int sort,
			boolean perTalk, boolean b2) {
		// The last tab (-3) lists the unlinked (disabled) speakers, the others only the linked ones.
		boolean status = viewMode >= 1 && viewMode <= 4;
		// Tab -3 lists disabled speakers without a congregation filter, since -3 is not > 0.
		// viewMode 1 to 4 maps to Confirmed 0 to 3; for example, viewMode 2 binds 1.
		return speakers(orderBy, search, congregationId, (congregationId == -3 ? " AND students.Disabled=1" : " AND IfNull(students.Disabled,0)=0")
				+ (status ? " AND EXISTS(SELECT 1 FROM publictalks_assignments a WHERE a.idStudent=students._id"
				+ " AND IfNull(a.Confirmed,0)=CAST(? AS INTEGER))" : ""), status ? withArg(new ArrayList<String>(), viewMode - 1) : new ArrayList<String>(), perTalk);
	}

	public Cursor findAvailableStudents(String orderBy, String search, long congregationId, int viewMode, int sort,
			long excludeId) {
		List<String> args = new ArrayList<>();
		// The same speaker columns, leaving out excludeId.
		return speakers(orderBy, search, congregationId, " AND students._id<>" + "?", withArg(args, excludeId), false);
	}

	/** Our visiting speakers with their outgoing talks before (Prev) and after (Next) the date, and the latest one (Recent). */
	public Cursor getStudentsWithAssignmentHistory(String orderBy, String search, DateValue date, long talkId) {
		List<String> args = new ArrayList<>();
		// The date becomes a yyyymmdd-style number with a 0-based month, e.g. 5 March 2024 gives
		// 20240205. An empty date gives 0, so Prev finds nothing and Next finds every record.
		String key = String.valueOf(date == null || date.isEmpty() ? 0 : date.year * 10000 + date.month * 100 + date.day);
		String[][] blocks = { { "Prev", " AND a.Year*10000+a.Month*100+a.Day<CAST(? AS INTEGER) ORDER BY a.Year DESC, a.Month DESC, a.Day DESC" },
				{ "Next", " AND a.Year*10000+a.Month*100+a.Day>CAST(? AS INTEGER) ORDER BY a.Year, a.Month, a.Day" }, { "Recent", " ORDER BY a.Year DESC, a.Month DESC, a.Day DESC" } };
		StringBuilder columns = new StringBuilder();
		for (String[] block : blocks)
			for (String column : new String[] { "c.Name AS Congregation", "a.Year AS Year", "a.Month AS Month", "a.Day AS Day" }) {
				// For each block this adds four subqueries: "c.Name AS Congregation" gives select
				// "c.Name" aliased CongregationPrev, and likewise YearPrev…DayNext,
				// YearRecent…DayRecent. Only talks given elsewhere (idCongregation > 0) count.
				columns.append(", (SELECT ").append(column.substring(0, column.indexOf(' '))).append(" FROM publictalks_assignments a LEFT JOIN congregation c ON a.idCongregation=c._id"
						+ " WHERE a.idStudent=students._id AND a.idCongregation>0").append(block[1]).append(" LIMIT 1) AS ").append(column.substring(column.lastIndexOf(' ') + 1)).append(block[0]);
				// Prev and Next each bind the key once per subquery (8 args); Recent binds none.
				if (!"Recent".equals(block[0]))
					args.add(key);
			}
		String time = ", IfNull(%s(SELECT %s(a.Year*10000+a.Month*100+a.Day) FROM publictalks_assignments a WHERE a.idStudent=students._id AND a.idCongregation>0"
				+ " AND a.Year*10000+a.Month*100+a.Day%sCAST(? AS INTEGER))%s, 99999999) AS Time%s";
		// TimePrev and TimeNext are differences between date numbers, not day counts. For example,
		// key 20240205 with a previous talk at 20240110 gives 95. Without such a talk the value is
		// 99999999. Each of the two uses the key twice, hence the four further args.
		columns.append(String.format(time, "CAST(? AS INTEGER)-", "MAX", "<", "", "Prev")).append(String.format(time, "", "MIN", ">", "-CAST(? AS INTEGER)", "Next"));
		args.addAll(java.util.Arrays.asList(key, key, key, key));
		// Only persons marked Visiting=1 are listed.
		return persons(columns.toString(), " AND students.Visiting=1" + buildLikeTerms(search, buildFullNameLocal("students")), args, "FullName".equals(orderBy) ? null : orderBy);
	}

	/** The speakers who gave the talk: one row per weekend record (its _id, date, Confirmed), with the speaker's columns. */
	public Cursor getPublicTalkStudents(String orderBy, long talkId) {
		// The inner join keeps only records with a stored speaker. By default they are ordered
		// oldest first by the record date.
		return rawQueryArgs("SELECT publictalks_assignments.*, students.IdContact, students.thumbnailUri, students.Rating, students.Status,"
				+ " students.Pioneer, students.PhoneMobile, students.Email, " + buildFullNameLocal("students") + " AS FullName,"
				+ " congregation.Name AS Congregation FROM publictalks_assignments INNER JOIN students ON publictalks_assignments.idStudent=students._id"
				+ " LEFT JOIN congregation ON students.idCongregation=congregation._id WHERE publictalks_assignments.idTalk=? ORDER BY "
				+ (StringUtils.isEmpty(orderBy) ? "publictalks_assignments.Year, publictalks_assignments.Month, publictalks_assignments.Day" : orderBy),
				args(talkId));
	}

	/** Speakers whose ListTalks holds the talk. */
	public Cursor queryPublicTalkSpeakers(String orderBy, long talkId, boolean export) {
		List<String> args = new ArrayList<>();
		args.add(String.valueOf(talkId));
		// The subquery builds the talk's number pattern, e.g. '%,12,%' for talk number 12. That
		// pattern is matched against each speaker's ListTalks, so the speakers who list the talk
		// are kept.
		return speakers(orderBy, null, -2, " AND " + LIST_TALKS + " LIKE"
				+ " (SELECT '%,' || Number || ',%' FROM publictalks WHERE _id=?)", args, false);
	}

	/** Id of the speaker with this name (symposium field), 0 when none. */
	public long countStudentsByName(String name, boolean speakersOnly) {
		// Returns an id, not a count; 0 when nobody has that full name. With speakersOnly, local
		// persons do not match.
		return findIdWhere("students", buildFullNameLocal("students") + "=?" + (speakersOnly ? SPEAKER : ""),
				new String[] { name == null ? "" : name.trim() });
	}

	public Cursor queryStudentsByName(String name, long congregationId) {
		List<String> args = new ArrayList<>();
		args.add(name == null ? "" : name.trim());
		args.add(String.valueOf(congregationId));
		// IfNull makes congregationId 0 match local persons, whose idCongregation is null.
		return first(persons("", " AND FullName=? AND IfNull(students.idCongregation,0)=CAST(? AS INTEGER)", args, null));
	}

	/** Invitations of a speaker: its weekend talks. */
	public Cursor getAssignmentsByStudent(long studentId) {
		// Every weekend record of the person, including records without a talk, which get null
		// Number and Title. Newest first.
		return rawQueryArgs("SELECT a.*, t.Number, t.Title FROM publictalks_assignments a LEFT JOIN publictalks t"
				+ " ON a.idTalk=t._id WHERE a.idStudent=? ORDER BY a.Year DESC, a.Month DESC, a.Day DESC",
				new String[] { String.valueOf(studentId) });
	}

	/** The student's parts, newest first; groupOrWeekType > 0 keeps that part type. */
	public Cursor loadStudentAssignments(long studentId, long groupOrWeekType, String orderBy, boolean assistant) {
		String name = buildFullNameLocal("s");
		String other = buildFullNameLocal("o");
		// AssignmentAssistant holds the part type only when the person was the assistant, and null
		// when he was the student.
		String sql = "SELECT a._id, a.YearWeek, a.MonthWeek, a.DayWeek, " + partDate("a") + ", a.Assignment, a.Hall, a.StudyPoint,"
				+ " a.StudyPointTxt, a.Absent, a.Notes AS AssignmentNotes, a.idStudent, a.idAssistant,"
				+ " " + name + " AS StudentName, " + other + " AS AssistantName, CASE WHEN a.idAssistant=? THEN a.Assignment END AS AssignmentAssistant,"
				+ " specialweeks.WeekType, specialweeks.Notes, a.Time FROM " + datedAssignments() + " a LEFT JOIN students s ON a.idStudent=s._id"
				+ " LEFT JOIN students o ON a.idAssistant=o._id LEFT JOIN specialweeks ON specialweeks.YearWeek=a.YearWeek"
				+ " AND specialweeks.MonthWeek=a.MonthWeek AND specialweeks.DayWeek=a.DayWeek"
				+ " WHERE (a.idStudent=? OR a.idAssistant=?)" + (groupOrWeekType > 0 ? " AND a.Assignment=?" : "")
				+ " ORDER BY " + (StringUtils.isEmpty(orderBy) ? "a.YearWeek DESC, a.MonthWeek DESC, a.DayWeek DESC"
						: orderBy.replace("assignments.", "a."));
		// Args follow the placeholders: the CASE id, idStudent, idAssistant, and then the part
		// type only when a type filter was added.
		String id = String.valueOf(studentId);
		return rawQueryArgs(sql, groupOrWeekType > 0 ? new String[] { id, id, id, String.valueOf(groupOrWeekType) } : new String[] { id, id, id });
	}

	public Cursor getPublicTalksExcluding(String ids, String listTalks) {
		List<String> args = new ArrayList<>();
		// Talks among ids whose Number is not in listTalks. "(x IN …) IS NOT 1" also keeps rows
		// where the test is NULL, so an empty listTalks (IN (NULL)) keeps all the listed talks.
		return rawQueryList("SELECT * FROM publictalks WHERE _id" + inIds(ids, args) + " AND (Number" + inIds(listTalks, args)
				+ ") IS NOT 1 ORDER BY Number", args);
	}

	public ContentValues buildStudentValues(String firstName, String lastName, String contactUri, String thumbnailUri,
			boolean male, Integer disabled, int bibleReading, int assistant, int initialCall, int returnVisits,
			int bibleStudy, int explaining, int talk, int frequency, int prayers, int chairmanLamm, int treasures,
			int gems, int discussion, int counselor, int living, int congregationBs, int readerBs, int chairman,
			int readerW, int prayersF, int chairmanLammF, int treasuresF, int gemsF, int discussionF, int counselorF,
			int livingF, int congregationBsF, int readerBsF, int chairmanF, int readerWF, int status, DateValue birth,
			DateValue baptism, int pioneer, long idGroup, int fsm, int fsmF, int pw, int pwF, int publicMetropolitan,
			int transport, int reception, int receptionF, int hall, int hallF, int soundVideo, int soundVideoF,
			int videoconference, int videoconferenceF, int microphones, int microphonesF, int stage, int stageF,
			int favorite, String mobile, String email, String notes) {
		ContentValues values = new ContentValues();
		values.put("FirstName", trimToNull(firstName));
		values.put("LastName", trimToNull(lastName));
		values.put("IdContact", trimToNull(contactUri));
		values.put("thumbnailUri", trimToNull(thumbnailUri));
		values.put("SexMF", male ? 1 : 0);
		// disabled is an Integer, so null stores a null column.
		values.put("Disabled", disabled);
		// The array alternates column names and values, which the loop reads two at a time. Adding
		// a field means adding a name and its int in that order.
		Object[] flags = { "BibleReading", bibleReading, "Assistant", assistant, "InitialCall", initialCall,
				"ReturnVisits", returnVisits, "BibleStudy", bibleStudy, "Explaining", explaining, "Talk", talk,
				"Frequency", frequency, "Prayers", prayers, "ChairmanLAMM", chairmanLamm, "Treasures", treasures,
				"Gems", gems, "discussion", discussion, "Counselor", counselor, "Living", living,
				"CongregationBS", congregationBs, "ReaderBS", readerBs, "Chairman", chairman, "ReaderW", readerW,
				"PrayersFrequency", prayersF, "ChairmanLAMMFrequency", chairmanLammF, "TreasuresFrequency", treasuresF,
				"GemsFrequency", gemsF, "DiscussionFrequency", discussionF, "CounselorFrequency", counselorF,
				"LivingFrequency", livingF, "CongregationBSFrequency", congregationBsF, "ReaderBSFrequency", readerBsF,
				"ChairmanFrequency", chairmanF, "ReaderWFrequency", readerWF, "Status", status, "Pioneer", pioneer,
				"FieldServiceMeeting", fsm, "FieldServiceMeetingFrequency", fsmF, "PublicWitnessing", pw,
				"PublicWitnessingFrequency", pwF, "PublicMetropolitan", publicMetropolitan, "Transport", transport,
				"AttendantReception", reception, "AttendantReceptionFrequency", receptionF, "AttendantHall", hall,
				"AttendantHallFrequency", hallF, "AttendantSoundVideo", soundVideo, "AttendantSoundVideoFrequency",
				soundVideoF, "AttendantVideoconference", videoconference, "AttendantVideoconferenceFrequency",
				videoconferenceF, "AttendantMicrophones", microphones, "AttendantMicrophonesFrequency", microphonesF,
				"AttendantStage", stage, "AttendantStageFrequency", stageF, "Favorite", favorite };
		for (int i = 0; i < flags.length; i += 2)
			values.put((String) flags[i], (Integer) flags[i + 1]);
		birth.putValuesWithPrefix(values, "Birth");
		baptism.putValuesWithPrefix(values, "Bapt");
		// A group id of 0 or below stores no group.
		if (idGroup > 0)
			values.put("idGroup", idGroup);
		else
			values.putNull("idGroup");
		putNullableString(values, "PhoneMobile", trimToNull(mobile));
		putNullableString(values, "Email", trimToNull(email));
		putNullableString(values, "Notes", trimToNull(notes));
		return values;
	}

	// ---- family ----
	/**
	 * The picked members join the family, pending until the editor's Save; the members linked before stay;
	 * exclusive: each is linked once.
	 */
	public void addFamilyMembers(long id, String ids, boolean exclusive) {
		List<String> args = new ArrayList<>();
		// inIds is used here only to split, trim and collect the ids; its SQL text is dropped.
		inIds(ids, args);
		for (String member : args) {
			// With exclusive, a member already linked from this person, pending or saved, is
			// skipped. Without it, the same pair can be inserted again.
			if (exclusive && findIdWhere("students_family", "idStudent=? AND idMember=?", new String[] { String.valueOf(id), member }) != 0)
				continue;
			ContentValues values = new ContentValues();
			values.put("idStudent", id);
			values.put("idMember", Long.parseLong(member));
			// Pending=1 marks the link as made by the open editor. updateStudentSchedules clears
			// the mark on Save and clearFamilyOperation deletes the link on discard.
			values.put("Pending", 1);
			insertValues("students_family", values);
		}
	}

	/** The editor's discard: the links that it made go, the saved ones stay. */
	public void clearFamilyOperation(long id) {
		// Only this person's own links with Pending=1 go.
		deleteRows("students_family", "idStudent=? AND Pending=1", new String[] { String.valueOf(id) });
	}

	/** Whether the editor made links that its Save has not kept yet. */
	public boolean hasFamilyRecords(long id) {
		return findIdWhere("students_family", "idStudent=? AND Pending=1", new String[] { String.valueOf(id) }) != 0;
	}

	/** remove: the member leaves the family; otherwise it joins. */
	public boolean updateFamilyMembership(long studentId, long memberId, boolean remove) {
		if (remove)
			return deleteRows("students_family", "idStudent=? AND idMember=?",
					new String[] { String.valueOf(studentId), String.valueOf(memberId) });
		ContentValues values = new ContentValues();
		values.put("idStudent", studentId);
		values.put("idMember", memberId);
		// Inserted without Pending, so the link counts as saved at once, unlike addFamilyMembers.
		// The return is true unless the insert returns -1.
		return insertValues("students_family", values) != -1;
	}

	// ---- congregations, service groups, talk subjects ----
	public long insertCongregation(String name, int favorite) {
		ContentValues values = new ContentValues();
		values.put("Name", name == null ? null : name.trim());
		values.put("Favorite", favorite);
		return insertValues("congregation", values);
	}

	public boolean updateCongregation(long id, String name, int favorite) {
		ContentValues values = new ContentValues();
		values.put("Name", name == null ? null : name.trim());
		values.put("Favorite", favorite);
		return updateRowById("congregation", values, id);
	}

	public boolean deleteCongregation(long id) {
		return deleteById("congregation", id);
	}

	public Cursor getCongregation(long id) {
		return first(queryById("congregation", null, id));
	}

	public Cursor getCongregationCursor() {
		return rawQuery("SELECT _id, Name, Favorite FROM congregation ORDER BY Name");
	}

	/** The speakers' groups; the last one (-3) lists the disabled (unlinked) speakers (queryStudentsWeek) and reads so. */
	public List<AppHelper.GroupFilter> getCongregationList() {
		List<AppHelper.GroupFilter> list = getGroupListDefault("congregation", false);
		// The last filter of the default list is replaced by the -3 "disabled" entry; with an
		// empty list, set would throw.
		list.set(list.size() - 1, new AppHelper.GroupFilter(-3L, context.getString(R.string.disabled), true));
		return list;
	}

	public Cursor searchCongregations(String constraint) {
		return rawQuery("SELECT _id, Name, Favorite FROM congregation WHERE 1" + buildNameClause("congregation", constraint, "Name")
				+ " ORDER BY Name");
	}

	public long readLongByName(String table, String name) {
		return findIdByName(table, name);
	}

	public long getIdByName(String table, String name) {
		return readLongByName(table, name);
	}

	/** Creates the named congregation when there is none. */
	public long getCongregationId(String name) {
		long id = readLongByName("congregation", name);
		// An existing id is returned. An empty name returns 0 without inserting. Any other name
		// inserts the congregation with Favorite 0 and returns the new id, or -1.
		return id != 0 || StringUtils.isEmpty(name) ? id : insertCongregation(name, 0);
	}

	public List<AppHelper.GroupFilter> getSelectListDefault(String table, boolean withNone) {
		return getGroupListDefault(table, withNone);
	}

	/** Creates the service group; -1 on failure. */
	public long findServiceGroupId(String name) {
		return insertNamed("service_groups", name);
	}

	public Cursor queryServiceGroups() {
		return rawQuery("SELECT _id, Name FROM service_groups ORDER BY Name");
	}

	/** The person editor's spinner: "no group" (0) first, the service groups, the row that adds a group (-2) last. */
	public Cursor queryServiceGroupList() {
		// Part orders the three blocks: the "no group" row first, then the groups sorted by Name,
		// then the add row. For groups B and A the rows are 0, A, B, -2. The two labels are bound
		// as args.
		return rawQueryArgs("SELECT _id, Name FROM (SELECT 0 AS _id, ? AS Name, 0 AS Part UNION ALL SELECT _id, Name, 1 FROM service_groups"
				+ " UNION ALL SELECT -2, ?, 2) ORDER BY Part, Name",
				args(context.getString(2131755068), context.getString(app.resources.StringRes.item_add)));
	}

	public boolean deleteServiceGroup(long id) {
		return deleteById("service_groups", id);
	}

	/** Renames the service group. */
	public boolean hasServiceGroupName(long id, String name) {
		return updateName("service_groups", id, name);
	}

	/** Creates the talk subject; -1 on failure. */
	public long findSubjectId(String name) {
		return insertNamed("publictalks_subjects", name);
	}

	public long getPublicTalkSubjectId(String name) {
		long id = readLongByName("publictalks_subjects", name);
		// Looks the subject up by name and creates it when missing.
		return id != 0 ? id : findSubjectId(name);
	}

	/** Puts the listed talks under the subject. */
	public boolean updatePublicTalk(String ids, long subjectId) {
		List<String> args = new ArrayList<>();
		String where = "_id" + inIds(ids, args);
		ContentValues values = new ContentValues();
		values.put("idGroup", subjectId);
		return updateRowsList("publictalks", values, where, args);
	}

	/** The talk editor's spinner: "no subject" (0) first, the subjects, the row that adds a subject (-2) last. */
	public Cursor queryPublicTalkSubjectsSorted() {
		return rawQueryArgs("SELECT _id, Name FROM (SELECT 0 AS _id, ? AS Name, 0 AS Part UNION ALL SELECT _id, Name, 1 FROM publictalks_subjects"
				+ " UNION ALL SELECT -2, ?, 2) ORDER BY Part, Name",
				args(context.getString(app.resources.StringRes.item_none), context.getString(app.resources.StringRes.item_add)));
	}

	public Cursor queryPublicTalkSubjects() {
		return rawQuery("SELECT _id, Name FROM publictalks_subjects ORDER BY Name");
	}

	/** Deletes the subject. */
	public boolean isPublicTalkSubjectUsed(long id) {
		return deleteById("publictalks_subjects", id);
	}

	public boolean updatePublicTalkSubject(long id, String name) {
		return updateName("publictalks_subjects", id, name);
	}

	// ---- public talks ----
	/** Talks with Subject, the last date given (YearLast…) and GroupSort. */
	private Cursor talks(String where, List<String> args, String orderBy) {
		// A subquery that picks one column of the talk's latest weekend record. It is reused for
		// YearLast, MonthLast and DayLast.
		String last = "(SELECT a.%s FROM publictalks_assignments a WHERE a.idTalk=publictalks._id"
				+ " ORDER BY a.Year DESC, a.Month DESC, a.Day DESC LIMIT 1) AS %s";
		String sql = "SELECT publictalks.*, publictalks_subjects.Name AS Subject, "
				+ String.format(last, "Year", "YearLast") + ", " + String.format(last, "Month", "MonthLast") + ", "
				+ String.format(last, "Day", "DayLast") + ", " + String.format(last.replace("a.%s", "%s").replace("a WHERE", "a JOIN students ON students._id=a.idStudent WHERE"),
				buildFullNameLocal("students"), "StudentName")
				+ ", (publictalks_subjects.Name IS NULL) AS GroupSort"
				+ " FROM publictalks LEFT JOIN publictalks_subjects ON publictalks.idGroup=publictalks_subjects._id WHERE 1"
				+ where + " ORDER BY " + (StringUtils.isEmpty(orderBy) ? "Number" : orderBy);
		return rawQueryList(sql, args);
	}

	private String talkSearch(String search) {
		// The search matches the title or the number as text, so "12" finds talk 12 and titles
		// containing 12.
		return buildLikeTerms(search, "publictalks.Title", "CAST(publictalks.Number AS TEXT)");
	}

	/** congregationId: the talks list's tab, a subject, all (-2) or the disabled talks (-3); without all the disabled talks are left out. */
	public Cursor getTalks(String orderBy, String search, long congregationId, int sort, boolean all) {
		List<String> args = new ArrayList<>();
		String where = talkSearch(search);
		// Here congregationId is a subject id: > 0 keeps that subject and -3 keeps only disabled
		// talks. Any other value, with all false, keeps only enabled talks, so -2 with all lists
		// everything.
		if (congregationId > 0) {
			where += " AND publictalks.idGroup=?";
			args.add(String.valueOf(congregationId));
		}
		if (congregationId == -3)
			where += " AND publictalks.Disabled=1";
		else if (!all)
			where += " AND IfNull(publictalks.Disabled,0)=0";
		return talks(where, args, orderBy);
	}

	public Cursor searchTalks(String orderBy, String search, int sort) {
		return talks(talkSearch(search), new ArrayList<String>(), orderBy);
	}

	/** The talks the speaker gives (students.ListTalks). */
	public Cursor getStudentTalks(String orderBy, long studentId) {
		List<String> args = new ArrayList<>();
		args.add(String.valueOf(studentId));
		// Spaces are removed from ListTalks and commas added at both ends, so "3, 7" matches talks
		// 3 and 7 but not 13.
		return talks(" AND (SELECT ',' || Replace(IfNull(ListTalks,''),' ','') || ',' FROM students WHERE _id=?) LIKE '%,' || publictalks.Number || ',%'",
				args, orderBy);
	}

	/** The talks the speaker gave: one row per weekend record, with its date and the congregation where he gave it. */
	public Cursor getAssignedTalks(String orderBy, long studentId, long congregationId) {
		return rawQueryArgs("SELECT publictalks_assignments.*, publictalks.Number, publictalks.Title, congregation.Name AS Congregation"
				+ " FROM publictalks_assignments LEFT JOIN publictalks ON publictalks_assignments.idTalk=publictalks._id LEFT JOIN congregation"
				+ " ON publictalks_assignments.idCongregation=congregation._id WHERE publictalks_assignments.idStudent=? ORDER BY "
				+ (StringUtils.isEmpty(orderBy) ? "Number" : orderBy), args(studentId));
	}

	public Cursor getTalksForExport(String orderBy, String search, AppHelper.GroupFilter group, int sort, boolean all) {
		List<String> args = new ArrayList<>();
		String where = talkSearch(search);
		if (group != null && group.groupId > 0) {
			where += " AND publictalks.idGroup=?";
			args.add(String.valueOf(group.groupId));
		}
		return talks(where, args, orderBy);
	}

	/** The weekend talks given from startYear to endYear, with their talk Number (S-99). */
	public Cursor queryPublicTalksByYear(int startYear, int endYear) {
		// Both years are inclusive. Only records with a stored talk appear, because of the inner
		// join.
		return rawQueryArgs("SELECT a.Year, a.Month, a.Day, t.Number FROM publictalks_assignments a JOIN publictalks t"
				+ " ON a.idTalk=t._id WHERE a.Year BETWEEN ? AND ? ORDER BY a.Year, a.Month, a.Day",
				new String[] { String.valueOf(startYear), String.valueOf(endYear) });
	}

	public Cursor getPublicTalkByNumber(int number) {
		List<String> args = new ArrayList<>();
		args.add(String.valueOf(number));
		return first(talks(" AND publictalks.Number=?", args, null));
	}

	public Cursor getById(long id) {
		List<String> args = new ArrayList<>();
		args.add(String.valueOf(id));
		return first(talks(" AND publictalks._id=?", args, null));
	}

	public Cursor getEntryById(long id) {
		return person(id);
	}

	public long findPublicTalkIdByTitle(String title) {
		return findIdWhere("publictalks", "Title=?", new String[] { title == null ? "" : title.trim() });
	}

	/** Talk suggestions ordered by column. */
	public Cursor getCursorOrdered(String column, String constraint, int groupId, int limit, boolean enabledOnly) {
		String where = talkSearch(constraint) + (enabledOnly ? " AND IfNull(publictalks.Disabled,0)=0" : "");
		// The column is prefixed with "publictalks." for the ORDER BY.
		return talks(where, new ArrayList<String>(), "publictalks." + column);
	}

	/** False when another talk already has this number. */
	public boolean updatePublicTalkNumber(EditText number, long talkId) {
		// The check runs on the number typed in the field, excluding talkId itself so a talk keeps
		// its own number. validateUnique marks the field when another talk has that number.
		return validateUnique("publictalks", "Number", number, AppHelper.getIntValue(number), talkId);
	}

	/** Builds a public talk row. */
	public ContentValues buildServiceGroupValues(int number, String title, long subjectId, int disabled, String notes) {
		ContentValues values = new ContentValues();
		// Used both by the talk editor and by the talk import (savePublicTalk).
		values.put("Number", number);
		values.put("Title", trimToNull(title));
		if (subjectId > 0)
			values.put("idGroup", subjectId);
		else
			values.putNull("idGroup");
		values.put("Disabled", disabled);
		putNullableString(values, "Notes", trimToNull(notes));
		return values;
	}

	public long insertPublicTalk(ContentValues values) {
		return insertValues("publictalks", values);
	}

	public boolean updatePublicTalkRow(long id, ContentValues values) {
		return updateRowById("publictalks", values, id);
	}

	public boolean disablePublicTalk(long id) {
		ContentValues values = new ContentValues();
		values.put("Disabled", 1);
		return updateRowById("publictalks", values, id);
	}

	/** Deletes the talk. */
	public boolean isPublicTalkUsed(long id) {
		return deleteById("publictalks", id);
	}

	// ---- locations ----
	public ContentValues placeValues(String name, long type, EditTextPlace place, int disabled, String notes) {
		ContentValues values = new ContentValues();
		values.put("Name", trimToNull(name));
		values.put("idGroup", type);
		// EditTextPlace writes its own place columns into the row.
		place.saveToValues(values);
		values.put("Disabled", disabled);
		putNullableString(values, "Notes", trimToNull(notes));
		return values;
	}

	public long insertLocation(ContentValues values) {
		return insertValues("locations", values);
	}

	public boolean updateLocation(long id, ContentValues values) {
		return updateRowById("locations", values, id);
	}

	/** Deletes the location. */
	public boolean isLocationUsed(long id) {
		return deleteById("locations", id);
	}

	public boolean disableLocation(long id) {
		ContentValues values = new ContentValues();
		values.put("Disabled", 1);
		return updateRowById("locations", values, id);
	}

	private Cursor locations(String where, List<String> args) {
		// Both labels go to the front in reverse, so the bound order is the public witnessing
		// label, then the field service meetings label, then the caller's args. This matches CASE
		// idGroup WHEN 2 THEN ? ELSE ?, so type 2 reads as public witnessing and every other type
		// as field service meetings.
		args.add(0, context.getString(R.string.field_service_meetings));
		args.add(0, context.getString(R.string.msg_publicWitnessing));
		return rawQueryList("SELECT *, CASE idGroup WHEN 2 THEN ? ELSE ? END AS GroupDesc FROM locations WHERE 1" + where + " ORDER BY Name", args);
	}

	public Cursor getLocation(long id) {
		return first(locations(" AND _id=?", withArg(new ArrayList<String>(), id)));
	}

	public Cursor getLocationByName(String name) {
		List<String> args = new ArrayList<>();
		args.add(name == null ? "" : name.trim());
		return first(locations(" AND Name=?", args));
	}

	public Cursor searchLocations(CharSequence constraint) {
		return locations(buildNameClause("locations", constraint == null ? null : constraint.toString(), "Name")
				+ " AND IfNull(Disabled,0)=0", new ArrayList<String>());
	}

	/** Locations of the type (filter.groupId), or the listed ids. */
	public Cursor getLocations(String ids, AppHelper.GroupFilter type) {
		List<String> args = new ArrayList<>();
		// Empty ids list all locations. The id values are bound before the type, matching their
		// order in the SQL.
		String where = StringUtils.isEmpty(ids) ? "" : " AND _id" + inIds(ids, args);
		if (type != null && type.groupId > 0)
			where += " AND idGroup=?";
		if (type != null && type.groupId > 0)
			args.add(String.valueOf(type.groupId));
		return locations(where, args);
	}

	public Cursor getLocationsByIds(String orderBy, String ids, int sort, boolean export) {
		List<String> args = new ArrayList<>();
		return locations(" AND _id" + inIds(ids, args), args);
	}

	public Cursor searchRecords(String orderBy, String search, long type, int sort, boolean groupBy, boolean export) {
		List<String> args = new ArrayList<>();
		String where = buildLikeTerms(search, "Name", "Street", "City");
		if (type > 0)
			where += " AND idGroup=?";
		if (type > 0)
			args.add(String.valueOf(type));
		return locations(where, args);
	}

	public long getOrCreateLocation(String name, int type) {
		// An existing location is found by name. An empty name returns 0. A new one gets only its
		// name and type.
		long id = readLongByName("locations", name);
		if (id != 0 || StringUtils.isEmpty(name))
			return id;
		ContentValues values = new ContentValues();
		values.put("Name", name.trim());
		values.put("idGroup", type);
		return insertLocation(values);
	}

	// ---- special weeks ----
	public ContentValues buildScheduleValues(DateValue date, int weekType, String notes) {
		ContentValues values = new ContentValues();
		// Stores both the date and its week start (Week columns). Special weeks are then matched
		// by week, as getSpecialWeek and the week lists do.
		date.putValues(values);
		DateValue week = date.copy();
		week.toWeekStart();
		week.putValuesWithPrefix(values, "Week");
		values.put("WeekType", weekType);
		putNullableString(values, "Notes", trimToNull(notes));
		return values;
	}

	public long insertSpecialWeek(ContentValues values) {
		return insertValues("specialweeks", values);
	}

	public boolean updateSpecialWeek(long id, ContentValues values) {
		return updateRowById("specialweeks", values, id);
	}

	public boolean deleteSpecialWeek(long id) {
		return deleteById("specialweeks", id);
	}

	/** The Week columns hold the week's Monday, so the date is matched by its week. */
	public boolean isDateUnique(String table, EditTextDate editText, String suffix, long editId) {
		String[] w = weekArgs(editText.getValidDate());
		// The entered date is reduced to its week start and compared with the table's suffix
		// columns, e.g. YearWeek with suffix "Week". editId itself is excluded, so saving an
		// edited record does not clash with itself.
		boolean unique = findIdWhere(table, "Year" + suffix + "=? AND Month" + suffix + "=? AND Day" + suffix + "=? AND _id<>?",
				args(w[0], w[1], w[2], editId)) == 0;
		editText.setError(unique ? null : context.getString(app.resources.StringRes.unique_entry_exists));
		return unique;
	}

	/** The special week of the week that holds date. */
	public Cursor getSpecialWeek(DateValue date) {
		DateValue week = date.copy();
		week.toWeekStart();
		// Matches on the Week columns against the week start, so any date of that week finds the
		// same special week.
		return first(rawQueryArgs("SELECT * FROM specialweeks WHERE" + buildDateMatch("specialweeks", "Week"), buildYmArgs(week)));
	}

	public Cursor getSpecialWeekById(long id) {
		return first(queryById("specialweeks", null, id));
	}

	public int countSpecialWeeks(DateValue date) {
		DateValue week = date.copy();
		week.toWeekStart();
		return countRows("SELECT Count(*) FROM specialweeks WHERE" + buildDateMatch("specialweeks", "Week"), buildYmArgs(week));
	}

	/** group: a week type (> 0) or all; date: the period's year (Year < 0 = all). */
	public Cursor getSpecialWeeksSorted(int group, DateValue date, String search, String orderBy) {
		List<String> args = new ArrayList<>();
		String where = buildLikeTerms(search, "Notes");
		if (group > 0) {
			where += " AND WeekType=?";
			args.add(String.valueOf(group));
		}
		// Only the year of the date is used; the whole year is kept, not a month.
		if (date != null && !date.isEmpty()) {
			where += " AND Year=?";
			args.add(String.valueOf(date.year));
		}
		return rawQueryList("SELECT * FROM specialweeks WHERE 1" + where + " ORDER BY "
				+ (StringUtils.isEmpty(orderBy) ? buildOrderBy("specialweeks", "", true) : orderBy), args);
	}

	// ---- absences ----
	private Cursor absences(String where, List<String> args, String orderBy) {
		// The inner join drops absences whose person is missing. By default the newest start comes
		// first.
		return rawQueryList("SELECT absences.*, students.IdContact, students.thumbnailUri, students.Status, "
				+ buildFullNameLocal("students") + " AS FullName, service_groups.Name AS GroupDesc FROM absences"
				+ " INNER JOIN students ON absences.idPublisher=students._id"
				+ " LEFT JOIN service_groups ON students.idGroup=service_groups._id WHERE 1" + where + " ORDER BY "
				+ (StringUtils.isEmpty(orderBy) ? "absences.YearIni DESC, absences.MonthIni DESC, absences.DayIni DESC" : orderBy), args);
	}

	public Cursor getAbsence(long id) {
		return first(absences(" AND absences._id=?", withArg(new ArrayList<String>(), id), null));
	}

	public Cursor getAbsences(long publisherId) {
		return absences(" AND absences.idPublisher=?", withArg(new ArrayList<String>(), publisherId), null);
	}

	/** The absences list: search by name, status filter (2 baptized, 3, 4, 5 pioneers, -3 without group), drawer filter -610 current / -600 planned. */
	public Cursor getArrangements(String orderBy, String search, long groupId, int filterId, boolean groupBy) {
		List<String> args = new ArrayList<>();
		String where = buildLikeTerms(search, buildFullNameLocal("students"));
		// Like personFilter, except that 2 keeps Status 2 and above, other positive values an
		// exact status, and 0 or -2 no filter.
		if (groupId == 5) {
			where += " AND students.Pioneer=1";
		} else if (groupId == -3) {
			where += " AND students.idGroup IS NULL";
		} else if (groupId > 0) {
			where += " AND students.Status" + (groupId == 2 ? ">=?" : "=?");
			args.add(String.valueOf(groupId));
		}
		DateValue today = CommonUtils.today();
		String key = String.valueOf(today.year * 10000 + today.month * 100 + today.day);
		// -600 keeps absences starting after today. -610 keeps those started on or before today
		// that have not ended. Dates are compared as numbers such as 20240205 for 5 March 2024.
		if (filterId == -600 || filterId == -610) {
			where += " AND (absences.YearIni*10000+absences.MonthIni*100+absences.DayIni)" + (filterId == -600 ? ">" : "<=") + "CAST(? AS INTEGER)";
			args.add(key);
		}
		if (filterId == -610) {
			where += " AND IfNull(absences.YearEnd*10000+absences.MonthEnd*100+absences.DayEnd,"
					+ "absences.YearIni*10000+absences.MonthIni*100+absences.DayIni)>=CAST(? AS INTEGER)";
			args.add(key);
		}
		return absences(where, args, orderBy);
	}

	public ContentValues buildAbsenceValues(long publisherId, DateValue start, DateValue end, String notes) {
		ContentValues values = new ContentValues();
		values.put("idPublisher", publisherId);
		start.putValuesWithPrefix(values, "Ini");
		end.putValuesWithPrefix(values, "End");
		putNullableString(values, "Notes", trimToNull(notes));
		return values;
	}

	public long insertAbsence(ContentValues values) {
		return insertValues("absences", values);
	}

	public boolean updateAbsence(long id, ContentValues values) {
		return updateRowById("absences", values, id);
	}

	public boolean deleteAbsence(long id) {
		return deleteById("absences", id);
	}

	// ---- publisher availability ----
	public ContentValues buildPublisherScheduleValues(long publisherId, DateValue start, DateValue end, int availability,
			String notes) {
		ContentValues values = new ContentValues();
		values.put("idPublisher", publisherId);
		start.putValuesWithPrefix(values, "Ini");
		end.putValuesWithPrefix(values, "End");
		values.put("availability", availability);
		putNullableString(values, "Notes", trimToNull(notes));
		return values;
	}

	public long insertPublisherSchedule(ContentValues values) {
		return insertValues("publishers_schedules", values);
	}

	public boolean updatePublisherSchedule(long id, ContentValues values) {
		return updateRowById("publishers_schedules", values, id);
	}

	public boolean deletePublisherSchedule(long id) {
		return deleteById("publishers_schedules", id);
	}

	/** Replaces the hours of the schedule when they changed. */
	public void saveScheduleHours(long scheduleId, List<PublisherScheduleDetailSave.TimeSlot> slots, boolean changed) {
		// Unchanged slots write nothing. Otherwise the period's hours are deleted and the given
		// slots inserted, so an empty list clears them.
		if (!changed)
			return;
		deleteByColumn("publishers_schedules_hours", "idSchedule", scheduleId);
		for (PublisherScheduleDetailSave.TimeSlot slot : slots) {
			ContentValues values = new ContentValues();
			values.put("idSchedule", scheduleId);
			values.put("DayOfWeek", slot.dayOfWeek);
			values.put("HourStart", slot.hourStart);
			values.put("HourEnd", slot.hourEnd);
			insertValues("publishers_schedules_hours", values);
		}
	}

	public Cursor getScheduleHours(long scheduleId) {
		return rawQueryArgs("SELECT _id, DayOfWeek, HourStart, HourEnd FROM publishers_schedules_hours WHERE idSchedule=?"
				+ " ORDER BY DayOfWeek, HourStart", new String[] { String.valueOf(scheduleId) });
	}

	public Cursor getPublisherSchedule(long id) {
		return first(rawQueryArgs("SELECT publishers_schedules.*, " + buildFullNameLocal("students") + " AS PublisherName"
				+ " FROM publishers_schedules LEFT JOIN students ON publishers_schedules.idPublisher=students._id"
				+ " WHERE publishers_schedules._id=?", new String[] { String.valueOf(id) }));
	}

	/** The publisher's availability periods as an AbsenceCursor; HoursList lists the hours. With all, one row per hour slot (the export). */
	public Cursor getDayAssignments(long publisherId, String orderBy, long year, boolean all) {
		List<Assignment> rows = new ArrayList<>();
		String order = StringUtils.isEmpty(orderBy) ? "YearIni DESC, MonthIni DESC, DayIni DESC" : orderBy;
		// The export gets one row per hour slot. The inner join drops periods with no hours.
		if (all)
			return rawQueryArgs("SELECT publishers_schedules.*, h.DayOfWeek, h.HourStart, h.HourEnd FROM publishers_schedules"
					+ " JOIN publishers_schedules_hours h ON h.idSchedule=publishers_schedules._id WHERE idPublisher=? ORDER BY "
					+ order + ", publishers_schedules._id, h.DayOfWeek, h.HourStart", new String[] { String.valueOf(publisherId) });
		Cursor cursor = rawQueryArgs("SELECT * FROM publishers_schedules WHERE idPublisher=? ORDER BY " + order,
				new String[] { String.valueOf(publisherId) });
		try {
			while (cursor != null && cursor.moveToNext()) {
				Assignment row = new Assignment();
				row.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				DateValue begin = new DateValue(cursor, "Ini"), end = new DateValue(cursor, "End");
				// An empty start or end date is stored as null in the row.
				row.begin = begin.isEmpty() ? null : begin;
				row.end = end.isEmpty() ? null : end;
				row.availability = cursor.getInt(cursor.getColumnIndexOrThrow("availability"));
				row.label = cursor.getString(cursor.getColumnIndexOrThrow("Notes"));
				StringBuilder hours = new StringBuilder();
				Cursor slots = getScheduleHours(row.id);
				while (slots != null && slots.moveToNext())
					hours.append(hours.length() > 0 ? "\n" : "").append(CommonUtils.getDayName(context, slots.getInt(1)))
							.append(" ").append(slots.getString(2)).append("-").append(slots.getString(3));
				if (slots != null)
					slots.close();
				row.label2 = hours.toString();
				rows.add(row);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		// Each availability period becomes one AbsenceCursor row, built from a separate hours
		// query per period.
		return new AbsenceCursor(rows);
	}

	/**
	 * This array runs parallel to MIDWEEK_ROLES. It gives the alias of each role's name column in
	 * midweekSelect.
	 */
	private static final String[] ROLE_NAMES = { "ChairmanLAMM", "PrayerName_O", "Treasures", "Gems", "Counselor1",
			"Counselor2", "Living1", "Living2", "Living3", "CongregationBS", "ReaderBS", "PrayerName_C" };

	private static String roleName(int i) {
		// "Name" is appended except for the prayer entries, which already are column names:
		// "ChairmanLAMM" gives "ChairmanLAMMName", and "PrayerName_O" stays as it is.
		return ROLE_NAMES[i].startsWith("PrayerName") ? ROLE_NAMES[i] : ROLE_NAMES[i] + "Name";
	}

	private static void putId(ContentValues values, String column, long id) {
		// Ids of 0 or below store null, so 0 and -1 both mean no link.
		if (id > 0)
			values.put(column, id);
		else
			values.putNull(column);
	}

	private static void putDates(ContentValues values, DateValue date) {
		// Stores the date and the start of its week.
		date.putValues(values);
		DateValue week = date.copy();
		week.toWeekStart();
		week.putValuesWithPrefix(values, "Week");
	}

	private static String[] args(Object... values) {
		// Each value is turned into text with String.valueOf, for binding.
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = String.valueOf(values[i]);
		return result;
	}

	/**
	 * The Year, Month and Day args of the week start of date, for matching Week columns.
	 */
	private static String[] weekArgs(DateValue date) {
		DateValue week = date.copy();
		week.toWeekStart();
		return buildYmArgs(week);
	}

	/** " AND <date condition of the period>" with its arguments added to args. */
	private String period(String table, String suffix, DateValue date, int filter, List<String> args) {
		// The filter's args are appended before the condition text is returned. Callers must call
		// period at the point where its text goes into the SQL, so the args line up with the
		// placeholders before and after it.
		CommonUtils.AssignmentFilter f = new CommonUtils.AssignmentFilter(date, filter);
		String[] values = buildOrderArgs(f);
		if (values != null)
			args.addAll(Arrays.asList(values));
		return buildDateCondition(table, suffix, f);
	}

	private boolean updatePeriod(String table, String extra, DateValue date, int filter, ContentValues values, String... extraArgs) {
		List<String> args = new ArrayList<>();
		// The where starts with "1" because period's condition begins with " AND". extraArgs are
		// bound after period's args.
		String where = "1" + period(table, "", date, filter, args) + extra;
		args.addAll(Arrays.asList(extraArgs));
		return updateRowsList(table, values, where, args);
	}

	private static String name(String alias) {
		// First and last name joined by a space and trimmed, so a person with only a first name
		// matches that name alone.
		return "Trim(IfNull(" + alias + ".FirstName,'') || ' ' || IfNull(" + alias + ".LastName,''))";
	}

	/** id → person (label = name, count = favorite). */
	private java.util.Map<Long, Assignment> personMap() {
		// Loads all persons once, so the week lists resolve each role id from memory instead of
		// one query per role. label is the full name and count the Favorite value, 0 when null.
		java.util.Map<Long, Assignment> map = new java.util.HashMap<>();
		Cursor c = rawQuery("SELECT _id, " + buildFullNameLocal("students") + ", IfNull(Favorite,0) FROM students");
		while (c != null && c.moveToNext()) {
			Assignment a = new Assignment();
			a.id = c.getLong(0);
			a.label = c.getString(1);
			a.count = c.getInt(2);
			map.put(a.id, a);
		}
		if (c != null)
			c.close();
		return map;
	}

	private static Assignment person(java.util.Map<Long, Assignment> map, Cursor c, String column) {
		int i = c.getColumnIndex(column);
		// Null when the column is missing, null in the row, or names an id not in the map.
		return i < 0 || c.isNull(i) ? null : map.get(c.getLong(i));
	}

	private static String names(java.util.Map<Long, Assignment> map, String ids, String separator) {
		StringBuilder text = new StringBuilder();
		for (String id : (ids == null ? "" : ids).split(",")) {
			// Unknown and blank ids are skipped. With 3 mapped to "A" and 9 unknown, "3,,9" gives
			// "A". A non-numeric entry makes Long.valueOf throw.
			Assignment a = id.trim().length() == 0 ? null : map.get(Long.valueOf(id.trim()));
			if (a != null)
				text.append(text.length() > 0 ? separator : "").append(a.label);
		}
		return text.toString();
	}

	// ---- periods and weeks ----
	/** First and last day of the period that the list tabs show. */
	private static DateValue[] periodRange(DateValue date, int option) {
		// Examples for 15 March 2024 (month 2): option 6 gives the Monday to Sunday week holding
		// it, 0 the day itself, 4 1 January to 31 December, 5 1 September of getSeasonYear() to 31
		// August of the next year, and 10, 11 and -10 15 March 2024 to 14 March 2025. 2 gives 1
		// January to 31 March, 3 gives 1 October 2023 to 31 March, 8 gives 1 February to 31 March,
		// and any other option gives March.
		DateValue start = new DateValue(date.year, date.month, 1), end;
		switch (option) {
		case 6: start = date.copy(); start.toWeekStart(); end = start.copy(); end.addDays(6); return new DateValue[] { start, end };
		case 0: return new DateValue[] { date.copy(), date.copy() };
		case 4: return new DateValue[] { new DateValue(date.year, 0, 1), new DateValue(date.year, 11, 31) };
		case 5: return new DateValue[] { new DateValue(date.getSeasonYear(), 8, 1), new DateValue(date.getSeasonYear() + 1, 7, 31) };
		case -10: case 10: case 11: start = date.copy(); end = date.copy(); end.addMonths(12); end.addDays(-1); return new DateValue[] { start, end };
		case 2: start.addMonths(-2); break;
		case 3: start.addMonths(-5); break;
		case 8: start.addMonths(-1); break;
		}
		// Every option that breaks out of the switch ends on the last day of the date's month.
		end = new DateValue(date.year, date.month, 1);
		end.addMonths(1);
		end.addDays(-1);
		return new DateValue[] { start, end };
	}

	/** The meeting week day (0 = Sunday) valid on the date. */
	int meetingDay(DateValue date, boolean weekend) {
		Cursor c = getMeetingTimes(date, weekend);
		// Without a stored meeting time the default is Saturday (6) for the weekend and Wednesday
		// (3) for midweek, with 0 as Sunday.
		int day = c != null && c.isFirst() ? c.getInt(c.getColumnIndexOrThrow("DayOfWeek")) : weekend ? 6 : 3;
		if (c != null)
			c.close();
		return day;
	}

	/** The meeting dates of the period, one per week. */
	private List<DateValue> meetingDates(DateValue date, int option, boolean weekend, boolean ascending) {
		DateValue[] range = periodRange(date, option);
		List<DateValue> dates = new ArrayList<>();
		DateValue week = range[0].copy();
		week.toWeekStart();
		// One step per week from the week start of the range's first day. Each step looks up the
		// meeting day in force at that week's start, so a changed meeting time applies from its
		// date on.
		for (; !week.isAfter(range[1]); week.addDays(7)) {
			DateValue day = week.copy();
			// The offset counts from the week start: Sunday (0) gives 6, Saturday (6) gives 5,
			// Wednesday (3) gives 2.
			day.addDays((meetingDay(week, weekend) + 6) % 7);
			// Meeting days outside the range are dropped. For example, a month that starts on a
			// Thursday loses the first week's Wednesday. Without ascending, each date is put in
			// front, giving newest first.
			if (!day.isBefore(range[0]) && !day.isAfter(range[1]))
				dates.add(ascending ? dates.size() : 0, day);
		}
		return dates;
	}

	private static String weekKey(DateValue date) {
		DateValue week = date.copy();
		week.toWeekStart();
		// Two dates of the same week give the same key, e.g. "2024-2-4" for the week starting 4
		// March 2024.
		return week.year + "-" + week.month + "-" + week.day;
	}

	/** The special weeks (_id, WeekType) by week. */
	private java.util.Map<String, long[]> specialWeeks() {
		java.util.Map<String, long[]> map = new java.util.HashMap<>();
		Cursor c = rawQuery("SELECT _id, WeekType, Year, Month, Day FROM specialweeks");
		// The key comes from the special week's own date, not its Week columns. Two special weeks
		// in one week leave the later one in the map.
		while (c != null && c.moveToNext())
			map.put(weekKey(new DateValue(c.getInt(2), c.getInt(3), c.getInt(4))), new long[] { c.getLong(0), c.getInt(1) });
		if (c != null)
			c.close();
		return map;
	}

	/** The stored rows of a week table, by week of their date; the cursor stays open on each row's position. */
	private java.util.Map<String, Integer> rowsByWeek(Cursor c) {
		java.util.Map<String, Integer> map = new java.util.HashMap<>();
		// The cursor must stay open: callers move it back to the stored positions. A later row of
		// the same week replaces the earlier one.
		while (c != null && c.moveToNext())
			map.put(weekKey(new DateValue(c)), c.getPosition());
		return map;
	}

	// ---- midweek meeting ----
	public ContentValues buildMeetingValuesWithSongs(DateValue date, long chairman, long prayerO, long treasures, long gems,
			long counselor1, long counselor2, long living1, long living2, long living3, long bibleStudy, long reader,
			long prayerC, int halls, int livings, int songS, int songM, int songE, int living1Time, int living2Time,
			int living3Time, String titleBibleReading, String titleTreasures, String titleLiving1, String titleLiving2,
			String titleLiving3, String notes) {
		ContentValues values = createMidweekValues(date, chairman, prayerO, treasures, gems, counselor1, counselor2,
				living1, living2, living3, bibleStudy, reader, prayerC);
		// createMidweekValues only puts roles with an id above 0. Here the other roles are set to
		// null, so a full save clears them instead of keeping old values.
		for (String column : MIDWEEK_ROLES)
			if (!values.containsKey(column))
				values.putNull(column);
		Object[] more = { "halls", halls, "livings", livings, "SongS", songS, "SongM", songM, "SongE", songE,
				"living1Time", living1Time, "living2Time", living2Time, "living3Time", living3Time };
		for (int i = 0; i < more.length; i += 2)
			values.put((String) more[i], (Integer) more[i + 1]);
		String[] texts = { "titleBibleReading", titleBibleReading, "titleTreasures", titleTreasures, "titleLiving1",
				titleLiving1, "titleLiving2", titleLiving2, "titleLiving3", titleLiving3, "Notes", notes };
		for (int i = 0; i < texts.length; i += 2)
			putNullableString(values, texts[i], trimToNull(texts[i + 1]));
		return values;
	}

	/** The date and the roles whose id is set (> 0); -1 leaves a role as it is. */
	public ContentValues createMidweekValues(DateValue date, long... ids) {
		ContentValues values = new ContentValues();
		putDates(values, date);
		// ids beyond the 12 roles are ignored. A value of 0 or below leaves its role out of the
		// values.
		for (int i = 0; i < ids.length && i < MIDWEEK_ROLES.length; i++)
			if (ids[i] > 0)
				values.put(MIDWEEK_ROLES[i], ids[i]);
		return values;
	}

	public long insertMidweekAssignment(ContentValues values) {
		return insertValues(TABLE_MIDWEEK, values);
	}

	public boolean updateMidweekMeeting(long id, ContentValues values) {
		return updateRowById(TABLE_MIDWEEK, values, id);
	}

	public boolean updateMidweek(long id, ContentValues values) {
		return updateMidweekMeeting(id, values);
	}

	/** Deletes the midweek record. */
	public boolean isMidweekAssignmentUsed(long id) {
		return deleteById(TABLE_MIDWEEK, id);
	}

	/** The midweek record of the date's week, 0 if none. */
	public long getMidweekId(DateValue date) {
		// Matched by the week start of date, so any day of the week finds the record.
		return findIdWhere(TABLE_MIDWEEK, "YearWeek=? AND MonthWeek=? AND DayWeek=?", weekArgs(date));
	}

	/** Another midweek record holds that week. */
	public boolean hasMidweekAssignment(DateValue week, long id) {
		String[] w = weekArgs(week);
		return findIdWhere(TABLE_MIDWEEK, "YearWeek=? AND MonthWeek=? AND DayWeek=? AND _id<>?", args(w[0], w[1], w[2], id)) != 0;
	}

	private String midweekSelect() {
		StringBuilder sql = new StringBuilder("SELECT m.*");
		// One name subquery per role, aliased by roleName, e.g. ChairmanLAMMName or PrayerName_O.
		for (int i = 0; i < MIDWEEK_ROLES.length; i++)
			sql.append(", (SELECT ").append(buildFullNameLocal("students")).append(" FROM students WHERE students._id=m.")
					.append(MIDWEEK_ROLES[i]).append(") AS ").append(roleName(i));
		return sql.append(" FROM midweek_meetings m").toString();
	}

	public Cursor getMidweekAssignments(long id) {
		return first(rawQueryArgs(midweekSelect() + " WHERE m._id=?", args(id)));
	}

	/** Sets the values on the midweek records of the period. */
	public boolean saveMidweekAssignment(DateValue date, int filter, ContentValues values) {
		return updatePeriod(TABLE_MIDWEEK, "", date, filter, values);
	}

	/**
	 * The midweek list: -4 with parts gives the student parts of the period (one row per part, hall item -6 - hall
	 * keeps one hall), any other item (and -4 without parts, as auto-assign asks) one MeetingScheduleCursor row per week.
	 */
	public Cursor getCursorByCard(app.database.DrawerAdapter.DrawerItem midweek, app.database.DrawerAdapter.DrawerItem hall,
			DateValue date, int option, boolean ascending, boolean parts) {
		if (parts && midweek != null && midweek.getId() == -4) {
			List<String> args = new ArrayList<>();
			String where = period("a", "", date, option, args);
			// Hall items count down from -6: -6 keeps hall 0, -7 hall 1 and -8 hall 2. A null Hall
			// counts as 0.
			if (hall != null && hall.getId() <= -6) {
				where += " AND IfNull(a.Hall,0)=CAST(? AS INTEGER)";
				args.add(String.valueOf(-6 - hall.getId()));
			}
			return rawQueryList(assignmentSelect() + " WHERE 1" + where + " ORDER BY a.YearWeek" + (ascending ? "" : " DESC")
					+ ", a.MonthWeek" + (ascending ? "" : " DESC") + ", a.DayWeek" + (ascending ? "" : " DESC") + ", a.Hall, a._id", args);
		}
		// Without parts, every meeting date of the period gets a row, whether or not a record is
		// stored. All midweek records are read once and matched by week.
		java.util.Map<Long, Assignment> people = personMap();
		java.util.Map<String, long[]> special = specialWeeks();
		Cursor c = rawQuery("SELECT * FROM midweek_meetings");
		java.util.Map<String, Integer> stored = rowsByWeek(c);
		List<WeekRecord> rows = new ArrayList<>();
		for (DateValue day : meetingDates(date, option, false, ascending)) {
			WeekRecord r = new WeekRecord();
			String key = weekKey(day);
			r.week = day.copy();
			r.week.toWeekStart();
			r.date = day;
			long[] s = special.get(key);
			if (s != null) {
				r.specialEventId = s[0];
				r.weekType = (int) s[1];
			}
			Integer position = stored.get(key);
			// The shared cursor is moved to the stored row of this week before its columns are
			// read.
			if (position != null && c.moveToPosition(position)) {
				r.id = c.getLong(c.getColumnIndexOrThrow("_id"));
				// The stored record's own date replaces the computed meeting date.
				r.date = new DateValue(c);
				Assignment[] roles = new Assignment[MIDWEEK_ROLES.length];
				for (int i = 0; i < roles.length; i++)
					roles[i] = person(people, c, MIDWEEK_ROLES[i]);
				r.chairman = roles[0]; r.openingPrayer = roles[1]; r.treasures = roles[2]; r.gems = roles[3];
				r.counselor1 = roles[4]; r.counselor2 = roles[5]; r.living1 = roles[6]; r.living2 = roles[7];
				r.living3 = roles[8]; r.congregationBibleStudy = roles[9]; r.bibleStudyReader = roles[10]; r.closingPrayer = roles[11];
				r.halls = c.getInt(c.getColumnIndexOrThrow("halls"));
				r.livings = c.getInt(c.getColumnIndexOrThrow("livings"));
				r.songStart = c.getInt(c.getColumnIndexOrThrow("SongS"));
				r.songMiddle = c.getInt(c.getColumnIndexOrThrow("SongM"));
				r.songEnd = c.getInt(c.getColumnIndexOrThrow("SongE"));
				r.living1Time = c.getInt(c.getColumnIndexOrThrow("living1Time"));
				r.living2Time = c.getInt(c.getColumnIndexOrThrow("living2Time"));
				r.living3Time = c.getInt(c.getColumnIndexOrThrow("living3Time"));
				r.titleBibleReading = c.getString(c.getColumnIndexOrThrow("titleBibleReading"));
				r.titleTreasures = c.getString(c.getColumnIndexOrThrow("titleTreasures"));
				r.titleLiving1 = c.getString(c.getColumnIndexOrThrow("titleLiving1"));
				r.titleLiving2 = c.getString(c.getColumnIndexOrThrow("titleLiving2"));
				r.titleLiving3 = c.getString(c.getColumnIndexOrThrow("titleLiving3"));
				r.notes = c.getString(c.getColumnIndexOrThrow("Notes"));
			}
			// Student parts are attached for every week, even one without a stored midweek record.
			addStudentParts(r, people);
			rows.add(r);
		}
		if (c != null)
			c.close();
		return new MeetingScheduleCursor(rows);
	}

	/** Hall h: the Bible reading (type 10) is the reader, the other parts fill ministries 1 to 4. */
	private void addStudentParts(WeekRecord r, java.util.Map<Long, Assignment> people) {
		Participant[][] halls = new Participant[3][5];
		Cursor c = rawQueryArgs("SELECT Assignment, IfNull(Hall,0), idStudent, idAssistant FROM assignments"
				+ " WHERE YearWeek=? AND MonthWeek=? AND DayWeek=? ORDER BY _id", buildYmArgs(r.week));
		while (c != null && c.moveToNext()) {
			// The hall is clamped to 0–2, so 5 counts as 2 and a negative value as 0. Type 10
			// takes slot 0 (the reader); the other types take the first free slot from 1 to 4, in
			// _id order.
			int hall = Math.min(Math.max(c.getInt(1), 0), 2), slot = c.getInt(0) == 10 ? 0 : 1;
			while (slot > 0 && slot < 5 && halls[hall][slot] != null)
				slot++;
			// A fifth other part of a hall, or a second reading, is dropped. For example, in one
			// hall the types 10, 3, 4, 10 give reader 10, ministry 1 type 3, ministry 2 type 4,
			// and the last 10 is left out.
			if (slot > 4 || halls[hall][slot] != null)
				continue;
			Participant p = new Participant();
			Assignment student = c.isNull(2) ? null : people.get(c.getLong(2)), assistant = c.isNull(3) ? null : people.get(c.getLong(3));
			if (student != null) {
				p.id = student.id;
				p.label = student.label;
				p.count = student.count;
			}
			p.display = String.valueOf(c.getInt(0));
			p.note = assistant == null ? null : assistant.label;
			halls[hall][slot] = p;
		}
		if (c != null)
			c.close();
		r.student0Reader = halls[0][0]; r.student1Reader = halls[1][0]; r.student2Reader = halls[2][0];
		r.student0Ministry1 = halls[0][1]; r.student0Ministry2 = halls[0][2]; r.student0Ministry3 = halls[0][3]; r.student0Ministry4 = halls[0][4];
		r.student1Ministry1 = halls[1][1]; r.student1Ministry2 = halls[1][2]; r.student1Ministry3 = halls[1][3]; r.student1Ministry4 = halls[1][4];
		r.student2Ministry1 = halls[2][1]; r.student2Ministry2 = halls[2][2]; r.student2Ministry3 = halls[2][3]; r.student2Ministry4 = halls[2][4];
	}

	// ---- student assignments ----
	/**
	 * The parts with their meeting's date (MeetingDate): the date of the week's midweek record, or the week start
	 * plus the midweek day in effect then (as meetingDates counts it).
	 */
	private static String datedAssignments() {
		// Example: a part with week start 4 March 2024 (YearWeek 2024, MonthWeek 2, DayWeek 4) and
		// no midweek record that week. If no midweek time is stored, the default 3 gives (3+6)%7 =
		// 2, so MeetingDate is 2024-03-06.
		String week = "printf('%04d-%02d-%02d', p.YearWeek, p.MonthWeek + 1, p.DayWeek)";
		return "(SELECT *, IfNull((SELECT date(printf('%04d-%02d-%02d', m.Year, m.Month + 1, m.Day)) FROM midweek_meetings m"
				+ " WHERE m.YearWeek=p.YearWeek AND m.MonthWeek=p.MonthWeek AND m.DayWeek=p.DayWeek LIMIT 1), date(" + week
				+ ", '+' || ((IfNull((SELECT t.DayOfWeek FROM meeting_times t WHERE t.Weekend=0 AND (t.Year*10000+t.Month*100+t.Day)"
				+ "<=(p.YearWeek*10000+p.MonthWeek*100+p.DayWeek) ORDER BY t.Year DESC, t.Month DESC, t.Day DESC LIMIT 1), 3) + 6) % 7) || ' days'))"
				+ " AS MeetingDate FROM assignments p)";
	}

	/** A part's Year, Month and Day: its meeting's date. */
	private static String partDate(String alias) {
		// strftime gives a 1-based month, so 1 is subtracted to keep the stored 0-based month.
		return "CAST(strftime('%Y', " + alias + ".MeetingDate) AS INTEGER) AS Year, CAST(strftime('%m', " + alias + ".MeetingDate) - 1 AS INTEGER)"
				+ " AS Month, CAST(strftime('%d', " + alias + ".MeetingDate) AS INTEGER) AS Day";
	}

	/** The parts, dated by their meeting; the outer alias a has the part's columns. */
	private String assignmentSelect() {
		// Wrapped as alias a so callers can filter and sort on the computed Year, Month and Day,
		// the names, and the special week. period("a", …) then tests the meeting date, not the
		// week start.
		return "SELECT * FROM (SELECT p.*, " + partDate("p") + ", " + buildFullNameLocal("s")
				+ " AS StudentName, IfNull(s.Favorite,0) AS StudentFavorite, " + buildFullNameLocal("o") + " AS AssistantName,"
				+ " IfNull(o.Favorite,0) AS AssistantFavorite, sw._id AS idSpecialEvent, sw.WeekType FROM " + datedAssignments() + " p"
				+ " LEFT JOIN students s ON p.idStudent=s._id LEFT JOIN students o ON p.idAssistant=o._id"
				+ " LEFT JOIN specialweeks sw ON sw.YearWeek=p.YearWeek AND sw.MonthWeek=p.MonthWeek AND sw.DayWeek=p.DayWeek) a";
	}

	private static String inTypes(List<Integer> types, List<String> args) {
		StringBuilder ids = new StringBuilder();
		for (Integer type : types)
			ids.append(",").append(type);
		// Types 3 and 5 give " AND a.Assignment IN (?,?)" with args "3" and "5". An empty list
		// gives IN (NULL) and no rows.
		return " AND a.Assignment" + inIds(ids.toString(), args);
	}

	/** The parts of the given types in the month of the date. */
	public Cursor getAssignmentsByWeek(DateValue date, List<Integer> types) {
		List<String> args = new ArrayList<>();
		// period's args are bound before the type args, matching their order in the text.
		String where = period("a", "", date, 1, args) + inTypes(types, args);
		return rawQueryList(assignmentSelect() + " WHERE 1" + where + " ORDER BY a.YearWeek, a.MonthWeek, a.DayWeek, a._id", args);
	}

	public boolean updateAssignments(DateValue date, int filter, List<Integer> types, ContentValues values) {
		List<String> args = new ArrayList<>();
		// The update selects the _ids through assignmentSelect, because the period condition needs
		// the computed meeting date, which the table itself lacks.
		String where = "_id IN (SELECT _id FROM (" + assignmentSelect() + " WHERE 1" + period("a", "", date, filter, args) + inTypes(types, args) + "))";
		return updateRowsList(TABLE_ASSIGNMENTS, values, where, args);
	}

	public long insertAssignment(ContentValues values) {
		return insertValues(TABLE_ASSIGNMENTS, values);
	}

	public boolean updateAssignment(long id, ContentValues values) {
		return updateRowById(TABLE_ASSIGNMENTS, values, id);
	}

	public boolean deleteAssignment(long id) {
		return deleteById(TABLE_ASSIGNMENTS, id);
	}

	public Cursor getAssistantAssignments(DateValue week, int hall) {
		String[] w = weekArgs(week);
		// A null Hall counts as hall 0. Rows come in _id order.
		return rawQueryArgs(assignmentSelect() + " WHERE a.YearWeek=? AND a.MonthWeek=? AND a.DayWeek=? AND IfNull(a.Hall,0)=CAST(? AS INTEGER)"
				+ " ORDER BY a._id", args(w[0], w[1], w[2], hall));
	}

	/** Deletes the parts of that week and hall. */
	public boolean clearHall(DateValue week, int hall) {
		String[] w = weekArgs(week);
		// Deletes every part of that week and hall; a null Hall counts as hall 0.
		return deleteRows(TABLE_ASSIGNMENTS, "YearWeek=? AND MonthWeek=? AND DayWeek=? AND IfNull(Hall,0)=CAST(? AS INTEGER)", args(w[0], w[1], w[2], hall));
	}

	public Cursor getAssignmentDetails(long id) {
		return first(rawQueryArgs(assignmentSelect() + " WHERE a._id=?", args(id)));
	}

	/** The persons list of PersonType.Assignments. */
	public Cursor queryAssignments(String orderBy, String filter, long groupId, boolean groupBy) {
		return queryStudents(orderBy, filter, groupId, 0, groupBy, null);
	}

	/** Speakers import/export. */
	public Cursor queryAssignments(String orderBy, String search, AppHelper.GroupFilter group, int sort, int viewMode,
			boolean b1, boolean b2, boolean b3) {
		// The speaker list with the group filter's id as the congregation (none when group is
		// null); no rows are excluded.
		return speakers(orderBy, search, groupOf(group), "", new ArrayList<String>(), false);
	}

	// ---- weekend meeting ----
	public ContentValues buildPublicTalkValues(long talkId, String title, long speakerId, String speakerName, long symposiumId,
			int confirmed, int prayer, int song, long congregationId) {
		// Confirmed and Prayer come first. Each id then goes through putId, so 0 or below stores
		// null.
		ContentValues values = createWeekendValues(confirmed, prayer);
		putId(values, "idTalk", talkId);
		putId(values, "idStudent", speakerId);
		putId(values, "idSymposium", symposiumId);
		putId(values, "idCongregation", congregationId);
		values.put("Song", song);
		return values;
	}

	public ContentValues buildMeetingValues(DateValue date, long talkId, String title, long speakerId, String speakerName,
			long symposiumId, int confirmed, int prayer, long chairmanId, int song, long congregationId, long readerId,
			long prayerId, String notes) {
		ContentValues values = buildPublicTalkValues(talkId, title, speakerId, speakerName, symposiumId, confirmed, prayer, song, congregationId);
		// The date and its week start are stored, so week lookups find the record from any day of
		// its week.
		putDates(values, date);
		putId(values, "idChairman", chairmanId);
		putId(values, "idReader", readerId);
		putId(values, "idPrayerC", prayerId);
		putNullableString(values, "Notes", trimToNull(notes));
		return values;
	}

	public ContentValues createWeekendValues(int confirmed, int prayer) {
		ContentValues values = new ContentValues();
		values.put("Confirmed", confirmed);
		values.put("Prayer", prayer);
		return values;
	}

	public long insertPublicTalkAssignment(ContentValues values) {
		return insertValues(TABLE_WEEKEND, values);
	}

	public boolean updatePublicTalkAssignment(long id, ContentValues values) {
		return updateRowById(TABLE_WEEKEND, values, id);
	}

	public long insertWeekend(ContentValues values) {
		return insertPublicTalkAssignment(values);
	}

	public boolean updateWeekend(long id, ContentValues values) {
		return updatePublicTalkAssignment(id, values);
	}

	public boolean removePublicTalk(long id) {
		return deleteById(TABLE_WEEKEND, id);
	}

	public boolean updatePublicTalkAssignmentsForWeek(DateValue date, int filter, ContentValues values) {
		return updatePeriod(TABLE_WEEKEND, "", date, filter, values);
	}

	/**
	 * %1$s to %5$s are filled by weekendSelect with the full-name expressions for s1 to s5:
	 * speaker, symposium, chairman, reader and closing prayer.
	 */
	private static final String WEEKEND_SELECT = "SELECT w.*, t.Title, t.Number, c.Name AS Congregation, sw._id AS idSpecialEvent,"
			+ " sw.WeekType, %1$s AS StudentName, %2$s AS SymposiumName, %3$s AS ChairmanName, %4$s AS ReaderName,"
			+ " %5$s AS PrayerName_C FROM publictalks_assignments w LEFT JOIN publictalks t ON w.idTalk=t._id"
			+ " LEFT JOIN congregation c ON w.idCongregation=c._id LEFT JOIN specialweeks sw ON sw.YearWeek=w.YearWeek"
			+ " AND sw.MonthWeek=w.MonthWeek AND sw.DayWeek=w.DayWeek LEFT JOIN students s1 ON w.idStudent=s1._id"
			+ " LEFT JOIN students s2 ON w.idSymposium=s2._id LEFT JOIN students s3 ON w.idChairman=s3._id"
			+ " LEFT JOIN students s4 ON w.idReader=s4._id LEFT JOIN students s5 ON w.idPrayerC=s5._id";

	private String weekendSelect() {
		return String.format(WEEKEND_SELECT, buildFullNameLocal("s1"), buildFullNameLocal("s2"), buildFullNameLocal("s3"),
				buildFullNameLocal("s4"), buildFullNameLocal("s5"));
	}

	public Cursor getPublicTalkAssignment(long id) {
		return first(rawQueryArgs(weekendSelect() + " WHERE w._id=?", args(id)));
	}

	/** The other record of that week. */
	public Cursor queryPublicTalkAssignmentsExcept(DateValue week, long id) {
		// The week's other weekend record, leaving out id. It is positioned on the row when there
		// is one.
		String[] w = weekArgs(week);
		return first(rawQueryArgs(weekendSelect() + " WHERE w.YearWeek=? AND w.MonthWeek=? AND w.DayWeek=? AND w._id<>?",
				args(w[0], w[1], w[2], id)));
	}

	/** One ScheduleCursor2 row per weekend of the period; weeks without a record have id -1, -2… */
	public Cursor queryAssignments(DateValue date, int option, boolean ascending, boolean export) {
		return weekends(date, option, ascending, false);
	}

	/** The weekend rows at home, or with outgoing the talks our speakers give elsewhere (a congregation set). */
	private Cursor weekends(DateValue date, int option, boolean ascending, boolean outgoing) {
		java.util.Map<Long, Assignment> people = personMap();
		java.util.Map<String, long[]> special = specialWeeks();
		// At home means idCongregation null or 0; outgoing means a congregation is set. All
		// matching records are read once and matched by week.
		Cursor c = rawQuery(weekendSelect() + " WHERE IfNull(w.idCongregation,0)" + (outgoing ? ">0" : "=0"));
		java.util.Map<String, Integer> stored = rowsByWeek(c);
		List<ScheduleEntry> rows = new ArrayList<>();
		for (DateValue day : meetingDates(date, option, true, ascending)) {
			ScheduleEntry e = new ScheduleEntry();
			String key = weekKey(day);
			// Weeks without a record get ids -1, -2, … by their position in the list, so ids stay
			// unique and negative ids mark empty weeks.
			e.id = -1 - rows.size();
			e.date = day;
			e.week = day.copy();
			e.week.toWeekStart();
			long[] s = special.get(key);
			if (s != null) {
				e.specialEventId = s[0];
				e.weekType = (int) s[1];
			}
			Integer position = stored.get(key);
			if (position != null && c.moveToPosition(position)) {
				e.id = c.getLong(c.getColumnIndexOrThrow("_id"));
				// A stored record replaces the computed id and date with its own.
				e.date = new DateValue(c);
				e.talkId = c.getLong(c.getColumnIndexOrThrow("idTalk"));
				e.congregationId = c.getLong(c.getColumnIndexOrThrow("idCongregation"));
				e.confirmed = c.getInt(c.getColumnIndexOrThrow("Confirmed"));
				e.prayer = c.getInt(c.getColumnIndexOrThrow("Prayer"));
				e.song = c.getInt(c.getColumnIndexOrThrow("Song"));
				e.number = c.getInt(c.getColumnIndexOrThrow("Number"));
				e.title = c.getString(c.getColumnIndexOrThrow("Title"));
				e.notes = c.getString(c.getColumnIndexOrThrow("Notes"));
				e.congregationName = c.getString(c.getColumnIndexOrThrow("Congregation"));
				// Each role is resolved through personMap; a null or unknown id leaves that role's
				// fields at their defaults.
				Assignment a = person(people, c, "idStudent");
				if (a != null) { e.studentId = a.id; e.studentName = a.label; e.studentFavorite = a.count; }
				if ((a = person(people, c, "idSymposium")) != null) { e.symposiumId = a.id; e.symposiumName = a.label; e.symposiumFavorite = a.count; }
				if ((a = person(people, c, "idChairman")) != null) { e.chairmanId = a.id; e.chairmanName = a.label; e.chairmanFavorite = a.count; }
				if ((a = person(people, c, "idReader")) != null) { e.readerId = a.id; e.readerName = a.label; e.readerFavorite = a.count; }
				if ((a = person(people, c, "idPrayerC")) != null) { e.prayerId = a.id; e.prayerName = a.label; e.prayerFavorite = a.count; }
			}
			rows.add(e);
		}
		if (c != null)
			c.close();
		return new ScheduleCursor2(rows);
	}

	public Cursor getPublicTalkAssignments(DateValue date, int option, boolean ascending, boolean export) {
		return weekends(date, option, ascending, true);
	}

	public Cursor queryScheduleAssignments(DateValue date, int option, boolean ascending) {
		return queryAssignments(date, option, ascending, true);
	}

	// ---- attendants ----
	public ContentValues dayValues(DateValue date, String notes) {
		ContentValues values = new ContentValues();
		date.putValues(values);
		putNullableString(values, "Notes", trimToNull(notes));
		return values;
	}

	public ContentValues createAttendantValues(DateValue date, String notes) {
		return dayValues(date, notes);
	}

	public long insertAttendant(ContentValues values) {
		return insertValues(TABLE_ATTENDANT_WEEKS, values);
	}

	public boolean updateAttendantAssignment(long id, ContentValues values) {
		return updateRowById(TABLE_ATTENDANT_WEEKS, values, id);
	}

	/** Deletes the attendant week with its brothers. */
	public boolean deleteAttendantsRow(long id) {
		// The brothers are deleted before the week.
		deleteByColumn(TABLE_ATTENDANT_BROTHERS, "idWeek", id);
		return deleteById(TABLE_ATTENDANT_WEEKS, id);
	}

	public boolean deleteAttendantAssignment(long weekId, int type) {
		return deleteRows(TABLE_ATTENDANT_BROTHERS, "idWeek=? AND AttendantType=?", args(weekId, type));
	}

	/** brother 0 stores an empty place. */
	public long insertAttendantBrother(long weekId, int type, long brotherId) {
		ContentValues values = new ContentValues();
		values.put("idWeek", weekId);
		values.put("AttendantType", type);
		// A brother id of 0 or below stores null, which marks an open place on the card.
		putId(values, "idBrother", brotherId);
		return insertValues(TABLE_ATTENDANT_BROTHERS, values);
	}

	/** Fills the first empty place of the card, or adds one. */
	public long addAttendantBrother(long weekId, int type, long brotherId) {
		// The query looks for an open place (idBrother null) on this card. With none, a new row is
		// added and its id returned. Otherwise the place is filled and its id returned, or -1 when
		// the update fails.
		long slot = findIdWhere(TABLE_ATTENDANT_BROTHERS, "idWeek=? AND AttendantType=? AND idBrother IS NULL", args(weekId, type));
		if (slot == 0)
			return insertAttendantBrother(weekId, type, brotherId);
		ContentValues values = new ContentValues();
		values.put("idBrother", brotherId);
		return updateRowById(TABLE_ATTENDANT_BROTHERS, values, slot) ? slot : -1;
	}

	public boolean saveAttendantBrothers(DateValue date, int filter, int type, ContentValues values) {
		List<String> args = new ArrayList<>();
		String where = "AttendantType=? AND idWeek IN (SELECT _id FROM attendant_weeks WHERE 1"
				+ period("attendant_weeks", "", date, filter, args) + ")";
		// The type goes to the front because AttendantType=? comes before period's placeholders in
		// the text.
		args.add(0, String.valueOf(type));
		return updateRowsList(TABLE_ATTENDANT_BROTHERS, values, where, args);
	}

	public Cursor queryAttendantBrothers(long weekId) {
		return rawQueryArgs("SELECT b._id, b.AttendantType, b.idBrother, " + buildFullNameLocal("s") + " AS BrotherName"
				+ " FROM attendant_brothers b LEFT JOIN students s ON b.idBrother=s._id WHERE b.idWeek=? ORDER BY b.AttendantType, b._id",
				args(weekId));
	}

	public Cursor getAttendantsWeek(long id) {
		return first(queryById(TABLE_ATTENDANT_WEEKS, null, id));
	}

	/** One AttendantCursor row per week of the period (its Monday); weeks without a record have id -1, -2… */
	public Cursor getCursorByCard(int item, DateValue date, int option, boolean ascending, boolean b1, boolean b2, boolean b3) {
		// Weeks come from meetingDates with the midweek day, one per week. s.rowId and s.weekType
		// carry the special week. Rows without a stored week get slot ids -1, -2, …
		java.util.Map<Long, Assignment> people = personMap();
		java.util.Map<String, long[]> special = specialWeeks();
		Cursor c = rawQuery("SELECT * FROM attendant_weeks");
		java.util.Map<String, Integer> stored = rowsByWeek(c);
		List<ScheduleData.SlotInfo> rows = new ArrayList<>();
		for (DateValue day : meetingDates(date, option, false, ascending)) {
			ScheduleData.SlotInfo s = new ScheduleData.SlotInfo();
			String key = weekKey(day);
			s.slotId = -1 - rows.size();
			s.weekDate = day.copy();
			s.weekDate.toWeekStart();
			long[] sw = special.get(key);
			if (sw != null) {
				s.rowId = sw[0];
				s.weekType = (int) sw[1];
			}
			Integer position = stored.get(key);
			if (position != null && c.moveToPosition(position)) {
				s.slotId = c.getLong(c.getColumnIndexOrThrow("_id"));
				s.weekDate = new DateValue(c);
				s.meetingName = c.getString(c.getColumnIndexOrThrow("Notes"));
				// Arrays are indexed by card 1 to 6; index 0 is never filled.
				String[] texts = new String[7];
				int[] counts = new int[7];
				StringBuilder ids = new StringBuilder();
				Cursor b = rawQueryArgs("SELECT AttendantType, idBrother FROM attendant_brothers WHERE idWeek=? AND idBrother IS NOT NULL"
						+ " ORDER BY _id", args(s.slotId));
				while (b != null && b.moveToNext()) {
					int type = b.getInt(0);
					Assignment a = people.get(b.getLong(1));
					ids.append(ids.length() > 0 ? "," : "").append(b.getLong(1));
					// Every brother's id goes into roleName. A card outside 1 to 6, or a person
					// missing from the map, is neither named nor counted.
					if (type < 1 || type > 6 || a == null)
						continue;
					counts[type]++;
					texts[type] = texts[type] == null ? a.label : texts[type] + ", " + a.label;
				}
				if (b != null)
					b.close();
				// Names are joined by ", " per card in _id order. The counts use these fields:
				// talkCount reception, demoCount hall, readingCount sound/video, chairCount
				// videoconference, prayerCount microphones, songCount stage.
				s.reception = texts[1]; s.hall = texts[2]; s.soundVideo = texts[3]; s.videoconference = texts[4];
				s.microphones = texts[5]; s.stage = texts[6];
				s.talkCount = counts[1]; s.demoCount = counts[2]; s.readingCount = counts[3]; s.chairCount = counts[4];
				s.prayerCount = counts[5]; s.songCount = counts[6];
				s.roleName = ids.toString();
			}
			rows.add(s);
		}
		if (c != null)
			c.close();
		return new AttendantCursor(rows);
	}

	public Cursor getAttendantsCursor(int item, DateValue date, int option, boolean ascending, boolean b1, boolean b2, boolean b3) {
		return getCursorByCard(item, date, option, ascending, b1, b2, b3);
	}

	public Cursor queryAttendantSchedule(CommonUtils.AssignmentFilter filter, boolean all) {
		// This uses the filter's start and type as the date and period option, in ascending order.
		return getCursorByCard(-18, filter.start, filter.type, true, all, false, false);
	}

	// ---- field service assignments ----
	public ContentValues buildMeetingTimeValues(long locationId, long type, DateValue date, String hourStart, String hourEnd,
			int publishers, long conductorId, String notes) {
		ContentValues values = new ContentValues();
		// The row of a service assignment: idGroup is its type, 1 for a field service meeting and
		// 2 for public witnessing, as the imports pass them. An idLocation or idConductor of 0 or
		// below stores null.
		putId(values, "idLocation", locationId);
		values.put("idGroup", type);
		date.putValues(values);
		putNullableString(values, "HourStart", trimToNull(hourStart));
		putNullableString(values, "HourEnd", trimToNull(hourEnd));
		values.put("publishers", publishers);
		putId(values, "idConductor", conductorId);
		putNullableString(values, "Notes", trimToNull(notes));
		return values;
	}

	public ContentValues createServiceValues(long locationId, long type, DateValue date, String hourStart, String hourEnd,
			int publishers, long conductorId, String notes) {
		return buildMeetingTimeValues(locationId, type, date, hourStart, hourEnd, publishers, conductorId, notes);
	}

	public long insertServiceAssignment(ContentValues values) {
		return insertValues(TABLE_SERVICE, values);
	}

	public boolean updateServiceAssignment(long id, ContentValues values) {
		return updateRowById(TABLE_SERVICE, values, id);
	}

	public boolean deleteServiceAssignment(long id) {
		return deleteById(TABLE_SERVICE, id);
	}

	public boolean deleteServiceAssignmentPublisher(long id) {
		return deleteByColumn(TABLE_SERVICE_PUBLISHERS, "idAssignment", id);
	}

	public boolean deleteServiceAssignmentGroup(long id) {
		return deleteByColumn(TABLE_SERVICE_GROUPS_LINK, "idAssignment", id);
	}

	/** Writes the service groups of the assignment when rewrite. */
	public void applyDetailChange(long id, ServiceAssignmentDetailSave.AssignmentState state, boolean rewrite) {
		// Without rewrite, the stored groups stay as they are.
		if (rewrite)
			saveLinks(TABLE_SERVICE_GROUPS_LINK, "idAssignment", id, "idGroup", state.groups.ids);
	}

	private void saveLinks(String table, String parent, long id, String column, String ids) {
		// Old links are deleted and one row is inserted per id, so empty ids leave the parent with
		// no links. A non-numeric id makes Long.parseLong throw.
		deleteByColumn(table, parent, id);
		List<String> values = new ArrayList<>();
		inIds(ids, values);
		for (String value : values) {
			ContentValues row = new ContentValues();
			row.put(parent, id);
			row.put(column, Long.parseLong(value));
			insertValues(table, row);
		}
	}

	/** The publishers of each shift; a shift without publishers keeps one row with no publisher. */
	public void saveAssignmentPublishers(long id, List<ServiceAssignmentDetailSave.AssignmentRow> rows, boolean rewrite) {
		// Without rewrite, rows are added to the existing ones.
		if (rewrite)
			deleteServiceAssignmentPublisher(id);
		for (ServiceAssignmentDetailSave.AssignmentRow row : rows) {
			List<String> ids = new ArrayList<>();
			inIds(row.publishers == null ? null : row.publishers.ids, ids);
			// A shift with no publishers keeps one row: "0" goes through putId and stores a null
			// publisher.
			if (ids.isEmpty())
				ids.add("0");
			for (String publisher : ids) {
				ContentValues values = new ContentValues();
				values.put("idAssignment", id);
				values.put("HourStart", row.hourStart);
				values.put("HourEnd", row.hourEnd);
				putId(values, "idPublisher", Long.parseLong(publisher));
				insertValues(TABLE_SERVICE_PUBLISHERS, values);
			}
		}
	}

	public void saveServicePublishers(long id, List<ServiceAssignmentDetailSave.AssignmentRow> rows, boolean rewrite) {
		saveAssignmentPublishers(id, rows, rewrite);
	}

	public Cursor getAssignmentPublishers(long id) {
		return rawQueryArgs("SELECT p._id, p.HourStart, p.HourEnd, p.idPublisher, " + buildFullNameLocal("s") + " AS PublisherName"
				+ " FROM service_assignments_publishers p LEFT JOIN students s ON p.idPublisher=s._id WHERE p.idAssignment=?"
				+ " ORDER BY p.HourStart, p._id", args(id));
	}

	public Cursor getServiceShifts(long id) {
		return getAssignmentPublishers(id);
	}

	/** The service groups of the assignment. */
	public Cursor getArrangementGroups(long id) {
		return rawQueryArgs("SELECT g._id, g.Name FROM service_assignments_groups l INNER JOIN service_groups g ON l.idGroup=g._id"
				+ " WHERE l.idAssignment=? ORDER BY g.Name", args(id));
	}

	public Cursor getArrangementConductors(long arrangementId) {
		return rawQueryArgs("SELECT s._id, " + buildFullNameLocal("s") + " AS Name FROM arrangements_conductors l INNER JOIN students s"
				+ " ON l.idConductor=s._id WHERE l.idArrangement=? ORDER BY Name", args(arrangementId));
	}

	public boolean updateServiceAssignmentRecord(DateValue date, int filter, ContentValues values) {
		return updatePeriod(TABLE_SERVICE, "", date, filter, values);
	}

	public boolean updateServiceAssignmentPublishers(DateValue date, int filter, ContentValues values) {
		List<String> args = new ArrayList<>();
		String where = "idAssignment IN (SELECT _id FROM service_assignments WHERE 1" + period("service_assignments", "", date, filter, args) + ")";
		return updateRowsList(TABLE_SERVICE_PUBLISHERS, values, where, args);
	}

	private static final String LIST = "(SELECT group_concat(%s) FROM %s WHERE %s)";

	/** Service assignments of the period, and the arrangements' days that have none yet (negative ids). */
	public Cursor getServiceAssignmentsByTerm(app.database.DrawerAdapter.DrawerItem item, DateValue date, int option,
			boolean all, boolean groupByDay, boolean b1, boolean b2) {
		// With no item, -15 is used, which keeps every row (see the filter below).
		int term = item == null ? -15 : item.getId();
		java.util.Map<Long, Assignment> people = personMap();
		java.util.Map<String, long[]> special = specialWeeks();
		DateValue[] range = periodRange(date, option);
		List<ScheduleData.AssignmentRecord> rows = new ArrayList<>();
		java.util.Set<String> taken = new java.util.HashSet<>();
		List<String> args = new ArrayList<>();
		// The range's ends become numbers such as 20240201 and 20240231, with a 0-based month, for
		// the BETWEEN test.
		args.add(String.valueOf(range[0].year * 10000 + range[0].month * 100 + range[0].day));
		args.add(String.valueOf(range[1].year * 10000 + range[1].month * 100 + range[1].day));
		Cursor c = rawQueryList("SELECT a.*, l.Name AS LocationName, " + String.format(LIST, "l2.idGroup", "service_assignments_groups l2", "l2.idAssignment=a._id")
				+ " AS GroupListIds, " + String.format(LIST, "p.idPublisher", "service_assignments_publishers p", "p.idAssignment=a._id")
				+ " AS PublisherListIds FROM service_assignments a LEFT JOIN locations l ON a.idLocation=l._id WHERE 1"
				+ " AND (a.Year*10000+a.Month*100+a.Day) BETWEEN CAST(? AS INTEGER) AND CAST(? AS INTEGER)" + " ORDER BY a.Year, a.Month, a.Day, a.HourStart", args);
		while (c != null && c.moveToNext()) {
			ScheduleData.AssignmentRecord r = serviceRecord(c, people, special);
			r.id = c.getLong(c.getColumnIndexOrThrow("_id"));
			// The record's fields carry: conductorId the publishers count, conductor the
			// idConductor person, groupFilter and groupNames the group ids and names, dayFilter
			// the publisher ids, and sql their names joined by "; ".
			r.conductorId = c.getInt(c.getColumnIndexOrThrow("publishers"));
			long conductor = c.isNull(c.getColumnIndexOrThrow("idConductor")) ? 0 : c.getLong(c.getColumnIndexOrThrow("idConductor"));
			if (people.get(conductor) != null) {
				r.conductor = new ScheduleData.AssignmentRecord.Person();
				r.conductor.id = conductor;
				r.conductor.name = people.get(conductor).label;
				r.conductor.favorite = people.get(conductor).count;
			}
			r.groupFilter = c.getString(c.getColumnIndexOrThrow("GroupListIds"));
			r.groupNames = groupNames(r.groupFilter);
			r.dayFilter = c.getString(c.getColumnIndexOrThrow("PublisherListIds"));
			r.sql = names(people, r.dayFilter, "; ");
			// The key joins the location, the week key plus the day and the start hour, e.g.
			// "4/2024-2-46/09:00". A stored assignment blocks a generated one for the same
			// location, date and start hour.
			taken.add(r.locationId + "/" + weekKey(r.date) + r.date.day + "/" + r.code);
			rows.add(r);
		}
		if (c != null)
			c.close();
		c = rawQuery("SELECT a.*, l.Name AS LocationName, " + String.format(LIST, "g.idGroup", "arrangements_groups g", "g.idArrangement=a._id")
				+ " AS GroupListIds, " + String.format(LIST, "k.idConductor", "arrangements_conductors k", "k.idArrangement=a._id")
				+ " AS ConductorListIds FROM arrangements a LEFT JOIN locations l ON a.idLocation=l._id WHERE IfNull(a.Disabled,0)=0");
		while (c != null && c.moveToNext()) {
			DateValue ini = new DateValue(c, "Ini"), end = new DateValue(c, "End");
			for (DateValue day = range[0].copy(); !day.isAfter(range[1]); day.addDays(1)) {
				// Only days of the range on the arrangement's weekday, on or after its start and
				// on or before its end, are used. An empty start or end leaves that side open.
				if (day.getDay() != c.getInt(c.getColumnIndexOrThrow("DayOfWeek")) || (!ini.isEmpty() && day.isBefore(ini))
						|| (!end.isEmpty() && day.isAfter(end)))
					continue;
				ScheduleData.AssignmentRecord r = serviceRecord(c, people, special);
				r.date = day.copy();
				// The add fails when a stored or already generated row has this key, so each
				// location, day and hour appears once.
				if (!taken.add(r.locationId + "/" + weekKey(day) + day.day + "/" + r.code))
					continue;
				// A generated row carries the negated arrangement id. hallId holds the shifts,
				// ownerName the conductor ids, and dateText their names.
				r.id = -c.getLong(c.getColumnIndexOrThrow("_id"));
				r.hallId = c.getInt(c.getColumnIndexOrThrow("shifts"));
				r.conductorId = c.getInt(c.getColumnIndexOrThrow("publishers"));
				r.groupFilter = c.getString(c.getColumnIndexOrThrow("GroupListIds"));
				r.groupNames = groupNames(r.groupFilter);
				r.ownerName = c.getString(c.getColumnIndexOrThrow("ConductorListIds"));
				r.dateText = names(people, r.ownerName, "; ");
				rows.add(r);
			}
		}
		if (c != null)
			c.close();
		List<ScheduleData.AssignmentRecord> result = new ArrayList<>();
		for (ScheduleData.AssignmentRecord r : rows)
			if (all || term == -15 || (term == -16) == (r.groupId == 1))
				result.add(r);
		java.util.Collections.sort(result, new java.util.Comparator<ScheduleData.AssignmentRecord>() {
			@Override
			public int compare(ScheduleData.AssignmentRecord a, ScheduleData.AssignmentRecord b) {
				// Sorted by date, then start hour as text; a null hour sorts as "null".
				// Collections.sort is stable, so rows with the same date and hour keep their
				// order, stored rows before generated ones.
				int order = a.date.isBefore(b.date) ? -1 : a.date.isAfter(b.date) ? 1 : String.valueOf(a.code).compareTo(String.valueOf(b.code));
				return order;
			}
		});
		return new LocationGroupCursor(result);
	}

	private ScheduleData.AssignmentRecord serviceRecord(Cursor c, java.util.Map<Long, Assignment> people, java.util.Map<String, long[]> special) {
		ScheduleData.AssignmentRecord r = new ScheduleData.AssignmentRecord();
		// Reads the columns shared by service_assignments and arrangements. code is HourStart,
		// detail HourEnd, conductorName the notes, and flag the week type of a special week in
		// that week.
		r.locationId = c.isNull(c.getColumnIndexOrThrow("idLocation")) ? 0 : c.getLong(c.getColumnIndexOrThrow("idLocation"));
		r.locationName = c.getString(c.getColumnIndexOrThrow("LocationName"));
		r.groupId = c.getInt(c.getColumnIndexOrThrow("idGroup"));
		r.date = new DateValue(c);
		r.code = c.getString(c.getColumnIndexOrThrow("HourStart"));
		r.detail = c.getString(c.getColumnIndexOrThrow("HourEnd"));
		r.conductorName = c.getString(c.getColumnIndexOrThrow("Notes"));
		if (!r.date.isEmpty() && special.get(weekKey(r.date)) != null)
			r.flag = (int) special.get(weekKey(r.date))[1];
		return r;
	}

	private String groupNames(String ids) {
		List<String> args = new ArrayList<>();
		String where = "_id" + inIds(ids, args);
		// Empty or null ids give IN (NULL), so group_concat returns null and the names are null.
		Cursor c = rawQueryList("SELECT group_concat(Name, '; ') FROM service_groups WHERE " + where, args);
		String names = c != null && c.moveToFirst() ? c.getString(0) : null;
		if (c != null)
			c.close();
		return names;
	}

	public Cursor getServiceAssignmentsPage(int item, DateValue date, int option, boolean all, boolean b1, boolean b2, boolean b3) {
		return getServiceAssignmentsByTerm(new app.database.DrawerAdapter.DrawerItem(item, ""), date, option, all, b1, b2, b3);
	}

	public Cursor queryServiceAssignments(CommonUtils.AssignmentFilter filter, boolean all) {
		return getServiceAssignmentsByTerm(new app.database.DrawerAdapter.DrawerItem(-17, ""), filter.start, filter.type, all, false, false, false);
	}

	// ---- arrangements ----
	public ContentValues buildArrangementValues(long locationId, int dayOfWeek, String hourStart, String hourEnd, int publishers, String notes) {
		ContentValues values = new ContentValues();
		putId(values, "idLocation", locationId);
		// The location's type is copied into the arrangement when it is saved.
		values.put("idGroup", readLongById("locations", "idGroup", locationId));
		values.put("DayOfWeek", dayOfWeek);
		putNullableString(values, "HourStart", trimToNull(hourStart));
		putNullableString(values, "HourEnd", trimToNull(hourEnd));
		values.put("publishers", publishers);
		putNullableString(values, "Notes", trimToNull(notes));
		return values;
	}

	public long insertArrangement(ContentValues values) {
		return insertValues(TABLE_ARRANGEMENTS, values);
	}

	public boolean updateArrangement(long id, ContentValues values) {
		return updateRowById(TABLE_ARRANGEMENTS, values, id);
	}

	public void saveArrangementGroups(long id, String ids) {
		saveLinks(TABLE_ARRANGEMENT_GROUPS, "idArrangement", id, "idGroup", ids);
	}

	public void saveArrangementConductors(long id, String ids) {
		saveLinks(TABLE_ARRANGEMENT_CONDUCTORS, "idArrangement", id, "idConductor", ids);
	}

	public boolean deleteArrangement(long id) {
		return deleteById(TABLE_ARRANGEMENTS, id);
	}

	public boolean disableArrangement(long id) {
		ContentValues values = new ContentValues();
		values.put("Disabled", 1);
		return updateRowById(TABLE_ARRANGEMENTS, values, id);
	}

	/** The names of the listed persons, joined by "; ". */
	public String getStudentNames(String ids) {
		return names(personMap(), ids, "; ");
	}

	private String arrangementSelect() {
		return "SELECT a.*, l.Name AS LocationName, " + String.format(LIST, "g.idGroup", "arrangements_groups g", "g.idArrangement=a._id")
				+ " AS GroupListIds, (SELECT group_concat(n.Name, '; ') FROM arrangements_groups g INNER JOIN service_groups n ON g.idGroup=n._id"
				+ " WHERE g.idArrangement=a._id) AS GroupListNames, " + String.format(LIST, "k.idConductor", "arrangements_conductors k",
						"k.idArrangement=a._id") + " AS ConductorListIds, (SELECT group_concat(" + buildFullNameLocal("s")
				+ ", '; ') FROM arrangements_conductors k INNER JOIN students s ON k.idConductor=s._id WHERE k.idArrangement=a._id)"
				+ " AS ConductorListNames, (a.DayOfWeek+6)%7 AS DayOfWeekSort FROM arrangements a LEFT JOIN locations l ON a.idLocation=l._id";
	}

	public Cursor getArrangement(long id) {
		return first(rawQueryArgs(arrangementSelect() + " WHERE a._id=?", args(id)));
	}

	/** ScheduleCursor rows: search in the location name, groupId > 0 keeps that location type, in the list's ORDER BY (ArrangementListActivity.buildQuery). */
	public Cursor queryArrangements(String search, String orderBy, long groupId, int sort, boolean groupBy, boolean export) {
		List<String> args = new ArrayList<>();
		String where = buildLikeTerms(search, "l.Name", "a.Notes");
		if (groupId > 0) {
			where += " AND l.idGroup=?";
			args.add(String.valueOf(groupId));
		}
		// Without an order, the list uses the order that ArrangementListActivity.buildQuery gives
		// for sort.
		return arrangements(where, args, StringUtils.isEmpty(orderBy) ? ArrangementListActivity.buildQuery(sort, true) : orderBy);
	}

	private Cursor arrangements(String where, List<String> args, String orderBy) {
		List<ScheduleRow> rows = new ArrayList<>();
		// Disabled arrangements always sort after the enabled ones, before the given order
		// applies.
		Cursor c = rawQueryList(arrangementSelect() + " WHERE 1" + where + " ORDER BY IfNull(a.Disabled,0), "
				+ (StringUtils.isEmpty(orderBy) ? "a.DayOfWeek, a.HourStart, LocationName" : orderBy), args);
		while (c != null && c.moveToNext()) {
			ScheduleRow r = new ScheduleRow();
			r.id = c.getLong(c.getColumnIndexOrThrow("_id"));
			r.parentId = c.getLong(c.getColumnIndexOrThrow("idLocation"));
			r.title = c.getString(c.getColumnIndexOrThrow("LocationName"));
			r.confirmed = c.getInt(c.getColumnIndexOrThrow("idGroup"));
			// The type label follows the same rule as locations(): type 2 is public witnessing,
			// every other type field service meetings.
			r.notes = context.getString(r.confirmed == 2 ? R.string.msg_publicWitnessing : R.string.field_service_meetings);
			r.hall = c.getInt(c.getColumnIndexOrThrow("Disabled"));
			r.dayOfWeek = c.getInt(c.getColumnIndexOrThrow("DayOfWeek"));
			r.month = c.getInt(c.getColumnIndexOrThrow("Option"));
			r.studentName = c.getString(c.getColumnIndexOrThrow("HourStart"));
			r.assistantName = c.getString(c.getColumnIndexOrThrow("HourEnd"));
			r.congregationId = c.getInt(c.getColumnIndexOrThrow("shifts"));
			r.chairmanCount = c.getInt(c.getColumnIndexOrThrow("publishers"));
			DateValue ini = new DateValue(c, "Ini"), end = new DateValue(c, "End");
			// The start and end dates are spread over int fields of the row, as listed on
			// ScheduleRow.
			r.slot = ini.day; r.day = ini.month; r.hall2 = ini.year;
			r.chairmanId = end.day; r.chairmanName = end.month; r.chairmanFavorite = end.year;
			r.firstName = c.getString(c.getColumnIndexOrThrow("Notes"));
			r.lastName = c.getString(c.getColumnIndexOrThrow("GroupListIds"));
			r.phone = c.getString(c.getColumnIndexOrThrow("GroupListNames"));
			r.email = c.getString(c.getColumnIndexOrThrow("ConductorListIds"));
			r.extra = c.getString(c.getColumnIndexOrThrow("ConductorListNames"));
			rows.add(r);
		}
		if (c != null)
			c.close();
		return new ScheduleCursor(rows);
	}

	/** The checked arrangements (ids "3,7") in the list's order (LocationListFragment2 passes its ORDER BY and the ids). */
	public Cursor getArrangementsIn(String orderBy, String ids, int sort, boolean export) {
		List<String> args = new ArrayList<>();
		// Only the checked ids, in the list's order. Empty ids give no rows.
		return arrangements(" AND a._id" + inIds(ids, args), args, orderBy);
	}

	// ---- meeting times ----
	public ContentValues buildWeekendMeetingValues(boolean weekend, DateValue since, int dayOfWeek, String hour, String notes) {
		ContentValues values = new ContentValues();
		// A time applies from since onward, until the next stored time of the same kind, as
		// getMeetingTimes picks them.
		values.put("Weekend", weekend ? 1 : 0);
		since.putValues(values);
		values.put("DayOfWeek", dayOfWeek);
		putNullableString(values, "Hour", trimToNull(hour));
		putNullableString(values, "Notes", trimToNull(notes));
		return values;
	}

	public long insertMeetingTime(ContentValues values) {
		return insertValues(TABLE_MEETING_TIMES, values);
	}

	public boolean updateMeetingTime(long id, ContentValues values) {
		return updateRowById(TABLE_MEETING_TIMES, values, id);
	}

	/** Deletes the meeting time. */
	public boolean isMeetingTimeUsed(long id) {
		return deleteById(TABLE_MEETING_TIMES, id);
	}

	/** The meeting time valid on the date. */
	public Cursor getMeetingTimes(DateValue date, boolean weekend) {
		// Picks the latest row of the kind starting on or before the date. With rows from 20230000
		// and 20240200, the date 20240105 gets the 2023 one. The cursor is positioned on that row,
		// and is empty when there is none.
		return first(rawQueryArgs("SELECT * FROM meeting_times WHERE Weekend=? AND (Year*10000+Month*100+Day)<=CAST(? AS INTEGER) ORDER BY Year DESC,"
				+ " Month DESC, Day DESC LIMIT 1", args(weekend ? 1 : 0, date.year * 10000 + date.month * 100 + date.day)));
	}

	public Cursor getMeetingTimesSchedule(boolean weekend) {
		return rawQueryArgs("SELECT * FROM meeting_times WHERE Weekend=? ORDER BY Year DESC, Month DESC, Day DESC", args(weekend ? 1 : 0));
	}

	// ---- auto-assign search ----
	/**
	 * The persons of a role search (a picker's args): only those with the privilege ("Frequency" names its
	 * column), with TimeLast/TimePrev/TimeNext = days since the last, the previous and until the next
	 * time in the role ("IdLast…" columns, or the part, attendant card or service shift), never = 99999,
	 * and the dates of those times (YearLast…, DayOfWeekLast…).
	 */
	private Cursor roleSearch(String kind, String orderBy, String search, long groupId, Bundle bundle, List<String> args) {
		String where = personFilter(kind, search, groupId, args) + " AND IfNull(students.Disabled,0)=0";
		String frequency = bundle.getString("Frequency");
		// "Frequency" is 9 characters, so "PrayersFrequency" requires a nonzero Prayers column.
		if (!StringUtils.isEmpty(frequency) && frequency.endsWith("Frequency"))
			where += " AND IfNull(students." + frequency.substring(0, frequency.length() - 9) + ",0)<>0";
		for (int i = 0; i < AssignmentDetailSave.TYPES.length; i++)
			if (bundle.getInt("Option") == -2000 && AssignmentDetailSave.TYPES[i] == bundle.getInt("Assignment"))
				where += drawerFilter(bundle.getBoolean("AssignmentAssistant") ? -100 : PART_ITEMS[i], args);
		DateValue date = new DateValue(bundle);
		if (date.isEmpty())
			date = CommonUtils.today();
		// ?1 is the day and ?2 the attendant type (roleDates); the filter's own ? follow them.
		String day = "julianday(?1)";
		if (bundle.containsKey("AttendantType"))
			args.add(0, String.valueOf(bundle.getInt("AttendantType")));
		// The day is bound as text such as "2024-03-10", with the month made 1-based.
		args.add(0, String.format(Locale.US, "%04d-%02d-%02d", date.year, date.month + 1, date.day));
		// when turns each found row's Y, M and D into a julian day, with the month made 1-based.
		String dates = roleDates(bundle), when = "julianday(printf('%04d-%02d-%02d',x.Y,x.M+1,x.D))";
		// Example for the day 2024-03-10 with times in the role on 03-03 and 03-17: TimeLast 7,
		// TimePrev 7, TimeNext 7. A time on 03-10 itself makes TimeLast 0 and leaves TimePrev 7.
		// Without any time the value is 99999. AssignmentNumber counts all the times.
		String columns = String.format(", IfNull((SELECT %2$s-max(%3$s) FROM (%1$s) x WHERE %3$s<=%2$s),99999) AS TimeLast,"
				+ " IfNull((SELECT %2$s-max(%3$s) FROM (%1$s) x WHERE %3$s<%2$s),99999) AS TimePrev,"
				+ " IfNull((SELECT min(%3$s)-%2$s FROM (%1$s) x WHERE %3$s>%2$s),99999) AS TimeNext,"
				+ " (SELECT count(*) FROM (%1$s) x) AS AssignmentNumber, 0 AS AssignmentAssistant, '' AS HourStartNext,"
				+ " '' AS HourStartPrev, 0 AS _idNext, 0 AS _idPrev", dates, day, when);
		// Adds YearLast, MonthLast, DayLast, DayOfWeekLast and the same for Prev and Next.
		// DayOfWeek comes from strftime('%w'), 0 being Sunday.
		for (String[] time : new String[][] { { "Last", "<=", " DESC" }, { "Prev", "<", " DESC" }, { "Next", ">", "" } })
			for (String[] part : new String[][] { { "x.Y", "Year" }, { "x.M", "Month" }, { "x.D", "Day" }, { "CAST(strftime('%w'," + when + ") AS INTEGER)", "DayOfWeek" } })
				columns += ", (SELECT " + part[0] + " FROM (" + dates + ") x WHERE " + when + time[1] + day + " ORDER BY " + when + time[2]
						+ " LIMIT 1) AS " + part[1] + time[0];
		return persons(columns, where, args, orderBy);
	}

	/** SELECT Y, M, D of the person's (students._id) times in the role of the search. */
	private static String roleDates(Bundle bundle) {
		StringBuilder sql = new StringBuilder();
		for (String key : new String[] { "IdLast", "IdLast2", "IdLast3" }) {
			String column = bundle.getString(key);
			if (StringUtils.isEmpty(column))
				continue;
			// A role column of the midweek table reads midweek dates. idPrayerC is in both lists,
			// so it collects dates from both meetings.
			if (Arrays.asList(MIDWEEK_ROLES).contains(column))
				sql.append(" UNION ALL SELECT Year Y, Month M, Day D FROM midweek_meetings WHERE ").append(column).append("=students._id");
			if (column.equals("idChairman") || column.equals("idReader") || column.equals("idPrayerC") || column.equals("idStudent"))
				sql.append(" UNION ALL SELECT Year Y, Month M, Day D FROM publictalks_assignments WHERE ").append(column).append("=students._id");
		}
		int option = bundle.getInt("Option");
		// The source follows the search: an attendant card (bound as ?2), the student parts by
		// week start as student or assistant (-2000), conductors (-220), or publishers on shifts
		// (-200).
		if (bundle.containsKey("AttendantType"))
			sql.append(" UNION ALL SELECT w.Year Y, w.Month M, w.Day D FROM attendant_brothers b INNER JOIN attendant_weeks w ON b.idWeek=w._id"
					+ " WHERE b.idBrother=students._id AND b.AttendantType=?2");
		else if (option == -2000)
			sql.append(" UNION ALL SELECT YearWeek Y, MonthWeek M, DayWeek D FROM assignments WHERE idStudent=students._id OR idAssistant=students._id");
		else if (option == -220)
			sql.append(" UNION ALL SELECT Year Y, Month M, Day D FROM service_assignments WHERE idConductor=students._id");
		else if (option == -200)
			sql.append(" UNION ALL SELECT a.Year Y, a.Month M, a.Day D FROM service_assignments_publishers p INNER JOIN service_assignments a"
					+ " ON p.idAssignment=a._id WHERE p.idPublisher=students._id");
		// substring(11) removes the leading " UNION ALL ". With no source, a select without rows
		// is returned, so the time columns come out as 99999 and the date columns as null.
		return sql.length() == 0 ? "SELECT 0 Y, 0 M, 0 D WHERE 0" : sql.substring(11);
	}

	// The drawer rows that name one person column, as StudentListActivity.updateMultiField writes them.
	private static final int[] DRAWER_ITEMS = { -50, -60, -70, -80, -85, -90, -100, -200, -202, -203, -220 };
	private static final String[] DRAWER_COLUMNS = { "BibleReading", "InitialCall", "ReturnVisits", "BibleStudy", "Explaining",
			"Talk", "Assistant", "PublicWitnessing", "PublicMetropolitan", "Transport", "FieldServiceMeeting" };
	// The person list row (drawerFilter, StudentListActivity.updateMultiField) of each part type of AssignmentDetailSave.TYPES; an assistant's is -100.
	private static final int[] PART_ITEMS = { 0, -50, -60, -70, -80, -300, -85, -85, -90 };

	/**
	 * The drawer row (itemId) of StudentListActivity: favorites, male, female, a student part (none, assistant only),
	 * a frequency, a field-service role or record, a privilege, no group, a service group.
	 */
	private static String drawerFilter(int itemId, List<String> args) {
		String column = StudentListActivity.groupFieldName(itemId);
		for (int i = 0; i < DRAWER_ITEMS.length; i++)
			if (DRAWER_ITEMS[i] == itemId)
				column = DRAWER_COLUMNS[i];
		// A column found for the item, either from StudentListActivity.groupFieldName or this
		// mapping, only requires that flag to be set.
		if (column != null)
			return " AND IfNull(students." + column + ",0)<>0";
		// The parts besides Assistant; the reading and the talk count for brothers only, as the list shows them.
		String parts = "IfNull(students.InitialCall,0)+IfNull(students.ReturnVisits,0)+IfNull(students.BibleStudy,0)"
				+ "+IfNull(students.Explaining,0)+(IfNull(students.SexMF,0)=1)*(IfNull(students.BibleReading,0)+IfNull(students.Talk,0))";
		switch (itemId) {
			case -40:
				return " AND IfNull(students.Assistant,0)+" + parts + "=0";
			case -110:
				return " AND IfNull(students.Assistant,0)<>0 AND " + parts + "=0";
			case -120:
				return " AND students.Frequency=0";
			case -130:
				return " AND students.Frequency>0 AND students.Frequency<100";
			case -140:
				return " AND IfNull(students.Frequency,100)=100";
			case -150:
				return " AND students.Frequency>100";
			case -201:
				return " AND EXISTS(SELECT 1 FROM service_assignments_publishers p WHERE p.idPublisher=students._id)";
			case -230:
				return " AND (EXISTS(SELECT 1 FROM service_assignments a WHERE a.idConductor=students._id)"
						+ " OR EXISTS(SELECT 1 FROM arrangements_conductors k WHERE k.idConductor=students._id))";
		}
		// Positive items are service groups and bind their id. Items not matched add no filter.
		if (itemId > 0)
			args.add(String.valueOf(itemId));
		return itemId > 0 ? " AND students.idGroup=?" : itemId == -10 ? " AND students.Favorite=1" : itemId == -20 ? " AND students.SexMF=1"
				: itemId == -30 ? " AND students.SexMF=0" : itemId == -240 ? " AND students.idGroup IS NULL" : "";
	}

	/** A role search for a picker (args, or the selection item -2000 whose rows bind its date columns), the plain list otherwise. */
	private Cursor personSearch(String kind, String orderBy, String search, long groupId, int itemId, Bundle args) {
		List<String> values = new ArrayList<>();
		// The drawer filter's args go first because its text comes before personFilter's. A
		// Bundle, or item -2000, turns the call into a role search; an empty Bundle stands in when
		// only the item asks for it.
		kind += drawerFilter(itemId, values);
		return args != null || itemId == -2000 ? roleSearch(kind, orderBy, search, groupId, args == null ? new Bundle() : args, values)
				: persons("", personFilter(kind, search, groupId, values), values, orderBy);
	}

	// ---- import writers (one worksheet row each) ----
	/** The person named "First Last" (or "Last, First"); created when missing and create. */
	private long personId(String name, boolean create) {
		// Lookups run in order: full name, then "First Last", "Last First", "Last, First". Blank
		// gives 0, and without create an unknown name also gives 0.
		if (StringUtils.isEmpty(name) || name.trim().length() == 0)
			return 0;
		name = name.trim();
		long id = getStudentIdByName(name);
		if (id == 0)
			id = findIdWhere("students", name("students") + "=? OR Trim(IfNull(LastName,'') || ' ' || IfNull(FirstName,''))=?"
					+ " OR Trim(IfNull(LastName,'') || ', ' || IfNull(FirstName,''))=?", new String[] { name, name, name });
		if (id != 0 || !create)
			return id;
		String first, last;
		int comma = name.indexOf(','), space = name.lastIndexOf(' ');
		// Splitting: "Z, X Y" gives last "Z" and first "X Y"; "X Y Z" gives first "X Y" and last
		// "Z"; "Z" alone gives first "" and last "Z".
		if (comma > 0) {
			last = name.substring(0, comma).trim();
			first = name.substring(comma + 1).trim();
		} else {
			first = space > 0 ? name.substring(0, space).trim() : "";
			last = space > 0 ? name.substring(space + 1).trim() : name;
		}
		return savePerson(first, last, new ContentValues());
	}

	/**
	 * Inserts or updates the person of that first and last name; returns its id or -1. A new person gets 100 in each
	 * frequency that values does not give, as the person editor stores for a new person.
	 */
	private long savePerson(String first, String last, ContentValues values) {
		values.put("FirstName", trimToNull(first));
		values.put("LastName", trimToNull(last));
		// Matching is on exact trimmed first and last names, with null compared as "". An existing
		// person is updated with values only and returns its id, or -1 when the update fails.
		long id = findIdWhere("students", "IfNull(FirstName,'')=? AND IfNull(LastName,'')=?",
				new String[] { first == null ? "" : first.trim(), last == null ? "" : last.trim() });
		if (id != 0)
			return updateRowById("students", values, id) ? id : -1;
		// The defaults of 100 are added only for a new person, so an import never resets an
		// existing person's frequencies.
		for (String column : PRIVILEGES)
			if (!values.containsKey(column + "Frequency"))
				values.put(column + "Frequency", 100);
		for (String column : new String[] { "Frequency", "DiscussionFrequency" })
			if (!values.containsKey(column))
				values.put(column, 100);
		return insertValues("students", values);
	}

	private static void putFlags(ContentValues values, String[] columns, int... flags) {
		for (int i = 0; i < columns.length && i < flags.length; i++)
			if (columns[i] != null)
				values.put(columns[i], flags[i]);
	}

	/** marks: the sheet's cells of the statuses 1 to 4 (publisher, baptized publisher, ministerial servant, elder); the last one marked is stored. */
	private static void putStatus(ContentValues values, int... marks) {
		for (int i = 0; i < marks.length; i++)
			if (marks[i] != 0)
				values.put("Status", i + 1);
	}

	private void putContact(ContentValues values, String uriContact, String uriImage, DateValue birth, DateValue baptism,
			String phone, String email, String notes) {
		putNullableString(values, "IdContact", trimToNull(uriContact));
		putNullableString(values, "thumbnailUri", trimToNull(uriImage));
		if (birth != null && !birth.isEmpty())
			birth.putValuesWithPrefix(values, "Birth");
		if (baptism != null && !baptism.isEmpty())
			baptism.putValuesWithPrefix(values, "Bapt");
		putNullableString(values, "PhoneMobile", trimToNull(phone));
		putNullableString(values, "Email", trimToNull(email));
		putNullableString(values, "Notes", trimToNull(notes));
	}

	public boolean saveBrother(String firstName, String lastName, String uriContact, String uriImage, int prayers, int chairmanLamm,
			int treasures, int gems, int discussion, int counselor, int living, int congregationBs, int readerBs, int chairman,
			int readerW, int pioneer, int servant, int elder, int disabled, DateValue birth, DateValue baptism, String phone,
			String email, String notes) {
		ContentValues values = new ContentValues();
		values.put("SexMF", 1);
		putFlags(values, new String[] { "Prayers", "ChairmanLAMM", "Treasures", "Gems", "discussion", "Counselor", "Living",
				"CongregationBS", "ReaderBS", "Chairman", "ReaderW", "Pioneer", "Disabled" }, prayers,
				chairmanLamm, treasures, gems, discussion, counselor, living, congregationBs, readerBs, chairman, readerW,
				pioneer, disabled);
		putStatus(values, 0, 0, servant, elder);
		putContact(values, uriContact, uriImage, birth, baptism, phone, email, notes);
		return savePerson(firstName, lastName, values) != -1;
	}

	public boolean savePublisher(long id, String firstName, String lastName, String uriContact, String uriImage, boolean male,
			int fsm, int fsmF, int pw, int pwF, int publicMetropolitan, int transport, long groupId, int baptized, int pioneer,
			int servant, int elder, int disabled, DateValue birth, DateValue baptism, String phone, String email, String notes) {
		ContentValues values = new ContentValues();
		values.put("SexMF", male ? 1 : 0);
		putFlags(values, new String[] { "FieldServiceMeeting", "FieldServiceMeetingFrequency", "PublicWitnessing",
				"PublicWitnessingFrequency", "PublicMetropolitan", "Transport", "Pioneer", "Disabled" },
				fsm, fsmF, pw, pwF, publicMetropolitan, transport, pioneer, disabled);
		putStatus(values, 0, baptized, servant, elder);
		putId(values, "idGroup", groupId);
		putContact(values, uriContact, uriImage, birth, baptism, phone, email, notes);
		return savePerson(firstName, lastName, values) != -1;
	}

	public boolean importStudent(long id, String firstName, String lastName, String uriContact, String uriImage, boolean male,
			int bibleReading, int assistant, int initialCall, int returnVisits, int explaining, int bibleStudy, int talk,
			int frequency, int publisher, int baptized, int pioneer, int servant, int elder, int disabled, DateValue birth,
			DateValue baptism, String phone, String email, String notes) {
		ContentValues values = new ContentValues();
		values.put("SexMF", male ? 1 : 0);
		putFlags(values, new String[] { "BibleReading", "Assistant", "InitialCall", "ReturnVisits", "Explaining", "BibleStudy",
				"Talk", "Frequency", "Pioneer", "Disabled" }, bibleReading, assistant, initialCall, returnVisits, explaining, bibleStudy,
				talk, frequency, pioneer, disabled);
		putStatus(values, publisher, baptized, servant, elder);
		putContact(values, uriContact, uriImage, birth, baptism, phone, email, notes);
		return savePerson(firstName, lastName, values) != -1;
	}

	/** talks lists talk numbers; ListTalks keeps the numbers of stored talks ("3, 7"). */
	public boolean saveSpeaker(long id, String firstName, String lastName, String uriContact, String uriImage, String talks,
			int rating, long congregationId, int servant, int pioneer, int approved, int visiting, int symposium, int disabled,
			String phone, String email, String notes) {
		ContentValues values = new ContentValues();
		values.put("SexMF", 1);
		StringBuilder ids = new StringBuilder();
		// Any run of non-digits separates numbers: "3; 7 and 99" gives 3, 7 and 99, and only
		// numbers of stored talks are kept, e.g. "3, 7". A leading empty piece is skipped.
		for (String number : (talks == null ? "" : talks).split("[^0-9]+")) {
			long talk = number.isEmpty() ? 0 : findIdWhere("publictalks", "Number=?", new String[] { number });
			if (talk != 0)
				ids.append(ids.length() > 0 ? ", " : "").append(number);
		}
		putNullableString(values, "ListTalks", ids.length() > 0 ? ids.toString() : null);
		putFlags(values, new String[] { "Rating", "Pioneer", "Approved", "Visiting", "Symposium", "Disabled" }, rating,
				pioneer, approved, visiting, symposium, disabled);
		putStatus(values, 0, 0, servant);
		// A congregation id of 0 or below leaves idCongregation out, so an existing speaker keeps
		// his own.
		if (congregationId > 0)
			values.put("idCongregation", congregationId);
		putContact(values, uriContact, uriImage, null, null, phone, email, notes);
		return savePerson(firstName, lastName, values) != -1;
	}

	/** The name of the "open" congregation that a speaker sheet may give: none. */
	public String getOpenBrackets() {
		return "()";
	}

	/** A row whose name is no stored person fails (a sheet without its name column gives dates there). */
	public boolean saveAbsence(String name, DateValue start, DateValue end, String notes) {
		long id = personId(name, false);
		// An empty end makes a one-day absence. Unknown names are not created, so such rows fail.
		return id > 0 && insertAbsence(buildAbsenceValues(id, start, end.isEmpty() ? start : end, notes)) != -1;
	}

	public boolean saveAttendant(DateValue date, int card, String name, String notes) {
		// The week is looked up by its exact date and created with the notes when missing. A card
		// below 1 only makes sure the week exists.
		long week = findIdWhere(TABLE_ATTENDANT_WEEKS, "Year=? AND Month=? AND Day=?", buildYmArgs(date));
		if (week == 0)
			week = insertAttendant(dayValues(date, notes));
		// A blank name gives 0, which stores an open place on the card.
		return week > 0 && (card < 1 || insertAttendantBrother(week, card, personId(name, true)) != -1);
	}

	/** brothers: the 12 roles in MIDWEEK_ROLES order, then the notes. */
	public boolean importMidweekAssignment(DateValue date, String... brothers) {
		long[] ids = new long[MIDWEEK_ROLES.length];
		// brothers needs at least 13 entries, the 12 roles and then the notes. Names are created
		// when missing.
		for (int i = 0; i < ids.length; i++)
			ids[i] = personId(brothers[i], true);
		ContentValues values = createMidweekValues(date, ids);
		putNullableString(values, "Notes", trimToNull(brothers[MIDWEEK_ROLES.length]));
		long id = getMidweekId(date);
		// Blank names give 0, which createMidweekValues leaves out, so updating an existing week
		// keeps its other roles.
		return id != 0 ? updateMidweekMeeting(id, values) : insertMidweekAssignment(values) != -1;
	}

	public boolean savePublicTalk(int number, String title, long subjectId, int disabled, String notes) {
		ContentValues values = buildServiceGroupValues(number, title, subjectId, disabled, notes);
		// Talks are keyed by number: an existing number is overwritten, including its subject and
		// disabled flag.
		long id = findIdWhere("publictalks", "Number=?", args(number));
		return id != 0 ? updatePublicTalkRow(id, values) : insertPublicTalk(values) != -1;
	}

	public boolean importPublicTalk(int number, String title) {
		ContentValues values = new ContentValues();
		values.put("Number", number);
		values.put("Title", trimToNull(title));
		long id = findIdWhere("publictalks", "Number=?", args(number));
		// Only the number and the title are written, so an existing talk keeps its subject, notes
		// and disabled flag.
		return id != 0 ? updatePublicTalkRow(id, values) : insertPublicTalk(values) != -1;
	}

	/** publishers: names separated by "," or ";", all on one shift from start to end. */
	public boolean savePublicWitnessingAssignment(long locationId, DateValue date, String hourStart, String hourEnd,
			String publishers, String notes) {
		String[] names = (publishers == null ? "" : publishers).split("[,;]");
		int count = 0;
		for (String name : names)
			if (name.trim().length() > 0)
				count++;
		// The shift's publishers count is the number of non-blank names, at least 1. Type 2 is
		// public witnessing.
		long id = insertServiceAssignment(buildMeetingTimeValues(locationId, 2, date, hourStart, hourEnd, Math.max(1, count), 0, notes));
		if (id == -1)
			return false;
		ServiceAssignmentDetailSave.AssignmentRow row = new ServiceAssignmentDetailSave.AssignmentRow(0, hourStart, hourEnd);
		row.publishers = new MeetingNavigator.ListSelection();
		StringBuilder ids = new StringBuilder();
		for (String name : names)
			if (personId(name, true) > 0)
				ids.append(",").append(personId(name, false));
		row.publishers.ids = ids.length() > 0 ? ids.substring(1) : null;
		saveAssignmentPublishers(id, java.util.Collections.singletonList(row), false);
		return true;
	}

	/** groups: service group names separated by "," or ";". */
	public boolean saveServiceMeetingAssignment(long locationId, DateValue date, String hour, String conductor, String groups,
			String notes) {
		// Type 1 is a field service meeting. The conductor is created when missing.
		long id = insertServiceAssignment(buildMeetingTimeValues(locationId, 1, date, hour, null, 0, personId(conductor, true), notes));
		StringBuilder ids = new StringBuilder();
		for (String group : (groups == null ? "" : groups).split("[,;]")) {
			long groupId = group.trim().isEmpty() ? 0 : readLongByName("service_groups", group.trim());
			// Group names that are not stored yet are created as service groups.
			if (groupId == 0 && !group.trim().isEmpty())
				groupId = findServiceGroupId(group.trim());
			if (groupId > 0)
				ids.append(",").append(groupId);
		}
		saveLinks(TABLE_SERVICE_GROUPS_LINK, "idAssignment", id, "idGroup", ids.toString());
		return id != -1;
	}

	/** never: availability; dayOfWeek 1 (Sunday) to 7 is stored as 0 to 6 through times. */
	public boolean saveAvailability(String name, DateValue start, DateValue end, int never, int dayOfWeek, String hourStart,
			String hourEnd, String notes, ArrayList<com.service.meetingschedule.preferences.ImportPreference.Times> times) {
		long publisher = personId(name, true);
		if (publisher <= 0)
			return false;
		// A period is found by publisher and start date, so several rows of one period share it
		// and only add hours.
		long id = findIdWhere(TABLE_SCHEDULES, "idPublisher=? AND YearIni=? AND MonthIni=? AND DayIni=?",
				args(publisher, start.year, start.month, start.day));
		if (id == 0)
			id = insertPublisherSchedule(buildPublisherScheduleValues(publisher, start, end, never, notes));
		if (id > 0 && dayOfWeek > 0) {
			// The hours are collected into times and written later by saveScheduleTimes with the
			// period ids.
			com.service.meetingschedule.preferences.ImportPreference.Times time = new com.service.meetingschedule.preferences.ImportPreference.Times(0, dayOfWeek - 1, hourStart, hourEnd);
			time.rowId = id;
			times.add(time);
		}
		return id > 0;
	}

	public void saveScheduleTimes(ArrayList<com.service.meetingschedule.preferences.ImportPreference.Times> times) {
		for (com.service.meetingschedule.preferences.ImportPreference.Times time : times) {
			ContentValues values = new ContentValues();
			values.put("idSchedule", time.rowId);
			values.put("DayOfWeek", time.dayOfWeek);
			values.put("HourStart", time.hourStart);
			values.put("HourEnd", time.hourEnd);
			insertValues(TABLE_SCHEDULE_HOURS, values);
		}
	}

	public boolean saveAssignment(String student, String assistant, DateValue date, int studyPoint, int c4, String c5, int type,
			String studyPointText, int c6, int hall, int absent, String notes) {
		ContentValues values = new ContentValues();
		DateValue week = date.copy();
		// The part is stored under its week start. Each row inserts a new part.
		week.toWeekStart();
		week.putValuesWithPrefix(values, "Week");
		values.put("Assignment", type);
		putId(values, "idStudent", personId(student, true));
		putId(values, "idAssistant", personId(assistant, true));
		values.put("Hall", hall);
		values.put("StudyPoint", studyPoint);
		putNullableString(values, "StudyPointTxt", trimToNull(studyPointText));
		values.put("Absent", absent);
		putNullableString(values, "Notes", trimToNull(notes));
		return insertAssignment(values) != -1;
	}

	/** The weekend sheet's columns in order; a talk not stored yet is added with the sheet's title. A row of only its date stores nothing (false). */
	public boolean saveWeekendAssignment(DateValue date, String chairman, int song, int talkNumber, String title, String speaker,
			long congregationId, String symposium, String reader, String prayerC, String notes) {
		boolean dateOnly = song == 0 && talkNumber == 0 && congregationId == 0;
		// A row with no song, talk number or congregation, and only blank texts, counts as date
		// only.
		for (String text : new String[] { chairman, title, speaker, symposium, reader, prayerC, notes })
			dateOnly &= StringUtils.isBlank(text);
		if (dateOnly)
			return false;
		long talk = talkNumber > 0 ? findIdWhere("publictalks", "Number=?", args(talkNumber)) : 0;
		// A talk number not stored yet is added with the sheet's title and then looked up again.
		if (talkNumber > 0 && talk == 0 && importPublicTalk(talkNumber, title))
			talk = findIdWhere("publictalks", "Number=?", args(talkNumber));
		long speakerId = personId(speaker, true);
		// The speaker is linked to the given congregation, which turns him into a visiting
		// speaker.
		if (speakerId > 0 && congregationId > 0) {
			ContentValues congregation = new ContentValues();
			congregation.put("idCongregation", congregationId);
			updateRowById("students", congregation, speakerId);
		}
		ContentValues values = buildMeetingValues(date, talk, title, speakerId, speaker, personId(symposium, true), 0,
				0, personId(chairman, true), song, congregationId, personId(reader, true),
				personId(prayerC, true), notes);
		String[] w = weekArgs(date);
		// Keyed by week: the week's existing record is updated, so one row per week is kept.
		long id = findIdWhere(TABLE_WEEKEND, "YearWeek=? AND MonthWeek=? AND DayWeek=?", w);
		return id != 0 ? updatePublicTalkAssignment(id, values) : insertPublicTalkAssignment(values) != -1;
	}


	// ---- speakers and invitations (SpeakerDetailSave, InvitationListActivity) ----
	public ContentValues buildSpeakerValues(String firstName, String lastName, long congregationId, int status, int pioneer, int approved,
			int disabled, int rating, String mobile, String email, String notes, String contactUri, String thumbnailUri,
			String listTalks, int visiting, int symposium) {
		ContentValues values = new ContentValues();
		values.put("FirstName", trimToNull(firstName));
		values.put("LastName", trimToNull(lastName));
		values.put("SexMF", 1);
		// A congregation id of 0 or below stores null, making the speaker a local person.
		putId(values, "idCongregation", congregationId);
		putFlags(values, new String[] { "Status", "Pioneer", "Approved", "Disabled", "Rating", "Visiting", "Symposium" }, status, pioneer,
				approved, disabled, rating, visiting, symposium);
		putNullableString(values, "ListTalks", trimToNull(listTalks));
		putNullableString(values, "IdContact", trimToNull(contactUri));
		putNullableString(values, "thumbnailUri", trimToNull(thumbnailUri));
		putNullableString(values, "PhoneMobile", trimToNull(mobile));
		putNullableString(values, "Email", trimToNull(email));
		putNullableString(values, "Notes", trimToNull(notes));
		return values;
	}

	/** An invitation is a weekend record of the speaker. */
	public Cursor getInvitation(long id) {
		// Returns the full weekend row with names, positioned on it.
		return getPublicTalkAssignment(id);
	}

	public boolean deleteInvitation(long id) {
		// Deleting an invitation deletes its weekend record.
		return removePublicTalk(id);
	}
}
