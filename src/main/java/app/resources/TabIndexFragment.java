package app.resources;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Base class for tab index storing fragments
 */
public abstract class TabIndexFragment extends Fragment {
    /**
     * tabIndex is read back only when saved state exists; otherwise it keeps its current value.
     */
    private static  String tabKey = "keyTab";
    public int tabIndex;

    @Override
    public void J0(Bundle outState) {
        super.J0(outState);
        outState.putInt(tabKey, tabIndex);
    }

    @Override
    public void n0(Bundle savedState) {
        super.n0(savedState);
        if(savedState != null) {
            tabIndex = savedState.getInt(tabKey);
        }
    }

}
