package menu;

import android.view.MenuItem;
import android.view.View;

import androidx.core.view.MenuItemCompat;

/** Static menu-item helpers. */
public class MenuIconHelper {

    public static void setShowAsAction(MenuItem item, int actionEnum) {
        MenuItemCompat.setShowAsAction(item, actionEnum);
    }

    public static View getActionView(MenuItem item) {
        return MenuItemCompat.getActionView(item);
    }

    /** Opens the item's action view, such as the search field. */
    public static void expandActionView(MenuItem item) {
        item.expandActionView();
    }

    public static void showIcon(MenuItem item) {
        expandActionView(item);
    }

    public static void tint(MenuItem item) {
        expandActionView(item);
    }
}
