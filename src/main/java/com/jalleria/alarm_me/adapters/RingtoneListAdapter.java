/*
 * Shows a list of built-in ringtones in which a selected row gets a highlight colour and, if it is
 * playing, a progress indicator. The same list object is passed to ArrayAdapter and kept in items,
 * so getItem and the loops here work on the same RingtoneItem objects. playItem and selectRingtone
 * clear every selected flag before marking one item, and then refresh the list.
 * getSelectedRingtone reads the selection back from those flags.
 */
package com.jalleria.alarm_me.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.dialog2.RingtoneChooserDialog.BuiltInRingtone;
import com.jalleria.alarm_me.util.Logger;

import java.util.List;

/**
 * A list adapter for the BuiltInRingtone items.
 */
public class RingtoneListAdapter extends ArrayAdapter<RingtoneListAdapter.RingtoneItem> {

    private static final Logger LOG = new Logger(RingtoneListAdapter.class);
    /**
     * This is the same list reference given to the superclass, so items.indexOf positions match
     * the positions used by getItem.
     */
    private List<RingtoneItem> items;
    /**
     * Only holds the holder of the row bound most recently; it is reassigned from the view's tag
     * on every getView call.
     */
    private ViewHolder viewHolder;

    public RingtoneListAdapter(Context context, List<RingtoneItem> objects) {
        super(context, R.layout.ringtone_list_item, objects);
        this.items = objects;
    }

    @Override
    public View getView(int position, View convertedView, ViewGroup parent) {

        if (convertedView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater vi = LayoutInflater.from(getContext());
            convertedView = vi.inflate(R.layout.ringtone_list_item, null);

            viewHolder.title = (TextView) convertedView.findViewById(R.id.ringtoneTitle);
            viewHolder.indicator = (ProgressBar) convertedView.findViewById(R.id.playingIndicator);
            viewHolder.background = (LinearLayout) convertedView.findViewById(R.id.backgroundLayout);

            convertedView.setTag(viewHolder);
        }

        // Reads the holder back from the tag both for new rows and for recycled convertView rows.
        viewHolder = (ViewHolder) convertedView.getTag();
        RingtoneItem item = getItem(position);
        if (item.selected) {
            viewHolder.indicator.setVisibility(item.playing ? View.VISIBLE : View.GONE);
            viewHolder.background.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.selected_item));
        } else {
            viewHolder.indicator.setVisibility(View.GONE);
            viewHolder.background.setBackground(null);
        }
        viewHolder.title.setText(item.getRingtone().getDisplayName(getContext()));

        return convertedView;
    }

    /**
     * clearStates resets only the selected flags and leaves playing alone; the old playing flags
     * stay harmless because getView shows the indicator only on selected rows. Passing false
     * highlights the row without the indicator.
     */
    public void playItem(int position, boolean play) {
        clearStates();
        RingtoneItem item = getItem(position);
        item.setSelected(true);
        item.setPlaying(play);
        notifyDataSetChanged();
    }

    public void selectRingtone(BuiltInRingtone selectedRingtone) {
        for (RingtoneItem item : items) {
            // Matches the ringtone by reference; indexOf then returns the matching row's position
            // for playItem.
            if (item.getRingtone() == selectedRingtone) {
                playItem(items.indexOf(item), false);
                return;
            }
        }

        // If no row holds the ringtone, the problem is only logged and the current selection is
        // kept.
        LOG.logThrowable(new IllegalStateException("Do not know how to handle selected item: " + selectedRingtone.name()));
    }

    private void clearStates() {
        for (RingtoneItem item : items) {
            item.setSelected(false);
        }
    }

    public void clearSelection() {
        clearStates();
        notifyDataSetChanged();
    }

    /**
     * Returns the ringtone of the first selected item, or null when none is selected.
     */
    public BuiltInRingtone getSelectedRingtone() {
        for (RingtoneItem item : items) {
            if (item.selected) {
                return item.getRingtone();
            }
        }
        return null;
    }

    private class ViewHolder {
        TextView title;
        ProgressBar indicator;
        LinearLayout background;
    }

    /**
     * selected and playing have package access, so getView and getSelectedRingtone read them
     * directly.
     */
    public static class RingtoneItem {
        boolean selected = false;
        boolean playing = false;
        final BuiltInRingtone ringtone;

        public RingtoneItem(BuiltInRingtone ringtone) {
            this.ringtone = ringtone;
        }

        public RingtoneItem setSelected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public BuiltInRingtone getRingtone() {
            return ringtone;
        }

        public void setPlaying(boolean playing) {
            this.playing = playing;
        }
    }
}
