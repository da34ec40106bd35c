/*
 * Robolectric tests that drive DeployActivity through DeployRun. A local CdnServer serves a fixed
 * random APK, and Glasses objects answer on Bluetooth and FTP. Step state is read as a string of
 * seven marks in screen order: download, scan, BLE, soft AP, Wi-Fi, FTP, done. ✓ means passed, ✗
 * failed, ● current and ○ not reached. The tests cover the layout, the permission flow, a full
 * deploy, device picking and cancel, the manual Wi-Fi fallback, a failure at each stage, stopping
 * the job when the screen is destroyed, and the mark rules.
 */
package ru.melrinix.deploy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ru.melrinix.deploy.net.ApkDownloader;
import ru.melrinix.deploy.stubs.CdnServer;
import ru.melrinix.deploy.stubs.Glasses;

@RunWith(RobolectricTestRunner.class)
public class DeployActivityTest {
    /**
     * Upper bound for one job. until() polls every 50 ms and throws IllegalStateException once the
     * time has passed.
     */
    private static final long JOB_MS = 120_000L;

    private File apk;
    private CdnServer cdn;
    private final List<Glasses> glasses = new ArrayList<>();

    @Before
    public void serveApk() throws Exception {
        // Seed 7 gives the same 200 000 bytes on every run, and the byte-for-byte comparison
        // against the uploaded file uses them.
        byte[] bytes = new byte[200_000];
        new Random(7).nextBytes(bytes);
        apk = Files.createTempFile("glasses", ".apk").toFile();
        Files.write(apk.toPath(), bytes);
        cdn = new CdnServer(apk);
        // Points ApkDownloader at the local server. stop() clears the property so later tests see
        // the default URL again.
        System.setProperty(ApkDownloader.CDN_URL_PROPERTY, cdn.url());
    }

    @After
    public void stop() {
        for (Glasses g : glasses) g.close();
        cdn.close();
        System.clearProperty(ApkDownloader.CDN_URL_PROPERTY);
    }

    private Glasses glasses(String name, String address, boolean writable) throws Exception {
        // The third argument is always true here. Passing writable=false is what produces the FTP
        // 550 refusal in failingStepEndsInTheErrorDialog.
        Glasses g = new Glasses(name, address, true, writable);
        glasses.add(g);
        return g;
    }

    private static byte[] uploaded(Glasses g) throws Exception {
        // Exactly one file must sit in the glasses' folder. Any other count returns null, which
        // fails assertArrayEquals.
        File[] files = new File(g.ftpRoot, Glasses.DIR).listFiles();
        return files.length == 1 ? Files.readAllBytes(files[0].toPath()) : null;
    }

    @Test
    public void screenOpensWithInstallAndSevenStepsInOrder() {
        DeployRun run = new DeployRun(true);
        assertTrue(run.activity.findViewById(R.id.installButton).isEnabled());
        LinearLayout steps = run.activity.findViewById(R.id.stepsContainer);
        int[] titles = {R.string.step_download, R.string.step_scan, R.string.step_ble,
                R.string.step_softap, R.string.step_wifi, R.string.step_ftp, R.string.step_done};
        assertEquals(titles.length, steps.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            TextView t = steps.getChildAt(i).findViewById(R.id.stepTitle);
            assertEquals(run.activity.getString(titles[i]), t.getText().toString());
        }
    }

    @Test
    public void installAsksForPermissionsAndStartsOnceGranted() throws Exception {
        DeployRun run = new DeployRun(false);
        run.tapInstall();
        // Install must ask for permissions with request code 42.
        assertEquals(42, shadowOf(run.activity).getLastRequestedPermission().requestCode);

        // On denial a toast appears, Install is enabled again and no step has started, so all
        // seven marks are ○.
        run.answerPermissions(false);
        assertEquals(run.activity.getString(R.string.need_permissions),
                ShadowToast.getTextOfLatestToast());
        assertTrue(run.finished());
        assertEquals("○○○○○○○", run.marks());

        run.tapInstall();
        run.answerPermissions(true);
        // Bluetooth is off in this run, so once permissions are granted the download passes and
        // the scan step fails.
        run.untilFinished(JOB_MS);
        assertEquals("Bluetooth выключен", run.errorMessage());
        assertEquals("✓✗○○○○○", run.marks());
    }

    @Test
    public void wholeDeployPutsTheApkOnTheGlasses() throws Exception {
        Glasses g = glasses("M6_LE", "00:11:22:33:44:01", true);
        DeployRun run = new DeployRun(true);
        run.install();
        run.untilFinished(JOB_MS);

        assertArrayEquals(Files.readAllBytes(apk.toPath()), uploaded(g));
        assertEquals("✓✓✓✓✓✓✓", run.marks());
        assertTrue(run.successShown());
        assertEquals(View.GONE, run.activity.findViewById(R.id.installGroup).getVisibility());
        assertNull(run.errorMessage());
    }

    @Test
    public void pickDialogChoosesTheGlassesAndCancelFails() throws Exception {
        Glasses a = glasses("A_LE", "00:11:22:33:44:01", true);
        Glasses b = glasses("B_LE", "00:11:22:33:44:02", true);
        DeployRun run = new DeployRun(true);
        run.pick = 1;
        run.install();
        // The pick list's order is not fixed, so item 1 is mapped back to its glasses by the name
        // prefix of its text.
        run.until(() -> a.connected || b.connected, JOB_MS);
        assertEquals(2, run.pickItems.size());
        Glasses picked = run.pickItems.get(1).startsWith("A_LE") ? a : b;
        assertTrue(picked.connected);
        assertFalse((picked == a ? b : a).connected);
        // Ends the first activity before the cancel run builds a second one.
        run.controller.destroy();

        DeployRun cancel = new DeployRun(true);
        // -1 taps Cancel, which fails the scan step with "Устройство не выбрано".
        cancel.pick = -1;
        cancel.install();
        cancel.untilFinished(JOB_MS);
        assertEquals("Устройство не выбрано", cancel.errorMessage());
        assertEquals("✓✗○○○○○", cancel.marks());
    }

    @Test
    public void refusedWifiPanelLeadsToTheWifiDialogAndStillSucceeds() throws Exception {
        Glasses g = glasses("E6_LE", "00:11:22:33:44:01", true);
        DeployRun run = new DeployRun(true);
        run.refuseWifiPanel = true;
        run.install();
        run.untilFinished(JOB_MS);

        // The dialog has to show the network name E6 and the password on lines of their own.
        assertTrue(run.wifiDialogMessage.contains("Сеть:  E6\n"));
        assertTrue(run.wifiDialogMessage.contains("Пароль:  " + Glasses.PASSWORD + "\n"));
        assertTrue(run.successShown());
        assertArrayEquals(Files.readAllBytes(apk.toPath()), uploaded(g));
    }

    @Test
    public void failingStepEndsInTheErrorDialog() throws Exception {
        // Four failures in turn. No glasses fails the scan. Bluetooth off fails the scan. A wrong
        // CDN path fails the download. Read-only glasses fail only the FTP step.
        DeployRun none = new DeployRun(true);
        none.install();
        none.untilFinished(JOB_MS);
        assertTrue(none.errorMessage().startsWith("Очки не найдены"));
        assertEquals("✓✗○○○○○", none.marks());

        DeployRun off = new DeployRun(false);
        off.install();
        off.untilFinished(JOB_MS);
        assertEquals("Bluetooth выключен", off.errorMessage());
        assertEquals("✓✗○○○○○", off.marks());

        // The extra suffix makes the server answer 404, so the first step fails and the rest stay
        // ○. The URL is restored before the next case.
        System.setProperty(ApkDownloader.CDN_URL_PROPERTY, cdn.url() + ".missing");
        DeployRun notFound = new DeployRun(true);
        notFound.install();
        notFound.untilFinished(JOB_MS);
        assertEquals("CDN ответил HTTP 404", notFound.errorMessage());
        assertEquals("✗○○○○○○", notFound.marks());
        System.setProperty(ApkDownloader.CDN_URL_PROPERTY, cdn.url());

        glasses("G1_LE", "00:11:22:33:44:01", false);
        DeployRun refused = new DeployRun(true);
        refused.install();
        refused.untilFinished(JOB_MS);
        assertTrue(refused.errorMessage().startsWith("FTP запись отклонена: 550"));
        assertEquals("✓✓✓✓✓✗○", refused.marks());
        assertTrue(refused.finished());
    }

    @Test
    public void leavingTheScreenStopsTheJob() throws Exception {
        Glasses g = glasses("Mono_LE", "00:11:22:33:44:01", true);
        DeployRun run = new DeployRun(true);
        run.refuseWifiPanel = true;
        run.leaveWifiDialog = true;
        run.install();
        // The Wi-Fi dialog is left open, so the job stays waiting with BLE connected.
        run.until(() -> run.wifiDialogMessage != null, JOB_MS);
        assertTrue(g.connected);

        // After the full teardown, the job must log an error and drop the glasses' BLE connection.
        run.controller.pause().stop().destroy();
        run.until(() -> run.log().contains("ERROR: ") && !g.connected, JOB_MS);
        DeployRun.idle();
        // Idling once more proves no error dialog was posted after the activity was destroyed.
        assertNull("no dialog on the destroyed screen", run.errorMessage());
    }

    @Test
    public void stepRules() {
        DeployRun run = new DeployRun(true);
        DeployActivity a = run.activity;
        // A step id marks every earlier step ✓ and itself ●, and its detail also goes to the
        // status line.
        a.onStep("wifi", "«E6»");
        DeployRun.idle();
        assertEquals("✓✓✓✓●○○", run.marks());
        assertEquals("«E6»", run.status());

        // A failure turns the current step ✗.
        a.onFinished(false, "boom");
        DeployRun.idle();
        assertEquals("✓✓✓✓✗○○", run.marks());
        assertEquals("boom", run.errorMessage());

        String detail = "0123456789012345678901234567890123456789";
        // The 40-character detail shows in the step row as its first 27 characters plus "…". The
        // status keeps the full text.
        a.onStep("ftp", detail);
        DeployRun.idle();
        assertEquals("✓✓✓✓✗●○", run.marks());
        LinearLayout steps = a.findViewById(R.id.stepsContainer);
        TextView ftpDetail = steps.getChildAt(5).findViewById(R.id.stepDetail);
        assertEquals(detail.substring(0, 27) + "…", ftpDetail.getText().toString());

        // An unknown id with a null detail marked FTP and done ✓ and left the status unchanged.
        a.onStep("unknown", null);
        DeployRun.idle();
        assertEquals("✓✓✓✓✗✓✓", run.marks());
        assertEquals(detail, run.status());
    }
}
