/*
 * Creates one RadioTextOption per RepeatType in the container, labelled with the type's text, and
 * keeps them in a map by type. selectType makes the choice one-of-many by setting every option
 * explicitly, and getSelectedType reads the choice back from the options' flags.
 */
package com.jalleria.alarm_me.activities.alarmactivity.scheduler;

import android.view.View;
import android.view.ViewGroup;

import com.jalleria.alarm_me.activities.alarmactivity.helpers.data.AlarmSettings;

import java.util.HashMap;
import java.util.Map;

class ScheduleTypeChooser {
    private final HashMap<AlarmSettings.RepeatType, RadioTextOption> typeViews = new HashMap<>();
    private final View container;

    ScheduleTypeChooser(ViewGroup container) {
        AlarmSettings.RepeatType last = null;
        this.container = container;
        // Options are added to the container in enum order, each with a 20 dp right margin.
        // Afterwards the last constant's option is set to 0, so no gap follows the final option.
        for (AlarmSettings.RepeatType cType : AlarmSettings.RepeatType.values()) {
            last = cType;
            typeViews.put(
                    cType,
                    new RadioTextOption(
                            container,
                            cType.getText(this.container.getContext())
                    ).setRightMargin(20)
            );
        }
        if (last != null) {
            RadioTextOption lastView = typeViews.get(last);
            if (lastView != null) {
                lastView.setRightMargin(0);
            }
        }
    }

    /**
     * HashMap order is not defined, so if more than one option were selected, the type returned is
     * not fixed. Returns null when none is selected.
     */
    AlarmSettings.RepeatType getSelectedType() {
        for (Map.Entry<AlarmSettings.RepeatType, RadioTextOption> e : typeViews.entrySet()) {
            if (e.getValue().isSelected()) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Every option is set, either on or off. A null type matches no key because equals(null) is
     * false, so all options end up deselected.
     */
    void selectType(AlarmSettings.RepeatType type) {
        for (Map.Entry<AlarmSettings.RepeatType, RadioTextOption> e : typeViews.entrySet()) {
            if (e.getKey().equals(type)) {
                e.getValue().setSelected(true);
                continue;
            }
            e.getValue().setSelected(false);
        }
    }

    /**
     * A type with no option in the map is ignored.
     */
    void setTypeListener(AlarmSettings.RepeatType type, ActivationListener activationListener) {
        RadioTextOption tView = this.typeViews.get(type);
        if (tView != null) {
            tView.setListener(activationListener);
        }
    }
}
