/*
 * A compound button that inflates its layout into itself and shows one assignment row: a title
 * from the row's display text and a subtitle of publisher names, or a fixed string resource when
 * no publishers are chosen. Click listeners and programmatic clicks both go to the inner layout,
 * so taps anywhere on the inflated content reach the listener. setData must run before refresh or
 * getHours, since both read the stored row or the text it fills.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AssignmentButtonView extends RelativeLayout {

    private Context context;
    private RelativeLayout mainLayout;
    private TextView titleText;
    private TextView subTitleText;
    private ServiceAssignmentDetailSave.AssignmentRow assignment;

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Attached to the inner layout rather than to this view, because the inflated child covers
        // the area that actually receives touches.
        mainLayout.setOnClickListener(listener);
    }

    public AssignmentButtonView(Context context) {
        super(context);
        this.context = context;

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.service_assignment_button, this, true);
        mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        titleText = (TextView) findViewById(R.id.txtTitle);
        subTitleText = (TextView) findViewById(R.id.txtSubTitle);
    }

    public void refresh() {
        titleText.setText(assignment.getDisplayText(context));
        final MeetingNavigator.ListSelection sel = assignment.publishers;
        // Names show only when a selection exists and has ids; a null selection or one with no ids
        // falls back to the resource string.
        if ((sel != null) && sel.hasIds())
            subTitleText.setText(assignment.publishers.names);
        else
            subTitleText.setText(2131755789);
    }

    public ServiceAssignmentDetailSave.AssignmentRow getAssignment() {
        return assignment;
    }

    /**
     * Returns the text produced by getDisplayText, not a raw number.
     */
    public String getHours() {
        return titleText.getText().toString();
    }

    @Override
    public boolean performClick() {
        // Delegates so that a programmatic click fires the listener registered through
        // setOnClickListener on the inner layout.
        return mainLayout.performClick();
    }

    public void setData(ServiceAssignmentDetailSave.AssignmentRow assignment) {
        this.assignment = assignment;
        // The view id is the row index negated, e.g. index 3 gives id -3.
        setId(-assignment.index);
        refresh();
    }

}
