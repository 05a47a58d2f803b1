/*
 * Robolectric tests that set state on Android shadows and then check what the telephony monitor,
 * Wi-Fi manager and Wi-Fi status monitor from a PALImpl report. Each test gets a fresh PALImpl
 * over the application context, with both operator names set to a non-Verizon value, and tearDown
 * destroys it. The scan tests load four results through setScanResults, send
 * SCAN_RESULTS_AVAILABLE_ACTION and idle the main looper so the queued broadcast is handled before
 * the assertions run.
 */
package com.jalnetec.pal.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.jalnetec.nb.data.Pair;
import com.jalnetec.pal.android.impl.PALImpl;
import com.jalnetec.pal.android.telephony.AndroidTelephonyStatusMonitor;
import com.jalnetec.pal.android.wifi.AndroidWifiStatusMonitor;
import com.jalnetec.pal.telephony.CDMANetwork;
import com.jalnetec.pal.telephony.GSMNetwork;
import com.jalnetec.pal.telephony.ITelephonyStatusMonitor;
import com.jalnetec.pal.wifi.IPair;
import com.jalnetec.pal.wifi.IWifiManager;
import com.jalnetec.pal.wifi.IWifiNetwork;
import com.jalnetec.pal.wifi.WifiScanResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Telephony, the Wi-Fi manager and the Wi-Fi status monitor.
 */
@RunWith(RobolectricTestRunner.class)
public class TelephonyWifiTest {
    private Context context;
    /**
     * Shadow of the system TelephonyManager; tests change cell location, operator, signal and call
     * state here and read them back through pal.
     */
    private ShadowTelephonyManager telephony;
    private WifiManager wifiManager;
    private PALImpl pal;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // The first network-location assertion relies on this non-Verizon SIM operator name.
        telephony.setSimOperatorName("Example Mobile");
        telephony.setNetworkOperatorName("Example Mobile");
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        pal = new PALImpl(context);
    }

    @After
    public void tearDown() {
        pal.destroy();
    }

    @Test
    public void readsGsmCellAndSignal() {
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(1234, 56789);
        telephony.setCellLocation(cell);
        // Operator 31026 is expected to split into MCC 310, its first three digits, and MNC 26,
        // the rest.
        telephony.setNetworkOperator("31026");
        ITelephonyStatusMonitor monitor = pal.getTelephonyManager();
        // A GSM cell location is expected to give network type 1 and no CDMA information.
        assertEquals(1, monitor.GetNetworkType());
        assertNull(monitor.getCellCDMATowerInformation());

        // One GSM cell strength with RSSI -73; the checks compare against the platform's
        // getGsmSignalStrength rather than a fixed number.
        SignalStrength signal = SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.singletonList(
                        CellSignalStrengthGsmBuilder.newBuilder().setRssi(-73).build()))
                .build();
        telephony.setSignalStrength(signal);
        // Runs pending main-looper work so the new signal strength reaches the monitor before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(signal.getGsmSignalStrength(), monitor.getSignalStrength());

        GSMNetwork gsm = monitor.getGSMCellTowerInformation();
        assertEquals(310, gsm.getMCC());
        assertEquals(26, gsm.getMNC());
        assertEquals(1234, gsm.getLAC());
        assertEquals(56789, gsm.getCID());
        assertEquals(signal.getGsmSignalStrength(), gsm.getRSSI());
    }

    @Test
    public void readsCdmaCellAndNoCell() {
        ITelephonyStatusMonitor monitor = pal.getTelephonyManager();
        // With no cell location set, the network type is expected to be 0 and GSM information
        // null.
        assertEquals(0, monitor.GetNetworkType());
        assertNull(monitor.getGSMCellTowerInformation());

        CdmaCellLocation cell = new CdmaCellLocation();
        // The arguments are base station id, latitude, longitude, system id and network id, so BID
        // is 5777, SID 2 and NID 55 below.
        cell.setCellLocationData(5777, 0, 0, 2, 55);
        telephony.setCellLocation(cell);
        // A CDMA location is expected to change the type to 2 while GSM information stays null.
        assertEquals(2, monitor.GetNetworkType());
        CDMANetwork cdma = monitor.getCellCDMATowerInformation();
        assertEquals(2, cdma.getSID());
        assertEquals(55, cdma.getNID());
        assertEquals(5777, cdma.getBID());
        assertNull(monitor.getGSMCellTowerInformation());
    }

    @Test
    public void readsDeviceAndCallState() {
        telephony.setDeviceId("358240051111110");
        telephony.setLine1Number("+15555550100");
        ITelephonyStatusMonitor monitor = pal.getTelephonyManager();
        assertEquals("358240051111110", monitor.getDeviceID());
        assertEquals("+15555550100", monitor.getDeviceNumber());
        assertFalse(monitor.isOnCall());
        // OFFHOOK counts as on a call; the default state before it did not.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(monitor.isOnCall());
        // Neighbouring towers may come back as null or empty; either passes.
        assertTrue(monitor.GetNeighboringCellTowers() == null || monitor.GetNeighboringCellTowers().isEmpty());
    }

    @Test
    public void allowsNetworkLocationUnlessAVerizonPhoneLacksItsProvider() {
        assertTrue(pal.getTelephonyManager().isNetworkLocationAllowed());
        // A Verizon SIM operator name without an enabled vzw_lbs provider is expected to disallow
        // network location.
        telephony.setSimOperatorName("Verizon Wireless");
        assertFalse(pal.getTelephonyManager().isNetworkLocationAllowed());
        // A monitor built with a null context still reports network location as allowed.
        assertTrue(new AndroidTelephonyStatusMonitor(null).isNetworkLocationAllowed());
        // Enabling vzw_lbs allows it again even with the Verizon SIM name.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled("vzw_lbs", true);
        assertTrue(pal.getTelephonyManager().isNetworkLocationAllowed());
    }

    @Test
    public void wifiManagerReportsScanResults() {
        // The listener given to getWifiManager appends each delivered scan here.
        final List<Vector<IWifiNetwork>> scans = new ArrayList<>();
        IWifiManager wifi = pal.getWifiManager(scans::add);
        setScanResults();
        // No scan has been delivered yet, so the timestamp is expected to be 0.
        assertEquals(0, wifi.getWifiScanTimestamp());
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, scans.size());
        Vector<IWifiNetwork> networks = scans.get(0);
        // Four results were set but three are reported, so the ad-hoc [IBSS] entry is expected to
        // be left out.
        assertEquals(3, networks.size());
        IWifiNetwork secured = networks.get(0);
        assertEquals("home", secured.getSSID());
        assertEquals("00:11:22:33:44:55", secured.getMACAddress());
        // The -61 dBm level from setScanResults is reported here as the positive 61.
        assertEquals(61, secured.getSignalStrength());
        assertEquals(2412, secured.getFrequency());
        // Both brackets name TKIP and CCMP, yet each cipher is expected once, while each protocol
        // gives its own authentication pair.
        assertEquals(Arrays.asList("authentication=WPA_PSK", "authentication=WPA2_PSK", "cipher=CCMP", "cipher=TKIP"),
                pairs(secured.getCapabilities()));
        // An empty capability string is reported as OPEN authentication; "[ESS]" alone yields no
        // pairs.
        assertEquals(Arrays.asList("authentication=OPEN"), pairs(networks.get(1).getCapabilities()));
        assertEquals(Collections.emptyList(), pairs(networks.get(2).getCapabilities()));

        assertEquals(3, wifi.getWifiNetworks().size());
        assertEquals("open", wifi.getWifiScanList().get(1).getSSID());
        assertTrue(wifi.getWifiScanTimestamp() > 0);
        assertEquals(wifi.getWifiScanTimestamp(), wifi.getLastScannedTime());
    }

    @Test
    public void wifiManagerScansAndSwitches() {
        // No scan listener is needed for the state and switching checks.
        IWifiManager wifi = pal.getWifiManager(null);
        assertTrue(wifi.isWifiOn());
        assertEquals(2, wifi.getWifiState());
        assertTrue(wifi.requestWifiScan());

        assertTrue(wifi.enableWifi(false));
        assertFalse(wifi.isWifiOn());
        assertEquals(0, wifi.getWifiState());
        // A scan request is expected to be refused while Wi-Fi is off.
        assertFalse(wifi.requestWifiScan());
        assertTrue(wifi.enableWifi(true));
        assertEquals(2, wifi.getWifiState());
    }

    @Test
    public void wifiStatusMonitorReportsScansAndState() {
        // Before the monitor exists, getInstance(null) gives null; once built with a context,
        // calls with null return that same instance.
        assertNull(AndroidWifiStatusMonitor.getInstance(null));
        AndroidWifiStatusMonitor monitor = AndroidWifiStatusMonitor.getInstance(context);
        assertSame(monitor, AndroidWifiStatusMonitor.getInstance(null));
        final int[] changes = new int[1];
        monitor.setWifiChangeListener(() -> changes[0]++);
        setScanResults();
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // One scan broadcast is expected to cause exactly one change notification.
        assertEquals(1, changes[0]);
        assertTrue(monitor.getLastScannedTime() > 0);

        Vector<WifiScanResult> results = monitor.getWifiScanList();
        assertEquals(3, results.size());
        WifiScanResult secured = results.get(0);
        assertEquals("00:11:22:33:44:55", secured.getMacAddress());
        assertEquals("home", secured.getSSID());
        // Unlike the Wi-Fi manager, this monitor keeps the raw negative level.
        assertEquals(-61, secured.getSignalLevel());
        assertEquals(2412, secured.getFrequency());
        Pair first = secured.getCapabilities().get(0);
        assertEquals("authentication", first.getFirst());
        assertEquals("WPA_PSK", first.getSecond());
        assertEquals("OPEN", results.get(1).getCapabilities().get(0).getSecond());

        assertEquals(2, monitor.getWifiState());
        assertTrue(monitor.requestWifiScan());
        monitor.enableWifi(false);
        assertEquals(0, monitor.getWifiState());
    }

    /**
     * A WPA/WPA2 network, an open one, one with no known capability and an ad-hoc one.
     */
    private void setScanResults() {
        ShadowWifiManager shadowWifi = shadowOf(wifiManager);
        shadowWifi.setScanResults(Arrays.asList(
                scanResult("home", "00:11:22:33:44:55", "[WPA-PSK-TKIP+CCMP][WPA2-PSK-TKIP+CCMP][ESS]", -61, 2412),
                scanResult("open", "00:11:22:33:44:66", "", -70, 2437),
                scanResult("plain", "00:11:22:33:44:77", "[ESS]", -80, 5180),
                scanResult("adhoc", "00:11:22:33:44:88", "[IBSS]", -50, 2462)));
    }

    /**
     * Sets ScanResult's public fields directly; level is in dBm and frequency in MHz.
     */
    private static ScanResult scanResult(String ssid, String bssid, String capabilities, int level, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.level = level;
        result.frequency = frequency;
        return result;
    }

    /**
     * Flattens pairs to first=second strings in their order, so list equality checks content and
     * order.
     */
    private static List<String> pairs(Vector<IPair> capabilities) {
        List<String> pairs = new ArrayList<>();
        for (IPair pair : capabilities) {
            pairs.add(pair.getFirst() + "=" + pair.getSecond());
        }
        return pairs;
    }
}
