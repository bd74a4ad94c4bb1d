/*
 * Rewrites stored date strings from the legacy "MMM-dd-yyyy HH:mm:ss" text into the format
 * produced by UserTimeDao.formatDate. migrate visits FeedbackTable, ptable and UserTimeChecker in
 * turn. For each it reads only the row with id 1, reparses its date columns and writes them back.
 * Each step returns early when that row is missing or holds no dates, so a partly filled database
 * is left alone.
 */
package com.jalleria.alarm_me.database.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.database.UserTimeDao;
import com.jalleria.alarm_me.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LegacyDateMigration {
	
	private static final Logger log = new Logger(LegacyDateMigration.class);	
	
	public static void migrate(SQLiteDatabase db) {
		// Each step reads and writes only its own table, so none depends on another having run.
		migrateRemindMeLater(db);
		migrateLastUsed(db);
		migrateUserTimeChecker(db);
	}

	private static void migrateRemindMeLater(SQLiteDatabase db) {
		String query = "Select * from FeedbackTable where ID = 1";
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.getCount() <= 0) {
			cursor.close();
			return;
		}
		
		cursor.moveToFirst();
		String remindMeLaterString = cursor.getString(cursor.getColumnIndex("COLUMN_REMIND_ME_LATER"));
		cursor.close();
		// A NULL value stays NULL and is not formatted.
		if (remindMeLaterString == null) {
			return;
		}
		String remindMeLaterDateReformatted = reencodeDateString(remindMeLaterString);
		ContentValues values = new ContentValues();
		values.put("COLUMN_REMIND_ME_LATER", remindMeLaterDateReformatted) ;
		db.update("FeedbackTable", values, "ID = 1", null);		
	}
	
	
	private static void migrateLastUsed(SQLiteDatabase db) {
		String query = "Select * from ptable where ID = 1";
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.getCount() <= 0) {
			cursor.close();
			return;
		}
		
		cursor.moveToFirst();
		String lastUsed = cursor.getString(cursor.getColumnIndex("cLU"));
		cursor.close();
		if (lastUsed == null) {
			return;
		}
		String lastUsedDateReformatted = reencodeDateString(lastUsed);
		ContentValues values = new ContentValues();
		values.put("cLU", lastUsedDateReformatted) ;
		db.update("ptable", values, "ID = 1", null);			
	}
	
	
	private static void migrateUserTimeChecker(SQLiteDatabase db) {
		
		String query = "Select * from UserTimeChecker where COLUMN_ID = 1";
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.getCount() <= 0) {
			cursor.close();
			return;
		}
		
		cursor.moveToFirst();

		String dayLastUsed = cursor.getString(cursor.getColumnIndex("COLUMN_DAY_LAST_USED"));
		String freeSubStartTime = cursor.getString(cursor.getColumnIndex("COLUMN_FREE_SUB_START_TIME"));
		String freeSubEndTime = cursor.getString(cursor.getColumnIndex("COLUMN_FREE_SUB_END_TIME"));
		String adLastShown = cursor.getString(cursor.getColumnIndex("COLUMN_LAST_SHOWN_AD"));
		
		cursor.close();
		// The row is skipped only when all four columns are NULL. Otherwise only the non-null ones
		// are put into values, so a NULL column is never overwritten.
		if (dayLastUsed == null && freeSubStartTime == null && freeSubEndTime == null  && adLastShown == null) {
			return;
		}
				
		ContentValues values = new ContentValues();
		String dayLastUsedDateReformatted = reencodeDateString(dayLastUsed);	
		if (dayLastUsed != null) {
			values.put("COLUMN_DAY_LAST_USED", dayLastUsedDateReformatted) ;
		}
		
		String freeSubStartDateReformatted = reencodeDateString(freeSubStartTime);	
		if (freeSubStartTime != null) {
			values.put("COLUMN_FREE_SUB_START_TIME", freeSubStartDateReformatted) ;
		}
		
		String freeSubEndDateReformatted = reencodeDateString(freeSubEndTime);	
		if (freeSubEndTime != null) {
			values.put("COLUMN_FREE_SUB_END_TIME", freeSubEndDateReformatted) ;
		}
		
		String adLastShownDateReformatted = reencodeDateString(adLastShown);	
		if (adLastShown != null) {
			values.put("COLUMN_LAST_SHOWN_AD", adLastShownDateReformatted);			
		}
		db.update("UserTimeChecker", values, "COLUMN_ID = 1", null);		
	}
	
	
	/**
	 * Parses with the legacy pattern and formats with the current one. A string that no locale can
	 * parse gives a null Date, which is then passed to formatDate.
	 */
	private static String reencodeDateString(String formatted) {
		Date date = parseLegacyDate(formatted);
		return UserTimeDao.formatDate(date);
	}	
		
    /**
     * Returns null for null input. The first attempt uses the default locale. Because MMM is a
     * month name, text written under another locale fails there, so the same pattern is retried
     * with each available locale and the first one that parses wins. If none parse, the failure is
     * logged as a RuntimeException that is not thrown, and null is returned.
     */
    public static Date parseLegacyDate(String formattedDate) {
    	Date d = null;
    	if (formattedDate == null) {
			return null;
		}
    	boolean isFailure = false;
    	
    	SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss");
		try {
			d = sdf.parse(formattedDate);
		} catch (ParseException e1) {
			log.logError("unable to parse: "+formattedDate, e1);
			isFailure = true;
		}
    	if (isFailure) {
			// retry the same pattern with every available locale
			Locale[] locs = Locale.getAvailableLocales(); 
			for (Locale loc : locs) {
				sdf = new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss", loc);
				try {
					d = sdf.parse(formattedDate);	
					return d;
				} catch (ParseException e) {
					log.logError("unable to parse: "+formattedDate, e);
				}
			}
    		RuntimeException exception = new RuntimeException("Failed to convert old Date String:"+formattedDate+" to new Format");
    		log.logThrowable(exception);
    	}
        return d;
    }
}
