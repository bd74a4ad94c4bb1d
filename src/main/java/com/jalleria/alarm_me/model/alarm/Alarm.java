package com.jalleria.alarm_me.model.alarm;

import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings;
import com.jalleria.alarm_me.database.AlarmsTable;
import com.jalleria.alarm_me.database.UserPreferenceTable;
import com.jalleria.alarm_me.model.Distance;
import com.jalleria.alarm_me.model.alarm_settings.AlarmRingtone;
import com.jalleria.alarm_me.model.enums.DistanceUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Immutable apart from the alert type list, which getAlertTypes hands out as the live internal
 * list.
 */
public class Alarm implements Serializable {

	private final int alarmId;
	private final String title;
	private final Distance radius;
	private final List<AlertType> alertTypes = new ArrayList<>();
	private final AlarmSettings schedule;
	private final AlarmRingtone alert;
	private final NamedLocation location;
	private final String note;

	private Alarm(int alarmId, String title, Distance radius, List<AlertType> alertTypes,
			AlarmRingtone alert, AlarmSettings schedule, NamedLocation location, String note) {
		this.alarmId = alarmId;
		this.title = title;
		this.radius = radius;
		this.note = note;
		this.alertTypes.addAll(alertTypes);
		this.alert = alert;
		this.schedule = schedule;
		this.location = location;
	}

	public static AlarmBuilder newBuilder() {
		// A new alarm starts with NO_ALARM_ID until one is given through buildWithId.
		return new AlarmBuilder(Integer.valueOf(AlarmBuilder.NO_ALARM_ID));
	}

	public static AlarmBuilder editBuilder(Alarm source) {
		if (source == null) {
			throw new IllegalArgumentException("Cannot edit a null alarm!");
		}
		// Editing needs a stored id; the source is kept so callers can compare against the
		// original.
		if (source.getAlarmId() == AlarmBuilder.NO_ALARM_ID) {
			throw new IllegalArgumentException("Trying to edit an alarm that has a NO_ALARM_ID identifier");
		}
		return new AlarmBuilder(source)
				.setSource(source);
	}

	public int getAlarmId() {
		return this.alarmId;
	}

	public Distance getRadius() {
		return this.radius;
	}

	public List<AlertType> getAlertTypes() {
		return this.alertTypes;
	}

	public AlarmSettings getSchedule() {
		return this.schedule;
	}

	public String getTitle() {
		return this.title;
	}

	public NamedLocation getLocation() {
		return this.location;
	}

	public AlarmRingtone getAlert() {
		return this.alert;
	}

	public String getNote() {
		return this.note;
	}

	public static class AlarmBuilder implements Serializable {

		/**
		 * The value -1 marks an alarm that has not been saved. The field is public and not final,
		 * so code elsewhere can change it.
		 */
		public static int NO_ALARM_ID = -1;

		private Integer alarmId = null;
		private Alarm source = null;
		private NamedLocation.NamedLocationBuilder locationBuilder = new NamedLocation.NamedLocationBuilder();
		private String title = null;
		private Distance.DistanceBuilder radiusBuilder = Distance.newBuilder();
		private List<AlertType> alertTypes = new ArrayList<AlertType>();
		private AlarmSettings schedule;
		private AlarmRingtone.RingtoneBuilder alertBuilder = AlarmRingtone.builder();
		private String note;

		private AlarmBuilder(Integer alarmId) {
			this.alarmId = alarmId;
		}

		private AlarmBuilder(Alarm toEdit) {
			this(Integer.valueOf(toEdit.getAlarmId()));
			copyFrom(toEdit);
		}

		/**
		 * Overwrites the builder state with the source alarm's state but keeps this builder's id.
		 * Throws a NullPointerException if the alarm has no location.
		 */
		public void copyFrom(Alarm source) {
			locationBuilder.copyFrom(source.getLocation());
			setTitle(source.getTitle());
			setRadius(source.getRadius());
			setAlertTypes(source.getAlertTypes());
			setSchedule(source.getSchedule());
			setAlert(source.getAlert());
			setNote(source.getNote());
		}

		/**
		 * Applies the predetermined template to this {@link AlarmBuilder} instance.
		 * </p>
		 * This method REPLACES the current settings with those of the predetermined template. The
		 * "predetermined template" refers to the alarm information that is extracted from the alarm marked as the CDA
		 * from <code>table</code> AND uses the CDA identified from <code>userPreferenceTable</code>.
		 * 
		 * @param table
		 *            the table that contains the CDA and is used to get the suggested alarm name
		 * @param userPreferenceTable
		 *            the table that tracks the CDA
		 * @return the current AlarmBuilder instance but with its settings replaced with those of the predetermined
		 *         template
		 */
		public AlarmBuilder applyTemplate(AlarmsTable table, UserPreferenceTable userPreferenceTable) {
			// Throws a NullPointerException if no alarm exists for the CDA id. Location, schedule and
			// note are left unchanged.
			int cdaId = userPreferenceTable.getDefaultAlarmId();

			// set the suggested alarm name
			setTitle(table.nextAlarmName());

			Alarm cdaAlarm = table.getAlarm(cdaId);

			setAlertTypes(cdaAlarm.getAlertTypes());
			setRadius(cdaAlarm.getRadius());
			setAlert(cdaAlarm.getAlert());

			return this;
		}

		private AlarmBuilder setSource(Alarm source) {
			this.source = source;
			return this;
		}

		public Alarm getSource() {
			return this.source;
		}

		public NamedLocation.NamedLocationBuilder getLocationBuilder() {
			return this.locationBuilder;
		}

		public AlarmBuilder setLocation(final NamedLocation location) {
			this.locationBuilder.copyFrom(location);
			return this;
		}

		public AlarmBuilder setNote(String note) {
			this.note = note;
			return this;
		}

		public AlarmBuilder setRadius(Distance radius) {
			this.radiusBuilder.copyFrom(radius);
			return this;
		}

		/**
		 * Sets the radius builder's unit to kilometers in place.
		 */
		public void convertRadiusToKilometers() {
			this.radiusBuilder.setKilometers();
		}

		public AlarmBuilder setRadius(double value, DistanceUnit unit) {
			// Replaces the builder instead of updating it, so a reference taken earlier from
			// getRadiusBuilder stops affecting the build.
			this.radiusBuilder = Distance.newBuilder()
					.setValue(value)
					.setUnit(unit);
			return this;
		}

		public AlarmBuilder setAlertTypes(List<AlertType> alertTypes) {
			this.alertTypes.clear();
			// A null or empty list clears the types and leaves the ringtone stream unchanged.
			if (alertTypes == null || alertTypes.isEmpty()) {
				return this;
			}
			
			this.alertTypes.addAll(alertTypes);

			// SPEAKER wins over HEADPHONE when both are present, matching findAudioStream only if
			// SPEAKER comes first in the list.
			if (alertTypes.contains(AlertType.SPEAKER)) {
				this.getAlertBuilder().getVolumeBuilder().setStreamType(AlertType.SPEAKER.getStreamType());
			}
			else if (alertTypes.contains(AlertType.HEADPHONE)){
				this.getAlertBuilder().getVolumeBuilder().setStreamType(AlertType.HEADPHONE.getStreamType());
			}
			else {
				this.getAlertBuilder().getVolumeBuilder().setStreamType(null);
			}
			return this;
		}

		public Distance.DistanceBuilder getRadiusBuilder() {
			return this.radiusBuilder;
		}

		public String getTitle() {
			return this.title;
		}

		public AlarmBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public List<AlertType> getAlertTypes() {
			return this.alertTypes;
		}

		public AlarmSettings getSchedule() {
			return this.schedule;
		}

		public AlarmBuilder setSchedule(AlarmSettings schedule) {
			this.schedule = schedule;
			return this;
		}

		public AlarmRingtone.RingtoneBuilder getAlertBuilder() {
			return this.alertBuilder;
		}

		public AlarmBuilder setAlert(AlarmRingtone ringtone) {
			this.alertBuilder.copyFrom(ringtone);
			return this;
		}

		public String getNote() {
			return this.note;
		}

		public Alarm build() {
			return buildWithId(this.alarmId);
		}

		public Alarm buildWithId(final Integer id) {
			// The ringtone is built only when an audio output is chosen; otherwise the alarm's
			// alert is null.
			return new Alarm(id,
					this.title,
					this.radiusBuilder.build(),
					this.alertTypes,
					AlertType.usesAudioOutput(this.alertTypes) ? this.alertBuilder.build() : null,
					this.schedule,
					this.locationBuilder.build(),
					this.note);
		}
	}
}
