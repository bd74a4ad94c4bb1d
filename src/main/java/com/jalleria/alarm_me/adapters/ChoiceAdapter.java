package com.jalleria.alarm_me.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalleria.alarm_me.model.Choice;

import java.util.List;

/**
 * One text row per choice, labelled by the subclass.
 */
public abstract class ChoiceAdapter<T> extends ArrayAdapter<Choice<T>> {

    public ChoiceAdapter(Context context, List<Choice<T>> choices) {
        // The root of simple_list_item_1 is a TextView, which the cast in getView relies on.
        super(context, android.R.layout.simple_list_item_1, choices);
    }

    public abstract String getLabel(T value);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated with the list's context, so the row takes the theme of the panel it sits in.
        final TextView row = (TextView) (convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false));
        // A recycled row keeps its view, and only its text is reset for the new position.
        row.setText(getLabel(getItem(position).getValue()));
        return row;
    }
}
