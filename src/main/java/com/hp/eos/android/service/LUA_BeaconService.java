package com.hp.eos.android.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Beacons near the device: the application hands it the results of its ranging.
 */
public class LUA_BeaconService implements IService, RangeNotifier {
	protected final Context context;

	private volatile List<Beacon> beacons = new ArrayList<Beacon>();

	public LUA_BeaconService(Context context) {
		this.context = context;
	}

	/**
	 * The beacons of the last ranging.
	 */
	public List<Beacon> getBeacons() {
		return beacons;
	}

	@Override
	public void didRangeBeaconsInRegion(Collection<Beacon> ranged, Region region) {
		beacons = new ArrayList<Beacon>(ranged);
	}
}
