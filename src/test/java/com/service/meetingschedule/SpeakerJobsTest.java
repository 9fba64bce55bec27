package com.service.meetingschedule;

import static com.service.meetingschedule.WeekendJobsTest.bottomBar;
import static com.service.meetingschedule.WeekendJobsTest.save;
import static com.service.meetingschedule.WeekendJobsTest.shown;
import static com.service.meetingschedule.WeekendJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeakerJobsTest {

    static long newSpeaker(Activity list, String first, String last, String congregation, String talks) {
        list.findViewById(R.id.actionButton).performClick();
        Activity editor = Jobs.startNext(list);
        type(editor, R.id.txtFirstName, first);
        type(editor, R.id.txtLastName, last);
        ((com.service.common.widgets.EditTextAutoComplete) editor.findViewById(R.id.txtCongregation)).setText(congregation);
        type(editor, R.id.txtListTalks, talks);
        save(editor, list);
        return shadowOf(editor).getResultIntent().getLongExtra("_id", -1);
    }

    @Test
    public void speakerIsSavedWithCongregationAndTalksAndListed() {
        MainActivity main = Jobs.startMain();
        WeekendJobsTest.newTalk(bottomBar(main, 11), 12, "Talk twelve");
        Activity list = bottomBar(main, 10);
        long id = newSpeaker(list, "Ann", "Visitor", "North", "12");
        assertTrue(shown(list.getWindow().getDecorView()).contains("Visitor"));
        android.database.Cursor talks = Jobs.db().getStudentTalks(null, id);
        assertTrue(talks.moveToFirst());
        assertEquals("Talk twelve", talks.getString(talks.getColumnIndex("Title")));
    }
}
