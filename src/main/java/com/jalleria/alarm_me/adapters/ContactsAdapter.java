/*
 * Keeps two lists: the full contact list set by the caller, and the shown list, which is that full
 * list or one the caller passes in; both start empty. The picked flag lives in each ContactEntry.
 * Rows paint from the entries being shown, while the free limit and getSelectedContacts read the
 * full list. A filtered list should therefore hold the same entry objects as the full list, or
 * picks would not show on its rows. toggleSelection does not redraw, so the caller refreshes after
 * it returns true.
 */
package com.jalleria.alarm_me.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.model.ContactEntry;
import com.jalleria.alarm_me.model.SelectedContact;
import com.jalleria.alarm_me.model.dialog.DialogHost;
import com.jalleria.alarm_me.model.message.panel.MessageTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The phone contacts, all or a filtered part of them, each with a check box. Without a premium
 * subscription only one contact can be picked.
 */
public class ContactsAdapter extends BaseAdapter {

    /**
     * With a value of 1, a free user can hold one picked contact; toggleSelection refuses any new
     * pick once one is already selected.
     */
    private static final int FREE_CONTACTS = 1;

    private final Context context;
    private final boolean premium;
    private final DialogHost messageView;
    /**
     * Both start empty, so getCount and getSelectedContacts work before setContacts is called.
     */
    private List<ContactEntry> contacts = Collections.emptyList();
    private List<ContactEntry> displayed = Collections.emptyList();

    public ContactsAdapter(Context context, boolean premium, DialogHost messageView) {
        this.context = context;
        this.premium = premium;
        this.messageView = messageView;
    }

    /**
     * Does not change the shown rows; call showAllContacts or setDisplayedContacts afterwards to
     * display the new list.
     */
    public void setContacts(List<ContactEntry> contacts) {
        this.contacts = contacts;
    }

    public Iterable<ContactEntry> getAllContacts() {
        return contacts;
    }

    public void showAllContacts() {
        setDisplayedContacts(contacts);
    }

    /**
     * Positions passed to toggleSelection, getItem and getView index into this list, not into the
     * full one.
     */
    public void setDisplayedContacts(List<ContactEntry> displayed) {
        this.displayed = displayed;
        notifyDataSetChanged();
    }

    /**
     * @return false, with a message, when a free user tries to pick one contact too many; the row
     * then stays as it is
     */
    public boolean toggleSelection(int position) {
        final ContactEntry entry = displayed.get(position);
        // Only a new pick is limited, and unpicking is never refused. Example: a free user with
        // one contact picked taps another, size 1 >= 1, so the error shows and false comes back;
        // tapping the picked one again deselects it.
        if (!entry.isSelected() && !premium && getSelectedContacts().size() >= FREE_CONTACTS) {
            messageView.showError(context.getString(R.string.need_prem_user_for_variable_feature,
                    context.getString(R.string.more_than_one_contact)), MessageTypes.Severity.ERROR);
            return false;
        }
        entry.setSelected(!entry.isSelected());
        return true;
    }

    /**
     * Clears every contact, shown or hidden by a filter, and redraws the shown rows.
     */
    public void clearSelection() {
        for (ContactEntry entry : contacts) {
            entry.setSelected(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Scans the full list, so picks hidden by the current filter still count; a new list is built
     * on each call.
     */
    public List<SelectedContact> getSelectedContacts() {
        final List<SelectedContact> selected = new ArrayList<>();
        for (ContactEntry entry : contacts) {
            if (entry.isSelected()) {
                selected.add(entry);
            }
        }
        return selected;
    }

    @Override
    public int getCount() {
        return displayed.size();
    }

    @Override
    public ContactEntry getItem(int position) {
        return displayed.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever the shown list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still shows the previous contact, so every field below is set on each
        // call.
        final View row = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item_layout, parent, false);
        final ContactEntry entry = displayed.get(position);
        final TextView name = (TextView) row.findViewById(R.id.contactName);
        final TextView number = (TextView) row.findViewById(R.id.contactNumber);
        ((AppCompatCheckBox) row.findViewById(R.id.contactsCheckBox)).setChecked(entry.isSelected());
        name.setText(entry.getName());
        number.setText(entry.getNumber());
        // Name and number share one colour, taken from the same flag as the check box.
        final int color = ContextCompat.getColor(context, entry.isSelected() ? R.color.alarm_me_yellow : R.color.alarm_white);
        name.setTextColor(color);
        number.setTextColor(color);
        return row;
    }
}
