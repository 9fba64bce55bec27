/*
 * Saves the tab index under a static key and reads it back in onCreate only when the fragment is
 * recreated.
 */
package app.resources;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Base class for tab index storing fragments
 */
public abstract class TabIndexFragment extends Fragment {
    private static  String tabKey = "keyTab";
    public int tabIndex;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(tabKey, tabIndex);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        if(savedState != null) {
            // getInt yields 0 if the key is absent.
            tabIndex = savedState.getInt(tabKey);
        }
    }

}
