package ru.melrinix.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeployActivityTest {

    @Test
    public void screenOpensWithInstallAndSevenStepsInOrder() {
        DeployActivity a = Robolectric.buildActivity(DeployActivity.class).setup().get();
        assertTrue(a.findViewById(R.id.installButton).isEnabled());
        LinearLayout steps = a.findViewById(R.id.stepsContainer);
        int[] titles = {R.string.step_download, R.string.step_scan, R.string.step_ble,
                R.string.step_softap, R.string.step_wifi, R.string.step_ftp, R.string.step_done};
        assertEquals(titles.length, steps.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            TextView t = steps.getChildAt(i).findViewById(R.id.stepTitle);
            assertEquals(a.getString(titles[i]), t.getText().toString());
        }
    }
}
