/*
 * Backs a list of alarm rows by keeping its own list of AlarmItemViewModel items and handing each
 * one to an AlarmListItemView to draw. Every setter changes flags on those view models and then
 * calls notifyDataSetChanged, so the visible rows rebind from the updated models. A row's position
 * is used both as its item id and as the index for setItemChecked, while findItemById,
 * setSelectedIds and removeItemById match items on the alarm id from getModel().
 */
package com.jalleria.alarm_me.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalleria.alarm_me.model.custom_view.custom_normal_views.alarm_list.AlarmListItemView;
import com.jalleria.alarm_me.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class AlarmItemAdapter extends BaseAdapter {
    private static final Logger LOG = new Logger(AlarmItemAdapter.class);
    private final Context context;
    private final AlarmListItemView.AlarmItemListener listener;
    /**
     * Filled only by setItems, which clears this list and copies the given elements into it, so
     * the caller's list object is never kept.
     */
    private final List<AlarmListItemView.AlarmItemViewModel> items = new ArrayList<>();
    /**
     * Records only the last value passed to setAllSelected; toggling single rows through
     * setItemChecked does not update it.
     */
    private boolean allSelected;

    public AlarmItemAdapter(Context context, AlarmListItemView.AlarmItemListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getAlarmItem(position);
    }

    public AlarmListItemView.AlarmItemViewModel getAlarmItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a row's id changes when an earlier row is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already received the listener when it was created, so only new rows need
        // it; bind still runs on every call so a reused view shows the item now at this position.
        AlarmListItemView item = convertView == null ? new AlarmListItemView(context) : (AlarmListItemView) convertView;
        if (convertView == null) {
            item.setListener(listener);
        }
        item.bind(getAlarmItem(position));
        return item;
    }

    public void setItems(List<AlarmListItemView.AlarmItemViewModel> items) {
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    public boolean isAllSelected() {
        return allSelected;
    }

    public void setAllSelected(boolean allSelected) {
        this.allSelected = allSelected;
        for (AlarmListItemView.AlarmItemViewModel item : items) {
            item.withScheduled(allSelected);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the first item whose alarm id matches, or null if there is none.
     */
    public AlarmListItemView.AlarmItemViewModel findItemById(int id) {
        for (AlarmListItemView.AlarmItemViewModel item : items) {
            if (item.getModel().getAlarmId() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Hides the status on every row first, so a null or empty array leaves every row hidden; ids
     * not found in the list are ignored.
     */
    public void setSelectedIds(int[] ids) {
        for (AlarmListItemView.AlarmItemViewModel item : items) {
            item.withStatusShown(false);
        }

        if (ids != null) {
            for (int selectedId : ids) {
                for (AlarmListItemView.AlarmItemViewModel item : items) {
                    if (selectedId == item.getModel().getAlarmId()) {
                        item.withStatusShown(true);
                        // Stops at the first match, so if two items share an alarm id only the
                        // first shows its status.
                        break;
                    }
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * adapterId is a list position, not an alarm id, so it must be in the range 0 to getCount()-1.
     */
    public void setItemChecked(int adapterId, boolean checked) {
        getAlarmItem(adapterId).withScheduled(checked);
        notifyDataSetChanged();
    }

    public void removeItemById(int alarmId) {
        int index = -1;
        boolean found = false;
        for (AlarmListItemView.AlarmItemViewModel alarmItem : items) {
            // The index is increased before the check, so a match at the third item leaves index
            // at 2.
            index++;
            if (alarmItem.getModel().getAlarmId() == alarmId) {
                found = true;
                break;
            }
        }

        if (!found) {
            // When nothing matches, the problem is only logged and the list stays the same, with
            // no refresh.
            LOG.logThrowable(new IllegalStateException("Trying to delete a alarm list information that was not found in list"));
        } else {
            items.remove(index);
            notifyDataSetChanged();
        }
    }
}
