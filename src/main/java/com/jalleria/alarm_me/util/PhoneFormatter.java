package com.jalleria.alarm_me.util;

import android.telephony.PhoneNumberUtils;

import java.util.Locale;

/**
 * Phone numbers written the way the device's country writes them.
 */
public class PhoneFormatter {

    /**
     * For example "6135550123" becomes "(613) 555-0123" in Canada; text that is no phone number is
     * returned as it is.
     */
    public static String format(String number) {
        // formatNumber gives null when it cannot format; the input is then returned unchanged.
        final String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        return formatted != null ? formatted : number;
    }
}
