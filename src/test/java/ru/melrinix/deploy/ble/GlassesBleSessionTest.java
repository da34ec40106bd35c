/*
 * Robolectric tests of GlassesBleSession against a Glasses object at a fixed address, with the
 * Bluetooth adapter switched on. They cover how openShare gets the access point with and without a
 * reply, skipping a reply with an empty wlanName, keepalive answers, and scan filtering. The scan
 * tests add advertisements to the shadow LE scanner. stop() closes the session and the glasses
 * after each test.
 */
package ru.melrinix.deploy.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.melrinix.deploy.net.ApInfo;
import ru.melrinix.deploy.stubs.Glasses;

@RunWith(RobolectricTestRunner.class)
public class GlassesBleSessionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter =
            ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    private Glasses glasses;
    private GlassesBleSession session;

    @Before
    public void bluetoothOn() {
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void stop() {
        if (session != null) session.close();
        if (glasses != null) glasses.close();
    }

    /**
     * The Glasses object is kept in a field so stop() closes it even when the test fails.
     */
    private GlassesBleSession connect(String name, boolean replies) throws Exception {
        glasses = new Glasses(name, "00:11:22:33:44:55", replies, true);
        session = new GlassesBleSession(context, null);
        session.connect(glasses.device, name);
        return session;
    }

    @Test
    public void noReplyDerivesTheAccessPointFromTheBluetoothName() throws Exception {
        // With replies off, nothing arrives within the short wait. The access point then comes
        // from the name: "X_LE" gives SSID "X" with the password "12345678".
        ApInfo ap = connect("X_LE", false).openShare(500);
        assertEquals("X", ap.ssid);
        assertEquals("12345678", ap.password);
    }

    @Test
    public void openShareSkipsAReplyWithAnEmptyWlanName() throws Exception {
        connect("Y_LE", false);
        // Replies are off, so only these two messages arrive. The empty wlanName is passed over,
        // and the second message supplies SSID "Z" and port 2200.
        glasses.send(new JSONObject("{\"type\":2006,\"content\":{\"wlanName\":\"\"}}"));
        glasses.send(new JSONObject("{\"type\":2006,\"content\":{\"wlanName\":\"Z\","
                + "\"wlanIP\":\"127.0.0.1\",\"wlanPort\":2200}}"));
        ApInfo ap = session.openShare(5000);
        assertEquals("Z", ap.ssid);
        assertEquals(2200, ap.port);
    }

    @Test
    public void keepaliveAnswersTheGlassesChecksWithOpen() throws Exception {
        connect("K_LE", true).openShare(5000);
        session.startKeepalive();
        // Polls every 100 ms for up to 10 s until the glasses record a keepalive answer, which
        // must carry content.open = 1.
        long deadline = System.currentTimeMillis() + 10_000;
        while (glasses.keepaliveAnswers.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(1, glasses.keepaliveAnswers.get(0).getJSONObject("content").getInt("open"));
    }

    @Test
    public void scanMatchesTheServiceUuidOrAGlassesName() throws Exception {
        // Without fe86, only the unfiltered retry sees them, and only a glasses name passes.
        advertise("M6 glasses", "00:00:00:00:00:01", false);
        advertise("Phone", "00:00:00:00:00:02", false);
        advertise("Tab_LE", "00:00:00:00:00:03", false);
        // The names are sorted because the scan returns no fixed order. Phone has neither the
        // service UUID nor a glasses name, so it is left out.
        assertEquals(List.of("M6 glasses", "Tab_LE"), names(GlassesBleSession.scan(context, 300, null)));

        advertise("Phone with fe86", "00:00:00:00:00:04", true);
        // Now the filtered scan finds a match. Only the advertiser with fe86 is returned, and the
        // earlier ones without it are not.
        assertEquals(List.of("Phone with fe86"), names(GlassesBleSession.scan(context, 300, null)));
    }

    private void advertise(String name, String address, boolean fe86) {
        // The scan result gets RSSI -60 and timestamp 0, and its record is parsed from the bytes
        // Glasses.advertisement builds.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(
                adapter.getRemoteDevice(address),
                ScanRecord.parseFromBytes(Glasses.advertisement(name, fe86)), -60, 0L));
    }

    private static List<String> names(List<GlassesBleSession.FoundDevice> found) {
        List<String> names = new ArrayList<>();
        for (GlassesBleSession.FoundDevice f : found) names.add(f.name);
        // A null comparator sorts the names in natural String order.
        names.sort(null);
        return names;
    }
}
