/*
 * Shows one assignment of a week as a button with a title line and an optional subtitle line
 * inflated from a layout. setAssignment stores the assignment, sets the view id and calls refresh,
 * which rebuilds both texts from the stored assignment and the given week date. Because refresh
 * reads the stored assignment, it must not run before setAssignment. Clicks and click listeners go
 * to the inner main layout rather than to this outer view.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.service.common.CommonUtils;
import util.StringUtils;

public class AssignmentButton extends RelativeLayout
{
  private TextView titleView;
  private TextView subtitleView;
  private WeekFragment.Assignment assignment;
  private Context context;
  private RelativeLayout mainLayout;
  public AssignmentButton(final Context context) {
    super(context);
    LayoutInflater.from(context).inflate(R.layout.schedule_assignment_button, this, true);
    this.context = context;
    mainLayout = (RelativeLayout) this.findViewById(R.id.mainLayout);
    titleView = (TextView) this.findViewById(R.id.txtTitle);
    subtitleView = (TextView) this.findViewById(R.id.txtSubTitle);
  }

  public void refresh(CommonUtils.DateValue dvWeek) {
    // Uses the assignment's own text only when its type is 0 and that text is not blank; every
    // other case formats a label from the type and the week date.
    String text = assignment.assignmentType == 0
      && !StringUtils.isBlank(assignment.otherText) ? assignment.otherText : DateUtils.formatDateValue(context, assignment.assignmentType, dvWeek);
    // A number of 0 means no prefix; for example, number 2 becomes a "2" prefix on the title
    // through StringUtils.prefixWith.
    if (assignment.number != 0) {
      text = StringUtils.prefixWith(Integer.toString(assignment.number), text);
    }
    titleView.setText(text);
    String subtitle = (assignment.minutes == 0) ? ""
        : context.getString(2131755503, String.valueOf(assignment.minutes));
    // At most one extra part is appended, tested in this order: the video string, then the study
    // point text, then the numbered study point string.
    if (assignment.video) {
      text = context.getString(2131755791);
      subtitle = StringUtils.appendPart(subtitle, text);
    } else if (!StringUtils.isBlank(assignment.studyPointText)) {
      text = assignment.studyPointText;
      subtitle = StringUtils.appendPart(subtitle, text);
    } else if (assignment.studyPoint != 0) {
      text = context.getString(2131755773, assignment.studyPoint);
      subtitle = StringUtils.appendPart(subtitle, text);
    }
    // A blank subtitle is hidden with GONE so it takes no space; otherwise its text is set and it
    // is made visible again, which matters when the view is reused.
    if (StringUtils.isBlank(subtitle)) {
      subtitleView.setVisibility(View.GONE);
    } else {
      subtitleView.setText(subtitle);
      subtitleView.setVisibility(View.VISIBLE);
    }
  }

  public void setAssignment(final WeekFragment.Assignment assignment, CommonUtils.DateValue dvWeek) {
    this.assignment = assignment;
    // The view id is the negated assignment type, so type 3 gives id -3 and type 0 gives id 0.
    setId(-assignment.assignmentType);
    refresh(dvWeek);
  }

  public WeekFragment.Assignment getAssignment() {
    return assignment;
  }

  @Override
  public boolean performClick() {
    // Forwards programmatic clicks to the same inner layout that holds the listener, so both paths
    // reach the same handler.
    return mainLayout.performClick();
  }

  @Override
  public void setOnClickListener(final OnClickListener l) {
    mainLayout.setOnClickListener(l);
  }
}
