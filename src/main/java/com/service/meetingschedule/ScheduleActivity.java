package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.common.CommonUtils.DateValue;
import com.service.meetingschedule.preferences.LocalCongregationPreference;
import util.ErrorReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The month's midweek programme: page 0 picks the month and meeting day, pages 1..N hold one week
 * each. Saving adds the weeks not stored yet with an empty student slot per part and hall, and stores the
 * changes made to the weeks already stored.
 */
public class ScheduleActivity extends AppCompatActivity {

	public static class WeekSchedule {
		public List<WeekFragment.Assignment> assignments = new ArrayList<>();
		/** Auxiliary classrooms besides the main hall, as the halls setting and the week page count them. */
		public int classCount;
		public boolean hasAssignments = true;
		public int weekType;
		public int livingCount = 1;
		public String living1Title, living2Title, living3Title;
		public int living1Time, living2Time, living3Time;
		public int songStart, songMiddle, songEnd;
		public String treasuresTitle, bibleReadingTitle;
		/**
		 * The week's Monday, the parts shown that are stored and their columns as read: in each hall, the k-th stands for
		 * the row of its type in the same order among that type's rows, or where the hall has fewer rows of that type than
		 * parts shown, for the row with those columns; the classrooms shown when it was read.
		 */
		DateValue weekStart;
		int storedHalls;
		final List<WeekFragment.Assignment> stored = new ArrayList<>();
		final List<ContentValues> loaded = new ArrayList<>();
	}

	private final List<WeekSchedule> weeks = new ArrayList<>();
	private DateValue meetingDate;
	private int meetingIndex;
	private SchedulePager pagerAdapter;

	/** The midweek day set in Settings > Local congregation for the date, Monday = 0 and Sunday 6. */
	public static int dayOfWeekFromMonday(Context context, DateValue date) {
		MeetingScheduleQueries queries = new MeetingScheduleQueries(context, true);
		try {
			queries.useFixedRequestCode();
			return (queries.meetingDay(date, false) + 6) % 7;
		} finally {
			queries.close();
		}
	}

	private static boolean showWarning(Context context, int messageId, DialogInterface.OnClickListener onOk) {
		new AlertDialog.Builder(context)
			.setTitle(2131755149)
			.setMessage(messageId)
			.setPositiveButton(android.R.string.ok, onOk)
			.setNegativeButton(android.R.string.cancel, null)
			.show();
		return true;
	}

	/** The day chosen for a midweek meeting falls on a weekend. */
	public static boolean showMidweekWarning(Context context, DialogInterface.OnClickListener onOk) {
		return showWarning(context, R.string.warning_midweek_day, onOk);
	}

	/** The day chosen for a weekend meeting falls on a weekday. */
	public static boolean showMidweekWarningAlt(Context context, DialogInterface.OnClickListener onOk) {
		return showWarning(context, R.string.warning_weekend_day, onOk);
	}

	private int weekCount() {
		DateValue date = meetingDate.copy();
		int count = 0;
		while (date.month == meetingDate.month) {
			count++;
			date.addDays(7);
		}
		return count;
	}

	private WeekSchedule newWeek(DateValue date) {
		WeekSchedule week = new WeekSchedule();
		boolean from2024 = AssignmentDetailSave.isFrom2024(date);
		week.classCount = LocalCongregationPreference.getHalls(this);
		week.assignments.add(new WeekFragment.Assignment(0, "L", "4", "", from2024));
		week.assignments.add(new WeekFragment.Assignment(1, "I", "3", "", from2024));
		week.assignments.add(new WeekFragment.Assignment(2, "R", "4", "", from2024));
		week.assignments.add(new WeekFragment.Assignment(3, "F", "5", "", from2024));
		week.weekStart = date.copy();
		week.weekStart.toWeekStart();
		loadStoredParts(week, date);
		for (int i = 0; from2024 && i < week.assignments.size(); i++)
			week.assignments.get(i).number = i + 3;
		return week;
	}

	/**
	 * A week already stored shows the parts of its main hall (of its first classroom with parts when the main hall has
	 * none), its classrooms and its living parts count.
	 */
	private void loadStoredParts(WeekSchedule week, DateValue date) {
		MeetingScheduleQueries queries = new MeetingScheduleQueries(this, true);
		Cursor cursor = null;
		try {
			queries.useFixedRequestCode();
			long id = queries.getMidweekId(date);
			if (id != 0) {
				cursor = queries.getMidweekAssignments(id);
				week.classCount = cursor.getInt(cursor.getColumnIndexOrThrow("halls"));
				week.livingCount = Math.max(cursor.getInt(cursor.getColumnIndexOrThrow("livings")), 1);
				cursor.close();
				for (int hall = week.classCount + 1; hall <= 2; hall++)
					if (!storedIds(queries, date, hall, null).isEmpty())
						week.classCount = hall;
				week.assignments.clear();
			}
			week.storedHalls = week.classCount;
			int shown = 0;
			while (shown < 2 && storedIds(queries, date, shown, null).isEmpty())
				shown++;
			cursor = queries.getAssistantAssignments(date, shown);
			if (cursor != null && cursor.moveToFirst()) {
				week.assignments.clear();
				do {
					WeekFragment.Assignment assignment = readPart(cursor, week.assignments.size());
					week.assignments.add(assignment);
					week.loaded.add(partValues(assignment));
				} while (cursor.moveToNext());
				week.stored.addAll(week.assignments);
			}
		} finally {
			if (cursor != null)
				cursor.close();
			queries.close();
		}
	}

	/** A stored part as the month screen reads it, under the slot given (its index among the week's parts). */
	private static WeekFragment.Assignment readPart(Cursor cursor, int slot) {
		WeekFragment.Assignment assignment = new WeekFragment.Assignment(slot);
		assignment.assignmentType = cursor.getInt(cursor.getColumnIndex("Assignment"));
		assignment.minutes = cursor.getInt(cursor.getColumnIndex("Time"));
		assignment.studyPoint = cursor.getInt(cursor.getColumnIndex("StudyPoint"));
		assignment.studyPointText = cursor.getString(cursor.getColumnIndex("StudyPointTxt"));
		assignment.otherText = cursor.getString(cursor.getColumnIndex("OtherTxt"));
		return assignment;
	}

	/** A week whose Monday changes with the month or the meeting day is read again. */
	private void buildWeeks() {
		int count = weekCount();
		for (int i = 1; i <= weeks.size() && i <= count; i++) {
			DateValue date = WeekFragment.offsetWeek(meetingDate, i), monday = date.copy();
			monday.toWeekStart();
			if (!getWeek(i).weekStart.isSameAs(monday))
				weeks.set(i - 1, newWeek(date));
		}
		while (weeks.size() < count)
			weeks.add(newWeek(WeekFragment.offsetWeek(meetingDate, weeks.size() + 1)));
		while (weeks.size() > count)
			weeks.remove(weeks.size() - 1);
	}

	public WeekSchedule getWeek(int weekIndex) {
		return weekIndex >= 1 && weekIndex <= weeks.size() ? weeks.get(weekIndex - 1) : null;
	}

	/** Moves the meeting to the first day of the month that falls on the chosen weekday. */
	public void setMeetingIndex(int index) {
		meetingIndex = index;
		DateValue date = new DateValue(meetingDate.year, meetingDate.month, 1);
		while ((date.getDay() + 6) % 7 != index)
			date.addDays(1);
		meetingDate = date;
		refreshPages();
	}

	public void setMeetingDate(DateValue date) {
		meetingDate = date.copy();
	}

	private void refreshPages() {
		buildWeeks();
		if (pagerAdapter != null) {
			pagerAdapter.notifyDataSetChanged();
			// a page made shows its own week: its date, its parts and its classrooms
			for (int i = 1; i < pagerAdapter.weekFragments.length; i++)
				if (pagerAdapter.weekFragments[i] != null) {
					pagerAdapter.weekFragments[i].setWeek(meetingDate);
					pagerAdapter.weekFragments[i].refreshAssignments();
					View page = pagerAdapter.weekFragments[i].getView();
					if (page != null && getWeek(i) != null)
						((TextView) page.findViewById(R.id.txtAuxiliary)).setText(getWeek(i).classCount > 0 ? String.valueOf(getWeek(i).classCount) : "");
				}
		}
	}

	public void addAssignment(WeekFragment.Assignment assignment, int weekIndex) {
		WeekSchedule week = getWeek(weekIndex);
		if (!week.assignments.contains(assignment))
			week.assignments.add(assignment);
	}

	public void removeAssignment(WeekFragment.Assignment assignment, int weekIndex) {
		WeekSchedule week = getWeek(weekIndex);
		int removed = week.assignments.indexOf(assignment);
		week.assignments.remove(assignment);
		// the parts after it move up a slot: slots stay 0..count-1, as Add and restoreWeek count them
		for (int slot = Math.max(removed, 0); slot < week.assignments.size(); slot++) {
			WeekFragment.Assignment part = week.assignments.get(slot), moved = new WeekFragment.Assignment(slot);
			moved.assignmentType = part.assignmentType;
			moved.otherText = part.otherText;
			moved.minutes = part.minutes;
			moved.studyPoint = part.studyPoint;
			moved.studyPointText = part.studyPointText;
			moved.number = part.number;
			moved.video = part.video;
			week.assignments.set(slot, moved);
			if (week.stored.contains(part))
				week.stored.set(week.stored.indexOf(part), moved);
		}
		refreshWeek(weekIndex);
	}

	private void refreshWeek(int weekIndex) {
		if (pagerAdapter != null && weekIndex < pagerAdapter.weekFragments.length && pagerAdapter.weekFragments[weekIndex] != null)
			pagerAdapter.weekFragments[weekIndex].refreshAssignments();
	}

	public void setWeekLivings(int weekIndex, int count) {
		getWeek(weekIndex).livingCount = count;
	}

	public void setWeekClasses(int weekIndex, String count) {
		getWeek(weekIndex).classCount = AppHelper.parseIntOrZero(count);
	}

	private class SchedulePager extends FragmentPagerAdapter {
		final WeekFragment[] weekFragments = new WeekFragment[7];

		SchedulePager() {
			super(getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0)
				return new MonthScheduleFragment();
			return new WeekFragment();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			if (fragment instanceof MonthScheduleFragment)
				((MonthScheduleFragment) fragment).setMeeting(meetingDate, meetingIndex);
			else if (fragment instanceof WeekFragment) {
				weekFragments[position] = (WeekFragment) fragment;
				((WeekFragment) fragment).setWeekAndIndex(meetingDate, position);
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return weeks.size() + 1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return position == 0 ? CommonUtils.getMonthName(ScheduleActivity.this, meetingDate.month)
					: WeekFragment.offsetWeek(meetingDate, position).formatMonthDay(ScheduleActivity.this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppHelper.setupDialogTitle(this, R.layout.com_activity_toolbar_viewpager_fab, 2131755285, true);
		findViewById(R.id.fab).setVisibility(View.GONE);

		Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		DateValue date = state != null ? new DateValue(state) : CommonUtils.today();
		if (date.isEmpty())
			date = CommonUtils.today();
		meetingDate = new DateValue(date.year, date.month, 1);
		meetingIndex = savedInstanceState != null ? savedInstanceState.getInt("MeetingIndex") : dayOfWeekFromMonday(this, meetingDate);
		setMeetingIndex(meetingIndex);
		if (savedInstanceState != null)
			for (int i = 1; i <= weeks.size(); i++)
				restoreWeek(savedInstanceState, i);

		ViewPager pager = (ViewPager) findViewById(R.id.container);
		pagerAdapter = new SchedulePager();
		pager.setAdapter(pagerAdapter);
	}

	private void restoreWeek(Bundle state, int weekIndex) {
		WeekSchedule week = getWeek(weekIndex);
		week.assignments.clear();
		int count = state.getInt("Count_" + weekIndex);
		int[] stored = state.getIntArray("Stored_" + weekIndex);
		for (int slot = 0; slot < count; slot++) {
			week.assignments.add(new WeekFragment.Assignment(state, weekIndex, slot));
			if (stored != null && stored[slot] >= 0 && stored[slot] < week.stored.size())
				week.stored.set(stored[slot], week.assignments.get(slot));
		}
		week.classCount = state.getInt("Classes_" + weekIndex);
		week.livingCount = state.getInt("Livings_" + weekIndex);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		meetingDate.saveToBundle(outState);
		outState.putInt("MeetingIndex", meetingIndex);
		for (int i = 1; i <= weeks.size(); i++) {
			WeekSchedule week = getWeek(i);
			outState.putInt("Count_" + i, week.assignments.size());
			outState.putInt("Classes_" + i, week.classCount);
			outState.putInt("Livings_" + i, week.livingCount);
			int[] stored = new int[week.assignments.size()];
			for (int slot = 0; slot < week.assignments.size(); slot++) {
				week.assignments.get(slot).saveToBundle(outState, i);
				stored[slot] = week.stored.indexOf(week.assignments.get(slot));
			}
			outState.putIntArray("Stored_" + i, stored);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.com_save_cancel, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.com_menu_save) {
			if (save()) {
				setResult(RESULT_OK);
				finish();
			}
			return true;
		}
		if (item.getItemId() == R.id.com_menu_cancel || item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The ids of the week's stored parts in the hall by their type, each type's in the order they were added; columns,
	 * unless null, takes each id's month-screen columns.
	 */
	private static Map<Integer, List<Long>> storedIds(MeetingScheduleQueries queries, DateValue date, int hall, Map<Long, ContentValues> columns) {
		Map<Integer, List<Long>> ids = new HashMap<>();
		Cursor cursor = queries.getAssistantAssignments(date, hall);
		while (cursor != null && cursor.moveToNext()) {
			int type = cursor.getInt(cursor.getColumnIndex("Assignment"));
			if (!ids.containsKey(type))
				ids.put(type, new ArrayList<Long>());
			ids.get(type).add(cursor.getLong(cursor.getColumnIndex("_id")));
			if (columns != null)
				columns.put(cursor.getLong(cursor.getColumnIndex("_id")), partValues(readPart(cursor, 0)));
		}
		if (cursor != null)
			cursor.close();
		return ids;
	}

	/** The columns of a part that the month screen sets. */
	private static ContentValues partValues(WeekFragment.Assignment assignment) {
		ContentValues values = new ContentValues();
		values.put("Assignment", assignment.assignmentType);
		values.put("StudyPoint", assignment.studyPoint);
		values.put("StudyPointTxt", assignment.studyPointText);
		values.put("Time", assignment.minutes);
		values.put("OtherTxt", assignment.otherText);
		return values;
	}

	/**
	 * A new week is added with its parts in each hall; a stored week keeps its record, takes the halls and living
	 * parts, and in each hall changes what was changed in the rows of the parts changed, deletes those of the parts
	 * removed and adds the parts added; its other rows stay as they are, but for those of the classrooms dropped.
	 */
	private boolean save() {
		MeetingScheduleQueries queries = new MeetingScheduleQueries(this, false);
		try {
			queries.useFixedRequestCode();
			for (int i = 1; i <= weeks.size(); i++) {
				WeekSchedule week = getWeek(i);
				DateValue date = WeekFragment.offsetWeek(meetingDate, i);
				long id = queries.getMidweekId(date);
				if (id != 0) {
					ContentValues values = new ContentValues();
					values.put("halls", week.classCount);
					values.put("livings", week.livingCount);
					queries.updateMidweek(id, values);
				} else if (!week.hasAssignments)
					continue;
				else if (queries.insertMidweekAssignment(queries.buildMeetingValuesWithSongs(date, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L,
						week.classCount, week.livingCount, week.songStart, week.songMiddle, week.songEnd, week.living1Time, week.living2Time, week.living3Time,
						week.bibleReadingTitle, week.treasuresTitle, week.living1Title, week.living2Title, week.living3Title, "")) == -1L)
					return false;
				List<Integer> types = new ArrayList<>();
				for (ContentValues part : week.loaded)
					types.add(part.getAsInteger("Assignment"));
				for (int hall = 0; hall <= week.classCount; hall++) {
					Map<Long, ContentValues> columns = new HashMap<>();
					Map<Integer, List<Long>> ids = storedIds(queries, date, hall, columns);
					List<Long> rows = new ArrayList<>();
					for (ContentValues part : week.loaded) {
						Integer type = part.getAsInteger("Assignment");
						List<Long> ofType = ids.get(type);
						boolean byOrder = ofType != null && ofType.size() >= java.util.Collections.frequency(types, type);
						Long row = null;
						for (int r = 0; ofType != null && row == null && r < ofType.size(); r++)
							if (!rows.contains(ofType.get(r)) && (byOrder || columns.get(ofType.get(r)).equals(part)))
								row = ofType.get(r);
						rows.add(row);
					}
					// a classroom raised above those shown when read gets the parts shown as a new week does
					boolean raised = hall > week.storedHalls && ids.isEmpty();
					for (WeekFragment.Assignment assignment : week.assignments) {
						ContentValues values = partValues(assignment);
						int k = raised ? -1 : week.stored.indexOf(assignment);
						if (k >= 0) {
							for (String key : week.loaded.get(k).keySet())
								if (java.util.Objects.equals(values.get(key), week.loaded.get(k).get(key)))
									values.remove(key);
							if (rows.get(k) != null && values.size() > 0)
								queries.updateAssignment(rows.get(k), values);
							continue;
						}
						week.weekStart.putValuesWithPrefix(values, "Week");
						values.put("Hall", hall);
						queries.insertAssignment(values);
					}
					for (int k = 0; k < rows.size(); k++)
						if (rows.get(k) != null && !week.assignments.contains(week.stored.get(k)))
							queries.deleteAssignment(rows.get(k));
				}
				// the classrooms dropped keep no parts, as clearing a hall leaves it
				for (int hall = week.classCount + 1; hall <= week.storedHalls; hall++)
					queries.clearHall(date, hall);
			}
			return true;
		} catch (Exception e) {
			ErrorReporter.report(e, this);
			return false;
		} finally {
			queries.close();
		}
	}
}
