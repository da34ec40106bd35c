/*
 * Connects the device to a SoftAP Wi-Fi network and checks that a TCP endpoint at ap.ip:ap.port
 * answers. joinOrWait first switches Wi-Fi on if needed and waits for the SSID to show up in
 * scans. It then asks the system for that network through a WifiNetworkSpecifier request; if that
 * throws, it prompts the user and polls all Wi-Fi networks, binding the process to a suitable one.
 * The one registered network callback lives in a static slot, so a new request or unbind
 * unregisters the previous one first. Process binding stays in effect after return until unbind
 * clears it.
 */
package ru.melrinix.deploy.net;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Join SoftAP Wi-Fi for FTP.
 *
 * Includes autobind logic (bindToSoftApNetwork) and reachableOn(...) so the
 * process can be strictly bound to the soft-AP interface when needed.
 */
public final class SoftApWifi {

    /**
     * Holds the callback registered by requestSpecifier. releaseCallback takes it out with
     * getAndSet(null), so each stored callback is unregistered at most once, whichever caller gets
     * there first.
     */
    private static final AtomicReference<ConnectivityManager.NetworkCallback> ACTIVE_CB =
            new AtomicReference<>();

    private SoftApWifi() {
    }

    /** Called when the user has to join the SoftAP manually. */
    public interface ManualPrompt {
        /**
         * Called after the settings opener and before manual polling starts; an
         * InterruptedException thrown here propagates straight out of joinOrWait.
         */
        void prompt(ApInfo ap) throws InterruptedException;
    }

    /** Optional callback to open Wi-Fi settings/panel. */
    public interface SettingsOpener {
        void openWifiSettings();
    }

    /**
     * Returns the Network the process was bound to, or null when the port answered with no Wi-Fi
     * candidate bound. Budgets are separate: the scan wait is fixed at 45 s, the system request is
     * capped at 90 s, and manual polling gets the full timeoutMs. So with timeoutMs 120000 the
     * total can exceed two minutes.
     */
    public static Network joinOrWait(Context ctx, ApInfo ap, long timeoutMs, Log log, ManualPrompt prompt, SettingsOpener opener) throws Exception {
        ensureWifiEnabled(ctx, log);
        if (log != null) {
            log.log("Жду появления SoftAP «" + ap.ssid + "» в эфире…");
        }
        waitForSsidVisible(ctx, ap.ssid, 45_000L, log);

        Exception last = null;
        try {
            if (log != null)
                log.log("Системный запрос Wi‑Fi «" + ap.ssid + "» — нажмите «Подключиться» в панели Android");
            // For example, timeoutMs 120000 passes 90000 here, while timeoutMs 30000 passes 30000.
            Network n = requestSpecifier(ctx, ap, Math.min(timeoutMs, 90_000L), log);
            if (n != null) return n;
        } catch (InterruptedException e) {
            // Interruption is rethrown rather than stored in last, so cancelling stops the join
            // instead of dropping into manual mode.
            throw e;
        } catch (Exception e) {
            last = e;
            if (log != null) log.log("Авто‑Wi‑Fi: " + e.getMessage());
        }

        if (log != null)
            log.log("Подключитесь вручную к «" + ap.ssid + "», пароль " + ap.password);
        if (opener != null) opener.openWifiSettings();
        // The deadline is taken after the prompt returns, so time the user spends in a blocking
        // prompt does not count against timeoutMs.
        if (prompt != null) prompt.prompt(ap);

        long deadline = System.currentTimeMillis() + timeoutMs;
        // Each pass searches and rebinds again, so a network that appears after the user joins by
        // hand is picked up on a later pass.
        while (System.currentTimeMillis() < deadline) {
            // prefer to bind process to Wi-Fi iface (so FTP uses Wi-Fi even if cellular has default)
            Network bound = bindToSoftApNetwork(ctx, ap, log);
            if (bound != null) {
                // The bound network is tried first; the plain socket is a second chance within the
                // same pass.
                if (reachableOn(bound, ap.ip, ap.port, 2000) || reachable(ap.ip, ap.port, 2000)) {
                    if (log != null) log.log("SoftAP FTP reachable at " + ap.ip + ":" + ap.port);
                    // return the Network we bound to
                    return bound;
                }
            } else {
                // no candidate found on wifi iface: try default
                if (reachable(ap.ip, ap.port, 2000)) {
                    if (log != null)
                        log.log("SoftAP FTP reachable (default route) at " + ap.ip + ":" + ap.port);
                    // Null tells the caller that no network was bound and the default routing
                    // reached the port.
                    return null;
                }
            }
            Thread.sleep(1000);
        }
        // The message carries the automatic request's error, if there was one, to explain why
        // manual mode was used.
        throw new IOException("SoftAP не доступен " + ap.ip + ":" + ap.port + (last != null ? " (" + last.getMessage() + ")" : ""));
    }

    public static Network joinOrWait(Context ctx, ApInfo ap, long timeoutMs, Log log, ManualPrompt prompt) throws Exception {
        return joinOrWait(ctx, ap, timeoutMs, log, prompt, null);
    }

    /**
     * Best effort only: a failure to enable is swallowed and nothing waits for Wi-Fi to come up;
     * the scan wait that follows absorbs that delay.
     */
    private static void ensureWifiEnabled(Context ctx, Log log) {
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) return;
        if (!wm.isWifiEnabled()) {
            if (log != null) log.log("Wi‑Fi выключен — пробую включить…");
            try {
                wm.setWifiEnabled(true);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Never throws when the SSID is not found; it only logs and returns after the deadline. With
     * no WifiManager or an empty SSID it just sleeps 4 s.
     */
    private static void waitForSsidVisible(Context ctx, String ssid, long timeoutMs, Log log) throws InterruptedException {
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null || ssid == null || ssid.isEmpty()) {
            Thread.sleep(4000);
            return;
        }
        long deadline = System.currentTimeMillis() + timeoutMs;
        int loops = 0;
        while (System.currentTimeMillis() < deadline) {
            try {
                // startScan can be refused or throttled; ignoring that still lets cached results
                // from getScanResults be checked.
                wm.startScan();
            } catch (Exception ignored) {
            }
            List<ScanResult> results = null;
            try {
                results = wm.getScanResults();
            } catch (SecurityException se) {
                // The permission hint is logged only on the first pass, so it is not repeated
                // every 2 s.
                if (log != null && loops == 0)
                    log.log("Нет доступа к Wi‑Fi scan (нужна геолокация / Nearby devices)");
            }
            if (results != null) {
                for (ScanResult r : results) {
                    String s = r.SSID;
                    if (s == null) continue;
                    // Matches the raw, quoted or unquoted form: ssid Cam matches a result of Cam
                    // or of "Cam".
                    if (s.equals(ssid) || s.equals("\"" + ssid + "\"") || stripQuotes(s).equals(ssid)) {
                        if (log != null) log.log("SoftAP видна в эфире («" + ssid + "»)");
                        // Gives a short settle time after the AP becomes visible, before the
                        // connection request goes out.
                        Thread.sleep(1500);
                        return;
                    }
                }
            }
            loops++;
            // loops is 1, 6, 11… here, so progress is logged on the first miss and then about
            // every 10 s.
            if (log != null && (loops % 5) == 1)
                log.log("  … SoftAP ещё не в эфире, жду («" + ssid + "»)");
            Thread.sleep(2000);
        }
        if (log != null)
            log.log("SSID не найдена сканом — всё равно пробую подключиться");
    }

    /**
     * Strips one pair of surrounding quotes only; a string shorter than 2, or a lone quote
     * character, comes back unchanged.
     */
    private static String stripQuotes(String s) {
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
            return s.substring(1, s.length() - 1);
        return s;
    }

    /**
     * Throws IOException on registration failure, on timeout or when the network is unavailable.
     * After binding, it returns the network even if the port never answers within 45 s.
     */
    private static Network requestSpecifier(Context ctx, ApInfo ap, long timeoutMs, Log log) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) throw new IOException("no ConnectivityManager");
        // Drops any earlier request so two specifier requests are never outstanding from this
        // class.
        releaseCallback(cm);

        WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                .setSsid(ap.ssid)
                .build();
        // With a null or empty password the request is for an open network; otherwise it is
        // rebuilt with a WPA2 passphrase.
        if (ap.password != null && !ap.password.isEmpty()) {
            specifier = new WifiNetworkSpecifier.Builder()
                    .setSsid(ap.ssid)
                    .setWpa2Passphrase(ap.password)
                    .build();
        }

        // Removing INTERNET lets a local AP with no uplink satisfy the request.
        NetworkRequest req = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build();

        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Network> netRef = new AtomicReference<>();
        AtomicReference<String> errRef = new AtomicReference<>();
        // Only the first outcome is recorded: available, unavailable or a registration error. The
        // latch is counted down just once.
        AtomicBoolean done = new AtomicBoolean(false);

        ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                if (done.compareAndSet(false, true)) {
                    netRef.set(network);
                    latch.countDown();
                }
            }

            @Override
            public void onUnavailable() {
                if (done.compareAndSet(false, true)) {
                    errRef.set("панель Wi‑Fi закрыта или сеть недоступна");
                    latch.countDown();
                }
            }

            @Override
            public void onLost(Network network) {
                // Only logs; netRef and the process binding are left as they are.
                if (log != null) log.log("SoftAP network lost");
            }
        };

        // Stored before registration so that releaseCallback can unregister it on timeout or
        // error.
        ACTIVE_CB.set(cb);
        Handler handler = new Handler(Looper.getMainLooper());
        CountDownLatch posted = new CountDownLatch(1);
        AtomicReference<Exception> postErr = new AtomicReference<>();
        // requestNetwork takes an int timeout; 90000 fits unchanged, and larger longs are clamped
        // to Integer.MAX_VALUE.
        int timeoutMs32 = (int) Math.min(timeoutMs, Integer.MAX_VALUE);
        handler.post(() -> {
            try {
                cm.requestNetwork(req, cb, handler, timeoutMs32);
            } catch (Exception e) {
                postErr.set(e);
                if (done.compareAndSet(false, true)) {
                    errRef.set(e.getMessage());
                    latch.countDown();
                }
            } finally {
                posted.countDown();
            }
        });
        // The post runs on the main looper. If this method is called on the main thread, the
        // runnable cannot run while this await blocks it, so it fails after 5 s.
        if (!posted.await(5, TimeUnit.SECONDS))
            throw new IOException("не удалось зарегистрировать Wi‑Fi callback");
        if (postErr.get() != null) throw postErr.get();

        // Waits 2 s longer than the system timeout, so onUnavailable normally arrives first. For
        // example, 90000 gives a 92000 ms wait.
        if (!latch.await(timeoutMs + 2000, TimeUnit.MILLISECONDS)) {
            releaseCallback(cm);
            throw new IOException("таймаут системной панели Wi‑Fi");
        }
        if (errRef.get() != null) {
            releaseCallback(cm);
            throw new IOException(errRef.get());
        }
        Network soft = netRef.get();
        if (soft == null) {
            releaseCallback(cm);
            throw new IOException("сеть SoftAP не получена");
        }
        // Binding happens before the port poll, so sockets made by the caller afterwards use the
        // SoftAP even if another network is the default.
        cm.bindProcessToNetwork(soft);
        if (log != null) log.log("Привязка процесса к SoftAP OK");

        // Each pass costs up to a 2 s connect plus a 500 ms sleep.
        long connectDeadline = System.currentTimeMillis() + 45_000;
        while (System.currentTimeMillis() < connectDeadline) {
            if (reachableOn(soft, ap.ip, ap.port, 2000)) {
                if (log != null) log.log("SoftAP FTP ready");
                return soft;
            }
            Thread.sleep(500);
        }
        if (log != null) log.log("FTP порт пока не отвечает, продолжаю…");
        return soft;
    }

    /**
     * Try to bind process to a Wi‑Fi (SoftAP) Network if one exists and reachable to ap.ip:port.
     */
    private static Network bindToSoftApNetwork(Context ctx, ApInfo ap, Log log) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return null;
        Network found = null;
        // Picks the first Wi-Fi network that answers on ip:port within 1.2 s. Failing that, it
        // picks the last Wi-Fi network without validated internet; failing that, it returns null.
        // Each network that does not answer adds up to 1.2 s.
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            if (caps == null) continue;
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;

            // a Wi-Fi network without validated internet access is a SoftAP candidate
            boolean isCandidate = !(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));

            // A network that answers wins even if it has validated internet access.
            if (reachableOn(n, ap.ip, ap.port, 1200)) {
                found = n;
                break;
            } else if (isCandidate) {
                // keep the last candidate if none reachable
                found = n;
            }
        }
        if (found != null) {
            cm.bindProcessToNetwork(found);
            if (log != null) {
                LinkProperties lp = cm.getLinkProperties(found);
                String iface = lp != null ? lp.getInterfaceName() : "?";
                log.log("Привязка к Wi‑Fi iface=" + iface);
            }
            return found;
        }
        return null;
    }

    /**
     * Unregisters the stored callback and passes null to bindProcessToNetwork, which returns the
     * process to default routing.
     */
    public static void unbind(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        releaseCallback(cm);
        cm.bindProcessToNetwork(null);
    }

    /**
     * Safe to call repeatedly, since the slot is emptied first; errors from unregistering are
     * ignored.
     */
    private static void releaseCallback(ConnectivityManager cm) {
        ConnectivityManager.NetworkCallback old = ACTIVE_CB.getAndSet(null);
        if (old != null) {
            try {
                cm.unregisterNetworkCallback(old);
            } catch (Exception ignored) {
            }
        }
    }

    /* ---------------- reachable helpers ---------------- */

    public static boolean reachable(String ip, int port, int timeoutMs) {
        // A TCP connect only. Any IOException, including a timeout, refusal or unresolvable host,
        // yields false.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ip, port), timeoutMs);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Try connect to ip:port while socket is bound to given Network.
     * If net == null fallback to plain reachable().
     */
    public static boolean reachableOn(Network net, String ip, int port, int timeoutMs) {
        if (net == null) return reachable(ip, port, timeoutMs);
        try (Socket s = new Socket()) {
            // The socket is bound before connecting, so the attempt goes over net whatever the
            // process default is.
            net.bindSocket(s); // binds socket to the specific Network
            s.connect(new InetSocketAddress(ip, port), timeoutMs);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /* ---------------- open settings ---------------- */

    public static void openWifiSettings(Context ctx) {
        // Tries the Wi-Fi panel action first and falls back to full Wi-Fi settings if starting it
        // throws; both failures are silent. NEW_TASK allows a non-Activity context.
        try {
            ctx.startActivity(new Intent("android.settings.panel.action.WIFI")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        } catch (Exception ignored) {
        }
        try {
            ctx.startActivity(new Intent("android.settings.WIFI_SETTINGS")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {
        }
    }

    /**
     * Every call site checks for null, so passing null turns logging off.
     */
    public interface Log {
        void log(String m);
    }
}
