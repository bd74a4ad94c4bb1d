/*
 * Builds a row of toggle buttons for choosing how an alarm alerts, and keeps a music chooser and
 * an error view in step with that selection. The ListSource passed in decides which buttons exist
 * and which chooser mode is used. Each button change goes through a listener that may uncheck a
 * conflicting button; updateSelection then pushes the checked types to the chooser and re-runs
 * validation. getState and restoreState move the selection and ringtone through PanelState. The
 * host must forward pause, resume, permission and activity results so the chooser receives them.
 */
package com.jalleria.alarm_me.activities.alarmactivity.musicselection;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.ringtone.RingtoneIntents;
import com.jalleria.alarm_me.activities.alarmactivity.scheduler.ActivationListener;
import com.jalleria.alarm_me.activities.alarmactivity.scheduler.BaseViewHolder;
import com.jalleria.alarm_me.model.alarm.AlertType;
import com.jalleria.alarm_me.model.alarm_settings.AlarmRingtone;
import com.jalleria.alarm_me.model.dialog.DialogHost;
import com.jalleria.alarm_me.model.message.panel.MessageTypes;
import com.jalleria.alarm_me.util.Logger;
import com.jalleria.alarm_me.permission.FieldErrorDisplay;
import com.jalleria.alarm_me.validation.ValidationError;
import com.jalleria.alarm_me.validation.ValidationField;
import com.jalleria.alarm_me.validation.AlarmValidator.NotificationSettingsValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicSelectionPanel extends BaseViewHolder {

    private static final Logger log = new Logger(MusicSelectionPanel.class);

    public static class PanelStateBuilder {
        private AlarmRingtone alarmRingtone;
        private final List<AlertType> selected = new ArrayList<AlertType>();

        public PanelStateBuilder() {
        }

        /**
         * Copies the given list into the builder's own list; null leaves the selection empty.
         */
        public PanelStateBuilder setSelected(List<AlertType> selected) {
            this.selected.clear();
            if ( selected != null )
                this.selected.addAll( selected );
            return this;
        }

        public PanelStateBuilder setRingtone(AlarmRingtone alarmRingtone) {
            this.alarmRingtone = alarmRingtone;
            return this;
        }

        public PanelState build() {
            return new PanelState(selected, alarmRingtone);
        }
    }

    public static class PanelState {
        private final List<AlertType> selected;
        private final AlarmRingtone alarmRingtone;

        private PanelState(List<AlertType> selected, AlarmRingtone alarmRingtone) {
            this.selected = selected;
            this.alarmRingtone = alarmRingtone;
        }

        public List<AlertType> getSelected() {
            return selected;
        }

        public AlarmRingtone getRingtone() {
            return alarmRingtone;
        }
    }

    /**
     * Keyed by alert type. Types lacking either icon get no entry, so lookups can return null.
     */
    private HashMap<AlertType, SelectorButton> buttons = new HashMap<AlertType, SelectorButton>();
    /**
     * Checked once at construction. When it is false, every attempt to select speaker or headphone
     * is undone and an error is shown.
     */
    private final boolean musicSupported;
    private final NotificationSettingsValidator validator = new NotificationSettingsValidator();

    private final View errorMessageView;
    private DialogHost dialogHost;
    private MusicChooserConfig musicChooser;
    private final ListSource listType;

    /**
     * Each constant lists the alert types that get a button, in the order the buttons are created.
     */
    public enum ListSource {
        SCHEDULED_LIST_SELECTION(
                new ArrayList<AlertType>()
                {{
                    add(AlertType.VIBRATE);
                    add(AlertType.SPEAKER);
                }}
        ),
        //REMEMBER: When adding new alert types, need to add to the list here!
        ALARM_LIST_SELECTION(
                new ArrayList<AlertType>()
                {{
                    add(AlertType.VIBRATE);
                    add(AlertType.HEADPHONE);
                    add(AlertType.SPEAKER);
                }}
        );

        private final List<AlertType> types;
        ListSource(List<AlertType> source) {
            this.types = source;
        }

        private List<AlertType> getTypes() {
            return types;
        }
    }

    public MusicSelectionPanel(ViewGroup rootView, MusicSelectionPanel.ListSource listType,
                               final DialogHost dialogHost, Activity activity)
    {
        super(rootView, activity);
        this.listType = listType;
        this.dialogHost = dialogHost;
        // The buttons are added into this grid.
        ViewGroup buttonGrid = (ViewGroup) findView(R.id.innerNotificationSelectionPanel);

        errorMessageView = findView(R.id.errorMessageNotification);

        musicSupported = RingtoneIntents.isRingtonePickerAvailable(getContext().getPackageManager());

        //Create selection buttons
        AlertType lastType = null;
        // The loop also remembers the final type so its button can drop the right margin.
        for (AlertType type : listType.getTypes()) {
            lastType = type;
            addButton(buttonGrid, type );
        }

        // The last type in the list gets no right margin; others get 20. If that type had no
        // icons, no button exists and this throws a NullPointerException.
        buttons.get(lastType).setRightMargin( 0 );

        MusicChooserConfig.ChooserMode selectionMode;
        // Every current ListSource constant maps to a chooser mode; the default branch only guards
        // against constants added later.
        switch (listType) {
            case ALARM_LIST_SELECTION:
                selectionMode = MusicChooserConfig.ChooserMode.MAIN_ALARM;
                break;
            case SCHEDULED_LIST_SELECTION:
                selectionMode = MusicChooserConfig.ChooserMode.SCHEDULED_ALARM;
                break;
            default:
                throw new IllegalStateException("Do not know how to handle: " + listType);
        }

        musicChooser = new MusicChooserConfig.MusicChooserConfigBuilder().
                setAnchor(findView(R.id.musicChooser)).build(getActivity(), dialogHost, selectionMode);

        // Speaker and headphone exclude each other. For example, with headphone checked, checking
        // speaker makes the selection {SPEAKER, HEADPHONE}, so headphone is unchecked before the
        // chooser is updated. Unchecking speaker just updates the selection.
        setListener( AlertType.SPEAKER, new ActivationListener() {
            @Override
            public void onActivationChanged(boolean isActive) {
                if ( !isMusicSupported() ) {
                    showNoMusicError();
                    setSelected(AlertType.SPEAKER, false);
                    return;
                }
                if ( isActive ) {
                    List<AlertType> selected = getSelectedTypes();
                    if ( selected.size() >= 2 && selected.contains(AlertType.HEADPHONE) )
                        setSelected( AlertType.HEADPHONE, false );
                }
                updateSelection();
            }
        });

        setListener(AlertType.VIBRATE, new ActivationListener() {
            @Override
            public void onActivationChanged(boolean isActive) {
                updateSelection();
            }
        });

        // The headphone listener is set only for the main alarm list; the scheduled list has no
        // headphone button, and setListener would log an error for it.
        if (ListSource.ALARM_LIST_SELECTION.equals(listType)) {
            setListener( AlertType.HEADPHONE, new ActivationListener()
            {
                @Override
                public void onActivationChanged(boolean isActive) {
                    if ( !isMusicSupported() ) {
                        showNoMusicError();
                        setSelected(AlertType.HEADPHONE, false);
                        return;
                    }

                    if ( isActive ) {
                        List<AlertType> selected = getSelectedTypes();
                        if ( selected.size() >= 2 && selected.contains(AlertType.SPEAKER) )
                            setSelected( AlertType.SPEAKER, false );
                    }
                    updateSelection();
                }
            });
        }
    }

    /**
     * The order follows HashMap iteration, not the on-screen button order.
     */
    private List<AlertType> getSelectedTypes() {
        List<AlertType> selected = new ArrayList<AlertType>();
        for (Map.Entry<AlertType, SelectorButton> entry : buttons.entrySet()) {
            if ( entry.getValue().isChecked() )
                selected.add(entry.getKey());
        }
        return selected;
    }

    /**
     * A type without both icons is skipped silently; setListener logs and setSelected ignores the
     * missing button later.
     */
    private void addButton(ViewGroup buttonGrid, AlertType type) {
        if (type.getLightIcon() == null || type.getDarkIcon() == null) {
            return;
        }

        SelectorButton button = new SelectorButton(buttonGrid,
                type.getLightIcon(),
                type.getDarkIcon()).setRightMargin(20);
        buttons.put( type, button );
    }

    private boolean isMusicSupported() {
        return this.musicSupported;
    }

    /**
     * The chooser is updated before validation, so errors reflect the same selection the chooser
     * received.
     */
    private void updateSelection() {
        musicChooser.updateMediaConfig(getSelectedTypes());
        refreshErrors();
    }

    private void showNoMusicError() {
        dialogHost.showError(getString(R.string.doesnot_support_music_chooser),
                MessageTypes.Severity.ERROR, 4);
    }

    /**
     * Logs and does nothing when the type has no button.
     */
    private void setListener(AlertType type, ActivationListener listener) {
        SelectorButton button = buttons.get(type);
        if ( button == null ) {
            log.logThrowable(new IllegalStateException("Got a null selector button! when trying to set listner"));
            return;
        }

        button.setChangeListener( listener );
    }

    /**
     * Unchecks every button first, so only the types in the state end up checked; types without a
     * button are skipped. The chooser still receives the full saved list and ringtone.
     */
    public void restoreState(PanelState stateSelection) {
        for (Map.Entry<AlertType, SelectorButton> entry : buttons.entrySet()) {
            entry.getValue().setChecked( false );
        }

        for (AlertType type : stateSelection.getSelected()) {
            SelectorButton button = buttons.get(type);
            if ( button == null ) continue;

            button.setChecked( true );
        }

        musicChooser.onMediaUpdated(stateSelection.getRingtone(), stateSelection.getSelected() );
    }

    private void setSelected(AlertType type, boolean isSelected) {
        SelectorButton button = buttons.get(type);
        if ( button == null ) {
            return;
        }

        buttons.get(type).setChecked(isSelected);
    }

    /**
     * Validates the currently checked types and shows the error view only if the result is
     * invalid.
     */
    public void refreshErrors() {
        showErrors( validator.validate( getSelectedTypes()) );
    }

    public void showErrors(Collection<ValidationError> errors) {
        FieldErrorDisplay.setVisibleIfInvalid( errorMessageView, errors );
    }

    public void pause() {
        musicChooser.onPause();
    }

    public void resume() {
        musicChooser.onResume();
    }

    public PanelState getState() {
        // The ringtone is built fresh from the chooser's media holder on each call, and the
        // selection is re-read from the buttons.
        return new PanelStateBuilder().setSelected( getSelectedTypes() ).setRingtone( musicChooser.getMediaHolder().build() ).build();
    }

    public void showMediaErrors(Map<ValidationField, Collection<ValidationError>> errors) {
        // Routes errors to the chooser method that matches this panel's list source.
        switch (listType) {
            case ALARM_LIST_SELECTION:
                musicChooser.showMainAlarmErrors(errors);
                break;
            case SCHEDULED_LIST_SELECTION:
                musicChooser.showScheduledAlarmErrors(errors);
                break;
        }
    }

    /**
     * Passes through the chooser's boolean for the permission result unchanged.
     */
    public boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        return musicChooser.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Passes through the chooser's boolean for the activity result unchanged.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return musicChooser.onActivityResult(requestCode, resultCode, data);
    }
}
