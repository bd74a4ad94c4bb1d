/*
 * Receives activity recognition results from Google Play services as intents and handles them on
 * the IntentService worker thread. It picks the detected activity with the highest confidence and
 * turns that into a local broadcast saying whether the device is still. Each probable activity is
 * logged along the way, and unknown type codes are logged as errors rather than thrown. Listeners
 * register with LocalBroadcastManager for the action "ARR-Ac" and read the boolean extra
 * "ARR-Acetr".
 */
package com.jalleria.alarm_me.activities.alarmactivity.helpers;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.jalleria.alarm_me.util.Logger;

import java.util.List;

public class ARService extends IntentService {

    private static final Logger log = new Logger(ARService.class);

    public ARService() {
        // IntentService needs a name for its worker thread; the class's simple name is used.
        super( ARService.class.getSimpleName() );
    }

    /**
     * Maps DetectedActivity type constants to labels used only for logging; any other value is
     * logged as an IllegalArgumentException and yields "DEFAULT UNKNOWN" instead of throwing.
     */
    public static String activityName(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                return "IN_VEHICLE";
            case DetectedActivity.ON_BICYCLE:
                return "ON_BICYCLE";
            case DetectedActivity.ON_FOOT:
                return "ON_FOOT";
            case DetectedActivity.STILL:
                return "STILL";
            case DetectedActivity.UNKNOWN:
                return "UNKNOWN";
            case DetectedActivity.TILTING:
                return "TILTING";
            case DetectedActivity.WALKING:
                return "WALKING";
            case DetectedActivity.RUNNING:
                return "RUNNING";
        }

        log.logThrowable(new IllegalArgumentException("cannot handle activity type: " + type));
        return "DEFAULT UNKNOWN";
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that carry no recognition result are ignored, so no broadcast is sent for them.
        if ( ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

            handleActivities(result.getProbableActivities());

        }
    }

    private void handleActivities( List<DetectedActivity> probableActivities ) {

        // The -1 sentinels lose to any real confidence of 0 or more, so bestType is still -1
        // afterwards only when the list is empty.
        int bestType = -1;
        int bestConfidence = -1;
        for( DetectedActivity ai : probableActivities ) {
            int confidence = ai.getConfidence();
            int type = ai.getType();

            // Strict comparison: on a tie the activity that comes first in the list is kept.
            if ( confidence > bestConfidence ) {
                bestConfidence = confidence;
                bestType = type;
            }

            logActivity( activityName(type), confidence );
        }

        // An empty list sends no broadcast at all, neither true nor false.
        if (bestType == -1) {
            log.logThrowable(new IllegalStateException("detected a null bestType!"));
            return;
        }

        log.logLine( " RecogActi: " + bestType + " @ confi: " + bestConfidence);

        // only report "still" when the most probable activity is detected with high confidence
        if ( bestType == DetectedActivity.STILL && bestConfidence >= 78 ) {
            // The threshold is inclusive: STILL at 78 broadcasts true, STILL at 77 broadcasts
            // false, and any other best type broadcasts false whatever its confidence.
            broadcastStill( true );
        } else
            broadcastStill( false );
    }

    private void broadcastStill(boolean isStill) {
        log.logBlock("Broad casting isStill: " + isStill);

        // Receivers must register for this exact action string and read this exact extra key, or
        // they miss the update.
        Intent broadcastIntent = new Intent("ARR-Ac");
        broadcastIntent.putExtra("ARR-Acetr", isStill);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    private void logActivity(String label, int confidence) {
        log.logLine("Recognized activity: " + label + " [ confidence:" + confidence + "]");
    }
}
