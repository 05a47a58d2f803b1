/*
 * Drives the GPS provider and status monitor of a platform instance against Robolectric's shadowed
 * LocationManager. Fixes and error codes arrive on the provider's own thread and are handed over
 * through blocking queues, so the tests poll with timeouts. Tracking is confirmed by finding the
 * provider among the listeners registered for GPS. Satellite and first-fix callbacks are delivered
 * by idling the main looper. Each test builds its own platform, some with GPS off first or with a
 * custom config, and tearDown destroys it.
 */
package com.jalnetec.pal.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Looper;
import android.provider.Settings;

import com.jalnetec.pal.android.gps.GPSLocationProvider;
import com.jalnetec.pal.android.gps.GPSStatusMonitor;
import com.jalnetec.pal.android.impl.PALImpl;
import com.jalnetec.pal.android.impl.config.PALConfig;
import com.jalnetec.pal.android.utils.AndroidLooperThread;
import com.jalnetec.pal.gps.IGPSLocationListener;
import com.jalnetec.pal.gps.IGPSLocationProvider;
import com.jalnetec.pal.location.NBLocation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * GPS fixes through the provider, and the GPS status it reports.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow is used both to inject fixes and status and to inspect which listeners are
     * registered.
     */
    private final ShadowLocationManager locationManager =
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    /**
     * These queues carry fixes and error codes from the provider's thread to the test thread.
     */
    private final BlockingQueue<NBLocation> fixes = new LinkedBlockingQueue<>();
    private final BlockingQueue<Integer> errors = new LinkedBlockingQueue<>();
    private PALImpl pal;

    private final IGPSLocationListener listener = new IGPSLocationListener() {
        public void locationUpdated(NBLocation location) {
            fixes.add(location);
        }

        // Provider state changes and critical errors are not asserted, so these callbacks record
        // nothing.
        public void providerStateChanged(int newState) {
        }

        public void onLocationError(int errorCode) {
            errors.add(errorCode);
        }

        public void onLocationCriticalError(int errorCode) {
        }
    };

    @After
    public void tearDown() {
        pal.destroy();
    }

    @Test
    public void bringsEachFixToTheListener() throws InterruptedException {
        pal = new PALImpl(context);
        IGPSLocationProvider gps = pal.getGPSProvider();
        assertTrue(gps.init(listener));
        startTracking(gps);

        // The fix has accuracy 7.9, altitude -3.7, speed 3.5 and no bearing. The asserts expect
        // accuracy and altitude cut toward zero to 7 and -3, heading -999 when no bearing is set,
        // and speed kept at 3.5.
        locationManager.simulateLocation(location(47.61, -122.33, 1_000_000_000_000L));
        NBLocation fix = fixes.poll(5, TimeUnit.SECONDS);
        assertNotNull(fix);
        assertEquals(47.61, fix.getLatitude(), 1e-9);
        assertEquals(-122.33, fix.getLongitude(), 1e-9);
        assertEquals(7, fix.getAccuracy());
        assertEquals(-3, fix.getAltitude());
        assertEquals(-999, fix.getHeading());
        assertEquals(3.5f, fix.getHorizontalVelocity(), 0f);
        // 1,000,000,000,000 ms is 1,000,000,000 s. Subtracting 315,964,800 s, the gap between the
        // Unix and GPS epochs, gives 684,035,200, with no leap-second correction.
        assertEquals(684_035_200L, fix.getGpsTime());
        assertEquals(1, fix.getLocationType());
        assertEquals(0xF7, fix.getValid());

        Location turning = location(47.62, -122.34, 1_000_000_001_000L);
        // A bearing of 90.5 is reported as heading 90, and this fix becomes the provider's last
        // fix.
        turning.setBearing(90.5f);
        locationManager.simulateLocation(turning);
        NBLocation second = fixes.poll(5, TimeUnit.SECONDS);
        assertEquals(90, second.getHeading());
        assertEquals(second, gps.getLastLocationFix());
        assertTrue(gps.getTimeSinceLastFix() < 5000);

        // Turning GPS off and on again must not end tracking, since the next fix still arrives.
        // The pause lets the disable reach the provider before re-enabling.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Thread.sleep(300);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.simulateLocation(location(47.64, -122.36, 1_000_000_003_000L));
        assertEquals(47.64, fixes.poll(5, TimeUnit.SECONDS).getLatitude(), 1e-9);

        // Stopping is also asynchronous, so the loop waits up to five seconds for the provider's
        // listener to go before injecting a fix that must not arrive within 300 ms.
        assertTrue(gps.stopLocationFix());
        long deadline = System.currentTimeMillis() + 5000;
        while (trackingListener() != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        locationManager.simulateLocation(location(47.63, -122.35, 1_000_000_002_000L));
        assertEquals(null, fixes.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void reportsGpsOffAsError9033() throws InterruptedException {
        pal = new PALImpl(context);
        // GPS is off before the provider exists. The error comes asynchronously, so the request is
        // retried up to 50 times with 100 ms polls.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        IGPSLocationProvider gps = pal.getGPSProvider();
        gps.init(listener);
        assertFalse(gps.isEnabled());
        Integer error = null;
        for (int i = 0; i < 50 && error == null; i++) {
            gps.requestLocationFix();
            error = errors.poll(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(Integer.valueOf(9033), error);
    }

    @Test
    public void countsSatellitesAndTellsWarmth() {
        pal = new PALImpl(context);
        IGPSLocationProvider gps = pal.getGPSProvider();
        assertTrue(gps.isEnabled());
        assertFalse(gps.isGpsWarm());

        // The helper's satellites are not marked as used in a fix, yet all three are counted.
        GnssStatus status = satellites(3);
        // A first fix after 5000 ms counts as warm and one after 9000 ms does not. Idling the main
        // looper delivers the status callbacks.
        locationManager.simulateGnssStatusFirstFix(5000);
        locationManager.simulateGnssStatus(status);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, gps.getNumberOfSatellites());
        assertTrue(gps.isGpsWarm());

        locationManager.simulateGnssStatusFirstFix(9000);
        locationManager.simulateGnssStatus(status);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(gps.isGpsWarm());
    }

    @Test
    public void countsSatellitesOnceGpsIsTurnedOn() {
        // The platform is built with GPS off and GPS is enabled afterwards. Status sent then is
        // still counted: 4 satellites, and warm after 1200 ms.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        pal = new PALImpl(context);
        IGPSLocationProvider gps = pal.getGPSProvider();
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.simulateGnssStatusFirstFix(1200);
        locationManager.simulateGnssStatus(satellites(4));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, gps.getNumberOfSatellites());
        assertTrue(gps.isGpsWarm());
    }

    @Test
    public void warmthEstimateCanBeTurnedOff() {
        PALConfig config = new PALConfig();
        // With the estimate turned off, the provider reports warm at once without any status.
        config.setUseWarmthEstimate(false);
        pal = new PALImpl(context, config);
        assertTrue(pal.getGPSProvider().isGpsWarm());
    }

    @Test
    public void warmUpFixHearsTheProviderStatus() {
        pal = new PALImpl(context);
        IGPSLocationProvider gps = pal.getGPSProvider();
        assertEquals(0, gps.getGpsStatus());
        LocationListener warmUp = null;
        // Looks for the warm-up listener that the status monitor registered for GPS, so it can be
        // called directly.
        for (LocationListener registered : locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER)) {
            if (registered instanceof GPSStatusMonitor) {
                warmUp = registered;
            }
        }
        assertNotNull(warmUp);

        // TEMPORARILY_UNAVAILABLE maps to status 8 and OUT_OF_SERVICE to 9. Out of service also
        // zeroes the satellite count and unregisters the warm-up listener.
        warmUp.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
        assertEquals(8, gps.getGpsStatus());
        warmUp.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
        assertEquals(9, gps.getGpsStatus());
        assertEquals(0, gps.getNumberOfSatellites());
        assertTrue(locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).stream()
                .noneMatch(registered -> registered instanceof GPSStatusMonitor));
    }

    @Test
    public void looperThreadKeepsEarlyPostsAndEndsOnEarlyDestroy() throws InterruptedException {
        pal = new PALImpl(context);
        // The first thread gets a post before its looper is ready, and the task must still run.
        // The second is destroyed while still sleeping, and it must still end.
        AndroidLooperThread thread = slowLooperThread();
        CountDownLatch ran = new CountDownLatch(1);
        thread.start();
        thread.post(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        thread.destroy();
        thread.join(5000);
        assertFalse(thread.isAlive());

        AndroidLooperThread early = slowLooperThread();
        early.start();
        early.destroy();
        early.join(5000);
        assertFalse(early.isAlive());
    }

    @Test
    public void tellsWhetherMockLocationsAreAllowed() {
        pal = new PALImpl(context);
        assertFalse(pal.getGPSProvider().systemAllowMockLocation());
        // Setting the secure ALLOW_MOCK_LOCATION flag to 1 flips the answer.
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 1);
        assertTrue(pal.getGPSProvider().systemAllowMockLocation());
    }

    /**
     * The provider posts the request to its own looper thread, so it is registered a moment later.
     */
    private void startTracking(IGPSLocationProvider gps) throws InterruptedException {
        // Stops as soon as the provider is registered, or after 50 tries 100 ms apart, after which
        // the assert fails.
        for (int i = 0; i < 50 && trackingListener() == null; i++) {
            assertTrue(gps.requestLocationFix());
            Thread.sleep(100);
        }
        assertNotNull(trackingListener());
    }

    /**
     * A looper thread that is slow to get its looper ready, as on a busy device.
     */
    private static AndroidLooperThread slowLooperThread() {
        // The 200 ms sleep delays super.run and so the looper setup. An interrupt during the sleep
        // ends the thread without ever running the looper.
        return new AndroidLooperThread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
                super.run();
            }
        };
    }

    /**
     * The provider registers itself as the LocationListener, so tracking is on when one appears in
     * the GPS list. Returns the first such listener, or null.
     */
    private LocationListener trackingListener() {
        List<LocationListener> registered = locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER);
        for (LocationListener candidate : registered) {
            if (candidate instanceof GPSLocationProvider) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Adds GPS satellites with ids 1 to count, signal 30, elevation 10 per id and azimuth 20 per
     * id. None is flagged as used in a fix.
     */
    private static GnssStatus satellites(int count) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int svid = 1; svid <= count; svid++) {
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30f, 10f * svid, 20f * svid,
                    false, false, false, false, 0f, false, 0f);
        }
        return builder.build();
    }

    private static Location location(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(7.9f);
        location.setAltitude(-3.7);
        location.setSpeed(3.5f);
        location.setTime(time);
        // Elapsed realtime is the same instant in nanoseconds, 1,000,000 per millisecond.
        location.setElapsedRealtimeNanos(time * 1_000_000L);
        return location;
    }
}
