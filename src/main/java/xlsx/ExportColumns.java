package xlsx;

import android.content.Context;
import android.database.Cursor;

/** The column layout MeetingScheduleListFragment builds; the same layout as Border2. */
public class ExportColumns extends Border2 {
    public ExportColumns(Context context, Cursor cursor) {
        super(context, cursor);
    }
}
