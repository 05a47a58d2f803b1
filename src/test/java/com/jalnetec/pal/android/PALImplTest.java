/*
 * Checks the PALImpl lifecycle under Robolectric. Construction yields every service and registers
 * exactly one AndroidWifiManager receiver for scan results. destroy unregisters that receiver and
 * makes several getters return null while getPlatform still answers. A second destroy throws a
 * NullPointerException, and a null context is refused.
 */
package com.jalnetec.pal.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.jalnetec.pal.android.impl.PALImpl;
import com.jalnetec.pal.android.wifi.AndroidWifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * PALImpl builds every service, hands them out and tears them down.
 */
@RunWith(RobolectricTestRunner.class)
public class PALImplTest {

    @Test
    public void buildsHandsOutAndDestroysServices() {
        Context context = RuntimeEnvironment.getApplication();
        PALImpl pal = new PALImpl(context);

        assertSame(context, pal.getApplicationContext());
        assertNotNull(pal.getStoreFactory());
        assertNotNull(pal.getConnectionHandler());
        // A null argument to getWifiManager is accepted and still returns the manager.
        assertNotNull(pal.getWifiManager(null));
        assertNotNull(pal.getMathUtilities());
        assertNotNull(pal.getFileFactory());
        assertNotNull(pal.getTelephonyManager());
        // The GPS provider is the same instance on every call.
        assertSame(pal.getGPSProvider(), pal.getGPSProvider());
        assertNotNull(pal.getImageTileCache());
        assertNotNull(pal.getConnectivityManager());
        assertNotNull(pal.getLocationCache());
        assertNotNull(pal.getPlatform());
        assertNotNull(pal.getCrypter());
        assertNotNull(pal.getAudioRecorder());
        assertNotNull(pal.getLoggerUtility());
        assertNotNull(pal.getMediaUtil());
        // Exactly one AndroidWifiManager is registered for scan-result broadcasts after
        // construction.
        assertEquals(1, wifiManagerReceivers());

        pal.destroy();

        assertEquals(0, wifiManagerReceivers());
        assertNull(pal.getStoreFactory());
        assertNull(pal.getConnectionHandler());
        assertNull(pal.getWifiManager(null));
        assertNull(pal.getImageTileCache());
        assertNull(pal.getConnectivityManager());
        assertNull(pal.getMediaUtil());
        assertNotNull(pal.getPlatform());
        // destroy cannot be repeated, which is why other tests null their reference after
        // destroying.
        assertThrows(NullPointerException.class, pal::destroy);
    }

    private static long wifiManagerReceivers() {
        Application application = RuntimeEnvironment.getApplication();
        // Counts only the receivers that are AndroidWifiManager instances among those matching the
        // scan-results action, so receivers registered by anything else are ignored.
        return shadowOf(application).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
                .stream().filter(receiver -> receiver instanceof AndroidWifiManager).count();
    }

    @Test
    public void refusesNullContext() {
        assertThrows(IllegalArgumentException.class, () -> new PALImpl(null));
    }
}
