/*
 * Runs one deploy job on a single-thread executor. The job downloads an APK into the cache, scans
 * BLE for the glasses, connects, has them open a SoftAP, joins its Wi‑Fi and uploads the APK over
 * FTP. Progress goes to Ui.onStep and Ui.onLog from the worker thread, and the user is consulted
 * through the blocking pickDevice and promptWifi calls. The volatile busy flag keeps a second
 * start from overlapping and is cleared only in the job's finally block, after SoftApWifi.unbind
 * and closing the BLE session. Any exception ends the job with onFinished(false, ...).
 */
package ru.melrinix.deploy;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import ru.melrinix.deploy.ble.GlassesBleSession;
import ru.melrinix.deploy.net.ApInfo;
import ru.melrinix.deploy.net.ApkDownloader;
import ru.melrinix.deploy.net.FtpUploader;
import ru.melrinix.deploy.net.SoftApWifi;

/**
 * Orchestrates the full deploy flow off the UI thread.
 * <p>
 * UI callbacks happen on a background worker thread — the host should
 * post to the main thread when touching views.
 */
public final class DeployController {

    public interface Ui {
        void onLog(String message);

        void onStep(String stepId, String detail);

        /**
         * Block worker until user picks index (0‑based) or cancels.
         * @return chosen index, or -1 if cancelled.
         */
        int pickDevice(List<GlassesBleSession.FoundDevice> devices) throws InterruptedException;

        /** Block worker until user confirms joining the glasses' Wi-Fi network. */
        void promptWifi(ApInfo ap) throws InterruptedException;

        void onFinished(boolean success, String message);
    }

    private final Context context;
    private final Ui ui;
    /**
     * One thread, so jobs never run in parallel. shutdownNow in shutdown interrupts it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written on the worker in finally and read from the UI thread through isBusy.
     */
    private volatile boolean busy;

    public DeployController(Context context, Ui ui) {
        // The worker uses this context for the cache dir, the BLE scan and the Wi‑Fi calls.
        this.context = context.getApplicationContext();
        this.ui = ui;
    }

    public boolean isBusy() {
        return busy;
    }

    public void start() {
        if (busy) return;
        busy = true;
        executor.execute(this::runJob);
    }

    private void runJob() {
        GlassesBleSession ble = null;
        try {
            step("download", "CDN…");
            File apk = ApkDownloader.download(
                    new File(context.getCacheDir(), "MelriNix-deploy"),
                    this::log);
            step("download", apk.getName());

            step("scan", "Сканирование…");
            List<GlassesBleSession.FoundDevice> found = GlassesBleSession.scan(
                    context, 8000L, this::log);
            if (found.isEmpty()) {
                throw new IllegalStateException(
                        "Очки не найдены. Включите их и закройте стоковое приложение.");
            }
            for (GlassesBleSession.FoundDevice f : found) {
                log("  found: " + f);
            }

            // A single result is used directly; with more, the user chooses. Cancel (-1) or an
            // out-of-range index fails the job.
            GlassesBleSession.FoundDevice pick = found.get(0);
            if (found.size() > 1) {
                int idx = ui.pickDevice(found);
                if (idx < 0 || idx >= found.size()) {
                    throw new IllegalStateException("Устройство не выбрано");
                }
                pick = found.get(idx);
            }
            // Falls back to the device address when the advertised name is empty.
            step("ble", pick.name.isEmpty() ? pick.device.getAddress() : pick.name);

            ble = new GlassesBleSession(context, this::log);
            ble.connect(pick.device, pick.name);

            step("softap", "Открытие точки доступа…");
            // Waits at most 60 s here, against 8 s for the scan and 180 s for the Wi‑Fi join.
            ApInfo ap = ble.openShare(60_000L);
            log("SoftAP: SSID=" + ap.ssid + " pass=" + ap.password
                    + " ftp://" + ap.ip + ":" + ap.port + "/");
            // The keepalive starts before the fixed 2500 ms pause and the Wi‑Fi join, and finally
            // ends it by closing the session.
            ble.startKeepalive();
            Thread.sleep(2500);

            step("wifi", "«" + ap.ssid + "»");
            // Two fallbacks are handed over here: a blocking user prompt through ui.promptWifi,
            // and opening the Wi‑Fi settings.
            SoftApWifi.joinOrWait(
                    context, ap, 180_000L,
                    this::log,
                    a -> ui.promptWifi(a),
                    () -> SoftApWifi.openWifiSettings(context));
            log("Wi\u2011Fi SoftAP доступен");

            step("ftp", apk.getName());
            // The returned string becomes the detail of the done step.
            String rev = FtpUploader.upload(ap, apk, null, this::log);
            step("done", rev);
            ui.onFinished(true, "APK на устройстве");
        } catch (Exception e) {
            log("ERROR: " + e.getMessage());
            ui.onFinished(false, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            SoftApWifi.unbind(context);
            if (ble != null) {
                ble.close();
            }
            // Cleared last, so isBusy stays true until the cleanup above has run.
            busy = false;
        }
    }

    private void log(String m) {
        ui.onLog(m);
    }

    private void step(String id, String detail) {
        ui.onStep(id, detail);
        log("[" + id + "] " + detail);
    }

    public void shutdown() {
        executor.shutdownNow();
    }

    /** Simple latch-box for UI → worker hand-off. */
    public static final class ChoiceBox {
        private final CountDownLatch latch = new CountDownLatch(1);
        private final AtomicReference<Integer> value = new AtomicReference<>(-1);

        /**
         * The value is stored before the latch counts down, so the waiting thread reads it after
         * await. Only the first call releases the waiter; later calls only overwrite the value.
         */
        public void complete(int v) {
            value.set(v);
            latch.countDown();
        }

        /**
         * Blocks until complete is called. A null value maps to -1.
         */
        public int await() throws InterruptedException {
            latch.await();
            Integer v = value.get();
            return v == null ? -1 : v;
        }
    }
}
