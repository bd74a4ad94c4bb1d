/*
 * Provides a LinearLayout base that inflates a subclass's layout into itself and then, if XML
 * attributes and a styleable array both exist, passes the resolved TypedArray to the subclass.
 */
package com.jalleria.alarm_me.model.custom_view.custom_normal_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public abstract class BaseCustomView extends LinearLayout {
    public BaseCustomView(Context context) {
        this(context, null);
    }

    public BaseCustomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Called from inside the superclass constructor, before subclass field initializers run,
        // so a subclass field given an initializer would be overwritten after this call assigns
        // it.
        inflateLayout(inflater);
        if (attrs != null && getStyleableAttribute() != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                    attrs, getStyleableAttribute(), 0, 0);
            try {
                applyAttributes(typedArray);
            } finally {
                // Recycled even if applyAttributes throws, so subclasses must not keep the array.
                typedArray.recycle();
            }
        }

    }

    protected abstract void inflateLayout(LayoutInflater inflater);

    protected int[] getStyleableAttribute() {
        return null;
    }

    protected void applyAttributes(TypedArray typedArray) {
    }
}
