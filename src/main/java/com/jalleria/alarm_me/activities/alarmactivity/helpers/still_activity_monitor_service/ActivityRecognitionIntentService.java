/*
 * Turns each activity recognition result into one local broadcast saying whether the user is
 * still, which GpsStatusChecker's receiver stores. The work runs on the IntentService worker
 * thread, one intent at a time.
 */
package com.jalleria.alarm_me.activities.alarmactivity.helpers.still_activity_monitor_service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.jalleria.alarm_me.util.Logger;

public class ActivityRecognitionIntentService extends IntentService {

    static private final Logger log = new Logger(ActivityRecognitionIntentService.class);

    public ActivityRecognitionIntentService() {
        super(ActivityRecognitionIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without a recognition result send no broadcast at all.
        if (!ActivityRecognitionResult.hasResult(intent)) return;

        log.logCrash("Has new user activity recognized results");
        ActivityRecognitionResult results = ActivityRecognitionResult.extractResult(intent);

        // Only the first STILL entry counts: a confidence of 80 broadcasts true, 60 broadcasts
        // false, and a result with no STILL entry broadcasts false after the loop.
        for (DetectedActivity activity : results.getProbableActivities()) {
            if (activity.getType() != DetectedActivity.STILL) continue;

            if (activity.getConfidence() >= 75) {
                broadcastUserStill(true);
            }
            else {
                broadcastUserStill(false);
            }

            return;
        }

        broadcastUserStill(false);
    }

    private void broadcastUserStill(boolean isStill) {
        log.logCrash("Broadcasting isUserStill: " + isStill);
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("BIARIUS")
                .putExtra("IUSID", isStill));
    }

}
