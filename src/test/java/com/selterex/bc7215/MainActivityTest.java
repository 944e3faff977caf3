/*
 * Checks the main screen at start, that its pages still drive the activity after recreation, and
 * the two-press back exit.
 */
package com.selterex.bc7215;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startsWithFieldsDisabledAndVersionShown() throws Exception {
        launch(deadUrl());
        assertFalse(activity.findViewById(R.id.edit_text_format).isEnabled());
        assertFalse(activity.findViewById(R.id.edit_text_data).isEnabled());
        assertFalse(activity.findViewById(R.id.edit_text_bitlen).isEnabled());
        assertEquals("32", text(R.id.edit_text_bitlen));
        assertEquals("BC7215 Android Demo V2.3.0", text(R.id.textView));
    }

    @Test
    public void pagesStayWiredAfterRecreation() throws Exception {
        launch(deadUrl());
        swipe(-1);
        // Recreation builds a new activity and new fragments, so the field is refreshed and the
        // looper idled before use.
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        swipe(1);
        click(R.id.button_mode_switch);
        // This status line shows that the first tab's button reaches the new activity.
        assertTrue(status().endsWith("Not connected\n"));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        launch(deadUrl());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(ShadowToast.showedToast("Press back again to exit"));
        // The first back only shows a toast; a second back within two seconds finishes the
        // activity.
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
