/*
 * Converts minutes and seconds to milliseconds by plain multiplication.
 */
package com.jalleria.alarm_me.calendar;

public class TimeConversions {

    public static long minutesToMillis(int minutes) {
	// Goes through seconds: 5 minutes becomes 300 seconds, then 300000 ms.
	return secondsToMillis(minutes * 60);
    }

    public static long secondsToMillis(long seconds) {
	return seconds * 1000;
    }

    public static long minutesToMillisInt(int minutes) {
	return minutes * 60 * 1000;
    }

}
