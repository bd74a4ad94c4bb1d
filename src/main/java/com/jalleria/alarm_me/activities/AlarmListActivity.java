/*
 * Shows the saved alarms as a list and lets the user start, edit, schedule, delete or bulk-select
 * them, with an options menu, permission and location prompts, and a subscription indicator around
 * that list. onCreate builds the database tables, helpers, dialogs and listeners, all sharing one
 * AlarmsDbHelper. onResume connects billing and, once connected, reloads the list from AlarmsTable
 * and marks the ids found in ActiveAlarmTable. Tapping a row hands it to the drawer controller,
 * whose callbacks lead back to startAlarm, editAlarm, toggleAlarm or a stop broadcast. A receiver
 * registered in onResume and unregistered in onStop keeps the list and the drawer selection in
 * step with alarm broadcasts.
 */
package com.jalleria.alarm_me.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ShareEvent;
import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.adapters.AlarmItemAdapter;
import com.jalleria.alarm_me.activities.alarmactivity.scheduler.AlarmDrawerController;
import com.jalleria.alarm_me.activities.alarmactivity.scheduler.AlarmDrawerController.AlarmActionCallback;
import com.jalleria.alarm_me.activities.alarmactivity.notifications.ActiveAlarmNotifier;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.maptype.MapTypeController;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.maptype.MapTypeController.MapHost;
import com.jalleria.alarm_me.activities.mapsactivity.location.LocationSettingsHelper;
import com.jalleria.alarm_me.activities.mapsactivity.location.LocationSettingsHelper.LocationSettingsCallback;
import com.jalleria.alarm_me.activities.subscription.BillingHelper;
import com.jalleria.alarm_me.activities.subscription.BillingHelper.BillingListener;
import com.jalleria.alarm_me.database.ActiveAlarmTable;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.AlarmsTable;
import com.jalleria.alarm_me.model.OnceRunnable;
import com.jalleria.alarm_me.model.SparseList;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.alarm.Alarm.AlarmBuilder;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.MapAlarmMeView;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.alarm_list.AlarmListItemView.AlarmItemListener;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.alarm_list.AlarmListItemView.AlarmItemViewModel;
import com.jalleria.alarm_me.model.dialog.ViewDialogHost;
import com.jalleria.alarm_me.model.dialog.ViewDialogHost.DialogAction;
import com.jalleria.alarm_me.model.message.panel.MessageTypes.Severity;
import com.jalleria.alarm_me.model.dialog2.DropDownMenuDialog;
import com.jalleria.alarm_me.model.dialog2.DropDownMenuDialog.DropDownItem;
import com.jalleria.alarm_me.model.dialog2.WarningDialog;
import com.jalleria.alarm_me.model.dialog2.WarningDialog.WarningDialogBuilder;
import com.jalleria.alarm_me.model.tips.callbacks.DialogButton;
import com.jalleria.alarm_me.model.tips.callbacks.ResultCallback;
import com.jalleria.alarm_me.model.tips.dialogs.DeleteAlarmDialog;
import com.jalleria.alarm_me.model.receiver.RegisteredReceiver;
import com.jalleria.alarm_me.svc.AlarmScheduler;
import com.jalleria.alarm_me.svc.InterstitialAdManager;
import com.jalleria.alarm_me.util.Brackets;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.PermissionHelper;
import com.jalleria.alarm_me.util.PermissionHelper.PermissionsCallback;
import com.jalleria.alarm_me.alarm.control.AlarmActivator;
import com.jalleria.alarm_me.alarm.control.AlarmActivator.ActivationListener;
import com.jalleria.alarm_me.alarm.control.AlarmActivator.SubscriptionTier;
import com.jalleria.alarm_me.alarm.control.AlarmDeleter;
import com.jalleria.alarm_me.util.message.EmailSender;
import com.jalleria.alarm_me.util.message.Navigator;
import com.jalleria.alarm_me.permission.media.MediaValidator;
import com.jalleria.alarm_me.permission.required.PermissionChecker;
import com.jalleria.alarm_me.permission.required.RequiredPermission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class AlarmListActivity extends AppCompatActivity {

    private static final Logger log = new Logger(AlarmListActivity.class);

    private View.OnClickListener clickHandler;

    private AlarmItemAdapter alarmAdapter;

    /**
     * Guards against repeated taps. It is set by the share and add-alarm clicks, and cleared on
     * every onResume and when the schedule conflict dialog is cancelled.
     */
    private boolean busy = false;

    private View loadingIcon;
    private ListView alarmListView;
    private View bigAddAlarmPanel;
    private View bulkEditButton;

    private DropDownMenuDialog optionsMenu;

    private ViewDialogHost messageBar;

    private PermissionChecker permissionChecker;
    private PermissionHelper permissionRequester;

    private InterstitialAdManager adManager;

    /**
     * Runs alarms and reports outcomes such as missing permissions, corrupt media or a required
     * subscription through StartCallback.
     */
    private AlarmActivator alarmStarter;

    private AlarmDrawerController drawerPanel;
    private MapTypeController mapTypeController;

    /**
     * Created in onCreate, registered in onResume and unregistered in onStop, so broadcasts are
     * handled only between those two calls.
     */
    private AlarmBroadcastReceiver alarmReceiver;
    private AlarmScheduler alarmScheduler;

    private ActiveAlarmTable activeAlarmTable;
    private AlarmsTable alarmRepository;
    private LocationSettingsHelper locationSettingsHelper;

    private BillingHelper subscriptionManager;
    private View subscriptionIndicator;

    /**
     * One dialog host is shared by the schedule conflict warning and the delete confirmation.
     */
    private WarningDialog confirmDialogs;

    /**
     * Builds a plain-text send intent with a subject and a store page address made from this app's
     * package name, shows it through the system chooser, and logs a share event. Any exception
     * from these steps is logged and shown on the message bar instead of ending the activity.
     */
    private void shareApp() {
        String appUrl =
                "https://play.google.com/store/apps/details?id=" + getPackageName();
        try {
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this app");
            i.putExtra(android.content.Intent.EXTRA_TEXT, "\n" +
                    "Check out this cool app! \n\n" + appUrl);
            // Wrapping the intent in a chooser makes the picker appear every time instead of
            // reusing a default sharing app.
            startActivity(Intent.createChooser(i, "Choose sharing"));
            Answers.getInstance().logShare(new ShareEvent().putMethod("AlarmList"));
        } catch (Exception e) {
            messageBar.showError(getString(R.string.unable_to_share), Severity.ERROR);
            log.logThrowable(e);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Collaborators are built before the views. The tables, map type controller and scheduler
        // all use the same AlarmsDbHelper, so they read and write the same stored data.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_list_v2);

        AlarmsDbHelper dbHelper = new AlarmsDbHelper(this);
        activeAlarmTable = new ActiveAlarmTable(dbHelper);
        alarmRepository = new AlarmsTable(dbHelper);
        mapTypeController = new MapTypeController(dbHelper, new MapViewProvider());
        alarmScheduler = new AlarmScheduler(alarmRepository);
        subscriptionManager = new BillingHelper(this, new SubscriptionCallback());
        alarmStarter = new AlarmActivator(new PermissionChecker(this),
                new MediaValidator(this),
                activeAlarmTable,
                new StartCallback());

        // The message bar is created early because the ad policy, billing and activation callbacks
        // below all write to it.
        messageBar = new ViewDialogHost((ViewGroup) findViewById(R.id.messageBar));

        // The ad policy reads the subscription state each time it is asked, so a change after
        // onCreate is still taken into account.
        adManager = new InterstitialAdManager(this,
                InterstitialAdManager.AdPlacement.ALARM_LIST,
                new InterstitialAdManager.AdPolicy() {
                    @Override
                    public boolean shouldShowAd() {
                        return subscriptionManager.getBillingService().isSubscribed();
                    }

                    @Override
                    public void onAdWaiting() {
                        messageBar.showError(
                                getString(R.string.loading_text_with_dots),
                                Severity.INFO);
                    }
                });

        alarmReceiver = new AlarmBroadcastReceiver(this);

        permissionRequester = new PermissionHelper(this,
                PermissionHelper.RequestCode.ALARM_LIST_ACTIVITY, new PermissionCallback());
        permissionChecker = new PermissionChecker(this);
        locationSettingsHelper = new LocationSettingsHelper(this, new LocationSettingsListener());

        confirmDialogs = new WarningDialog(this);

        // The adapter's item listener gets the same AlarmsTable, so deletes from a row act on the
        // data the list is loaded from.
        alarmAdapter = new AlarmItemAdapter(this, new AlarmActionListener(alarmRepository));

        alarmListView = (ListView) findViewById(R.id.listView);
        alarmListView.setAdapter(alarmAdapter);
        // The list stays hidden until the first reload decides, through updateEmptyState, whether
        // there is anything to show.
        alarmListView.setVisibility(View.GONE);

        loadingIcon = findViewById(R.id.loadingIcon);

        bigAddAlarmPanel = findViewById(R.id.bigAddAlarmPanel);

        bulkEditButton = findViewById(R.id.bulkEdit);

        // The empty-state panel and both action buttons also stay hidden until updateEmptyState
        // chooses between the empty and the populated layout, so nothing flashes before the first
        // load.
        bigAddAlarmPanel.setVisibility(View.GONE);
        bulkEditButton.setVisibility(View.GONE);
        findViewById(R.id.addAlarm).setVisibility(View.GONE);

        // A null item, meaning the menu closed without a pick, is ignored. An option with no case
        // here is logged as an exception rather than thrown.
        optionsMenu = new DropDownMenuDialog(this, new ResultCallback<DropDownItem>() {
            @Override
            public void accept(DropDownItem item) {
                if (item == null) {
                    return;
                }
                switch (item) {
                    case SETTINGS:
                        Navigator.openSettings(AlarmListActivity.this);
                        break;
                    case SHARE_APP:
                        shareApp();
                        break;
                    case SEND_EMAIL:
                        EmailSender.send(AlarmListActivity.this);
                        break;
                    case SUBSCRIPTION:
                        Navigator.openSubscription(AlarmListActivity.this);
                        break;
                    default:
                        log.logThrowable(
                                new UnsupportedOperationException("Do not know how to handle option: " + item));
                }
            }
        });

        // Drawer actions are sent back to this activity. useAlarm reports success at once, even
        // though the activation itself happens later, after billing connects and the ad step
        // finishes.
        drawerPanel = new AlarmDrawerController(this, (DrawerLayout) findViewById(R.id.drawerLayout),
                new AlarmActionCallback() {
                    @Override
                    public boolean useAlarm(Alarm alarm) {
                        startAlarm(alarm);
                        return true;
                    }

                    @Override
                    public void stopAlarm(Alarm alarm) {
                        Navigator.sendStopAlarm(getBaseContext(), alarm.getAlarmId());
                    }

                    @Override
                    public boolean editAlarm(Alarm alarm) {
                        // Returns false when permissions must be requested first. In that case the
                        // editor opens only after they are granted.
                        return AlarmListActivity.this.editAlarm(alarm);
                    }

                    @Override
                    public void toggleScheduled(Alarm alarm) {
                        toggleAlarm(alarm);
                    }
                });

        alarmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A short tap shows the tapped alarm in the drawer panel.
                drawerPanel.selectAlarm(alarmAdapter.getAlarmItem(position));
            }
        });

        alarmListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int position, long arg3) {
                // A long press checks the row. Returning true consumes the gesture, so the
                // short-tap handler does not also open the drawer.
                alarmAdapter.setItemChecked(position, true);
                return true;
            }
        });

        // The indicator stays hidden until billing connects in onResume and reports a
        // subscription.
        subscriptionIndicator = findViewById(R.id.subscriptionIndicator);
        subscriptionIndicator.setVisibility(View.GONE);

        // One handler serves all five buttons and switches on the view id.
        clickHandler = new ClickHandler();
        findViewById(R.id.back).setOnClickListener(clickHandler);
        bulkEditButton.setOnClickListener(clickHandler);
        findViewById(R.id.addAlarm).setOnClickListener(clickHandler);
        findViewById(R.id.menu).setOnClickListener(clickHandler);
        findViewById(R.id.bigAddAlarm).setOnClickListener(clickHandler);
    }

    /**
     * Shows a loading note and then chains three steps. First it waits for billing to connect,
     * then it runs the interstitial ad step, then it waits for billing again before activating
     * only this alarm. Billing is disconnected in onPause and reconnected in onResume, so the
     * connection is awaited a second time after the ad rather than assumed.
     */
    private void startAlarm(final Alarm alarm) {
        messageBar.showError(
                getString(R.string.loading_text_with_dots),
                Severity.INFO);

        subscriptionManager.runWhenConnected(new Runnable() {
            @Override
            public void run() {
                adManager.showAdThen(new OnceRunnable() {
                    @Override
                    public void execute() {
                        subscriptionManager.runWhenConnected(new Runnable() {
                            @Override
                            public void run() {
                                log.logInfo("ad closed...using alarm");
                                alarmStarter.activate(Collections.singleton(alarm));
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Flips the schedule of an alarm. An enabled schedule is cancelled. Otherwise other alarms
     * with matching schedules are looked up, and if there are any the user picks between disabling
     * them or cancelling. A null alarm is ignored, and any exception is logged and shown as a
     * generic error.
     */
    private void toggleAlarm(final Alarm alarm) {
        if (alarm == null) return;
        try {
            //if alarm is scheduled now is not
            if (alarm.getSchedule() != null && alarm.getSchedule().isEnabled()) {
                alarmScheduler.cancelSchedule(alarm.getAlarmId(), alarm.getSchedule());
                // refreshAlarms replaces the adapter's items, so the view model is looked up by id
                // only after the reload. Looking it up before would give a stale object.
                refreshAlarms();
                AlarmItemViewModel item = alarmAdapter.findItemById(alarm.getAlarmId());
                drawerPanel.selectAlarm(alarmAdapter.findItemById(alarm.getAlarmId()));
                Toast.makeText(this, getString(R.string.alarm_schedule_disabled_variable,
                        item.getModel().getTitle()), Toast.LENGTH_LONG).show();
            } else {
                //if alarm is not scheduled now is
                final SparseList conflicts = alarmScheduler.findMatchingSchedules(alarm.getAlarmId(), alarm.getSchedule());
                // The search may return the alarm itself. Removing its own id leaves only the real
                // conflicts: for alarm 3 with matches {3, 7}, only {7} remains.
                conflicts.remove(alarm.getAlarmId());
                if (conflicts.size() > 0) {
                    final List<String> names = alarmRepository.getAlarmNames(conflicts.keys());
                    StringBuilder message = new StringBuilder();
                    // The plural or singular lead-in is chosen by how many names came back: two
                    // names give the plural text, one gives the singular.
                    message.append(getString(names.size() > 1 ?
                            R.string.theres_schd_conflic_msg_plural :
                            R.string.theres_schd_conflic_msg_singular))
                            .append(" ");
                    // Names are joined with a bare comma and no space. For the names A and B the
                    // message ends in "A,B".
                    String separator = "";
                    for (String name : names) {
                        message.append(separator);
                        separator = ",";
                        message.append(name);
                    }

                    // Touching outside the dialog does not close it, so the user has to pick one
                    // of the two buttons.
                    confirmDialogs.show(new WarningDialogBuilder()
                            .setDismissOnLeft(true)
                            .setDismissOnRight(true)
                            .setCanceledOnTouchOutside(false)
                            .setFirstButton(new DialogButton() {
                                                @Override
                                                public void onClick() {
                                                    try {
                                                        // Conflicting alarms are cancelled before this one
                                                        // is scheduled. If either step fails, the error is
                                                        // logged and shown, and this alarm may stay
                                                        // unscheduled.
                                                        alarmScheduler.cancelAlarms(conflicts.keys());
                                                        scheduleAlarm(alarm.getAlarmId());
                                                    } catch (Exception e) {
                                                        log.logThrowable(e);
                                                        messageBar.showError(getString(R.string.general_error), Severity.ERROR, 5);
                                                    }
                                                }

                                                @Override
                                                public String getLabel() {
                                                    return getString(R.string.disable_conflicts);
                                                }
                                            }
                            )
                            .setSecondButton(new DialogButton() {

                                                 @Override
                                                 public void onClick() {
                                                     // Cancelling leaves every schedule as it was and
                                                     // only clears the busy flag.
                                                     busy = false;
                                                 }

                                                 @Override
                                                 public String getLabel() {
                                                     return getString(R.string.cancel_normal);
                                                 }
                                             }
                            )
                            .build(R.drawable.warning_icon, message.toString()));
                } else {
                    // With no conflicts, the alarm is scheduled without asking the user.
                    scheduleAlarm(alarm.getAlarmId());
                }
            }
        } catch (Exception e) {
            messageBar.showError(getString(R.string.general_error), Severity.ERROR, 5);
            log.logThrowable(e);
        }
    }

    /**
     * Activates the stored schedule of the alarm with this id, reloads the list, then fetches the
     * view model again by id, because the reload rebuilt the adapter items. It then selects that
     * item in the drawer and toasts its title. The id must be present in the adapter both before
     * and after the reload.
     */
    private void scheduleAlarm(int alarmId) {
        AlarmItemViewModel item = alarmAdapter.findItemById(alarmId);
        alarmScheduler.activateScheduledAlarm(item.getModel());
        refreshAlarms();

        item = alarmAdapter.findItemById(alarmId);
        drawerPanel.selectAlarm(item);
        Toast.makeText(this, getString(R.string.scheduled_alarm_sucessfully_set_variable,
                item.getModel().getTitle()), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        // Dismisses every dialog this activity owns and stops location checks, so none of them
        // outlives the activity.
        super.onDestroy();
        optionsMenu.dismissFully();
        confirmDialogs.dismissFully();
        permissionRequester.dismissDialog();
        locationSettingsHelper.stopChecks();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes first to the location settings helper and then to the alarm activator.
        // Only a result that neither of them handles reaches the superclass.
        if (locationSettingsHelper.handleActivityResult(requestCode, resultCode)) {
            return;
        }
        if (alarmStarter.onActivityResult(requestCode, resultCode, data)) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The loading icon is shown and the list hidden until billing connects. The connected
        // callback then sets the subscription indicator and reloads the alarms.
        showLoadingIcon();
        subscriptionManager.connect();
        subscriptionManager.runWhenConnected(new OnceRunnable() {
            @Override
            public void execute() {
                subscriptionIndicator.setVisibility(subscriptionManager.getBillingService().isSubscribed() ?
                        View.VISIBLE :
                        View.GONE);
                refreshAlarms();
            }
        });

        // The drawer and the map type are reapplied on each resume, because their stored state may
        // have changed while another screen was in front.
        drawerPanel.refresh();
        mapTypeController.applyToMap();

        // Clears any busy flag left by a share or add-alarm tap made before leaving this screen.
        busy = false;

        refreshSelectedAlarm();

        // Registration here pairs with unregistering in onStop. Pending permission and location
        // flows are also resumed after returning from system screens.
        alarmReceiver.register();
        permissionRequester.onActivityResumed();
        locationSettingsHelper.handleResume();
    }

    /**
     * Looks up the drawer's current alarm again by id in the adapter, so the drawer shows the
     * adapter's current view model. If nothing is selected, or the alarm is no longer in the list,
     * the drawer is left unchanged.
     */
    private void refreshSelectedAlarm() {
        AlarmItemViewModel toSelect = drawerPanel.getCurrentAlarm();
        if (toSelect != null) {
            toSelect = alarmAdapter.findItemById(toSelect.getModel().getAlarmId());
            if (toSelect != null) {
                drawerPanel.selectAlarm(toSelect);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first and is closed.
        if (drawerPanel.closeDrawer()) {
            return;
        }

        // When every row is selected, back clears the selection instead of leaving. Otherwise the
        // activity finishes with RESULT_CANCELED.
        if (alarmAdapter.isAllSelected()) {
            alarmAdapter.setAllSelected(false);
            log.logPlain("You are on deleteMode");
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
            log.logPlain("Backed button was pressed.");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Billing is disconnected on every pause, which is why work that needs it is wrapped in
        // runWhenConnected.
        subscriptionManager.disconnect();
        drawerPanel.getMapView().unregisterLightListener();
    }

    @Override
    public void finish() {
        // Every finish ends with the slide-up exit animation.
        super.finish();
        overridePendingTransition(R.animator.no_change, R.animator.slide_up);
    }

    @Override
    protected void onStop() {
        super.onStop();
        alarmReceiver.unregister();
    }

    private void refreshAlarms() {
        log.logCrash("refreshing alarm data");
        // A failed cleanup is only logged, so the list is still reloaded from whatever data is
        // stored.
        try {
            alarmScheduler.cleanUpStaleData();
        } catch (Exception e) {
            log.logThrowable(e);
        }

        hideLoadingIcon();
        reloadAlarms();
    }


    /**
     * Rebuilds the adapter from storage and switches between the empty and the populated layout
     * using the new count.
     */
    private void reloadAlarms() {
        List<AlarmItemViewModel> alarms = loadAlarmItems();
        alarmAdapter.setItems(alarms);
        updateEmptyState(alarms.size());
    }

    /**
     * A count of zero or less shows only the large add panel. Any positive count shows the list,
     * the bulk edit button and the small add button.
     */
    private void updateEmptyState(int count) {
        if (count <= 0) {
            alarmListView.setVisibility(View.GONE);
            bigAddAlarmPanel.setVisibility(View.VISIBLE);
            bulkEditButton.setVisibility(View.GONE);
            findViewById(R.id.addAlarm).setVisibility(View.GONE);
        } else {
            alarmListView.setVisibility(View.VISIBLE);
            bigAddAlarmPanel.setVisibility(View.GONE);
            bulkEditButton.setVisibility(View.VISIBLE);
            findViewById(R.id.addAlarm).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wraps every stored alarm in a view model, then marks the status as shown for each alarm
     * whose id is in the active table. A null id array marks nothing. An active id with no
     * matching alarm is skipped, and a duplicate id just marks the same item again. The nested
     * loop costs the number of active ids times the number of alarms.
     */
    private List<AlarmItemViewModel> loadAlarmItems() {
        List<Alarm> alarms = alarmRepository.getAllAlarms();

        List<AlarmItemViewModel> items = new ArrayList<>();
        for (Alarm a : alarms) {
            items.add(new AlarmItemViewModel(a));
        }

        int[] activeAlarms = activeAlarmTable.getActiveAlarmIds();
        if (activeAlarms != null) {
            for (int id : activeAlarms) {
                for (AlarmItemViewModel item : items) {
                    if (id == item.getModel().getAlarmId()) {
                        item.withStatusShown(true);
                        break;
                    }
                }
            }
        }

        return items;
    }

    private void hideLoadingIcon() {
        loadingIcon.setVisibility(View.GONE);
    }

    private void showLoadingIcon() {
        loadingIcon.setVisibility(View.VISIBLE);
        alarmListView.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Logs only the sizes of the two arrays, then passes the result to the permission helper,
        // which matches it to the request it made.
        log.logBlock("" +
                "handling results list... " + Brackets.wrapSquareBrackets(permissions.length + " permission length") + " " +
                Brackets.wrapSquareBrackets(grantResults.length + " grantResult list"));

        permissionRequester.handlePermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Checks the base permissions the alarm needs. If any are missing, it shows an error, requests
     * them, and opens the editor from the grant callback, returning false. Otherwise it opens the
     * editor at once and returns true. Both paths clear the bulk selection when the editor opens.
     */
    private boolean editAlarm(final Alarm alarm) {
        final Set<RequiredPermission> missingPermissions = permissionChecker.getBasePermissions(alarm);
        if (!missingPermissions.isEmpty()) {
            messageBar.showError(getString(R.string.cannot_edit_alarm) + ". " + getString(R.string.requires_permissiones),
                    Severity.ERROR, 5);
            permissionRequester.requestPermissions(new OnceRunnable() {
                @Override
                public void execute() {
                    Navigator.openEditAlarm(AlarmListActivity.this, alarm);
                    alarmAdapter.setAllSelected(false);
                }
            }, missingPermissions);
            return false;
        } else {
            Navigator.openEditAlarm(this, alarm);
            alarmAdapter.setAllSelected(false);
            return true;
        }
    }

    /**
     * Reads the map view from the drawer each time it is asked. The map type controller is created
     * before the drawer in onCreate, so it can only reach the map when it actually needs it.
     */
    private class MapViewProvider extends MapHost {
        @Override
        public MapAlarmMeView getMapView() {
            return drawerPanel.getMapView();
        }
    }

    /**
     * Only response code 35 is acted on, and its message is shown at most once per callback
     * instance through errorShown. Any other code is ignored.
     */
    private class SubscriptionCallback extends BillingListener {

        private boolean errorShown = false;

        @Override
        public void onResult(int responseCode) {
            switch (responseCode) {
                case 35:
                    if (errorShown) {
                        return;
                    }
                    messageBar.showError(getString(R.string.cant_get_update_no_connection),
                            Severity.ERROR, 5);
                    errorShown = true;
                    return;
            }
        }
    }

    private class StartCallback implements ActivationListener {

        @Override
        public void onSubscriptionRequired(SubscriptionTier tier,
                                           Set<Alarm> requiredAlarms,
                                           Set<Alarm> otherAlarms) {
            messageBar.showError(getString(R.string.subscription_required_to_use_alarm), Severity.ERROR);

        }

        @Override
        public void onCorruptAlarms(Set<Alarm> alarms, final Set<Alarm> corruptAlarms) {
            messageBar.showError(getString(R.string.cannot_use_alarm_media_corrupted), Severity.ERROR);

        }

        @Override
        public void onPermissionsRequired(Set<RequiredPermission> set, final Set<Alarm> alarms) {
            messageBar.showError(getString(R.string.cannot_use_alarm_missing_citrical_permissions), Severity.ERROR);
            permissionRequester.requestPermissions(new OnceRunnable() {
                @Override
                public void execute() {
                    subscriptionManager.runWhenConnected(new Runnable() {
                        @Override
                        public void run() {
                            alarmStarter.activate(alarms);
                        }
                    });
                }
            }, set);

        }

        @Override
        public void onPremiumResult(boolean b) {

        }

        /**
         * Any tier counts as held exactly when billing reports a subscription.
         */
        @Override
        public boolean hasTier(SubscriptionTier tier) {
            return subscriptionManager.getBillingService().isSubscribed();
        }
    }

    /**
     * With more than one missing permission, each message is listed under a shared header. With
     * exactly one, only its requirement is shown. An empty collection shows nothing.
     */
    private final class PermissionCallback implements PermissionsCallback {
        @Override
        public void onRequired(Collection<RequiredPermission> missingPermissions) {
            if (missingPermissions.size() > 1) {
                final List<String> messages = new ArrayList<>();
                for (RequiredPermission p :
                        missingPermissions) {
                    messages.add(getString(p.getMessageResId()));
                }
                messageBar.showPermissionError(getString(R.string.general_header_need_permissions), messages,
                        Severity.ERROR);
            } else if (missingPermissions.size() == 1) {
                messageBar.showRequirement(missingPermissions.iterator().next().getMessageResId());

            }
        }
    }

    private final class LocationSettingsListener implements LocationSettingsCallback {
        @Override
        public void onLocationReady() {

        }

        @Override
        public void onLocationError() {
            messageBar.showLocatingModeError();
        }

        @Override
        public void onLocationCancelled() {
            // Offers an action that restarts the location request after the user declined to turn
            // on location services.
            messageBar.showGpsError(new DialogAction() {
                @Override
                public String getLabel() {
                    return getString(R.string.toggle_location_services);
                }

                @Override
                public void run() {
                    locationSettingsHelper.resumeRequest();
                }
            });
        }
    }

    private final class ClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.shareAppButton:
                    if (busy) {
                        return;
                    }
                    busy = true;
                    shareApp();
                    break;
                case R.id.back:
                    // Sets a fade transition, then finishes the activity.
                    overridePendingTransition(R.animator.fadein, R.animator.fadeout);
                    finish();
                    break;
                case R.id.bulkEdit:
                    // Toggles between selecting every row and clearing the selection.
                    alarmAdapter.setAllSelected(!alarmAdapter.isAllSelected());
                    break;
                case R.id.addAlarm: // intentional fall through
                // Both add buttons open the create screen. The busy flag stops a second tap from
                // opening another one before onResume clears it.
                case R.id.bigAddAlarm:
                    if (busy) {
                        return;
                    }
                    busy = true;
                    Navigator.openCreateAlarm(AlarmListActivity.this);
                    break;
                case R.id.menu:
                    optionsMenu.show();
                    break;
            }
        }
    }

    /**
     * The deleter gets its own AlarmScheduler, built over the same AlarmsTable the list is loaded
     * from.
     */
    private class AlarmActionListener implements AlarmItemListener {
        private final AlarmDeleter deleter;

        private AlarmActionListener(AlarmsTable alarmRepository) {
            deleter = new AlarmDeleter(alarmRepository, new AlarmScheduler(alarmRepository));
        }

        private void deleteAlarm(Alarm alarm) {
            // The title is read before deleting so the confirmation message can still name the
            // alarm.
            final String name = alarm.getTitle();
            if (deleter.deleteAlarm(alarm)) {
                AlarmListActivity.this.onAlarmDeleted(alarm.getAlarmId(), name);
            } else {
                messageBar.showError("Unable to delete \"" + name + "\"", Severity.ERROR);
            }
        }

        @Override
        public void onEdit(Alarm alarm) {
            editAlarm(alarm);
        }

        @Override
        public void onDelete(final Alarm alarm) {
            // The dialog is told whether the alarm is currently active, so it can show that in the
            // confirmation.
            confirmDialogs.show(
                    new DeleteAlarmDialog()
                            .setAlarmName(alarm.getTitle())
                            .setActive(activeAlarmTable.isActive(alarm.getAlarmId()))
                            .setOnConfirm(new Runnable() {

                                @Override
                                public void run() {
                                    log.logCrash("Deleting alarm...");
                                    // Whether the alarm is active is checked again on confirm,
                                    // because it may have changed while the dialog was open. An
                                    // active alarm gets a stop-and-delete broadcast instead of
                                    // being deleted here.
                                    if (activeAlarmTable.isActive(alarm.getAlarmId())) {
                                        sendBroadcast(ActiveAlarmNotifier.createStopAndDeleteIntent(alarm.getAlarmId()));
                                    } else {
                                        deleteAlarm(alarm);
                                    }
                                }
                            }
                            ).createDialog(getBaseContext()));
        }
    }

    /**
     * Listens for three actions. The action checked first reports a deleted alarm by id and name.
     * The other two refresh the active selection, and one of them also resumes the location
     * request.
     */
    private class AlarmBroadcastReceiver extends RegisteredReceiver {
        private AlarmBroadcastReceiver(Context context) {
            super(context);
        }

        @Override
        protected void addFilterActions(IntentFilter filter) {
            filter.addAction("LASVNAAB");
            filter.addAction("LASVSAAB");
            filter.addAction("LASVDAAB");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("LASVDAAB".equals(intent.getAction())) {
                // A broadcast without an id extra falls back to NO_ALARM_ID. It is logged and
                // ignored, leaving the list unchanged.
                int id = intent.getIntExtra("LASVAID", AlarmBuilder.NO_ALARM_ID);
                if (id == AlarmBuilder.NO_ALARM_ID) {
                    log.logThrowable(new IllegalStateException("no alarm id for deleted broadcast?"));
                    return;
                }

                String name =
                        intent.getStringExtra("LASVAN");
                AlarmListActivity.this.onAlarmDeleted(id, name);
            } else {
                refreshAlarmSelection();

                if ("LASVNAAB".equals(intent.getAction())) {
                    locationSettingsHelper.resumeRequest();
                }
            }
        }

        /**
         * Marks the currently active ids in the adapter, then looks up the drawer's alarm again by
         * id so the drawer shows the adapter's current view model.
         */
        private void refreshAlarmSelection() {
            alarmAdapter.setSelectedIds(activeAlarmTable.getActiveAlarmIds());
            AlarmItemViewModel currentlySelected = drawerPanel.getCurrentAlarm();
            if (currentlySelected != null) {
                currentlySelected = alarmAdapter.findItemById(
                        currentlySelected.getModel().getAlarmId());
                drawerPanel.selectAlarm(currentlySelected);
            }
        }
    }

    /**
     * Updates the list without reloading from storage. It removes the row by id and then checks
     * the adapter's count: deleting the last alarm leaves a count of 0, which brings up the large
     * add panel.
     */
    private void onAlarmDeleted(int id, String name) {
        messageBar.showError(getString(R.string.alarm_has_been_delete_dynamic, name), Severity.INFO);
        alarmAdapter.removeItemById(id);
        updateEmptyState(alarmAdapter.getCount());
    }
}
