package com.service.common.preferences;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

/** A preference row that shows a popup menu of choices anchored to itself. */
public class SimpleMenuPreference extends Preference {
    private MenuBuilder menu;
    private View anchor;
    private PopupMenu.OnMenuItemClickListener listener;

    public SimpleMenuPreference(Context context) {
        super(context);
    }

    public SimpleMenuPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        anchor = view;
    }

    /** A new, empty menu for the next showSimpleMenu. */
    public Menu getSimpleMenu() {
        menu = new MenuBuilder(getContext());
        return menu;
    }

    public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    public void showSimpleMenu() {
        if (menu == null)
            getSimpleMenu();
        menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem item) {
                return listener != null && listener.onMenuItemClick(item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder menuBuilder) {
            }
        });
        // A row never bound (not yet on screen) has no view; the menu then opens over the window.
        new MenuPopupHelper(getContext(), menu, anchor != null ? anchor : ((Activity) getContext()).getWindow().getDecorView()).show();
    }
}
