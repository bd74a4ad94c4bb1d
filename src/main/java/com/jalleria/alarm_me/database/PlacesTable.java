/*
 * Saves places with coordinates, a description and a stored timestamp, and reads them back as
 * SavedPlace objects. Every public method gets its own database from the helper and closes it
 * before returning, so none of them shares a transaction with other writes. readPlace is the
 * single mapping from a cursor row to a SavedPlace and expects the cursor to be on a row already.
 */
package com.jalleria.alarm_me.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.model.Coordinate;
import com.jalleria.alarm_me.model.SavedPlace;
import com.jalleria.alarm_me.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlacesTable {

    private static final Logger log = new Logger(PlacesTable.class);

    /**
     * The place id is stored as place_id, the primary key, and its description as name;
     * readPlace maps them back the same way.
     */
    public static void insertPlace(SavedPlace place, AlarmsDbHelper dbHelper) {
        ContentValues values = new ContentValues();
        // place_id is the primary key, so an id already present makes insert return -1 and leaves
        // the stored place unchanged.
        values.put(PLACE_ID, place.getPlaceId());
        values.put(PLACES_LONGITUDE, place.getLocation().getLongitude());
        values.put(PLACES_LATITUDE, place.getLocation().getLatitude());
        values.put(NAME, place.getDescription());
        values.put(DATE_STORED, place.getTimestamp());

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.insert(PLACE_TABLE, null, values);
        db.close();
    }

     public static void clearPlaces(AlarmsDbHelper dbHelper) {
         SQLiteDatabase db = dbHelper.getWritableDatabase();
         // Deletes every row but keeps the table.
         db.execSQL("delete from " + PLACE_TABLE);
         db.close();
     }

    private static SavedPlace readPlace(Cursor c) {
        String name = c.getString(c.getColumnIndex(NAME)) != null ? c.getString(c.getColumnIndex(NAME)) : null;
        String placeID = c.getString(c.getColumnIndex(PLACE_ID));
        // Coordinates are read from two columns, and Coordinate is built latitude first, the
        // reverse of the order they are read here.
        double longitude = c.getDouble(c.getColumnIndex(PLACES_LONGITUDE));
        double latitude = c.getDouble(c.getColumnIndex(PLACES_LATITUDE));
        long timeStored = c.getLong(c.getColumnIndex(DATE_STORED));

        return new SavedPlace.SavedPlaceBuilder()
                .setPlaceId(placeID)
                .setDescription(name)
                .setLocation(new Coordinate(latitude, longitude))
                .setTimestamp(timeStored)
                .build();
    }

    public static List<SavedPlace> getAllPlaces(AlarmsDbHelper dbHelper) {
        String sqlQuery = "SELECT * FROM " + PLACE_TABLE + ";";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery(sqlQuery, null);
        // An empty table closes the cursor and database here and returns the immutable empty list.
        // Otherwise rows are read in cursor order, starting from the first.
        if(c.getCount() <= 0) {
            c.close();
            db.close();
            return Collections.emptyList();
        }

        try {
            List<SavedPlace> nearbyPlaces = new ArrayList<>();
            c.moveToFirst();
            do {
                SavedPlace place = readPlace(c);
                nearbyPlaces.add(place);
            } while(c.moveToNext());

            return nearbyPlaces;
        } finally {
            c.close();
            db.close();
        }
    }

    public static SavedPlace getPlaceById(String id, AlarmsDbHelper dbHelper) {
        // With LIKE, % and _ in the id act as wildcards and ASCII case is ignored. String.valueOf
        // turns a null id into the text null.
        String equals = " LIKE ?";
        String sqlQuery = "SELECT * FROM " + PLACE_TABLE + " WHERE " + PLACE_ID + equals + ";";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery(sqlQuery, new String[]{String.valueOf(id)});

        // More than one match only prints a stack trace; execution falls through and the first row
        // is returned.
        if(c.getCount() > 1) {
            try {
                throw new Exception("Should get more than 1 results, id is primary");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(c.getCount() <= 0) {
            c.close();
            db.close();
            return null;
        }

        try {
            c.moveToFirst();
            return readPlace(c);
        } finally {
            c.close();
            db.close();
        }

    }

    private static final String PLACE_TABLE = "Places";
    private static final String PLACE_ID = "place_id";
    private static final String PLACES_LONGITUDE = "longitude";
    private static final String PLACES_LATITUDE = "latitude";
    private static final String NAME = "name";
    private static final String DATE_STORED = "date_stored";

    /**
     * Example: true appends ';' after the closing parenthesis, and false leaves the statement
     * ending at ')'. onCreate passes true.
     */
    public static String getCreateSql(boolean withSemicolon) {
        String suffix = (withSemicolon) ? ";" : "";

        String placeIdCreate = "CREATE TABLE " + PLACE_TABLE + "(" +
                PLACE_ID + " TEXT PRIMARY KEY NOT NULL," +
                PLACES_LONGITUDE + " NUMERIC," +
                PLACES_LATITUDE + " NUMERIC," +
                NAME + " TEXT," +
                DATE_STORED + " NUMERIC" +
                 ")" + suffix;
        return placeIdCreate;
    }



}
