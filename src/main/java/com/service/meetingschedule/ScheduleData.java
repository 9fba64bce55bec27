package com.service.meetingschedule;

import com.service.common.CommonUtils.DateValue;

/** The rows that AttendantCursor and LocationGroupCursor show. */
public class ScheduleData {

	/** One attendant week: texts are the names per card, counts the number of brothers per card. */
	public static class SlotInfo {
		public long slotId, rowId;
		public int weekType, talkCount, demoCount, readingCount, chairCount, prayerCount, songCount;
		public DateValue weekDate;
		public String reception, hall, soundVideo, videoconference, microphones, stage, meetingName, roleName;
	}

	/** One field service assignment. */
	public static class AssignmentRecord {
		public long id, locationId;
		public int groupId, flag, hallId, conductorId;
		public DateValue date;
		public String locationName, groupDesc, code, detail, conductorName, groupFilter, groupNames, ownerName,
				dateText, dayFilter, sql;
		public Person conductor;

		public static class Person {
			public long id;
			public String name;
			public int favorite;
		}
	}
}
