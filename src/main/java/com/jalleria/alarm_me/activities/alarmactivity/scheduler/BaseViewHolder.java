/*
 * Base for holders that find views inside one root ViewGroup and read strings and context from the
 * owning activity.
 */
package com.jalleria.alarm_me.activities.alarmactivity.scheduler;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class BaseViewHolder {
    private final ViewGroup root;
    private final Activity activity;

    protected BaseViewHolder(ViewGroup root, Activity activity) {
        this.root = root;
        this.activity = activity;
    }

    /**
     * The caller's target type is not checked, so a wrong type fails with ClassCastException at
     * the assignment.
     */
    protected final <T extends View> T findView(int id) {
        return root.findViewById(id);
    }

    /**
     * Returns the activity's base context rather than the activity itself.
     */
    protected final Context getContext() {
        return activity.getBaseContext();
    }

    protected final String getString(int id) {
        return activity.getString(id);
    }

    public Activity getActivity() {
        return activity;
    }
}
