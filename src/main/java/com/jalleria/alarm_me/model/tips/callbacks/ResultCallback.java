/*
 * Single-method callback that hands a computed result of type T back to its caller.
 */
package com.jalleria.alarm_me.model.tips.callbacks;

public interface ResultCallback<T> {
    //pass result
    void accept(T result);
}
