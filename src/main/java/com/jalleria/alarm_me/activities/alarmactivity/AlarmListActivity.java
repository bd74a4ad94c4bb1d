/*
 * Shows the user's saved alarms and lets them view an alarm's details, turn its schedule on or
 * off, put rows into an edit/delete mode, and add alarms through the maps screen. A panel shows
 * subscription status, read from a bound billing service. onCreate wires the views, repository,
 * scheduler, adapter and listeners, then shows a loading icon. onStart binds the billing service.
 * When it connects, the activity either asks it for updates or reads its state at once. Each
 * billing result then refreshes the free-trial state, the subscription panel and the alarm list,
 * and reloading the list hides the loading icon. Click handlers, lifecycle callbacks and the
 * billing listener coordinate through shared flags: actionInProgress, togglingAlarms,
 * inDeleteMode, visible, subscribed and freeTrialActive.
 */
package com.jalleria.alarm_me.activities.alarmactivity;

import android.animation.Animator;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.controllers.AlarmItemController;
import com.jalleria.alarm_me.activities.mapsactivity.MapsActivity;
import com.jalleria.alarm_me.activities.subscription.SubscriptionActivity;
import com.jalleria.alarm_me.activities.subscription.billing.BillingService;
import com.jalleria.alarm_me.adapters.AlarmListAdapter;
import com.jalleria.alarm_me.data.AlarmDataStore;
import com.jalleria.alarm_me.data.AlarmRepository;
import com.jalleria.alarm_me.data.DatabaseHelper;
import com.jalleria.alarm_me.data.SubscriptionState;
import com.jalleria.alarm_me.model.AlarmCollection;
import com.jalleria.alarm_me.model.Duration;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.ui.MessageBar;
import com.jalleria.alarm_me.model.ui.MessageDisplay;
import com.jalleria.alarm_me.model.ui.dialogs.AlertDialogHelper;
import com.jalleria.alarm_me.model.ui.dialogs.DialogPresenter;
import com.jalleria.alarm_me.model.ui.dialogs.OptionsDialog;
import com.jalleria.alarm_me.model.ui.dialogs.callbacks.DialogAction;
import com.jalleria.alarm_me.model.ui.dialogs.callbacks.OptionCallback;
import com.jalleria.alarm_me.model.ui.messages.bar.types.MessageType;
import com.jalleria.alarm_me.svc.AlarmScheduler;
import com.jalleria.alarm_me.utils.ImageUtils;
import com.jalleria.alarm_me.utils.LogSanitizer;
import com.jalleria.alarm_me.utils.Logger;
import com.jalleria.alarm_me.utils.PermissionResults;
import com.jalleria.alarm_me.utils.checks.AlarmDeletionChecker;
import com.jalleria.alarm_me.utils.debug.DebugFlags;
import com.jalleria.alarm_me.utils.feedback.FeedbackEmailer;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class AlarmListActivity extends AppCompatActivity {
    // -----------------------------------------------------------------------------------------------------------------
    // CONSTS & CLASS VARIABLES -----------------------------------------------------------------------------------------------------
    private static final Logger logger = new Logger(AlarmListActivity.class);


    // -----------------------------------------------------------------------------------------------------------------
    // COMPONENTS ---------------------------------------------------------------------------------------------
    private boolean inDeleteMode = false;
    /**
     * Null until onCreate builds it. The multiChoiceDropDown case of clickListener calls show() on
     * it, which works because onCreate attaches that listener only after building the dialog.
     */
    private OptionsDialog optionsDialog = null;
    /**
     * Presents the list guide dialog. showGuideDialog logs an error and returns if this is still
     * null, and onDestroy dismisses it.
     */
    private DialogPresenter alarmDialog;
    /**
     * Created first in onCreate and shared by the repository, the AlarmDataStore and every
     * SubscriptionState query (free trial state and duration, and whether the guide was watched).
     */
    private DatabaseHelper preferences;
    /**
     * True while the edit button has put every row into delete mode at once. While it is set, a
     * second press of the button or any row tap calls exitDeleteMode, which clears it.
     */
    private boolean togglingAlarms = false;
    private DrawerLayout drawerLayout;
    private RelativeLayout innerMainListLayout;
    private LinearLayout backButton;
    private LinearLayout addAlarmButtonBottom;
    private AppCompatImageButton multiChoiceDropDown;
    private LinearLayout editAlarmsButton;
    private ListView alarmList;
    /**
     * Owns the in-memory list of Alarm objects that findAlarmById, the delete-mode loops and the
     * click handlers index into. reloadAlarmList swaps that list for new instances from the
     * repository, so an Alarm reference held across a refresh no longer matches the list.
     */
    private AlarmListAdapter alarmListAdapter;
    private LinearLayout subscriptionInfoBackground;
    private AppCompatImageView subscriptionInfoIcon;
    /**
     * Scheduler built over the repository. It is used to enable, disable and reschedule alarms and
     * to find scheduling conflicts.
     */
    private AlarmScheduler alarmService;
    private AlarmRepository alarmRepository;
    private TextView subscriptionText;
    private TextView subscriptionTextExtra;
    private LinearLayout subscriptionInfoPanel;
    /**
     * Set by the back button and by a real back press so that onPause applies the slide-up exit
     * transition.
     */
    private boolean leavingScreen = false;
    private AlarmDeletionChecker alarmActionChecker;
    private MessageBar messageBar;
    private LinearLayout loadingIconList;
    private LinearLayout addAlarmBigButtonPanel;
    private RelativeLayout lowerActionBar;
    private TextView alarmListTitleToggle;
    /**
     * subscribed wins over freeTrialActive in updateSubscriptionInfo. freeTrialActive is only
     * recomputed while subscribed is false, so while subscribed it may keep an older value without
     * affecting the panel.
     */
    private boolean subscribed = false;
    private boolean freeTrialActive = false;
    private AlertDialogHelper dialogManager;

    // Required to verify what subscription type the user has
    private BillingService billingService;
    /**
     * True from onServiceConnected until unbindBillingService or onServiceDisconnected. Every call
     * on billingService outside the connection callback checks it first.
     */
    private boolean billingBound = false;

    // controller for part of the list attributes -> list item bg and list item click.
    private AlarmItemController listController;

    // blocks repeated actions until the activity is resumed again
    private boolean actionInProgress = false;
    /**
     * One listener shared by all top-level buttons, dispatching on the view id. The add,
     * subscription and share cases set actionInProgress before acting, so a double tap launches
     * only one activity or chooser. onResume clears the flag once the user comes back.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.showListGuide:
                    showGuideDialog();
                    break;
                case R.id.alarmListTitleToggle:
                    // Manual toggle of the same panel that onStart shows and then hides after five
                    // seconds.
                    if (subscriptionInfoPanel.getVisibility() != View.VISIBLE)
                        subscriptionInfoPanel.setVisibility(View.VISIBLE);
                    else
                        subscriptionInfoPanel.setVisibility(View.GONE);
                    break;
                case R.id.backButton:
                    // leavingScreen is set as well so that onPause applies its own exit transition
                    // when the activity goes away.
                    overridePendingTransition(R.animator.fadein, R.animator.fadeout);
                    finish();
                    leavingScreen = true;
                    break;
                case R.id.editAlarmsButton:
                    toggleDeleteMode();
                    break;
                case R.id.addAlarmBigButton:
                case R.id.addAlarmButtonBottom:
                    // Returning here skips the launch entirely while an earlier launch is still
                    // pending.
                    if (actionInProgress)
                        return;
                    actionInProgress = true;
                    openAddAlarm();
                    break;
                case R.id.subscriptionInfoBackground:
                    if (actionInProgress)
                        return;
                    actionInProgress = true;
                    openSubscription();
                    break;
                case R.id.multiChoiceDropDown:
                    optionsDialog.show();
                    break;
                case R.id.shareAppButton:
                    if (actionInProgress)
                        return;
                    actionInProgress = true;
                    shareApp();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Set once the no-connection message has been shown. Nothing shown resets it, so the message
     * appears at most once per activity instance however often that result arrives.
     */
    private boolean connectionErrorShown = false;
    /**
     * Receives result codes from the billing service. Codes 888, 36 and 35 each recompute
     * free-trial state and refresh the panel and the list; 888 and 36 also show a toast in debug
     * builds, and 35 shows a connection error once. Codes 610 and 999 first re-read the
     * subscription from the service. Any other code only refreshes the UI with the current flags.
     */
    private BillingService.BillingListener billingListener = new BillingService.BillingListener() {
        @Override
        public void onBillingResult(int result) {
            switch (result) {
                // Same refresh as 36 and 35; the toast and error log happen only when DebugFlags
                // reports a debug build.
                case 888: {
                    if (DebugFlags.isDebug()) {
                        Toast.makeText(AlarmListActivity.this, "BS status failed!", Toast.LENGTH_SHORT).show();
                        logger.error("BS STATUS FAILED");
                    }
                    refreshFreeTrialState();
                    updateSubscriptionInfo();
                    refreshAlarms();
                    break;
                }
                case 36: {
                    if (DebugFlags.isDebug()) {
                        Toast.makeText(AlarmListActivity.this, "BS query timed out!", Toast.LENGTH_SHORT).show();
                        logger.error("BS QUERY TIMED OUT");
                    }
                    refreshFreeTrialState();
                    updateSubscriptionInfo();
                    refreshAlarms();
                    break;
                }
                // Besides the shared refresh, shows a five-second error bar, guarded by
                // connectionErrorShown.
                case 35: {
                    if (!connectionErrorShown) {
                        messageBar.show(getString(R.string.cant_get_update_no_connection), MessageType.ERROR, 5);
                        connectionErrorShown = true;
                    }
                    refreshFreeTrialState();
                    updateSubscriptionInfo();
                    refreshAlarms();
                    break;
                }
                case 610:
                case 999:
                    // If the service is not bound, subscribed keeps whatever value it had before
                    // this result.
                    if (billingBound && billingService != null)
                        subscribed = billingService.isSubscribed();
                    if (!subscribed)
                        freeTrialActive = SubscriptionState.isFreeTrialActive(preferences);
                    updateSubscriptionInfo();
                    refreshAlarms();
                    break;
                // Unknown codes leave subscribed and freeTrialActive untouched and just redraw
                // from them.
                default:
                    updateSubscriptionInfo();
                    refreshAlarms();
                    break;
            }
        }
    };
    /**
     * True between onResume and onPause. The bind started in onStart completes asynchronously,
     * usually after onResume has run registerBillingListener while billingBound was still false.
     * onServiceConnected therefore checks this flag to attach the listener itself.
     */
    private boolean visible = false;
    /**
     * Connection callbacks for the bind started in bindBillingService. Binding is asynchronous, so
     * this is where billingService first becomes usable.
     */
    private ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            logger.debug("LIST ServiceConnected BS");
            billingBound = true;
            BillingService.BillingBinder binder = (BillingService.BillingBinder) service;
            billingService = binder.getService();
            // Hides the list behind the loading icon. It stays hidden until refreshAlarms reaches
            // reloadAlarmList, on either branch below or when a billing result arrives.
            showLoadingIcon();


            if (billingService == null) {
                logger.debug("mBillingService is null... on connect!");
                return;
            }

            if (visible) {
                logger.debug("activity is visible...setting listner");
                billingService.setListener(billingListener);
            } else {
                logger.debug("activity is NOT visible...not setting listener");
            }

            // requesting update, or querying on current state...
            if (!billingService.isInventoryLoaded()) {
                logger.debug("inventory not loaded...requesting updates..");
                billingService.requestUpdates(AlarmListActivity.class);
            } else {
                logger.debug("inventory already loaded....grabbing needed infos");
                subscribed = billingService.isSubscribed();
                if (!subscribed)
                    freeTrialActive = SubscriptionState.isFreeTrialActive(preferences);
                refreshAlarms();
                updateSubscriptionInfo();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logger.debug("ServiceDisconnected BS");
            // Cleared so that the next onStart binds again and no code path calls into the lost
            // service.
            billingBound = false;
        }
    };


    // -----------------------------------------------------------------------------------------------------------------
    // METHODS -----------------------------------------------------------------------------------------------------------
    private void enableAlarmById(int alarmId) {
        // Enables the schedule, then refreshes. The refresh rebuilds the adapter's Alarm
        // instances, so the alarm is looked up again by id after refreshAlarms, and the detail
        // panel and toast get the new instance.
        alarmService.enableAlarm(findAlarmById(alarmId));
        refreshAlarms();
        Alarm alarm = findAlarmById(alarmId);
        listController.showAlarm(alarm);
        Toast.makeText(this, getString(R.string.scheduled_alarm_sucessfully_set_variable, alarm.getName()), Toast.LENGTH_LONG).show();
    }

    /**
     * Linear scan of the adapter's current list. It returns null when no loaded alarm has the id,
     * for example before the first reload.
     */
    private Alarm findAlarmById(int alarmId) {
        for (Alarm alarm : alarmListAdapter.getAlarms()) {
            if (alarm.getId() == alarmId) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Used as the enable/disable toggle for an alarm. An active schedule is disabled straight
     * away. An inactive one is enabled directly if no other alarm conflicts; otherwise the user
     * must first confirm that the conflicting alarms be disabled. A null alarm is ignored.
     */
    private void confirmAlarmDelete(Alarm alarm) {
        if (alarm == null)
            return;
        try {
            if (alarm.getSchedule() != null && alarm.getSchedule().isActive()) {
                // Disabling needs no conflict check; the list is then refreshed and the detail
                // panel re-pointed at the reloaded instance.
                alarmService.disableAlarm(alarm.getId(), alarm.getSchedule());
                refreshAlarms();
                Alarm newAlarm = findAlarmById(alarm.getId()); // needed since refresh alarms creates new instances.
                listController.showAlarm(newAlarm);
                Toast.makeText(this, getString(R.string.alarm_schedule_disabled_variable, newAlarm.getName()), Toast.LENGTH_LONG).show();
            } else {

                // Final copy so the anonymous dialog action below can read it.
                final Alarm theAlarm = alarm;

                // If enabling the alarm, first check conflicts.
                final AlarmCollection alarmsWithConflict = alarmService.findConflicts(alarm);
                // remove current alarm from conflict list.
                alarmsWithConflict.remove(alarm.getId());

                // We are trying to enable...check for conflicts
                if (alarmsWithConflict.size() > 0) {

                    // Names of the conflicting alarms, used to build the warning text.
                    List<Alarm> alarms = alarmsWithConflict.getAlarms();
                    List<String> alarmNames = alarmRepository.getAlarmNames(alarms);

                    StringBuilder displayAlarmNames = new StringBuilder();

                    // A plural or singular sentence is chosen by count: two or more conflicting
                    // names use the plural text, exactly one uses the singular.
                    String prefix = getString(alarmNames.size() > 1 ? R.string.theres_schd_conflic_msg_plural : R.string.theres_schd_conflic_msg_singular);
                    displayAlarmNames.append(prefix).append(" ");

                    // Builds "prefix name1,name2,..." with commas only between names. For names A,
                    // B, C the loop appends "A", then ",B", then ",C", giving "prefix A,B,C".
                    String separator = "";
                    for (String str : alarmNames) {
                        displayAlarmNames.append(separator);
                        separator = ","; // only add the comma from the 2nd alarm onwards
                        displayAlarmNames.append(str);
                    }


                    // Non-cancelable, so the dialog closes only through one of its two actions.
                    // The positive action disables every conflicting alarm and then enables this
                    // one; the negative action only clears actionInProgress.
                    dialogManager.show(new AlertDialogHelper.AlertDialogBuilder()
                            .setIconVisible(true).setTitleVisible(true).setIcon(R.drawable.ic_warning_icon)
                            .setTitle(getString(R.string.warning))
                            .setMessage(displayAlarmNames.toString())
                            .setCancelable(false)
                            .setPositiveAction(new DialogAction() {
                                @Override
                                public void onClick() {
                                    try {
                                        // Conflicts are disabled before the enable so that turning
                                        // this alarm on no longer clashes with them.
                                        alarmService.disableAlarms(alarmsWithConflict.getAlarms());
                                        enableAlarmById(theAlarm.getId());
                                    } catch (Exception e) {
                                        logger.error(e);
                                        messageBar.show(getString(R.string.general_error), MessageType.ERROR, 5);
                                    }
                                }

                                @Override
                                public String getLabel() {
                                    return getString(R.string.disable_conflicts);
                                }
                            }).setNegativeAction(new DialogAction() {
                        @Override
                        public void onClick() {
                            actionInProgress = false;
                        }

                        @Override
                        public String getLabel() {
                            return getString(R.string.cancel_normal);
                        }
                    }).build());
                } else {
                    enableAlarmById(alarm.getId());
                }
            }
        } catch (Exception e) {
            // Any failure in the disable or conflict path shows a generic five-second error bar
            // instead of crashing the activity.
            messageBar.show(getString(R.string.general_error), MessageType.ERROR, 5);
            logger.error(e);
        }
    }

    /*
     * This method makes it easy to share the app.
     * */
    private void shareApp() {
        // The store listing link is built from getPackageName(), so the shared text always names
        // the package that is actually installed.
        String appURL = "https://play.google.com/store/apps/details?id=" + getPackageName();
        try {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = "\nCheck out this cool app! \n\n" + appURL;
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    "Check out this app");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    shareBody);
            // The chooser lets the user pick the target app. Any exception while starting it is
            // caught and shown as an error bar.
            startActivity(Intent.createChooser(sharingIntent, "Choose sharing"));
        } catch (Exception e) {
            messageBar.show(getString(R.string.unable_to_share), MessageType.ERROR);
            logger.error(e);
        }
    }


    /**
     * Refreshes the free trial state when the user is not subscribed
     */
    private void refreshFreeTrialState() {
        // Only recomputed while not subscribed; when subscribed the trial value does not affect
        // the panel.
        if (!subscribed)
            freeTrialActive = SubscriptionState.isFreeTrialActive(preferences);
    }


    /**
     * Binds to the billing service for this app
     */
    private void bindBillingService() {
        // billingBound becomes true only in onServiceConnected, not here. It guards against
        // binding again while already connected.
        if (!billingBound) {
            logger.debug("binding with BS");
            Intent i = new Intent(this, BillingService.class);
            // BIND_AUTO_CREATE starts the service if needed. The result arrives later through
            // billingConnection.
            bindService(i, billingConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinds from the billing service for this app
     */
    private void unbindBillingService() {
        if (billingBound) {
            if (billingConnection != null) {
                // Detaches from the service; the service can then stop if nothing else is bound.
                unbindService(billingConnection);
                logger.debug("Unbinding with BS");
            } else {
                logger.debug("Failed attempt to unbind with BS");
            }
            // Cleared here as well because Android does not call onServiceDisconnected after an
            // explicit unbindService.
            billingBound = false;
        }
    }


    /**
     * Runs the settings activity
     */
    private void openSettings() {
        Intent newSettings = new Intent(this, SettingsActivity.class);
        startActivity(newSettings);
        overridePendingTransition(R.animator.fadein, R.animator.fadeout);
    }


    /**
     * Runs the subscription activity
     */
    private void openSubscription() {
        Intent newSettings = new Intent(this, SubscriptionActivity.class);
        startActivity(newSettings);
        overridePendingTransition(R.animator.fadein, R.animator.fadeout);
    }


    /**
     * Shows a loading icon to indicate the attempts to recover the subscription state
     * This can be called before the alarm list is retrieved from the database.
     */
    private void showLoadingIcon() {
        logger.verbose("Showing list loading icon");
        // Swaps the list for the loading indicator. Hiding the list here keeps stale or empty rows
        // from showing while subscription state is fetched.
        loadingIconList.setVisibility(View.VISIBLE);
        alarmList.setVisibility(View.GONE);

        // ensuring a loading icon is displayed, thus,
        // hide the add alarm buttons
        showSmallAddButton();
    }

    /**
     * Hides the loading icon and shows the alarm list
     */
    private void hideLoadingIcon() {
        logger.verbose("Hiding list loading icon");
        // Always makes the list visible, even when it is empty. refreshAlarms calls
        // updateAddButtonVisibility right after, which hides the list again and shows the big add
        // button when there are no alarms.
        loadingIconList.setVisibility(View.GONE);
        alarmList.setVisibility(View.VISIBLE);
    }

    /**
     * Sets only the small add button
     */
    private void showSmallAddButton() {
        logger.verbose("Showing small add alarm button");
        // The big centered add button and the lower action bar are shown one at a time, never
        // both.
        addAlarmBigButtonPanel.setVisibility(View.GONE);
        lowerActionBar.setVisibility(View.VISIBLE);
    }


    /**
     * Handles the loading of a background image
     */
    private void loadBackgroundImage() {

        // The image file name comes from an intent extra. Without it the layout keeps its default
        // background.
        String imagePath = null;
        if (getIntent() != null) {
            imagePath = getIntent().getStringExtra("PBMBG");
        }

        if (imagePath != null) {
            Bitmap bitmap = null;

            FileInputStream fis = null;
            try {
                // openFileInput opens a file by name in the app's private files directory.
                fis = openFileInput(imagePath);
                bitmap = BitmapFactory.decodeStream(fis);
                // Blurs the decoded bitmap with radius 10 through ImageUtils before it is used as
                // the background.
                bitmap = ImageUtils.blur(bitmap, 10);
                fis.close();
            } catch (Exception e) {
                // Errors are only printed. If decoding succeeded but the blur failed, bitmap still
                // holds the unblurred image.
                e.printStackTrace();
            }

            // Wraps whatever bitmap was produced and sets it as the drawer layout's background.
            BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
            drawerLayout.setBackground(d);
        }

    }

    /**
     * Updates subscription information
     */
    private void updateSubscriptionInfo() {
        // Picks one of three looks: premium when subscribed, free trial when only the trial is
        // active, and an upsell style otherwise. Subscription wins over the trial.
        Integer background;
        String subscriptionType;
        Integer icon;
        Duration duration;

        if (subscribed) {
            background = R.drawable.rounded_corner_custom_subscription_premium;
            subscriptionType = getString(R.string.prem_sub);
            icon = R.drawable.ic_premium_icon;
            duration = billingService.getSubscriptionDuration();
        } else if (freeTrialActive) {
            background = R.drawable.rounded_corner_custom_subscription_premium;
            subscriptionType = getString(R.string.free_subs);
            icon = R.drawable.ic_free_icon;
            duration = SubscriptionState.getFreeTrialDuration(preferences);
        } else {
            background = R.drawable.rounded_corner_custom_no_sub;
            subscriptionType = getString(R.string.get_more_features);
            icon = null;
            duration = null;
        }

        // Determine the remaining subscription time to display
        String readableDuration = null;
        // "N/A" covers an active subscription or trial with no known duration. With neither
        // active, readableDuration stays null and the extra line is hidden.
        if (duration == null) {
            if (subscribed || freeTrialActive) {
                readableDuration = "N/A";
            }
        } else {
            // Duration formats itself using this context's resources.
            readableDuration = duration.toReadableString(this);
        }

        subscriptionInfoBackground.setBackgroundResource(background);
        // The no-subscription state has no icon, so the icon view is hidden rather than showing a
        // stale image.
        if (icon != null) {
            subscriptionInfoIcon.setImageResource(icon);
            subscriptionInfoIcon.setVisibility(View.VISIBLE);
        } else {

            subscriptionInfoIcon.setVisibility(View.GONE);
        }

        subscriptionText.setText(subscriptionType);
        if (readableDuration != null) {
            subscriptionTextExtra.setVisibility(View.VISIBLE);
            subscriptionTextExtra.setText(readableDuration);
        } else {

            subscriptionTextExtra.setVisibility(View.GONE);
        }

    }

    /**
     * Does nothing until the service is connected; in that case onServiceConnected attaches the
     * listener. When already bound, each resume also asks for fresh updates.
     */
    private void registerBillingListener() {
        if (billingBound && billingService != null) {
            billingService.setListener(billingListener);
            billingService.requestUpdates(AlarmListActivity.class);
        }
    }

    /**
     * Detaches the listener on pause so billing results do not redraw this screen while it is in
     * the background.
     */
    private void unregisterBillingListener() {
        if (billingBound && billingService != null) {
            billingService.removeListener();
        }
    }

    /**
     * Opens the map screen to add a new alarm
     */
    private void openAddAlarm() {
        Intent newIntent = new Intent(this, MapsActivity.class);
        // The custom action tells MapsActivity that the request came from this list screen.
        newIntent.setAction("ADD_ALARM_FROM_LIST");
        startActivity(newIntent);
        overridePendingTransition(R.animator.fadein, R.animator.fadeout);
    }


    /**
     * Refreshes the alarm list in case new ones were added from other activities
     */
    private void refreshAlarms() {
        // Order matters. Rescheduling runs first, and its errors are only logged so the list still
        // reloads. The reload happens next. The first-time guide is shown only once the reload has
        // found at least one alarm. Button visibility is set last from the new count.
        logger.verbose("refreshing alarm data");

        try {
            alarmService.reschedule();
        } catch (Exception e) {
            logger.error(e);
        }
        reloadAlarmList();
        // The guide is only offered once the list has at least one alarm to explain.
        if (alarmListAdapter.getAlarms().size() >= 1) showGuideOnce();
        updateAddButtonVisibility();
    }


    /**
     * Loads the updated list of alarms
     */
    private void reloadAlarmList() {
        // Clears and refills the adapter with new instances from the repository. Any per-instance
        // state on the old Alarm objects, such as the delete-mode flag, is dropped.
        if (alarmListAdapter != null) {
            alarmListAdapter.getAlarms().clear();
            alarmListAdapter.addAll(alarmRepository.getAllAlarms());
            alarmListAdapter.notifyDataSetChanged();
        }
        // Runs even when the adapter is null, so the loading icon never survives a refresh.
        hideLoadingIcon();
    }

    /**
     * Shows buttons for deleting and editing on each item, or hides them when they are already shown
     */
    private void toggleDeleteMode() {

        // The first press puts every row into delete mode. A press while togglingAlarms is set
        // falls through to exitDeleteMode.
        if (!togglingAlarms) {
            togglingAlarms = true;
            for (int i = 0; i < alarmListAdapter.getAlarms().size(); i++) {
                logger.debug(" TOGGLING ALARMS." + i);
                // The flag is set through the adapter so it applies to rows whether or not they
                // are currently on screen.
                alarmListAdapter.setDeleteMode(i, true);
                // For rows outside the visible range, getItemView returns a view freshly made by
                // the adapter that is not attached to the list. Only on-screen rows visibly fade
                // in here.
                View listItem = getItemView(i, alarmList);
                final LinearLayout deleteSchedule = (LinearLayout) listItem.findViewById(R.id.deleteButtonListItem);

                final LinearLayout bgLayout = (LinearLayout) listItem.findViewById(R.id.plain_BG_for_toggle);
                final LinearLayout editSchedule = (LinearLayout) listItem.findViewById(R.id.editButtonListItem);
                // Each button starts fully transparent, becomes VISIBLE, then animates to alpha 1,
                // giving a fade-in instead of a sudden appearance.
                bgLayout.setAlpha(0);
                bgLayout.setVisibility(View.VISIBLE);


                deleteSchedule.setAlpha(0);
                deleteSchedule.setVisibility(View.VISIBLE);

                editSchedule.setAlpha(0);
                editSchedule.setVisibility(View.VISIBLE);

                bgLayout.animate().alpha(1);
                editSchedule.animate().alpha(1);
                deleteSchedule.animate().alpha(1);
            }
        } else {
            exitDeleteMode();
        }
        logger.debug(" FINISH TOGLE MODE!");

    }

    /**
     * Shows the list guide the first time alarms are listed.
     */
    private void showGuideOnce() {
        // The watched flag is stored through SubscriptionState, so the guide appears once across
        // launches, not once per visit.
        boolean alreadyWatched = SubscriptionState.isListGuideWatched(preferences);
        if (!alreadyWatched) {
            showGuideDialog();
            // Marked watched right after showing, whether or not the user finishes the guide.
            SubscriptionState.setListGuideWatched(preferences);
        }
    }


    private void showGuideDialog() {
        // Logged rather than thrown so a guide request can never crash the screen.
        if (alarmDialog == null) {
            logger.error(new IllegalStateException("Trying to show dialog with a null dialog!"));
            return;
        }

        alarmDialog.show(DialogPresenter.GuideType.LIST);
    }


    /**
     * Provides access to a Child item view based on its position
     *
     * @param pos      The index of the item that intrests you
     * @param listView The list holding the item
     * @return The visible view of the item, or a new view from the adapter if the item is not visible
     */
    public View getItemView(int pos, ListView listView) {
        // Maps an adapter position to a child index. With first visible position 3 and 5 children,
        // positions 3 to 7 are on screen, so pos 5 gives child 2. Pos 9 is outside that range, so
        // the adapter builds a new, detached view for it.
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            View v = listView.getAdapter().getView(
                    pos, null, listView);
            return v;
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Decides whether or not to pull up the large Add Alarm button.
     * This button should at least always be visible when there is no alarms...
     */
    public void updateAddButtonVisibility() {
        // With alarms, only the small add button in the lower bar is shown. With none, the big add
        // panel replaces both the lower bar and the empty list.
        if (alarmListAdapter.getAlarms().size() > 0) {
            showSmallAddButton();
        } else {
            logger.verbose("Showing large add alarm button");
            addAlarmBigButtonPanel.setVisibility(View.VISIBLE);
            lowerActionBar.setVisibility(View.GONE);
            alarmList.setVisibility(View.GONE);
        }
    }


    /**
     * Modifies the current list of Alarms by deleting the Alarm the user wishes to delete.
     *
     * @param alarm The alarm to delete.
     */
    public boolean handleAlarmDelete(Alarm alarm) {
        // AlarmDeletionChecker decides whether the delete goes ahead. On success every row leaves
        // delete mode. The boolean goes back to the item controller's onDelete caller.
        if (alarmActionChecker.tryDelete(alarm)) {
            exitDeleteMode();
            return true;
        } else {
            return false;
        }
    }


    /**
     * Exits the delete mode for all items.
     * This method can safely be called when the delete button is already hidden.
     */
    public void exitDeleteMode() {
        // Acts only on alarms whose isInDeleteMode flag is set. Each of the three views fades to
        // alpha 0 and becomes GONE when its animation ends.
        for (int i = 0; i < alarmListAdapter.getAlarms().size(); i++) {
            if (alarmListAdapter.getAlarms().get(i).isInDeleteMode()) {
                alarmListAdapter.setDeleteMode(i, false);
                View listItem = getItemView(i, alarmList);
                final LinearLayout deleteSchedule = (LinearLayout) listItem.findViewById(R.id.deleteButtonListItem);
                final LinearLayout bgLayout = (LinearLayout) listItem.findViewById(R.id.plain_BG_for_toggle);
                final LinearLayout editSchedule = (LinearLayout) listItem.findViewById(R.id.editButtonListItem);
                bgLayout.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // GONE is set only after the fade, so the button disappears smoothly
                        // instead of vanishing at once.
                        bgLayout.setVisibility(View.GONE);
                        // A view's animate() returns the same animator each time, so the listener
                        // is removed here. Otherwise a later fade-in on this view would end by
                        // hiding it again.
                        bgLayout.animate().setListener(null);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                editSchedule.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        editSchedule.setVisibility(View.GONE);
                        editSchedule.animate().setListener(null);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                deleteSchedule.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        deleteSchedule.setVisibility(View.GONE);
                        deleteSchedule.animate().setListener(null);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        }
        // Both flags are reset even if no row was in delete mode, returning the screen to normal
        // browsing.
        togglingAlarms = false;
        inDeleteMode = false;
    }


    /**
     * Exposes the message bar, through the MessageDisplay type, to code given this activity.
     */
    public MessageDisplay getMessageBar() {
        return messageBar;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; canceled or other results are ignored.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    // Request code 92: the alarm currently in the detail panel is read again from
                    // the repository so that finished edits appear.
                    case 92:
                        logger.trace("User finished editing...attempting to refresh alarm showing...");

                        if (listController.getShownAlarm() != null) {
                            // A fresh read by id is needed because the panel holds an instance
                            // loaded before the edit.
                            Alarm alarm = alarmRepository.getAlarm(listController.getShownAlarm().getId());
                            if (alarm != null) {
                                listController.showAlarm(alarm);
                            } else {
                                logger.error(new IllegalStateException("Trying to show a null alarm that was updated!"));
                            }
                        }

                        break;
                    default:
                        logger.error(new UnsupportedOperationException("Do not know how to handle rC: " + requestCode));
                        break;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // Back is offered to the item controller first. If it does not consume it, an active
        // delete mode is exited; only otherwise does the activity finish.
        if (!listController.handleBackPressed()) {
            if (inDeleteMode || togglingAlarms) {
                inDeleteMode = false;
                exitDeleteMode();
                logger.debug("You are on deleteMode");
            } else {
                // Reports a canceled result to the caller and marks leavingScreen for the exit
                // transition in onPause.
                setResult(RESULT_CANCELED);
                leavingScreen = true;
                super.onBackPressed();
            }
        }
        logger.debug("Backed button was pressed.");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_list);

        // Built in dependency order: the helper, then the repository over it, then the scheduler
        // over the repository. The adapter and data store later need all of them.
        preferences = new DatabaseHelper(this);
        alarmRepository = new AlarmRepository(preferences);
        alarmDialog = new DialogPresenter(this);

        alarmService = new AlarmScheduler(alarmRepository);
        backButton = (LinearLayout) findViewById(R.id.backButton);
        addAlarmButtonBottom = (LinearLayout) findViewById(R.id.addAlarmButtonBottom);
        drawerLayout = (DrawerLayout) findViewById(R.id.mainListLayoutView);
        innerMainListLayout = (RelativeLayout) findViewById(R.id.innerMainListLayoutView);
        multiChoiceDropDown = (AppCompatImageButton) findViewById(R.id.multiChoiceDropDown);
        editAlarmsButton = (LinearLayout) findViewById(R.id.editAlarmsButton);
        editAlarmsButton.setOnClickListener(clickListener);

        findViewById(R.id.showListGuide).setOnClickListener(clickListener);

        alarmList = (ListView) findViewById(R.id.alarmList);

        // The message bar attaches to innerMainListLayout, so that view must be found first. The
        // deletion checker in turn needs the message bar.
        messageBar = new MessageBar(innerMainListLayout);
        alarmActionChecker = new AlarmDeletionChecker(messageBar, this);
        dialogManager = new AlertDialogHelper(this);

        AlarmDataStore store = new AlarmDataStore(preferences);
        // The adapter starts with an empty list. Alarms are loaded later by refreshAlarms, driven
        // by the billing connection and its results.
        alarmListAdapter = new AlarmListAdapter(this, new ArrayList<Alarm>(), alarmRepository, store, alarmService, dialogManager);

        alarmList.setAdapter(alarmListAdapter);

        subscriptionInfoBackground = (LinearLayout) findViewById(R.id.subscriptionInfoBackground);
        subscriptionInfoIcon = (AppCompatImageView) findViewById(R.id.subscriptionInfoIcon);
        subscriptionText = (TextView) findViewById(R.id.subscriptionInfoText);
        subscriptionTextExtra = (TextView) findViewById(R.id.subscriptionInfoTextExtra);
        subscriptionInfoPanel = (LinearLayout) findViewById(R.id.subscriptionInfoPanel);

        findViewById(R.id.addAlarmBigButton).setOnClickListener(clickListener);

        alarmListTitleToggle = (TextView) findViewById(R.id.alarmListTitleToggle);

        loadingIconList = (LinearLayout) findViewById(R.id.loadingIconList);

        addAlarmBigButtonPanel = (LinearLayout) findViewById(R.id.addAlarmBigButtonPanel);
        lowerActionBar = (RelativeLayout) findViewById(R.id.lowerActionBar);

        // With the still-empty list this first shows the big add panel. showLoadingIcon then
        // replaces it with the loading icon and the small-button bar until data arrives.
        updateAddButtonVisibility();
        showLoadingIcon();

        subscriptionInfoBackground.setOnClickListener(clickListener);

        alarmListTitleToggle.setOnClickListener(clickListener);

        // Options menu handler; a null selection is ignored.
        optionsDialog = new OptionsDialog(this, new OptionCallback<OptionsDialog.OptionsAction>() {
            @Override
            public void onSelected(OptionsDialog.OptionsAction option) {
                if (option == null) return;

                switch (option) {
                    case SHARE_APP:
                        shareApp();
                        break;
                    case SUBSCRIPTION:
                        openSubscription();
                        break;
                    case SETTINGS:
                        openSettings();
                        break;
                    case SEND_EMAIL:
                        FeedbackEmailer.sendFeedback(AlarmListActivity.this);
                        break;
                    default:
                        logger.error(new UnsupportedOperationException("Do not know how to handle option: " + option));
                        break;
                }

            }
        });


        // Callbacks from the detail/item controller. Edit and delete are refused while an activity
        // launch is pending. The enable toggle goes through confirmAlarmDelete, which either
        // disables or enables.
        listController = new AlarmItemController(this, drawerLayout, new AlarmItemController.Callbacks() {
            @Override
            public boolean onEdit(Alarm alarm) {
                if (AlarmListActivity.this.actionInProgress) return false;
                // Passes the current trial and subscription flags so the checker can decide
                // whether editing is allowed.
                return alarmActionChecker.tryEdit(alarm, freeTrialActive, subscribed);
            }

            @Override
            public boolean onDelete(Alarm alarm) {
                if (AlarmListActivity.this.actionInProgress) return false;
                return handleAlarmDelete(alarm);
            }

            @Override
            public void onToggleEnabled(Alarm alarm) {
                confirmAlarmDelete(alarm);
            }
        });


        // Positions below the alarm count are alarm rows; any higher position opens the add-alarm
        // screen. Alarms are read from the adapter's list by position.
        alarmList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < alarmListAdapter.getAlarms().size()) {
                    // While every row is in delete mode, a tap on any row just exits that mode.
                    if (togglingAlarms) { // we are toggling the deletion or editing mode for an alarm.
                        exitDeleteMode();
                        return;
                    }
                    final Alarm alarm = alarmListAdapter.getAlarms().get(position);
                    // A single row in delete mode is faded back to normal with the same three
                    // fade-out animations used by exitDeleteMode, applied to the tapped view.
                    if (alarm.isInDeleteMode()) { // we are in deleting mode...
                        logger.debug("-----deletemode right now, toggling off..");
                        // we just want to exit out of delete mode..
                        final LinearLayout deleteSchedule = (LinearLayout) view.findViewById(R.id.deleteButtonListItem);
                        final LinearLayout bgLayout = (LinearLayout) view.findViewById(R.id.plain_BG_for_toggle);
                        final LinearLayout editSchedule = (LinearLayout) view.findViewById(R.id.editButtonListItem);

                        bgLayout.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                bgLayout.setVisibility(View.GONE);
                                bgLayout.animate().setListener(null);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });

                        editSchedule.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                editSchedule.setVisibility(View.GONE);
                                editSchedule.animate().setListener(null);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });

                        deleteSchedule.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                deleteSchedule.setVisibility(View.GONE);
                                deleteSchedule.animate().setListener(null);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        // The model flag and the screen flag are cleared immediately, before the
                        // fade finishes.
                        alarm.setInDeleteMode(false);
                        inDeleteMode = false;
                    } else {
                        // We are not in delete mode...
                        // Showing the details of the selected alarm
                        listController.showAlarm(alarm);
                    }
                } else {
                    // Tapping past the last alarm opens the add screen directly; no
                    // actionInProgress guard applies here.
                    openAddAlarm();
                    return;
                }
            }
        });

        // A long press puts only that row into delete mode and sets inDeleteMode so the back
        // button exits it. A row already in delete mode is left as is.
        alarmList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < alarmListAdapter.getAlarms().size()) {
                    final Alarm alarm = alarmListAdapter.getAlarms().get(position);
                    if (!alarm.isInDeleteMode()) {
                        inDeleteMode = true;
                        alarm.setInDeleteMode(true);
                        final LinearLayout deleteSchedule = (LinearLayout) view.findViewById(R.id.deleteButtonListItem);
                        final LinearLayout bgLayout = (LinearLayout) view.findViewById(R.id.plain_BG_for_toggle);
                        final LinearLayout editSchedule = (LinearLayout) view.findViewById(R.id.editButtonListItem);
                        bgLayout.setAlpha(0);
                        bgLayout.setVisibility(View.VISIBLE);


                        deleteSchedule.setAlpha(0);
                        deleteSchedule.setVisibility(View.VISIBLE);

                        editSchedule.setAlpha(0);
                        editSchedule.setVisibility(View.VISIBLE);

                        bgLayout.animate().alpha(1);
                        editSchedule.animate().alpha(1);
                        deleteSchedule.animate().alpha(1);
                    }
                } else {
                    // we do not allow the long clicking of the add alarm footer
                    logger.debug("Long clicked the add alarm footer");
                }

                // Returning true consumes the long press, so onItemClick does not also fire for
                // it.
                return true;
            }
        });

        backButton.setOnClickListener(clickListener);
        addAlarmButtonBottom.setOnClickListener(clickListener);
        multiChoiceDropDown.setOnClickListener(clickListener);

        // Loaded last, after drawerLayout has been looked up, since the background is set on it.
        loadBackgroundImage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Open dialogs are dismissed so none outlives the destroyed activity's window.
        alarmDialog.dismiss();
        optionsDialog.dismiss();
        dialogManager.dismiss();
    }

    @Override
    protected void onPause() {
        // Cleared before anything else so that a connection arriving after pause does not attach
        // the listener.
        visible = false;
        super.onPause();
        unregisterBillingListener();
        // The item controller's detail panel is paused along with the activity; onResume resumes
        // the controller.
        listController.getDetailPanel().pause();
        // Applies the slide-up exit animation only when this pause comes from leaving the screen.
        if (leavingScreen) overridePendingTransition(R.animator.no_change, R.animator.slide_up);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Logs only the array lengths, passed through LogSanitizer, not the permission names or
        // results.
        logger.info("handling results list... " + LogSanitizer.sanitize(permissions.length + " permission length") + " " + LogSanitizer.sanitize(grantResults.length + " grantResult list"));

        // Result handling is delegated; any feedback goes to the message bar.
        PermissionResults.handle(messageBar, requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        // Set before registering so that a connection completing from now on attaches the
        // listener.
        visible = true;
        super.onResume();
        registerBillingListener();
        listController.resume();
        // Cleared on resume, which is when the user returns from any launched activity, so the
        // guarded buttons work again.
        actionInProgress = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        logger.debug(" ON START --------- ");
        // Paired with the unbind in onStop, so the service stays bound only while the activity is
        // started.
        bindBillingService();

        // hide the subscription panel after a few seconds...
        subscriptionInfoPanel.setVisibility(View.VISIBLE);
        // The Handler, created on the main thread, posts to the main looper, so the panel shown
        // above is hidden after 5000 ms on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                subscriptionInfoPanel.setVisibility(View.GONE);
            }
        }, 5000);

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbinding also sets billingBound to false, so the next onStart binds again.
        unbindBillingService();

        // Only the model flags are reset. No animation runs, since the screen is no longer shown,
        // and togglingAlarms and inDeleteMode are not changed here.
        if (alarmListAdapter != null && alarmListAdapter.getAlarms() != null) {
            // We turn off the delete mode for every alarm
            for (final Alarm alarm : alarmListAdapter.getAlarms()) {
                if (alarm.isInDeleteMode()) {
                    alarm.setInDeleteMode(false);
                    logger.debug("-----undoing delete mode, because activity not in focus any more");
                }
            }
        }

    }

}
