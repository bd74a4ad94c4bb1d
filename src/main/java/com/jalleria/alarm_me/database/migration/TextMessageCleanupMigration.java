/*
 * Removes text-message data from the stored alarms. Main-alarm notifications are grouped by alarm
 * id, and alarms whose only notification is TEXT_MESSAGE are deleted along with their schedules,
 * main-alarm descriptions and VanillaLoc rows. Every TEXT_MESSAGE notification row is also
 * removed. After that, txt_id is cleared on all AlarmsV2 rows and the contacts and saved-message
 * tables are emptied.
 */
package com.jalleria.alarm_me.database.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.database.AlarmScheduleTable;
import com.jalleria.alarm_me.database.DescriptionTable;
import com.jalleria.alarm_me.database.InClause;
import com.jalleria.alarm_me.database.NotificationKind;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.model.SparseList;
import com.jalleria.alarm_me.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class TextMessageCleanupMigration extends MigrationBase {

		private static final Logger log = new Logger(TextMessageCleanupMigration.class);
	
	public TextMessageCleanupMigration(SQLiteDatabase db) {
		super(db);
	}
	
	public void upgrade() {
		log.logCrash("Deleting all Text Message Objects");
		deleteTextNotificationsAndAlarms();
	}

	private void deleteTextMessageRows() {
		log.logCrash("Deleting all Text Message Objects");
		log.logCrash("...deleting all contacts");
		getDatabase().delete("SendToContactsTable", null, null);
		log.logCrash("...deleting all saved message");
		getDatabase().delete("TextMessageTable", null, null);
		
	}


	private void deleteTextNotificationsAndAlarms() {
		SparseList<List<String>> notificationsByAlarmId = new SparseList<List<String>>();
		
		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery("SELECT * FROM Notifications WHERE notification_for = ?", new String[] { NotificationKind.MAIN_ALARM_NOTIFICATION.name()});
			// With no main-alarm notifications the method returns from here, so the txt_id
			// clearing and table emptying at the end do not run either.
			if (cursor == null || cursor.getCount() <= 0) {
				return;					
			} 
			cursor.moveToFirst();
			
			do {
				int alarmId = cursor.getInt(cursor.getColumnIndex("alarmId"));
				String notification = cursor.getString(cursor.getColumnIndex("notification"));
				List<String> existingNotifications = notificationsByAlarmId.get(alarmId);
				if (existingNotifications == null) {
					List<String> newNotificationsList = new ArrayList<String>();
					newNotificationsList.add(notification);
					notificationsByAlarmId.put(alarmId, newNotificationsList);
				} else {
					existingNotifications.add(notification);
				}
			} while (cursor.moveToNext());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// An alarm qualifies only if its list has exactly one entry and that entry is
		// TEXT_MESSAGE. Alarm 5 with [TEXT_MESSAGE] is deleted, while [TEXT_MESSAGE, another type]
		// or a duplicated [TEXT_MESSAGE, TEXT_MESSAGE] keeps the alarm.
		List<Integer> alarmIdsToDelete = new ArrayList<Integer>();
		for (Integer alarmId : notificationsByAlarmId.keys()) {
			List<String> notificationsForAlarm = notificationsByAlarmId.get(alarmId.intValue());
			if (notificationsForAlarm.size() == 1 &&
				notificationsForAlarm.contains(AlertType.TEXT_MESSAGE.name())) {
				alarmIdsToDelete.add(alarmId);
			}
		}
		// This delete comes after the candidates are collected, because the lists were built from
		// these rows. It has no notification_for filter, so TEXT_MESSAGE rows of every kind are
		// removed.
		getDatabase().delete("Notifications", "notification = ?", new String[] { AlertType.TEXT_MESSAGE.name() });
		
		
		if (alarmIdsToDelete.isEmpty() == false) {
			// getClause() and getArgs() are used as a pair: the clause goes into the WHERE text
			// and the ids, turned into strings by the stringifier, are bound as arguments.
			InClause<Integer> alarmIdInClause = new InClause<Integer> (
					alarmIdsToDelete,	
					new InClause.Stringifier<Integer>() {
						@Override
						public String map(Integer i) {
							return i.toString();
						}					
					});
			
			AlarmScheduleTable.deleteSchedules(alarmIdInClause, getDatabase());
			DescriptionTable.deleteDescriptionsFor(alarmIdInClause, NotificationKind.MAIN_ALARM_NOTIFICATION, getDatabase());
			
			// VanillaLoc ids are read before the AlarmsV2 rows are removed, because they are found
			// through those rows and could not be looked up afterwards.
			List<Integer> vanillaLocIdsToDelete = queryVanillaLocIds(alarmIdInClause);
			String deleteAlarmsQuery = "id in "+alarmIdInClause.getClause();
			
			getDatabase().delete("AlarmsV2", deleteAlarmsQuery, alarmIdInClause.getArgs());
			
			if (vanillaLocIdsToDelete.isEmpty() == false) {
				InClause<Integer> vanillaLocInClause = new InClause<Integer> (
						vanillaLocIdsToDelete,	
						new InClause.Stringifier<Integer>() {
							@Override
							public String map(Integer i) {
								return i.toString();
							}					
						});
				
				String deleteFromClause = "id in "+vanillaLocInClause.getClause();
				getDatabase().delete("VanillaLoc", deleteFromClause, vanillaLocInClause.getArgs());
			}
		}
		clearTxtIdColumn();
		deleteTextMessageRows();
	}


	private List<Integer> queryVanillaLocIds(InClause<Integer> alarmIdInClause) {
		List<Integer> vanillaLocIds = new ArrayList<Integer>();
		
		String query = "SELECT vanillaLoc_id FROM AlarmsV2 WHERE id in "+alarmIdInClause.getClause();
		Cursor c = null;
		try {
			c = getDatabase().rawQuery(query, alarmIdInClause.getArgs());
			if (c == null || c.getCount() <= 0) {
				return vanillaLocIds;				
			}
			c.moveToFirst();
			do {
				int vanillaLocId = c.getInt(c.getColumnIndex("vanillaLoc_id"));
				vanillaLocIds.add(Integer.valueOf(vanillaLocId));
			} while (c.moveToNext());
			
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return vanillaLocIds;
	}	

	
	/**
	 * Sets txt_id to NULL on every AlarmsV2 row, with no WHERE clause, before the text message
	 * rows it pointed at are deleted.
	 */
	private void clearTxtIdColumn() {
		ContentValues cv = new ContentValues();
		cv.putNull("txt_id");
		getDatabase().update("AlarmsV2", cv, null, null);
	}
			
}
