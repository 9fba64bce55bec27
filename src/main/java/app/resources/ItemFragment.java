/*
 * Base fragment for a single item. onCreate takes the item id from saved state, or else from the
 * fragment arguments, and onSaveInstanceState writes the id back with the tab index. setItemId
 * updates the id and calls the subclass hook.
 */
package app.resources;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * For hosting a single item identified by its id
 */
public abstract class ItemFragment extends Fragment {
    /**
     * Static, so setTabKey changes the key for every instance.
     */
    private static  String tabKey = "keyTab";
    /**
     * item id
     */
    public long itemId;
    protected Bundle args;
    protected Context context;
    public int tabIndex;

    protected boolean hasNoItem() {
        // -1 is what onCreate assigns when neither bundle carries an id.
        return this.itemId == -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("_id", itemId);
        outState.putInt(tabKey, tabIndex);
    }

    protected abstract void onItemIdChanged();

    /**
     * Notifies the subclass; restoring in onCreate assigns itemId directly without notifying.
     */
    public void setItemId(long id) {
        itemId = id;
        onItemIdChanged();
    }

    public void readItemId(Bundle state) {
        setItemId(state.getLong("_id"));
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        context = getActivity();
        if(savedState != null) {
            args = savedState;
            // The tab index comes only from saved state; arguments never set it.
            tabIndex = savedState.getInt(tabKey);
        } else
            args = getArguments();
        itemId = args != null ? args.getLong("_id",-1) : -1;
    }

    public static void setTabKey(String key) {
        tabKey = key;
    }
}
