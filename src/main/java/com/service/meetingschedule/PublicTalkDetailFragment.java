/*
 * Shows one record's number, title, disabled flag, subject and notes, loaded by
 * MeetingNavigator.loadBundleById for the current itemId. onCreateView looks up every view and
 * then calls onItemIdChanged, which reloads the bundle into args and fills the views from it. The
 * same args bundle feeds showInfoDialog and saveRowStatus, and onItemIdChanged copies its
 * "idGroup" value into groupId for saveGroupStatus.
 */
package com.service.meetingschedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.export.ExportHelper;
import app.resources.ItemFragment;
import util.StringUtils;
import com.service.common.AppHelper;
import com.service.common.HtmlBuilder;
import com.service.common.widgets.ViewCaption;

public class PublicTalkDetailFragment extends ItemFragment
{
	private TextView numberText;
	private TextView titleText;
	private TextView disabledText;

	private ViewCaption subjectCaption;
	private TextView subjectText;

	private ViewCaption notesCaption;
	private TextView notesText;

	/**
	 * Set in onItemIdChanged from "idGroup". It is 0 before the first load, and also when the key
	 * is absent, because that is Bundle.getLong's default.
	 */
	private long groupId;

	public void saveGroupStatus(int statusCode)
	{
		MeetingNavigator.startPublicTalkDetailForGroup(getActivity(),
                groupId, statusCode);
	}

	/**
	 * Passes the whole loaded bundle on, not just an id, so the started screen gets every field
	 * read in onItemIdChanged.
	 */
	public void saveRowStatus(int statusCode)
	{
		MeetingNavigator.startPublicTalkDetail(getActivity(),
                args, statusCode);
	}

	/**
	 * Builds shareable HTML text from the same args keys the views display, so a change to the
	 * record keys must be made in both places.
	 */
	public void showInfoDialog(ExportHelper.ExportCallback exportCallback, int eventId, String eventName)
	{
		HtmlBuilder b = new HtmlBuilder(context);

		b.appendTitleText(getString(2131755541)
				.concat(" ")
				.concat(String.valueOf(args.getInt("Number"))));
		b.appendItem(args.getString("Title"));

		b.appendSectionIfAnyText(2131755774, args.getString("Subject"));
		b.appendMessageSection(args.getString("Notes"));

		b.share(exportCallback, eventName);
	}

	public PublicTalkDetailFragment()
	{
	}

	@Override
	protected void onItemIdChanged()
	{
		// When loading fails and returns null, an empty bundle is used so the getters below return
		// defaults (0 or null) instead of throwing.
		if ((args = MeetingNavigator.loadBundleById(itemId, context)) == null)
			args = new Bundle();

		numberText.setText(StringUtils.formatString(this.context,
				2131755294,
				String.valueOf(args.getInt("Number"))));

		titleText.setText(args.getString("Title"));
		// Only a value of exactly 1 shows the label. Any other value, including a missing key read
		// as 0, hides it.
		disabledText.setVisibility(args.getInt("Disabled") == 1 ? View.VISIBLE : View.GONE);

		// The returned flag says whether text was bound. Each caption is shown only together with
		// its text, so an empty subject or notes field hides its heading.
		boolean hasText = AppHelper.bindTextView(this.subjectText,
				args.getString("Subject"));
		subjectCaption.setVisibility(hasText ? View.VISIBLE : View.GONE);

		groupId = args.getLong("idGroup");

		hasText = AppHelper.bindTextView(notesText, args.getString("Notes"));

		notesCaption.setVisibility(hasText ? View.VISIBLE : View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.publictalk_detail_fragment, container,
				false);

		this.numberText = (TextView) rootView.findViewById(R.id.txtNumber);
		this.titleText = (TextView) rootView.findViewById(R.id.txtTitle);
		this.disabledText = (TextView) rootView.findViewById(R.id.txtDisabled);
		// The label is built once here, wrapped in parentheses, because it does not depend on the
		// loaded record.
		this.disabledText.setText("(".concat(getString(2131755596)).concat(")"));
		this.subjectCaption = (ViewCaption) rootView.findViewById(R.id.ViewSubjectCaption);
		this.subjectText = (TextView) rootView.findViewById(R.id.txtSubject);

		this.notesCaption = (ViewCaption) rootView.findViewById(R.id.ViewNotesCaption);
		this.notesText = (TextView) rootView.findViewById(R.id.txtNotes);

		// Fills the views straight away. This must come after every findViewById above, because
		// onItemIdChanged writes to all of these fields.
		this.onItemIdChanged();

		return rootView;
	}
}
