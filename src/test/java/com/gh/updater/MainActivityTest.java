/*
 * Drives the launcher under Robolectric and checks its two outcomes. Accepting consent keeps the
 * activity open and shows a toast. Rejecting takes two taps, one on the consent dialog and one on
 * the confirmation it opens, before the activity finishes. The button ids and the text collector
 * come from PrivacyHelperTest.
 */
package com.gh.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    /** Starts the app as the launcher does and returns the consent dialog it shows. */
    private Dialog start() {
        // setup() runs the lifecycle through resume, so onCreate has already shown the dialog when
        // this returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        assertTrue(PrivacyHelperTest.texts(consent).contains("欢迎来到Updater"));
        return consent;
    }

    @Test
    public void acceptKeepsTheAppOpenWithAToast() {
        start().findViewById(PrivacyHelperTest.ACCEPT_ID).performClick();
        assertEquals("已同意", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rejectThenExitFinishesTheApp() {
        start().findViewById(PrivacyHelperTest.REJECT_ID).performClick();
        // The first reject only swaps in the confirmation dialog, so the activity must still be
        // open here.
        assertFalse(activity.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(PrivacyHelperTest.REJECT_ID).performClick();
        assertTrue(activity.isFinishing());
    }
}
