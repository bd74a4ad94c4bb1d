/*
 * Adds three integer preference columns to UserPreference, each with a default value so that
 * existing rows take it on without a separate update. Each statement is built by AlarmsDbHelper,
 * logged inside square brackets, then run on the database held by MigrationBase.
 */
package com.jalleria.alarm_me.database.migration;

import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.util.Brackets;
import com.jalleria.alarm_me.util.Logger;

public class AudioFadeMigration extends MigrationBase {
	
	private static final Logger log = new Logger(AudioFadeMigration.class);

	public AudioFadeMigration(SQLiteDatabase db) {
		super(db);
	}

	public void upgrade() {
		// The default is passed as the text "1" and goes into the generated statement.
		String mediaFadeColumnAddQuery = AlarmsDbHelper.alterTableAddColumnWithDefault(
				"UserPreference", "isMediaFadeEnabled",
				AlarmsDbHelper.ColumnType.INTEGER, "1");
		
		log.logInfo("Executing query..."+Brackets.wrapSquareBrackets(mediaFadeColumnAddQuery));
		getDatabase().execSQL(mediaFadeColumnAddQuery);	
		
		
		// The two fade-level columns share the default 3, which is set apart from the media fade
		// flag above.
		String externalAudioFadeColumnAddQuery = AlarmsDbHelper.alterTableAddColumnWithDefault(
				"UserPreference", "externalAudioFade",
				AlarmsDbHelper.ColumnType.INTEGER, "3");
		
		log.logInfo("Executing query..."+Brackets.wrapSquareBrackets(externalAudioFadeColumnAddQuery));
		getDatabase().execSQL(externalAudioFadeColumnAddQuery);		
		
		String ringtonAudioFadeColumnAddQuery = AlarmsDbHelper.alterTableAddColumnWithDefault(
				"UserPreference", "ringtoneAudioFade",
				AlarmsDbHelper.ColumnType.INTEGER, "3");
		log.logInfo("Executing query..."+Brackets.wrapSquareBrackets(ringtonAudioFadeColumnAddQuery));
		getDatabase().execSQL(ringtonAudioFadeColumnAddQuery);	
	}	
}
