/*
 * Robolectric tests of how the recognition service turns an activity recognition result into a
 * local broadcast. A receiver registered before each test records the boolean extra of each
 * broadcast in one list. recognise() hands the service a result directly, then idles the main
 * looper so that the broadcasts arrive.
 */
package com.jalleria.alarm_me.activities.alarmactivity.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ARServiceTest {
    /**
     * Each test instance gets a fresh list, and it keeps growing across every recognise call
     * within a test.
     */
    private final List<Boolean> reports = new ArrayList<>();

    @Before
    public void listen() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                reports.add(intent.getBooleanExtra("ARR-Acetr", false));
            }
        }, new IntentFilter("ARR-Ac"));
    }

    private List<Boolean> recognise(DetectedActivity... activities) {
        Robolectric.buildIntentService(ARService.class).create().get().onHandleIntent(new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(Arrays.asList(activities), 0L, 0L)));
        // LocalBroadcastManager delivers through the main looper, so the queue must run before the
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return reports;
    }

    @Test
    public void aConfidentStillResultReportsAStillUser() {
        // STILL at 80 is the most likely activity, so the user is reported as still.
        assertEquals("[true]", recognise(new DetectedActivity(DetectedActivity.WALKING, 10),
                new DetectedActivity(DetectedActivity.STILL, 80)).toString());
    }

    @Test
    public void aWeakOrOtherBestActivityReportsMovingAndNoActivityReportsNothing() {
        // STILL at a confidence of 77 reports moving.
        recognise(new DetectedActivity(DetectedActivity.STILL, 77));
        // STILL at 85 also reports moving here, because IN_VEHICLE is likelier at 90.
        recognise(new DetectedActivity(DetectedActivity.STILL, 85), new DetectedActivity(DetectedActivity.IN_VEHICLE, 90));
        // An empty result sends no broadcast, so only two reports are recorded.
        recognise();
        assertEquals("[false, false]", reports.toString());
    }
}
