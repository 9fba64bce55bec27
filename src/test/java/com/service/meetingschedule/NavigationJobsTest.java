/*
 * Robolectric tests that drive MainActivity through its navigation drawer, period spinner and
 * toolbar items, then check the schedule rows, titles and stored preferences that result. Each
 * test starts the activity with Jobs.startMain and calls Jobs.idle after every action, so posted
 * work finishes before anything is asserted. The static helpers toggleProfiles and period do the
 * dialog and spinner steps, and find locates the spinner in the view tree.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import app.database.AccountTabs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {

    /** Ticks or unticks the given rows of the profiles dialog (drawer row -23) and presses OK. */
    static void toggleProfiles(MainActivity main, int... rows) {
        // The drawer helper opens the dialog, so the latest shown dialog is the one to work on.
        MidweekJobsTest.drawer(main, -23);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Each row index is a position among the list's current child views and is also passed as
        // the item id, so only rows that have been laid out can be toggled.
        for (int i : rows)
            list.performItemClick(list.getChildAt(i), i, i);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work queued by OK finish, so callers can read preferences or restart at once.
        Jobs.idle();
    }

    @Test
    public void profilesChooseThePages() {
        MainActivity main = Jobs.startMain();
        // After rows 0, 1 and 3 are toggled, "PROFILE_CBE" reads false even though its lookup
        // defaults to true, and the restarted activity shows one page.
        toggleProfiles(main, 0, 1, 3);
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("meeting", Context.MODE_PRIVATE).getBoolean("PROFILE_CBE", true));
        // The page count is read from the activity that main started next, not from main itself.
        MainActivity restarted = (MainActivity) Jobs.startNext(main);
        assertEquals(1, ((ViewPager) restarted.findViewById(R.id.container)).getAdapter().getCount());
    }

    @Test
    public void browseByPeriodAndBackUndoesAJump() {
        MainActivity main = Jobs.startMain();
        assertEquals("Month", String.valueOf(main.getSupportActionBar().getSubtitle()));
        // Selects the spinner entry whose groupId is 1; the first row is recorded so the jump done
        // by menu_next can be detected.
        period(main, 1);
        String month = MidweekJobsTest.rows(main).get(0);
        shadowOf(main).clickMenuItem(R.id.menu_next);
        Jobs.idle();
        String next = MidweekJobsTest.rows(main).get(0);
        assertNotEquals(month, next);
        ListView list = MidweekJobsTest.page(main).getListView();
        // A header click narrows the list to one row, and Back must return to the listing shown
        // before the jump, not to the first month.
        main.HeaderClickHandler(list.getAdapter().getView(0, null, list).findViewById(R.id.txtHeader));
        Jobs.idle();
        assertEquals(1, MidweekJobsTest.rows(main).size());
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Jobs.idle();
        assertEquals(next, MidweekJobsTest.rows(main).get(0));
        assertEquals("Month", String.valueOf(main.getSupportActionBar().getSubtitle()));
        period(main, 4);
        assertEquals("Year", String.valueOf(main.getSupportActionBar().getSubtitle()));
        // Option -10 changes the title rather than the subtitle.
        period(main, -10);
        assertEquals("All", String.valueOf(main.getSupportActionBar().getTitle()));
    }

    @Test
    public void currentWeekComesBackAfterBrowsing() {
        MainActivity main = Jobs.startMain();
        period(main, 6);
        String week = MidweekJobsTest.rows(main).get(0), title = String.valueOf(main.getSupportActionBar().getTitle());
        // Three steps back are queued before one idle, so the queued moves must all apply for the
        // first row to change.
        for (int i = 0; i < 3; i++)
            shadowOf(main).clickMenuItem(R.id.menu_previous);
        Jobs.idle();
        assertNotEquals(week, MidweekJobsTest.rows(main).get(0));
        // The current-week item must restore both the first row and the title recorded before
        // browsing.
        shadowOf(main).clickMenuItem(R.id.menu_currentweek);
        Jobs.idle();
        assertEquals(week, MidweekJobsTest.rows(main).get(0));
        assertEquals(title, String.valueOf(main.getSupportActionBar().getTitle()));
    }

    @Test
    public void drawerFilterIsKeptAcrossRestarts() {
        MainActivity main = Jobs.startMain();
        MidweekJobsTest.drawer(main, -4);
        // The new instance is built with no saved state, so the checked drawer row can only come
        // from what was stored.
        main.finish();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Jobs.idle();
        com.service.common.NavigationDrawerFragment drawer = (com.service.common.NavigationDrawerFragment)
                again.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        assertTrue(drawer.isItemChecked(-4));
    }

    @Test
    public void drawerOpensPersonAndSettings() {
        // The person is added before MainActivity starts, and its database id is then used as the
        // drawer row id.
        long ann = MidweekJobsTest.student("Ann", "Lee");
        MainActivity main = Jobs.startMain();
        MidweekJobsTest.drawer(main, ann);
        Intent person = shadowOf(main).getNextStartedActivity();
        assertEquals(StudentDetailActivity.class.getName(), person.getComponent().getClassName());
        MidweekJobsTest.drawer(main, -22);
        // Only the class name's prefix is compared.
        assertTrue(Jobs.startNext(main).getClass().getName().startsWith("com.service.common.preferences.MainPreferencesBase"));
    }

    /**
     * Walks the AccountTabs adapter and selects each entry whose groupId equals option, so the
     * last match wins; if none matches, the selection stays as it was.
     */
    static void period(MainActivity main, int option) {
        Spinner spinner = find(main.getWindow().getDecorView());
        AccountTabs tabs = (AccountTabs) spinner.getAdapter();
        for (int i = 0; i < tabs.getCount(); i++)
            if (tabs.getItem(i).groupId == option)
                spinner.setSelection(i);
        Jobs.idle();
    }

    /**
     * Depth-first search of the view tree that returns the first Spinner backed by AccountTabs, or
     * null when there is none.
     */
    private static Spinner find(View view) {
        if (view instanceof Spinner && ((Spinner) view).getAdapter() instanceof AccountTabs)
            return (Spinner) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Spinner found = find(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
