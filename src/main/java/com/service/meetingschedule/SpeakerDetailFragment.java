/*
 * Shows one speaker's details read-only. onCreateView binds every widget, then calls
 * onItemIdChanged, which loads a Bundle for itemId into args and fills each section, hiding
 * widgets and section captions that have nothing to show. The same args bundle is shared with the
 * two action methods, which pass it or its congregation id on to other screens. showDetailsDialog
 * builds an HTML summary from args and from the text the widgets now show, then passes it to a
 * share callback, so it reflects the most recent onItemIdChanged.
 */
package com.service.meetingschedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.service.common.AppHelper;
import com.service.common.HtmlBuilder;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.TextViewContact;
import com.service.common.widgets.ViewCaption;
import app.resources.ItemFragment;
import app.export.ExportHelper;
import util.StringUtils;

/**
 * The Class SpeakerDetailFragment.
 */
public class SpeakerDetailFragment extends ItemFragment {

    /**
     * The first name text.
     */
    private TextView firstNameText;

    /**
     * The last name text.
     */
    private TextView lastNameText;

    /**
     * The quick contact bg.
     */
    private QuickContactBadge photoBadge;

    /**
     * The disabled text.
     */
    private TextView disabledText;

    /**
     * The talks caption.
     */
    private ViewCaption talksCaption;

    /**
     * The approved text.
     */
    private TextView approvedText;

    /**
     * The talks text.
     */
    private TextView talksText;

    /**
     * The rating text.
     */
    private TextView ratingText;

    /**
     * The congregation text.
     */
    private TextView congregationText;

    /**
     * The status text.
     */
    private TextView statusText;

    /**
     * The pioneer text.
     */
    private TextView pioneerText;

    /**
     * The chairman text.
     */
    private TextView chairmanText;

    /**
     * The visiting text.
     */
    private TextView visitingText;

    /**
     * The symposium text.
     */
    private TextView symposiumText;

    /**
     * The phones caption.
     */
    private ViewCaption phonesCaption;

    /**
     * The mobile text.
     */
    private TextViewContact mobileText;

    /**
     * The email text.
     */
    private TextViewContact emailText;

    /**
     * The notes caption.
     */
    private ViewCaption notesCaption;

    /**
     * The notes text.
     */
    private TextView notesText;

    @Override
    protected void onItemIdChanged() {
        args = MeetingNavigator.loadBundleByIdK(itemId, context);
        // With nothing loaded, an empty Bundle makes every getter below return its default (null
        // or 0), so most sections hide.
        if (args == null)
            args = new Bundle();
        String textValue;
        boolean hasData;
        int value;
        firstNameText.setText(args.getString("FirstName"));
        lastNameText.setText(args.getString("LastName"));
        // Checks the TextView itself, so it must follow setText; an empty last name hides the
        // field.
        lastNameText.setVisibility(StringUtils.isTextEmpty(lastNameText) ? View.GONE : View.VISIBLE);
        // Shown only for an exact value of 1.
        disabledText.setVisibility((args.getInt("Disabled") == 1) ? View.VISIBLE : View.GONE);
        // hasData tracks whether the talks section shows anything: the approval notice, the talk
        // list or a rating; the caption hides when none does.
        hasData = false;
        // A missing key defaults to 1, which hides the notice, so it shows only for an explicit
        // other value such as 0.
        value = args.getInt("Approved", 1);
        if (value == 1) {
            approvedText.setVisibility(View.GONE);
        } else {
            hasData = true;
            approvedText.setText(2131755407);
            approvedText.setVisibility(View.VISIBLE);
        }
        // bindTextView is placed before the OR so it always runs; with hasData first, a true value
        // would skip binding the talk list.
        hasData = AppHelper.bindTextView(talksText, args.getString("ListTalks")) || hasData;
        // A rating of 0, or no rating key, hides the rating line.
        value = args.getInt("Rating", 0);
        if (value == 0) {
            ratingText.setVisibility(View.GONE);
        } else {
            hasData = true;
            textValue = SpeakerDetailSave.getRatingText(context, value);
            ratingText.setText(textValue);
            ratingText.setVisibility(View.VISIBLE);
        }
        talksCaption.setVisibility(hasData ? View.VISIBLE : View.GONE);
        // --- Congregation ---
        textValue = args.getString("Congregation", getString(2131755614));
        congregationText.setText(textValue);
        // - status
        int statusResId = 0;
        value = args.getInt("Status", 0);
        switch (value) {
            case 3:
                statusResId = 2131755548;
                break;
            case 4:
                statusResId = 2131755460;
                break;
        }
        if (statusResId == 0) {
            statusText.setVisibility(View.GONE);
        } else {
            statusText.setText(statusResId);
            statusText.setVisibility(View.VISIBLE);
        }
        // Each flag line shows only when its key holds 1.
        applyFlagVisibility(pioneerText, "Pioneer");
        applyFlagVisibility(chairmanText, "Chairman");
        applyFlagVisibility(visitingText, "Visiting");
        applyFlagVisibility(symposiumText, "Symposium");
        // --- Phones ---
        hasData = mobileText.setPhone(args.getString("PhoneMobile"), 2131755720);
        hasData = emailText.setEmail(args.getString("Email"), 2131755629) || hasData;
        phonesCaption.setVisibility(hasData ? View.VISIBLE : View.GONE);
        // --- Notes ---
        hasData = AppHelper.bindTextView(notesText, args.getString("Notes"));
        notesCaption.setVisibility(hasData ? View.VISIBLE : View.GONE);

        // The badge takes the stored contact id and thumbnail URI from the same bundle.
        ButtonContact.showContactBadge(context, photoBadge, args.getString("IdContact"),
                args.getString("thumbnailUri"));
    }

    /**
     * Apply congregation action.
     *
     * @param reqCode the req code
     */
    public void applyCongregationAction(int reqCode) {
        // The speaker's congregation id; a speaker without one gives 0.
        long appGroupId = args.getLong("idCongregation");
        // Forwards the congregation id read above together with the caller's request code.
        MeetingNavigator.startSpeakerListNone(getActivity(), appGroupId, reqCode);
    }

    /**
     * Apply attendance action.
     *
     * @param reqCode the req code
     */
    public void applyAttendanceAction(int reqCode) {
        // Passes the whole bundle loaded by onItemIdChanged, so the next screen starts from the
        // same values.
        MeetingNavigator.startSpeakerDetailSave(getActivity(), args, reqCode);
    }

    public void showDetailsDialog(final ExportHelper.ExportCallback shareCallback, int emailDialogLayout,
                                  String shareText) {
        HtmlBuilder builder = new HtmlBuilder(context);
        builder.appendTitle(2131755280);
        builder.appendItem(args.getString("FirstName"));
        builder.appendItem(args.getString("LastName"));
        builder.appendSectionIfVisible(2131755542, talksText);
        // Compared against the fallback text, so a congregation stored under exactly that name
        // also takes the first branch.
        String congregationName = congregationText.getText().toString();
        // For the fallback congregation text, the congregation line is dropped and all four flag
        // lines are offered. Otherwise the congregation, status and all four flag lines are used.
        if (StringUtils.isSameText(congregationName, getString(2131755614))) {
            builder.appendSectionIfVisible(2131755611, statusText, pioneerText, chairmanText, visitingText,
                    symposiumText);
        } else {
            builder.appendSectionIfVisible(2131755611, congregationText, statusText, pioneerText, chairmanText,
                    visitingText, symposiumText);
        }
        // Built from the displayed phone and email text rather than the raw bundle values.
        builder.appendSectionIfAnyText(2131755175, mobileText.getText().toString(), emailText.getText()
                .toString());
        builder.appendMessageSection(args.getString("Notes"));
        builder.share(shareCallback, shareText);
    }

    /**
     * Apply flag visibility.
     *
     * @param textView the text view
     * @param key      the key
     * @return true, if successful
     */
    protected boolean applyFlagVisibility(TextView textView, String key) {
        int value;
        // Bundle.getInt defaults to 0, so a missing key hides the view; the returned flag is
        // ignored by the calls in onItemIdChanged.
        value = args.getInt(key);
        boolean visible = (value == 1);
        textView.setVisibility(visible ? View.VISIBLE : View.GONE);
        return visible;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment's container attaches the returned
        // view itself.
        View result = inflater.inflate(R.layout.speaker_detail_fragment, container, false);
        // - view
        firstNameText = (TextView) result.findViewById(R.id.txtFirstName);
        lastNameText = (TextView) result.findViewById(R.id.txtLastName);
        photoBadge = (QuickContactBadge) result.findViewById(R.id.quickContactBg);
        disabledText = (TextView) result.findViewById(R.id.txtDisabled);
        // - view
        talksCaption = (ViewCaption) result.findViewById(R.id.ViewTalksCaption);
        approvedText = (TextView) result.findViewById(R.id.txtApproved);
        talksText = (TextView) result.findViewById(R.id.txtListTalks);
        ratingText = (TextView) result.findViewById(R.id.txtRating);
        // - view
        congregationText = (TextView) result.findViewById(R.id.txtCongregation);
        statusText = (TextView) result.findViewById(R.id.txtStatus);

        pioneerText = (TextView) result.findViewById(R.id.txtPioneer);
        chairmanText = (TextView) result.findViewById(R.id.txtChairman);
        visitingText = (TextView) result.findViewById(R.id.txtVisiting);
        symposiumText = (TextView) result.findViewById(R.id.txtSymposium);
        // - view
        phonesCaption = (ViewCaption) result.findViewById(R.id.ViewPhonesCaption);
        mobileText = (TextViewContact) result.findViewById(R.id.txtMobile);
        emailText = (TextViewContact) result.findViewById(R.id.txtEmail);
        // - view
        notesCaption = (ViewCaption) result.findViewById(R.id.ViewNotesCaption);
        notesText = (TextView) result.findViewById(R.id.txtNotes);
        // Called only after every field is bound, since onItemIdChanged writes to all of them.
        onItemIdChanged();
        return result;
    }

    @Override
    public void onDestroy() {
        // Only delegates to the base class.
        super.onDestroy();
    }
}
