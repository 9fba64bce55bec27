/*
 * Wraps an AndroidX PopupMenu: the constructor inflates the menu resource into a popup anchored to
 * a view with the given gravity. Callers may change items through getMenu, register a click
 * listener, then call show to display it.
 */
package app.resources;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

/** A popup menu inflated from a menu resource and anchored to a button. */
public class ActionMenu {
    private final PopupMenu popup;

    /**
     * Same signature as PopupMenu's listener; returning true tells the popup the click was
     * handled.
     */
    public interface MenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public ActionMenu(Context context, View anchor, int menuRes, int gravity) {
        popup = new PopupMenu(context, anchor, gravity);
        popup.inflate(menuRes);
    }

    public Menu getMenu() {
        return popup.getMenu();
    }

    public void setOnMenuItemClickListener(final MenuItemClickListener listener) {
        // Adapter that forwards each click and its return value; the listener is read only when a
        // click happens, so it must not be null then.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return listener.onMenuItemClick(item);
            }
        });
    }

    /**
     * Alias of setOnMenuItemClickListener.
     */
    public void setMenuItemClickListener(MenuItemClickListener listener) {
        setOnMenuItemClickListener(listener);
    }

    public void show() {
        popup.show();
    }
}
