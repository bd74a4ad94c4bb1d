// Stand-in for Google Play services' SettingsApi: answers a location settings check from the
// platform LocationManager. A high-accuracy request needs the GPS and network providers on, any
// other the network provider; when a needed provider is off the status is RESOLUTION_REQUIRED with
// the system location settings as its resolution, and a device without GPS gets
// SETTINGS_CHANGE_UNAVAILABLE.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public final class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        Context context = client.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean needsGps = false;
        for (LocationRequest locationRequest : request.requests) {
            needsGps |= locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY;
        }
        List<String> providers = manager.getAllProviders();
        Status status;
        if (needsGps && !providers.contains(LocationManager.GPS_PROVIDER)) {
            status = new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, null);
        } else if ((!needsGps || manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            status = new Status(CommonStatusCodes.SUCCESS, null);
        } else {
            PendingIntent settings = PendingIntent.getActivity(context, 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            status = new Status(CommonStatusCodes.RESOLUTION_REQUIRED, settings);
        }
        return new PendingResult<>(new LocationSettingsResult(status));
    }
}
