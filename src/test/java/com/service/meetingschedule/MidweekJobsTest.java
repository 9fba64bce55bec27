package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.service.common.CommonUtils;
import com.service.common.widgets.EditTextAutoComplete;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MidweekJobsTest {

    @Test
    public void buildMonthListsItsWeeksOnTheMidweekPage() {
        MainActivity main = Jobs.startMain();
        buildMonth(main);
        assertTrue(count("SELECT * FROM midweek_meetings") >= 4);
        assertTrue(count("SELECT * FROM assignments") >= 16);
        assertTrue(rows(main).get(0).contains("·"));
    }

    @Test
    public void assignStudentToASlotFromItsRow() {
        MainActivity main = Jobs.startMain();
        buildMonth(main);
        long ann = student("Ann", "Lee");
        drawer(main, -4);
        ListView list = page(main).getListView();
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent next = shadowOf(main).peekNextStartedActivity();
        AssignmentDetailSave save = (AssignmentDetailSave) Jobs.startNext(main);
        pick((EditTextAutoComplete) save.findViewById(R.id.txtStudent), "Ann");
        shadowOf(save).clickMenuItem(R.id.com_menu_save);
        assertTrue(save.isFinishing());
        assertEquals(1, count("SELECT * FROM assignments WHERE idStudent=" + ann));
        shadowOf(main).receiveResult(next, Activity.RESULT_OK, new Intent());
        Jobs.idle();
        assertTrue(rows(main).get(0).contains("Ann"));
    }

    @Test
    public void noteFromContextMenuIsSavedAndShown() {
        MainActivity main = Jobs.startMain();
        buildMonth(main);
        drawer(main, -4);
        context(main, 0, 15);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        edit(dialog.getWindow().getDecorView()).setText("Bring a Bible");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        assertEquals(1, count("SELECT * FROM assignments WHERE Notes='Bring a Bible'"));
        assertTrue(String.join("|", rows(main)).contains("Bring a Bible"));
    }

    @Test
    public void specialWeekBlocksItsMeeting() {
        MainActivity main = Jobs.startMain();
        MeetingScheduleQueries db = Jobs.db();
        db.insertSpecialWeek(db.buildScheduleValues(new CommonUtils.DateValue(page(main).getBundle(0)), 2, ""));
        db.close();
        main.reloadData();
        Jobs.idle();
        Menu menu = context(main, 0, 0);
        assertNull(menu.findItem(11));
        ListView list = page(main).getListView();
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertEquals(SpecialEventsDetailSave.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static void buildMonth(MainActivity main) {
        main.findViewById(19).performClick();
        Intent next = shadowOf(main).peekNextStartedActivity();
        ScheduleActivity schedule = (ScheduleActivity) Jobs.startNext(main);
        shadowOf(schedule).clickMenuItem(R.id.com_menu_save);
        assertTrue(schedule.isFinishing());
        shadowOf(main).receiveResult(next, Activity.RESULT_OK, null);
        Jobs.idle();
    }

    static long student(String first, String last) {
        ContentValues values = new ContentValues();
        values.put("FirstName", first);
        values.put("LastName", last);
        values.put("SexMF", 1);
        for (String column : new String[] {"BibleReading", "InitialCall", "ReturnVisits", "BibleStudy", "Explaining", "Talk", "Status"})
            values.put(column, 1);
        MeetingScheduleQueries db = Jobs.db();
        try {
            return db.insertStudentRecord(values);
        } finally {
            db.close();
        }
    }

    static void pick(EditTextAutoComplete field, String text) {
        field.textField.requestFocus();
        field.textField.setText(text);
        Jobs.idle();
        field.textField.showDropDown();
        field.textField.setListSelection(0);
        field.textField.performCompletion();
        Jobs.idle();
    }

    static int count(String sql) {
        MeetingScheduleQueries db = Jobs.db();
        try (Cursor cursor = db.rawQuery(sql)) {
            return cursor.getCount();
        } finally {
            db.close();
        }
    }

    static MidweekFragment page(MainActivity main) {
        for (androidx.fragment.app.Fragment fragment : main.getSupportFragmentManager().getFragments())
            if (fragment instanceof MidweekFragment)
                return (MidweekFragment) fragment;
        return null;
    }

    static List<String> rows(MainActivity main) {
        ListView list = page(main).getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof android.widget.TextView)
            return ((android.widget.TextView) view).getText() + " · ";
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                text.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    static EditText edit(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++)
            if (edit(((android.view.ViewGroup) view).getChildAt(i)) != null)
                return edit(((android.view.ViewGroup) view).getChildAt(i));
        return null;
    }

    static void drawer(MainActivity main, long id) {
        com.service.common.NavigationDrawerFragment fragment = (com.service.common.NavigationDrawerFragment)
                main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        ListView list = (ListView) fragment.getView();
        int position = fragment.getPositionById(id);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, id);
        Jobs.idle();
    }

    static Menu context(MainActivity main, int position, int itemId) {
        ListView list = page(main).getListView();
        ContextMenuBuilder menu = new ContextMenuBuilder(main);
        page(main).onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position)));
        if (itemId != 0)
            main.onContextItemSelected(menu.findItem(itemId));
        Jobs.idle();
        return menu;
    }
}
