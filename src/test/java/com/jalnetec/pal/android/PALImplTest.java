package com.jalnetec.pal.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.jalnetec.pal.android.impl.PALImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 1: PALImpl builds every service, hands them out and tears them down.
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
        assertNotNull(pal.getWifiManager(null));
        assertNotNull(pal.getMathUtilities());
        assertNotNull(pal.getFileFactory());
        assertNotNull(pal.getTelephonyManager());
        assertSame(pal.getGPSProvider(), pal.getGPSProvider());
        assertNotNull(pal.getImageTileCache());
        assertNotNull(pal.getConnectivityManager());
        assertNotNull(pal.getLocationCache());
        assertNotNull(pal.getPlatform());
        assertNotNull(pal.getCrypter());
        assertNotNull(pal.getAudioRecorder());
        assertNotNull(pal.getLoggerUtility());
        assertNotNull(pal.getMediaUtil());

        pal.destroy();

        assertNull(pal.getStoreFactory());
        assertNull(pal.getConnectionHandler());
        assertNull(pal.getWifiManager(null));
        assertNull(pal.getImageTileCache());
        assertNull(pal.getConnectivityManager());
        assertNull(pal.getMediaUtil());
        assertNotNull(pal.getPlatform());
        assertThrows(NullPointerException.class, pal::destroy);
    }

    @Test
    public void refusesNullContext() {
        assertThrows(IllegalArgumentException.class, () -> new PALImpl(null));
    }
}
