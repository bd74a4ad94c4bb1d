/*
 * Shows the alarms whose ids arrive as an int array in the intent, and lets the user reactivate
 * them one row at a time or all at once. Each row's active and corrupt flags live in AlarmItem
 * objects owned by AlarmListAdapter. The alarm service connection (AlarmStateListener) updates
 * those flags, and so does KnownListFallback, which reads the saved active ids when the connection
 * times out, fails or disconnects. Activation goes through AlarmActivator, whose
 * AlarmActivationListener sends back permission, media and subscription problems; this activity
 * answers with permission requests, snackbar messages or warning flags on rows. onResume connects
 * billing and the service and hides the list behind a loading indicator; onPause disconnects both.
 */
package com.jalleria.alarm_me.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalleria.alarm_me.AhsInterface;
import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.ServiceListener;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmInfo;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmInfoList;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.Coordinates;
import com.jalleria.alarm_me.activities.mapsactivity.location.LocationSettingsHelper;
import com.jalleria.alarm_me.activities.subscription.BillingHelper;
import com.jalleria.alarm_me.database.ActiveAlarmTable;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.AlarmsTable;
import com.jalleria.alarm_me.model.OnceRunnable;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.alarm_list.AlarmListItemView;
import com.jalleria.alarm_me.model.dialog.DialogHost;
import com.jalleria.alarm_me.model.dialog.ViewDialogHost;
import com.jalleria.alarm_me.model.message.panel.MessageTypes;
import com.jalleria.alarm_me.service.AlarmServiceConnector;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.PermissionHelper;
import com.jalleria.alarm_me.alarm.control.AlarmActivator;
import com.jalleria.alarm_me.permission.media.MediaValidator;
import com.jalleria.alarm_me.permission.required.PermissionChecker;
import com.jalleria.alarm_me.permission.required.RequiredPermission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Activity listing the alarms that were active.
 * The user can activate them again, one by one or all at once, or exit.
 */
public class ResumeActiveAlarmsActivity extends AppCompatActivity {

    /**
     * Logger.
     */
    private static final Logger LOG = new Logger(ResumeActiveAlarmsActivity.class);

    /**
     * Controller which manages subscription of the user.
     */
    private BillingHelper subscriptionController;

    /**
     * Button which activates all listed alarms.
     */
    private TextView activateAllButton;

    /**
     * List of the rows to be shown.
     */
    private ListView alarmListView;

    /**
     * The permission helper which manages permissions from here on.
     */
    private PermissionHelper permissionRequester;

    /**
     * Checks the device location settings after every successful activation; LocationCallback
     * reports the outcome.
     */
    private LocationSettingsHelper locationServicesHelper;

    /**
     * Shows permission, location and media messages inside the main panel view.
     */
    private DialogHost snackbarPresenter;

    /**
     * Connection to the alarm service, connected in every onResume and disconnected in every
     * onPause; its two listeners decide which rows show as active.
     */
    private AlarmServiceConnector activeAlarmsLoader;

    /**
     * Shown in place of the list from onResume until a service callback or the fallback calls
     * showList.
     */
    private View loadingIndicator;

    /**
     * Returns true from activate when the alarms were started; otherwise it reports the reason
     * through AlarmActivationListener.
     */
    private AlarmActivator alarmActivationController;

    /**
     * Source of the saved active ids used by KnownListFallback; the activator receives the same
     * table.
     */
    private ActiveAlarmTable activeAlarmTable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing intent or a missing id array finishes the activity without inflating the
        // layout or creating any helper.
        if (getIntent() == null) {
            finish();
            LOG.logThrowable(new IllegalStateException("no intent passed"));
            return;
        }
        // The id array is the activity's only input and decides which alarms are listed.
        final int[] activeAlarmIds = getIntent().getIntArrayExtra("LASVAALE");
        if (activeAlarmIds == null) {
            finish();
            LOG.logThrowable(new IllegalStateException("no active alarm list passed"));
            return;
        }

        setContentView(R.layout.activity_resume_active_alarms);
        final AlarmsDbHelper dbHelper = new AlarmsDbHelper(this);
        activeAlarmTable = new ActiveAlarmTable(dbHelper);
        alarmActivationController = new AlarmActivator(
                new PermissionChecker(this),
                new MediaValidator(this),
                activeAlarmTable, new AlarmActivationListener());

        // The listener overrides nothing, so billing events cause no reaction here; the controller
        // serves only runWhenConnected and the subscription check.
        subscriptionController = new BillingHelper(this, new BillingHelper.BillingListener() {
        });
        alarmListView = (ListView) findViewById(R.id.listView);
        // The alarms table query takes a boxed list, so the primitive array is copied into one.
        final List<Integer> activeAlarmIdsList = new ArrayList<>();
        for (int alarmId : activeAlarmIds) {
            activeAlarmIdsList.add(alarmId);
        }
        // The adapter is created once here; every later lookup casts getAdapter() back to
        // AlarmListAdapter. Rows start neither active nor corrupt.
        alarmListView.setAdapter(new AlarmListAdapter(new AlarmsTable(dbHelper).getAlarms(activeAlarmIdsList)));
        alarmListView.setOnItemClickListener(new ItemClickListener());
        permissionRequester = new PermissionHelper(
                this, PermissionHelper.RequestCode.RESUME_ACTIVE_ALARM_ACTIVITY,
                new PermissionResultListener());
        activateAllButton = (TextView) findViewById(R.id.activateAllAlarmButton);
        ButtonClickListener listener = new ButtonClickListener();
        activateAllButton.setOnClickListener(listener);
        loadingIndicator = findViewById(R.id.loading_indicator);
        findViewById(R.id.back).setOnClickListener(listener);
        snackbarPresenter = new ViewDialogHost((ViewGroup) findViewById(R.id.mainActivityPanel));
        locationServicesHelper = new LocationSettingsHelper(this, new LocationCallback());
        // AlarmStateListener receives live service callbacks, and KnownListFallback takes over
        // when the connection cannot deliver them.
        activeAlarmsLoader = new AlarmServiceConnector(this, new AlarmStateListener(), new KnownListFallback());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // connect to billing and to the alarm service
        subscriptionController.connect();
        activeAlarmsLoader.connect();
        // The list stays hidden from here until onAlarmRemoved or the fallback shows it, so stale
        // active flags are not displayed.
        showLoading();
        // The service is started only once connected; a RemoteException is only logged.
        activeAlarmsLoader.runWhenConnected(new AlarmServiceConnector.AlarmAction() {
            @Override
            public void onServiceReady(AhsInterface ahs) {
                try {
                    ahs.start();
                } catch (RemoteException e) {
                    LOG.logThrowable(e);
                }
            }
        });
        // Both helpers are told about each resume, which includes returning from system permission
        // or settings screens.
        permissionRequester.onActivityResumed();
        locationServicesHelper.handleResume();
    }

    private void showLoading() {
        loadingIndicator.setVisibility(View.VISIBLE);
        alarmListView.setVisibility(View.GONE);
    }

    private void showList() {
        loadingIndicator.setVisibility(View.GONE);
        alarmListView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with connect in onResume, so each visible period gets its own connection.
        subscriptionController.disconnect();

        // disconnect from the ahs
        activeAlarmsLoader.disconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // dismiss the dialog; neither helper exists when onCreate finished early
        if (permissionRequester != null) permissionRequester.dismissDialog();

        // dismiss any location service dialogs
        if (locationServicesHelper != null) locationServicesHelper.stopChecks();

        // cancel the notification
        NotificationManagerCompat.from(this).cancel(
                2326);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The location helper sees the result first, then the activator; each returns true when it
        // consumed the request code, and only unclaimed results reach super.
        if (locationServicesHelper.handleActivityResult(requestCode, resultCode)) {
            return;
        } else if (alarmActivationController.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionRequester.handlePermissionResult(requestCode, permissions, grantResults)) {
            // already handled by the permission helper
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * With an empty list allAlarmsActive returns true, so the button is hidden too.
     */
    private void updateActivateAllButton() {
        // change button visibility, if no alarm is available, or all of them are active
        activateAllButton.setVisibility(allAlarmsActive() ? View.GONE : View.VISIBLE);
    }

    /**
     * Corrupt rows count as inactive here. Example: rows active, corrupt-inactive and inactive
     * give false, so the button stays visible even though activate-all would skip the corrupt row.
     */
    private boolean allAlarmsActive() {
        boolean allActive = true;
        AlarmListAdapter adapter = (AlarmListAdapter) alarmListView.getAdapter();
        for (AlarmItem item : adapter.items) {
            if (!item.active) {
                allActive = false;
                break;
            }
        }
        return allActive;
    }

    /**
     * All listed alarm will be activated.
     */
    private void activateAllAlarms() {
        // When nothing is left to activate, the button just closes the activity.
        if (allAlarmsActive()) { // if all alarms are active, finish the activity
            finish();
            return;
        }
        AlarmListAdapter adapter = (AlarmListAdapter) alarmListView.getAdapter();
        // Keyed by Alarm so the key set can be handed to the activator and the matching rows
        // flagged after success. Corrupt rows are left out: for rows A active, B corrupt, C
        // inactive, only C is passed.
        final Map<Alarm, AlarmItem> toActivate = new HashMap<>();
        for (AlarmItem item : adapter.items) {
            if (!item.active && !item.corrupt) {
                toActivate.put(item.alarm, item);
            }
        }
        // Rows are flagged active only when activate returns true; on false the listener callbacks
        // explain why, and the notify below still refreshes the rows.
        if (alarmActivationController.activate(toActivate.keySet())) {
            for (AlarmItem item : toActivate.values()) {
                item.active = true;
            }
            locationServicesHelper.requestLocationSettings();
        }
        adapter.notifyDataSetChanged();
        updateActivateAllButton();
    }

    /**
     * All three connection failures end the same way: the list is shown with the saved active ids
     * from the table.
     */
    private final class KnownListFallback extends AlarmServiceConnector.AlarmConnectionListener {

        @Override
        public void onTimeout() {
            applyKnownList();
        }

        @Override
        public void onFailed() {
            applyKnownList();
        }

        @Override
        public void onDisconnected() {
            applyKnownList();
        }

        private void applyKnownList() {
            LOG.logInfo("AHS Timed out getting from known list");
            showList();
            List<Integer> activeIds = new ArrayList<Integer>();
            // A null result counts as no saved ids, so every row is shown inactive.
            int[] savedIds = activeAlarmTable.getActiveAlarmIds();
            if (savedIds != null) {
                for (int id : savedIds) {
                    activeIds.add(id);
                }
            }
            AlarmListAdapter adapter = (AlarmListAdapter) alarmListView.getAdapter();
            adapter.setActiveAlarmIds(activeIds);
        }
    }

    /**
     * Receives binder callbacks from the service, which are not on the main thread; each callback
     * that touches the adapter or views posts the work with runOnUiThread.
     */
    private final class AlarmStateListener  extends  ServiceListener.Stub {
        @Override
        public void onAlarmUpdated(final AlarmInfo alarmInfo, int alarmCount) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlarmListAdapter adapter = (AlarmListAdapter) alarmListView.getAdapter();
                    AlarmItem item = adapter.findItemById(alarmInfo.getAlarmId());
                    if (item != null) {
                        item.active = true;
                        adapter.notifyDataSetChanged();
                        updateActivateAllButton();
                    }
                }
            });
        }

        @Override
        public void onProgress(final int alarmId, int alarmCount) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlarmListAdapter adapter = (AlarmListAdapter) alarmListView.getAdapter();
                    AlarmItem item = adapter.findItemById(alarmId);
                    if (item != null) {
                        item.active = false;
                        adapter.notifyDataSetChanged();
                        updateActivateAllButton();
                    }
                }
            });
        }

        @Override
        public void onMessage(String status) {
        }

        @Override
        public void onLocationUpdate(Coordinates location, float bearing, boolean hasAlarms) {
        }

        @Override
        public void onStarted() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlarmListAdapter adapter = (AlarmListAdapter) alarmListView.getAdapter();
                    adapter.setActiveAlarmIds(Collections.<Integer>emptyList());
                }
            });
        }

        @Override
        public void onAlarmRemoved(final AlarmInfoList infoList) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showList();
                    List<Integer> activeIds = new ArrayList<>();
                    for (AlarmInfo info : infoList.getItems()) {
                        activeIds.add(info.getAlarmId());
                    }
                    AlarmListAdapter adapter = (AlarmListAdapter) alarmListView.getAdapter();
                    adapter.setActiveAlarmIds(activeIds);
                }
            });
        }

        @Override
        public void onAlarmChanged(final AlarmInfoList alarmInfoList) {

        }
    }

    /**
     * A cancelled location prompt shows a GPS error whose action asks for the settings again; a
     * ready result needs no action.
     */
    private final class LocationCallback implements LocationSettingsHelper.LocationSettingsCallback {

        @Override
        public void onLocationReady() {
        }

        @Override
        public void onLocationError() {
            snackbarPresenter.showLocatingModeError();
        }

        @Override
        public void onLocationCancelled() {
            snackbarPresenter.showGpsError(new ViewDialogHost.DialogAction() {
                @Override
                public void run() {
                    locationServicesHelper.requestLocationSettings();
                }

                @Override
                public String getLabel() {
                    return getString(R.string.toggle_location_services);
                }
            });
        }
    }

    /**
     * Internal model version of an item.
     */
    private final class AlarmItem {
        /**
         * Underlying alarm model of the item.
         */
        private final Alarm alarm;

        /**
         * Set when the activator reports corrupt media or a blocked subscription; no code here
         * sets it back to false, so the row keeps its warning and activate-all skips it.
         */
        private boolean corrupt;

        /**
         * The status the row shows. setActiveAlarmIds resets it, service callbacks change it, and
         * successful activations set it.
         */
        private boolean active;

        private AlarmItem(Alarm alarm) {
            this.alarm = alarm;
        }
    }

    private final class AlarmListAdapter extends BaseAdapter {

        /**
         * Built once from the queried alarms, so list positions stay fixed for the adapter's
         * lifetime.
         */
        private final List<AlarmItem> items= new ArrayList<>();

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        AlarmListAdapter(List<Alarm> alarms) {
            for (Alarm model : alarms) {
                this.items.add(new AlarmItem(model));
            }
        }

        /**
         * Clears every flag first, so the given ids become the complete active set; ids with no
         * row are skipped, then the rows and the button are refreshed.
         */
        private void setActiveAlarmIds(List<Integer> activeAlarmIds) {
            for (AlarmItem item : items) {
                item.active = false;
            }
            for (Integer alarmId : activeAlarmIds) {
                AlarmItem item = findItemById(alarmId);
                if (item == null) {
                    continue;
                }
                item.active = true;
            }
            notifyDataSetChanged();
            updateActivateAllButton();
        }

        /**
         * Matches by alarm id, not by object identity.
         */
        private AlarmItem findItemByAlarm(Alarm alarm) {
            return findItemById(alarm.getAlarmId());
        }

        /**
         * Linear search returning the first row with the id, or null when none has it.
         */
        private AlarmItem findItemById(int alarmId) {
            for (AlarmItem found : items) {
                if (found.alarm.getAlarmId() == alarmId) {
                    return found;
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public AlarmItem getItemAt(int index) {
            return items.get(index);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, which stays valid because items is never
            // reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // Recycles convertView when possible; the arrow is hidden only when a view is created,
            // while status and warning are rebound on every call.
            AlarmListItemView view;
            if (convertView == null) {
                view = new AlarmListItemView(getBaseContext());
                view.setArrowVisibility(false);
            } else {
                view = (AlarmListItemView) convertView;
            }
            AlarmItem item = getItemAt(position);
            view.bind(new AlarmListItemView.AlarmItemViewModel(item.alarm).
                    withStatusShown(item.active).withWarningShown(item.corrupt));
            return view;
        }
    }

    private final class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // An already active row is detected from the bound view's status and only produces a
            // toast.
            AlarmListItemView itemView = (AlarmListItemView) view;
            if (itemView.isStatusShown()) {
                Toast.makeText(ResumeActiveAlarmsActivity.this,
                        R.string.this_alarm_is_already_active, Toast.LENGTH_SHORT).show();
                return;
            }
            // Activation waits for the billing connection so hasTier can read the subscription;
            // the row is looked up by position inside the runnable.
            subscriptionController.runWhenConnected(new Runnable() {
                @Override
                public void run() {
                    AlarmListAdapter adapter = (AlarmListAdapter) alarmListView.getAdapter();
                    AlarmItem item = adapter.getItemAt(position);
                    if (alarmActivationController.activate(Collections.singleton(item.alarm))) {
                        item.active = true;
                        locationServicesHelper.requestLocationSettings();
                        adapter.notifyDataSetChanged();
                        updateActivateAllButton();
                    }
                }
            });
        }
    }

    private final class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // One listener serves both buttons, told apart by view id.
            switch (v.getId()) {
                case R.id.activateAllAlarmButton:
                    activateAllAlarms();
                    break;
                case R.id.back:
                    finish();
                    break;
            }
        }
    }

    private final class PermissionResultListener implements PermissionHelper.PermissionsCallback {
        @Override
        public void onRequired(Collection<RequiredPermission> permissions) {
            // Several missing permissions give one header with a message per permission, a single
            // one gives a requirement message, and an empty collection shows nothing.
            if (permissions.size() > 1) {
                List<String> messages = new ArrayList<>();
                for (RequiredPermission perm : permissions) {
                    messages.add(getString(perm.getMessageResId()));
                }
                snackbarPresenter.showPermissionError(getString(R.string.general_header_need_permissions),
                        messages, MessageTypes.Severity.ERROR);
            } else if (permissions.size() == 1) {
                snackbarPresenter.showRequirement(permissions.iterator().next().getMessageResId());
            }
        }
    }

    private final class AlarmActivationListener implements AlarmActivator.ActivationListener {

        @Override
        public boolean hasTier(AlarmActivator.SubscriptionTier tier) {
            // the requested tier itself is not checked
            return subscriptionController.getBillingService().isSubscribed();
        }

        @Override
        public void onPermissionsRequired(Set<RequiredPermission> permissions, final Set<Alarm> alarms) {
            // Once the permissions are handled, the same alarms are activated again after billing
            // connects. On success only location settings are requested; row flags here change
            // through the service callbacks.
            permissionRequester.requestPermissions(new OnceRunnable() {
                @Override
                public void execute() {
                    subscriptionController.runWhenConnected(new Runnable() {
                        @Override
                        public void run() {
                            if (alarmActivationController.activate(alarms)) {
                                locationServicesHelper.requestLocationSettings();
                            }
                        }
                    });
                }
            }, permissions);
        }

        @Override
        public void onCorruptAlarms(Set<Alarm> alarms, Set<Alarm> corruptAlarms) {
            snackbarPresenter.showError(getString(R.string.cannot_use_alarm_media_corrupted), MessageTypes.Severity.ERROR);
            for (Alarm alarm : corruptAlarms) {
                AlarmListAdapter adapter = (AlarmListAdapter) alarmListView.getAdapter();
                adapter.findItemByAlarm(alarm).corrupt = true;
            }
            ((AlarmListAdapter)alarmListView.getAdapter()).notifyDataSetChanged();
        }

        @Override
        public void onSubscriptionRequired(AlarmActivator.SubscriptionTier tierRequired,
                                           Set<Alarm> normalAlarmWarning,
                                           Set<Alarm> notStarted) {
            // mark alarms as not ready
            for (Alarm alarm : notStarted) {
                AlarmListAdapter adapter = (AlarmListAdapter) alarmListView.getAdapter();
                adapter.findItemByAlarm(alarm).corrupt = true;
            }
            ((AlarmListAdapter)alarmListView.getAdapter()).notifyDataSetChanged();
        }

        @Override
        public void onPremiumResult(boolean premium) {
            if (premium) {
                locationServicesHelper.requestLocationSettings();
            }
        }
    }
}
