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
	private final Distance volume;
	private final List<AlertType> alertTypes = new ArrayList<>();
	private final AlarmSettings repeat;
	private final AlarmRingtone alert;
	private final Sound sound;
	private final String note;

	private Alarm(int alarmId, String title, Distance volume, List<AlertType> alertTypes,
			AlarmRingtone alert, AlarmSettings repeat, Sound sound, String note) {
		this.alarmId = alarmId;
		this.title = title;
		this.volume = volume;
		this.note = note;
		this.alertTypes.addAll(alertTypes);
		this.alert = alert;
		this.repeat = repeat;
		this.sound = sound;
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

	public Distance getVolume() {
		return this.volume;
	}

	public List<AlertType> getAlertTypes() {
		return this.alertTypes;
	}

	public AlarmSettings getRepeat() {
		return this.repeat;
	}

	public String getTitle() {
		return this.title;
	}

	public Sound getSound() {
		return this.sound;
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
		private Sound.SoundBuilder soundBuilder = new Sound.SoundBuilder();
		private String title = null;
		private Distance.DistanceBuilder volumeBuilder = Distance.newBuilder();
		private List<AlertType> alertTypes = new ArrayList<AlertType>();
		private AlarmSettings repeat;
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
		 * Throws a NullPointerException if the alarm has no sound.
		 */
		public void copyFrom(Alarm source) {
			soundBuilder.copyFrom(source.getSound());
			setTitle(source.getTitle());
			setVolumeSettings(source.getVolume());
			setAlertTypes(source.getAlertTypes());
			setRepeat(source.getRepeat());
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
			// Throws a NullPointerException if no alarm exists for the CDA id. Sound, repeat and
			// note are left unchanged.
			int cdaId = userPreferenceTable.getDefaultAlarmId();

			// set the suggested alarm name
			setTitle(table.nextAlarmName());

			Alarm cdaAlarm = table.getAlarm(cdaId);

			setAlertTypes(cdaAlarm.getAlertTypes());
			setVolumeSettings(cdaAlarm.getVolume());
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

		public Sound.SoundBuilder getSoundBuilder() {
			return this.soundBuilder;
		}

		public AlarmBuilder setSound(final Sound source) {
			this.soundBuilder.copyFrom(source);
			return this;
		}

		public AlarmBuilder setNote(String note) {
			this.note = note;
			return this;
		}

		public AlarmBuilder setVolumeSettings(Distance settings) {
			this.volumeBuilder.copyFrom(settings);
			return this;
		}

		/**
		 * Sets the volume builder's unit to kilometers in place.
		 */
		public void applyVolume() {
			this.volumeBuilder.setKilometers();
		}

		public AlarmBuilder setVolume(double value, DistanceUnit unit) {
			// Replaces the builder instead of updating it, so a reference taken earlier from
			// getVolumeBuilder stops affecting the build.
			this.volumeBuilder = Distance.newBuilder()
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

		public Distance.DistanceBuilder getVolumeBuilder() {
			return this.volumeBuilder;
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

		public AlarmSettings getRepeat() {
			return this.repeat;
		}

		public AlarmBuilder setRepeat(AlarmSettings repeat) {
			this.repeat = repeat;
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
					this.volumeBuilder.build(),
					this.alertTypes,
					AlertType.usesAudioOutput(this.alertTypes) ? this.alertBuilder.build() : null,
					this.repeat,
					this.soundBuilder.build(),
					this.note);
		}
	}
}
