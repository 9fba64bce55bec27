package app.resources;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Tab fragment that keeps its tab index and lets subclasses
 * save and restore their own state
 */
public abstract class StatefulTabFragment extends Fragment {
    private static  String tabKey = "keyTab";

    public int tabIndex;
    protected Activity activity;
    protected Context context;
    private boolean ready = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    // stores the subclass state
    public abstract void onSaveState(Bundle outState);

    /**
     * The tab index is written before the subclass state, so a subclass writing "keyTab" replaces
     * it.
     */
    public void saveState(Bundle outState) {
        outState.putInt(tabKey, tabIndex);
        onSaveState(outState);
    }

    // restores the subclass state
    public abstract void onRestoreState(Bundle savedState);

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        context = activity = getActivity();
        // onRestoreState runs only with saved state, never on first creation. The tab index is
        // kept if its key is absent.
        if(savedState != null) {
            if( savedState.containsKey(tabKey) )
                tabIndex = savedState.getInt(tabKey);
            onRestoreState(savedState);
        }
    }
}
