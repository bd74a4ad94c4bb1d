package com.jalleria.alarm_me.adapters;

import android.content.Context;

import com.jalleria.alarm_me.model.Choice;

import java.util.ArrayList;

/**
 * Map style choices, each already holding its display name.
 */
public class MapTypeAdapter extends ChoiceAdapter<String> {

    public MapTypeAdapter(Context context, ArrayList<Choice<String>> choices) {
        super(context, choices);
    }

    @Override
    public String getLabel(String displayName) {
        return displayName;
    }
}
