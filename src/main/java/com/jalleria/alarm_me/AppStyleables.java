package com.jalleria.alarm_me;

/**
 * The attribute arrays the custom views read their XML attributes with (declared in attrs.xml).
 */
public final class AppStyleables {

    /**
     * Each field points at the same array as its R.styleable entry, not a copy, so the R.styleable
     * index constants still index into it.
     */
    public static final class ViewStyleables {
        public static final int[] DistanceChooserWithButtonView = R.styleable.DistanceChooserWithButtonView;
        public static final int[] FancyDescriptionView = R.styleable.FancyDescriptionView;
        public static final int[] PageHeaderView = R.styleable.PageHeaderView;
        public static final int[] MapAlarmMeView = R.styleable.MapAlarmMeView;
        public static final int[] SuggestiveSearchBarView = R.styleable.SuggestiveSearchBarView;
    }
}
