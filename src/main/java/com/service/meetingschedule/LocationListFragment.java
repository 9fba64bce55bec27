/*
 * Shows a list of locations from a cursor loader and exports them on background threads, either as
 * a KML file or as a spreadsheet. The adapter is built from the fragment's sort key, sort mode and
 * grouping flag. updateArguments, applyState and restoreState set that state, rebindAdapter and
 * onResume turn it into a new adapter, and restartLoader reloads the rows through
 * LocationCursorLoader. The grouping flag is passed through LocationListActivity.identityFlag. It
 * chooses between a header adapter fed by a wrapped RowCursor and a flat adapter. Each export task
 * opens its own MeetingScheduleQueries and closes it in finally.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import app.database.AssignmentCursorAdapter;
import app.database.CursorListAdapter;
import app.database.CursorListAdapter2;
import app.resources.BaseListFragment;
import com.service.common.AppHelper;
import app.export.ExportHelper;
import app.export.ExportHelper.ExportCallback;
import geo.LatLng;
import geo.LatLngBounds;
import kml.KmlBuilder;
import util.ErrorReporter;
import util.StringUtils;
import xlsx.Border2;
import xlsx.CellRenderer;
import xlsx.Workbook;

public class LocationListFragment extends BaseListFragment
{
	/**
	 * Bundle key for the sort mode, shared by saveState, restoreState and the loader's
	 * constructor.
	 */
	private static String sortKeyName = "IdMenuSort";

	private int sortMode;
	private boolean groupBy;
	private CursorListAdapter adapter;

	/**
	 * Returning false lets the adapter bind the column value as usual. This method only hides
	 * views whose column text is null or empty, and shows them again when a recycled row has text.
	 */
	private static boolean hideIfEmpty(final Context context, final View view, final Cursor cursor, int columnIndex)
	{
		final String s = cursor.getString(columnIndex);
		view.setVisibility(StringUtils.isNullOrEmpty(s) ? View.GONE : View.VISIBLE);
		return false;
	}

	/**
	 * Built from the fragment's current sort key, sort mode and grouping flag, with no cursor yet.
	 */
	private CursorListAdapter createAdapter()
	{
		return buildAdapter(context, this, sortKey, sortMode, groupBy, null);
	}

	public static CursorListAdapter createDefaultAdapter(Context context)
	{
		return createAdapterWithCursor(context, null);
	}

	/**
	 * Sorts by the fixed key "Name" with sort mode 6 and no grouping. The given cursor may be
	 * null.
	 */
	public static CursorListAdapter createAdapterWithCursor(final Context context, final Cursor cursor)
	{
		return buildAdapter(context, null, "Name", 6, false, cursor);
	}

	/**
	 * from and to are parallel lists: the column at index i is bound to the view id at index i, so
	 * both must end with five entries. GroupDesc is added before the branch, and each branch adds
	 * exactly one matching view. With the flag set, GroupDesc fills the clickable header of
	 * AssignmentCursorAdapter. Otherwise it fills txtGroupDesc inside each row of
	 * CursorListAdapter2, which also receives sortKey.
	 */
	private static CursorListAdapter buildAdapter(final Context context, final BaseListFragment listFragment, String sortKey, int sortMode, boolean groupBy, Cursor cursor)
	{
		List<String> from = new ArrayList<>();
		List<Integer> to = new ArrayList<>();

		from.add("Name"); to.add(R.id.txtName);
		from.add("Street"); to.add(R.id.text1);
		from.add("City"); to.add(R.id.text2);
		from.add("Notes"); to.add(R.id.txtNotes);
		boolean identityFlag = LocationListActivity.identityFlag(groupBy);

		CursorListAdapter adapter;
		from.add("GroupDesc");
		if (identityFlag)
		{
			to.add(R.id.txtHeader);
			adapter = new AssignmentCursorAdapter(context, R.layout.locations_row_list, R.layout.com_row_header_clickable, cursor, from, to);
		}
		else
		{
			to.add(R.id.txtGroupDesc);
			adapter = new CursorListAdapter2(context, R.layout.locations_row_list, cursor, from, to, 0, sortKey);
		}

		// The binder runs for every mapped column, so an empty Name, Street, City, Notes or
		// GroupDesc view is hidden.
		adapter.setViewBinder(
				new SimpleCursorAdapter.ViewBinder()
				{

					@Override
					public boolean setViewValue(View view, Cursor cursor, int columnIndex)
					{
						return hideIfEmpty(context, view, cursor, columnIndex);
					}
				}
		);
		return adapter;
	}

	/**
	 * Exports the locations matching {@code idFilter} as KML through the given callback.
	 */
	private Runnable createLocationLoadTask(final ExportCallback callback, final Activity activity, final String idFilter, long targetId)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				// Each run opens its own query helper. finally closes it after the builder and the
				// cursor.
				MeetingScheduleQueries queries = new MeetingScheduleQueries(activity, true);
				KmlBuilder builder = null;
				Cursor cursor = null;
				try
				{
					queries.useFixedRequestCode();
					AppHelper.GroupFilter flags = new AppHelper.GroupFilter(targetId);
					cursor = queries.getLocations(idFilter, flags);

					// A null or empty result shows a message and exports nothing.
					if (cursor == null || !cursor.moveToFirst())
					{
						ErrorReporter.showMessage(activity, 2131755086);
					}
					else
					{
						// Column indexes are looked up once, before the loop.
						int nameIndex = cursor.getColumnIndex("Name");
						int streetIndex = cursor.getColumnIndex("Street");
						int cityIndex = cursor.getColumnIndex("City");
						int northEastLatIndex = cursor.getColumnIndex("dbl_NE_Latitude");
						int northEastLngIndex = cursor.getColumnIndex("dbl_NE_Longitude");
						int southWestLatIndex = cursor.getColumnIndex("dbl_SW_Latitude");
						int southWestLngIndex = cursor.getColumnIndex("dbl_SW_Longitude");

						builder = new KmlBuilder();
						// If the builder does not start, no row is read, but finally still closes
						// the builder.
						if (builder.start(callback, activity))
						{
							// A do-while is used because moveToFirst has already placed the cursor
							// on the first row. The loop ends when moveToNext finds no further
							// row, and each row becomes one placemark built from its south-west
							// and north-east corners.
							do
							{
								LatLng southCorner = new LatLng(cursor.getDouble(southWestLatIndex), cursor.getDouble(southWestLngIndex));

								LatLng northEastCorner = new LatLng(cursor.getDouble(northEastLatIndex), cursor.getDouble(northEastLngIndex));
								String name = cursor.getString(nameIndex);
								String street = cursor.getString(streetIndex);
								String city = cursor.getString(cityIndex);
								builder.add(name, street, city, southCorner, northEastCorner);

								if (!cursor.moveToNext())
									break;
							}
							while (true);

							// Only a builder holding at least one placemark is passed to
							// exportKml. The sort key comes from the same GroupFilter that was
							// used for the query.
							if (builder.hasPlacemarks())
							{
								String name = activity.getString(2131755696);
								String description = activity.getString(2131755394);
								int iconId = R.drawable.ic_person_pin_circle_white_24px;
								ExportHelper.exportKml(callback, builder.getFile(), activity, name, description, MeetingNavigator.computeSortKeyFromField(flags), iconId, null, MeetingNavigator.getMeetingsTitle(activity));
							}
						}
					}
				} catch (Exception ex)
				{
					ErrorReporter.reportException(ex, activity);
				} finally
				{
					// builder is still null if an exception occurs before it is created, so each
					// close is guarded.
					if (builder != null)
						builder.close();
					if (cursor != null)
					{
						cursor.close();
					}
					queries.close();
				}
			}
		};
	}

	private Runnable createSearchTask(final ExportCallback callback, final Activity activity, final String searchText, final String filterIds, String ids, long targetId, int sortMode, boolean groupBy)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				MeetingScheduleQueries queries = new MeetingScheduleQueries(activity, true);
				try
				{
					queries.useFixedRequestCode();
					// A non-empty filterIds selects rows by id. Otherwise records under targetId
					// are searched with empty text, so searchText only becomes the sheet
					// description.
					Cursor cursor = (!StringUtils.isNullOrEmpty(filterIds)) ?
							queries.getLocationsByIds(ids, filterIds, LocationListFragment.this.sortMode, true)
							: queries.searchRecords(ids, "", targetId, LocationListFragment.this.sortMode, groupBy, true);

					// styleCell and afterCell add nothing. writeCell acts only on the
					// dbl_NE_Longitude column.
					CellRenderer eventListener = new CellRenderer()
					{
						@Override
						public void styleCell(Workbook.Worksheet sheet, Cursor data, int columnIndex, Workbook.Worksheet.Cell cell, Workbook.Worksheet.Row row)
						{

						}

						@Override
						public void afterCell(Workbook.Worksheet sheet, Cursor data, int columnIndex, int row, Workbook.Worksheet.Row rowElement)
						{

						}

						@Override
						public boolean writeCell(Workbook.Worksheet sheet, Cursor data, int columnIndex, int sheetRowIndex, Workbook.Worksheet.Row row)
						{
							// writeCell returns true for this column, even when the value is null
							// and nothing is written, and false for every other column.
							if (columnIndex == data.getColumnIndex("dbl_NE_Longitude"))
							{
								if (!data.isNull(columnIndex))
								{
									// The corners are read with getFloat, so the link carries
									// float precision.
									LatLng southWest = new LatLng(
											data.getFloat(data.getColumnIndexOrThrow("dbl_SW_Latitude")),
											data.getFloat(data.getColumnIndexOrThrow("dbl_SW_Longitude"))
									);

									LatLng northEast = new LatLng(
											data.getFloat(data.getColumnIndexOrThrow("dbl_NE_Latitude")),
											data.getFloat(columnIndex)
									);

									LatLngBounds bounds = new LatLngBounds(southWest, northEast);
									double latitude = bounds.getCenter().latitude;
									double longitude = bounds.getCenter().longitude;
									// For a centre at latitude 38.5 and longitude -9.25, the link
									// ends in "@38.5,-9.25,19z".
									row.setHyperlink(sheetRowIndex, LocationListFragment.this.context.getString(2131755347), "https://www.google.pt/maps/@" + latitude + "," + longitude + ",19z");
								}
								return true;
							}
							return false;
						}
					};
					Border2 border = new Border2(activity, cursor);
					// The group column is added only when targetId is -2 or filterIds is non-null,
					// and only when identityFlag is false.
					if ((targetId == -2L || filterIds != null) && !LocationListActivity.identityFlag(groupBy))
						border.addColumn("GroupDesc", 2131755695, 3.0F);

					border.addColumn("Name", 2131755280, 4.5F);
					border.addColumn("Street", 2131755343, 5.0F);
					border.addColumn("City", 2131755173, 3.0F);
					// The cells of this column are produced by writeCell above.
					border.addColumn("dbl_NE_Longitude", 2131755394, 3.0F);
					border.addColumn("Notes", 2131755293, 4.0F);

					String title = activity.getString(2131755696);
					String desc = searchText;

					ExportHelper.exportSheet(callback, cursor, border, null, eventListener, activity, title, desc, MeetingNavigator.computeSortKeySixThousand(targetId), R.drawable.ic_home_city_outline_white, null, MeetingNavigator.getMeetingsTitle(activity));
				} catch (Error ex)
				{
					ErrorReporter.reportError(ex, activity);
				} catch (Exception ex)
				{
					ErrorReporter.reportException(ex, activity);
				} finally
				{
					queries.close();
				}
			}
		};
	}

	public void setFilterText(String newFilterText)
	{
		// searchText must already be non-null. The loader restarts only when the text actually
		// changes.
		if (!searchText.equals(newFilterText))
		{
			searchText = newFilterText;
			restartLoader();
		}
	}

	public void filterAsync(final ExportCallback callback, CharSequence query, String filterIds)
	{
		// query must be a String at run time, or the cast throws. The fragment's own filterIds is
		// passed as ids and the argument as filterIds. Each call starts a new thread.
		new Thread(createSearchTask(callback, getActivity(), (String) query, filterIds, this.filterIds, targetId, sortMode, groupBy)).start();
	}

	public void loadLocationAsync(final ExportCallback callback, String filterIds)
	{
		new Thread(createLocationLoadTask(callback, getActivity(), filterIds, targetId)).start();
	}

	public void restartLoader()
	{
		startLoader(false, getLoaderId());
	}

	public void updateArguments(String filterSelection, int sortModeKey, String sortKeyEx, long targetId, boolean groupBy)
	{
		// The adapter is rebuilt when the grouping changes or the filter differs, and sortKey is
		// taken only when the filter differs. For example, with the same filter and grouping and
		// sortModeKey going from 1 to 2, there is no rebind, only restartLoader. this.filterIds
		// must be non-null.
		boolean refresh = this.groupBy != groupBy;
		this.targetId = targetId;
		this.sortMode = sortModeKey;
		this.groupBy = groupBy;
		if (!this.filterIds.equals(filterSelection))
		{
			this.filterIds = filterSelection;
			this.sortKey = sortKeyEx;
			refresh = true;
		}
		if (refresh)
		{
			rebindAdapter();
		}
		restartLoader();
	}

	/**
	 * A new adapter is created rather than rebinding the old one, because buildAdapter picks the
	 * adapter class and layout from groupBy.
	 */
	public void rebindAdapter()
	{
		CursorListAdapter adapter = createAdapter();
		this.adapter = adapter;
		this.setListAdapter(adapter);
	}

	/**
	 * Only assigns fields. Nothing is rebound or reloaded until onResume or a later call does it.
	 */
	public void applyState(String filterIds, int sortMode, String sortKey, boolean groupBy, long targetId, boolean restored)
	{
		this.filterIds = filterIds;
		this.sortMode = sortMode;
		this.sortKey = sortKey;
		this.targetId = targetId;
		this.groupBy = groupBy;
		this.restored = restored;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
	{
		// The bundle must be non-null and carry the filter, search text, target id, sort mode and
		// GroupBy keys. A null bundle throws in the loader's constructor.
		return new LocationCursorLoader(this.context, bundle);
	}

	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		initialized = true;
	}

	@Override
	public void restoreState(Bundle savedState)
	{
		// These keys must match those written in saveState.
		this.sortMode = savedState.getInt(sortKeyName);
		this.groupBy = savedState.getBoolean("GroupBy");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A fresh adapter on each resume picks up any state set by applyState or restoreState.
		adapter = createAdapter();
		this.setListAdapter(adapter);
		this.setLoaderId(getLoaderId());
	}

	@Override
	public void saveState(Bundle outState)
	{
		outState.putInt(sortKeyName, this.sortMode);
		outState.putBoolean("GroupBy", this.groupBy);
	}

	public static final class LocationCursorLoader extends CursorLoader
	{
		private final Context context;
		private final String filterIds;
		private final String searchText;
		private final long targetId;
		private final int sortModeValue;
		private boolean groupByValue;

		public LocationCursorLoader(final Context context, final Bundle args)
		{
			super(context);
			this.context = context;

			// Arguments are copied when the loader is built, so later fragment changes take effect
			// only after a restart.
			this.filterIds = args.getString(KEY_FILTER_IDS);
			this.searchText = args.getString(KEY_SEARCH_TEXT);
			this.targetId = args.getLong(KEY_TARGET_ID);
			this.sortModeValue = args.getInt(sortKeyName);
			this.groupByValue = args.getBoolean("GroupBy");
		}

		@Override
		public Cursor loadInBackground()
		{
			MeetingScheduleQueries queries = new MeetingScheduleQueries(context, true);
			Cursor cursor = null;
			try
			{
				queries.useFixedRequestCode();
				// The last argument here is false, while the spreadsheet export passes true.
				cursor = queries.searchRecords(filterIds, searchText, targetId, sortModeValue, groupByValue, false);
				if (cursor == null)
					return null;
				else if (LocationListActivity.identityFlag(groupByValue))
				{
					// With the flag set, the cursor is wrapped in RowCursor for the header
					// adapter.
					return new RowCursor(cursor);
				}
				else
				{
					// fills the cursor window while still on the background thread
					cursor.getCount();
				}
			} finally
			{
				// The query helper is closed here even when a cursor is returned.
				queries.close();
			}
			return cursor;
		}
	}
}
