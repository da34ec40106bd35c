/*
 * Finds the glasses over BLE, connects over GATT and exchanges JSON commands framed by BleFraming
 * to obtain their Wi-Fi access-point parameters. The static scan returns candidates; connect must
 * succeed before openShare or startKeepalive, because sendCommand needs the write characteristic
 * that connect stores. Notifications are reassembled on the Bluetooth callback thread and queued
 * in inbox, which openShare and the keepalive thread both drain. openShare falls back to an SSID
 * derived from the advertised name when no reply arrives. close stops the keepalive thread and
 * releases the GATT connection.
 */
package ru.melrinix.deploy.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import ru.melrinix.deploy.net.ApInfo;

/**
 * Запрос параметров Wi-Fi точки очков по BLE (openShare).
 */
public final class GlassesBleSession {

    /**
     * Every call site checks for null, so a null Log just turns logging off.
     */
    public interface Log {
        void log(String line);
    }

    /**
     * The name is normalised to an empty string; toString shows "glasses" in its place when it is
     * empty.
     */
    public static final class FoundDevice {
        public final BluetoothDevice device;
        public final String name;

        public FoundDevice(BluetoothDevice device, String name) {
            this.device = device;
            this.name = name != null ? name : "";
        }

        @Override
        public String toString() {
            return (name.isEmpty() ? "glasses" : name) + " — " + device.getAddress();
        }
    }

    /**
     * SERVICE_UUID serves as the scan filter and as the GATT service in which the write and notify
     * characteristics are looked up.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fe86-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("00000012-b100-0000-0000-100000000003");
    public static final UUID NOTIFY_UUID = UUID.fromString("00000011-b100-0000-0000-100000000003");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Sent and matched as the JSON "type" field: openShare sends 2006 and waits for a 2006 reply,
     * and 2008 requests are answered by maybeKeepalive.
     */
    public static final int CMD_OPEN_SHARE = 2006;
    public static final int CMD_CLOSE_SHARE = 2007;
    public static final int CMD_CHECK_AP_CONN = 2008;

    private final Context appContext;
    private final Log log;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Fed only from onCharacteristicChanged, and keeps a partial message across notifications.
     */
    private final BleFraming.MessageAssembler assembler = new BleFraming.MessageAssembler();
    /**
     * Bounded at 64; offer drops a reply when full, so the GATT callback thread never blocks.
     */
    private final LinkedBlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>(64);
    /**
     * Set during connect; openShare uses it to pick a 12 s or a 4 s wait.
     */
    private final AtomicBoolean notifyOk = new AtomicBoolean(false);

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeChar;
    private Thread keepaliveThread;
    private volatile boolean keepaliveRunning;
    private volatile boolean connected;
    private String bleName = "";

    public GlassesBleSession(Context context, Log log) {
        this.appContext = context.getApplicationContext();
        this.log = log;
    }

    /**
     * Blocks the caller for timeoutMs, and again for a second pass when the first finds nothing.
     * The latch is released only by onScanFailed, so a working scan normally runs for the full
     * timeout. Results are keyed by address, so repeated advertisements from one device collapse
     * into one entry and first-seen order is kept.
     */
    public static List<FoundDevice> scan(Context context, long timeoutMs, Log log)
            throws InterruptedException {
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm != null ? bm.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            throw new IllegalStateException("Bluetooth выключен");
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            throw new IllegalStateException("BLE scanner unavailable");
        }

        // Scan callbacks write from another thread while the caller reads after stopScan.
        Map<String, FoundDevice> found = Collections.synchronizedMap(new LinkedHashMap<>());
        CountDownLatch done = new CountDownLatch(1);

        ScanCallback cb = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice dev = result.getDevice();
                // Prefers the name in the advertisement and falls back to the device's cached
                // name.
                String name = result.getScanRecord() != null
                        ? result.getScanRecord().getDeviceName()
                        : null;
                if (name == null) {
                    name = dev.getName();
                }
                if (!matches(dev, name, result)) {
                    return;
                }
                found.put(dev.getAddress(), new FoundDevice(dev, name));
            }

            @Override
            public void onScanFailed(int errorCode) {
                if (log != null) {
                    log.log("BLE scan failed: " + errorCode);
                }
                done.countDown();
            }
        };

        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(SERVICE_UUID))
                .build();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        if (log != null) {
            log.log("Scanning BLE…");
        }
        scanner.startScan(Collections.singletonList(filter), settings, cb);
        boolean finished = done.await(timeoutMs, TimeUnit.MILLISECONDS);
        scanner.stopScan(cb);
        // Retries only when the first pass timed out rather than failed and found nothing; with a
        // null filter every advertiser is reported and matches() decides by name alone.
        if (!finished && found.isEmpty()) {
            if (log != null) {
                log.log("Retry scan without UUID filter…");
            }
            CountDownLatch done2 = new CountDownLatch(1);
            ScanCallback cb2 = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice dev = result.getDevice();
                    String name = result.getScanRecord() != null
                            ? result.getScanRecord().getDeviceName()
                            : null;
                    if (name == null) {
                        name = dev.getName();
                    }
                    if (!matches(dev, name, result)) {
                        return;
                    }
                    found.put(dev.getAddress(), new FoundDevice(dev, name));
                }

                @Override
                public void onScanFailed(int errorCode) {
                    done2.countDown();
                }
            };
            scanner.startScan(null, settings, cb2);
            done2.await(timeoutMs, TimeUnit.MILLISECONDS);
            scanner.stopScan(cb2);
        }
        return new ArrayList<>(found.values());
    }

    /**
     * Accepts a device whose advertised service list contains SERVICE_UUID, or whose name has one
     * of the listed prefixes or the "_LE" suffix; a name like "X_LE" therefore passes with no
     * service list at all.
     */
    private static boolean matches(BluetoothDevice dev, String name, ScanResult result) {
        boolean uuidMatch = false;
        if (result.getScanRecord() != null && result.getScanRecord().getServiceUuids() != null) {
            for (ParcelUuid uuid : result.getScanRecord().getServiceUuids()) {
                if (SERVICE_UUID.equals(uuid.getUuid())) {
                    uuidMatch = true;
                    break;
                }
            }
        }
        String n = name != null ? name : "";
        boolean nameMatch = !n.isEmpty()
                && (n.endsWith("_LE")
                || n.startsWith("M6")
                || n.startsWith("E6")
                || n.startsWith("M3")
                || n.startsWith("G1")
                || n.startsWith("Mono"));
        return uuidMatch || nameMatch;
    }

    /**
     * Blocks up to 30 s on the ready latch. Success comes from onDescriptorWrite with any status,
     * or at once when the notify characteristic or its descriptor is absent. A disconnect before
     * success, failed discovery, or a missing service or write characteristic records a message
     * and releases the latch; connect then closes and throws with that message, or a timeout
     * message if none was set.
     */
    public void connect(BluetoothDevice device, String advertisedName)
            throws Exception {
        bleName = advertisedName != null ? advertisedName : "";
        CountDownLatch ready = new CountDownLatch(1);
        AtomicBoolean ok = new AtomicBoolean(false);
        AtomicReferenceErr err = new AtomicReferenceErr();

        BluetoothGattCallback cb = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    connected = true;
                    if (log != null) {
                        log.log("BLE connected, discovering services…");
                    }
                    // Setup continues in onServicesDiscovered.
                    g.discoverServices();
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    connected = false;
                    // Once setup has succeeded, a later disconnect only clears connected and
                    // leaves the latch alone.
                    if (!ok.get()) {
                        err.set("disconnected status=" + status);
                        ready.countDown();
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    err.set("service discovery failed: " + status);
                    ready.countDown();
                    return;
                }
                BluetoothGattService svc = g.getService(SERVICE_UUID);
                if (svc == null) {
                    err.set("service fe86 not found");
                    ready.countDown();
                    return;
                }
                writeChar = svc.getCharacteristic(WRITE_UUID);
                BluetoothGattCharacteristic notify = svc.getCharacteristic(NOTIFY_UUID);
                if (writeChar == null) {
                    err.set("write characteristic missing");
                    ready.countDown();
                    return;
                }
                if (notify != null) {
                    g.setCharacteristicNotification(notify, true);
                    BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD);
                    if (cccd != null) {
                        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        g.writeDescriptor(cccd);
                        // Set before the write completes; onDescriptorWrite then sets the final
                        // value from the write status.
                        notifyOk.set(true);
                    } else {
                        if (log != null) {
                            log.log("Параметры сети возьмём из имени очков");
                        }
                        // Without the descriptor, replies can't arrive, so openShare takes the
                        // short wait and then the name-derived fallback.
                        notifyOk.set(false);
                        ok.set(true);
                        ready.countDown();
                    }
                } else {
                    notifyOk.set(false);
                    ok.set(true);
                    ready.countDown();
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    notifyOk.set(true);
                    if (log != null) {
                        log.log("Канал уведомлений очков готов");
                    }
                } else {
                    notifyOk.set(false);
                    if (log != null) {
                        log.log("Уведомления очков недоступны — продолжаю");
                    }
                }
                // A failed descriptor write still finishes setup, since sending commands needs
                // only the write characteristic.
                ok.set(true);
                ready.countDown();
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                if (!NOTIFY_UUID.equals(c.getUuid())) {
                    return;
                }
                byte[] raw = c.getValue();
                // Returns non-null only once a whole message has been reassembled.
                String json = assembler.feed(raw);
                if (json == null) {
                    return;
                }
                try {
                    JSONObject o = new JSONObject(json);
                    // optInt gives 0 when "type" is missing, so such replies are logged too; only
                    // type 200 is not.
                    if (log != null && o.optInt("type") != 200) {
                        log.log("Ответ очков получен");
                    }
                    // Parsing failures are logged and the message is discarded.
                    inbox.offer(o);
                } catch (Exception e) {
                    if (log != null) {
                        log.log("Bad BLE JSON: " + json);
                    }
                }
            }
        };

        // Direct connection (autoConnect false) over the LE transport; callbacks arrive on a
        // Bluetooth thread while this thread waits.
        gatt = device.connectGatt(appContext, false, cb, BluetoothDevice.TRANSPORT_LE);
        if (!ready.await(30, TimeUnit.SECONDS) || !ok.get()) {
            close();
            throw new IllegalStateException(
                    err.get() != null ? err.get() : "BLE connect timeout");
        }
    }

    /**
     * Попросить точку доступа, дождаться ответа fe86, при необходимости взять fallback по имени BLE.
     */
    public ApInfo openShare(long timeoutMs) throws Exception {
        sendCommand(new JSONObject().put("type", CMD_OPEN_SHARE));
        if (log != null) {
            log.log("Запрос точки доступа на очках…");
        }

        ApInfo fallback = fallbackApInfo();
        // Read after the command is sent; notifyOk was fixed during connect.
        long waitCap = Math.min(timeoutMs, notifyOk.get() ? 12_000L : 4_000L);
        if (log != null) {
            log.log(notifyOk.get()
                    ? "Ожидание параметров Wi‑Fi от очков…"
                    : "Жду включения точки доступа…");
        }

        long deadline = System.currentTimeMillis() + waitCap;
        while (System.currentTimeMillis() < deadline) {
            JSONObject o = inbox.poll(500, TimeUnit.MILLISECONDS);
            if (o == null) {
                continue;
            }
            maybeKeepalive(o);
            if (o.optInt("type") != CMD_OPEN_SHARE) {
                continue;
            }
            JSONObject c = o.optJSONObject("content");
            if (c == null) {
                continue;
            }
            String ssid = c.optString("wlanName", "");
            if (ssid.isEmpty()) {
                continue;
            }
            ApInfo fromGlasses = new ApInfo(
                    ssid,
                    c.optString("wlanPassword", "12345678"),
                    c.optString("wlanIP", "192.168.43.1"),
                    c.optInt("wlanPort", 2121),
                    c.optString("dir", ""));
            if (log != null) {
                log.log("Параметры Wi‑Fi получены от очков");
            }
            return fromGlasses;
        }

        // Without a usable reply, an empty advertised name leaves nothing to fall back on.
        if (fallback == null) {
            throw new IllegalStateException(
                    "Не удалось получить параметры Wi‑Fi очков (проверьте имя Bluetooth)");
        }
        // The fallback path adds a fixed 3 s pause after the wait above before returning.
        Thread.sleep(3000);

        if (log != null) {
            log.log("Сеть: " + fallback.ssid + " → " + fallback.ip + ":" + fallback.port);
        }
        return fallback;
    }

    /**
     * Daemon thread that drains inbox once a second and answers 2008 requests; any other message
     * it takes is dropped. It competes with openShare for the same queue, so it belongs after
     * openShare has returned. close stops it through the flag and an interrupt.
     */
    public void startKeepalive() {
        keepaliveRunning = true;
        keepaliveThread = new Thread(() -> {
            while (keepaliveRunning) {
                try {
                    JSONObject o = inbox.poll(1, TimeUnit.SECONDS);
                    if (o != null) {
                        maybeKeepalive(o);
                    }
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    if (log != null) {
                        log.log("Связь с очками: " + e.getMessage());
                    }
                }
            }
        }, "ble-keepalive");
        keepaliveThread.setDaemon(true);
        keepaliveThread.start();
    }

    /**
     * Replies {"type":2008,"content":{"open":1}}; other message types are ignored.
     */
    private void maybeKeepalive(JSONObject o) throws Exception {
        if (o.optInt("type") != CMD_CHECK_AP_CONN) {
            return;
        }
        JSONObject reply = new JSONObject();
        reply.put("type", CMD_CHECK_AP_CONN);
        reply.put("content", new JSONObject().put("open", 1));
        sendCommand(reply);
        if (log != null) {
            log.log("Поддерживаю точку доступа…");
        }
    }

    /**
     * Requires a completed connect. Each framed packet is written without response, 25 ms apart; a
     * 60-byte JSON is (60 + 18) / 19 = 4 chunks plus a header, so 5 writes and 125 ms of sleep. If
     * a write fails to start, an IOException stops the loop and the remaining packets are not
     * sent.
     */
    private void sendCommand(JSONObject obj) throws Exception {
        if (gatt == null || writeChar == null) {
            throw new IllegalStateException("not connected");
        }
        byte[] payload = obj.toString().getBytes(StandardCharsets.UTF_8);
        for (byte[] pkt : BleFraming.frameMessage(payload)) {
            writeChar.setValue(pkt);
            writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            if (!gatt.writeCharacteristic(writeChar)) {
                throw new IOException("GATT write failed to start");
            }
            Thread.sleep(25);
        }
    }

    /**
     * Volatile holder, so a message set on the callback thread is visible to connect after the
     * latch; the last set wins.
     */
    private static final class AtomicReferenceErr {
        private volatile String value;

        void set(String s) {
            this.value = s;
        }

        String get() {
            return value;
        }
    }

    /** SoftAP: SSID = имя BLE без "_LE", пароль {@code 12345678}. */
    private ApInfo fallbackApInfo() {
        String ssid = softapSsidFromBleName(bleName);
        if (ssid == null) {
            return null;
        }
        return new ApInfo(ssid, "12345678", "192.168.43.1", 2121, "");
    }

    /**
     * "ABC_LE" becomes "ABC", other non-empty names are returned unchanged, and null or empty
     * gives null.
     */
    public static String softapSsidFromBleName(String advertisedName) {
        if (advertisedName == null || advertisedName.isEmpty()) {
            return null;
        }
        if (advertisedName.endsWith("_LE")) {
            return advertisedName.substring(0, advertisedName.length() - 3);
        }
        return advertisedName;
    }

    /**
     * Stops keepalive, then disconnects and closes GATT, ignoring exceptions from either call;
     * repeated calls find the fields null and skip those steps.
     */
    public void close() {
        keepaliveRunning = false;
        if (keepaliveThread != null) {
            keepaliveThread.interrupt();
            keepaliveThread = null;
        }
        if (gatt != null) {
            try {
                gatt.disconnect();
            } catch (Exception ignored) {
            }
            try {
                gatt.close();
            } catch (Exception ignored) {
            }
            gatt = null;
        }
        connected = false;
    }
}
