package com.jalleria.alarm_me.activities.alarmactivity.section;

import android.content.Context;
import android.view.ViewGroup;

/**
 * A section of a screen, held by its root view; T is the value the section edits.
 */
public abstract class SectionHolder<T> {
    private final ViewGroup viewGroup;

    protected SectionHolder(ViewGroup viewGroup) {
        this.viewGroup = viewGroup;
    }

    protected ViewGroup getViewGroup() {
        return viewGroup;
    }

    /**
     * The context is taken from the root view, so it is the context that view was created with,
     * theme included.
     */
    protected Context getContext() {
        return viewGroup.getContext();
    }
}
