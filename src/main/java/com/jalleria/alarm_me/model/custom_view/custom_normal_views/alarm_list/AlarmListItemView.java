/*
 * Renders one alarm row: title, location, alert-type indicators, schedule icon, status and warning
 * markers, an optional check box and an optional delete button. bind copies an AlarmItemViewModel
 * into the views and records it in the view's ItemClickHandler, so later clicks act on whichever
 * item was bound last. Edit and delete taps go to the AlarmItemListener, while a tap on the info
 * panel hides the delete button and clears the bound item's scheduled flag.
 */
package com.jalleria.alarm_me.model.custom_view.custom_normal_views.alarm_list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings;
import com.jalleria.alarm_me.model.alarm.Alarm;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.BaseCustomView;
import com.jalleria.alarm_me.model.custom_view.custom_normal_views.NotificationSelectionView;

public class AlarmListItemView extends BaseCustomView {

    private TextView nameText;
    private TextView locationText;
    private NotificationSelectionView notificationView;
    private View warningIcon;
    private ImageView scheduledIcon;
    private View deleteButton;
    private View editArrow;
    private View infoPanel;
    private CheckBox checkBox;
    private TextView statusText;
    private AlarmItemListener listener;
    private ItemClickHandler clickHandler;

    /**
     * Only the Context constructor exists, so the base receives null attributes and never calls
     * applyAttributes.
     */
    public AlarmListItemView(Context context) {
        super(context);
    }


    @Override
    protected void inflateLayout(LayoutInflater inflater) {
        inflater.inflate(R.layout.alarm_list_item_v2, this);
        nameText = (TextView) findViewById(R.id.alarmName);
        locationText = (TextView) findViewById(R.id.locationName);
        notificationView = (NotificationSelectionView) findViewById(R.id.notificationSelectionView);
        warningIcon = findViewById(R.id.warningIcon);
        scheduledIcon = (ImageView) findViewById(R.id.scheduledIcon);

        editArrow = findViewById(R.id.editArrow);
        infoPanel = findViewById(R.id.alarmInfoPanel);
        deleteButton = findViewById(R.id.delete);
        // Delete starts hidden until bind or setDeleteEnabled turns it on.
        deleteButton.setVisibility(GONE);
        checkBox = (CheckBox) findViewById(R.id.checkBox);
        // The check box is display-only: it cannot be toggled by touch or take focus, and its
        // state comes only from bind.
        checkBox.setClickable(false);
        checkBox.setVisibility(GONE);
        checkBox.setChecked(false);
        checkBox.setFocusable(false);
        statusText = (TextView) findViewById(R.id.alarmStatusIndicator);

        clickHandler = new ItemClickHandler();
        editArrow.setOnClickListener(clickHandler);
        deleteButton.setOnClickListener(clickHandler);
        infoPanel.setOnClickListener(clickHandler);
    }

    public void setArrowVisibility(boolean visible) {
        editArrow.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void bind(AlarmItemViewModel item) {
        nameText.setText(item.model.getTitle());
        // getLocation must be non-null or this throws; its toString is shown in the location field.
        locationText.setText(item.model.getLocation().toString());
        notificationView.updateIndicators(item.model.getAlertTypes(), false);
        updateScheduledIcon(item.model.getSchedule());
        statusText.setVisibility(item.statusShown ? View.VISIBLE : View.GONE);
        warningIcon.setVisibility(item.warningShown ? View.VISIBLE : View.GONE);
        // A null checkState hides the box and unchecks it, so a reused row does not keep the
        // previous alarm's tick.
        if (item.checkState != null) {
            checkBox.setVisibility(VISIBLE);
            checkBox.setChecked(item.checkState.checked);
        } else {
            checkBox.setVisibility(GONE);
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(false);
        }
        // The scheduled flag, not the schedule settings, decides whether delete shows and whether
        // the info panel takes clicks.
        setDeleteEnabled(item.scheduled);
        // Edit and delete clicks read this item's model, so bind must run before the row is
        // clicked.
        clickHandler.item = item;
    }

    public boolean isStatusShown() {
        return statusText.getVisibility() == View.VISIBLE;
    }

    /**
     * The info panel is clickable only while delete is shown, so the panel tap that hides delete
     * cannot fire again until delete is re-enabled.
     */
    public void setDeleteEnabled(boolean enabled) {
        if (enabled) {
            infoPanel.setClickable(true);
            deleteButton.setVisibility(VISIBLE);
        } else {
            infoPanel.setClickable(false);
            deleteButton.setVisibility(GONE);
        }
    }

    private void updateScheduledIcon(AlarmSettings repeat) {
        // A null or disabled schedule gets the light icon at half opacity; an enabled one gets the
        // dark icon fully opaque.
        if (repeat != null && repeat.isEnabled()) {
            scheduledIcon.setImageResource(R.drawable.ic_noun_schedule_dark);
            scheduledIcon.setAlpha(1f);
        } else {
            scheduledIcon.setImageResource(R.drawable.ic_noun_schedule_lite);
            scheduledIcon.setAlpha(0.5f);
        }
    }

    public void setListener(AlarmItemListener listener) {
        this.listener = listener;
    }

    public interface AlarmItemListener {
        public void onEdit(Alarm alarm);

        public void onDelete(Alarm alarm);
    }

    /**
     * Row data built by chaining the with methods, each of which mutates this instance and returns
     * it, for example new AlarmItemViewModel(alarm).withScheduled(true).withStatusShown(false).
     */
    public static class AlarmItemViewModel {
        private final Alarm model;
        private boolean statusShown;
        private boolean warningShown;
        private boolean scheduled;
        private CheckState checkState;

        public AlarmItemViewModel withCheckState(CheckState checkState) {
            this.checkState = checkState;
            return this;
        }

        public CheckState getCheckState() {
            return checkState;
        }

        public AlarmItemViewModel(Alarm model) {
            this.model = model;
        }

        public AlarmItemViewModel withStatusShown(boolean statusShown) {
            this.statusShown = statusShown;
            return this;
        }

        public AlarmItemViewModel withWarningShown(boolean warningShown) {
            this.warningShown = warningShown;
            return this;
        }

        public AlarmItemViewModel withScheduled(boolean scheduled) {
            this.scheduled = scheduled;
            return this;
        }

        public boolean isChecked() {
            // A missing CheckState counts as unchecked.
            return checkState != null ? checkState.checked : false;
        }

        public boolean isStatusShown() {
            return statusShown;
        }

        public Alarm getModel() {
            return model;
        }
    }

    public static class CheckState {
        private boolean checked;

        public CheckState withChecked(boolean checked) {
            this.checked = checked;
            return this;
        }
    }

    private final class ItemClickHandler implements View.OnClickListener {

        private AlarmItemViewModel item;

        @Override
        public void onClick(View view) {
            // With no listener set, every click is ignored, including the info-panel tap that
            // would hide delete.
            if (listener == null) {
                return;
            }
            switch (view.getId()) {
                case R.id.editArrow:
                    listener.onEdit(item.model);
                    break;
                case R.id.delete:
                    listener.onDelete(item.model);
                    break;
                case R.id.alarmInfoPanel:
                    setDeleteEnabled(false);
                    // Clearing scheduled on the bound item means a later bind of the same item
                    // keeps delete hidden.
                    item.withScheduled(false);
                    break;
                default:
                    // do nothing
            }
        }
    }
}
