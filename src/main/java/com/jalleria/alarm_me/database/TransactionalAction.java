/*
 * Template for database writes: subclasses supply perform and a rollback hook, and execute either
 * calls perform directly or wraps it in a transaction that commits, rolls back or rethrows, then
 * closes the database.
 */
package com.jalleria.alarm_me.database;

import android.database.sqlite.SQLiteDatabase;

import com.jalleria.alarm_me.util.Logger;

public abstract class TransactionalAction {

    private static final Logger logger = new Logger(TransactionalAction.class);

    abstract protected void perform(SQLiteDatabase db);

    abstract protected void onRollback();

    // With transaction set, perform runs inside a transaction and the database is closed afterwards
    public void execute(SQLiteDatabase db, boolean transaction) {
        // This branch neither opens a transaction nor closes db.
        if (!transaction) {
            perform(db);
            return;
        }
        try {
            db.beginTransaction();
            try {
                perform(db);
                // Reached only if perform returns normally; endTransaction then commits, and if
                // perform threw, it rolls back instead.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                logger.logCrash("Rolling back...");
                onRollback();
                // The exception is rethrown after onRollback, while both finally blocks still end
                // the transaction and close db.
                throw e;
            } finally {
                db.endTransaction();
            }
        } finally {
            db.close();
        }
    }
}
