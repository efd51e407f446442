/*
 * Reacts to location provider changes by asking the cloud API to set its geofences again once GPS
 * or network location is enabled; when both are off, nothing is called.
 */
package com.mivodor.mobileclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import app.cloudapi.CloudApi;

public class LocationProviderChangedReceiver extends BroadcastReceiver {
	/**
	 * Overwritten on each matching broadcast and read only within onReceive.
	 */
	boolean gpsEnabled, networkEnabled;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (gpsEnabled || networkEnabled) {	
				CloudApi.getInstance().setGeofences();
				}
		}
	}
}
