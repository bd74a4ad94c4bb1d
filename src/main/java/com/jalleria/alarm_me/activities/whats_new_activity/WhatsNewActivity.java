/*
 * Shows a paged walkthrough of new features and records the app's version code as seen when the
 * user leaves through Close, Finish or Back on the first page. The launching intent's action picks
 * the kind of walkthrough. Page 0 is a summary and pages 1 to N each show one WhatsNewFeature, so
 * there are N+1 pages. The buttons, the system back key and PageChangeListener all work from the
 * pager's current item and from WhatsNewFeature.values().length. A missing or unknown action
 * finishes the activity before any layout is set.
 */
package com.jalleria.alarm_me.activities.whats_new_activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.custom_application.AlarmMeApplication;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.VersionCheckTable;
import com.jalleria.alarm_me.util.Logger;

import java.io.Serializable;

public class WhatsNewActivity extends AppCompatActivity {

    private static final Logger log = new Logger(WhatsNewActivity.class);

    private ViewPager viewPager;
    private Button nextButton;
    private Button backButton;

    /**
     * Selects the summary page header; the intent action must be the exact constant name, for
     * example "SETTINGS".
     */
    public enum WhatsNewKind implements Serializable {
        MAPS(R.string.alarm_me_has_been_updated),
        SETTINGS(R.string.what_s_new_in_this_version);

        private final Integer titleResId;

        WhatsNewKind(Integer titleResId) {
            this.titleResId = titleResId;
        }

        /**
         * Returns null only when no title resource was given; each constant here supplies one.
         */
        public String getTitle(Context context) {
            return this.titleResId == null ? null : context.getString(this.titleResId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String actionName = getIntent().getAction();
        // Without an action there is no kind to look up, so the screen closes before inflating
        // anything.
        if (actionName == null || actionName.isEmpty()) {
            finish();
            log.logThrowable(new IllegalStateException("Showing whats new activity but no identifying action!"));
            return;
        }
        WhatsNewKind whatsNewKind;
        try {
            // valueOf throws IllegalArgumentException for a name that matches no constant; the
            // catch logs it and closes the screen.
            whatsNewKind = WhatsNewKind.valueOf(actionName);
        } catch (Exception e) {
            log.logThrowable(e);
            finish();
            return;
        }

        setContentView(R.layout.activity_whats_new);

        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveVersionSeen();
                finish();
            }
        });

        // Stays null if the version name cannot be read or formatted, so the summary page gets
        // null version text and the activity keeps running.
        String versionString = null;
        try {
            versionString = getString(R.string.version_long_variable, ((AlarmMeApplication) getApplication()).getAppVersionName());
        } catch (Exception e) {
            log.logThrowable(e);
        }

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new WhatsNewPagerAdapter(whatsNewKind.getTitle(this), versionString));
        viewPager.addOnPageChangeListener(new PageChangeListener());
        viewPager.setCurrentItem(0);

        nextButton = (Button) findViewById(R.id.nextButton);
        backButton = (Button) findViewById(R.id.backButton);

        NavigationClickListener listener = new NavigationClickListener();
        nextButton.setOnClickListener(listener);
        backButton.setOnClickListener(listener);
        // These labels match what PageChangeListener gives page 0, and they are set here for the
        // first page shown.
        backButton.setText(getString(R.string.close_all_capitalized));
        nextButton.setText(getString(R.string.explore_all_caps));
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // With 8 features there are pages 0 to 8: page 0 offers Close and Explore, page 8
            // offers Back and Finish, and pages 1 to 7 offer Back and Next.
            if (position == 0) {
                backButton.setText(getString(R.string.close_all_capitalized));
                nextButton.setText(getString(R.string.explore_all_caps));
            } else if (position >= WhatsNewFeature.values().length) {
                nextButton.setText(getString(R.string.finish_all_caps));
                backButton.setText(R.string.back_normal);
            } else {
                nextButton.setText(R.string.next);
                backButton.setText(R.string.back_normal);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    private final class NavigationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.backButton:
                    goBackOrFinish();
                    break;
                case R.id.nextButton:
                    // The last page's index equals the feature count, and there Next acts as
                    // Finish by recording the version and closing; on any other page it moves
                    // forward one page with animation.
                    if (viewPager.getCurrentItem() == WhatsNewFeature.values().length) {
                        saveVersionSeen();
                        finish();
                    } else {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                    }
                    break;
            }
        }
    }

    @Override
    public void finish() {
        // Every close goes through here, including the early exits in onCreate, so each one uses
        // the fade transition.
        overridePendingTransition(R.animator.fadein, R.animator.fadeout);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back steps to the previous page rather than leaving, and only leaves from page 0.
        goBackOrFinish();
    }

    /**
     * Opens a new helper on each call and stores the application's version code; any failure is
     * logged and swallowed so the caller still finishes.
     */
    private void saveVersionSeen() {
        try {
            AlarmsDbHelper dbHelper = new AlarmsDbHelper(this);
            log.logCrash("Updating to 'Has seen this version'");
            VersionCheckTable.markVersionSeen(((AlarmMeApplication) getApplicationContext()).getAppVersionCode(), dbHelper);
        } catch (Exception e) {
            log.logThrowable(e);
        }
    }

    private void goBackOrFinish() {
        if (viewPager.getCurrentItem() == 0) {
            saveVersionSeen();
            finish();
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
        }
    }

}
