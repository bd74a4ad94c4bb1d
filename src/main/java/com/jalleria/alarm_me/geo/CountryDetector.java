/*
 * Finds a country code for the device. It tries the SIM country first, then the network country
 * (except on CDMA phones), then the country of the resources' configured locale. If none of them
 * gives a value, it returns null. Exceptions thrown inside the lookups are logged and treated as
 * no result, so the next source is tried.
 */
package com.jalleria.alarm_me.geo;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.jalleria.alarm_me.util.Logger;

import java.util.Locale;

public class CountryDetector {

    private static final Logger logger = new Logger(CountryDetector.class);

    /**
     * Method to use to get a country code
     * Uses sim network -> locale
     */
    public static String getCountryCode(final Context context) {

	// Only a lowercase two-letter code comes back from this step, or null.
	String countryCode = getSimCountryCode(context);
	if (countryCode != null) {
	    return countryCode;
	}

	// The locale fallback returns Locale.getCountry as it is, not lowercased. That method gives an
	// empty string rather than null when the locale has no country.
	countryCode = getLocaleCountry(context);
	if (countryCode != null) {
	    return countryCode;
	}

	return null;

    }

    /**
     * Returns a possibly null country code
     */
    private static String getSimCountryCode(final Context context) {

	//Use SIM if valid, else the network (not on cdma phone though)
	String country = null;

	try {

	    final TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

	    String simCountry = telephonyManager.getSimCountryIso();

	    // Only a two-character value is accepted, and it is lowercased in the US locale so the
	    // result does not depend on the device language: "US" becomes "us".
	    if (simCountry != null && simCountry.length() == 2) {
		country = simCountry.toLowerCase(Locale.US);
	    } else {

		// On CDMA phones the network country is not consulted, so this step yields null.
		if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {

		    String networkCountry = telephonyManager.getNetworkCountryIso();
		    if (networkCountry != null && networkCountry.length() == 2) {
			country = networkCountry.toLowerCase(Locale.US);
		    }

		} else {
		    country = null;
		}

	    }

	} catch (Exception t) {
	    // Any failure, such as a missing telephony service, is logged and gives null.
	    logger.logThrowable(t);
	    country = null;
	}

	return country;

    }

    private static String getLocaleCountry(final Context context) {

	String country;
	try {
	    country = context.getResources().getConfiguration().locale.getCountry();
	} catch (Exception t) {
	    // A failure reading the configuration is logged and gives null, so getCountryCode returns
	    // null.
	    logger.logThrowable(t);
	    country = null;
	}

	return country;

    }

}
