/*
 * Gives each alarm action a fixed string code, so an action can travel as a plain string and be
 * turned back into the same constant by an exact match.
 */
package com.jalleria.alarm_me.activities.alarmactivity.helpers;

public enum AlarmAction {
    GPS_SIGNAL_LOST("GSL121"),
    REACHED_DESTINATION("RD121"),
    STOP_ALL_ALARMS("SAAA121"),
    STOP_ALARM("SA121"),
    STOP_AND_DELETE_ALARM("AASADA"),
    STOP_AND_DELETE_ALL_ALARMS("AASADAA"),
    ITS_OKAY_GPS_LOST("IOGL121");


    private final String code;

    AlarmAction(String code) {
        this.code = code;
    }

    /**
     * Scans every constant in declaration order. It returns null for an unknown code, and also for
     * a null code, because no stored code equals null.
     */
    public static AlarmAction fromAction(String code) {
        for (AlarmAction action : AlarmAction.values()) {
            if (action.getAction().equals(code))
                return action;
        }
        return null;
    }

    public String getAction() {
        return code;
    }
}
