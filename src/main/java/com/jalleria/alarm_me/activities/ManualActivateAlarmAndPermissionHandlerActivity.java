/*
 * Screen that checks whether one stored alarm can be activated, lists the permissions it still
 * lacks, activates it on request and then keeps the user here until location services are on in
 * high accuracy mode. The intent action picks one of three modes: a GPS-toggle-only mode with no
 * alarm, a validation-only mode that ends with a close button, and the default mode that ends by
 * using the alarm. Each resume re-runs either the GPS check or the permission check, so the UI
 * follows changes made in system settings. A billing service is bound from onStart to onStop, and
 * its subscription state drives the non-premium icon and the activation gate. Activation is
 * deferred until that binding exists, then passes through the interstitial ad manager and the
 * AlarmActivator, whose listener turns its outcomes into dialogs or permission lists.
 */
package com.jalleria.alarm_me.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.mapsactivity.location.LocationSettingsHelper;
import com.jalleria.alarm_me.activities.subscription.billing.BillingService;
import com.jalleria.alarm_me.database.ActiveAlarmTable;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.AlarmsTable;
import com.jalleria.alarm_me.model.OnceRunnable;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.dialog.ViewDialogHost;
import com.jalleria.alarm_me.model.message.panel.MessageTypes;
import com.jalleria.alarm_me.model.dialog2.WarningDialog;
import com.jalleria.alarm_me.model.tips.callbacks.DialogButton;
import com.jalleria.alarm_me.svc.InterstitialAdManager;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.NetworkUtils;
import com.jalleria.alarm_me.util.OverlayPermissionUtils;
import com.jalleria.alarm_me.util.PermissionHelper;
import com.jalleria.alarm_me.alarm.control.AlarmActivator;
import com.jalleria.alarm_me.util.message.Navigator;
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
 * Keeps its state in instance fields, so every listener and callback below reads and writes the
 * same alarm, mode flags and views.
 */
public class ManualActivateAlarmAndPermissionHandlerActivity extends AppCompatActivity {

  private final Logger logger = new Logger(ManualActivateAlarmAndPermissionHandlerActivity.class);

  private AppCompatImageView headerIcon;
  private View mainDescriptionPanel;
  private ViewGroup requiredListPanel;
  private TextView mainHeader;
  private TextView alarmNameView;
  private TextView subDescription;
  private View warningIcon;
  private int marginPx;
  private Button positiveButton;
  private ViewDialogHost mainPanel;
  private LocationSettingsHelper locationToggler;
  private Alarm alarm;
  private PermissionHelper permissionRequester;
  private AlarmActivator alarmActivator;
  private AlarmsDbHelper dbHelper;
  private AlarmsTable alarmRepository;
  private WarningDialog confirmDialogs;
  /**
   * Set from the activator's result in useAlarm; once true, onResume checks GPS instead of
   * permissions and the back dialog warns about location rather than about discarding the alarm.
   */
  private boolean alarmInUse = false;
  private InterstitialAdManager adManager;
  private View nonPremUserIcon;
  private View loadingIcon;
  /**
   * True when the intent carries the validation action; showAlarmReady then offers a close button
   * instead of activating the alarm.
   */
  private boolean validationOnly = false;
  /**
   * True when the intent carries the GPS-toggle action; in that mode no alarm is loaded, the
   * billing service is never bound and only the GPS check runs.
   */
  private boolean gpsToggleOnly = false;
  private BillingService billingService;
  /**
   * Remembers a use request made before the billing service connected, so billingListener can
   * replay it once results arrive.
   */
  private boolean pendingAlarmUse = false;

  /**
   * Set in onResume; onServiceConnected attaches billingListener only when this is already true at
   * connect time.
   */
  private boolean activityVisible;
  /**
   * Called by the billing service after an inventory query; it refreshes the premium icon and, if
   * a use request was waiting, restarts it through startUsingAlarm.
   */
  private BillingService.ResultListener billingListener = new BillingService.ResultListener() {
    @Override
    public void onResult(int responseCode) {
      logger.logCrash("BS Updated!");
      if(billingBound && billingService != null) {
        nonPremUserIcon.setVisibility(billingService.isSubscribed() ? View.GONE : View.VISIBLE);
        if(pendingAlarmUse) {
          startUsingAlarm(alarm);
        }
      }
    }
  };

  /**
   * Tracks the binding so bindBillingService binds at most once and unbindBillingService only
   * unbinds a live connection; startUsingAlarm reads it to decide whether to defer.
   */
  boolean billingBound = false;
  /**
   * Icons for the permission rows; a required permission absent from this map is logged and left
   * out of the list in showPermissionItems.
   */
  private static final Map<RequiredPermission, Integer> permissionIcons = new HashMap<>();
  /**
   * Stores the bound service, attaches the result listener when visible, and either asks for
   * inventory or, if inventory is already loaded, sets the premium icon at once.
   */
  private ServiceConnection billingConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      logger.logInfo("ServiceConnected BS");
      billingBound = true;
      BillingService.LocalBinder binder = (BillingService.LocalBinder)iBinder;
      billingService = binder.getService();
      if(billingService == null) {
        logger.logThrowable(new IllegalStateException("BS is null... on connect!"));
      } else {
        if(activityVisible) {
          logger.logInfo("activity is visible...setting listner");
          billingService.setInventoryListener(billingListener);
        } else {
          logger.logInfo("activity is NOT visible...not setting listener");
        }

        if(!billingService.hasInventory()) {
          logger.logInfo("inventory not loaded...requesting updates..");
          billingService.queryInventory(ManualActivateAlarmAndPermissionHandlerActivity.class);
        } else {
          logger.logCrash("BS already loaded");
          nonPremUserIcon.setVisibility(billingService.isSubscribed() ? View.GONE : View.VISIBLE);
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      logger.logInfo("ServiceDisconnected BS");
      billingBound = false;
    }
  };

  static {
    permissionIcons.put(RequiredPermission.REQUIRES_SYSTEM_OVERLAY_PERMISSIONS, R.drawable.system_overlay_icon);
    permissionIcons.put(RequiredPermission.REQUIRES_READ_EXTERNAL_STORAGE_PERMISSIONS, R.drawable.read_acces_icon);
    permissionIcons.put(RequiredPermission.REQUIRES_WRITE_EXTERNAL_STORAGE_PERMISSIONS, R.drawable.write_external_storage_icon);
    permissionIcons.put(RequiredPermission.REQUIRES_LOCATION_PERMISSION, R.drawable.satellite_icon);
  }

  /**
   * NEW_TASK with MULTIPLE_TASK, plus NEW_DOCUMENT from Lollipop on, lets the screen open in its
   * own task even when started from a non-activity context.
   */
  public static Intent createIntent(Context context) {
    Intent i = new Intent(context, ManualActivateAlarmAndPermissionHandlerActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    }
    return i;
  }

  /**
   * The flag guard keeps repeated onStart calls from binding twice; billingBound itself only turns
   * true later, in onServiceConnected.
   */
  private void bindBillingService() {
    if(!billingBound) {
      logger.logInfo("binding with BS");
      Intent billingIntent = new Intent(this, BillingService.class);
      bindService(billingIntent, billingConnection, Context.BIND_AUTO_CREATE);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Each early exit finishes before setContentView, so the view fields stay null; onDestroy
    // relies on that through its null check.
    if(getIntent() == null) {
      finish();
      logger.logThrowable(new IllegalStateException("No intent gotten from activity which started this. Closing..."));
      return;
    } else {
      gpsToggleOnly = "SOFGT".equals(getIntent().getAction());
      // An absent extra yields NO_ALARM_ID, which is rejected below unless the screen only toggles
      // GPS.
      int alarmId = getIntent().getIntExtra("PSIXAID", Alarm.AlarmBuilder.NO_ALARM_ID);
      if(!gpsToggleOnly) { // for opening this page for toggling gps alone we dont pass in an alarm id, so dont check if an alarm id is passed in
        if(alarmId == Alarm.AlarmBuilder.NO_ALARM_ID) {
          finish();
          logger.logThrowable(new IllegalStateException("Alarm passed contains an invalid alarm id! finishing"));
          return;
        }
      }

      validationOnly = "AJVANNTU".equals(getIntent().getAction());
      logger.logCrash("is started just for permission validation? " + validationOnly);

      if(!gpsToggleOnly) {

        dbHelper = new AlarmsDbHelper(this);
        alarmRepository = new AlarmsTable(dbHelper);

        // A null result means the alarm was deleted since the screen was launched, so the user
        // gets a toast and the screen closes.
        alarm = alarmRepository.getAlarm(alarmId);
        alarmActivator = new AlarmActivator(new PermissionChecker(this), new MediaValidator(this), new ActiveAlarmTable(dbHelper), validationListener);
        alarmInUse = false;

        if(alarm == null) {
          logger.logCrash("Could not validate alarm anymore, couldn't find in the DB");
          Toast.makeText(this, R.string.alarm_doesnt_exist, Toast.LENGTH_SHORT).show();
          finish();
          return;
        }
      }
    }

    permissionRequester = new PermissionHelper(this, PermissionHelper.RequestCode.MANUAL_ACTIVITY_ALARM_AND_PERMISSION, new PermissionRequestListener());
    setContentView(R.layout.manual_activate_alarm_and_permission_handler_activity);
    mainPanel = new ViewDialogHost((ViewGroup)findViewById(R.id.mainPanel));
    locationToggler = new LocationSettingsHelper(this, new LocationToggleListener());
    confirmDialogs = new WarningDialog(this);
    // These callbacks run only after onCreate has finished, so reading loadingIcon and
    // mainDescriptionPanel, which are assigned further down, is fine.
    adManager = new InterstitialAdManager(this, InterstitialAdManager.AdPlacement.MANUAL_ALARM, new InterstitialAdManager.AdPolicy() {
      @Override
      public boolean shouldShowAd() {
        return billingService.isSubscribed();
      }

      @Override
      public void onAdWaiting() {
        // Hides the description while the ad loads; the runnable passed in startUsingAlarm shows
        // it again.
        loadingIcon.setVisibility(View.VISIBLE);
        mainDescriptionPanel.setVisibility(View.GONE);
      }
    });

    mainDescriptionPanel = findViewById(R.id.mainDescriptionPanel);
    nonPremUserIcon = findViewById(R.id.nonPremUserIcon);
    nonPremUserIcon.setVisibility(View.GONE);
    requiredListPanel = (ViewGroup)findViewById(R.id.requiredListPanel);
    // Starts from an empty list so rows left in the layout never mix with the rows added by
    // showPermissionItems.
    requiredListPanel.removeAllViews();
    warningIcon = findViewById(R.id.warningIcon);
    warningIcon.setVisibility(View.GONE);

    headerIcon = (AppCompatImageView)findViewById(R.id.headerIcon);

    loadingIcon = findViewById(R.id.loadingIcon);
    loadingIcon.setVisibility(View.GONE);

    mainHeader = (TextView)findViewById(R.id.mainHeader);
    subDescription = (TextView)findViewById(R.id.subDescription);

    alarmNameView = (TextView)findViewById(R.id.alarmName);
    if(alarm != null) {
      alarmNameView.setText(getString(R.string.alarm_variable, alarm.getTitle()));
      alarmNameView.setVisibility(View.VISIBLE);
    } else {
      alarmNameView.setVisibility(View.GONE);
    }
    findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        confirmGoBack();
      }
    });

    findViewById(R.id.buyButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Navigator.openSubscription(ManualActivateAlarmAndPermissionHandlerActivity.this);
      }
    });

    positiveButton = (Button)findViewById(R.id.positiveButton);

    // Converts 5 dp to pixels for the gap between permission rows; at density 1.5 this gives 7.5,
    // truncated to 7 px.
    marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
  }

  /**
   * Without a binding it only sets pendingAlarmUse, and billingListener repeats the call later;
   * with a binding it runs useAlarm once the ad manager's runnable fires. The runnable reads the
   * activity's alarm field, not this parameter.
   */
  private void startUsingAlarm(final Alarm alarm) {
    if(!billingBound) {
      logger.logInfo("cannot handle using alarm: " + alarm.getTitle() + " yet since not binded with service");
      pendingAlarmUse = true;
    } else {
      pendingAlarmUse = false;
      logger.logInfo("Can handle using alarm: " + alarm.getTitle() + " since binded with billing service");
      adManager.showAdThen(new OnceRunnable() {
        @Override
        public void execute() {
          logger.logInfo("user is subscribed using alarm now...");
          loadingIcon.setVisibility(View.GONE);
          mainDescriptionPanel.setVisibility(View.VISIBLE);
          ManualActivateAlarmAndPermissionHandlerActivity.this.useAlarm(ManualActivateAlarmAndPermissionHandlerActivity.this.alarm);
        }
      });
    }
  }
  /**
   * Activates a one-element set; only a true result moves on to the GPS check, which may close the
   * screen at once.
   */
  private void useAlarm(Alarm alarm) {
    logger.logInfo("actually using alarm now...");
    alarmInUse = alarmActivator.activate(Collections.singleton(alarm));
    if(alarmInUse) {
      checkGpsStatus(); // this activity will be closed right away after gps has been turned on
    }
  }

  /**
   * Closes the screen only when both the provider and the high accuracy mode are on. When the
   * provider is off, its message is shown even if the mode is also off; the button then retries
   * the location settings request.
   */
  private void checkGpsStatus() {
    logger.logCrash("checking gps status...");
    boolean locationServicesOn = NetworkUtils.isProviderEnabled(this);
    boolean gpsIsInHighAccuracy = NetworkUtils.isLocationModeOn(this);
    if(locationServicesOn && gpsIsInHighAccuracy) {
      logger.logCrash("Detected GPS is on..closing page");
      finish();
    } else {
      logger.logCrash("Detected GPS is off..requesting to user...");
      mainDescriptionPanel.setVisibility(View.VISIBLE);
      headerIcon.setImageResource(R.drawable.satellite_icon_yellow);
      if(!locationServicesOn) {
        mainHeader.setText(R.string.location_services_is_off);
        subDescription.setText(R.string.requires_gps_to_be_on);
      } else {
        mainHeader.setText(R.string.high_accuracy_mode_is_required);
        subDescription.setText(R.string.high_accuracy_gps_required_for_alarm_me_to_work_properly);
      }
      mainHeader.setTextColor(ContextCompat.getColor(this, R.color.alarm_me_yellow));
      // Hides the permission list so this GPS prompt replaces any permission view shown earlier.
      requiredListPanel.setVisibility(View.GONE);

      positiveButton.setText(R.string.toggle_location_services);
      positiveButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          locationToggler.resumeRequest();
        }
      });
    }
  }

  /**
   * The dialogs and helpers are released in this order, after the guard has ruled out a screen
   * that never finished onCreate.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if(confirmDialogs == null) return; // finished in onCreate, before the screen was set up
    confirmDialogs.dismissFully();
    permissionRequester.dismissDialog();
    locationToggler.stopChecks();
  }

  @Override
  protected void onStart() {
    logger.logCrash("starting activity");
    super.onStart();
    // GPS-toggle-only mode has no alarm to activate, so it never needs subscription data.
    if(!gpsToggleOnly){
      bindBillingService();
    }
  }

  @Override
  protected void onStop() {
    logger.logCrash("stopping activity");
    super.onStop();
    unbindBillingService();
  }

  /**
   * The flag is cleared before unbinding, so a later onStart binds again and startUsingAlarm
   * defers until the next connection.
   */
  private void unbindBillingService() {
    if(billingBound) {
      billingBound = false;
      if(billingConnection != null) {
        unbindService(billingConnection);
        logger.logInfo("Unbinding with BS");
      }
    }
  }

  @Override
  protected void onResume() {
    logger.logCrash("resumed");
    // Set before the mode checks so a billing connection made during this resume attaches its
    // listener.
    activityVisible = true;
    super.onResume();
    if(gpsToggleOnly) {
      logger.logCrash("showing gps toggle");
      checkGpsStatus();
    } else if(alarmInUse) {
      logger.logInfo("alarm is already used..checking GPS");
      checkGpsStatus();
    } else {
      validateMissingPermissions();
    }
    // The helpers are told about the resume after the screen content has been rebuilt for the
    // current mode.
    permissionRequester.onActivityResumed();
    locationToggler.handleResume();
    logger.logInfo("onResumedEnd");
  }

  /**
   * Asks the activator for what the alarm still needs, so a permission granted in system settings
   * drops off the list on the next resume.
   */
  private void validateMissingPermissions() {
    logger.logCrash("checking most up to date missing permissions for alarm");

    Set<RequiredPermission> required = alarmActivator.getRequirements(alarm);
    showMissingPermissions(required);
  }

  /**
   * An empty set shows the ready state; otherwise the list is drawn, and the overlay permission,
   * if it is in the set, takes over the button even when other permissions are missing too.
   */
  private void showMissingPermissions(final Set<RequiredPermission> required) {
    logger.logCrash("Handling missing permissions to reflect to UI...");
    requiredListPanel.removeAllViews();
    mainDescriptionPanel.setVisibility(View.VISIBLE);
    if(required.isEmpty()) {
      logger.logInfo("No missing permissions..showing alarm ready to be used in UI");

      showAlarmReady();

    } else {
      logger.logInfo("There's missing permissions showing these permissions in UI");

      showPermissionItems(required);

      if(required.contains(RequiredPermission.REQUIRES_SYSTEM_OVERLAY_PERMISSIONS)) {
        positiveButton.setText(R.string.toggle_system_overlay);
        positiveButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            OverlayPermissionUtils.requestOverlayPermission(ManualActivateAlarmAndPermissionHandlerActivity.this);
          }
        });
      } else {
        positiveButton.setText(R.string.toggle_permissions);
        positiveButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Passes the whole set, so one tap asks for every listed permission that is not the
            // overlay.
            permissionRequester.requestPermissions(new OnceRunnable() {
              @Override
              public void execute() {
                // dont do anything on grant, onRequestPermissions will validate that permission is granted or not
              }
            }, required);
          }
        });
      }

    }
    logger.logCrash("Missing permissions has now been reflected to UI");
  }

  /**
   * Each button clears its own listener on the first tap, so a quick second tap cannot finish
   * twice or start the alarm twice.
   */
  private void showAlarmReady() {
    mainHeader.setText(R.string.your_alarm_is_ready_to_be_used);
    mainHeader.setTextColor(ContextCompat.getColor(this, R.color.good_validation_color));
    warningIcon.setVisibility(View.GONE);
    requiredListPanel.setVisibility(View.GONE);
    headerIcon.setVisibility(View.VISIBLE);
    headerIcon.setImageResource(R.drawable.good_check_mark);
    if (validationOnly) {
      subDescription.setText("");
      positiveButton.setText(R.string.close);
      positiveButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          positiveButton.setOnClickListener(null);
          finish();
        }
      });
    } else {
      subDescription.setText(R.string.you_can_now_use_your_alarm);
      positiveButton.setText(R.string.use_alarm);
      positiveButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          positiveButton.setOnClickListener(null);
          // Goes through startUsingAlarm so that billing binding and the ad run before activation.
          startUsingAlarm(alarm);
        }
      });
    }
  }

  /**
   * Rebuilds the rows in the iteration order of the set. With three iconed permissions, the first
   * row gets no top margin and the next two get marginPx, since the margin depends on the panel
   * already holding a child.
   */
  private void showPermissionItems(final Set<RequiredPermission> required) {
    headerIcon.setVisibility(View.GONE);
    warningIcon.setVisibility(View.VISIBLE);
    mainHeader.setText(R.string.missing_permissions);
    mainHeader.setTextColor(ContextCompat.getColor(this, R.color.soft_orange));
    subDescription.setText(R.string.alarm_me_requires_the_following_permissions_below_before_can_use_your_alarm);
    requiredListPanel.setVisibility(View.VISIBLE);
    LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    // One params object is shared by every row after the first, which is safe because all of them
    // use the same margin.
    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    );
    param.setMargins(0, marginPx, 0 ,0);

    for(RequiredPermission errorType : required) {
      String description = RequiredPermission.REQUIRES_SYSTEM_OVERLAY_PERMISSIONS.equals(errorType)? getString(RequiredPermission.REQUIRES_SYSTEM_OVERLAY_PERMISSIONS.getMessageResId()) : getString(errorType.getMessageResId());
      Integer drawable = permissionIcons.get(errorType);
      if(drawable != null) {
        View v = inflater.inflate(R.layout.permission_item, null);
        AppCompatImageView icon = (AppCompatImageView)v.findViewById(R.id.permissionIcon);
        icon.setImageResource(drawable);
        TextView textView = (TextView)v.findViewById(R.id.permissionDescription);
        textView.setText(description);
        if(requiredListPanel.getChildCount() > 0) { // not the first item
          v.setLayoutParams(param); // set margin only if its not the first item
        }
        requiredListPanel.addView(v);
      } else {
        logger.logThrowable(new IllegalStateException("could not find an icon for errorType:" + errorType.name()));
      }
    }
  }

  @Override
  public void onBackPressed() {
    confirmGoBack();
  }

  /**
   * Without an alarm, outside GPS-toggle mode, the screen closes directly. Otherwise a
   * confirmation appears: after activation or in GPS mode it warns that location staying off stops
   * the alarm, and before activation it warns that the alarm will be discarded.
   */
  private void confirmGoBack() {
    if(alarm != null || gpsToggleOnly) {
      if(alarmInUse || gpsToggleOnly) {
        confirmDialogs.show(new WarningDialog.WarningDialogBuilder().setFirstButton(new DialogButton() {
          @Override
          public String getLabel() {
            return getString(R.string.im_sure);
          }

          @Override
          public void onClick() {
            finish();
            // Clearing the alarm makes any later back press finish directly, without showing a
            // dialog.
            alarm = null;
          }
        }).setSecondButton(new DialogButton() {
          @Override
          public String getLabel() {
            return getString(R.string.cancel_normal);
          }

          @Override
          public void onClick() {
            // do nothing they will stay here
          }
        }).setDismissOnRight(true)
            .setDismissOnLeft(true).setCanceledOnTouchOutside(true).build(R.drawable.warning_icon, getString(R.string.keeping_location_services_off_will_prevent_alarm_from_working)));
      } else {
        confirmDialogs.show(new WarningDialog.WarningDialogBuilder().setFirstButton(new DialogButton() {
          @Override
          public String getLabel() {
            return getString(R.string.im_sure);
          }

          @Override
          public void onClick() {
            finish();
            alarm = null;
          }
        }).setSecondButton(new DialogButton() {
          @Override
          public String getLabel() {
            return getString(R.string.cancel_normal);
          }

          // Left empty because the builder already dismisses the dialog on this button.
          @Override
          public void onClick() {
            // do nothing they will stay here
          }
        }).setDismissOnRight(true)
            .setDismissOnLeft(true).setCanceledOnTouchOutside(true).build(R.drawable.error_icon, getString(R.string.going_back_will_disregard_alarm)));
      }
    } else {
      finish();
    }
  }

  /**
   * The location helper is asked first and the activator second; the first to claim the request
   * code handles the result, and only unclaimed results reach the superclass.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(locationToggler.handleActivityResult(requestCode, resultCode)) {
      // result handled by location toggler
    } else if(alarmActivator.onActivityResult(requestCode, resultCode, data)) {
      // result handled by alarm validator
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Re-validates before passing the result to the helper, so the list reflects the grant state
    // immediately.
    validateMissingPermissions();
    permissionRequester.handlePermissionResult(requestCode, permissions, grantResults);
  }

  /**
   * Converts the activator's outcomes into screen updates; every tier query is answered with the
   * current subscription flag from the billing service.
   */
  private final AlarmActivator.ActivationListener validationListener = new AlarmActivator.ActivationListener() {
    @Override
    public boolean hasTier(AlarmActivator.SubscriptionTier tier) {
      return billingService.isSubscribed();
    }

    @Override
    public void onPermissionsRequired(Set<RequiredPermission> errors, Set<Alarm> alarms) {
      logger.logCrash("Alarm failed validation");
      // The list shows the failure set reported by the activator instead of a fresh requirement
      // query.
      showMissingPermissions(errors);
    }

    @Override
    public void onCorruptAlarms(Set<Alarm> alarms, Set<Alarm> corruptAlarms) {
      // Cannot be cancelled by touch or back, so its confirm button, which finishes the screen, is
      // the only way out.
      confirmDialogs.show(new WarningDialog.WarningDialogBuilder().setSecondButton(new DialogButton() {
        @Override
        public String getLabel() {
          return getString(R.string.confirm);
        }

        @Override
        public void onClick() {
          logger.logInfo("Closing activity since user not allowed to use this alarm");
          finish();
        }
      }).setCanceledOnTouchOutside(false).setDismissOnLeft(true).setCancelable(false).build(R.drawable.warning_icon, getString(R.string.alarm_data_corrupt_something_wrong_with_alarm_use_edit_or_create_new_alarm)));
    }

    @Override
    public void onSubscriptionRequired(AlarmActivator.SubscriptionTier minimumTier, final Set<Alarm> alarmsToDisable, Set<Alarm> cause) {
      logger.logCrash("Manual alarm resources passed requires premium subscription to activate");

      // Takes the first alarm of the cause set for the message; an empty set would make next()
      // throw.
      final Alarm alarm = cause.iterator().next();

      confirmDialogs.show(new WarningDialog.WarningDialogBuilder().setSecondButton(new DialogButton() {
        @Override
        public String getLabel() {
          return getString(R.string.confirm);
        }

        @Override
        public void onClick() {
          logger.logInfo("Closing activity since user not allowed to use this alarm");
          finish();
        }
      }).setCanceledOnTouchOutside(false).setDismissOnLeft(true).setCancelable(false).build(R.drawable.warning_icon, getString(R.string.prem_subscription_required_variable_alarm_name, alarm.getTitle())));
    }

    @Override
    public void onPremiumResult(boolean isPrem) {
      if(isPrem) {
        checkGpsStatus();
      }
    }

  };


  /**
   * Shows one requirement message for a single permission and a list under a shared header for
   * several; an empty collection shows nothing.
   */
  private final class PermissionRequestListener implements PermissionHelper.PermissionsCallback {

    @Override
    public void onRequired(Collection<RequiredPermission> permissions) {
      if(permissions.size() > 1) {
        List<String> required = new ArrayList<>();
        for(RequiredPermission p : permissions) {
          required.add(getString(p.getMessageResId()));
        }
        mainPanel.showPermissionError(getString(R.string.general_header_need_permissions), required, MessageTypes.Severity.ERROR);
      } else if(permissions.size() == 1) {
        mainPanel.showRequirement(permissions.iterator().next().getMessageResId());
      }
    }

  }
  /**
   * Ends the screen once location is ready; a cancellation shows a GPS error whose action repeats
   * the settings request, and an error shows the locating mode message.
   */
  private final class LocationToggleListener implements LocationSettingsHelper.LocationSettingsCallback {

    @Override
    public void onLocationReady() {
      logger.logCrash("!!!!!! User turned enabled gps...closing");
      finish();
    }

    @Override
    public void onLocationCancelled() {
      mainPanel.showGpsError(new ViewDialogHost.DialogAction() {
        @Override
        public void run() {
          locationToggler.resumeRequest();
        }

        @Override
        public String getLabel() {
          return getString(R.string.toggle_location_services);
        }

      });
    }

    @Override
    public void onLocationError() {
      mainPanel.showLocatingModeError();
    }

  }

}
