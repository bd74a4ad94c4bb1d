package com.jalleria.alarm_me.model;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * A SparseArray that also hands out its keys and values as lists, in key order.
 */
public class SparseList<T> extends SparseArray<T> {

    public List<Integer> keys() {
        List<Integer> keys = new ArrayList<>(size());
        // Index order is ascending key order, so keys() and getValues() line up entry for entry.
        // Both are new lists.
        for (int i = 0; i < size(); i++) {
            keys.add(keyAt(i));
        }
        return keys;
    }

    public List<T> getValues() {
        List<T> values = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            values.add(valueAt(i));
        }
        return values;
    }
}
