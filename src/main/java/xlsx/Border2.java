/*
 * Collects the column list and the export flags in one object. Callers add columns in sheet order
 * and set the public flags, and the export reads them back afterwards. The overloads that take a
 * resource id resolve the label through the stored context at add time, and every add method
 * returns the Column it created.
 */
package xlsx;

import android.content.Context;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.List;

/** The column layout of a cursor export: which cursor columns go into the sheet, with header label and width. */
public class Border2 {
    public static class Column {
        public final String key;
        public final String label;
        public final float width;

        public Column(String key, String label, float width) {
            this.key = key;
            this.label = label;
            this.width = width;
        }
    }

    protected final Context context;
    /**
     * List order is sheet column order, and nothing here rejects a key that was added before.
     */
    public final List<Column> columns = new ArrayList<>();
    public String title;
    public boolean showHeader;
    public boolean forImport;
    public boolean rawValues;
    public boolean wideLayout;

    public Border2(Context context, Cursor cursor) {
        this.context = context;
    }

    public Column addColumn(String key, String label, float width) {
        Column column = new Column(key, label, width);
        columns.add(column);
        return column;
    }

    public Column addColumn(String key, int labelRes, float width) {
        // The label is looked up once, at this moment, so a later locale change does not alter
        // columns already added.
        return addColumn(key, context.getString(labelRes), width);
    }

    public Column add(String key, int labelRes, float width) { return addColumn(key, labelRes, width); }
    public Column addColumnRes(String key, int labelRes, float width) { return addColumn(key, labelRes, width); }
    public Column addLocalizedColumn(String key, int labelRes, float width) { return addColumn(key, labelRes, width); }
    public Column addTitledColumn(String key, String label, float width) { return addColumn(key, label, width); }
}
