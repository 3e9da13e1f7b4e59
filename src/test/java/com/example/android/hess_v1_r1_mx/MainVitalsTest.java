/*
 * Robolectric tests for the main vitals screen. They check that each device section's label, row,
 * divider and Advanced button is visible when no device is marked hidden, and that each button
 * starts the matching advanced screen, which must open without finishing. They also check that one
 * settings flag hides exactly the sections tied to it. SECTIONS drives both tests, and flags()
 * writes the settings tags that the main screen reads.
 */
package com.example.android.hess_v1_r1_mx;

import static com.example.android.hess_v1_r1_mx.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainVitalsTest {

    /** Each section's label, row, divider and Advanced button, and the screen it opens. */
    private static final Object[][] SECTIONS = {
        {"pulseox", R.id.pulseoxlabel, R.id.pulseoxlinearlayout, R.id.pulseoxdivider,
                R.id.AdvancedPulseOxButton, hess_advpulseox_activity.class},
        {"therm", R.id.thermlabel, R.id.thermlinearlayout, R.id.thermdivider,
                R.id.AdvancedThermometerButton, hess_advtherm_activity.class},
        {"capno", R.id.capnolabel, R.id.capnolinearlayout, R.id.capnodivider,
                R.id.AdvancedCapnoButton, hess_advcapno_activity.class},
        {"bpm", R.id.bplabel, R.id.bplinearlayout, R.id.bpdivider,
                R.id.AdvancedBPMButton, hess_advbpm_activity.class},
        {"ekg", R.id.ekglabel, R.id.ekglinearlayout, R.id.ekgdivider,
                R.id.AdvancedEKGButton, hess_advekg_activity.class},
        {"gcm", R.id.gcmlabel, R.id.gcmlinearlayout, R.id.gcmdivider,
                R.id.AdvancedGCMButton, hess_advgcm_activity.class},
        {"fetal", R.id.conlabel, R.id.conlinearlayout, R.id.condivider,
                R.id.AdvancedConButton, hess_advcon_activity.class},
        {"fetal", R.id.fhr1label, R.id.fhr1linearlayout, R.id.fhr1divider,
                R.id.AdvancedFHR1Button, hess_advfhr1_activity.class},
        {"fetal", R.id.fhr2label, R.id.fhr2linearlayout, R.id.fhr2divider,
                R.id.AdvancedFHR2Button, hess_advfhr2_activity.class},
        {"gluco", R.id.glucolabel, R.id.glucolinearlayout, R.id.glucodivider,
                R.id.AdvancedGLUCOButton, hess_advgluco_activity.class},
        {"dopp", R.id.dopplabel, R.id.dopplinearlayout, R.id.doppdivider,
                R.id.AdvancedDOPPButton, hess_advdopp_activity.class},
        {"sounds", R.id.soundslabel, R.id.soundslinearlayout, R.id.soundsdivider,
                R.id.AdvancedSOUNDSButton, hess_advsounds_activity.class},
        {"qbl", R.id.qbllabel, R.id.qbllinearlayout, R.id.qbldivider,
                R.id.AdvancedQBLButton, hess_advqbl_activity.class},
        {"lapins", R.id.lapinslabel, R.id.lapinslinearlayout, R.id.lapinsdivider,
                R.id.AdvancedLAPINSButton, hess_advlapins_activity.class},
        {"paceadj", R.id.paceadjlabel, R.id.paceadjlinearlayout, R.id.paceadjdivider,
                R.id.AdvancedPACEADJButton, hess_advpaceadj_activity.class},
    };

    @Before
    public void setUp() {
        bluetoothOn();
    }

    /**
     * For example, flags("capno") gives "<capnohidden>Yes</capnohidden>" and "No" for the other 12
     * devices. An empty string matches none of them, so every flag is "No".
     */
    private static String flags(String yes) {
        StringBuilder tags = new StringBuilder();
        for (String device : new String[] {"pulseox", "therm", "capno", "bpm", "ekg", "gcm",
                "fetal", "gluco", "dopp", "sounds", "qbl", "lapins", "paceadj"}) {
            String value = device.equals(yes) ? "Yes" : "No";
            tags.append("<").append(device).append("hidden>").append(value)
                    .append("</").append(device).append("hidden>");
        }
        return tags.toString();
    }

    /**
     * A section counts as shown only if all four of its views are VISIBLE, so a section with a
     * single hidden view fails.
     */
    private static boolean shown(Activity screen, Object[] section) {
        boolean shown = true;
        for (int i = 1; i <= 4; i++) {
            shown &= screen.findViewById((Integer) section[i]).getVisibility() == View.VISIBLE;
        }
        return shown;
    }

    @Test
    public void everySectionShowsAndItsButtonOpensItsAdvancedScreen() throws Exception {
        writeSettings(flags(""));
        hess_main_activity screen = start(hess_main_activity.class);
        for (Object[] section : SECTIONS) {
            // The prefix is the assert message, so a failure names the section.
            assertTrue(section[0].toString(), shown(screen, section));
            screen.findViewById((Integer) section[4]).performClick();
            // Each click is expected to start one activity, which is taken off the queue here so
            // the next row sees its own intent.
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(((Class<?>) section[5]).getName(), started.getComponent().getClassName());
            // The opened screen is built with the very intent the button sent, so it gets whatever
            // extras the main screen adds.
            Activity opened = Robolectric.buildActivity((Class<? extends Activity>) section[5],
                    started).setup().get();
            assertFalse(opened.isFinishing());
        }
    }

    @Test
    public void aHiddenFlagHidesItsSections() throws Exception {
        // "fetal" is tried because it must hide three sections at once, and "capno" is a device
        // with a single section.
        for (String hidden : new String[] {"capno", "fetal"}) {
            writeSettings(flags(hidden));
            hess_main_activity screen = start(hess_main_activity.class);
            for (Object[] section : SECTIONS) {
                // Every other section must stay visible while the hidden one's views are all gone.
                assertEquals(hidden + " hides " + section[0] + "?", !section[0].equals(hidden),
                        shown(screen, section));
            }
        }
    }
}
