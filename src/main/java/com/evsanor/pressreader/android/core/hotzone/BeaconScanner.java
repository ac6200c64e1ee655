/*
 * Connects the AltBeacon library to the app. It configures the shared BeaconManager with two
 * parsers, starts ranging over a region that matches any beacon once the library's service
 * connects, and passes each ranging result to an optional listener and to the app's beacon
 * monitor. The class is its own BeaconConsumer and binds the library service through the
 * application context. Ranging begins only after a caller binds beaconManager with this object.
 */
package com.evsanor.pressreader.android.core.hotzone;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import com.evsanor.pressreader.android.PressReaderApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.AltBeaconParser;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

final class BeaconScanner implements BeaconConsumer, RangeNotifier {
	
	/**
	 * The manager is the application-wide instance, so the parser list set here applies to every
	 * user of it.
	 */
	final BeaconManager beaconManager;
	/**
	 * Set by HotzoneController before binding and cleared on unbind. While it is null, results
	 * reach only the beacon monitor.
	 */
	BeaconListener listener;
	
	
	/**
	 * All three must hold: the config is not restricted, the API level is 18 (JELLY_BEAN_MR2) or
	 * higher, and the device reports Bluetooth LE. If any is false, no scanner is built.
	 */
	public static boolean isSupported() {
		return !PressReaderApp.App.getConfig().isRestricted() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && PressReaderApp.App.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	
	
	public BeaconScanner(Context context) {
		beaconManager = BeaconManager.getInstanceForApplication(context);
		// Clearing first makes the shared manager hold exactly these two parsers, even if it was
		// configured earlier.
		beaconManager.getBeaconParsers().clear();
		beaconManager.getBeaconParsers().add(new AltBeaconParser());
		// Detect the iBeacon advertisement format
		beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
		
	}

	@Override
	public void onBeaconServiceConnect() {
		// With all identifiers null the region matches any beacon. The string is only the region's
		// unique id.
		final Region region = new Region("PR-beacons", null, null, null);
		try {
			// A RemoteException is printed, and the range notifier is still set below.
			beaconManager.startRangingBeaconsInRegion(region);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		beaconManager.setRangeNotifier(this);
	}

	@Override
	public Context getApplicationContext() {
		return PressReaderApp.App;
	}

	@Override
	public void unbindService(ServiceConnection connection) {
		getApplicationContext().unbindService(connection);
	}

	@Override
	public boolean bindService(Intent intent, ServiceConnection connection, int mode) {
		return getApplicationContext().bindService(intent, connection, mode);
	}


	@Override
	public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
		// The collection is copied into a List because the listener interface takes a List. Each
		// beacon is logged on the way.
		List<Beacon> beaconList = new ArrayList<Beacon>();
		for (Beacon beacon : beacons) {
			Log.d("Beacon", beacon.toString());
			beaconList.add(beacon);
		}

		if (listener != null) {
			listener.onBeaconsInRange(beaconList, region);
		}
		
		// The monitor is notified whether or not a listener is set.
		PressReaderApp.App.getBeaconMonitor().onBeaconsInRange(beaconList, region);
	}
	
	
	public interface BeaconListener {
		void onBeaconsInRange(List<Beacon> beacons, Region region);
	}

}
