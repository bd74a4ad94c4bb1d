/*
 * Displays a release-notes screen. onCreate reads the intent action as a WhatsNewTarget name and
 * closes at once if it is missing or unknown. Otherwise it fills the header from the target's
 * title, shows the app version name, and lists each line of a raw text resource with a bullet in
 * front. Leaving through the close button or the back key stores the current version code as seen
 * in the database.
 */
package com.jalleria.alarm_me.activities.mapsactivity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.d;
import android.view.View;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.database.DatabaseHelper;
import com.jalleria.alarm_me.database.VersionHelper;
import com.jalleria.alarm_me.custom_application.AlarmMeApplication;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.enums.LocalizedEnum;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

// Shows the contents of the whats_new_text raw resource as a bullet list.
// The intent action names the WhatsNewTarget that opened this activity.
public class WhatsNewActivity extends d {
    private final static Logger logger = new Logger(WhatsNewActivity.class);

    /**
     * Any failure is only logged, so a database error never keeps the user from leaving the
     * screen.
     */
    private void markVersionSeen() {
        try {
            DatabaseHelper databaseHelper = new DatabaseHelper(WhatsNewActivity.this);
            logger.debug("Updating to 'Has seen this version'");
            VersionHelper.setSeenVersion(((AlarmMeApplication) getApplicationContext()).getVersionCode(), databaseHelper);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Reads with the platform default charset. For example, the lines "A" and "B" with bullet "•"
     * build "• A\n• B\n", and the last newline is then cut off.
     */
    private void showWhatsNewText() throws IOException {
        InputStream inputStream = getResources().openRawResource(R.raw.whats_new_text);

        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);

        String line;
        StringBuilder text = new StringBuilder();

        String bulletPoint = getString(R.string.bullet_point);

        while ((line = buffreader.readLine()) != null) {
            text.append(bulletPoint).append(" ").append(line);
            text.append('\n');
        }

        // An empty resource leaves this string empty, so the trim below throws
        // StringIndexOutOfBoundsException; onCreate catches it and finishes the activity.
        String whatsNewText = text.toString();

        // gets rid of the last "\n"
        whatsNewText = whatsNewText.substring(0, whatsNewText.length() - "\n".length());

        TextView whatsNewTextView = (TextView) findViewById(R.id.whatsNewText);
        whatsNewTextView.setText(whatsNewText);
    }

    @Override
    public void finish() {
        // Every exit, including the early returns in onCreate, passes through here and so gets the
        // fade animation.
        overridePendingTransition(R.animator.fadein, R.animator.fadeout);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The default back handling finishes the activity first; the version is marked seen
        // afterwards. The early exits in onCreate never mark it.
        markVersionSeen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String whatsNewTargetString = getIntent().getAction();
        if (whatsNewTargetString == null || whatsNewTargetString.isEmpty()) {
            // finish() only asks for the activity to close, so the return below is what skips the
            // rest of the setup.
            finish();
            // if for whatever reason this activity is shown with no identification, log an error
            logger.error(new IllegalStateException("Showing whats new activity but no identifying action!"));
            return;
        }
        WhatsNewTarget whatsNewTarget;
        try {
            // valueOf throws IllegalArgumentException for a name that matches no constant, such as
            // "MAP"; the catch then logs it and closes.
            whatsNewTarget = WhatsNewTarget.valueOf(whatsNewTargetString);
        } catch (Exception e) {
            logger.error(e);
            finish();
            return;
        }
        setContentView(R.layout.activity_whats_new);

        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markVersionSeen();
                finish();
            }
        });

        TextView mainHeader = (TextView) findViewById(R.id.mainHeader);
        mainHeader.setText(whatsNewTarget.getTitle(this));

        TextView versionIdentifier = (TextView) findViewById(R.id.versionIdentifier);
        try {
            versionIdentifier.setVisibility(View.VISIBLE);
            // The cast expects the application object to be AlarmMeApplication; any failure hides
            // the label instead of ending the screen.
            versionIdentifier.setText(getString(R.string.version_long_variable, ((AlarmMeApplication) getApplication()).getVersionName()));
        } catch (Exception e) {
            versionIdentifier.setVisibility(View.GONE);
            logger.error(e);
        }

        // SETTINGS hides the "new in this update" label, while MAPS shows it.
        int visibility = whatsNewTarget.equals(WhatsNewActivity.WhatsNewTarget.SETTINGS) ? View.GONE : View.VISIBLE;
        findViewById(R.id.whatsNewInThisUpdateText).setVisibility(visibility);

        try {
            showWhatsNewText();
        } catch (Exception e) {
            logger.debug("Cannot show new update dialog because an exception occurred!");
            logger.error(e);
            finish();
        }
    }

    public enum WhatsNewTarget implements LocalizedEnum {
        MAPS(R.string.alarm_me_has_been_updated),
        SETTINGS(R.string.what_s_new_in_this_version);

        private final Integer titleResId;

        WhatsNewTarget(Integer titleResId) {
            this.titleResId = titleResId;
        }

        public String getTitle(Context context) {
            // titleResId is a boxed Integer, so it may be null; both constants pass an id that is
            // not null, so this branch returns the string for either one.
            if (titleResId == null) {
                return null;
            } else {
                return context.getString(titleResId);
            }
        }
    }
}
