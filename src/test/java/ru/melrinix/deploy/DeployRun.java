/*
 * Wraps one Robolectric DeployActivity and answers for the phone and its user. The constructor
 * sets the Bluetooth adapter, clears all networks and builds the activity through setup(). until()
 * loops until its condition holds or a deadline passes. On each pass it idles the main looper,
 * answers each new network request callback once, answers the pick and Wi-Fi dialogs, and then
 * sleeps 50 ms. The readers take step marks, status, log, the success card and the error dialog
 * text from the activity's views.
 */
package ru.melrinix.deploy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone and its user around DeployActivity: the Bluetooth switch, the permission
 * dialog, the system Wi-Fi panel and the app's own dialogs, idling the main looper while the job
 * runs.
 */
final class DeployRun {
    /** The item tapped in the pick dialog; -1 taps Cancel. */
    int pick;
    /** The system Wi-Fi panel is refused; the user then joins by hand in the Wi-Fi dialog. */
    boolean refuseWifiPanel;
    /** The user leaves the app's Wi-Fi dialog unanswered. */
    boolean leaveWifiDialog;

    /**
     * Filled in when the pick dialog is seen, and null until then.
     */
    List<String> pickItems;
    /**
     * Set each time the Wi-Fi dialog is seen. leavingTheScreenStopsTheJob waits for it to become
     * non-null.
     */
    String wifiDialogMessage;

    final ActivityController<DeployActivity> controller;
    final DeployActivity activity;
    /**
     * until() rescans the callbacks on every pass, so this set makes sure each callback gets
     * exactly one onAvailable or onUnavailable.
     */
    private final Set<ConnectivityManager.NetworkCallback> answered = new HashSet<>();

    DeployRun(boolean bluetoothOn) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter()).setEnabled(bluetoothOn);
        // Robolectric's default Wi-Fi network would pass for the glasses' access point.
        connectivity().clearAllNetworks();
        // setup() takes the activity through create, start and resume, so its views can be read
        // straight away.
        controller = Robolectric.buildActivity(DeployActivity.class).setup();
        activity = controller.get();
    }

    private static ShadowConnectivityManager connectivity() {
        return shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class));
    }

    void tapInstall() {
        activity.findViewById(R.id.installButton).performClick();
        idle();
    }

    /** Answers the permission request that Install made. */
    void answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[req.requestedPermissions.length];
        Arrays.fill(results, grant
                ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Grants in the shadow application as well, so later permission checks see the grant
            // and not just the result callback.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
        }
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        idle();
    }

    /** Taps Install and grants what it asks for, if anything, which starts the job. */
    void install() {
        tapInstall();
        // When Install asked for nothing, the tap alone has started the job.
        if (shadowOf(activity).getLastRequestedPermission() != null) answerPermissions(true);
    }

    boolean finished() {
        // An enabled Install button is read as the job being over or never started.
        return activity.findViewById(R.id.installButton).isEnabled();
    }

    void untilFinished(long timeoutMs) throws InterruptedException {
        until(this::finished, timeoutMs);
    }

    /** Idles the main looper and answers as a user would until done holds. */
    void until(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // A wall-clock deadline. Passing it throws instead of hanging the test.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("not done in " + timeoutMs + " ms");
            }
            idle();
            answerWifiPanel();
            answerDialogs();
            // The pause gives other threads time to move on between looper idles.
            Thread.sleep(50);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answerWifiPanel() {
        for (ConnectivityManager.NetworkCallback cb
                : new ArrayList<>(connectivity().getNetworkCallbacks())) {
            // add returns false for a callback already answered, so it is skipped.
            if (!answered.add(cb)) continue;
            if (refuseWifiPanel) {
                // A refused panel is reported as onUnavailable. In the activity tests this leads
                // to the app's Wi-Fi dialog.
                cb.onUnavailable();
            } else {
                cb.onAvailable(joinGlassesWifi());
            }
        }
    }

    /** The phone joins the glasses' access point: a Wi-Fi network without internet. */
    private static Network joinGlassesWifi() {
        Network n = ShadowNetwork.newInstance(70);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Registered as a connected TYPE_WIFI network with the TRANSPORT_WIFI transport and no
        // other capability added.
        connectivity().addNetwork(n, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        connectivity().setNetworkCapabilities(n, caps);
        return n;
    }

    private void answerDialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // ShadowDialog keeps every dialog ever shown, so dismissed ones and those that are not
            // AppCompat are skipped.
            if (!d.isShowing() || !(d instanceof AlertDialog)) continue;
            AlertDialog dialog = (AlertDialog) d;
            String title = text(dialog, androidx.appcompat.R.id.alertTitle);
            if (title.equals(activity.getString(R.string.pick_device_title))) {
                ListView list = dialog.getListView();
                pickItems = new ArrayList<>();
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    pickItems.add(String.valueOf(list.getAdapter().getItem(i)));
                }
                if (pick < 0) {
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                } else {
                    // Clicking through the list with a view from its adapter fires the dialog's
                    // item listener at position pick.
                    list.performItemClick(list.getAdapter().getView(pick, null, list), pick, pick);
                }
            } else if (title.equals(activity.getString(R.string.wifi_dialog_title))) {
                wifiDialogMessage = text(dialog, android.R.id.message);
                // A dialog left open is recorded again on every pass but is never answered.
                if (leaveWifiDialog) continue;
                // Adds the glasses' network before tapping the positive button, as a user who
                // joined by hand would.
                joinGlassesWifi();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
        }
    }

    /** The message of the latest error dialog that shows, or null when none does. */
    String errorMessage() {
        String message = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Error dialogs carry the app name as their title. When several are showing, the last
            // one in the list wins.
            if (d.isShowing() && d instanceof AlertDialog
                    && text(d, androidx.appcompat.R.id.alertTitle)
                    .equals(activity.getString(R.string.app_name))) {
                message = text(d, android.R.id.message);
            }
        }
        return message;
    }

    private static String text(Dialog d, int id) {
        TextView t = d.findViewById(id);
        // A missing view gives "" so title comparisons never meet null.
        return t == null ? "" : t.getText().toString();
    }

    /** Each step's mark, in STEP_IDS order. */
    String marks() {
        // One child row per step, each with its own stepMark view.
        LinearLayout steps = activity.findViewById(R.id.stepsContainer);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < steps.getChildCount(); i++) {
            b.append(((TextView) steps.getChildAt(i).findViewById(R.id.stepMark)).getText());
        }
        return b.toString();
    }

    String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    String log() {
        return ((TextView) activity.findViewById(R.id.logView)).getText().toString();
    }

    boolean successShown() {
        return activity.findViewById(R.id.successCard).getVisibility() == View.VISIBLE;
    }
}
