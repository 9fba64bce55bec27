/*
 * Reads the checked item ids of a ListView via getCheckedItemIds. It returns them either as a
 * comma-separated string or as a count.
 */
package com.service.common;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.ListView;

@TargetApi(Build.VERSION_CODES.FROYO)
public class ListCheckedItems {

	protected static String getCheckedIdsString(ListView listView) {
		long[] itemIds = listView.getCheckedItemIds();
		String checkedIds = "";
		for (long id : itemIds) {
			checkedIds += "," + String.valueOf(id);
		}
		
		if (checkedIds.length() != 0) {
			// Removes the leading comma. Ids 4 and 7 build ",4,7" and return "4,7"; with nothing
			// checked the result is "".
			checkedIds = checkedIds.substring(1);
		}
		return checkedIds;
	}

	protected static int getCheckedCount(ListView listView) {
		long[] itemIds = listView.getCheckedItemIds();
		return itemIds.length;
	}
}
