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

import app.database.DbAdapter;
import util.StringUtils;

public class MeetingScheduleQueries extends DbAdapter {

	public MeetingScheduleQueries(Context context, boolean readOnly) {
		super(context, readOnly);
	}

	// PART 1: lifecycle, schema hooks, people, congregations, groups, talks, locations, special weeks,
	// absences, availability.

	public static final int DB_VERSION = 1;

	// Tables. The code names students, congregation, service_groups, publictalks_subjects, publictalks,
	// publictalks_assignments, specialweeks, assignments, locations, arrangements, publishers_schedules
	// and absences; the other names are chosen here.
	public static final String TABLE_STUDENTS = "students", TABLE_FAMILY = "students_family",
			TABLE_CONGREGATION = "congregation", TABLE_SERVICE_GROUPS = "service_groups",
			TABLE_SUBJECTS = "publictalks_subjects", TABLE_TALKS = "publictalks",
			TABLE_WEEKEND = "publictalks_assignments", TABLE_SPECIAL_WEEKS = "specialweeks",
			TABLE_MIDWEEK = "midweek_meetings", TABLE_ASSIGNMENTS = "assignments",
			TABLE_ATTENDANT_WEEKS = "attendant_weeks", TABLE_ATTENDANT_BROTHERS = "attendant_brothers",
			TABLE_LOCATIONS = "locations", TABLE_ARRANGEMENTS = "arrangements",
			TABLE_ARRANGEMENT_GROUPS = "arrangements_groups", TABLE_ARRANGEMENT_CONDUCTORS = "arrangements_conductors",
			TABLE_SERVICE = "service_assignments", TABLE_SERVICE_PUBLISHERS = "service_assignments_publishers",
			TABLE_SERVICE_GROUPS_LINK = "service_assignments_groups", TABLE_SCHEDULES = "publishers_schedules",
			TABLE_SCHEDULE_HOURS = "publishers_schedules_hours", TABLE_ABSENCES = "absences",
			TABLE_MEETING_TIMES = "meeting_times";

	public static final String yearWeek = "YearWeek", monthWeek = "MonthWeek", dayWeek = "DayWeek";
	public static final String yearIni = "YearIni", monthIni = "MonthIni", dayIni = "DayIni";
	public static final String yearEnd = "YearEnd", monthEnd = "MonthEnd", dayEnd = "DayEnd";
	public static final String yearBirth = "YearBirth", yearBapt = "YearBapt", yearLast = "YearLast";
	public static final String lastAssignment = "YearLast", prevAssignment = "YearPrev", nextAssignment = "YearNext";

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
		if (!enable)
			clearSecurity();
	}

	@Override
	public boolean isSecurityEnabled() {
		return !isTableEmpty("security");
	}

	@Override
	public void trimShortcuts() {
		if (Build.VERSION.SDK_INT >= 25) {
			ShortcutManager manager = context.getSystemService(ShortcutManager.class);
			List<ShortcutInfo> shortcuts = manager.getDynamicShortcuts();
			if (!shortcuts.isEmpty())
				manager.removeDynamicShortcuts(Arrays.asList(shortcuts.get(0).getId()));
		}
	}

	private static final String DATE = "Year integer, Month integer, Day integer";

	private static String date(String suffix) {
		return "Year" + suffix + " integer, Month" + suffix + " integer, Day" + suffix + " integer";
	}

	private static String ref(String column, String table, boolean cascade) {
		return column + " integer references " + table + "(_id) on delete " + (cascade ? "cascade" : "set null");
	}

	@Override
	public void onCreateSchema(SQLiteDatabase db) {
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
		for (String column : PRIVILEGES)
			students.append(column).append(" integer, ").append(column).append("Frequency integer, ");
		students.append("PublicMetropolitan integer, Transport integer, Approved integer, Rating integer, ")
				.append("Visiting integer, Symposium integer, ListTalks text, PhoneMobile text, Email text, Notes text)");
		db.execSQL(students.toString());
		// Family links (MeetingNavigator.saveListIdsFromIntent, StudentDetailSaveActivity, MeetingScheduleListFragment family list)
		db.execSQL("create table students_family(" + id + ref("idStudent", "students", true) + ", "
				+ ref("idMember", "students", true) + ")");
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
		for (String column : MIDWEEK_ROLES)
			midweek.append(", ").append(ref(column, "students", false));
		midweek.append(", halls integer, livings integer, living1Time integer, living2Time integer, living3Time integer, ")
				.append("SongS integer, SongM integer, SongE integer, titleBibleReading text, titleTreasures text, ")
				.append("titleLiving1 text, titleLiving2 text, titleLiving3 text, Notes text)");
		db.execSQL(midweek.toString());
		// Student parts: StudentAssignmentListFragment, StudentDetailActivity, MainActivity
		db.execSQL("create table assignments(" + id + date("Week") + ", Assignment integer, "
				+ ref("idStudent", "students", false) + ", " + ref("idAssistant", "students", false)
				+ ", Hall integer, StudyPoint integer, StudyPointTxt text, Absent integer, Notes text)");
		// Attendants: AttendantAssignmentDetailSave, AttendantsFragment (AttendantCursor), MainActivity
		db.execSQL("create table attendant_weeks(" + id + DATE + ", Notes text)");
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
		db.execSQL("create table arrangements_groups(" + id + ref("idArrangement", "arrangements", true) + ", "
				+ ref("idGroup", "service_groups", true) + ")");
		db.execSQL("create table arrangements_conductors(" + id + ref("idArrangement", "arrangements", true) + ", "
				+ ref("idConductor", "students", true) + ")");
		// Field service assignments: ServiceAssignmentDetailSave, ServiceAssignmentFragment (LocationGroupCursor), MainActivity
		db.execSQL("create table service_assignments(" + id + ref("idLocation", "locations", false) + ", idGroup integer, "
				+ ref("idArrangement", "arrangements", false) + ", " + DATE + ", HourStart text, HourEnd text, "
				+ "publishers integer, " + ref("idConductor", "students", false) + ", Notes text)");
		db.execSQL("create table service_assignments_publishers(" + id + ref("idAssignment", "service_assignments", true)
				+ ", HourStart text, HourEnd text, " + ref("idPublisher", "students", false) + ")");
		db.execSQL("create table service_assignments_groups(" + id + ref("idAssignment", "service_assignments", true)
				+ ", " + ref("idGroup", "service_groups", true) + ")");
		// Availability: PublisherScheduleDetailSave, PublisherScheduleFragment (AbsenceCursor), StudentDetailActivity
		db.execSQL("create table publishers_schedules(" + id + ref("idPublisher", "students", true) + ", "
				+ date("Ini") + ", " + date("End") + ", availability integer, Notes text)");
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
		return oldVersion < newVersion;
	}

	@Override
	public void migrate(SQLiteDatabase db, int version) {
	}

	private static final String[] PRIVILEGES = { "Prayers", "ChairmanLAMM", "Treasures", "Gems",
			"Counselor", "Living", "CongregationBS", "ReaderBS", "Chairman", "ReaderW", "FieldServiceMeeting",
			"PublicWitnessing", "AttendantReception", "AttendantHall", "AttendantSoundVideo",
			"AttendantVideoconference", "AttendantMicrophones", "AttendantStage" };
	private static final String[] MIDWEEK_ROLES = { "idChairmanLAMM", "idPrayerO", "idTreasures", "idGems",
			"idCounselor1", "idCounselor2", "idLiving1", "idLiving2", "idLiving3", "idCongregationBS", "idReaderBS",
			"idPrayerC" };

	// Week types of specialweeks: 1 visit, 2 assembly, 3 convention, 4 memorial, 5 special talk, 6 other.
	public static boolean isMeetingWeekType(int weekType) {
		return weekType >= 2 && weekType != 5;
	}

	public static boolean isAssemblyWeek(int weekType) {
		return weekType == 2 || weekType == 3;
	}

	/** The special week touches the weekend meeting: a memorial only when it falls on a weekend day. */
	public static boolean isBlockedWeek(int weekType, DateValue date) {
		return weekType != 0 && (weekType != 4 || date.isWeekendDay());
	}

	/** The special week touches the midweek meeting: no special talk, a memorial only on a weekday. */
	public static boolean isEligibleForPeriod(int weekType, DateValue date) {
		return weekType != 0 && weekType != 5 && (weekType != 4 || !date.isWeekendDay());
	}

	/** The midweek meeting is held that week. */
	public static boolean canAssign(int weekType, DateValue date) {
		return !(isMeetingWeekType(weekType) && isEligibleForPeriod(weekType, date));
	}

	public static boolean isSpecialStatus(int weekType) {
		return isMeetingWeekType(weekType);
	}

	/** Card 1-6: reception, hall, sound/video, videoconference, microphones, stage. */
	public static String getMeetingLabel(Context context, int attendantType) {
		int[] labels = { R.string.attendant_reception, R.string.attendant_hall, R.string.attendant_sound_video,
				R.string.attendant_videoconference, R.string.attendant_microphones, R.string.attendant_stage };
		return attendantType >= 1 && attendantType <= 6 ? context.getString(labels[attendantType - 1]) : "";
	}

	public static String buildFilter(String table, String suffix, boolean ascending) {
		return buildOrderBy(table, suffix, ascending);
	}

	/** A person in a role: id, name (label), favorite (count); also an availability or absence row. */
	public static class Assignment {
		public long id;
		public String label, label2;
		public int count, availability;
		public DateValue begin, end;

		public boolean isUnset() {
			return id == 0;
		}
	}

	/** A student part: display is the part, note the assistant. */
	public static class Participant extends Assignment {
		public String display, note;

		public boolean hasName() {
			return !StringUtils.isEmpty(label);
		}
	}

	/** One midweek week (MeetingScheduleCursor). */
	public static class WeekRecord {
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
		public String title, notes, studentName, assistantName, firstName, lastName, phone, email, extra;
		public int confirmed, hall, hall2, dayOfWeek, month, day, slot, congregationId, chairmanCount, chairmanFavorite,
				chairmanId, chairmanName;
	}

	/** One weekend week (ScheduleCursor2). */
	public static class ScheduleEntry {
		public long id, talkId, studentId, symposiumId, chairmanId, readerId, prayerId, congregationId, specialEventId;
		public DateValue date, week;
		public int weekType, confirmed, prayer, song, number, invitations, studentFavorite, symposiumFavorite,
				chairmanFavorite, readerFavorite, prayerFavorite;
		public String studentName, symposiumName, chairmanName, readerName, prayerName, congregationName, title, notes;
	}

	/** One week of student parts (AssignmentCursor); count is the hall, countB the week type. */
	public static class ArrangementGroup {
		public long id;
		public DateValue date;
		public List<AssignmentEntry> entries = new ArrayList<>();
		public int count, countB;

		public static class AssignmentEntry {
			public int code, duration;
			public String name, assistantName, title;
		}
	}

	// ---- persons (students) ----
	private static final String PERSON_FROM = " FROM students LEFT JOIN service_groups ON students.idGroup=service_groups._id"
			+ " LEFT JOIN congregation ON students.idCongregation=congregation._id";
	private static final String LOCAL = " AND students.idCongregation IS NULL", SPEAKER = " AND students.idCongregation IS NOT NULL";

	private static List<String> withArg(List<String> args, long value) {
		args.add(String.valueOf(value));
		return args;
	}

	private static Cursor first(Cursor cursor) {
		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
	}

	/** " IN (?,?,…)" for a csv id list, its values added to args. */
	private static String inIds(String ids, List<String> args) {
		StringBuilder in = new StringBuilder(" IN (");
		for (String id : (ids == null ? "" : ids).split(",")) {
			if (id.trim().length() > 0) {
				in.append("?,");
				args.add(id.trim());
			}
		}
		if (in.charAt(in.length() - 1) == ',')
			in.setLength(in.length() - 1);
		else
			in.append("NULL");
		return in.append(")").toString();
	}

	private Cursor persons(String columns, String where, List<String> args, String orderBy) {
		String sql = "SELECT students.*, " + buildFullNameLocal("students") + " AS FullName, service_groups.Name AS GroupDesc,"
				+ " congregation.Name AS Congregation" + columns + PERSON_FROM + " WHERE 1" + where
				+ (StringUtils.isEmpty(orderBy) ? " ORDER BY FullName" : " ORDER BY " + orderBy);
		return rawQueryList(sql, args);
	}

	private String personFilter(String kind, String search, long groupId, List<String> args) {
		StringBuilder where = new StringBuilder(kind);
		where.append(buildLikeTerms(search, buildFullNameLocal("students")));
		if (groupId == 0) {
			where.append(" AND students.idGroup IS NULL");
		} else if (groupId > 0) {
			where.append(" AND students.idGroup=?");
			args.add(String.valueOf(groupId));
		}
		return where.toString();
	}

	private Cursor personList(String kind, String orderBy, String search, long groupId) {
		List<String> args = new ArrayList<>();
		return persons("", personFilter(kind, search, groupId, args), args, orderBy);
	}

	public Cursor queryBrothers(String orderBy, String filter, long groupId, int itemId, boolean groupBy, Bundle args) {
		return personList(LOCAL + " AND students.SexMF=1", orderBy, filter, groupId);
	}

	public Cursor searchStudents(String orderBy, String filter, long groupId, int itemId, boolean groupBy, Bundle args) {
		return queryBrothers(orderBy, filter, groupId, itemId, groupBy, args);
	}

	public Cursor queryPublishers(String orderBy, String filter, long groupId, int itemId, boolean groupBy, Bundle args) {
		return personList(LOCAL, orderBy, filter, groupId);
	}

	public Cursor getAssignmentsByDate(String orderBy, String filter, long groupId, int itemId, boolean groupBy, Bundle args) {
		return queryPublishers(orderBy, filter, groupId, itemId, groupBy, args);
	}

	public Cursor queryStudents(String orderBy, String filter, long groupId, int itemId, boolean groupBy, Bundle args) {
		return personList(LOCAL, orderBy, filter, groupId);
	}

	/** Conductor suggestions. */
	public Cursor searchStudents(String constraint, Bundle args) {
		return personList(LOCAL + " AND students.SexMF=1", null, constraint, -2);
	}

	/** The persons with Checked = linked to familyId; only the members unless editing. */
	public Cursor queryFamily(String orderBy, String filter, long groupId, int itemId, boolean groupBy, long familyId,
			boolean filterParent, boolean editing) {
		List<String> args = new ArrayList<>();
		args.add(String.valueOf(familyId));
		String where = personFilter(LOCAL, filter, groupId, args) + " AND students._id<>?";
		args.add(String.valueOf(familyId));
		return persons(", EXISTS(SELECT 1 FROM students_family f WHERE f.idStudent=? AND f.idMember=students._id) AS Checked",
				where + (editing ? "" : " AND Checked"), args, orderBy);
	}

	public Cursor buildStudentQuery(String search, String filter, String orderBy, int itemId, boolean groupBy, long familyId,
			boolean filterParent, boolean editing, boolean export) {
		return queryFamily(orderBy, search, -2, itemId, groupBy, familyId, filterParent, editing);
	}

	private static long groupOf(AppHelper.GroupFilter filter) {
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
		return rawQueryList("SELECT _id, " + buildFullNameLocal("students") + " AS Name, Favorite FROM students WHERE _id"
				+ inIds(ids, args), args);
	}

	public Cursor queryStudentsByIds(String ids) {
		return queryPersons(ids);
	}

	/** Speakers export by id. */
	public Cursor queryStudentsByIds(String orderBy, String ids, int sort, boolean b1, boolean b2, boolean b3) {
		List<String> args = new ArrayList<>();
		return persons("", " AND students._id" + inIds(ids, args), args, orderBy);
	}

	/** The column (Email, PhoneMobile) of the listed persons. */
	public Cursor getStudentsByIds(String ids, String column) {
		List<String> args = new ArrayList<>();
		return rawQueryList("SELECT _id, " + buildFullNameLocal("students") + " AS FullName, " + column
				+ " FROM students WHERE _id" + inIds(ids, args) + " AND " + column + " IS NOT NULL", args);
	}

	public long findStudentId(String firstName, String lastName) {
		return findIdWhere("students", "IfNull(FirstName,'')=? AND IfNull(LastName,'')=?",
				new String[] { firstName == null ? "" : firstName.trim(), lastName == null ? "" : lastName.trim() });
	}

	public long getStudentIdByName(String name) {
		return findIdWhere("students", buildFullNameLocal("students") + "=?", new String[] { name == null ? "" : name.trim() });
	}

	public long getStudentCongregation(long id) {
		return readLongById("students", "idCongregation", id);
	}

	private Cursor person(long id) {
		List<String> args = new ArrayList<>();
		args.add(String.valueOf(id));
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

	public Cursor queryStudentSchedule(long id) {
		return person(id);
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

	public boolean updateStudentSchedules(long id, ContentValues values) {
		return updateStudentSchedule(id, values);
	}

	public long insertStudentRecord(ContentValues values) {
		return insertValues("students", values);
	}

	public boolean updateStudentColumn(String column, int value, String ids) {
		List<String> args = new ArrayList<>();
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

	/** Called by StudentListActivity.deleteStudent: deletes the student. */
	public boolean hasAbsence(long id) {
		return deleteStudent(id);
	}

	/** Unlinks the speaker from its talks and congregation list: the row is disabled. */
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
		String where = personFilter(LOCAL, constraint == null ? null : constraint.toString(), -2, values)
				+ " AND IfNull(students.Disabled,0)=0";
		if (args != null && !StringUtils.isEmpty(args.getString("ListIds")))
			where += " AND students._id NOT" + inIds(args.getString("ListIds"), values);
		return persons("", where, values, null);
	}

	public Cursor getStudentsList(String constraint) {
		return personList(LOCAL + " AND IfNull(students.Disabled,0)=0", null, constraint, -2);
	}

	private Cursor speakers(String orderBy, String search, long congregationId, String extra, List<String> args) {
		String where = SPEAKER + buildLikeTerms(search, buildFullNameLocal("students"));
		if (congregationId > 0) {
			where += " AND students.idCongregation=?";
			args.add(0, String.valueOf(congregationId));
		}
		return persons("", where + extra, args, "FullName".equals(orderBy) ? null : orderBy);
	}

	public Cursor queryStudentsWeek(String orderBy, String search, long congregationId, int viewMode, int sort,
			boolean b1, boolean b2) {
		return speakers(orderBy, search, congregationId, "", new ArrayList<String>());
	}

	public Cursor findAvailableStudents(String orderBy, String search, long congregationId, int viewMode, int sort,
			long excludeId) {
		List<String> args = new ArrayList<>();
		return speakers(orderBy, search, congregationId, " AND students._id<>" + "?", withArg(args, excludeId));
	}

	public Cursor getStudentsWithAssignmentHistory(String orderBy, String search, DateValue date, long talkId) {
		return speakers(orderBy, search, -2, "", new ArrayList<String>());
	}

	/** Speakers whose ListTalks holds the talk. */
	public Cursor getPublicTalkStudents(String orderBy, long talkId) {
		List<String> args = new ArrayList<>();
		args.add("%," + talkId + ",%");
		return speakers(orderBy, null, -2, " AND ',' || IfNull(students.ListTalks,'') || ',' LIKE ?", args);
	}

	public Cursor queryPublicTalkSpeakers(String orderBy, long talkId, boolean export) {
		return getPublicTalkStudents(orderBy, talkId);
	}

	/** Id of the speaker with this name (symposium field), 0 when none. */
	public long countStudentsByName(String name, boolean speakersOnly) {
		return findIdWhere("students", buildFullNameLocal("students") + "=?" + (speakersOnly ? SPEAKER : ""),
				new String[] { name == null ? "" : name.trim() });
	}

	public Cursor queryStudentsByName(String name, long congregationId) {
		List<String> args = new ArrayList<>();
		args.add(name == null ? "" : name.trim());
		args.add(String.valueOf(congregationId));
		return first(persons("", " AND FullName=? AND students.idCongregation=?", args, null));
	}

	/** Invitations of a speaker: its weekend talks. */
	public Cursor getAssignmentsByStudent(long studentId) {
		return rawQueryArgs("SELECT a.*, t.Number, t.Title FROM publictalks_assignments a LEFT JOIN publictalks t"
				+ " ON a.idTalk=t._id WHERE a.idStudent=? ORDER BY a.Year DESC, a.Month DESC, a.Day DESC",
				new String[] { String.valueOf(studentId) });
	}

	/** The student's parts, newest first; groupOrWeekType > 0 keeps that part type. */
	public Cursor loadStudentAssignments(long studentId, long groupOrWeekType, String orderBy, boolean assistant) {
		String name = buildFullNameLocal("s");
		String other = buildFullNameLocal("o");
		String sql = "SELECT a._id, a.YearWeek, a.MonthWeek, a.DayWeek, a.Assignment, a.Hall, a.StudyPoint,"
				+ " a.StudyPointTxt, a.Absent, a.Notes AS AssignmentNotes, a.idStudent, a.idAssistant,"
				+ " " + name + " AS StudentName, " + other + " AS AssistantName, (a.idAssistant=?) AS AssignmentAssistant,"
				+ " specialweeks.WeekType FROM assignments a LEFT JOIN students s ON a.idStudent=s._id"
				+ " LEFT JOIN students o ON a.idAssistant=o._id LEFT JOIN specialweeks ON specialweeks.YearWeek=a.YearWeek"
				+ " AND specialweeks.MonthWeek=a.MonthWeek AND specialweeks.DayWeek=a.DayWeek"
				+ " WHERE (a.idStudent=? OR a.idAssistant=?)" + (groupOrWeekType > 0 ? " AND a.Assignment=" + groupOrWeekType : "")
				+ " ORDER BY " + (StringUtils.isEmpty(orderBy) ? "a.YearWeek DESC, a.MonthWeek DESC, a.DayWeek DESC"
						: orderBy.replace("assignments.", "a."));
		String id = String.valueOf(studentId);
		return rawQueryArgs(sql, new String[] { id, id, id });
	}

	public Cursor getPublicTalksExcluding(String ids, String listTalks) {
		List<String> args = new ArrayList<>();
		return rawQueryList("SELECT * FROM publictalks WHERE IfNull(Disabled,0)=0 AND _id NOT" + inIds(listTalks, args)
				+ " ORDER BY Number", args);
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
		values.put("Disabled", disabled);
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
	public void addFamilyMembers(long id, String ids, boolean exclusive) {
		if (exclusive)
			deleteByColumn("students_family", "idStudent", id);
		List<String> args = new ArrayList<>();
		inIds(ids, args);
		for (String member : args) {
			ContentValues values = new ContentValues();
			values.put("idStudent", id);
			values.put("idMember", Long.parseLong(member));
			insertValues("students_family", values);
		}
	}

	public void clearFamilyOperation(long id) {
		String value = String.valueOf(id);
		deleteRows("students_family", "idStudent=? OR idMember=?", new String[] { value, value });
	}

	public boolean hasFamilyRecords(long id) {
		return findIdWhere("students_family", "idStudent=?", new String[] { String.valueOf(id) }) != 0;
	}

	/** remove: the member leaves the family; otherwise it joins. */
	public boolean updateFamilyMembership(long studentId, long memberId, boolean remove) {
		if (remove)
			return deleteRows("students_family", "idStudent=? AND idMember=?",
					new String[] { String.valueOf(studentId), String.valueOf(memberId) });
		ContentValues values = new ContentValues();
		values.put("idStudent", studentId);
		values.put("idMember", memberId);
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

	public List<AppHelper.GroupFilter> getCongregationList() {
		return getGroupListDefault("congregation", false);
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

	public long getCongregationId(String name) {
		return readLongByName("congregation", name);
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

	public Cursor queryServiceGroupList() {
		return queryServiceGroups();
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

	public Cursor queryPublicTalkSubjectsSorted() {
		return rawQuery("SELECT _id, Name FROM publictalks_subjects ORDER BY Name");
	}

	public Cursor queryPublicTalkSubjects() {
		return queryPublicTalkSubjectsSorted();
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
		String last = "(SELECT a.%s FROM publictalks_assignments a WHERE a.idTalk=publictalks._id"
				+ " ORDER BY a.Year DESC, a.Month DESC, a.Day DESC LIMIT 1) AS %s";
		String sql = "SELECT publictalks.*, publictalks_subjects.Name AS Subject, "
				+ String.format(last, "Year", "YearLast") + ", " + String.format(last, "Month", "MonthLast") + ", "
				+ String.format(last, "Day", "DayLast") + ", (publictalks_subjects.Name IS NULL) AS GroupSort"
				+ " FROM publictalks LEFT JOIN publictalks_subjects ON publictalks.idGroup=publictalks_subjects._id WHERE 1"
				+ where + " ORDER BY " + (StringUtils.isEmpty(orderBy) ? "Number" : orderBy);
		return rawQueryList(sql, args);
	}

	private String talkSearch(String search) {
		return buildLikeTerms(search, "publictalks.Title", "CAST(publictalks.Number AS TEXT)");
	}

	public Cursor getTalks(String orderBy, String search, long congregationId, int sort, boolean all) {
		return talks(talkSearch(search), new ArrayList<String>(), orderBy);
	}

	public Cursor searchTalks(String orderBy, String search, int sort) {
		return talks(talkSearch(search), new ArrayList<String>(), orderBy);
	}

	/** The talks the speaker gives (students.ListTalks). */
	public Cursor getStudentTalks(String orderBy, long studentId) {
		List<String> args = new ArrayList<>();
		args.add(String.valueOf(studentId));
		return talks(" AND (SELECT ',' || IfNull(ListTalks,'') || ',' FROM students WHERE _id=?) LIKE '%,' || publictalks._id || ',%'",
				args, orderBy);
	}

	/** The talks the speaker gave in this congregation's weekend meetings. */
	public Cursor getAssignedTalks(String orderBy, long studentId, long congregationId) {
		List<String> args = new ArrayList<>();
		args.add(String.valueOf(studentId));
		return talks(" AND publictalks._id IN (SELECT idTalk FROM publictalks_assignments WHERE idStudent=?)", args, orderBy);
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

	/** The talks given in that year (month -1 = whole year). */
	public Cursor queryPublicTalksByYear(int year, int month) {
		List<String> args = new ArrayList<>();
		args.add(String.valueOf(year));
		String where = " AND publictalks._id IN (SELECT idTalk FROM publictalks_assignments WHERE Year=?"
				+ (month >= 0 ? " AND Month=?)" : ")");
		if (month >= 0)
			args.add(String.valueOf(month));
		return talks(where, args, null);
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
		return talks(where, new ArrayList<String>(), "publictalks." + column);
	}

	/** False when another talk already has this number. */
	public boolean updatePublicTalkNumber(EditText number, long talkId) {
		return validateUnique("publictalks", "Number", number, AppHelper.getIntValue(number), talkId);
	}

	/** Builds a public talk row. */
	public ContentValues buildServiceGroupValues(int number, String title, long subjectId, int disabled, String notes) {
		ContentValues values = new ContentValues();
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
		return rawQueryList("SELECT * FROM locations WHERE 1" + where + " ORDER BY Name", args);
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
		String where = StringUtils.isEmpty(ids) ? "" : " AND _id" + inIds(ids, args);
		if (type != null && type.groupId > 0)
			where += " AND idGroup=" + "?";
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
			where += " AND idGroup=" + "?";
		if (type > 0)
			args.add(String.valueOf(type));
		return locations(where, args);
	}

	public long getOrCreateLocation(String name, int type) {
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

	public boolean isDateUnique(String table, EditTextDate editText, String suffix, long editId) {
		return validateUniqueDate(table, editText, suffix, editId);
	}

	/** The special week of the week that holds date. */
	public Cursor getSpecialWeek(DateValue date) {
		DateValue week = date.copy();
		week.toWeekStart();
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
		if (date != null && !date.isEmpty()) {
			where += " AND Year=?";
			args.add(String.valueOf(date.year));
		}
		return rawQueryList("SELECT * FROM specialweeks WHERE 1" + where + " ORDER BY "
				+ (StringUtils.isEmpty(orderBy) ? buildOrderBy("specialweeks", "", true) : orderBy), args);
	}

	// ---- absences ----
	private Cursor absences(String where, List<String> args, String orderBy) {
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

	/** The absences list: search by name, selected group (> 0). */
	public Cursor getArrangements(String orderBy, String search, long groupId, int filterId, boolean groupBy) {
		List<String> args = new ArrayList<>();
		String where = buildLikeTerms(search, buildFullNameLocal("students"));
		if (groupId > 0) {
			where += " AND students.idGroup=?";
			args.add(String.valueOf(groupId));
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

	/** The publisher's availability periods as an AbsenceCursor; HoursList lists the hours. */
	public Cursor getDayAssignments(long publisherId, String orderBy, long year, boolean all) {
		List<Assignment> rows = new ArrayList<>();
		Cursor cursor = rawQueryArgs("SELECT * FROM publishers_schedules WHERE idPublisher=? ORDER BY "
				+ (StringUtils.isEmpty(orderBy) ? "YearIni DESC, MonthIni DESC, DayIni DESC" : orderBy),
				new String[] { String.valueOf(publisherId) });
		try {
			while (cursor != null && cursor.moveToNext()) {
				Assignment row = new Assignment();
				row.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				DateValue begin = new DateValue(cursor, "Ini"), end = new DateValue(cursor, "End");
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
		return new AbsenceCursor(rows);
	}

	// END PART 1

	// PART 2: meetings (midweek, weekend, student assignments, attendants, field service,
	// arrangements), the bulk period updates and the import writers.

	// END PART 2
}
