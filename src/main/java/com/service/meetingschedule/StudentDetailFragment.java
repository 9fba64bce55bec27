/*
 * Shows one student's record on a detail screen. onCreateView looks up every view and builds the
 * profile flags, then calls onItemIdChanged, which reloads the entry bundle for itemId and fills
 * or hides each section from its keys. The profile flags decide which sections are shown at all.
 * When lmmoEnabled is set, loader 0 runs a StudentCursorLoader query for the entry's _ID and fills
 * the family list when it finishes. shareStudentInfo reads the bound views back, so its output
 * matches whatever onItemIdChanged last displayed.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import app.resources.ItemFragment;
import com.service.common.AppHelper;
import com.service.common.CommonUtils;
import com.service.common.HtmlBuilder;
import com.service.common.widgets.ButtonContact;
import com.service.common.widgets.TextViewContact;
import com.service.common.widgets.ViewCaption;
import app.export.ExportHelper;
import util.ErrorReporter;
import util.StringUtils;

public class StudentDetailFragment extends ItemFragment {

	/**
	 * Created lazily by initLoader. Once it is non-null, loader 0 has been initialised, and later
	 * item changes restart the loader instead of initialising it again.
	 */
	private androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = null;

	private TextView firstName;
	private TextView lastName;
	private TextView gender;
	private QuickContactBadge contactBadge;
	private TextView disabled;

	private View studentAssignmentCaption;
	private TextView none;
	private TextView bibleReading;
	private TextView assistant;
	private TextView initialCall;
	private TextView returnVisits;
	private TextView bibleStudy;
	private TextView explaining;
	private TextView talk;
	private TextView frequency;

	private View publisherAssignmentCaption;
	private TextView serviceGroup;
	private TextView nonePublisher;
	private TextView fieldServiceMeeting;
	private TextView publicWitnessing;
	private TextView publicMetropolitan;
	private TextView transport;

	private View otherAssignmentCaption;
	private TextView noneOther;
	private TextView prayers;
	private TextView chairmanLamm;
	private TextView treasures;
	private TextView gems;
	private TextView discussion;
	private TextView counselor;
	private TextView living;
	private TextView congregationBookStudy;
	private TextView readerBookStudy;
	private TextView chairmanPublicMeeting;
	private TextView readerW;

	private View attendantCaption;
	private TextView attendantReception;
	private TextView attendantHall;
	private TextView attendantSoundVideo;
	private TextView attendantVideoconference;
	private TextView attendantMicrophones;
	private TextView attendantStage;

	private ViewCaption infoCaption;
	private TextView status;
	private TextView baptismDate;
	private TextView birthDate;
	private TextView pioneer;

	private ViewCaption phonesCaption;
	private TextViewContact mobilePhone;
	private TextViewContact email;

	private ViewCaption familyCaption;
	private TextView family;

	private ViewCaption notesCaption;
	private TextView notes;

	/**
	 * Built in onCreateView before the first onItemIdChanged. Every section decision in
	 * onItemIdChanged reads it, so it must exist before any binding happens.
	 */
	private MeetingNavigator.ProfileFlags rights;

	/**
	 * The first call builds the callbacks and initialises loader 0 with the current args. Later
	 * calls go through restartLoader, so a new entry's bundle, and with it a new _ID, reaches a
	 * fresh StudentCursorLoader.
	 */
	private void initLoader() {
		if (loaderCallbacks == null) {
			loaderCallbacks = new androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>() {

				@SuppressWarnings("synthetic-access")
				@Override
				public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
					// args is the bundle given to initLoader or restartLoader, so the loader
					// captures the _ID of the entry that was current at that call.
					return new StudentCursorLoader(context, args);
				}

				@SuppressWarnings({ "resource", "synthetic-access" })
				@Override
				public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cur) {
					// Only id 0 is ever started, so results for any other id are ignored apart
					// from the stopLoader call below.
					if (loader.getId() == 0) {
						// Family members are listed one per line
						StringBuilder sb = new StringBuilder();
						// A null or already closed cursor leaves sb empty, which hides the family
						// section below.
						if (cur != null && !cur.isClosed()) {
							try {
								if (cur.moveToFirst()) {
									// The column index is looked up once before the loop. Any
									// exception while reading is reported, and the section is
									// built from whatever rows were appended before the failure.
									int columnIndex = cur
											.getColumnIndex("FullName");
									do {
										// A newline is placed before every name, and substring(1)
										// strips the first one. For example, rows "A" and "B" give
										// "\nA\nB", which is displayed as "A\nB".
										sb.append("\n");
										sb.append(cur.getString(columnIndex));
									} while (cur.moveToNext());
								}
							} catch (Exception e) {
								ErrorReporter.report(e, context);
							} finally {
								// The cursor is closed here whether reading succeeded or threw.
								cur.close();
							}
						}

						// An empty builder means there were no rows, or the cursor was unusable,
						// so both the caption and the text are hidden.
						if (sb.length() == 0) {
							familyCaption.setVisibility(View.GONE);
							family.setVisibility(View.GONE);
						} else {
							familyCaption.setVisibility(View.VISIBLE);
							family.setVisibility(View.VISIBLE);

							family.setText(sb.toString().substring(1));
						}
					}

					// After each delivered result, loader 0 is destroyed if loaders are still
					// running. The next item change then restarts it through initLoader.
					stopLoader();
				}

				@SuppressWarnings("synthetic-access")
				@Override
				public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
					// On reset, the family section is hidden so names from the old cursor are not
					// left on screen.
					familyCaption.setVisibility(View.GONE);
					family.setVisibility(View.GONE);
				}
			};

			androidx.loader.app.LoaderManager lm = getLoaderManager();
			lm.initLoader(0, args, loaderCallbacks);
		} else {
			restartLoader();
		}
	}

	/**
	 * Does nothing until initLoader has created the callbacks. Otherwise it destroys loader 0 if
	 * loaders are running, then restarts it with the current args.
	 */
	private void restartLoader() {
		if (loaderCallbacks != null) {
			androidx.loader.app.LoaderManager lm = getLoaderManager();
			if (lm.hasRunningLoaders()) {
				lm.destroyLoader(0);
			}
			lm.restartLoader(0, args, loaderCallbacks);
		}
	}

	@Override
	protected void onItemIdChanged() {
		// args is replaced on every item change. A null result becomes an empty bundle, where
		// every getInt gives 0 and every getString gives null, so the flag and assignment rows all
		// hide.
		args = MeetingNavigator.loadEntryBundle(itemId, context);
		if (args == null) {
			args = new Bundle();
		}

        // The family list is loaded only under lmmoEnabled. Without it, the family views keep
        // whatever state they already had.
        if (rights.lmmoEnabled) {
            initLoader();
        }

		firstName.setText(args.getString("FirstName"));
		lastName.setText(args.getString("LastName"));
		lastName.setVisibility(StringUtils.isEmpty(lastName) ? View.GONE :  View.VISIBLE);

		// A default of -1 marks a missing gender and hides the row. A value of 0 picks one string,
		// and any other value picks the other.
		int sex = args.getInt("SexMF", -1);
		if (sex == -1) {
			gender.setText("");
			gender.setVisibility(View.GONE);
		} else {
			gender.setText(getString(sex == 0 ? 2131755644 : 2131755646));
			gender.setVisibility(View.VISIBLE);
		}

		// The marker is visible only when the value is exactly 1. A missing key reads as 0 and
		// hides it.
		disabled.setVisibility(args.getInt("Disabled") == 1 ? View.VISIBLE : View.GONE);

		// The status is read once here and reused later, both for the "none" rows and for the
		// status text.
		int status = args.getInt("Status", 0);

        // Each flag is tested with a separate if rather than ||, so every bindFlag call runs and
        // sets its own row's visibility even after one flag has already been found.
        boolean bibleEduAssignment = false;
		if (rights.lmmoEnabled) {
			if (bindFlag(bibleReading, "BibleReading"))
				bibleEduAssignment = true;
			if (bindFlag(initialCall, "InitialCall"))
				bibleEduAssignment = true;
			if (bindFlag(returnVisits, "ReturnVisits"))
				bibleEduAssignment = true;
			if (bindFlag(bibleStudy, "BibleStudy"))
				bibleEduAssignment = true;
			if (bindFlag(explaining, "Explaining"))
				bibleEduAssignment = true;
			if (bindFlag(talk, "Talk"))
				bibleEduAssignment = true;
			if (bindFlag(assistant, "Assistant"))
				bibleEduAssignment = true;

			if (bibleEduAssignment) {
				studentAssignmentCaption.setVisibility(View.VISIBLE);
				none.setVisibility(View.GONE);

				// 100 means the default frequency, which is not shown
				int frequencyValue = args.getInt("Frequency", 100);
				// A frequency of 0 puts a fixed string into the frequency template. Any value
				// other than 0 or 100 goes through formatPercent; for example, 50 becomes
				// formatPercent(50) inserted into the same template.
				if (frequencyValue == 0)	{
					frequency.setText(StringUtils.format(context, 2131755468, context.getString(2131755643)));
					frequency.setVisibility(View.VISIBLE);
				}
				else
				if (frequencyValue == 100) {
					frequency.setText("");
					frequency.setVisibility(View.GONE);
				} else {
					frequency.setText(StringUtils.format(context, 2131755468,
                            MeetingNavigator.formatPercent(frequencyValue)));
					frequency.setVisibility(View.VISIBLE);
				}
			} else {
                // With no student assignment, status 3 or 4 hides the whole section, including the
                // "none" row. Any other status shows the caption with "none".
                if (status == 3 ||
                        status == 4) {
					studentAssignmentCaption.setVisibility(View.GONE);
					none.setVisibility(View.GONE);
                } else {
					studentAssignmentCaption.setVisibility(View.VISIBLE);
					none.setVisibility(View.VISIBLE);
                }

				frequency.setVisibility(View.GONE);
			}
		} else {
			// Views keep their state from the previous item, so every student row is hidden
			// explicitly when the flag is off.
			bibleReading.setVisibility(View.GONE);
			initialCall.setVisibility(View.GONE);
			returnVisits.setVisibility(View.GONE);
			bibleStudy.setVisibility(View.GONE);
			explaining.setVisibility(View.GONE);
			talk.setVisibility(View.GONE);
			assistant.setVisibility(View.GONE);
			studentAssignmentCaption.setVisibility(View.GONE);
			none.setVisibility(View.GONE);

			frequency.setVisibility(View.GONE);
		}

		if (rights.soEnabled) {
            // The service group text is bound here but is not counted in anyTextView, so it does
            // not suppress the "none" row.
            AppHelper.bindFormattedText(serviceGroup, args.getString("GroupDesc"),
                    context, 2131755067);

			// The first result seeds anyTextView. The later calls use separate ifs so that every
			// row is bound, not only those before the first match.
			boolean anyTextView = bindAssignment(fieldServiceMeeting, 2131755454, "FieldServiceMeeting", "FieldServiceMeetingFrequency");
			if (bindAssignment(publicWitnessing, 2131755481, "PublicWitnessing", "PublicWitnessingFrequency"))
				anyTextView = true;
			if (bindFlag(publicMetropolitan, "PublicMetropolitan"))
				anyTextView = true;
			if (bindFlag(transport, "Transport"))
				anyTextView = true;

			// The caption is always shown when soEnabled is set. The "none" row appears only when
			// no field service assignment or flag equals 1.
			publisherAssignmentCaption.setVisibility(View.VISIBLE);
			nonePublisher.setVisibility(anyTextView ? View.GONE : View.VISIBLE);
		} else {
			serviceGroup.setVisibility(View.GONE);
			publicWitnessing.setVisibility(View.GONE);
			publicMetropolitan.setVisibility(View.GONE);
			transport.setVisibility(View.GONE);
			fieldServiceMeeting.setVisibility(View.GONE);
			publisherAssignmentCaption.setVisibility(View.GONE);
			nonePublisher.setVisibility(View.GONE);
		}

		// Every row in the other section is hidden first. Rows that no enabled profile flag covers
		// therefore stay hidden, and the bind calls below reveal only the assignments that are
		// set.
		noneOther.setVisibility(View.GONE);
		prayers.setVisibility(View.GONE);
		chairmanLamm.setVisibility(View.GONE);
		treasures.setVisibility(View.GONE);
		gems.setVisibility(View.GONE);
		discussion.setVisibility(View.GONE);
		counselor.setVisibility(View.GONE);
		living.setVisibility(View.GONE);
		congregationBookStudy.setVisibility(View.GONE);
		readerBookStudy.setVisibility(View.GONE);
		chairmanPublicMeeting.setVisibility(View.GONE);
		readerW.setVisibility(View.GONE);
		otherAssignmentCaption.setVisibility(View.GONE);

		boolean anyTextView = false;
		// The && short-circuits, so when none of the three flags is set, bindAssignment is not
		// called and the prayers row stays hidden from the reset above.
		if ((rights.lmmoEnabled || rights.cbeEnabled || rights.ptcEnabled) &&
			bindAssignment(prayers, 2131755428, "Prayers", "PrayersFrequency"))
			anyTextView = true;

		if (rights.lmmoEnabled) {
			if (bindAssignment(chairmanLamm, 2131755601, "ChairmanLAMM", "ChairmanLAMMFrequency"))
				anyTextView = true;
			if (bindAssignment(treasures, 2131755429, "Treasures", "TreasuresFrequency"))
				anyTextView = true;
			if (bindAssignment(gems, 2131755423, "Gems", "GemsFrequency"))
				anyTextView = true;
			if (bindAssignment(discussion, 2131755457, "discussion", "DiscussionFrequency"))
				anyTextView = true;
			if (bindAssignment(counselor, 2131755419, "Counselor", "CounselorFrequency"))
				anyTextView = true;
			if (bindAssignment(living, 2131755470, "Living", "LivingFrequency"))
				anyTextView = true;
			if (bindAssignment(congregationBookStudy, 2131755422, "CongregationBS", "CongregationBSFrequency"))
				anyTextView = true;
			if (bindAssignment(readerBookStudy, 2131755492, "ReaderBS", "ReaderBSFrequency"))
				anyTextView = true;
		}

		if (rights.cbeEnabled || rights.ptcEnabled) {
			if (bindAssignment(chairmanPublicMeeting, 2131755602, "Chairman", "ChairmanFrequency"))
				anyTextView = true;
			if (bindAssignment(readerW, 2131755493, "ReaderW", "ReaderWFrequency"))
				anyTextView = true;
		}

		// In this section status 3 or 4 shows the caption with "none", while every other status
		// hides the section completely. The student section above handles these statuses the other
		// way round.
		if (anyTextView) {
			otherAssignmentCaption.setVisibility(View.VISIBLE);
			noneOther.setVisibility(View.GONE);
		} else {
			if (status == 3 ||
                    status == 4) {
				otherAssignmentCaption.setVisibility(View.VISIBLE);
				noneOther.setVisibility(View.VISIBLE);
            } else {
				otherAssignmentCaption.setVisibility(View.GONE);
				noneOther.setVisibility(View.GONE);
            }
		}

		// The flag is reused here to track only the attendant rows.
		anyTextView = false;
		if (rights.cbeEnabled) {
			if (bindAssignment(attendantReception, 2131755595, "AttendantReception", "AttendantReceptionFrequency"))
				anyTextView = true;
			if (bindAssignment(attendantHall, 2131755591, "AttendantHall", "AttendantHallFrequency"))
				anyTextView = true;
			if (bindAssignment(attendantSoundVideo, 2131755587, "AttendantSoundVideo", "AttendantSoundVideoFrequency"))
				anyTextView = true;
			if (bindAssignment(attendantVideoconference, 2131755589, "AttendantVideoconference", "AttendantVideoconferenceFrequency"))
				anyTextView = true;
			if (bindAssignment(attendantMicrophones, 2131755586, "AttendantMicrophones", "AttendantMicrophonesFrequency"))
				anyTextView = true;
			if (bindAssignment(attendantStage, 2131755588, "AttendantStage", "AttendantStageFrequency"))
				anyTextView = true;
		} else {
			attendantReception.setVisibility(View.GONE);
			attendantHall.setVisibility(View.GONE);
			attendantSoundVideo.setVisibility(View.GONE);
			attendantVideoconference.setVisibility(View.GONE);
			attendantMicrophones.setVisibility(View.GONE);
			attendantStage.setVisibility(View.GONE);
		}

		// The attendant caption appears only if at least one attendant assignment is set. When
		// cbeEnabled is off, the rows are hidden and the flag stays false.
		attendantCaption.setVisibility(anyTextView ? View.VISIBLE : View.GONE);

        // After the dates are bound, their views' text is checked further down to decide whether
        // the info caption is shown.
        AppHelper.bindDateView(birthDate, new CommonUtils.DateValue(args, "Birth"),
                context, 2131755449);

        AppHelper.bindDateView(baptismDate, new CommonUtils.DateValue(args, "Bapt"),
                context, 2131755444);

		// The status indexes the status string array. A value that is negative or not below the
		// array length hides the row and resets anyTextView to false.
		String[] statusNames = context.getResources().getStringArray(R.array.status);
		if (status >= 0 && status < statusNames.length) {
			this.status.setText(statusNames[status]);
			this.status.setVisibility(View.VISIBLE);
			anyTextView = true;
		} else {
			this.status.setText("");
			this.status.setVisibility(View.GONE);
			anyTextView = false;
		}

		if (bindFlag(pioneer, "Pioneer"))
			anyTextView = true;

		// The info caption is hidden only when the status row, the pioneer flag, and both date
		// views are all empty.
		infoCaption.setVisibility(!anyTextView && StringUtils.isEmpty(baptismDate) && StringUtils.isEmpty(birthDate)
				? View.GONE : View.VISIBLE);

		// The phone result seeds anyTextView, and the email result is added to it, so the contacts
		// caption shows if either value was bound.
		anyTextView = mobilePhone.setPhone(args.getString("PhoneMobile"),
                2131755720);

		if (email.setEmail(args.getString("Email"), 2131755629))
			anyTextView = true;

		phonesCaption.setVisibility(anyTextView ? View.VISIBLE : View.GONE);

        // bindTextView's return decides the notes caption, so the caption and the text are shown
        // or hidden together.
        boolean hasNotes = AppHelper.bindTextView(notes, args.getString("Notes"));
        notesCaption.setVisibility(hasNotes ? View.VISIBLE : View.GONE);

		ButtonContact.showContactBadge(context, contactBadge, args.getString("IdContact"),
                args.getString("thumbnailUri"));
	}

	/**
	 * Passes the status currently held in args, defaulting to 0, along with the request code to
	 * the status screen.
	 */
	public void updateStatus(int requestCode) {
		MeetingNavigator.startStudentDetailForStatus(getActivity(),
				args.getInt("Status", 0), requestCode);
	}

	/**
	 * Also called from each onLoadFinished and from onDestroy. It destroys loader 0 only while
	 * loaders are running.
	 */
	public void stopLoader() {
		androidx.loader.app.LoaderManager lm = getLoaderManager();
		if (lm.hasRunningLoaders())
			lm.destroyLoader(0);
	}

	/**
	 * Hands the whole current args bundle, as loaded by onItemIdChanged, to the save screen.
	 */
	public void saveAssignment(int requestCode) {
        MeetingNavigator.startStudentDetailSave(getActivity(), args, requestCode);
	}

	/**
	 * The menu id picks which sections are exported. An id that matches none of the cases leaves
	 * all three flags false, so only the title and the two names are written.
	 */
	public void shareStudentInfo(ExportHelper.ExportCallback callback, int id, String key) {
		boolean withAssignments = false;
		boolean full = false;
		boolean withContacts = false;

		switch (id) {
        case R.id.menu_send_assignments:
		case R.id.menu_share_assignments:
		case R.id.menu_export_assignments:
			withAssignments = true;
			break;

        case R.id.menu_send_contacts:
		case R.id.menu_share_contacts:
		case R.id.menu_export_contacts:
			withContacts = true;
			break;

        case R.id.menu_send_complete:
		case R.id.menu_share_complete:
		case R.id.menu_export_complete:
			full = true;
			break;
		}

		HtmlBuilder htmlBuilder = new HtmlBuilder(context);
		htmlBuilder.appendTitle(2131755280);
		htmlBuilder.appendItem(args.getString("FirstName"));
		htmlBuilder.appendItem(args.getString("LastName"));

		// appendSectionIfVisible receives the views themselves, so rows hidden by the last
		// onItemIdChanged call are left out and the export matches the screen.
		if (withAssignments || full) {
			htmlBuilder.appendSectionIfVisible(2131755432,
                    none, bibleReading, assistant, initialCall, returnVisits, bibleStudy, explaining, talk, frequency);

			htmlBuilder.appendSectionIfVisible(2131755464,
                    serviceGroup, nonePublisher, fieldServiceMeeting, publicWitnessing, publicMetropolitan);

			htmlBuilder.appendSectionIfVisible(2131755430,
                    noneOther, prayers, chairmanLamm, treasures, gems, discussion, counselor,
                    living, congregationBookStudy, readerBookStudy, chairmanPublicMeeting, readerW);

			htmlBuilder.appendSectionIfVisible(2131755585,
                    attendantReception, attendantHall, attendantSoundVideo, attendantVideoconference,
                    attendantMicrophones, attendantStage);
		}

		if (full) {
			htmlBuilder.appendSectionIfVisible(2131755664,
                    status, pioneer, baptismDate, birthDate);
		}

		// The contact values are taken from the TextViewContact text as displayed, not re-read
		// from args.
		if (withContacts || full)
			htmlBuilder.appendSectionIfAnyText(2131755175,
                    mobilePhone.getText().toString(), email.getText().toString());

		// Notes are taken straight from args, unlike the sections above, which are read from
		// views.
		if (full)
			htmlBuilder.appendMessageSection(args.getString("Notes"));

		htmlBuilder.share(callback, key);
	}

	/**
	 * An assignment is set only when the int under name equals 1. A frequency of 100 shows the
	 * plain string; any other value is inserted into the string as a template. For example, 75
	 * gives the template filled with formatPercent(75), and a missing frequency key reads as 0 and
	 * is formatted as well.
	 */
	protected boolean bindAssignment(TextView textView, int stringId, String name,
            String frequencyName) {
		boolean res = args.getInt(name) == 1;
		if (res) {
			textView.setVisibility(View.VISIBLE);

			int frequencyValue = args.getInt(frequencyName);
			if (frequencyValue == 100)
				textView.setText(stringId);
			else
				textView.setText(StringUtils.format(context, stringId,
                        MeetingNavigator.formatPercent(frequencyValue)));
		} else {
			textView.setVisibility(View.GONE);
		}

		return res;
	}

	/**
	 * Shows the row only when the int under name equals 1; a missing key reads as 0. It returns
	 * that result so callers can track whether any row in a section is visible.
	 */
	protected boolean bindFlag(TextView textView, String name) {
		boolean res = args.getInt(name) == 1;
		textView.setVisibility(res ? View.VISIBLE : View.GONE);

		return res;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every field is assigned here before onItemIdChanged runs, because that method touches
		// all of them.
		View view = inflater.inflate(R.layout.student_detail_fragment, container, false);

		firstName = (TextView) view.findViewById(R.id.txtFirstName);
		lastName = (TextView) view.findViewById(R.id.txtLastName);
		gender = (TextView) view.findViewById(R.id.txtGender);
		contactBadge = (QuickContactBadge) view.findViewById(R.id.quickContactBg);
		disabled = (TextView) view.findViewById(R.id.txtDisabled);

		studentAssignmentCaption = view.findViewById(R.id.ViewAssignmentStudentCaption);
		none = (TextView) view.findViewById(R.id.txtNone);
		bibleReading = (TextView) view.findViewById(R.id.txtBibleReading);
		assistant = (TextView) view.findViewById(R.id.txtAssistant);
		initialCall = (TextView) view.findViewById(R.id.txtInitialCall);
		returnVisits = (TextView) view.findViewById(R.id.txtReturnVisits);
		bibleStudy = (TextView) view.findViewById(R.id.txtBibleStudy);
		explaining = (TextView) view.findViewById(R.id.txtExplaining);
		talk = (TextView) view.findViewById(R.id.txtTalk);
		frequency = (TextView) view.findViewById(R.id.txtFrequency);

		publisherAssignmentCaption = view.findViewById(R.id.ViewAssignmentPublisherCaption);
		serviceGroup = (TextView) view.findViewById(R.id.txtServiceGroup);
		nonePublisher = (TextView) view.findViewById(R.id.txtNonePublisher);
		fieldServiceMeeting = (TextView) view.findViewById(R.id.txtFieldServiceMeeting);
		publicWitnessing = (TextView) view.findViewById(R.id.txtPublicWitnessing);
		publicMetropolitan = (TextView) view.findViewById(R.id.txtPublicMetropolitan);
		transport = (TextView) view.findViewById(R.id.txtTransport);

		otherAssignmentCaption = view.findViewById(R.id.ViewAssignmentOtherCaption);
		noneOther = (TextView) view.findViewById(R.id.txtNoneOther);
		prayers = (TextView) view.findViewById(R.id.txtPrayers);
		chairmanLamm = (TextView) view.findViewById(R.id.txtChairmanLAMM);
		treasures = (TextView) view.findViewById(R.id.txtTreasures);
		gems = (TextView) view.findViewById(R.id.txtGems);
		discussion = (TextView) view.findViewById(R.id.txtDiscussion);
		counselor = (TextView) view.findViewById(R.id.txtCounselor);
		living = (TextView) view.findViewById(R.id.txtLiving);
		congregationBookStudy = (TextView) view.findViewById(R.id.txtCongregationBS);
		readerBookStudy = (TextView) view.findViewById(R.id.txtReaderBS);
		chairmanPublicMeeting = (TextView) view.findViewById(R.id.txtChairmanPM);
		readerW = (TextView) view.findViewById(R.id.txtReaderW);

		attendantCaption = view.findViewById(R.id.ViewAttendantCaption);
		attendantReception = (TextView) view.findViewById(R.id.txtAttendantReception);
		attendantHall = (TextView) view.findViewById(R.id.txtAttendantHall);
		attendantSoundVideo = (TextView) view.findViewById(R.id.txtAttendantSoundVideo);
		attendantVideoconference = (TextView) view.findViewById(R.id.txtAttendantVideoconference);
		attendantMicrophones = (TextView) view.findViewById(R.id.txtAttendantMicrophones);
		attendantStage = (TextView) view.findViewById(R.id.txtAttendantStage);

		infoCaption = (ViewCaption) view.findViewById(R.id.ViewInfoCaption);
		status = (TextView) view.findViewById(R.id.txtStatus);
		baptismDate = (TextView) view.findViewById(R.id.txtDateBapt);
		birthDate = (TextView) view.findViewById(R.id.txtDateBirth);
		pioneer = (TextView) view.findViewById(R.id.txtPioneer);

		phonesCaption = (ViewCaption) view.findViewById(R.id.ViewPhonesCaption);
		mobilePhone = (TextViewContact) view.findViewById(R.id.txtMobile);
		email = (TextViewContact) view.findViewById(R.id.txtEmail);

		familyCaption = (ViewCaption) view.findViewById(R.id.ViewFamilyCaption);
		family = (TextView) view.findViewById(R.id.txtFamily);

		notesCaption = (ViewCaption) view.findViewById(R.id.ViewNotesCaption);
		notes = (TextView) view.findViewById(R.id.txtNotes);

		// The profile flags must exist before onItemIdChanged. It is called here so the current
		// item is bound as soon as the views are looked up.
		rights = new MeetingNavigator.ProfileFlags(context);
		onItemIdChanged();
		return view;
	}

	@Override
	public void onDestroy() {
		// Tears down loader 0 before the fragment goes away.
		stopLoader();
		super.onDestroy();
	}

	/**
	 * Runs queryStudentSchedule for one row id on the loader's background thread and returns the
	 * resulting cursor to onLoadFinished.
	 */
	public final static class StudentCursorLoader extends androidx.loader.content.CursorLoader {
		private Context context;
		private long rowId;

		public StudentCursorLoader(Context context, Bundle args) {
			super(context);
			this.context = context;
			// The row id is read once at construction from the bundle's _ID key. A missing key
			// gives 0.
			this.rowId = args.getLong(BaseColumns._ID);
		}

		@SuppressWarnings({ "resource" })
		@Override
		public Cursor loadInBackground() {
			Cursor res;
			// A new queries object is opened for each load and closed in the finally block, even
			// if the query throws.
			MeetingScheduleQueries queries = new MeetingScheduleQueries(context, true);
			try {
				queries.useFixedRequestCode();
				res = queries.queryStudentSchedule(rowId);
				// Touch the cursor so its rows are read before the queries object is closed
				if (res != null)
					res.getCount();
				return res;
			} finally {
				queries.close();
			}
		}
	}
}
