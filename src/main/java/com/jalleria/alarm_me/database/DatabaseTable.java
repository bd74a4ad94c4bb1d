/*
 * Holds a table name and the shared database helper, and hands out readable or writable databases
 * from that helper. It also offers a delete-all that each subclass steers through the id column it
 * names.
 */
package com.jalleria.alarm_me.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.util.Logger;

public abstract class DatabaseTable {

    private static final Logger log = new Logger(DatabaseTable.class);

    private final AlarmsDbHelper helper;
    private final String tableName;

    DatabaseTable(AlarmsDbHelper helper, String tableName) {
        this.helper = helper;
        this.tableName = tableName;
    }

    public AlarmsDbHelper getHelper() {
        return helper;
    }

    public SQLiteDatabase getWritableDb() {
        return getHelper().getWritableDatabase();
    }

    public SQLiteDatabase getReadableDb() {
        return getHelper().getReadableDatabase();
    }

    public Context getContext() {
        return helper.getContext();
    }

    public void deleteAll(boolean transaction, final Integer exceptionId) {
        // The transaction flag is passed straight to TransactionalAction.execute.
        new TransactionalAction() {

            @Override
            protected void perform(SQLiteDatabase db) {

                log.logCrash("Deleting all from: " + tableName);

                // With an id column and an exceptionId of 5, only rows whose id is not 5 are
                // deleted; if either value is null, every row is deleted.
                if (getIdColumn() != null && exceptionId != null) {
                    log.logCrash("with the exception of id: " + exceptionId);

                    db.delete(tableName, getIdColumn() + " != ?", new String[]{exceptionId + ""});
                } else {
                    db.execSQL("delete from " + tableName);
                }

                log.logCrash("Successfully deleted all from:" + tableName);
            }

            @Override
            protected void onRollback() {

            }
        }.execute(getWritableDb(), transaction);

    }

    /**
     * Subclasses may return null, which turns off the keep-one-row path in deleteAll.
     */
    protected abstract String getIdColumn();

    protected void showError() {
        // Uses the helper's context to show a long toast with a generic error message.
        Toast.makeText(getContext(), R.string.something_went_wrong_general, Toast.LENGTH_LONG).show();
    }

    protected String getTableName() {
        return tableName;
    }
}
