/*
 * Shows a screen that starts a requested set of alarms once the active-alarm limit allows it, and
 * otherwise asks the user which running alarms to stop. The intent's alarm list is copied into
 * passedAlarmSet. On each resume, a subscriber's alarms are activated at once; for anyone else the
 * alarm service is asked for its active alarms. The service callbacks (or the local
 * ActiveAlarmTable when the service times out, disconnects or fails) feed
 * AlarmListAdapter.reloadAlarms, which either activates the passed alarms or shows the list with a
 * stop prompt. AlarmActivator reports missing permissions, corrupt alarms and subscription needs
 * back through SelectionCallback, which retries or flags rows.
 */
package com.jalleria.alarm_me.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalleria.alarm_me.AhsInterface;
import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.ServiceListener;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.AlarmAction;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmInfo;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmInfoList;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.Coordinates;
import com.jalleria.alarm_me.activities.subscription.BillingHelper;
import com.jalleria.alarm_me.database.ActiveAlarmTable;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.AlarmsTable;
import com.jalleria.alarm_me.model.OnceRunnable;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.alarm_list.AlarmListItemView;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.alarm_list.AlarmListItemView.AlarmItemViewModel;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.alarm_list.AlarmListItemView.CheckState;
import com.jalleria.alarm_me.model.dialog.DialogHost;
import com.jalleria.alarm_me.model.dialog.ViewDialogHost;
import com.jalleria.alarm_me.model.message.panel.MessageTypes;
import com.jalleria.alarm_me.model.dialog2.WarningDialog;
import com.jalleria.alarm_me.model.tips.callbacks.DialogButton;
import com.jalleria.alarm_me.service.AlarmServiceConnector;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.PermissionHelper;
import com.jalleria.alarm_me.alarm.control.AlarmActivator;
import com.jalleria.alarm_me.util.message.Navigator;
import com.jalleria.alarm_me.permission.media.MediaValidator;
import com.jalleria.alarm_me.permission.required.PermissionChecker;
import com.jalleria.alarm_me.permission.required.RequiredPermission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MaximumActiveAlarmActivity extends AppCompatActivity {

    private static final Logger log = new Logger(MaximumActiveAlarmActivity.class);
    /**
     * Alarms waiting to be started. Being a set, duplicates in the intent collapse by Alarm's
     * equality, and the header count and the limit checks all use this set's size.
     */
    private final Set<Alarm> passedAlarmSet = new HashSet<>();
    private DialogHost permissionErrorDialog;
    private WarningDialog dialogManager;
    private ActiveAlarmTable knownAlarms;
    private ListView alarmListView;
    private TextView maximumLimitMessage;
    private TextView alarmToActive;
    private TextView alarmNamesText;
    private View loadingView;
    private Button positiveButton;
    private AlarmServiceConnector activeAlarmStatus;
    private BillingHelper subscriptionManager;
    private final ActiveAlarmsCallback alarmCallback = new ActiveAlarmsCallback();
    /**
     * Set once the permission helper reports missing permissions, and never cleared here. While
     * true, reloadAlarms no longer starts alarms on its own, so a retry has to come from the
     * positive button.
     */
    private boolean permissionsMissing;

    private PermissionHelper permissionChecker;
    private AlarmActivator alarmStarter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing intent or an empty or absent alarm list finishes with RESULT_CANCELED before
        // any view or connection is set up. onPause and onResume would still run afterwards, so
        // those fields must exist by then.
        if (getIntent() == null) {
            finishWithResultCanceled();
            return;
        }

        //noinspection unchecked
        List<Alarm> alarmsToActiveSet = (List<Alarm>) getIntent().getSerializableExtra("MAAAPAE");

        if (alarmsToActiveSet == null || alarmsToActiveSet.isEmpty()) {
            finishWithResultCanceled();
            return;
        }

        this.passedAlarmSet.addAll(alarmsToActiveSet);
        setContentView(R.layout.activity_maximum_active_alarm);

        permissionErrorDialog = new ViewDialogHost((ViewGroup) findViewById(R.id.mainPanel));
        dialogManager = new WarningDialog(this);
        alarmListView = ((ListView) findViewById(R.id.listView));
        loadingView = findViewById(R.id.loadingIcon);
        maximumLimitMessage = (TextView) findViewById(R.id.maximumLimitMessage);
        alarmToActive = (TextView) findViewById(R.id.alarmsToBeStartedHeader);
        alarmToActive.setText(getString(R.string.variable_alarm_to_be_started, this.passedAlarmSet.size()));

        ClickHandler clickHandler = new ClickHandler();
        findViewById(R.id.back).setOnClickListener(clickHandler);
        findViewById(R.id.buyButton).setOnClickListener(clickHandler);

        positiveButton = ((Button) findViewById(R.id.positiveButton));
        // Stays disabled until enough rows are checked (ItemClickHandler) or missing permissions
        // turn it into a retry button (PermissionsListener).
        positiveButton.setEnabled(false);
        positiveButton.setOnClickListener(clickHandler);

        alarmNamesText = (TextView) findViewById(R.id.alarmToActive);
        alarmNamesText.setText(buildAlarmNamesText());

        // One ActiveAlarmTable is shared. The adapter reads alarm rows through its helper,
        // AlarmActivator receives it, and TimeoutListener reads active ids from it as a fallback.
        knownAlarms = new ActiveAlarmTable(new AlarmsDbHelper(this));
        AlarmListAdapter adapter = new AlarmListAdapter(knownAlarms.getHelper());
        alarmListView.setAdapter(adapter);
        alarmListView.setOnItemClickListener(new ItemClickHandler());

        // The billing listener is an empty anonymous subclass. Subscription state is read only
        // through getBillingService() inside runWhenConnected callbacks.
        subscriptionManager = new BillingHelper(this, new BillingHelper.BillingListener() {
        });
        alarmStarter = new AlarmActivator(new PermissionChecker(this), new MediaValidator(this), this.knownAlarms, new SelectionCallback());
        activeAlarmStatus = new AlarmServiceConnector(this, alarmCallback, new TimeoutListener());
        permissionChecker = new PermissionHelper(this, PermissionHelper.RequestCode.MAXIMUM_ACTIVE_ALARM_ACTIVITY, new PermissionsListener());

    }


    /**
     * Runs the whole decision again on every resume, because onPause drops both connections. The
     * loading view stays visible until reloadAlarms hides it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        activeAlarmStatus.connect();
        subscriptionManager.connect();
        this.loadingView.setVisibility(View.VISIBLE);
        subscriptionManager.runWhenConnected(new Runnable() {
            @Override
            public void run() {
                // A subscriber skips the limit check and activates directly; the activity stays
                // open if activation returns false. Anyone else goes through the service query,
                // whose callbacks end in reloadAlarms.
                if (subscriptionManager.getBillingService().isSubscribed()) {
                    boolean result = alarmStarter.activate(passedAlarmSet);
                    if (result) {
                        finishWithResultOk();
                    }
                } else {
                    requestNewActiveAlarm();
                }
            }
        });

    }

    private void finishWithResultOk() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void finishWithResultCanceled() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }


    /**
     * Pairs with the connects in onResume, so no service or billing callback reaches this activity
     * while it is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        activeAlarmStatus.disconnect();
        subscriptionManager.disconnect();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate finished early without building the dialog.
        if (dialogManager != null) {
            dialogManager.dismissFully();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        // The helper gets first chance at the result; only requests it does not claim go to the
        // default handling.
        if (permissionChecker.handlePermissionResult(requestCode, permission, grantResults)) {
            return;
        }
        super.onRequestPermissionsResult(requestCode, permission, grantResults);
    }

    /**
     * Queues a start() call on the alarm service and re-shows the loading view. The service's
     * later callbacks on ActiveAlarmsCallback drive the list reload.
     */
    private void requestNewActiveAlarm() {
        activeAlarmStatus.runWhenConnected(new AlarmServiceConnector.AlarmAction() {
            @Override
            public void onServiceReady(AhsInterface ahsInterface) throws RemoteException {
                ahsInterface.start();
                loadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Joins the titles with ", " by putting the separator before every title but the first. For
     * example, titles A and B give "A, B". The order follows HashSet iteration, not the intent's
     * list order.
     */
    private String buildAlarmNamesText() {
        String tab = "";
        StringBuilder builder = new StringBuilder();
        for (Alarm alarm : this.passedAlarmSet) {
            builder.append(tab);
            tab = ", ";
            builder.append(alarm.getTitle());
        }
        return builder.toString();
    }

    @Override
    public void onBackPressed() {
        confirmCancel();
    }

    /**
     * Back, the back button and the back view all lead here. Only "yes" cancels the screen; "no"
     * and touches outside just dismiss the dialog.
     */
    private void confirmCancel() {
        WarningDialog.WarningDialogBuilder builder = new WarningDialog.WarningDialogBuilder();
        DialogButton yesButton = new DialogButton() {
            @Override
            public void onClick() {
                finishWithResultCanceled();
            }

            @Override
            public String getLabel() {
                return getString(R.string.yes_normal);
            }
        };
        DialogButton noButton = new DialogButton() {
            @Override
            public String getLabel() {
                return getString(R.string.cancel_normal);
            }

            @Override
            public void onClick() {
            }
        };
        builder.setFirstButton(yesButton)
                .setSecondButton(noButton)
                .setDismissOnLeft(true)
                .setDismissOnRight(true)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true);
        dialogManager.show(builder.build(R.drawable.warning_icon, getString(R.string.confirmation_cancel_selected_alarm)));
    }


    /**
     * Receives the permissions that activation still lacks. It reconnects the alarm service
     * (reloadAlarms may have disconnected it) and turns the positive button into an enabled retry.
     */
    private final class PermissionsListener implements PermissionHelper.PermissionsCallback {
        @Override
        public void onRequired(Collection<RequiredPermission> permissions) {
            permissionsMissing = true;
            activeAlarmStatus.connect();
            maximumLimitMessage.setText(R.string.alarm_missing_permissions);
            positiveButton.setText(R.string.retry);
            positiveButton.setEnabled(true);

            // Several permissions are listed in one error dialog; a single one uses its own
            // requirement message. An empty collection shows no dialog.
            if (permissions.size() > 1) {
                List<String> permissionStr = new ArrayList<>();
                for (RequiredPermission permission : permissions) {
                    permissionStr.add(getString(permission.getMessageResId()));
                }
                permissionErrorDialog.showPermissionError(getString(R.string.general_header_need_permissions), permissionStr, MessageTypes.Severity.ERROR);
            } else if (permissions.size() == 1) {
                RequiredPermission rp = permissions.iterator().next();
                permissionErrorDialog.showRequirement(rp.getMessageResId());
            }

        }
    }

    /**
     * Falls back to the local active-alarm table whenever the service connection times out, drops
     * or fails, so the list still loads without the service.
     */
    private final class TimeoutListener extends AlarmServiceConnector.AlarmConnectionListener {

        @Override
        public void onTimeout() {
            this.refreshFromKnownAlarms();

        }

        @Override
        public void onDisconnected() {
            this.refreshFromKnownAlarms();
        }

        @Override
        public void onFailed() {
            this.refreshFromKnownAlarms();
        }

        private void refreshFromKnownAlarms() {
            log.logInfo("AHS Timed out getting from known list");
            loadingView.setVisibility(View.GONE);
            Set<Integer> alarmIds = new HashSet<>();
            int[] knownAlarmsArray = knownAlarms.getActiveAlarmIds();

            // A null array from the table is treated as no active alarms. An empty id set gives an
            // empty list, which usually means there is room for the passed alarms.
            if (knownAlarmsArray != null) {
                for (Integer alarmId : knownAlarmsArray) {
                    alarmIds.add(alarmId);
                }
            }
            AlarmListAdapter adapter = (AlarmListAdapter) alarmListView.getAdapter();
            adapter.reloadAlarms(alarmIds);

        }
    }

    private final class ClickHandler implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    confirmCancel();
                    break;
                case R.id.buyButton:
                    Navigator.openSubscription((Context) MaximumActiveAlarmActivity.this);
                    break;
                // The positive button has two modes. If the list already leaves room (for example,
                // after permissions were fixed), it retries activation. Otherwise it checks the
                // current selection against the free slots needed.
                case R.id.positiveButton: {

                    AlarmListAdapter adapter = (AlarmListAdapter) alarmListView.getAdapter();
                    if (adapter.hasRoomForPassedAlarms()) {
                        boolean result = alarmStarter.activate(passedAlarmSet);
                        if (result) {
                            finishWithResultOk();
                        }
                    } else {
                        Set<Alarm> selectedAlarms = adapter.getSelectedAlarms();

                        // getSelectedAlarms returns the rows whose check state is not set. For
                        // example, with 3 rows, 2 of them unchecked and 1 slot needed, 3 - 2 = 1
                        // >= 1, so the branch runs. Those alarms join passedAlarmSet, the header
                        // and names refresh, and a stop-all broadcast is sent.
                        if ((adapter.getCount() - selectedAlarms.size()) >= adapter.getRemainingSlots()) {
                            // alarms being started
                            passedAlarmSet.addAll(selectedAlarms);
                            alarmToActive.setText(getString(R.string.variable_alarm_to_be_started, passedAlarmSet.size()));
                            alarmNamesText.setText(buildAlarmNamesText());
                            sendBroadcast(new Intent(AlarmAction.STOP_ALL_ALARMS.getAction()));
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Service callbacks that touch views or the adapter are posted to the UI thread. Update,
     * progress and start events just ask the service again; only onAlarmRemoved carries the list
     * used to rebuild the rows.
     */
    private final class ActiveAlarmsCallback extends ServiceListener.Stub {
        @Override
        public void onAlarmUpdated(AlarmInfo alarmInfo, int remainingTime) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestNewActiveAlarm();
                }
            });
        }

        @Override
        public void onProgress(int progress, int max) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestNewActiveAlarm();
                }
            });
        }

        @Override
        public void onStarted() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    log.logInfo("onStopAllAlarm");
                    log.logInfo("request new active alarm");
                    requestNewActiveAlarm();
                }
            });
        }

        @Override
        public void onMessage(String message) {

        }


        @Override
        public void onAlarmChanged(AlarmInfoList alarmInfos) {

        }

        @Override
        public void onAlarmRemoved(final AlarmInfoList remainingAlarms) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The remaining alarms' ids replace the adapter's contents. Rows whose ids are
                    // still present keep their check state.
                    log.logInfo("New update of active alarms. size " + remainingAlarms.getItems().size());
                    Set<Integer> alarmIds = new HashSet<>();
                    for (AlarmInfo alarmInfo : remainingAlarms.getItems()) {
                        alarmIds.add(alarmInfo.getAlarmId());
                    }
                    AlarmListAdapter adapter = (AlarmListAdapter) alarmListView.getAdapter();
                    adapter.reloadAlarms(alarmIds);
                }
            });

        }

        @Override
        public void onLocationUpdate(Coordinates coordinates, float speedKmh, boolean isAlarm) {

        }
    }

    /**
     * AlarmActivator's hooks for this screen. Any requested tier counts as met exactly when the
     * user is subscribed.
     */
    private class SelectionCallback implements AlarmActivator.ActivationListener {

        @Override
        public boolean hasTier(AlarmActivator.SubscriptionTier actTier) {
            return subscriptionManager.getBillingService().isSubscribed();
        }

        @Override
        public void onPermissionsRequired(final Set<RequiredPermission> permissions, final Set<Alarm> alarms) {
            // The retry runs only once the permission helper invokes it, and it waits for billing
            // again before activating. It activates the alarms AlarmActivator reported, not
            // passedAlarmSet.
            permissionChecker.requestPermissions(new OnceRunnable() {
                @Override
                public void execute() {
                    subscriptionManager.runWhenConnected(new Runnable() {
                        @Override
                        public void run() {
                            boolean result = alarmStarter.activate(alarms);
                            if (result) {
                                finishWithResultOk();
                            }
                        }
                    });
                }
            }, permissions);
        }

        @Override
        public void onCorruptAlarms(Set<Alarm> selectedAlarms, Set<Alarm> corruptAlarms) {
            AlarmListAdapter adapter = (AlarmListAdapter) alarmListView.getAdapter();
            // Only corrupt alarms that currently have a row are flagged. Others are skipped
            // because findAlarmById returns null for them.
            for (Alarm alarm : corruptAlarms) {
                AlarmItemViewModel alarmModel = adapter.findAlarmById(alarm.getAlarmId());
                if (alarmModel != null) {
                    alarmModel.withWarningShown(true);
                }
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onSubscriptionRequired(AlarmActivator.SubscriptionTier actTier, Set<Alarm> alarms, Set<Alarm> corruptAlarms) {
            // Handled the same way as corrupt alarms. The warnings are shown on matching rows, and
            // no subscription screen is opened from here.
            AlarmListAdapter adapter = (AlarmListAdapter) alarmListView.getAdapter();
            for (Alarm alarm : corruptAlarms) {
                AlarmItemViewModel alarmModel = adapter.findAlarmById(alarm.getAlarmId());
                if (alarmModel != null) {
                    alarmModel.withWarningShown(true);
                }
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onPremiumResult(boolean purchased) {
            // Purchase results are not acted on here; a stack trace is only logged.
            log.logThrowable((Throwable) new IllegalStateException());
        }


    }

    /**
     * Holds one view model per active alarm, loaded from AlarmsTable by id. The fixed limit of 2
     * used by the slot arithmetic below lives here.
     */
    private class AlarmListAdapter extends BaseAdapter {

        private final AlarmsTable alarmProvider;
        private final List<AlarmItemViewModel> items = new ArrayList<>();

        private AlarmListAdapter(AlarmsDbHelper alarmsDbHelper) {
            alarmProvider = new AlarmsTable(alarmsDbHelper);
        }

        private List<AlarmItemViewModel> getItems() {
            return this.items;
        }

        /**
         * Rebuilds items in two passes so existing rows keep their view models and check states.
         * First, old rows whose ids are still in the set are kept in their old order. Then any ids
         * not seen before are loaded from the database and appended with a fresh CheckState. Ids
         * the database does not return simply get no row.
         */
        private void reloadAlarms(Set<Integer> ids) {

            log.logInfo("reloading list");
            loadingView.setVisibility(View.GONE);

            List<AlarmItemViewModel> oldItems = new ArrayList<>(items);

            items.clear();

            for (AlarmItemViewModel oldItem : oldItems) {
                if (ids.contains(oldItem.getModel().getAlarmId())) {
                    items.add(oldItem);
                }
            }

            Set<Integer> alarmIdsToLoad = new HashSet<>();
            Iterator<Integer> iter = ids.iterator();

            while (iter.hasNext()) {
                int id = iter.next();

                boolean matched = false;
                for (AlarmItemViewModel oldItem : oldItems) {
                    if (id == oldItem.getModel().getAlarmId()) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    alarmIdsToLoad.add(id);
                }
            }

            for (Alarm alarm : alarmProvider.getAlarms(alarmIdsToLoad)) {
                items.add(new AlarmItemViewModel(alarm).withStatusShown(true).withCheckState(new CheckState()));
            }

            // When there is room, the list is hidden and, unless permissions are known to be
            // missing, activation runs after billing connects. The service is disconnected first
            // so further callbacks do not reload the list again.
            if (this.hasRoomForPassedAlarms()) {
                alarmListView.setVisibility(View.INVISIBLE);
                if (!permissionsMissing) {
                    subscriptionManager.runWhenConnected(new Runnable() {
                        @Override
                        public void run() {
                            log.logInfo("has enough room to start alarm");
                            activeAlarmStatus.disconnect();
                            boolean result = alarmStarter.activate(passedAlarmSet);
                            if (result) {
                                finishWithResultOk();
                            } else {
                                log.logInfo("failed to use alarm, most liekly missing permission");
                            }
                        }
                    });
                }
            } else {
                alarmListView.setVisibility(View.VISIBLE);
                int remainingSlots = getRemainingSlots();
                // Example: with 2 active rows and 1 passed alarm, remainingSlots is 1, so the
                // suffix argument is "" rather than "s".
                maximumLimitMessage.setText(getString(R.string.you_have_reached_the_maximum_limit_of_3_active_alarms_please_stop_x_alarm_s, 2, remainingSlots, remainingSlots == 1 ? "" : "s"));
                positiveButton.setText(R.string.stop_selected);
            }

            this.notifyDataSetChanged();

        }

        /**
         * Number of rows that must be stopped, clamped at zero. For example, with 1 row and 2
         * passed alarms, 2 - 1 = 1 free slot, so 2 - 1 = 1 must stop. With 0 rows and 1 passed
         * alarm, 1 - 2 = -1, which becomes 0.
         */
        private int getRemainingSlots() {
            int alarmsInList = (2 - items.size());
            int remaining = passedAlarmSet.size() - alarmsInList;
            return remaining < 0 ? 0 : remaining;
        }

        /**
         * Room exists when active rows plus passed alarms total at most 2. For example, 1 + 1 = 2
         * fits, and 2 + 1 = 3 does not.
         */
        private boolean hasRoomForPassedAlarms() {
            log.logInfo("is ready to start passed alarm set? list size:" + items.size() + " vs passedAlarmSetToActive:" + passedAlarmSet.size());
            return items.size() + passedAlarmSet.size() <= 2;
        }

        public AlarmItemViewModel findAlarmById(int alarmId) {
            for (AlarmItemViewModel vm : items) {
                if (vm.getModel().getAlarmId() == alarmId) {
                    return vm;
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Collects the models whose check state is not set; checked rows are left out.
         */
        public Set<Alarm> getSelectedAlarms() {
            Set<Alarm> alarms = new HashSet<>();
            for (AlarmItemViewModel vm : items) {
                if (!vm.isChecked()) {
                    alarms.add(vm.getModel());
                }
            }
            return alarms;
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as the id, which only holds until items is rebuilt.
            return position;
        }

        public AlarmItemViewModel getItemAt(int i) {
            return items.get(i);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            AlarmListItemView c;
            // Recycled views are rebound to the current model. New ones hide the arrow and are
            // made non-clickable, leaving taps to the list's item listener.
            if (view == null) {
                c = new AlarmListItemView(getBaseContext());
                c.setArrowVisibility(false);
                c.setClickable(false);
            } else {
                c = ((AlarmListItemView) view);
            }

            AlarmItemViewModel vm = getItemAt(position);
            c.bind(vm);
            return c;
        }


    }

    /**
     * Toggles only the tapped row and recounts every checked row in the same pass. The positive
     * button is enabled once the checked count reaches the number of rows that must stop. For
     * example, with 1 slot needed, one checked row is enough.
     */
    private class ItemClickHandler implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            int alarmsSelected = 0;
            AlarmListAdapter adapter = (AlarmListAdapter) alarmListView.getAdapter();
            for (int i = 0; i < adapter.getItems().size(); i++) {
                AlarmItemViewModel vm = adapter.getItems().get(i);
                if (position == i) {
                    vm.getCheckState().withChecked(!vm.isChecked());
                }
                if (vm.isChecked()) {
                    alarmsSelected++;
                }
            }

            positiveButton.setEnabled(alarmsSelected >= adapter.getRemainingSlots());
            adapter.notifyDataSetChanged();
        }
    }
}
