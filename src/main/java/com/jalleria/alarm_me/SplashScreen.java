package com.jalleria.alarm_me;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jalleria.alarm_me.activities.mapsactivity.MainMapsActivity;

/**
 * The launcher: opens the main map and closes. The notifications' "RA_Action" comes here too and
 * brings the map that is already open to the front.
 */
public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainMapsActivity.class);
        if ("RA_Action".equals(getIntent().getAction())) {
            // With CLEAR_TOP and SINGLE_TOP, a running map activity is kept, the activities above
            // it are closed, and it receives this intent in onNewIntent.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        startActivity(intent);
        // Finishing here keeps this screen out of the back stack.
        finish();
    }
}
