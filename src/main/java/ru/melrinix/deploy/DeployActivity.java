/*
 * Shows a seven-row progress list, a scrolling log and an install button, and hands the deploy run
 * to a DeployController whose callbacks arrive on a worker thread. Every callback is posted to the
 * main-thread Handler before it touches views. The two blocking callbacks show a dialog and hold
 * the worker on a latch until the user answers. Step progress is kept as a string state per step
 * id in stepState and redrawn from it by applyStep. A run starts only once all required runtime
 * permissions are granted, and onDestroy shuts the controller down.
 */
package ru.melrinix.deploy;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import ru.melrinix.deploy.ble.GlassesBleSession;
import ru.melrinix.deploy.net.ApInfo;
import ru.melrinix.deploy.net.SoftApWifi;

/**
 * UI shell — only wires views to {@link DeployController}.
 */
public class DeployActivity extends AppCompatActivity implements DeployController.Ui {

    /**
     * Step ids in display order. applyStep relies on this order to mark each step before the
     * current one as done, and onCreate pairs each id with the title at the same index.
     */
    private static final String[] STEP_IDS = {
            "download", "scan", "ble", "softap", "wifi", "ftp", "done",
    };

    /**
     * Moves worker-thread callbacks onto the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Keyed by step id, filled in STEP_IDS order in onCreate.
     */
    private final Map<String, StepViews> steps = new LinkedHashMap<>();
    /**
     * Holds one of idle, active, done or error per step id; applyStep and onFinished read and
     * change it, and resetUi sets every entry back to idle.
     */
    private final Map<String, String> stepState = new LinkedHashMap<>();

    private MaterialButton installButton;
    private View installGroup;
    private View successCard;
    private TextView status;
    private TextView logView;
    private ScrollView logScroll;

    private DeployController controller;
    private volatile CountDownLatch wifiLatch;
    private volatile DeployController.ChoiceBox deviceChoice;

    /**
     * Views of one inflated step row, looked up once in onCreate.
     */
    private static final class StepViews {
        TextView mark;
        TextView title;
        TextView detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deploy);

        installButton = findViewById(R.id.installButton);
        installGroup = findViewById(R.id.installGroup);
        successCard = findViewById(R.id.successCard);
        status = findViewById(R.id.status);
        logView = findViewById(R.id.logView);
        logScroll = findViewById(R.id.logScroll);

        LinearLayout container = findViewById(R.id.stepsContainer);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Must stay index-aligned with STEP_IDS, since both arrays are read with the same i below.
        int[] titles = {
                R.string.step_download, R.string.step_scan, R.string.step_ble,
                R.string.step_softap, R.string.step_wifi, R.string.step_ftp,
                R.string.step_done,
        };
        for (int i = 0; i < STEP_IDS.length; i++) {
            // Inflated with attachToRoot false, so the row is added explicitly once its title is
            // set.
            View row = inflater.inflate(R.layout.item_step, container, false);
            StepViews v = new StepViews();
            v.mark = row.findViewById(R.id.stepMark);
            v.title = row.findViewById(R.id.stepTitle);
            v.detail = row.findViewById(R.id.stepDetail);
            v.title.setText(titles[i]);
            container.addView(row);
            steps.put(STEP_IDS[i], v);
            stepState.put(STEP_IDS[i], "idle");
        }

        controller = new DeployController(this, this);
        installButton.setOnClickListener(v -> tryStart());
    }

    /**
     * Entry point from the button and from the permission result. It returns early while a run is
     * in progress, and when permissions are missing it requests them and relies on
     * onRequestPermissionsResult to call back here.
     */
    private void tryStart() {
        if (controller.isBusy()) return;
        if (!hasPermissions()) {
            requestPermissions();
            return;
        }
        // Resetting first makes a repeated run begin from idle rows, an empty log and a hidden
        // success card.
        resetUi();
        installButton.setEnabled(false);
        installButton.setText(R.string.installing);
        status.setText(R.string.installing);
        controller.start();
    }

    private boolean hasPermissions() {
        for (String p : requiredPermissions()) {
            if (ContextCompat.checkSelfPermission(this, p)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Location is always required. API 31 and up add the two Bluetooth permissions, and API 33 and
     * up add nearby Wi‑Fi, so API 33 yields four entries and API 30 only one.
     */
    private String[] requiredPermissions() {
        List<String> list = new ArrayList<>();
        list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            list.add(Manifest.permission.BLUETOOTH_SCAN);
            list.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list.add(Manifest.permission.NEARBY_WIFI_DEVICES);
        }
        return list.toArray(new String[0]);
    }

    private void requestPermissions() {
        // 42 is the request code that onRequestPermissionsResult filters on.
        ActivityCompat.requestPermissions(this, requiredPermissions(), /*code*/ 42);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are ignored.
        if (requestCode != 42) return;
        // Rechecks every permission instead of reading grantResults, so a partial grant still ends
        // in the toast.
        if (hasPermissions()) {
            tryStart();
        } else {
            Toast.makeText(this, R.string.need_permissions, Toast.LENGTH_LONG).show();
        }
    }

    private void resetUi() {
        // Undoes the swap that a successful onFinished makes between the install group and the
        // success card.
        installGroup.setVisibility(View.VISIBLE);
        successCard.setVisibility(View.GONE);
        logView.setText("");
        status.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        for (String id : STEP_IDS) {
            stepState.put(id, "idle");
            StepViews v = steps.get(id);
            if (v == null) continue;
            v.mark.setText("○");
            v.mark.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            v.title.setTypeface(Typeface.DEFAULT);
            v.title.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
            v.detail.setText("");
        }
    }

    @Override
    public void onLog(String message) {
        // Called on the worker thread, so both the append and the scroll run on the main thread.
        main.post(() -> {
            logView.append(message + "\n");
            // Posting the scroll again defers it until after the append has been handled, so it
            // reaches the new last line.
            logScroll.post(() -> logScroll.fullScroll(View.FOCUS_DOWN));
        });
    }

    @Override
    public void onStep(String stepId, String detail) {
        main.post(() -> applyStep(stepId, detail));
    }

    /**
     * Steps before stepId become done unless they are already in error. stepId itself becomes
     * active, or done when it is the final step. Steps after it keep their state. For example,
     * onStep("wifi") after "softap" leaves download through softap done, wifi active, and ftp and
     * done unchanged.
     */
    private void applyStep(String stepId, String detail) {
        boolean seenActive = false;
        for (String id : STEP_IDS) {
            if (id.equals(stepId)) {
                stepState.put(id, "done".equals(stepId) ? "done" : "active");
                seenActive = true;
            } else if (!seenActive && !"error".equals(stepState.get(id))) {
                stepState.put(id, "done");
            }
        }
        if ("done".equals(stepId)) {
            stepState.put(stepId, "done");
        }
        // Redraws every row from stepState. The error case changes only the mark and leaves the
        // title style as it was.
        for (String id : STEP_IDS) {
            String st = stepState.get(id);
            StepViews v = steps.get(id);
            if (v == null) continue;
            switch (st) {
                case "done":
                    v.mark.setText("✓");
                    v.mark.setTextColor(ContextCompat.getColor(this, R.color.success));
                    v.title.setTypeface(Typeface.DEFAULT);
                    v.title.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
                    break;
                case "active":
                    v.mark.setText("●");
                    v.mark.setTextColor(ContextCompat.getColor(this, R.color.accent));
                    v.title.setTypeface(Typeface.DEFAULT_BOLD);
                    v.title.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
                    break;
                case "error":
                    v.mark.setText("✗");
                    v.mark.setTextColor(ContextCompat.getColor(this, R.color.error));
                    break;
                default:
                    v.mark.setText("○");
                    v.mark.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
                    break;
            }
        }
        StepViews cur = steps.get(stepId);
        if (cur != null && detail != null) {
            // Details longer than 28 chars are cut to 27 plus an ellipsis, so a 40-char detail
            // shows as 28. A null detail leaves both the row and the status untouched. An empty
            // one clears the row but keeps the status.
            String d = detail.length() > 28 ? detail.substring(0, 27) + "…" : detail;
            cur.detail.setText(d);
        }
        if (detail != null && !detail.isEmpty()) {
            status.setText(detail);
        }
    }

    @Override
    public void onFinished(boolean success, String message) {
        main.post(() -> {
            // The post can run after the activity is gone, so views are left alone then.
            if (isDestroyed()) return;
            installButton.setEnabled(true);
            installButton.setText(R.string.install_button);
            if (success) {
                // Routing through applyStep marks every earlier step that is not in error as done.
                applyStep("done", "Готово");
                installGroup.setVisibility(View.GONE);
                successCard.setVisibility(View.VISIBLE);
                status.setText(R.string.success_head);
                status.setTextColor(ContextCompat.getColor(this, R.color.success));
            } else {
                // Only the first active step is switched to error, because the loop breaks after
                // it. If no step is active, no row changes.
                for (String id : STEP_IDS) {
                    if ("active".equals(stepState.get(id))) {
                        stepState.put(id, "error");
                        StepViews v = steps.get(id);
                        if (v != null) {
                            v.mark.setText("✗");
                            v.mark.setTextColor(ContextCompat.getColor(this, R.color.error));
                            v.title.setTextColor(ContextCompat.getColor(this, R.color.error));
                        }
                        break;
                    }
                }
                status.setText("Ошибка");
                status.setTextColor(ContextCompat.getColor(this, R.color.error));
                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(message != null ? message : "Ошибка")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * Runs on the worker thread and returns the index that the dialog hands over through the
     * ChoiceBox. Cancel gives -1. If the activity is destroyed before the post runs, no dialog
     * appears and the worker stays in await until it is interrupted.
     */
    @Override
    public int pickDevice(final List<GlassesBleSession.FoundDevice> devices)
            throws InterruptedException {
        DeployController.ChoiceBox box = new DeployController.ChoiceBox();
        deviceChoice = box;
        main.post(() -> {
            if (isDestroyed()) return;
            final String[] names = new String[devices.size()];
            for (int i = 0; i < devices.size(); i++) {
                names[i] = devices.get(i).toString();
            }
            // Not cancelable, so the dialog closes only through an item or the cancel button, and
            // both complete the box.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.pick_device_title)
                    .setItems(names, (d, which) -> box.complete(which))
                    .setNegativeButton(R.string.cancel, (d, which) -> box.complete(-1))
                    .setCancelable(false)
                    .show();
        });
        return box.await();
    }

    @Override
    public void promptWifi(final ApInfo ap) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        wifiLatch = latch;
        main.post(() -> {
            if (isDestroyed()) return;
            SoftApWifi.openWifiSettings(this);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.wifi_dialog_title)
                    .setMessage(
                            "Подключитесь к сети очков в настройках Wi\u2011Fi:\n\n"
                                    + "Сеть:  " + ap.ssid + "\n"
                                    + "Пароль:  " + ap.password + "\n\n"
                                    + "Если Android спросит «Нет интернета» — выберите "
                                    + "«Подключиться только сейчас» / Stay connected.\n\n"
                                    + "Затем вернитесь сюда и нажмите «Продолжить».")
                    .setPositiveButton(R.string.wifi_dialog_continue, (d, w) -> latch.countDown())
                    .setCancelable(false)
                    .show();
        });
        latch.await();
    }

    @Override
    protected void onDestroy() {
        if (controller != null) {
            // Shutting down interrupts the worker, so a blocked pickDevice or promptWifi throws
            // InterruptedException and the run ends through the controller's failure path.
            controller.shutdown();
        }
        super.onDestroy();
    }
}
