/*
 * Records app usage for the day and, on days after the first, opens the what's-new screen when the
 * version table has no seen entry for the current version code. On the first day the current code
 * is stored through saveVersion instead, so a fresh install goes straight past the screen.
 */
package com.jalleria.alarm_me.activities.mapsactivity.location;

import android.content.Context;
import android.content.Intent;

import com.jalleria.alarm_me.activities.whats_new_activity.WhatsNewActivity;
import com.jalleria.alarm_me.custom_application.AlarmMeApplication;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.UserTimeDao;
import com.jalleria.alarm_me.database.VersionCheckTable;
import com.jalleria.alarm_me.util.Logger;

public class WhatsNewChecker {

    private final Logger log = new Logger(WhatsNewChecker.class);

    private final Context context;
    private final AlarmsDbHelper dbHelper;

    public WhatsNewChecker(AlarmsDbHelper dbHelper) {
        this.dbHelper = dbHelper;
        this.context = dbHelper.getContext();
    }

    /**
     * Usage is updated before the first-day test runs.
     */
    public void checkWhatsNew() {
        UserTimeDao.updateDayUsage(dbHelper);
        showWhatsNewIfNeeded();
    }

    private void showWhatsNewIfNeeded() {
        try {
            // Casts the application object to AlarmMeApplication; a failed cast or any database
            // error is caught below and only logged, so the caller is not interrupted.
            AlarmMeApplication app = (AlarmMeApplication) context.getApplicationContext();
            int version = app.getAppVersionCode();
            if (UserTimeDao.isFirstDay(dbHelper)) {
                log.logCrash("User first time using app...not showing whats new dialog");
                VersionCheckTable.saveVersion(version, true, dbHelper);
            } else {
                log.logCrash("User has been using app...check if need to show update dialog");
                if (!VersionCheckTable.hasSeenVersion(version, dbHelper)) {
                    log.logCrash("showing new update dialog...");
                    // Started from the helper's stored context, with the MAPS kind name as the
                    // intent action.
                    context.startActivity(new Intent(context, WhatsNewActivity.class).setAction(WhatsNewActivity.WhatsNewKind.MAPS.name()));
                }
            }
        } catch (Exception e) {
            log.logException(e);
        }
    }
}
