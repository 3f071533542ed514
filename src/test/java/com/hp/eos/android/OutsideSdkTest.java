/*
 * Launches pages inside Robolectric to check how the framework passes work to outside SDKs. One
 * test starts an app that gives a WeChat app id, then opens the WeChat entry activities and reads
 * the log for the request and response they handle. The other gives the device Bluetooth LE before
 * the application starts, then enters a region and feeds a ranged beacon to the beacon service.
 * Start.reset runs before each test.
 */
package com.hp.eos.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.hp.eos.android.activity.BootstrapActivity;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.LUA_BeaconService;
import com.hp.eos.android.service.LUA_WeixinService;
import com.hp.eos.android.wxapi.WXEntryActivity;
import com.hp.eos.android.wxapi.WXPayEntryActivity;
import com.hp.h3c.Start;

import java.util.Arrays;
import java.util.Collections;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The outside SDKs the framework's start hands on to: WeChat's entry activities and the beacon
 * library's ranging.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EOSApplication.class)
public class OutsideSdkTest {

    @Before
    public void setUp() throws Exception {
        Start.reset();
    }

    /**
     * An app built on the framework that gives its WeChat app id.
     */
    public static class WeChatApp extends BootstrapActivity {
        /**
         * Giving an app id is what the first test expects to leave the weixin service with an api.
         */
        @Override
        protected String getWeixinID() {
            return "wx-test";
        }
    }

    @Test
    public void weChatHandsRequestsAndResponsesToTheService() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(RuntimeEnvironment.getApplication(), WeChatApp.class.getName());
        // The launched page must come up before the registry is read.
        assertNotNull(Start.awaitPage(Start.launch(WeChatApp.class, intent)));
        LUA_WeixinService weixin = (LUA_WeixinService) ESRegistry.getInstance().getService("weixin");
        assertNotNull(weixin.api);

        // Clearing first means logged sees only what the entry activities write.
        ShadowLog.clear();
        WXEntryActivity request = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)).setup().get();
        assertTrue(logged("request from WeChat"));
        // The request activity stays open after handling the request, while the pay activity below
        // finishes after the response.
        assertFalse(request.isFinishing());
        WXPayEntryActivity response = Robolectric.buildActivity(WXPayEntryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class).putExtra("errCode", 0))
                .setup().get();
        assertTrue(logged("response from WeChat"));
        assertTrue(response.isFinishing());
    }

    private static boolean logged(String text) {
        // True when any captured log message contains the text, whatever its tag or level.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void enteringARegionRangesIntoTheBeaconService() throws Exception {
        // a device with Bluetooth LE, switched on, when the application starts
        EOSApplication app = (EOSApplication) RuntimeEnvironment.getApplication();
        // The feature and the adapter must be set before onCreate, which is called again here so
        // the application sees them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        app.onCreate();
        BeaconManager manager = app.getBeaconManager();
        // the library's own parser, and the one for iBeacon layouts
        assertEquals(2, manager.getBeaconParsers().size());
        assertEquals("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24", manager.getBeaconParsers().get(1).getLayout());

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(app, BootstrapActivity.class.getName());
        Start.awaitPage(Start.launch(BootstrapActivity.class, intent));
        LUA_BeaconService beacon = (LUA_BeaconService) ESRegistry.getInstance().getService("beacon");
        // A region with no identifiers, so any beacon is in it.
        Region region = new Region("all", null, null, null);
        // Entering the region must start ranging it and add the beacon service as a ranging
        // notifier.
        app.didEnterRegion(region);
        assertTrue(manager.getRangedRegions().contains(region));
        assertTrue(manager.getRangingNotifiers().contains(beacon));
        Beacon near = new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1").setId3("2")
                .setRssi(-60).build();
        // Each registered notifier gets the result, as the beacon library would deliver it.
        for (RangeNotifier notifier : manager.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(near), region);
        }
        // The service reports exactly the beacons of the last ranging.
        assertEquals(Arrays.asList(near), beacon.getBeacons());
    }
}
