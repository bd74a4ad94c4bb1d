package com.jalleria.alarm_me.model.alarm;

import android.media.AudioManager;

import com.jalleria.alarm_me.R;

import java.util.List;

/**
 * Each type carries light and dark icon resources, a label and, for audio outputs only, an
 * AudioManager stream type.
 */
public enum AlertType {

	// These icons are {@link Drawable} resource identifiers
	@Deprecated
	TEXT_MESSAGE(R.drawable.message_icon, R.drawable.message_icon_dark, R.string.text_message, null),
	/**
	 * Types without a stream use null, which getStreamType hands back to callers.
	 */
	VIBRATE(R.drawable.ic_noun_vibrate_lite, R.drawable.ic_noun_vibrate_dark, R.string.vibrate, null),
	/**
	 * Speaker output uses the alarm stream and headphone output uses the music stream, so the
	 * alarm volume setting applies through different system stream volumes.
	 */
	SPEAKER(R.drawable.ic_noun_volume_lite, R.drawable.ic_noun_volume_dark, R.string.speaker, AudioManager.STREAM_ALARM),
	HEADPHONE(R.drawable.ic_noun_headphones_lite, R.drawable.ic_noun_headphones_dark, R.string.headphone, AudioManager.STREAM_MUSIC);

	private final Integer lightIcon;
	private final Integer darkIcon;
	private final Integer labelResId;
	private final Integer streamType;

	private AlertType(Integer lightIcon, Integer darkIcon, Integer labelResId, Integer streamType) {
		this.lightIcon = lightIcon;
		this.darkIcon = darkIcon;
		this.labelResId = labelResId;
		this.streamType = streamType;
	}

	/**
	 * Returns true if the provided {@link AlertType} list requires an audio output mechanism
	 * (such as {@link AlertType#SPEAKER} or {@link AlertType#HEADPHONE}). This method returns
	 * false if the list is null or empty OR if the list does not have either of these values in
	 * them
	 * </p>
	 * @param alertTypes the {@link AlertType} list in question
	 *
	 * @return true if the provided {@link AlertType} list requires an audio output mechanism,false
	 * 			otherwise
	 */
	public static boolean usesAudioOutput(List<AlertType> alertTypes) {
		if (alertTypes == null || alertTypes.isEmpty()) {
			return false;
		} else {
			return alertTypes.contains(AlertType.SPEAKER)
					|| alertTypes.contains(AlertType.HEADPHONE);
		}
	}

	/**
	 * Returns the stream type for an {@link AlertType}, if one is available in the list.
	 *
	 * @param alertTypes the list of alerts to check
	 * @return the stream type (if one exists in the list) from the {@link AlertType#SPEAKER} or
	 * 			{@link AlertType#HEADPHONE}, null otherwise
	 */
	public static Integer findAudioStream(List<AlertType> alertTypes) {
		if (alertTypes == null || alertTypes.isEmpty()) {
			return null;
		}

		// Returns the stream of the first audio type in list order, so [HEADPHONE, SPEAKER] gives
		// the music stream.
		for (AlertType alert : alertTypes) {
			switch (alert) {
			case SPEAKER:
			case HEADPHONE:
				return alert.getStreamType();
			default:
				break;
			}
		}
		return null;
	}

	public Integer getLightIcon() {
		return this.lightIcon;
	}

	public Integer getDarkIcon() {
		return this.darkIcon;
	}

	public Integer getStreamType() {
		return this.streamType;
	}
}
