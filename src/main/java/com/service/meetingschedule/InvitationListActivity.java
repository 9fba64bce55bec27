/*
 * Lists the weekend invitations of visiting speakers through a SpeakerAssignmentFragment set up
 * for invitations, and opens, creates or deletes single invitations. The static helpers each make
 * their own MeetingScheduleQueries, open it, run one query, and close the cursor and the helper in
 * finally. The activity opens the detail screen with request code 510. When that screen returns
 * RESULT_OK, the activity reloads the list and reports RESULT_OK to its own caller. That result is
 * kept across recreation under "ResultOk".
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.meetingschedule.preferences.LocalCongregationPreference;

import java.util.List;

import app.database.DrawerAdapter;
import app.resources.TwoPaneActivity;
import util.ErrorReporter;

/**
 * Invitations to visiting speakers over a period: the weekend rows of SpeakerAssignmentFragment
 * in its invitation mode, with their pending invitations. With ForMultiSelection the check button
 * returns the checked ids as "ListIds".
 */
public class InvitationListActivity extends TwoPaneActivity
{
	private SpeakerAssignmentFragment listFragment;
	/**
	 * Stays RESULT_CANCELED until a detail screen returns OK. It is saved in onSaveInstanceState
	 * and passed to setResult again after recreation, so the caller still gets OK after a
	 * rotation.
	 */
	private int resultCode = RESULT_CANCELED;

	/**
	 * An invitation is a weekend record, so this reads that row into a Bundle. A query that throws
	 * is reported and gives null. The cursor and the helper are closed in finally on both paths.
	 */
	private static Bundle loadInvitation(Context context, long id)
	{
		Cursor c = null;
		MeetingScheduleQueries queries = new MeetingScheduleQueries(context, true);
		try
		{
			queries.useFixedRequestCode();
			c = queries.getInvitation(id);
			return AppHelper.cursorToBundle(c);
		}
		catch (Exception e)
		{
			ErrorReporter.handleError(e, context);
			return null;
		}
		finally
		{
			if (c != null) c.close();
			queries.closeHelper();
		}
	}

	public static void openInvitation(Activity activity, long id)
	{
		// Unlike openNewInvitation, this passes the result of a failed load on as null.
		MeetingNavigator.startWeekendAssignmentDetail(activity, loadInvitation(activity, id), 510);
	}

	/** The invitation becomes a new weekend assignment, not before limit; the caller gets rc 4189. */
	public static void openNewInvitation(Activity activity, long invitationId, CommonUtils.DateValue limit)
	{
		Bundle bundle = loadInvitation(activity, invitationId);
		// A failed load (null) opens nothing.
		if (bundle == null)
			return;
		// Dropping _id leaves the copy without the record's id. Limit carries the earliest allowed
		// date under the "Limit" key.
		bundle.remove("_id");
		limit.saveTo(bundle, "Limit");
		MeetingNavigator.startWeekendAssignmentDetail(activity, bundle, 4189);
	}

	public static boolean deleteInvitation(Activity activity, long id)
	{
		MeetingScheduleQueries queries = new MeetingScheduleQueries(activity, false);
		try
		{
			queries.useFixedRequestCode();
			return queries.deleteInvitation(id);
		}
		catch (Exception e)
		{
			ErrorReporter.report(e, activity);
			return false;
		}
		finally
		{
			queries.closeHelper();
		}
	}

	/**
	 * One item per invitation row of c: an unconfirmed one from today on carries its date (ms) as
	 * data, so choosing it schedules it; others open as they are. withDelete adds a delete item
	 * (negated id, the label as data) after each.
	 */
	public static void addInvitationItems(Activity activity, List<DrawerAdapter.DrawerItem> items, Cursor c, boolean withDelete, CommonUtils.DateValue today)
	{
		if (c == null || !c.moveToFirst())
			return;
		do
		{
			// The id is narrowed to int for the drawer item. The delete item below uses its
			// negation, so the sign tells an open item from a delete item.
			int id = (int) c.getLong(c.getColumnIndexOrThrow("_id"));
			CommonUtils.DateValue date = new CommonUtils.DateValue(c, c.getColumnIndexOrThrow("Year"),
					c.getColumnIndexOrThrow("Month"), c.getColumnIndexOrThrow("Day"));
			int number = c.getInt(c.getColumnIndexOrThrow("Number"));
			String label = date.toDisplayString(activity) + (number > 0 ? " - " + number : "");
			DrawerAdapter.DrawerItem item = new DrawerAdapter.DrawerItem(id, label);
			// Confirmed other than 1 (including a null column read as 0) and a date of today or
			// later qualify. For example, an unconfirmed invitation next Sunday carries that day's
			// time in milliseconds, while a confirmed one or one last week carries no data.
			if (c.getInt(c.getColumnIndexOrThrow("Confirmed")) != 1 && date.isOnOrAfter(today))
				item.setData(date.toCalendar().getTimeInMillis());
			items.add(item);
			if (withDelete)
			{
				// The label is formatted into a string resource for the delete text. The plain
				// label is kept as data so the delete can name the invitation.
				DrawerAdapter.DrawerItem delete = new DrawerAdapter.DrawerItem(-id, activity.getString(2131755256, label));
				delete.setData(label);
				items.add(delete);
			}
		} while (c.moveToNext());
	}

	/** The weekend meeting day and hour in force on date, e.g. "Sunday 10:00"; empty without one. */
	public static String getInvitationText(Context context, CommonUtils.DateValue date)
	{
		Cursor c = null;
		MeetingScheduleQueries queries = new MeetingScheduleQueries(context, true);
		try
		{
			queries.useFixedRequestCode();
			c = queries.getMeetingTimes(date, true);
			// getMeetingTimes has already moved to the first row, so isFirst is false only when no
			// meeting time starts on or before the date. In that case the method falls through to
			// "".
			if (c != null && c.isFirst())
				return LocalCongregationPreference.getMeetingTimeSummary(context, c, c.getColumnIndexOrThrow("DayOfWeek"));
		}
		finally
		{
			// There is no catch here, so a failing query propagates to the caller after the cursor
			// and the helper are closed.
			if (c != null) c.close();
			queries.closeHelper();
		}
		return "";
	}

	private String getCheckedIds()
	{
		StringBuilder ids = new StringBuilder();
		// The ids are joined by commas with no leading comma; checked rows 3 and 7 give "3,7", and
		// none checked gives "".
		for (long id : listFragment.listView.getCheckedItemIds())
			ids.append(ids.length() == 0 ? "" : ",").append(id);
		return ids.toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppHelper.setupDialogTitle(this, R.layout.com_activity_toolbar_fab, R.string.invitations, false);
		Bundle extras = getIntent().getExtras();
		if (extras == null)
			extras = new Bundle();

		// A fresh start builds the fragment from the intent extras, using today when the extras
		// carry no date. After recreation the fragment manager restores the fragment itself, so
		// only the saved result code needs restoring.
		if (savedInstanceState == null)
		{
			listFragment = new SpeakerAssignmentFragment();
			CommonUtils.DateValue date = new CommonUtils.DateValue(extras);
			listFragment.configure(new DrawerAdapter.DrawerItem(extras), extras.getInt("Option"), date.isEmpty() ? CommonUtils.today() : date, true);
			listFragment.setupForInvitation();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.container, listFragment);
			ft.commit();
		}
		else
		{
			listFragment = (SpeakerAssignmentFragment) getSupportFragmentManager().findFragmentById(R.id.container);
			resultCode = savedInstanceState.getInt("ResultOk");
			setResult(resultCode);
		}

		FloatingActionButton fab = findViewById(R.id.fab);
		if (multiSelect)
		{
			fab.setIcon(R.drawable.com_ic_check_white_32dp);
			fab.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent data = new Intent();
					data.putExtra("ListIds", getCheckedIds());
					setResult(RESULT_OK, data);
					finish();
				}
			});
		}
		else
			fab.setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(Cursor cursor, View view, int position, boolean isLongClick)
	{
		// A tap and a long tap both open the row's record in the detail screen, with the cursor
		// row as the bundle and the same request code 510 that onActivityResult waits for.
		MeetingNavigator.startWeekendAssignmentDetail(this, AppHelper.cursorToBundle(cursor), 510);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for code 510 count. A result under 4189 (openNewInvitation) is left to the
		// caller of that method.
		if (requestCode == 510 && resultCode == RESULT_OK)
		{
			listFragment.reload();
			this.resultCode = RESULT_OK;
			setResult(RESULT_OK);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("ResultOk", resultCode);
	}
}
