/*
 * Drives the app with no device: builds and resumes MainActivity, pumps the main looper, accepts a
 * first-start dialog and then walks the view hierarchy to print it. One recursive pattern
 * underlies printing, page selection and clicking: each visits a view, treats pagers, lists and
 * TextViews specially and otherwise recurses into ViewGroup children. After a click the outcome is
 * read in turn from the next started intent, a showing dialog, the latest popup menu, and failing
 * those the main screen again.
 */
package start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.service.meetingschedule.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test): does the host's part under Robolectric. It creates MyApplication,
 * starts the launcher activity MainActivity, answers the profile dialog of a first start, and prints
 * what the screen shows. With -Dopen=TEXT it then opens the drawer row or bottom-bar item with that
 * text and prints the screen it opens; -Dopen="PAGE,TEXT" shows that page (tab) first.
 * Run it with: mvn -q -B test -Dtest=StartApp -Dopen=TEXT
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        answerDialog();
        print("MainActivity", activity);
        // With no -Dopen the property is empty and split gives [""], so steps[0] is empty; "A,B"
        // gives two steps, a page then the item to open.
        String[] steps = System.getProperty("open", "").split(",");
        if (steps[0].isEmpty())
            return;
        // Each step but the last may name a page (tab) to show first.
        for (int i = 0; i < steps.length - 1; i++)
            if (!selectPage(activity.getWindow().getDecorView(), steps[i].trim()))
                System.out.println("No page named \"" + steps[i] + "\"");
        idle();
        String open = steps[steps.length - 1].trim();
        // The search covers the whole window, drawer included, whether or not each view is
        // visible, and stops at the first match.
        if (!click(activity.getWindow().getDecorView(), open)) {
            System.out.println("No drawer row or bottom-bar item named \"" + open + "\"");
            print("MainActivity", activity);
            return;
        }
        idle();
        // Robolectric records the started Intent instead of launching it, so the target activity
        // is built here from that Intent to run its own lifecycle; an Intent without a component
        // is only printed.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity opened = Robolectric.buildActivity(type, next).setup().get();
                idle();
                print(type.getSimpleName(), opened);
            } catch (ClassNotFoundException e) {
                System.out.println("Opens " + next);
            }
        } else if (next != null) {
            System.out.println("Opens " + next);
        } else if (!printDialog() && !printPopup()) {
            print("MainActivity", activity);
        }
    }

    /** Lets the loaders, which run on background threads, finish and deliver. */
    private static void idle() {
        // Twenty rounds of idling with 50 ms pauses give background work about a second to post
        // results; each idle runs what has been posted to the main looper so far, and the final
        // idle runs what the last pause let in.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answerDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog is taken as the first-start question; it is printed and
        // accepted with its positive button, then the looper is pumped so the answer takes effect.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            printDialog();
            System.out.println("(answered OK)");
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    private static boolean printDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing())
            return false;
        System.out.println("== Dialog");
        printTree(dialog.getWindow().getDecorView(), "  ");
        return true;
    }

    private static boolean printPopup() {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup == null)
            return false;
        System.out.println("== Menu");
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (popup.getMenu().getItem(i).isVisible())
                System.out.println("  " + popup.getMenu().getItem(i).getTitle());
        return true;
    }

    private static void print(String name, Activity activity) {
        System.out.println("== " + name);
        // Uses the support action bar's title where an AppCompat activity has that bar, else the
        // activity's own title.
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("Title: " + title);
        printTree(activity.getWindow().getDecorView(), "  ");
    }

    /** Prints the texts of the visible views; a list prints one line per row, read through its adapter. */
    private static void printTree(View view, String indent) {
        // A DrawerLayout's children after the first are drawers; they print under "Drawer:" with
        // the visibility check waived for the drawer view itself only, since its children are
        // walked without the flag.
        if (view.getParent() instanceof DrawerLayout && ((DrawerLayout) view.getParent()).indexOfChild(view) > 0) {
            System.out.println(indent + "Drawer:");
            printTree(view, indent + "  ", true);
            return;
        }
        printTree(view, indent, false);
    }

    private static void printTree(View view, String indent, boolean drawer) {
        if (view.getVisibility() != View.VISIBLE && !drawer)
            return;
        // Prints the pager's tab titles with the current one bracketed, e.g. "Tabs: Day [Week]
        // Month", then goes on to its children.
        if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null) {
            PagerAdapter pages = ((ViewPager) view).getAdapter();
            StringBuilder tabs = new StringBuilder("Tabs:");
            for (int i = 0; i < pages.getCount(); i++)
                tabs.append(i == ((ViewPager) view).getCurrentItem() ? " [" : " ").append(pages.getPageTitle(i)).append(i == ((ViewPager) view).getCurrentItem() ? "]" : "");
            System.out.println(indent + tabs);
        }
        // A list is read through its adapter, building each row view anew, so rows not laid out on
        // screen print too, up to 40; its own children aren't visited.
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            Adapter adapter = list.getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            System.out.println(indent + "List " + idName(view) + " (" + count + " rows)");
            for (int i = 0; i < count && i < 40; i++) {
                String row = texts(adapter.getView(i, null, list));
                if (!row.isEmpty())
                    System.out.println(indent + "  | " + row);
            }
            return;
        }
        // A TextView is a leaf here; buttons, being TextViews, print their label.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
                System.out.println(indent + text);
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                if (!(view instanceof ViewPager) || isCurrentPage((ViewPager) view, group.getChildAt(i)))
                    printTree(group.getChildAt(i), indent);
        }
    }

    /** Only the page on screen: its view is the current fragment's. */
    private static boolean isCurrentPage(ViewPager pager, View child) {
        // For instance, with pages at lefts 0 and 1080 and the pager scrolled to 1080, only the
        // second page gives 0.
        return child.getLeft() - pager.getScrollX() == 0;
    }

    private static String texts(View view) {
        List<String> parts = new ArrayList<>();
        collect(view, parts);
        // Joins a row's texts, e.g. "Mon" and "10:00" become "Mon · 10:00".
        return String.join(" · ", parts);
    }

    /**
     * Unlike printTree there is no drawer exception and no adapter reading: a nested list
     * contributes only the children it currently holds.
     */
    private static void collect(View view, List<String> parts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
                parts.add(text.toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), parts);
        }
    }

    /**
     * Depth-first; the first pager with a page titled exactly as given wins and is switched
     * without animation, and later pagers are not searched.
     */
    private static boolean selectPage(View view, String title) {
        if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null) {
            PagerAdapter pages = ((ViewPager) view).getAdapter();
            for (int i = 0; i < pages.getCount(); i++)
                if (title.contentEquals(pages.getPageTitle(i))) {
                    ((ViewPager) view).setCurrentItem(i, false);
                    return true;
                }
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (selectPage(((ViewGroup) view).getChildAt(i), title))
                    return true;
        return false;
    }

    /** Clicks the list row or view whose text is the given one. */
    private static boolean click(View view, String text) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                // Rows match by prefix of their joined texts, so "Settings" also matches "Settings
                // · 3"; performItemClick runs the list's item click listener with the freshly
                // built row view.
                if (list.getAdapter().isEnabled(i) && texts(row).startsWith(text)) {
                    ((AdapterView<?>) list).performItemClick(row, i, adapter.getItemId(i));
                    return true;
                }
            }
            // No row matched: this list is done, but the caller goes on searching the list's
            // siblings.
            return false;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View target = view;
            // A label may not be clickable itself, so the climb goes up to the first clickable
            // ancestor; if there is none it stops at the topmost view and returns whatever its
            // performClick reports.
            while (target != null && !target.isClickable() && target.getParent() instanceof View)
                target = (View) target.getParent();
            return target != null && target.performClick();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                if (click(group.getChildAt(i), text))
                    return true;
        }
        return false;
    }

    private static String idName(View view) {
        try {
            // getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for an
            // id with no resource entry, such as one generated at runtime; the list label then
            // carries no name.
            return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
