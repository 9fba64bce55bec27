/*
 * Edits or creates one attendants entry: a date, notes, and six groups of auto-complete name
 * fields, one per attendant type 1 to 6 (reception, hall, sound/video, videoconference,
 * microphones, stage). onCreate builds each group with as many fields as the attendants
 * preferences ask for, then fills them from the stored rows when editing. Each field's id encodes
 * its type and slot. The negated id is the request code for the person picker, and
 * onActivityResult decodes it to put the picked people back. Saving writes the day row first and
 * then rewrites the groups whose fields changed. Back and cancel ask before discarding changes to
 * the date, the notes or any field.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import app.database.CursorListAdapter;
import app.database.ListCache;
import com.service.common.AppHelper;
import com.service.common.CommonUtils.DateValue;
import com.service.common.HtmlBuilder;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.meetingschedule.preferences.LocalCongregationAttendantsPreference;
import app.export.ExportHelper.ExportCallback;
import util.ErrorReporter;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Edit or insert a meeting attendants entry.
 */
public class AttendantAssignmentDetailSave extends androidx.appcompat.app.AppCompatActivity {

	/**
	 * Item id of the setup entry added in onCreateOptionsMenu; onOptionsItemSelected matches it to
	 * open the attendants settings screen.
	 */
	private static final int MEN_SETUP = Menu.FIRST;


	/**
	 * Passed to every brothers adapter created in populateLayout and closed in onDestroy.
	 */
	private ListCache helper;

	private TextView specialWeeksText;
	private EditTextDate dateInput;
	private EditText notesInput;
	private LinearLayout receptionLayout;
	private LinearLayout hallLayout;
	private LinearLayout soundVideoLayout;
	private LinearLayout videoconferenceLayout;
	private LinearLayout microphonesLayout;
	private LinearLayout stageLayout;

	private MeetingScheduleQueries database;
	/**
	 * Each list holds the fields of one group in slot order, so index i is slot i + 1. Fields are
	 * only ever added, never removed; fields not needed are set GONE instead.
	 */
	private List<EditTextAutoComplete> receptionViews;
	private List<EditTextAutoComplete> hallViews;
	private List<EditTextAutoComplete> soundVideoViews;
	private List<EditTextAutoComplete> videoconferenceViews;
	private List<EditTextAutoComplete> microphonesViews;
	private List<EditTextAutoComplete> stageViews;
	/**
	 * True when no _ID extra was supplied; it stays true after the first insert in
	 * saveAssignments.
	 */
	private boolean isNew = false;
	/**
	 * -1 until an _ID extra is read. For a new entry, saveAssignments replaces it with the id
	 * returned by insertAttendant.
	 */
	private long rowId = -1;
	/**
	 * Set by updateSpecialWeeks; 0 means the date is not a blocked special week.
	 */
	private int weekType = 0;
	/**
	 * Launch extras, replaced by an empty Bundle when absent so it is never null. hasChanges
	 * compares the date and notes against it.
	 */
	private Bundle extras;

	/**
	 * Per-type settings built by configFor. option goes to the name search and picker bundles,
	 * table to the name lookup and person detail, and frequencyKey into the picker bundle.
	 */
	private static class AttendantConfig {
		int attendantType;
		String frequencyKey;
		String table;
		int option;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 0) {
			refreshLayouts();
		}
		if(resultCode == Activity.RESULT_OK) {
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					if (requestCode >= 100) {
						applyListIds(requestCode, extras);
					}
				}
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        AppHelper.setTitleWithLocale(this, R.string.attendant);
		setContentView(R.layout.attendant_assignment_activity_save);

		extras = getIntent().getExtras();
		if (extras == null) {
			extras = new Bundle();
		}
		dateInput = findViewById(R.id.txtDate);
		specialWeeksText = findViewById(R.id.txtSpecialWeeks);
		notesInput = (EditText) findViewById(R.id.TxtNotes);
		dateInput.setOnChangedListener(this::onDateChanged);
		helper = new ListCache(this);
		initViews();

        if (extras.containsKey(BaseColumns._ID)) {
            rowId = extras.getLong(BaseColumns._ID);
		}
		isNew = rowId == -1;
		if(savedInstanceState == null) {
            restoreDate(extras);
			if (!isNew) {
				notesInput.setText(extras.getString("Notes"));

				AppHelper.setKeyboardPanHidden(this);
				loadAssignments();
			}
		}
		if (isNew) {
			getSupportActionBar().setTitle(R.string.add_new);
		} else {
			// The edit title is formatted with an empty argument, so no item name is inserted.
			getSupportActionBar().setTitle(getResources().getString(R.string.edit_this_item, ""));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.com_save_cancel_delete, menu);
		menu.findItem(R.id.com_menu_share).setVisible(true);
		menu.findItem(R.id.com_menu_send).setVisible(true);

		MenuItem deleteItem = menu.findItem(R.id.com_menu_delete);
		if (isNew) {
			deleteItem.setVisible(false);
		} else {
			deleteItem.setTitle(getString(R.string.delete_this_item, getString(R.string.attendant)));
		}

        // Order 200 places setup after the inflated items, and show-as-action 0 keeps it in the
        // overflow menu.
        MenuItem item = menu.add(0, MEN_SETUP, 200, R.string.setup);
        MenuItemCompat.setShowAsAction(item, 0);
		return true;
	}

	@Override
	public void onDestroy() {
		// Closes the search database opened lazily by getDatabase before the list cache is closed.
		releaseDatabase();
		helper.close();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return confirmDiscard();
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items the base class handles, such as the home button, never reach the switch below.
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
		case MEN_SETUP:
			AppHelper.openSettingsScreen(this, "PREFS_LOCALCONGREGATION_ATTENDANTS");
			return true;
		case R.id.com_menu_save:
			// On success the row id goes back to the caller. On failure the screen stays open;
			// saveAssignments has already shown the not-saved message.
			if (saveAssignments()) {
				Intent intent = new Intent();
                intent.putExtra(BaseColumns._ID, rowId);
				setResult(RESULT_OK, intent);
				finish();
			}
			return true;
		case R.id.com_menu_delete:
			confirmDelete();
			return true;
		case R.id.com_menu_share:
			sendOrShare(ExportCallback.Share);
			return true;
		case R.id.com_menu_send:
			sendOrShare(ExportCallback.Send);
			return true;
		case R.id.com_menu_cancel:
			confirmDiscard();
			return true;
		}
		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

		if (state != null) {
            restoreDate(state);

            restoreLists(state);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		dateInput.saveState(outState);

        saveLists(outState);
	}

    /**
     * Used both for the launch extras and for a saved instance state, since the date input reads
     * its value from either bundle.
     */
    private void restoreDate (Bundle state) {
        dateInput.setDate(state);
    }

	/**
	 * The six lists start empty; refreshLayouts then creates the fields each group needs.
	 */
	private void initViews() {
		receptionLayout = (LinearLayout) findViewById(R.id.viewAttendantReception);
		hallLayout = (LinearLayout) findViewById(R.id.viewAttendantHall);
		soundVideoLayout = (LinearLayout) findViewById(R.id.viewAttendantSoundVideo);
		videoconferenceLayout = (LinearLayout) findViewById(R.id.viewAttendantVideoconference);
		microphonesLayout = (LinearLayout) findViewById(R.id.viewAttendantMicrophones);
		stageLayout = (LinearLayout) findViewById(R.id.viewAttendantStage);
		receptionViews = new ArrayList<EditTextAutoComplete>();
		hallViews = new ArrayList<EditTextAutoComplete>();
		soundVideoViews = new ArrayList<EditTextAutoComplete>();
		videoconferenceViews = new ArrayList<EditTextAutoComplete>();
		microphonesViews = new ArrayList<EditTextAutoComplete>();
		stageViews = new ArrayList<EditTextAutoComplete>();
        refreshLayouts();
	}

	/**
	 * Child 0 of a group layout is not a field, so slot i is child i and a group holding n fields
	 * has n + 1 children. If enough fields exist, the first newCount are shown and the rest
	 * hidden. Otherwise all existing fields are shown and new ones appended up to newCount.
	 * Example: 4 children and newCount 1 shows child 1 and hides children 2 and 3; 4 children and
	 * newCount 5 shows children 1 to 3 and creates slots 4 and 5.
	 */
	private void populateLayout(
            LinearLayout parent, int newCount, List<EditTextAutoComplete> viewList, final int attendantType) {
        EditTextAutoComplete ac = null;
		LinearLayout.LayoutParams layoutParams;
		CursorListAdapter adapter;
		if (parent.getChildCount() - 1 >= newCount) {
			for (int i = 1; i <= newCount; i++) {
				parent.getChildAt(i).setVisibility(View.VISIBLE);
			}
			for (int i = newCount + 1; i < parent.getChildCount(); i++) {
				ac = (EditTextAutoComplete) parent.getChildAt(i);
				ac.setVisibility(View.GONE);
                // Hidden fields are flagged as changed. This makes hasChanges report a change and
                // makes saveAssignmentList rewrite the group, which inserts only the visible
                // fields.
                ac.rowChanged = true;
			}
		} else {
			for (int i = 1; i < parent.getChildCount(); i++) {
				parent.getChildAt(i).setVisibility(View.VISIBLE);
			}
			// Slot numbers continue from the existing children, so with 4 children the new fields
			// become slots 4 and 5.
			for (int i = parent.getChildCount(); i <= newCount; i++) {
                final EditTextAutoComplete auto = ac = new EditTextAutoComplete(this, null);
                // Encodes type and slot in the view id: type 2, slot 3 gives -203. openStudentList
                // launches the picker with request code 203, which applyListIds decodes as type 2,
                // list index 2.
                ac.setId(attendantType * -100 - i);
				ac.setHint(getString(R.string.attendant_hint, Integer.valueOf(i)));
                ac.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER);
				layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, 0, 0, (int) AppHelper.dpToPx(this, 8f));
                ac.setLayoutParams(layoutParams);
                parent.addView(ac);
                viewList.add(ac);

				adapter = MeetingScheduleListFragment.newBrothersAdapter(this, helper);
				// Converting a chosen suggestion to text also stores that row's _ID on the field,
				// so picking from the drop-down sets the person id.
				adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
					@Override
					public CharSequence convertToString(Cursor cursor) {
						auto.updateRowId(cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
						return cursor.getString(cursor.getColumnIndexOrThrow("FullName"));
					}
				});
				// A null constraint clears the field's person id and returns no cursor. Any other
				// text is searched within this attendant type.
				adapter.setFilterQueryProvider(new FilterQueryProvider() {
					@Override
					public Cursor runQuery(CharSequence constraint) {
						if (constraint == null) {
                            auto.clearRowId();
						} else {
							return queryAttendants(constraint, auto, attendantType);
						}
						return null;
					}
				});
                ac.setAdapter(adapter);
                // The text is never altered. Validation looks the typed text up in the type's
                // table and stores the result as the field's id, so typed names not found end up
                // without an id.
                ac.setValidator(new AutoCompleteTextView.Validator() {
					@Override
					public CharSequence fixText(CharSequence invalidText) {
						return invalidText;
					}

					@Override
					public boolean isValid(CharSequence text) {
                        auto.updateRowId(lookupPersonId(text, attendantType));
                        return auto.hasRowId();
					}
				});
                ac.setOnClickSearchListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openStudentList(auto, attendantType);
					}
				});
                // Returning false leaves the long click unconsumed after opening the person
                // detail.
                ac.setOnLongClickSearchListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        openPersonDetail(auto, attendantType);
                        return false;
                    }
                });
			}
		}
		// A group configured with zero fields is hidden as a whole.
		parent.setVisibility(newCount > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * The type numbers 1 to 6 used here must match configFor, getListFor, getAutoComplete,
	 * findAutoCompleteById, loadAssignments and saveAllAssignments.
	 */
	private void refreshLayouts() {
        LocalCongregationAttendantsPreference.Attendants config =
                LocalCongregationAttendantsPreference.getAttendantsSettings(this);

		populateLayout(receptionLayout, config.Reception, receptionViews, 1);
		populateLayout(hallLayout, config.Hall, hallViews, 2);
		populateLayout(soundVideoLayout, config.SoundVideo, soundVideoViews, 3);
		populateLayout(videoconferenceLayout, config.Videoconference, videoconferenceViews, 4);
		populateLayout(microphonesLayout, config.Microphones, microphonesViews, 5);
		populateLayout(stageLayout, config.Stage, stageViews, 6);
	}

	private boolean validateDate() {
		return dateInput.validate(true, true);
	}

    /**
     * The title is written only when the configured count is above 0. Then each visible field's
     * text is appended, empty text included, so hidden surplus fields are left out even when the
     * list is longer than count.
     */
    private void addNames(HtmlBuilder m, int count, List<EditTextAutoComplete> views, int title) {
        if (count > 0) {
            m.appendTitle(title);
            EditTextAutoComplete view;
            for (int i = 0, len = views.size(); i < len; i++) {
                view = views.get(i);
                if (view.getVisibility() == View.VISIBLE) {
                    m.appendItem(view.getText().toString());
                }
            }
        }
    }

    /**
     * The exported text follows a fixed order: the date section, the six groups in type order,
     * then the notes.
     */
    private void sendOrShare(ExportCallback callback) {
        HtmlBuilder m = new HtmlBuilder(this);
        m.appendSectionIfAnyText(R.string.date, dateInput.toString());
        LocalCongregationAttendantsPreference.Attendants config =
                LocalCongregationAttendantsPreference.getAttendantsSettings(this);
        addNames(m, config.Reception, receptionViews, R.string.reception);
        addNames(m, config.Hall, hallViews, R.string.hall);
        addNames(m, config.SoundVideo, soundVideoViews, R.string.sound_video);
        addNames(m, config.Videoconference, videoconferenceViews, R.string.videoconference);
        addNames(m, config.Microphones, microphonesViews, R.string.microphones);
        addNames(m, config.Stage, stageViews, R.string.stage);
        m.appendMessageSection(notesInput.getText().toString());
        m.share(callback, getTitleString());
    }

    /**
     * Uses the long-lived database from getDatabase rather than opening one per keystroke. The
     * extras carry the ids already chosen in this group and the people in the other groups.
     */
    private Cursor queryAttendants(CharSequence constraint, EditTextAutoComplete auto, int attendantType) {
        AttendantConfig conf = configFor(attendantType);
        return getDatabase().searchStudentsByName(constraint, conf.option, buildExtras(auto, conf));
    }

    /**
     * Multi-selection results carry ListIds. If it names one person, that person goes into the
     * launching slot. If it names several, each goes into the first empty field of the group that
     * does not already hold that id, and people beyond the empty fields are dropped.
     * Single-selection results carry _ID and FullName for the launching slot.
     */
    private void applyListIds(int requestCode, Bundle extras) {
        // Example: request code 203 gives list 2 (hall) and listItem 2, the third hall field.
        int list = requestCode / 100;
        int listItem = (requestCode % 100) - 1;
        String ids = extras.getString("ListIds");
        if (!StringUtils.isNullOrEmpty(ids)) {
            // A separate connection is opened here and closed in the finally block, independent of
            // the cached search database.
            MeetingScheduleQueries db = new MeetingScheduleQueries(this, true);
            Cursor c = null;
            try {
                db.useFixedRequestCode();
                c = db.queryStudentNames(ids);
                if (c != null && c.moveToFirst()) {
                    final int idIndex = c.getColumnIndexOrThrow(BaseColumns._ID);
                    final int nameIndex = c.getColumnIndexOrThrow("Name");

                    EditTextAutoComplete auto;
                    if (c.getCount() == 1) {
                        auto = getAutoComplete(list, listItem);
                        if (auto != null) {
                            auto.updateRowId(c.getLong(idIndex));
                            auto.setText(c.getString(nameIndex));
                        }
                    } else {
                        do {
                            auto = findAutoCompleteById(list, c.getLong(idIndex));
                            if (auto != null) {
                                auto.updateRowId(c.getLong(idIndex));
                                auto.setText(c.getString(nameIndex));
                            }
                        } while (c.moveToNext());
                    }
                }

            } catch (Exception e) {
                ErrorReporter.report(e, this);
            } finally {
                if (c != null) {
                    c.close();
                }
                db.closeHelper();
            }
        } else {
            // With no ListIds, the picker's _ID and FullName fill the slot that launched it.
            EditTextAutoComplete auto = getAutoComplete(list, listItem);
            if (auto != null) {
                auto.updateRowId(extras.getLong(BaseColumns._ID));
                auto.setText(extras.getString("FullName"));
            }
        }
    }

	/**
	 * Returns null for an unknown type. An index outside the list makes list.get throw.
	 */
	private EditTextAutoComplete getAutoComplete(final int attendantType, int index) {
		List<EditTextAutoComplete> list;
		switch (attendantType) {
			case 1:
				list = receptionViews;
				break;
			case 2:
				list = hallViews;
				break;
			case 3:
				list = soundVideoViews;
				break;
			case 4:
				list = videoconferenceViews;
				break;
			case 5:
				list = microphonesViews;
				break;
			case 6:
				list = stageViews;
				break;
			default: return null;
		}
		return list.get(index);
	}

	/**
	 * Despite its name, this returns the first empty field of the type's group. It returns null
	 * when that person is already in the group, when no field is empty, or when the type is
	 * unknown.
	 */
	private EditTextAutoComplete findAutoCompleteById(int attendantType, long id) {
		List<EditTextAutoComplete> list;
		switch (attendantType) {
			case 1:
				list = receptionViews;
				break;
			case 2:
				list = hallViews;
				break;
			case 3:
				list = soundVideoViews;
				break;
			case 4:
				list = videoconferenceViews;
				break;
			case 5:
				list = microphonesViews;
				break;
			case 6:
				list = stageViews;
				break;
			default: return null;
		}
		return findEmptyAutoComplete(list, id);
	}

	private EditTextAutoComplete findEmptyAutoComplete(List<EditTextAutoComplete> viewList, long id) {
		// Search if the student is already in the list.
		for (EditTextAutoComplete autoComplete : viewList) {
			// Rejects a person already present so the same id is never filled into two fields of
			// one group.
			if (autoComplete.getRowId() == id) {
				return null;
			}
		}
		for (EditTextAutoComplete emptyAutoComplete : viewList) {
			if (!emptyAutoComplete.hasRowId()) {
				return emptyAutoComplete;
			}
		}
		return null;
	}

	/**
	 * Each cursor row holds AttendantType, idBrother and BrotherName. A per-type counter sends the
	 * nth row of a type to slot n, and ensureRow grows the group when stored rows outnumber the
	 * configured fields. A row with a null idBrother still uses up a slot but leaves it empty.
	 * Rows of unknown types are skipped.
	 */
	private void loadAssignments() {
		MeetingScheduleQueries db = new MeetingScheduleQueries(this, true);
		Cursor c = null;
		try {
			db.useFixedRequestCode();
			c = db.queryAttendantBrothers(rowId);
			if (c != null && c.moveToFirst()) {
				final int typeIndex = c.getColumnIndexOrThrow("AttendantType");
				final int idIndex = c.getColumnIndexOrThrow("idBrother");
				final int nameIndex = c.getColumnIndexOrThrow("BrotherName");

				int receptionIndex = 0;
                int hallIndex = 0;
                int soundVideoIndex = 0;
                int videoconferenceIndex = 0;
                int microphonesIndex = 0;
                int stageIndex = 0;
				EditTextAutoComplete autoComplete;
				do {
					int attendantType = c.getInt(typeIndex);
					autoComplete = null;
					switch (attendantType) {
						case 1:
							// Pre-increment makes the first row of each type slot 1, which
							// ensureRow maps to list index 0.
							autoComplete = ensureRow(receptionLayout, receptionViews, ++receptionIndex, attendantType);
							break;
						case 2:
							autoComplete = ensureRow(hallLayout, hallViews, ++hallIndex, attendantType);
							break;
						case 3:
							autoComplete = ensureRow(soundVideoLayout, soundVideoViews, ++soundVideoIndex, attendantType);
							break;
						case 4:
							autoComplete = ensureRow(videoconferenceLayout, videoconferenceViews, ++videoconferenceIndex, attendantType);
							break;
						case 5:
							autoComplete = ensureRow(microphonesLayout, microphonesViews, ++microphonesIndex, attendantType);
							break;
						case 6:
							autoComplete = ensureRow(stageLayout, stageViews, ++stageIndex, attendantType);
							break;
					}
					if(autoComplete != null && !c.isNull(idIndex)) {
						autoComplete.setRowId(c.getLong(idIndex));
						autoComplete.setText(c.getString(nameIndex));
					}
				} while (c.moveToNext());
			}

		} catch (Exception e) {
			ErrorReporter.report(e, this);
		} finally {
			if (c != null) {
				c.close();
			}
			db.closeHelper();
		}
	}

	/**
	 * The date must validate before anything is written. The day row (date and notes) is written
	 * first; group rows are written only when the insert returns an id other than -1 or the update
	 * returns true. Any other outcome, including an exception, shows the not-saved message and
	 * returns false.
	 */
	private boolean saveAssignments() {
		MeetingScheduleQueries db = new MeetingScheduleQueries(this, false);
		try {
			if (!validateDate()) {
				ErrorReporter.showNotSaved(this);
				return false;
			}
            db.useFixedRequestCode();
            ContentValues values = db.dayValues(dateInput.getValidDate(), notesInput.getText().toString());
			if (isNew) {
                // rowId must be set before saveAllAssignments, which links every inserted person
                // to it.
                rowId = db.insertAttendant(values);
				if (rowId != -1) {
					saveAllAssignments(db);
					return true;
				}
			} else {
				if (db.updateAttendantAssignment(rowId, values)) {
					saveAllAssignments(db);
					return true;
				}
			}
		} catch (Exception e) {
			ErrorReporter.report(e, this);
		} finally {
			db.closeHelper();
		}
        ErrorReporter.showNotSaved(this);
		return false;
	}

	/**
	 * Despite its name, this deletes the entry for rowId and returns whether deleteAttendantsRow
	 * reported success; an exception is reported and yields false.
	 */
	private boolean hasAssignments() {
		MeetingScheduleQueries db = new MeetingScheduleQueries(this, false);
		try {
			db.useFixedRequestCode();
			return db.deleteAttendantsRow(rowId);
		} catch (Exception e) {
			ErrorReporter.report(e, this);
		} finally {
			db.closeHelper();
		}
		return false;
	}

	private void onDateChanged(View v) {
		updateSpecialWeeks();
	}

	/**
	 * weekType is kept only when the meeting data for the date marks a blocked week; otherwise it
	 * goes back to 0 and the label is hidden. An empty date also leaves it at 0.
	 */
	private void updateSpecialWeeks() {
		weekType = 0;
		if (!dateInput.isDateEmpty()) {
			Bundle values = MeetingNavigator.loadBundleByCode(dateInput.getValidDate(), this);
			if (values != null) {
				weekType = values.getInt("WeekType");
				if (!MeetingScheduleQueries.isBlockedWeek(weekType, new DateValue(values))) {
					weekType = 0;
				}
			}
		}
		specialWeeksText.setText(MeetingSpecialWeekFragment.weekTypeName(this, weekType));
		specialWeeksText.setVisibility(weekType == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * childCount is a 1-based slot. The group grows to at least that many fields, and the field at
	 * index childCount - 1 is returned.
	 */
	private EditTextAutoComplete ensureRow(
            LinearLayout layout,
            List<EditTextAutoComplete> viewList, int childCount, int attendantType) {
		if(viewList.size() < childCount) {
			populateLayout(layout, childCount, viewList, attendantType);
		}
		return (EditTextAutoComplete) viewList.get(childCount - 1);
	}

	/**
	 * A group with more than one field opens the picker in multi-selection mode; otherwise single
	 * selection. The request code is the negated field id, so the result returns to
	 * onActivityResult and then applyListIds.
	 */
	private void openStudentList(EditTextAutoComplete auto, int attendantType) {
		AttendantConfig conf = configFor(attendantType);
        Intent i = new Intent(this, StudentListActivity.class);
        List<EditTextAutoComplete> listViews = getListFor(conf);
        if (listViews != null && listViews.size() > 1) {
            i.putExtra("ForMultiSelection", true);
        } else {
            i.putExtra("ForSelection", true);
        }
        i.putExtra("SelectToOther", true);
        i.putExtra("IdItem", -2000);
		i.putExtra("Assistant", buildExtras(auto, conf));
		startActivityForResult(i, -auto.getId());
	}

    /**
     * Builds the same picker bundle as this screen from outside it, given only a row id, date and
     * type.
     */
    public static Bundle buildBundleFor(long rowId, DateValue date, int attendantType) {
        return buildBundle(rowId, date, configFor(attendantType));
    }

	/**
	 * The date is added only when set, and _ID only when rowId is positive, so a new entry (-1)
	 * sends no id.
	 */
	private static Bundle buildBundle(long rowId, DateValue date, AttendantConfig conf) {
		Bundle extras = new Bundle();
        if (!date.isEmpty()) {
            date.saveTo(extras);
        }
        if (rowId > 0) {
            extras.putLong(BaseColumns._ID, rowId);
        }
        extras.putInt("Option", conf.option);
		extras.putInt("AttendantType", conf.attendantType);
        extras.putString("Frequency", conf.frequencyKey);
		return extras;
	}

    /**
     * ListIds joins the ids already chosen in this group: ids 12 and 40 build ",12,40", and
     * substring(1) stores "12,40". The people in the other five groups are added as name entries.
     * For an unknown type only the base bundle and hint are returned.
     */
    private Bundle buildExtras(EditTextAutoComplete auto, AttendantConfig conf) {
        Bundle map = buildBundle(rowId, dateInput.getValidDate(), conf);
        map.putString("Hint",
                MeetingScheduleQueries.getMeetingLabel(this, conf.attendantType));
        List<EditTextAutoComplete> listViews = getListFor(conf);
        if (listViews != null) {
            StringBuilder ids = new StringBuilder();
            for (EditTextAutoComplete assistant : listViews) {
                if (assistant.hasRowId()) {
                    ids.append(",");
                    ids.append(assistant.getRowId());
                }
            }
            if (ids.length() > 0) {
                map.putString("ListIds", ids.substring(1));
            }

            ArrayList<MidweekAssignmentDetailSave.NameEntry> listMessage = new ArrayList<>();
            addAllToMessage(listMessage, receptionViews, R.string.reception, listViews);
            addAllToMessage(listMessage, hallViews, R.string.hall, listViews);
            addAllToMessage(listMessage, soundVideoViews, R.string.sound_video, listViews);
            addAllToMessage(listMessage, videoconferenceViews, R.string.videoconference, listViews);
            addAllToMessage(listMessage, microphonesViews, R.string.microphones, listViews);
            addAllToMessage(listMessage, stageViews, R.string.stage, listViews);
            MidweekAssignmentDetailSave.putEntries(map, listMessage);
        }
		return map;
	}

	/**
	 * For a type outside 1 to 6 the config keeps option 0 and a null table and frequency key.
	 */
	private static AttendantConfig configFor(int attendantType) {
        AttendantConfig conf = new AttendantConfig();
        conf.attendantType = attendantType;
        switch (attendantType) {
		case 1: {
            conf.option = -460;
            conf.table = "AttendantReception";
            conf.frequencyKey = "AttendantReceptionFrequency";
			break;
		}
		case 2: {
            conf.option = -470;
            conf.table = "AttendantHall";
            conf.frequencyKey = "AttendantHallFrequency";
			break;
		}
		case 3: {
            conf.option = -480;
            conf.table = "AttendantSoundVideo";
            conf.frequencyKey = "AttendantSoundVideoFrequency";
			break;
		}
		case 4: {
            conf.option = -490;
            conf.table = "AttendantVideoconference";
            conf.frequencyKey = "AttendantVideoconferenceFrequency";
			break;
		}
		case 5: {
            conf.option = -500;
            conf.table = "AttendantMicrophones";
            conf.frequencyKey = "AttendantMicrophonesFrequency";
			break;
		}
		case 6: {
            conf.option = -510;
            conf.table = "AttendantStage";
            conf.frequencyKey = "AttendantStageFrequency";
			break;
		}
		}
        return conf;
	}

    private List<EditTextAutoComplete> getListFor(AttendantConfig conf) {
        switch (conf.attendantType) {
            case 1: return receptionViews;
            case 2: return hallViews;
            case 3: return soundVideoViews;
            case 4: return videoconferenceViews;
            case 5: return microphonesViews;
            case 6: return stageViews;
        }
        return null;
    }

    /**
     * Date and notes are compared against the launch extras; field edits count through their
     * rowChanged flags.
     */
    private boolean hasChanges() {
        return AppHelper.isDateChangedNoKey(dateInput, extras)
                || AppHelper.isTextChangedFromBundle(notesInput, "Notes", extras)
                || hasListChanges();
    }

    private boolean hasListChanges() {
        return hasModifiedEntries(receptionViews)
                || hasModifiedEntries(hallViews)
                || hasModifiedEntries(soundVideoViews)
                || hasModifiedEntries(videoconferenceViews)
                || hasModifiedEntries(microphonesViews)
                || hasModifiedEntries(stageViews);
    }

    /**
     * True if any field in the list, hidden ones included, is flagged as changed.
     */
    private boolean hasModifiedEntries(List<EditTextAutoComplete> viewList) {
        for(EditTextAutoComplete ac : viewList) {
            if(ac.rowChanged) {
                return true;
            }
        }
        return false;
    }

    /**
     * With changes, a dialog is shown and false is returned: the "don't save" button finishes as
     * cancelled, and cancel only dismisses the dialog. Without changes, the activity finishes at
     * once and true is returned.
     */
    private boolean confirmDiscard() {
        if (hasChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle(getTitle())
                    .setIcon(AppHelper.getSecondaryIcon(this))
                    .setMessage(R.string.save_confirmation)
                    .setPositiveButton(R.string.dontsave, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            cancelEdit();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return false;
        }
        cancelEdit();
        return true;
    }

    private void cancelEdit() {
        finishCancelled();
    }

    /**
     * The activity finishes with RESULT_OK only when the delete reports success; otherwise it
     * stays open.
     */
    private void confirmDelete() {
        AppHelper.showRequiredDialog(this, getTitleString(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (hasAssignments()) {
                    finishOk();
                }
            }
        });
    }

    /**
     * Unlike the save path, no _ID extra is included in the result.
     */
    private void finishOk() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void finishCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private String getTitleString() {
        return getString(R.string.attendant);
    }

    /**
     * The reference comparison skips the group the picker is opened for, so only people from the
     * other groups are listed. Every field of those groups is passed on, hidden or empty ones
     * included.
     */
    private void addAllToMessage(List<MidweekAssignmentDetailSave.NameEntry> m,
                                 List<EditTextAutoComplete> views,
                                 int title,
                                 List<EditTextAutoComplete> others) {
        if (others != views) {
            for (EditTextAutoComplete auto : views) {
                addToMessage(m, auto, title);
            }
        }
    }

    private void addToMessage(List<MidweekAssignmentDetailSave.NameEntry> m,
                              EditTextAutoComplete auto,
                              int title) {
        MidweekAssignmentDetailSave.addOtherParticipant(this, m, null, auto, title);
    }

    /**
     * The value countByName returns for this text in the type's table is used directly as the
     * field's person id.
     */
    private long lookupPersonId(CharSequence text, int attendantType) {
        return MeetingNavigator.countByName(this, text, configFor(attendantType).table);
    }

    /**
     * Opens the detail for the field's current person id. The negated field id is passed along
     * with the type's table.
     */
    private void openPersonDetail(final EditTextAutoComplete auto, int attendantType) {
        AttendantConfig conf = configFor(attendantType);
        MeetingNavigator.openStudentDetail(this, auto.getRowId(), 2,
                conf.table, -auto.getId());
    }


    /**
     * Opened on the first search and reused until releaseDatabase runs in onDestroy.
     */
    private MeetingScheduleQueries getDatabase() {
        if (database == null) {
            database = new MeetingScheduleQueries(this, true);
            database.useFixedRequestCode();
        }
        return database;
    }

    private void releaseDatabase() {
        if (database != null) {
            database.closeHelper();
            database = null;
        }
    }

    /**
     * Restores groups in the same order saveLists wrote them, each field reading its own state
     * from the shared bundle.
     */
    private void restoreLists(Bundle state) {
        restoreList(state, receptionViews);
        restoreList(state, hallViews);
        restoreList(state, soundVideoViews);
        restoreList(state, videoconferenceViews);
        restoreList(state, microphonesViews);
        restoreList(state, stageViews);
    }

    private void restoreList(Bundle state, List<EditTextAutoComplete> viewList) {
        for (EditTextAutoComplete textView : viewList) {
            textView.restoreState(state);
        }
    }

    /**
     * Every field, hidden or not, writes its state into the one bundle.
     */
    private void saveLists(Bundle state) {
        saveList(state, receptionViews);
        saveList(state, hallViews);
        saveList(state, soundVideoViews);
        saveList(state, videoconferenceViews);
        saveList(state, microphonesViews);
        saveList(state, stageViews);
    }

    private void saveList(Bundle state, List<EditTextAutoComplete> viewList) {
        for (EditTextAutoComplete textView : viewList) {
            textView.saveState(state);
        }
    }

	/**
	 * Runs only after the day row exists, so rowId is valid for every insert.
	 */
	private void saveAllAssignments(MeetingScheduleQueries db) {
		saveAssignmentList(db, receptionViews, 1);
		saveAssignmentList(db, hallViews, 2);
		saveAssignmentList(db, soundVideoViews, 3);
		saveAssignmentList(db, videoconferenceViews, 4);
		saveAssignmentList(db, microphonesViews, 5);
		saveAssignmentList(db, stageViews, 6);
	}

	/**
	 * When editing, a group with no changed field is left as stored. A changed group has all its
	 * rows for this type deleted and then re-inserted. A new entry always inserts. Either way, one
	 * row is inserted per visible field with that field's current person id, and hidden fields are
	 * dropped.
	 */
	private void saveAssignmentList(MeetingScheduleQueries db, List<EditTextAutoComplete> viewList, int attendantType) {
        boolean hasListChanges = hasModifiedEntries(viewList);
		if (!isNew && hasListChanges) {
			db.deleteAttendantAssignment(rowId, attendantType);
		}
        if (isNew || hasListChanges) {
            for (EditTextAutoComplete auto : viewList) {
                if (auto.getVisibility() == View.VISIBLE) {
                    db.insertAttendantBrother(rowId, attendantType, auto.getRowId());
                }
            }
        }
	}
}
