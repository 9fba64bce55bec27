package tabs;

import android.view.ContextMenu;
import android.widget.AdapterView;

/** Summary rows (month or period headers) have the _id 0. */
public class ListUtils {

    public static boolean isSummaryRow(long id) {
        return id == 0L;
    }

    public static boolean isSummaryItem(ContextMenu.ContextMenuInfo menuInfo) {
        return menuInfo instanceof AdapterView.AdapterContextMenuInfo
                && isSummaryRow(((AdapterView.AdapterContextMenuInfo) menuInfo).id);
    }
}
