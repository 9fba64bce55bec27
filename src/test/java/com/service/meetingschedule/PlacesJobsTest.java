/*
 * Robolectric tests drive the location and special-week screens end to end. They create a location
 * whose place is geocoded by a local stub server, list locations and export them to KML, and add,
 * edit, delete and export a special week. One test checks that an assembly week sends a tap on an
 * attendants row to the special-week editor. Screens are chained by clicking a view and taking the
 * started activity with Jobs.startNext, while results go back to the caller by hand through the
 * shadow's receiveResult. Jobs.idle runs after each action so that the assertions see finished
 * work.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import com.service.common.CommonUtils;
import com.service.common.widgets.EditTextDate;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.resources.IdRes;
import geocoding.GeocodingApi;
import geocoding.GeocodingStubServer;

@RunWith(RobolectricTestRunner.class)
public class PlacesJobsTest {

    /** A new location whose place is picked near the given coordinates; the street comes from the stub server. */
    private static ActivityController<LocationDetailSave> pickPlace(String name, double lat, double lng) throws Exception {
        // Each call gets a fresh stub server. Its URL is stored under GeocodingApi.PREF_URL before
        // the activity is built, so the lookup that the place result starts goes to the stub.
        // commit writes the value synchronously, so it is in place before the build.
        GeocodingStubServer stub = new GeocodingStubServer();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(GeocodingApi.PREF_URL, stub.url()).commit();
        ActivityController<LocationDetailSave> controller = Robolectric.buildActivity(LocationDetailSave.class, new Intent()).setup();
        LocationDetailSave save = controller.get();
        ((EditText) save.findViewById(R.id.txtName)).setText(name);
        ((RadioButton) save.findViewById(R.id.rdoMeetings)).setChecked(true);
        // Delivers a result with request code 627 whose extras form a box 0.001 degrees out on
        // each side of the point. For 41.1497, -8.6108 the corners are SW 41.1487, -8.6118 and NE
        // 41.1507, -8.6098.
        save.onActivityResult(627, Activity.RESULT_OK, new Intent().putExtra("dbl_SW_Latitude", lat - 0.001)
                .putExtra("dbl_SW_Longitude", lng - 0.001).putExtra("dbl_NE_Latitude", lat + 0.001).putExtra("dbl_NE_Longitude", lng + 0.001));
        EditText street = save.findViewById(IdRes.street);
        // Idles at most 40 times and stops as soon as the street field has text. If the lookup
        // never fills it, the loop just ends and the caller's assertions show the empty field.
        for (int i = 0; i < 40 && street.getText().length() == 0; i++)
            Jobs.idle();
        // The stub is stopped only after the loop, because the lookup has to be answered while
        // idling.
        stub.stop();
        return controller;
    }

    @Test
    public void pickedPlaceIsGeocodedFromTheStubServer() throws Exception {
        LocationDetailSave save = pickPlace("Hall", 41.1497, -8.6108).get();
        assertEquals("Rua de Santa Catarina 25", ((EditText) save.findViewById(IdRes.street)).getText().toString());
        assertEquals("Porto", ((EditText) save.findViewById(IdRes.city)).getText().toString());
    }

    @Test
    public void locationsAreListedAndExportedToKml() throws Exception {
        // The notification permission is granted before the main screen starts. The assembly test
        // below starts without this grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Jobs.startMain();
        // a rotation before Save keeps the picked place
        shadowOf(pickPlace("Hall", 38.7223, -9.1393).recreate().get()).clickMenuItem(R.id.com_menu_save);
        // Clicks the view with id 31 on the main screen, and the activity it starts is used as the
        // location list.
        main.findViewById(31).performClick();
        LocationListActivity list = (LocationListActivity) Jobs.startNext(main);
        assertTrue(FieldServiceJobsTest.listed(list.getWindow().getDecorView()).contains("Avenida da Liberdade 110"));
        shadowOf(list).clickMenuItem(12);
        // Takes the newest .kml file in the cache's kml folder, which is the one written by the
        // menu item clicked just above.
        File file = FieldServiceJobsTest.newest(new File(RuntimeEnvironment.getApplication().getCacheDir(), "kml"), ".kml");
        String kml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Counts the tags by splitting: text with one "<Placemark" gives two pieces, so the count
        // is 1. This holds because the file does not end with that tag, and split drops trailing
        // empty pieces.
        assertEquals(1, kml.split("<Placemark").length - 1);
        assertTrue(kml, kml.contains("<name>Hall</name>") && kml.contains("-9.1393"));
    }

    /**
     * Adds a week dated today of the given spinner position through the list's floating button. It
     * returns only after the list has received the saved result and idled.
     */
    private static void addSpecialWeek(Activity list, int type) {
        list.findViewById(R.id.fab).performClick();
        // The intent is peeked, not taken, so it stays queued, and it is kept to send the detail
        // screen's result back to the list.
        Intent opened = shadowOf(list).peekNextStartedActivity();
        SpecialEventsDetailSave save = (SpecialEventsDetailSave) Jobs.startNext(list);
        ((EditTextDate) save.findViewById(R.id.txtDate)).setDate(CommonUtils.today());
        ((Spinner) save.findViewById(R.id.spinnerBox)).setSelection(type);
        shadowOf(save).clickMenuItem(R.id.com_menu_save);
        // Robolectric does not pass a result from one activity to another by itself, so the saved
        // intent is handed to the list explicitly.
        shadowOf(list).receiveResult(opened, Activity.RESULT_OK, shadowOf(save).getResultIntent());
        Jobs.idle();
    }

    @Test
    public void specialWeekIsAddedListedAndExported() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Jobs.startMain();
        main.findViewById(50).performClick();
        SpecialEventsListActivity list = (SpecialEventsListActivity) Jobs.startNext(main);
        addSpecialWeek(list, 2);
        // The test relies on spinner position 2 showing entry 2 of the specialevents array.
        String assembly = list.getResources().getStringArray(R.array.specialevents)[2];
        assertTrue(FieldServiceJobsTest.listed(list.getWindow().getDecorView()).contains(assembly));
        shadowOf(list).clickMenuItem(R.id.com_menu_export);
        File file = FieldServiceJobsTest.newest(RuntimeEnvironment.getApplication().getExternalFilesDir(null), ".xlsx");
        assertTrue(FieldServiceJobsTest.xlsxText(file).contains(assembly));
        // the list shows an add, an edit and a delete at once
        String[] types = list.getResources().getStringArray(R.array.specialevents);
        ListView rows = list.findViewById(android.R.id.list);
        // At this point the list holds exactly one row, the week added above.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(assembly, weekType(rows));
        // Clicking row 0 opens the detail screen for that week. As with the add, the intent is
        // peeked so the edited result can be returned.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        Intent opened = shadowOf(list).peekNextStartedActivity();
        SpecialEventsDetailSave edit = (SpecialEventsDetailSave) Jobs.startNext(list);
        ((Spinner) edit.findViewById(R.id.spinnerBox)).setSelection(3);
        shadowOf(edit).clickMenuItem(R.id.com_menu_save);
        shadowOf(list).receiveResult(opened, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        Jobs.idle();
        assertEquals(types[3], weekType(rows));
        // Measuring and laying out the list creates its child views. Without this, getChildAt(0)
        // would be null and no context menu could open.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        rows.showContextMenuForChild(rows.getChildAt(0));
        Jobs.idle();
        // Picks the second context-menu item, then confirms with the positive button of the dialog
        // that follows. The list is expected to be empty afterwards.
        shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(1);
        Jobs.idle();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        assertEquals(0, rows.getAdapter().getCount());
    }

    /**
     * Builds a new view for row 0 with no convertView and reads its week-type text, so the text
     * always reflects the adapter's current data.
     */
    private static String weekType(ListView rows) {
        return ((android.widget.TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.txtWeekType)).getText().toString();
    }

    @Test
    public void anAssemblyWeekSkipsItsAttendants() {
        MainActivity main = Jobs.startMain();
        main.findViewById(50).performClick();
        addSpecialWeek(Jobs.startNext(main), 2);
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(3, false);
        main.onActivityResult(510, Activity.RESULT_OK, new Intent());
        Jobs.idle();
        // Clicks every attendants row whose texts contain "Assembly". The editor launch is then
        // read as the main screen's next started activity.
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof AttendantsFragment) {
                ListView rows = ((AttendantsFragment) f).getListView();
                for (int i = 0; i < rows.getAdapter().getCount(); i++)
                    if (FieldServiceJobsTest.texts(rows.getAdapter().getView(i, null, rows)).contains("Assembly"))
                        rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, rows.getAdapter().getItemId(i));
            }
        assertEquals(SpecialEventsDetailSave.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
