/*
 * Persists named latitude/longitude points in the VanillaLoc table, whose id autoincrements. The
 * static insert and update methods work on a database handle the caller supplies and leave it
 * open. getLocById opens and closes its own readable handle from the helper. insertLoc learns the
 * new id by reading back the largest id, so it names the inserted row only if no other insert runs
 * between those two steps. The instance side hands the table and id column names to DatabaseTable
 * and deletes rows by id.
 */
package com.jalleria.alarm_me.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.model.Coordinate;
import com.jalleria.alarm_me.model.alarm.NamedLocation;
import com.jalleria.alarm_me.util.Logger;

/**
 * Stores plain named coordinates, read and written as NamedLocation objects whose coordinate holds
 * lat/lng.
 */
public class VanillaLocDao extends DatabaseTable {

    private static final Logger log =  new Logger(VanillaLocDao.class);

    private static final String TABLE_NAME = "VanillaLoc";
    private static final String TABLE_COL_DB_ID = "id";
    private static final String DESCRIPTION = "real_place_name";
    private static final String LAT = "lat";
    private static final String LNG = "lng";
    /**
     * deleteLoc logs ids at or below this value as invalid.
     */
    private static final long ERROR_ID = -1L;

    public VanillaLocDao(AlarmsDbHelper dbHelper) {
        super(dbHelper, TABLE_NAME);
    }

    /**
     * Gives the DatabaseTable base the column it uses for id-based statements.
     */
    @Override
    protected String getIdColumn() {
        return TABLE_COL_DB_ID;
    }

    /**
     * Inserts name, lat and lng, then returns the id read back by lastInsertedId, or -1 if the
     * table reads as empty.
     */
    public static long insertLoc(NamedLocation location, SQLiteDatabase database) {
        log.logInfo("++++ adding new Vanilla LOC!");
        ContentValues cv = new ContentValues();
        cv.put(DESCRIPTION, location.getName());
        final Coordinate coordinate = location.getCoordinate();
        cv.put(LAT, coordinate.getLatitude());
        cv.put(LNG, coordinate.getLongitude());
        database.insert(TABLE_NAME, null, cv);
        return VanillaLocDao.lastInsertedId(database);
    }

    /**
     * Returns null when no row has this id. The id is the autoincrement primary key, so at most
     * one row can match; a count above one is only logged, and the first row is used.
     */
    public static NamedLocation getLocById(int vanillaLocId, AlarmsDbHelper dbHelper) {
        log.logInfo("---- Grabbing Vanilla loc id : " + vanillaLocId);
        String cond = " = " + vanillaLocId;
        String query = "SELECT * FROM " + TABLE_NAME + " " +
                "WHERE " + TABLE_COL_DB_ID + cond + ";";
        SQLiteDatabase dbR = dbHelper.getReadableDatabase();
        Cursor cu = dbR.rawQuery(query, null);
        double lat, lng;
        String locDescript;
        if(cu.getCount() > 1){
            try {
                throw new Exception("Should get more than 1 results, id is primary");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (cu.getCount() <= 0) {
            cu.close();
            dbR.close();
            return null;
        }
        cu.moveToFirst();
        locDescript = cu.getString(cu.getColumnIndex(DESCRIPTION));
        lat = cu.getDouble(cu.getColumnIndex(LAT));
        lng = cu.getDouble(cu.getColumnIndex(LNG));
        cu.close();
        dbR.close();
        log.logInfo(" ----- got vanillaLoc [" + vanillaLocId + "] " + lat + "/" + lng);
        return new NamedLocation.NamedLocationBuilder()
                .setId(vanillaLocId)
                .setName(locDescript)
                .setCoordinate(new Coordinate(lat, lng))
                .build();
    }

    /**
     * Descending order puts the highest id first, and with AUTOINCREMENT that is the newest row;
     * ids 3, 7, 9 give 9. An empty table gives -1. Only the cursor is closed, not the database.
     */
    private static long lastInsertedId(SQLiteDatabase database) {
        String queryLastPlaceRow = "SELECT " + TABLE_COL_DB_ID + " FROM " + TABLE_NAME +
                " ORDER BY " + TABLE_COL_DB_ID + " DESC";
        log.logInfo("-----Executing query: [" + queryLastPlaceRow + "]");
        Cursor cursor = database.rawQuery(queryLastPlaceRow, null);
        try {
            final int resultCount = cursor.getCount();
            log.logInfo("----query has resultCount: " + resultCount);
            if (resultCount <= 0) {
                return -1;
            }
            cursor.moveToFirst();
            return cursor.getLong(cursor.getColumnIndex(TABLE_COL_DB_ID));
        } finally {
            cursor.close();
        }
    }

    /**
     * Overwrites the name and coordinates of the row with this id; an unknown id updates zero
     * rows, which is only logged.
     */
    static void updateLoc(long id, NamedLocation location, SQLiteDatabase database) {
        ContentValues cv = new ContentValues();
        cv.put(DESCRIPTION, location.getName());
        cv.put(LAT, location.getCoordinate().getLatitude());
        cv.put(LNG, location.getCoordinate().getLongitude());
        final int updateCount = database.update(TABLE_NAME, cv, TABLE_COL_DB_ID + " = " + id, null);
        if(updateCount > 0)
            log.logInfo("-----------Successfully updated new values ---- Vanilla loc table");
        else
            log.logInfo("Was not able to update new values in the vanilla loc table");
    }

    /**
     * Reports whether at least one row was deleted. The id is passed as a bound argument, and a
     * negative id is logged through logThrowable while the delete still runs.
     */
    public boolean deleteLoc(long locationId, SQLiteDatabase database) {
        if(locationId <= ERROR_ID){
            log.logThrowable(new Exception("Cannot delete an ID with negative value! impossible, pls chk"));
        }
        log.logInfo("----Deleting Vanilla location....ID " + locationId);
        String whereClause = TABLE_COL_DB_ID + " = ?";
        String strLocationId = "" + locationId;
        int result = database.delete(TABLE_NAME, whereClause, new String[]{strLocationId});
        boolean successfulVanillaLocDeletion = result > 0;
        log.logInfo("----Deleting Vanilla location success?...." + whereClause);
        return successfulVanillaLocDeletion;
    }

    /**
     * lat and lng are NOT NULL, so every stored location needs a coordinate; the description may
     * be null.
     */
    public static String createTableSql() {
        return "CREATE TABLE " + TABLE_NAME + " (" +
                TABLE_COL_DB_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                DESCRIPTION + " TEXT, " +
                LAT + " NUMERIC NOT NULL," +
                LNG + " NUMERIC NOT NULL);";
    }

}
