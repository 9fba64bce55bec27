/*
 * Adapts a list of DrawerItem rows, each an item, header, app header or separator. Every row maps
 * to one of four view types: shown items, shown separators, shown headers, and hidden rows of any
 * kind, so a recycled view always fits its row. DrawerItem also carries its id and title to and
 * from SharedPreferences, a Bundle or Intent extras under matching keys, and can fall back to a
 * default item.
 */
package app.database;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.service.meetingschedule.R;

import java.util.List;

/**
 * Rows of the navigation drawer and of the option dialogs. Rows whose item is unchecked stay in
 * the list (positions and ids do not move) but are drawn with no height.
 */
public class DrawerAdapter extends BaseAdapter {

	public enum DrawerItemType { AppHeader, Header, Separator, Item }

	public static class DrawerItem implements Cloneable {
		private static final String KEY_ID = "DrawerItemId", KEY_TITLE = "DrawerItemTitle", DEFAULT_KEY = "DrawerItem";
		private int id, iconRes;
		private String title, subtitle, tag;
		private Drawable icon;
		private Object data;
		private DrawerItemType type = DrawerItemType.Item;
		private boolean checked = true;
		/**
		 * Set only by the SharedPreferences constructors; setAllowedIds falls back to it.
		 */
		private DrawerItem defaultItem;

		public DrawerItem() {
			type = DrawerItemType.Separator;
		}

		public DrawerItem(String header) {
			this(header, false);
		}

		public DrawerItem(String header, boolean appHeader) {
			title = header;
			type = appHeader ? DrawerItemType.AppHeader : DrawerItemType.Header;
		}

		public DrawerItem(int id, String title) {
			this.id = id;
			this.title = title;
		}

		public DrawerItem(int id, String title, int iconRes) {
			this(id, title, null, iconRes);
		}

		public DrawerItem(int id, String title, String subtitle, int iconRes) {
			this(id, title);
			this.subtitle = subtitle;
			this.iconRes = iconRes;
		}

		public DrawerItem(int id, String title, Drawable icon) {
			this(id, title);
			this.icon = icon;
		}

		public DrawerItem(Bundle bundle) {
			// A bundle without these keys gives id 0 and a null title.
			this(bundle.getInt(KEY_ID), bundle.getString(KEY_TITLE));
		}

		public DrawerItem(SharedPreferences prefs, DrawerItem defaultItem) {
			this(prefs, DEFAULT_KEY, defaultItem);
		}

		/** Reads the item saved under key, or takes the default's id and title. */
		public DrawerItem(SharedPreferences prefs, String key, DrawerItem defaultItem) {
			// Reads "<key>Id" and "<key>Title", as saveTo writes them. defaultItem must not be
			// null, since its id and title are read here.
			this(prefs.getInt(key + "Id", defaultItem.id), prefs.getString(key + "Title", defaultItem.title));
			this.defaultItem = defaultItem;
		}

		/** A stored id that is not among ids falls back to the default item. */
		public void setAllowedIds(int... ids) {
			// Example with stored id 5 and allowed ids 1, 2, 3: with a default of id 2, the item
			// takes id 2 and the default's title. With no default it takes id 1 and keeps its own
			// title. With no default and no ids, ids[0] throws.
			for (int allowed : ids)
				if (allowed == id)
					return;
			id = defaultItem != null ? defaultItem.id : ids[0];
			if (defaultItem != null)
				title = defaultItem.title;
		}

		public void saveTo(SharedPreferences prefs, String key) {
			prefs.edit().putInt(key + "Id", id).putString(key + "Title", title).apply();
		}

		public void saveDefault(SharedPreferences prefs) {
			saveTo(prefs, DEFAULT_KEY);
		}

		public void writeTo(Bundle bundle) {
			bundle.putInt(KEY_ID, id);
			bundle.putString(KEY_TITLE, title);
		}

		public void saveToBundle(Bundle bundle) {
			writeTo(bundle);
		}

		public void putExtras(Intent intent) {
			// Uses the same keys as writeTo, so the Bundle constructor can read these extras back.
			intent.putExtra(KEY_ID, id).putExtra(KEY_TITLE, title);
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		/** The option code of a dialog row: its id. */
		public int getType() {
			// This returns the id, not the row kind; getItemType gives the kind.
			return id;
		}

		public int getAction() {
			return id;
		}

		public DrawerItemType getItemType() {
			return type;
		}

		public String getTitle() {
			return title;
		}

		public String getLabel() {
			return title;
		}

		public String getValue() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getSubtitle() {
			return subtitle;
		}

		public String getTag() {
			return tag;
		}

		public void setTag(String tag) {
			this.tag = tag;
		}

		public Object getData() {
			return data;
		}

		public void setData(Object data) {
			this.data = data;
		}

		public void setIcon(android.graphics.Bitmap photo) {
			icon = photo != null ? new android.graphics.drawable.BitmapDrawable(null, photo) : null;
		}

		/** Shows (true) or hides the row. */
		public void setChecked(boolean checked) {
			// Only the field changes, so the adapter must be notified for the list to redraw.
			this.checked = checked;
		}

		@Override
		public DrawerItem clone() {
			try {
				// The copy is shallow: icon, data and defaultItem are shared with the original.
				// The catch cannot run, since the class is Cloneable.
				return (DrawerItem) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}

		@Override
		public String toString() {
			return title;
		}
	}

	private final Context context;
	private final List<DrawerItem> items;

	public DrawerAdapter(Context context, List<DrawerItem> items) {
		this.context = context;
		// The list is kept, not copied, and getItemList returns this same list.
		this.items = items;
	}

	public List<DrawerItem> getItemList() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public DrawerItem getItem(int position) {
		return items.get(position);
	}

	public DrawerItem getRawItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).id;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		DrawerItem item = items.get(position);
		// A shown Item gives 0, a shown Separator 1, and a shown Header or AppHeader 2. Any hidden
		// row gives 3.
		return item.checked ? item.type == DrawerItemType.Item ? 0 : item.type == DrawerItemType.Separator ? 1 : 2 : 3;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Headers, separators and hidden rows cannot be clicked.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		DrawerItem item = items.get(position);
		return item.checked && item.type == DrawerItemType.Item;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		DrawerItem item = items.get(position);
		int viewType = getItemViewType(position);
		// ListView hands back only a view from a row of the same view type, so a view is built by
		// type only when it is new.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			if (viewType == 0)
				view = inflater.inflate(android.R.layout.simple_list_item_activated_2, parent, false);
			else if (viewType == 2)
				view = inflater.inflate(R.layout.com_row_header, parent, false);
			else {
				view = new View(context);
				float density = context.getResources().getDisplayMetrics().density;
				// Example: density 2.75 gives a 2-pixel separator, and density 0.75 gives 1 pixel.
				// A hidden row gets height 0 and no background.
				view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewType == 1 ? Math.max(1, (int) density) : 0));
				if (viewType == 1)
					view.setBackgroundColor(Color.LTGRAY);
			}
		}
		if (viewType == 0) {
			TextView text1 = view.findViewById(android.R.id.text1), text2 = view.findViewById(android.R.id.text2);
			text1.setText(item.title);
			// A drawable set on the item wins over iconRes; with neither, the row has no icon.
			Drawable icon = item.icon != null ? item.icon : item.iconRes != 0 ? context.getResources().getDrawable(item.iconRes) : null;
			text1.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
			// 16 dp between icon and text, which is 32 pixels at density 2.
			text1.setCompoundDrawablePadding(icon != null ? (int) (16 * context.getResources().getDisplayMetrics().density) : 0);
			text2.setText(item.subtitle);
			// Without a subtitle the second line is removed, so the row shows one line.
			text2.setVisibility(item.subtitle == null ? View.GONE : View.VISIBLE);
		} else if (viewType == 2)
			((TextView) view).setText(item.title);
		return view;
	}
}
