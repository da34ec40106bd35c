/*
 * The constructor starts the FTP server before anything else, because the port the system picks is
 * read back and later sent in the share reply; it then registers the scan result and a connection
 * interceptor. accept builds the service and wraps the app's GATT callback, so each characteristic
 * write passes through hear before the app sees it. hear feeds packets to one assembler and acts
 * only on a complete, parseable JSON message: 2008 answers are recorded, and 2006 is handed to the
 * single air thread. The share reply, the periodic checks and every notification run on that one
 * thread, so packets of different messages never interleave, and close stops that thread before
 * the server.
 */
package ru.melrinix.deploy.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.net.wifi.WifiManager;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.WifiScanResultBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.melrinix.deploy.ble.BleFraming;
import ru.melrinix.deploy.ble.GlassesBleSession;

/**
 * Stand-in for the smart glasses, a device: advertises its Bluetooth name with service fe86 on
 * Robolectric's Bluetooth shadows, takes the app's GATT connection, answers open share (2006) with
 * its access point and FTP parameters while putting its SSID on air, then checks the access point
 * (2008) every second; serves FTP for real on 127.0.0.1 (Apache FtpServer), anonymous login, into
 * the folder DIR of ftpRoot.
 */
public final class Glasses implements AutoCloseable {
    public static final String DIR = "apk";
    public static final String PASSWORD = "glasses1";

    public final String name;
    public final String ssid;
    public final File ftpRoot;
    /** The app's answers to the 2008 checks. */
    public final List<JSONObject> keepaliveAnswers = new CopyOnWriteArrayList<>();
    public final BluetoothDevice device;
    /** The app's GATT connection is up. */
    public volatile boolean connected;

    private final boolean replies;
    private final FtpServer ftp;
    private final int ftpPort;
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor();
    private final BleFraming.MessageAssembler fromApp = new BleFraming.MessageAssembler();
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    public Glasses(String name, String address) throws Exception {
        this(name, address, true, true);
    }

    /**
     * @param replies  false: silent on 2006
     * @param writable false: the FTP server refuses every store
     */
    public Glasses(String name, String address, boolean replies, boolean writable)
            throws Exception {
        this.name = name;
        this.ssid = name.endsWith("_LE") ? name.substring(0, name.length() - 3) : name;
        this.replies = replies;
        ftpRoot = Files.createTempDirectory("glasses-ftp").toFile();
        new File(ftpRoot, DIR).mkdir();

        BaseUser user = new BaseUser();
        user.setName("anonymous");
        user.setHomeDirectory(ftpRoot.getAbsolutePath());
        user.setAuthorities(writable
                ? List.<Authority>of(new WritePermission()) : List.<Authority>of());
        FtpServerFactory sf = new FtpServerFactory();
        sf.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        sf.getUserManager().save(user);
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        lf.setPort(0);
        sf.addListener("default", lf.createListener());
        ftp = sf.createServer();
        ftp.start();
        ftpPort = sf.getListener("default").getPort();

        Context ctx = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter =
                ((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement(name, true)), -50, 0L));
    }

    /** Flags, the 16-bit service fe86 (when fe86) and the complete local name. */
    public static byte[] advertisement(String name, boolean fe86) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(new byte[] {2, 0x01, 0x06});
        if (fe86) b.writeBytes(new byte[] {3, 0x03, (byte) 0x86, (byte) 0xfe});
        b.write(n.length + 1);
        b.write(0x09);
        b.writeBytes(n);
        return b.toByteArray();
    }

    private void accept(BluetoothGatt g) {
        BluetoothGattService svc = new BluetoothGattService(
                GlassesBleSession.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        svc.addCharacteristic(new BluetoothGattCharacteristic(GlassesBleSession.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(GlassesBleSession.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(
                GlassesBleSession.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        svc.addCharacteristic(notify);

        ShadowBluetoothGatt sg = shadowOf(g);
        sg.addDiscoverableService(svc);
        gatt = g;
        app = sg.getGattCallback();
        // The shadow keeps only the latest write, so every write is heard here on its way.
        sg.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                connected = newState == BluetoothGatt.STATE_CONNECTED;
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c,
                                              int status) {
                hear(c.getValue());
                app.onCharacteristicWrite(g, c, status);
            }
        });
        sg.notifyConnection(device.getAddress());
    }

    private void hear(byte[] packet) {
        String json = fromApp.feed(packet);
        if (json == null) return;
        JSONObject o;
        try {
            o = new JSONObject(json);
        } catch (Exception e) {
            return;
        }
        int type = o.optInt("type");
        if (type == GlassesBleSession.CMD_CHECK_AP_CONN) {
            keepaliveAnswers.add(o);
        } else if (type == GlassesBleSession.CMD_OPEN_SHARE && replies) {
            air.execute(this::openShare);
        }
    }

    private void openShare() {
        WifiManager wm = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        shadowOf(wm).setScanResults(Collections.singletonList(new WifiScanResultBuilder()
                .setSsid("\"" + ssid + "\"").setBssid("02:00:00:00:00:01").build()));
        try {
            send(new JSONObject().put("type", GlassesBleSession.CMD_OPEN_SHARE)
                    .put("content", new JSONObject()
                            .put("wlanName", ssid)
                            .put("wlanPassword", PASSWORD)
                            .put("wlanIP", "127.0.0.1")
                            .put("wlanPort", ftpPort)
                            .put("dir", "/" + DIR)));
            JSONObject check = new JSONObject().put("type", GlassesBleSession.CMD_CHECK_AP_CONN);
            air.scheduleWithFixedDelay(() -> send(check), 1, 1, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a message to the app as notifications, packet by packet, on the glasses' thread. */
    public void send(JSONObject message) {
        air.execute(() -> {
            BluetoothGatt g = gatt;
            if (g == null || shadowOf(g).isClosed()) return;
            for (byte[] p : BleFraming.frameJson(message.toString())) {
                notify.setValue(p);
                app.onCharacteristicChanged(g, notify, p);
            }
        });
    }

    @Override
    public void close() {
        air.shutdownNow();
        ftp.stop();
    }
}
