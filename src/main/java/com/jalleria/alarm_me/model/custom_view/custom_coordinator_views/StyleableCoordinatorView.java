package com.jalleria.alarm_me.model.custom_view.custom_coordinator_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;

/**
 * Base for coordinator layouts that inflate their own children and optionally read custom
 * attributes. Every constructor funnels into the three-argument one, so inflation and styling
 * happen once per instance.
 */
abstract class StyleableCoordinatorView extends CoordinatorLayout {

    public StyleableCoordinatorView(final Context context) {
        this(context, null);
    }

    public StyleableCoordinatorView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StyleableCoordinatorView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Inflation runs inside the superclass constructor chain, before subclass field
        // initializers run, so subclasses must not rely on their own initialized fields inside
        // inflateLayout.
        inflateLayout((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        // Styling is skipped both for programmatic construction (no attrs) and for subclasses that
        // return no styleable array.
        if (attrs != null && getStyleableAttribute() != null) {
            final TypedArray array = context.getTheme().obtainStyledAttributes(attrs, getStyleableAttribute(), 0, 0);
            try {
                applyAttributes(array);
            } finally {
                // Recycled in finally so the typed array is returned even if applyAttributes
                // throws.
                array.recycle();
            }
        }
    }

    /**
     * This method be called upon construction and should
     * be used by extending classes to initialize their
     * layout elements
     * <p>
     *
     * @param inflater the layout inflater
     */
    protected abstract void inflateLayout(LayoutInflater inflater);

    /**
     * This must be overridden by extending classes that
     * are styleable. If this returns null, then styling
     * will not be attempted. This should return the array
     * declaration found in AppStyleables.ViewStyleables
     * <p>
     *
     * @return the styleable array or null if no styling needed
     */
    protected int[] getStyleableAttribute() {
        return null;
    }

    /**
     * This will be called where there is a custom styleable
     * attribute and after successful obtainment of the Typed
     * array from styleable
     * <p>
     *
     * @param a the obtained styleable array
     */
    @SuppressWarnings("UnusedParameters")
    protected void applyAttributes(TypedArray a) { /* nothing for default */ }
}
