// Stand-in for Google Play services' ActivityRecognitionClient: requests are accepted, but nothing
// here recognises activities, so nothing is ever delivered to the PendingIntent; results only
// arrive in intents that someone else sends (see ActivityRecognitionResult).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ActivityRecognitionClient {

    ActivityRecognitionClient() {
    }

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        return Tasks.forResult(null);
    }
}
