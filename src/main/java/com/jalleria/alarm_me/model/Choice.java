package com.jalleria.alarm_me.model;

/**
 * One entry of a picker's list, holding the value handed back when it is picked.
 */
public class Choice<T> {
    /**
     * The only state kept. The value is handed back exactly as given.
     */
    private final T value;

    /**
     * @param iconResId an icon for the entry; none of the pickers gives one, so it is not kept.
     */
    public Choice(T value, Integer iconResId) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
