/*
 * Holds one icon and one line of text, set from code through setIcon and setText or from XML
 * through the FancyDescriptionView styleable array, which applyAttributes reads.
 */
package com.jalleria.alarm_me.model.custom_view.custom_normal_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.jalleria.alarm_me.AppStyleables;
import com.jalleria.alarm_me.R;

/**
 * View containing an image on the left and some descriptive text on the right
 */
public final class FancyDescriptionView extends BaseCustomView {

    private AppCompatImageView iconView;
    private TextView textView;

    public FancyDescriptionView(final Context context) {
        super(context);
    }

    public FancyDescriptionView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public FancyDescriptionView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void inflateLayout(final LayoutInflater inflater) {
        inflater.inflate(R.layout.fancy_description_view, this);
        iconView = (AppCompatImageView) findViewById(R.id.icon);
        textView = (TextView) findViewById(R.id.text);
    }

    /**
     * Takes a drawable resource id and replaces any icon set from XML.
     */
    public void setIcon(final int imageResourceId) {
        iconView.setImageResource(imageResourceId);
    }

    public void setText(final String text) {
        textView.setText(text);
    }

    @Override
    protected int[] getStyleableAttribute() {
        return AppStyleables.ViewStyleables.FancyDescriptionView;
    }

    @Override
    protected void applyAttributes(final TypedArray a) {
        // Index 0 of the styleable array is the icon; without it, a default marker drawable is
        // used.
        final int iconResourceId = a.getResourceId(0, R.drawable.market_with_radius_icon_white);
        iconView.setImageResource(iconResourceId);

        // String.valueOf turns a missing text attribute, which getText returns as null, into the
        // string "null". Both that and an empty value fall back to the placeholder text.
        String text = String.valueOf(a.getText(1));
        if (text.isEmpty() || text.equals("null")) {
            text = "Some text";
        }
        textView.setText(text);
    }
}
