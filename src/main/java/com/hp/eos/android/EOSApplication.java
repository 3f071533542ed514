/*
 * Sets up the AltBeacon manager once per process and starts ranging when a monitored region is
 * entered. onCreate adds a beacon parser and a background power saver only when the availability
 * check passes. didEnterRegion sends range results to the service that ESRegistry holds under
 * "beacon", which BootstrapActivity.onInitialize registers.
 */
package com.hp.eos.android;

import android.app.Application;
import android.os.RemoteException;
import android.util.Log;

import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.LUA_BeaconService;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;

public class EOSApplication extends Application implements BootstrapNotifier {
    private static final String TAG = "EOSApplication";
    protected BackgroundPowerSaver mBackgroundPowerSaver;

    private BeaconManager mBeaconManager;

    @Override
    public void onCreate() {

        // getInstanceForApplication returns the manager shared across the process;
        // getBeaconManager hands out this same field, which stays null until onCreate runs.
        mBeaconManager = BeaconManager.getInstanceForApplication(this);
        try{
            // The power saver and parser are set up only when checkAvailability returns true; a
            // RuntimeException from the check or the setup is printed and leaves both unset.
            if(mBeaconManager.checkAvailability())
            {
                mBackgroundPowerSaver = new BackgroundPowerSaver(this);
                mBeaconManager.getBeaconParsers().add(new BeaconParser().
                        setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
            }
        }catch(RuntimeException e){
            e.printStackTrace();
        }
    }

    public BeaconManager getBeaconManager() {
        return mBeaconManager;
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {

    }

    @Override
    public void didEnterRegion(Region region) {
        try {
            Log.d(TAG, "entered region.  starting ranging" + region);
            // Ranging starts before the notifier is attached, so if it throws RemoteException the
            // error is logged and no notifier is set for that region.
            mBeaconManager.startRangingBeaconsInRegion(region);
            LUA_BeaconService beacon = (LUA_BeaconService)ESRegistry.getInstance().getService("beacon");
            mBeaconManager.setRangeNotifier(beacon);

        } catch (RemoteException e) {
            Log.e(TAG, "Cannot start ranging");
        }
    }

    @Override
    public void didExitRegion(Region region) {

    }
}
