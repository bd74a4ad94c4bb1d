/*
 * Runs a stepped quick-create flow for a location alarm. The user first picks a place by tapping
 * the map or choosing a search suggestion, then moves through the later steps shown by a
 * StepsController and saves. A single Alarm.AlarmBuilder is the shared state: map taps, suggestion
 * picks and distance changes write into it, and every step snapshot and camera update reads from
 * it. showStepThen switches between step one (search bar visible, map interactive) and later steps
 * (suggestions collapsed, bar slid away, map locked) before running its action. Saves wait for the
 * billing connection, then AlarmSaveController reports conflicts, missing permissions or
 * subscription needs back through the listeners below.
 */
package com.jalleria.alarm_me.activities.create_alarm_activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.maptype.MapTypeController;
import com.jalleria.alarm_me.activities.create_alarm_activity.state.AlarmHolder;
import com.jalleria.alarm_me.activities.create_alarm_activity.state.NamedAlarmHolder;
import com.jalleria.alarm_me.activities.subscription.BillingHelper;
import com.jalleria.alarm_me.database.ActiveAlarmTable;
import com.jalleria.alarm_me.database.AlarmsDbHelper;
import com.jalleria.alarm_me.database.AlarmsTable;
import com.jalleria.alarm_me.database.UserPreferenceTable;
import com.jalleria.alarm_me.model.Coordinate;
import com.jalleria.alarm_me.model.Distance;
import com.jalleria.alarm_me.model.OnceRunnable;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.custom_view.custom_coordinator_views.QuickCreateAlarmStepsView;
import com.jalleria.alarm_me.model.custom_view.custom_coordinator_views.bottom_sheet.controllers.StepsController;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.MapAlarmMeView;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.suggestive_view.LocatedSuggestion;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.suggestive_view.OnLocationSelectedListener;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.suggestive_view.SuggestiveSearchBarView;
import com.jalleria.alarm_me.model.dialog.DialogHost;
import com.jalleria.alarm_me.model.dialog.ViewDialogHost;
import com.jalleria.alarm_me.model.message.panel.MessageTypes;
import com.jalleria.alarm_me.model.dialog2.WarningDialog;
import com.jalleria.alarm_me.model.tips.callbacks.DialogButton;
import com.jalleria.alarm_me.util.DimensionUtils;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.util.PermissionHelper;
import com.jalleria.alarm_me.alarm.control.AlarmActivator;
import com.jalleria.alarm_me.alarm.control.AlarmSaveController;
import com.jalleria.alarm_me.geo.RadiusLocation;
import com.jalleria.alarm_me.util.message.Navigator;
import com.jalleria.alarm_me.util.message.ShowHideAnimator;
import com.jalleria.alarm_me.permission.media.MediaValidator;
import com.jalleria.alarm_me.permission.required.PermissionChecker;
import com.jalleria.alarm_me.permission.required.RequiredPermission;
import com.jalleria.alarm_me.validation.ValidationError;
import com.jalleria.alarm_me.validation.ValidationField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CreateAlarmActivity extends android.support.v7.app.AppCompatActivity {
    private final static Logger LOG = new Logger(CreateAlarmActivity.class);
    /**
     * The one alarm draft for the whole screen. It is never replaced, only filled by copyFrom or
     * applyTemplate and then mutated by the listeners, so each StepsSnapshot built from it
     * reflects the latest edits.
     */
    private final Alarm.AlarmBuilder alarmHolder = Alarm.newBuilder();
    /**
     * Pixel sizes converted from dp once in onCreate. markerPadding pads the camera around the
     * alarm radius; the other four feed GoogleMap.setPadding whenever the bottom sheet moves.
     */
    private int markerPadding;
    private int topPadding;
    private int topPaddingWithSearchBar;
    private int sidePadding;
    private int controllerOffset;
    private ShowHideAnimator searchBarAnimator;
    private StepsController quickCreateController;
    private MapAlarmMeView mapView;
    private SuggestiveSearchBarView suggestiveSearchBar;
    private WarningDialog alarmNavigationHelper;
    private BillingHelper subscriptionHelper;
    private DialogHost messagePanel;
    private AlarmsTable alarmTemplateDefaults;
    private AlarmsDbHelper dbHelper;
    private MapTypeController mapTypeController;
    private AlarmActivator alarmActivator;
    private AlarmSaveController alarmSaveController;
    private PermissionHelper permissionsHelper;

    /**
     * Only onMapClick acts; the remaining map callbacks are required by the interface but do
     * nothing on this screen.
     */
    private MapAlarmMeView.MapChangeStateListener mapListener = new MapAlarmMeView.MapChangeStateListener() {

        @Override
        public void onMapClick(LatLng point) {
            // A raw map point carries no label, so the name is cleared. A search pick instead
            // supplies the suggestion subtitle as the name.
            CreateAlarmActivity.this.alarmHolder
                    .getLocationBuilder()
                    .setCoordinate(new Coordinate(point))
                    .setName(null);

            // Past step one this only changes the draft; no marker update or step change follows.
            advanceStepIfFirst();
        }

        @Override
        public void onMapLongPress() {
        }

        @Override
        public void onMarkerSelected(int markerId) {
        }

        @Override
        public void onMapInitialized(com.google.android.gms.maps.GoogleMap googleMap) {
        }

        @Override
        public void onMapPrepared(com.google.android.gms.maps.GoogleMap googleMap) {
        }

        @Override
        public void onMapDetached(com.google.android.gms.maps.GoogleMap googleMap) {
        }

        @Override
        public void onMapAttached(com.google.android.gms.maps.GoogleMap googleMap) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById-based lookups below, or those views would
        // not exist yet.
        super.setContentView(R.layout.activity_create_alarm);

        this.markerPadding = (int) DimensionUtils.dpToPx(this, 45);
        this.topPadding = (int) DimensionUtils.dpToPx(this, 25);
        this.topPaddingWithSearchBar = (int) DimensionUtils.dpToPx(this, 145);
        this.sidePadding = (int) DimensionUtils.dpToPx(this, 15);
        this.controllerOffset = (int) DimensionUtils.dpToPx(this, 22);
        // The billing connection is opened in onResume and closed in onPause; each save is routed
        // through runWhenConnected so it waits for that connection.
        this.subscriptionHelper = new BillingHelper(this, new LoadingCallback());
        this.messagePanel = new ViewDialogHost((ViewGroup) findViewById(R.id.mainPanel));

        // One database helper is shared by the template table, the active alarm table and the map
        // type controller.
        this.dbHelper = new AlarmsDbHelper(this);
        this.alarmTemplateDefaults = new AlarmsTable(this.dbHelper);
        // Kept local because it is only handed to the activator and the save controller.
        ActiveAlarmTable activeAlarmTable = new ActiveAlarmTable(this.dbHelper);

        this.mapTypeController =
                new MapTypeController(
                        this.dbHelper,
                        new MapProvider());

        // Built before the save controller because the save controller takes the activator as a
        // dependency.
        this.alarmActivator = new AlarmActivator(
                new PermissionChecker(this),
                new MediaValidator(this),
                activeAlarmTable,
                new AlarmActivationListener());

        // Outcomes of save, saveAndUse and edit come back through AlarmSaveCallback, which can
        // show errors, dialogs or permission requests instead of finishing.
        this.alarmSaveController = new AlarmSaveController(
                this,
                this.alarmActivator,
                this.alarmTemplateDefaults,
                activeAlarmTable,
                new AlarmSaveCallback());

        this.alarmNavigationHelper = new WarningDialog(this);

        // onRequestPermissionsResult forwards every result to this helper, and
        // PermissionMessageCallback turns its requirement reports into panel messages.
        this.permissionsHelper =
                new PermissionHelper(
                        this,
                        PermissionHelper.RequestCode.CREATE_ALARM_ACTIVITY,
                        new PermissionMessageCallback());

        // Interaction starts enabled; showStepThen turns it off for steps after the first and back
        // on for step one.
        this.mapView = new MapAlarmMeView.Builder()
                .setAllowUserInteraction(true)
                .build(this, R.id.alarmMeMapView, this.mapListener);

        this.quickCreateController = new StepsController(
                this,
                R.id.quickCreateAlarmStepView,
                new QuickCreateListener());

        this.suggestiveSearchBar = SuggestiveSearchBarView.findInActivity(R.id.suggestiveViewPanel, this);
        // Suggestions are kept from being minimized because the search bar is the main way to pick
        // a place on step one.
        this.suggestiveSearchBar.setAllowSuggestiveToBeMinimized(false);
        this.suggestiveSearchBar.setOnLocationSelected(new OnLocationSelectedListener() {
            @Override
            public void onLocationSelected(LocatedSuggestion suggestion) {
                // Unlike a map tap, a search pick stores both the location and the suggestion
                // subtitle as the location name.
                CreateAlarmActivity.this.alarmHolder
                        .getLocationBuilder()
                        .setCoordinate(suggestion.getLocation())
                        .setName(suggestion.getSubtitle());

                advanceStepIfFirst();
            }
        });

        // Off-screen position for the search bar: the FAB size plus its margins, negated. For
        // example, a 56 px FAB with 16 px margins gives a hidden translationX of -72.
        int hiddenPosition = -(getResources().getDimensionPixelSize(R.dimen.main_maps_fab_size)
                + getResources().getDimensionPixelSize(R.dimen.main_maps_fab_margins));

        // Animates the search bar's translationX between 0 (shown) and hiddenPosition (hidden),
        // reading and writing the view directly.
        this.searchBarAnimator =
                new ShowHideAnimator(new ShowHideAnimator.ShowHideTarget() {
                    @Override
                    public float getValue() {
                        return CreateAlarmActivity.this.suggestiveSearchBar.getTranslationX();
                    }

                    @Override
                    public void setValue(float value) {
                        CreateAlarmActivity.this.suggestiveSearchBar.setTranslationX(value);
                    }

                    @Override
                    public Class getLogTag() {
                        return CreateAlarmActivity.class;
                    }
                }, 0, hiddenPosition);
        // Starts hidden so that the step-one showThen in loadAlarmFromIntent slides it in.
        this.searchBarAnimator.hideImmediately();

        // Must stay last: it uses the search bar, the steps controller and the animator, all
        // created above.
        this.loadAlarmFromIntent();
    }

    private void advanceStepIfFirst() {
        // A step value of one or lower counts as the first step, so the first place chosen moves
        // the flow to step two.
        if (this.quickCreateController.getCurrentStep() <= 1) {
            showStepThen(2, new Runnable() {
                @Override
                public void run() {
                    // Runs only after the suggestions have collapsed and the bar has slid away;
                    // UpdateMarkerTask then moves the camera to the newly chosen coordinate.
                    CreateAlarmActivity.this.quickCreateController.show(
                            new StepsController.StepsSnapshot(QuickCreateAlarmStepsView.Step.TWO, CreateAlarmActivity.this.alarmHolder),
                            new UpdateMarkerTask());
                }
            });
        }
    }

    /**
     * There are three sources, in order of priority. A full Alarm extra is copied as it is.
     * Otherwise the template defaults are applied, and a holder extra then replaces only the location
     * builder's coordinate and name. With no intent at all, only the template is used.
     */
    private void loadAlarmFromIntent() {
        // In this branch the search bar text is never set, since setText below sits inside the
        // else.
        if (getIntent() == null) {
            LOG.logCrash("No alarm was passed..using template defaults");
            this.alarmHolder.applyTemplate(this.alarmTemplateDefaults, new UserPreferenceTable(this.dbHelper));
        } else {
            if (getIntent().getSerializableExtra("LASVEABTCF") != null) {
                Alarm alarmFromIntent = (Alarm) getIntent()
                        .getSerializableExtra("LASVEABTCF");
                // A full alarm replaces the template entirely; the holder extra is not consulted
                // in this case.
                this.alarmHolder.copyFrom(alarmFromIntent);
                LOG.logCrash("An base alarm was passed");
            } else {
                LOG.logCrash("No alarm was passed..using template defaults");
                // The template is applied first so that a holder extra below overrides only the
                // location, keeping template values for everything else.
                this.alarmHolder.applyTemplate(this.alarmTemplateDefaults, new UserPreferenceTable(this.dbHelper));

                if (getIntent().getSerializableExtra("LASVELD") != null) {
                    AlarmHolder loadedAlarm = (AlarmHolder) getIntent()
                            .getSerializableExtra("LASVELD");

                    this.alarmHolder.getLocationBuilder().setCoordinate(loadedAlarm.getAlarm());

                    if (loadedAlarm instanceof NamedAlarmHolder) {
                        NamedAlarmHolder namedAlarmHolder = (NamedAlarmHolder) loadedAlarm;
                        this.alarmHolder.getLocationBuilder().setName(namedAlarmHolder.getName());
                    } else {
                        // Clears any name already on the location builder, so the search bar below
                        // shows none for an unnamed holder.
                        this.alarmHolder.getLocationBuilder().setName(null);
                    }
                }
            }

            // Shows the stored location name; this is null after a plain holder extra.
            this.suggestiveSearchBar.setText(alarmHolder.getLocationBuilder().getName());
        }

        // Every path ends on step one with a completion that does nothing, so no camera update is
        // scheduled at this point.
        this.showStepThen(1, new Runnable() {
            @Override
            public void run() {
                CreateAlarmActivity.this.quickCreateController.show(
                        new StepsController.StepsSnapshot(QuickCreateAlarmStepsView.Step.ONE, CreateAlarmActivity.this.alarmHolder),
                        new OnceRunnable() {
                            @Override
                            public void execute() {
                            }
                        });
            }
        });
    }

    private void showStepThen(int step, final Runnable action) {
        // Leaving step one: the map is locked, the suggestions collapse first, and only when that
        // finishes does the bar slide away before the action runs. For example, going from step
        // one to two runs collapse, then hide, then show step two.
        if (step != 1) {
            this.mapView.setAllowUserToInteractWithMap(false);
            this.suggestiveSearchBar.collapseSuggestions(new OnceRunnable() {
                @Override
                public void execute() {
                    CreateAlarmActivity.this.searchBarAnimator.hideThen(
                            new Runnable() {
                                @Override
                                public void run() {
                                    action.run();
                                }
                            });
                }
            });
        } else {
            // Returning to step one: the map is unlocked and the action waits for the show
            // animation. The suggestions expand right away rather than after the slide.
            this.mapView.setAllowUserToInteractWithMap(true);
            this.searchBarAnimator.showThen(
                    new Runnable() {
                        @Override
                        public void run() {
                            action.run();
                        }
                    });
            this.suggestiveSearchBar.expandSuggestions();
        }
    }

    private void updateMapMarker() {
        // With no coordinate yet, for example a template without a location on step one, there is
        // nothing to frame.
        if (this.alarmHolder.getLocationBuilder().getCoordinate() == null) {
            return;
        }

        LOG.logBlock("updating marker...");

        // The camera update is deferred until the map has loaded, and it reads the coordinate and
        // radius when it runs, not when it is scheduled.
        this.mapView.runWhenMapLoaded(new OnceRunnable() {
            @Override
            public void execute() {
                // Frames a circle of the current radius in kilometres around the coordinate,
                // animated, with markerPadding pixels around it.
                CreateAlarmActivity.this.mapView.handleCameraUpdate(new RadiusLocation(
                        CreateAlarmActivity.this.alarmHolder.getLocationBuilder().getCoordinate().toLatLng(),
                        CreateAlarmActivity.this.alarmHolder.getRadiusBuilder().getInKilometers(),
                        MapAlarmMeView.CameraAnimation.ANIMATE,
                        CreateAlarmActivity.this.markerPadding));
            }
        });
    }

    private void confirmCancelAlarm() {
        // The first button, labelled yes, finishes the activity and discards the draft; the
        // second, labelled close, does nothing. Both dismiss the dialog.
        this.alarmNavigationHelper.show(new WarningDialog.WarningDialogBuilder()
                .setButtons(
                        new DialogButton() {
                            @Override
                            public void onClick() {
                                CreateAlarmActivity.this.finish();
                            }

                            @Override
                            public String getLabel() {
                                return CreateAlarmActivity.this.getString(R.string.yes_normal);
                            }
                        },
                        new DialogButton() {
                            @Override
                            public String getLabel() {
                                return CreateAlarmActivity.this.getString(R.string.close);
                            }

                            @Override
                            public void onClick() {
                            }
                        }
                )
                .setDismissOnRight(true)
                .setDismissOnLeft(true).build(R.drawable.warning_icon, getString(R.string.cancel_create_alarm_question)));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each touch reaches the search bar first so it can dismiss the keyboard, then normal
        // dispatch continues and its result is returned.
        this.suggestiveSearchBar.dismissKeyboardOnTouch(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with disconnect in onPause; a save requested in between waits in runWhenConnected.
        this.subscriptionHelper.connect();
        // Saved places are reloaded on each resume; onStop cancels a search not yet sent.
        this.suggestiveSearchBar.loadSavedPlaces();
        // Registered here and unregistered in onPause, so the listener is only active while the
        // screen is in the foreground.
        this.mapView.registerLightListener();
        this.mapTypeController.applyToMap();
        this.permissionsHelper.onActivityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.mapView.unregisterLightListener();
        this.subscriptionHelper.disconnect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pending search requests are dropped once the screen is no longer visible; saved places
        // are reloaded on the next resume.
        this.suggestiveSearchBar.cancelPendingSearch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dialogs are dismissed on destroy so none outlive the activity.
        this.alarmNavigationHelper.dismissFully();
        this.permissionsHelper.dismissDialog();
    }

    private void saveAlarmAndFinish() {
        this.subscriptionHelper.runWhenConnected(new Runnable() {
            @Override
            public void run() {
                // saveAndUse reports success as a boolean. On false the activity stays open, and
                // the outcome is reported through AlarmSaveCallback.
                if (CreateAlarmActivity.this.alarmSaveController.saveAndUse(CreateAlarmActivity.this.alarmHolder, null)) {
                    CreateAlarmActivity.this.finish();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // The search bar gets the first chance to consume back, for example to close its
        // suggestions.
        if (this.suggestiveSearchBar.handleBack()) {
            return;
        }

        // On a later step, back moves one step down. For example, step three goes to two with the
        // bar still hidden, and step two goes to one, where the bar slides back in.
        if (this.quickCreateController.getCurrentStep() > 1) {
            final int previousStep =
                    this.quickCreateController.getCurrentStep() - 1;
            final QuickCreateAlarmStepsView.Step step =
                    QuickCreateAlarmStepsView.Step.fromStep(previousStep);
            showStepThen(previousStep,
                    new Runnable() {
                        @Override
                        public void run() {
                            CreateAlarmActivity.this.quickCreateController.show(
                                    new StepsController.StepsSnapshot(step,
                                            CreateAlarmActivity.this.alarmHolder),
                                    new UpdateMarkerTask());
                        }
                    });
        } else {
            // On step one, back asks before abandoning the draft instead of finishing directly.
            confirmCancelAlarm();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        this.permissionsHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The activator gets the first look at activity results; the superclass only sees those it
        // did not consume.
        if (this.alarmActivator.onActivityResult(requestCode, resultCode, data)) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lets the map type controller reach the map view through a getter, so it always gets the
     * current field value.
     */
    private class MapProvider extends MapTypeController.MapHost {

        @Override
        public MapAlarmMeView getMapView() {
            return CreateAlarmActivity.this.mapView;
        }
    }

    /**
     * Passed as the completion of StepsController.show so the camera refits once a step is
     * displayed.
     */
    private class UpdateMarkerTask extends OnceRunnable {

        @Override
        public void execute() {
            CreateAlarmActivity.this.updateMapMarker();
        }
    }

    private final class QuickCreateListener extends StepsController.StepsCallback {

        @Override
        protected void onPeekHeightChanged(int peekHeight) {
            // Padding can only be applied once the map exists; before that the change is skipped.
            if (CreateAlarmActivity.this.mapView.getMap() == null) {
                return;
            }

            LOG.logBlock("updating map padding as quick controller shows 1");
            // map padding: left, top, right, bottom
            CreateAlarmActivity.this.mapView.getMap().setPadding(
                    CreateAlarmActivity.this.sidePadding,
                    CreateAlarmActivity.this.searchBarAnimator.isHidden() ?
                            CreateAlarmActivity.this.topPadding :
                            CreateAlarmActivity.this.topPaddingWithSearchBar,
                    CreateAlarmActivity.this.sidePadding,
                    peekHeight - CreateAlarmActivity.this.controllerOffset);

            // Refits the camera inside the new padding so the radius circle stays clear of the
            // sheet.
            CreateAlarmActivity.this.updateMapMarker();
        }

        @Override
        public void onSlide(View view, float hiddenRatio) {
            if (CreateAlarmActivity.this.mapView.getMap() == null) {
                return;
            }

            LOG.logBlock("updating map padding as quick controller shows");
            // Bottom padding follows the sheet: layout height times hiddenRatio, minus
            // controllerOffset. For example, 600 px at ratio 0.5 with a 44 px offset gives 256; at
            // ratio 0 it gives -44. The cast below truncates any fraction.
            float bottomPadding =
                    CreateAlarmActivity.this.quickCreateController.getLayoutHeight()
                            * hiddenRatio - CreateAlarmActivity.this.controllerOffset;

            // Unlike onPeekHeightChanged, sliding updates only the padding and does not move the
            // camera.
            CreateAlarmActivity.this.mapView.getMap().setPadding(
                    CreateAlarmActivity.this.sidePadding,
                    CreateAlarmActivity.this.searchBarAnimator.isHidden() ?
                            CreateAlarmActivity.this.topPadding :
                            CreateAlarmActivity.this.topPaddingWithSearchBar,
                    CreateAlarmActivity.this.sidePadding,
                    (int) bottomPadding);
        }

        @Override
        public void onSave() {
            // Uses save, which returns an id, rather than saveAndUse; the activity finishes unless
            // the id equals NO_ALARM_ID.
            CreateAlarmActivity.this.subscriptionHelper.runWhenConnected(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (CreateAlarmActivity.this.alarmSaveController.save(CreateAlarmActivity.this.alarmHolder, null)
                                    != Alarm.AlarmBuilder.NO_ALARM_ID) {
                                CreateAlarmActivity.this.finish();
                            }
                        }
                    });
        }

        @Override
        public void onEdit() {
            // The built alarm is handed to the edit screen and this one finishes, so the draft
            // continues there.
            Navigator.openEditAlarmFromContext(CreateAlarmActivity.this, CreateAlarmActivity.this.alarmHolder.build());
            CreateAlarmActivity.this.finish();
        }

        @Override
        public void onLeft(int leftPage) {
            // From page one or lower, moving left means leaving the flow, so the cancel question
            // is shown; otherwise the previous step is shown.
            if (leftPage <= 1) {
                confirmCancelAlarm();
            } else {
                final int previous = leftPage - 1;
                CreateAlarmActivity.this.showStepThen(previous,
                        new Runnable() {
                            @Override
                            public void run() {
                                QuickCreateAlarmStepsView.Step previousStep =
                                        QuickCreateAlarmStepsView.Step.fromStep(previous);

                                CreateAlarmActivity.this.quickCreateController.show(
                                        new StepsController.StepsSnapshot(
                                                previousStep,
                                                CreateAlarmActivity.this.alarmHolder),
                                        new UpdateMarkerTask());
                            }
                        });
            }
        }

        @Override
        public void onRight(int rightPage) {
            // Page three or beyond saves and uses the alarm. On page one with no location yet, the
            // search field is focused instead of advancing. Otherwise the next step is shown; for
            // example, page two leads to step three.
            if (rightPage >= 3) {
                saveAlarmAndFinish();
            } else if (rightPage == 1 && (CreateAlarmActivity.this.alarmHolder.getLocationBuilder() == null
                    || CreateAlarmActivity.this.alarmHolder.getLocationBuilder().getCoordinate() == null)) {
                CreateAlarmActivity.this.suggestiveSearchBar.requestSearchFocus();

            } else {
                final int next = rightPage + 1;
                CreateAlarmActivity.this.showStepThen(next,
                        new Runnable() {
                            @Override
                            public void run() {
                                QuickCreateAlarmStepsView.Step nextStep =
                                        QuickCreateAlarmStepsView.Step.fromStep(next);

                                CreateAlarmActivity.this.quickCreateController.show(
                                        new StepsController.StepsSnapshot(
                                                nextStep,
                                                CreateAlarmActivity.this.alarmHolder),
                                        new UpdateMarkerTask());
                            }
                        });
            }
        }

        @Override
        public void onDistanceChanged(Distance distance) {
            // The new radius is stored in the draft, then the camera refits so the whole circle
            // stays in view.
            CreateAlarmActivity.this.alarmHolder.setRadius(distance);
            CreateAlarmActivity.this.updateMapMarker();
        }
    }

    private class LoadingCallback extends BillingHelper.BillingListener {

        @Override
        public void onReset() {
            // A billing reset shows the loading text through the error panel at INFO severity.
            CreateAlarmActivity.this.messagePanel.showError(
                    CreateAlarmActivity.this.getString(R.string.loading_text_with_dots),
                    MessageTypes.Severity.INFO);
        }
    }

    private class AlarmActivationListener implements AlarmActivator.ActivationListener {

        @Override
        public boolean hasTier(AlarmActivator.SubscriptionTier tier) {
            // Every tier gets the same answer: whether the billing service reports a subscription.
            return CreateAlarmActivity.this.subscriptionHelper.getBillingService().isSubscribed();
        }

        @Override
        public void onCorruptAlarms(Set<Alarm> alarms, Set<Alarm> corruptAlarms) {
            // The user sees a general error, and the unexpected state is logged as a throwable.
            CreateAlarmActivity.this.messagePanel.showError(
                    CreateAlarmActivity.this.getString(R.string.something_went_wrong_general),
                    MessageTypes.Severity.ERROR);

            LOG.logThrowable(new IllegalStateException("Why is the alarm corrupt already on create alarm activity?"));
        }


        @Override
        public void onSubscriptionRequired(AlarmActivator.SubscriptionTier projectedTier, Set<Alarm> alarmsRequiringSubscription, Set<Alarm> alarmsToSave) {
            // The user is shown that a subscription is needed, and the unexpected state is also
            // logged.
            CreateAlarmActivity.this.messagePanel.showError(
                    CreateAlarmActivity.this.getString(R.string.subscription_required_to_use_alarm),
                    MessageTypes.Severity.ERROR);

            LOG.logThrowable(new IllegalStateException("Why is the alarm require subscription here already?"));
        }

        @Override
        public void onPermissionsRequired(Set<RequiredPermission> permissions, Set<Alarm> alarmsRequiringPermissions) {
        }

        @Override
        public void onPremiumResult(boolean premium) {
            // Finishes whatever the premium flag says.
            CreateAlarmActivity.this.finish();
        }
    }

    private class AlarmSaveCallback implements AlarmSaveController.AlarmSaveListener {

        @Override
        public void onConflictsFound(Map<ValidationField, Collection<ValidationError>> errors) {
            // Only a general error is shown; the per-field errors in the map are not listed.
            CreateAlarmActivity.this.messagePanel.showError(
                    CreateAlarmActivity.this.getString(R.string.general_error),
                    MessageTypes.Severity.ERROR);
        }

        @Override
        public void onScheduleChanged() {
        }

        @Override
        public void onScheduleRemoved() {
        }

        @Override
        public void onAlarmSaved(Alarm newAlarm) {
            // This screen only creates alarms, so a saved-after-edit report is logged as
            // unexpected.
            LOG.logThrowable(new IllegalStateException("Trying to edit in create alarm?"));
        }

        @Override
        public boolean hasPermission() {
            // Permission to save here is the same as having a subscription, per the billing
            // service.
            return CreateAlarmActivity.this.subscriptionHelper.getBillingService().isSubscribed();
        }

        @Override
        public void onSetConflicts(Set<Object> objects) {
            // Shown as a warning; the conflicting objects themselves are not listed.
            CreateAlarmActivity.this.messagePanel.showError(
                    CreateAlarmActivity.this.getString(R.string.alarm_contains_premium_features),
                    MessageTypes.Severity.WARNING);
        }

        @Override
        public void onRequirementsNeeded(Set<RequiredPermission> permissionsNeeded,
                                         final Alarm.AlarmBuilder alarmBuilder,
                                         final AlarmSaveController.SaveMode saveMode) {
            // The user is told why the save stopped, then the missing permissions are requested.
            // The builder and mode given here are kept for the retry.
            CreateAlarmActivity.this.messagePanel.showError(
                    CreateAlarmActivity.this.getString(R.string.cannot_save_alarm_missing_critical_permissions),
                    MessageTypes.Severity.ERROR);

            // Replays the interrupted operation with the same builder and mode once the
            // permissions come through, again waiting for the billing connection.
            OnceRunnable runWhenPermissions = new OnceRunnable() {
                @Override
                public void execute() {
                    CreateAlarmActivity.this.subscriptionHelper.runWhenConnected(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Each mode finishes the activity only on success. SAVE checks
                                    // the returned id against NO_ALARM_ID, and EDIT also shows a
                                    // toast with the alarm title.
                                    switch (saveMode) {
                                        case SAVE_AND_USE:
                                            if (CreateAlarmActivity.this.alarmSaveController.saveAndUse(alarmBuilder, null)) {
                                                CreateAlarmActivity.this.finish();
                                            }
                                            break;
                                        case SAVE:
                                            if (CreateAlarmActivity.this.alarmSaveController.save(alarmBuilder, null)
                                                    != Alarm.AlarmBuilder.NO_ALARM_ID) {
                                                CreateAlarmActivity.this.finish();
                                            }
                                            break;
                                        case EDIT:
                                            if (CreateAlarmActivity.this.alarmSaveController.edit(alarmBuilder, null)) {
                                                Toast.makeText(CreateAlarmActivity.this.getBaseContext(),
                                                        CreateAlarmActivity.this.getString(R.string.alarm_variable_name_has_been_updated,
                                                                alarmBuilder.getTitle()),
                                                        Toast.LENGTH_SHORT).show();
                                                CreateAlarmActivity.this.finish();
                                            }
                                            break;
                                    }
                                }
                            });
                }
            };

            // The helper runs runWhenPermissions after the request succeeds.
            CreateAlarmActivity.this.permissionsHelper.requestPermissions(runWhenPermissions,
                    permissionsNeeded);
        }

        @Override
        public void onConflictMessage(String msg,
                                      final Alarm.AlarmBuilder alarmBuilder,
                                      final AlarmSaveController.SaveMode saveMode) {
            // Outside touches are ignored, so the user must pick a button. The first button
            // retries with REPLACE_EXISTING_SCHEDULE for SAVE or SAVE_AND_USE, and any other mode
            // is only logged. The second button just dismisses.
            CreateAlarmActivity.this.alarmNavigationHelper.show(new WarningDialog.WarningDialogBuilder()
                    .setDismissOnLeft(true)
                    .setDismissOnRight(true)
                    .setCanceledOnTouchOutside(false)
                    .setFirstButton(new DialogButton() {

                        @Override
                        public void onClick() {
                            if (AlarmSaveController.SaveMode.SAVE.equals(saveMode)) {
                                if (CreateAlarmActivity.this.alarmSaveController.save(alarmBuilder,
                                        AlarmSaveController.ConflictPolicy.REPLACE_EXISTING_SCHEDULE)
                                        != Alarm.AlarmBuilder.NO_ALARM_ID) {
                                    CreateAlarmActivity.this.finish();
                                }
                            } else if (AlarmSaveController.SaveMode.SAVE_AND_USE.equals(saveMode)) {
                                if (CreateAlarmActivity.this.alarmSaveController.saveAndUse(alarmBuilder,
                                        AlarmSaveController.ConflictPolicy.REPLACE_EXISTING_SCHEDULE)) {
                                    CreateAlarmActivity.this.finish();
                                }
                            } else {
                                LOG.logThrowable(new UnsupportedOperationException("Use case not supported:" + String.valueOf(saveMode)));
                            }
                        }

                        @Override
                        public String getLabel() {
                            return CreateAlarmActivity.this.getString(R.string.disable_conflicts);
                        }
                    })
                    .setSecondButton(
                            new DialogButton() {
                                @Override
                                public String getLabel() {
                                    return CreateAlarmActivity.this.getString(R.string.cancel_normal);
                                }

                                @Override
                                public void onClick() {

                                }
                            })
                    .build(R.drawable.warning_icon, msg));
        }

        @Override
        public void onError(Exception exception) {
            // Save errors are only logged; the user sees no message from this path.
            LOG.logThrowable(exception);
        }
    }

    private final class PermissionMessageCallback implements PermissionHelper.PermissionsCallback {

        @Override
        public void onRequired(
                Collection<RequiredPermission> permissionsNeeded) {
            // More than one permission is shown as a list of messages under a header. Exactly one
            // is shown as a single requirement message, and an empty collection shows nothing.
            if (permissionsNeeded.size() > 1) {
                List<String> messages = new ArrayList<>();
                for (RequiredPermission permission : permissionsNeeded) {
                    messages.add(CreateAlarmActivity.this.getString(permission.getMessageResId()));
                }

                CreateAlarmActivity.this.messagePanel.showPermissionError(
                        CreateAlarmActivity.this.getString(R.string.general_header_need_permissions),
                        messages,
                        MessageTypes.Severity.ERROR);

            } else if (permissionsNeeded.size() == 1) {
                CreateAlarmActivity.this.messagePanel.showRequirement(
                        permissionsNeeded.iterator().next().getMessageResId());
            }
        }
    }
}
