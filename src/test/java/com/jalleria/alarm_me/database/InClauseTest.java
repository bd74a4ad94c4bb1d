/*
 * Checks that InClause builds one placeholder per value and an argument array that lists the
 * mapped values before any extra arguments.
 */
package com.jalleria.alarm_me.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class InClauseTest {

    @Test
    public void buildsOnePlaceholderPerValueAndAppendsExtraArgs() {
        InClause<Integer> clause = new InClause<>(Arrays.asList(3, 7), String::valueOf);

        assertEquals("( ?, ?)", clause.getClause());
        assertArrayEquals(new String[]{"3", "7", "x"}, clause.withExtraArgs("x"));
        // An empty list still yields the parentheses, with no placeholders inside.
        assertEquals("()", new InClause<>(Collections.<Integer>emptyList(), String::valueOf).getClause());
    }
}
