package ru.melrinix.deploy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.melrinix.deploy.net.ApkDownloader;
import ru.melrinix.deploy.stubs.CdnServer;
import ru.melrinix.deploy.stubs.Glasses;

/**
 * The app's start under Robolectric: the CDN stand-in serves the APK given as deploy.apk, one
 * glasses stand-in plays each Bluetooth name in deploy.glasses (comma-separated), and a user
 * installs: grants the permissions, taps the item deploy.pick (default 0) in the pick dialog, and
 * accepts the system Wi-Fi panel, or refuses it with deploy.refuseWifiPanel=true and joins by hand.
 * Prints what the screen shows and what the glasses' FTP folders hold. No assertions.
 */
@RunWith(RobolectricTestRunner.class)
public class DeployStart {

    @Test
    public void run() throws Exception {
        File apk = new File(System.getProperty("deploy.apk"));
        List<Glasses> glasses = new ArrayList<>();
        try (CdnServer cdn = new CdnServer(apk)) {
            System.setProperty(ApkDownloader.CDN_URL_PROPERTY, cdn.url());
            int i = 0;
            for (String name : System.getProperty("deploy.glasses", "").split(",")) {
                if (!name.trim().isEmpty()) {
                    glasses.add(new Glasses(name.trim(), String.format("00:11:22:33:44:%02X", ++i)));
                }
            }
            DeployRun run = new DeployRun(true);
            run.pick = Integer.getInteger("deploy.pick", 0);
            run.refuseWifiPanel = Boolean.getBoolean("deploy.refuseWifiPanel");
            run.install();
            run.untilFinished(10 * 60_000L);

            System.out.println("== log\n" + run.log());
            if (run.pickItems != null) System.out.println("== pick dialog: " + run.pickItems);
            if (run.wifiDialogMessage != null) {
                System.out.println("== Wi-Fi dialog:\n" + run.wifiDialogMessage);
            }
            System.out.println("== status: " + run.status());
            System.out.println("== steps: " + run.marks());
            System.out.println("== success card shown: " + run.successShown());
            if (run.errorMessage() != null) System.out.println("== error: " + run.errorMessage());
            for (Glasses g : glasses) {
                File[] files = new File(g.ftpRoot, Glasses.DIR).listFiles();
                for (File f : files) {
                    System.out.println("== " + g.name + " FTP: " + f + " (" + f.length() + " bytes)");
                }
            }
        } finally {
            for (Glasses g : glasses) g.close();
        }
    }
}
