/*
 * Keeps the feedback prompt's state in one row with ID 1, which insertDefaultFeedbackRow creates
 * during database creation. Each public update method opens a writable database, changes only its
 * own columns on that row, then closes the database.
 */
package com.jalleria.alarm_me.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.calendar.TimeConversions;

import java.util.Date;

/**
 * Stores the state of the feedback prompt in a single row.
 */
public class FeedbackTable {

    private static final Logger log = new Logger(FeedbackTable.class);

    public static void insertDefaultFeedbackRow(SQLiteDatabase db) {
        final ContentValues cv = new ContentValues();
        // The table has no key constraint on ID, so this single insert is what keeps it to one
        // row. The db belongs to onCreate and is not closed here.
        cv.put(ID, 1);
        // A typed null local is used because a bare null literal would match several
        // ContentValues.put overloads and not compile.
        final String noMessage = null;
        cv.put(COLUMN_FEEDBACK_MSG, noMessage);
        cv.put(COLUMN_REMIND_ME_LATER, noMessage);
        cv.put(COLUMN_SENT_FEEDBACK, 0);
        // A new row starts unsent at step 1, the same step updateRemindLater falls back to.
        cv.put(COLUMN_STEP_TO_RESUME, 1);
        db.insert(TABLE_NAME, null, cv);
    }

    /**
     * Saves the message / sets in place & there is only 1 message at a particular time.
     */
    public static void updateFeedbackMessage(String message, AlarmsDbHelper dbHelper) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        final ContentValues cv = new ContentValues();
        cv.put(COLUMN_FEEDBACK_MSG, message);

        // Overwrites any earlier message; if row 1 is missing, zero rows change and nothing
        // reports it.
        db.update(TABLE_NAME, cv, ID + " = 1", null);
        db.close();
    }

    /**
     * Will store a time to remind the user again to send us feedback. Takes the user's current
     * time and adds 10 hours to it.
     */
    public static void updateRemindLater(Integer currentStepToResume, AlarmsDbHelper dbHelper) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        // 60 * 10 = 600 minutes. Example: now at 20:00 stores 06:00 the next day, as text from
        // UserTimeDao.formatDate.
        final long tenHoursAsTime = TimeConversions.minutesToMillisInt(60 * 10);
        final long nowMillis = UserTimeDao.now().getTime();
        final long plusTenHoursAsMs = nowMillis + tenHoursAsTime;
        final String timeInString = UserTimeDao.formatDate(new Date(plusTenHoursAsMs));

        final ContentValues cv = new ContentValues();
        cv.put(COLUMN_REMIND_ME_LATER, timeInString);
        // Null means there is no step to keep, so the row returns to step 1.
        if (currentStepToResume != null) {
            cv.put(COLUMN_STEP_TO_RESUME, currentStepToResume);
        } else {
            final int revert = 1;
            cv.put(COLUMN_STEP_TO_RESUME, revert);
        }
        db.update(TABLE_NAME, cv, ID + " = 1", null);
        db.close();
    }

    /**
     * Marks the feedback as sent.
     */
    public static void markFeedbackSent(AlarmsDbHelper dbHelper) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        final ContentValues cv = new ContentValues();
        cv.put(COLUMN_SENT_FEEDBACK, 1);

        db.update(TABLE_NAME, cv, ID + " = 1", null);
        db.close();
    }

    private static final String ID = "ID";
    private static final String TABLE_NAME = "FeedbackTable";

    private static final String COLUMN_FEEDBACK_MSG = "COLUMN_FEEDBACK_MSG";
    private static final String COLUMN_SENT_FEEDBACK = "COLUMN_SENT_FEEDBACK";
    private static final String COLUMN_REMIND_ME_LATER = "COLUMN_REMIND_ME_LATER";
    private static final String COLUMN_STEP_TO_RESUME = "COLUMN_STEP_TO_RESUME";

    private static final String CREATE = "CREATE TABLE " + TABLE_NAME + "("
            + ID + " INTEGER NOT NULL,"
            + COLUMN_FEEDBACK_MSG + " TEXT,"
            + COLUMN_SENT_FEEDBACK + " INTEGER NOT NULL,"
            + COLUMN_REMIND_ME_LATER + " TEXT,"
            + COLUMN_STEP_TO_RESUME + " INTEGER"
            + ");";

    public static String getCreateSql() {
        return CREATE;
    }

}
