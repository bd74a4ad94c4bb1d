/*
 * Static checks of connectivity and location availability against Android system services.
 * isConnected counts only an active mobile or Wi-Fi network, while isNetworkConnected accepts any
 * connected active network, so on Ethernet the first returns false and the second true. The type
 * checks take a null NetworkInfo, which the platform gives when there is no active network, and
 * return false for it.
 */
package com.jalleria.alarm_me.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

public class NetworkUtils {
	private static final Logger log = new Logger(NetworkUtils.class);

	public static boolean isConnected(Context context) {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return isMobileNetwork(activeNetworkInfo) || isWifiNetwork(activeNetworkInfo);

	}

	/**
	 * Reports whether the hardware has the feature, not whether it is turned on; isProviderEnabled
	 * checks that.
	 */
	public static boolean hasNetworkLocationFeature(PackageManager packageManager) {
		return packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
	}

	public static boolean hasGpsFeature(PackageManager packageManager) {
		return packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
	}

	public static boolean isLocationModeOn(Context context) {
		// Before KitKat the location mode setting isn't read, and the check always passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
				// Only high-accuracy mode counts; battery-saving or device-only mode yields false.
				return locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
			} catch (Settings.SettingNotFoundException e) {
				// When the setting is missing, Logger rethrows in debug builds, so false is
				// returned here only outside debug.
				log.logThrowable(e);
			}
			return false;
		} else {
			return true;
		}
	}

	public static boolean isProviderEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// True if either the GPS or the network provider is enabled; the passive provider is not
		// consulted.
		return gpsEnabled || networkEnabled;
	}

	public static boolean isMobileConnected(Context context) {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return isMobileNetwork(activeNetworkInfo);
	}

	public static boolean isMobileNetwork(NetworkInfo activeNetworkInfo) {
		if (activeNetworkInfo == null) {
			return false;
		} else {
			// Needs both a connected state and the mobile type; a network that is still connecting
			// returns false.
			return activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
		}
	}


	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return isWifiNetwork(activeNetworkInfo);
	}

	public static boolean isWifiNetwork(NetworkInfo activeNetworkInfo) {
		if (activeNetworkInfo == null) {
			return false;
		} else {
			return activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
		}
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}
}
