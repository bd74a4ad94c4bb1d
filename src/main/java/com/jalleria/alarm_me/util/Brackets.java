/*
 * Static helpers that return the given string wrapped in parentheses, square brackets or double
 * quotes.
 */
package com.jalleria.alarm_me.util;

//(), []
public class Brackets {

    public static String wrapParentheses(String s) {
        return "(" + s + ")";
    }

    public static String wrapSquareBrackets(String s) {
        return "[" + s + "]";
    }

    public static String quote(String s) {
        return "\"" + s + "\"";
    }

}
