package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK's LocationClient: start() delivers one fix to the
 * registered listeners on the main thread. The fix is the newest last-known location of Android's
 * LocationManager (GPS, network or passive provider); without one the fix has Double.MIN_VALUE
 * as latitude and longitude. Nothing is delivered if the client is stopped before the fix is
 * posted.
 */
public class LocationClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean started;

	public LocationClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		if (started)
			return;
		started = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!started)
					return;
				BDLocation location = lastKnownLocation();
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
					l.onReceiveLocation(location);
				}
			}
		});
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	private BDLocation lastKnownLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		if (lm != null) {
			for (String provider : PROVIDERS) {
				try {
					Location l = lm.getLastKnownLocation(provider);
					if (l != null && (best == null || l.getTime() > best.getTime()))
						best = l;
				} catch (SecurityException e) {
					// no location permission: the provider gives nothing
				} catch (IllegalArgumentException e) {
					// the device has no such provider
				}
			}
		}
		if (best == null)
			return new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE);
		return new BDLocation(best.getLatitude(), best.getLongitude());
	}
}
