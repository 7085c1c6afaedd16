/*
 * Seeds a static LocationInfo from the first enabled provider with a last known fix. Between
 * activate and deactivate, every enabled provider updates it. The holder is static, so getLocation
 * needs no instance and all instances write to one object. A missing location permission is
 * swallowed per provider.
 */
package com.dorlafen.common_utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Keeps the last known position as "latitude,longitude" while active.
 */
public class LocationService implements LocationListener {
	private static LocationInfo mlocation = new LocationInfo();
	private LocationManager mlm;

	public LocationService(Context context) {
		this.mlm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Providers are tried in the order returned; the first with a cached fix wins.
		for (String provider : mlm.getProviders(true)) {
			try {
				Location last = mlm.getLastKnownLocation(provider);
				if (last != null) {
					onLocationChanged(last);
					break;
				}
			} catch (SecurityException e) {}
		}
	}

	public void activate() {
		for (String provider : mlm.getProviders(true)) {
			try {
				// Each provider is asked for updates with a minimum interval of 60000 ms and a
				// minimum distance of 100 m.
				mlm.requestLocationUpdates(provider, 60000, 100, this);
			} catch (SecurityException e) {}
		}
	}

	public void deactivate() {
		// Removes this listener from all providers at once.
		mlm.removeUpdates(this);
	}

	public void close() {
		deactivate();
	}

	/**
	 * Never null; location is empty until a position is known.
	 */
	public static LocationInfo getLocation() {
		return mlocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Latitude 31.2 and longitude 121.5 give "31.2,121.5".
		mlocation.location = location.getLatitude() + "," + location.getLongitude();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {}

	public static class LocationInfo {
		public String location = "";
	}
}
