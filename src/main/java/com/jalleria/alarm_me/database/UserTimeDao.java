/*
 * Keeps a single-row table of app usage facts: the last time the app was used, a count of usage
 * days, flags, and a free-subscription start/end window. Dates are stored as text in the
 * DATE_FORMAT_TO_USE pattern. They are written with formatDate or currentDateString and read back
 * with parseDate. insertDefaultRow creates the row with id 1, writes target id 1, and reads take
 * the first row returned. Each method that takes an AlarmsDbHelper opens its own readable or
 * writable database and closes it before returning, so updateDayUsage opens and closes the
 * database three times.
 */
package com.jalleria.alarm_me.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.model.Duration2;
import com.jalleria.alarm_me.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UserTimeDao {

    private static final Logger log = new Logger(UserTimeDao.class);

    /**
     * Shared by every write and parse; precision is seconds, so milliseconds are dropped when a
     * date is stored.
     */
    private static final String DATE_FORMAT_TO_USE = "MM-dd-yyyy HH:mm:ss";

    private static final String TABLE_NAME = "UserTimeChecker";
    private static final String TABLE_COLUMN_ID = "COLUMN_ID";
    private static final String TABLE_DAY_LAST_USED = "COLUMN_DAY_LAST_USED";
    private static final String TABLE_DAYS_USAGE = "COLUMN_DAYS_USAGE";
    private static final String TABLE_REMINDER_TURN_ON_ALARM = "COLUMN_REMINDER_TURN_ON_ALARM";
    private static final String TABLE_INSTRUCTIONS_SEEN_ON_MAP = "COLUMN_SEEN_INSTRUCTIONS_MAP_YET";
    private static final String TABLE_INSTRUCTIONS_SEEN_ON_LIST = "COLUMN_SEEN_INSTRUCTIONS_LIST_YET";
    private static final String TABLE_LAST_SHOWN_AD = "COLUMN_LAST_SHOWN_AD";
    private static final String TABLE_FREE_SUB_COUNT = "COLUMN_FREE_SUB_COUNT";
    private static final String TABLE_FREE_SUB_START_TIME = "COLUMN_FREE_SUB_START_TIME";
    private static final String TABLE_FREE_SUB_END_TIME = "COLUMN_FREE_SUB_END_TIME";

    /**
     * Returns null for null input and also for text that does not match the pattern; in that case
     * the ParseException is printed, not thrown.
     */
    public static Date parseDate(String dateString){
        if(dateString == null){
            log.logPlain("date parser returning null");
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_TO_USE);
        Date date = null;
        try {
            date = sdf.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Seeds the single row with id 1, last-used set to now, a usage count of 1, flags of 0, and no
     * ad time or free-subscription window. isFirstDay relies on the count starting at 1. The
     * caller owns the database and closes it.
     */
    public static void insertDefaultRow(SQLiteDatabase database){
        ContentValues vals = new ContentValues();
        vals.put(TABLE_COLUMN_ID, 1);
        vals.put(TABLE_DAY_LAST_USED,  currentDateString());
        vals.put(TABLE_DAYS_USAGE, 1);
        vals.put(TABLE_REMINDER_TURN_ON_ALARM, 0);
        vals.put(TABLE_INSTRUCTIONS_SEEN_ON_MAP, 0);
        vals.put(TABLE_INSTRUCTIONS_SEEN_ON_LIST, 0);
        vals.put(TABLE_LAST_SHOWN_AD, (String)null);
        vals.put(TABLE_FREE_SUB_COUNT, 0);
        vals.put(TABLE_FREE_SUB_START_TIME, (String) null);
        vals.put(TABLE_FREE_SUB_END_TIME, (String) null);
        database.insert(TABLE_NAME,null, vals);
    }

    public static String currentDateString() {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_TO_USE);
        return sdf.format(cal.getTime());
    }

    public static Date now() {
        return Calendar.getInstance().getTime();
    }

    /**
     * Counts a new usage day once at least 24 hours have passed since the stored last-used time:
     * it moves last-used to now and adds one to the count. It returns the rows updated, which is 1
     * after a write and 0 otherwise. Example: a stored time 30 hours ago gives daysSince 1, so a
     * count of 5 becomes 6; 20 hours ago gives 0, and nothing is written.
     */
    public static long updateDayUsage(AlarmsDbHelper dbHelper) {
        int currentDaysOfUsage = getDaysUsage(dbHelper);
        Date lastUsed = getLastUsedDate(dbHelper);
        ContentValues cv = new ContentValues();
        int daysSince = UserTimeDao.daysBetween(now(), lastUsed);
        long i = 0;
        // Last-used is reset to now each time a day is counted, so days are measured as rolling
        // 24-hour spans, not calendar days.
        boolean isNewDay = daysSince >= 1;
        if (isNewDay) {
            cv.put(TABLE_DAY_LAST_USED, UserTimeDao.currentDateString());
            cv.put(TABLE_DAYS_USAGE, currentDaysOfUsage + 1);
        }
        if(isNewDay) {
            SQLiteDatabase dbW = dbHelper.getWritableDatabase();
            i = dbW.update(TABLE_NAME, cv, TABLE_COLUMN_ID + " = 1", null);
            dbW.close();
        }
        return i;
    }

    /**
     * Whole days, truncated: 36 hours is 129600000 ms / 86400000 = 1. Returns -1 when now equals
     * or precedes lastUsed, so a caller testing for >= 1 treats a clock set backwards as no new
     * day.
     */
    public static int daysBetween(Date now, Date lastUsed) {
        long diff = now.getTime() - lastUsed.getTime();
        return diff <= 0 ? -1 : (int) (diff / (1000 * 60 * 60 * 24));
    }

    /**
     * True only while the count is still the seeded 1; an empty table gives 0 from getDaysUsage,
     * so it returns false.
     */
    public static boolean isFirstDay(AlarmsDbHelper dbHelper) {
        return getDaysUsage(dbHelper) == 1;
    }

    /**
     * Returns 0 when the table has no row; otherwise the count from the first row.
     */
    public static int getDaysUsage(AlarmsDbHelper dbHelper) {
        SQLiteDatabase dbR = dbHelper.getReadableDatabase();
        String query = "SELECT " + TABLE_DAYS_USAGE +
                " FROM " + TABLE_NAME;
        Cursor cu = dbR.rawQuery(query, null);
        final int resultCount = cu.getCount();
        if(resultCount <= 0) {
            cu.close();
            dbR.close();
            return 0;
        }
        cu.moveToFirst();
        int currentUsage = cu.getInt(cu.getColumnIndex(TABLE_DAYS_USAGE));
        cu.close();
        dbR.close();
        return currentUsage;
    }

    /**
     * Returns null when there is no row or when the stored text fails to parse.
     */
    public static Date getLastUsedDate(AlarmsDbHelper dbHelper) {
        SQLiteDatabase dbR = dbHelper.getReadableDatabase();
        String query = "SELECT " + TABLE_DAY_LAST_USED +
                " FROM " + TABLE_NAME;
        Cursor cu = dbR.rawQuery(query, null);
        final int resultCount = cu.getCount();
        String lastDayDateText;
        if(resultCount <= 0) {
            cu.close();
            dbR.close();
            return null;
        }
        cu.moveToFirst();
        lastDayDateText = cu.getString(cu.getColumnIndex(TABLE_DAY_LAST_USED));
        Date dateParsed = parseDate(lastDayDateText);
        cu.close();
        dbR.close();
        return dateParsed;
    }

    /**
     * Returns null when there is no row or no end time is stored; otherwise the Duration2.between
     * result from now to the parsed end. The start time is not read here.
     */
    public static Duration2 getFreeSubscription(AlarmsDbHelper dbHelper) {
        String endDateString;
        SQLiteDatabase dbR = dbHelper.getReadableDatabase();
        String query = "SELECT " + TABLE_FREE_SUB_END_TIME + " FROM " + TABLE_NAME;
        Cursor cu = dbR.rawQuery(query, null);
        if(cu.getCount() > 0){
            cu.moveToFirst();
            endDateString = cu.getString(cu.getColumnIndex(TABLE_FREE_SUB_END_TIME));
        } else {
            endDateString = null;
        }
        cu.close();
        dbR.close();
        return endDateString != null ? Duration2.between(now(), UserTimeDao.parseDate(endDateString)) : null;
    }

    /**
     * True only when both window times are stored and now lies strictly between them. If now is
     * before the start, or at or after the end, resetFreeSub clears both columns, so later calls
     * return false without parsing. Example: start 10:00, end 12:00, now 11:00 gives true; now
     * 12:30 clears the window and gives false.
     */
    public static boolean isFreeSubActive(AlarmsDbHelper dbHelper) {
        SQLiteDatabase dbR = dbHelper.getReadableDatabase();
        String query = "SELECT " + TABLE_FREE_SUB_START_TIME + ", " + TABLE_FREE_SUB_END_TIME +
                " FROM " + TABLE_NAME;
        Cursor cu = dbR.rawQuery(query, null);
        cu.moveToFirst();
        String freeSubStartTimeString = cu.getString(cu.getColumnIndex(TABLE_FREE_SUB_START_TIME));
        String freeSubEndTimeString = cu.getString(cu.getColumnIndex(TABLE_FREE_SUB_END_TIME));
        // The read handle is closed before any reset, and resetFreeSub then opens its own writable
        // handle.
        cu.close();
        dbR.close();
        boolean hasFreeSubToUse = false;
        if(freeSubStartTimeString != null && freeSubEndTimeString != null){
            final Date freeSubStartDate = UserTimeDao.parseDate(freeSubStartTimeString);
            final Date freeSubEndDate = UserTimeDao.parseDate(freeSubEndTimeString);
            final Date now = now();
            final boolean isActive = now.after(freeSubStartDate) &&now.before(freeSubEndDate);
            if(isActive){
                hasFreeSubToUse = true;
            }else if(now.before(freeSubStartDate)){
                log.logPlain("USER GOING BACK IN TIME, should not be possible., resetting the sub time to null");
                resetFreeSub(dbHelper);
                hasFreeSubToUse = false;
            } else {
                log.logInfo("has expired...resetting to null vals ");
                resetFreeSub(dbHelper);
            }
        }
        return hasFreeSubToUse;
    }

    /**
     * Nulls only the two window columns of row 1; the other columns keep their values.
     */
    private static void resetFreeSub(AlarmsDbHelper dbHelper) {
        ContentValues cv = new ContentValues();
        cv.put(TABLE_FREE_SUB_START_TIME, (String) null);
        cv.put(TABLE_FREE_SUB_END_TIME, (String) null);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(TABLE_NAME, cv, TABLE_COLUMN_ID + " = 1", null);
        db.close();
    }


    /**
     * Inverse of parseDate; null in gives null out.
     */
    public static String formatDate(Date date){
        if(date == null)
            return null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_TO_USE);
        return simpleDateFormat.format(date);
    }

    /**
     * versionX only decides whether the statement ends with a semicolon; the columns are the same
     * either way. COLUMN_ID has no key constraint, so there is one row only if insertDefaultRow
     * runs once.
     */
    public static String createTableSql(boolean versionX) {
        String sqlSemicolon = ";";
        String sqlNoSemicolon = "";
        String semicolon = versionX ? sqlSemicolon : sqlNoSemicolon;
        return "CREATE TABLE " + TABLE_NAME +
                "(" + TABLE_COLUMN_ID + " INTEGER NOT NULL," +
                TABLE_DAY_LAST_USED + " TEXT NOT NULL," +
                TABLE_DAYS_USAGE + " INTEGER NOT NULL," +
                TABLE_REMINDER_TURN_ON_ALARM + " INTEGER," +
                TABLE_INSTRUCTIONS_SEEN_ON_MAP + " INTEGER NOT NULL," +
                TABLE_INSTRUCTIONS_SEEN_ON_LIST + " INTEGER NOT NULL," +
                TABLE_FREE_SUB_COUNT + " INTEGER," +
                TABLE_LAST_SHOWN_AD + " TEXT," +
                TABLE_FREE_SUB_START_TIME + " TEXT," +
                TABLE_FREE_SUB_END_TIME + " TEXT)" + semicolon;
    }

}
