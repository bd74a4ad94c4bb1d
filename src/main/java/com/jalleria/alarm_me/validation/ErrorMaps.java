/*
 * Adds a field's errors to the result map only when the collection is non-empty.
 */
package com.jalleria.alarm_me.validation;

import java.util.Collection;
import java.util.Map;

final class ErrorMaps {
    static <Key, Value extends Collection> void putIfNotEmpty(final Map<Key, Value> map, final Key key,
            final Value value) {
        if (value.isEmpty()) {
            return;
        }
        map.put(key, value);
    }
}
