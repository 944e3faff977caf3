/*
 * Runs as a program rather than as part of the test suite. main hands the one test to JUnit, whose
 * Robolectric runner starts MainActivity, and the test waits for the version check to show a toast
 * or a dialog. It then prints each label, button and field, and the status. Failures print their
 * stack traces and set exit code 1, so the shell sees the outcome.
 */
package com.selterex.bc7215;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The start: runs MainActivity under Robolectric, the app's host here, waits for its version check
 * and prints what the screen shows. `mvn -q test-compile exec:java`, with -Dvendor.url=URL to point
 * it at another vendor service. Surefire does not pick this class up.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowMain {

    public static void main(String[] args) {
        // Set before JUnit runs the class, so the Robolectric runner sees it.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(ShowMain.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The wait ends on a toast, a dialog, or after 15 seconds of real time; on a timeout the
        // screen is printed anyway.
        long end = System.currentTimeMillis() + 15000;
        while (ShadowToast.getLatestToast() == null && ShadowAlertDialog.getLatestAlertDialog() == null
                && System.currentTimeMillis() < end) {
            // Advances the paused main looper by 50 ms of simulated time, then sleeps so the
            // version request's thread can answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        System.out.println("[" + activity.getTitle() + "]");
        System.out.println("Title:  " + text(activity, R.id.text_view_title1));
        System.out.println("Tab 1:  " + text(activity, R.id.textView) + "  [" + text(activity, R.id.button_mode_switch)
                + "] [" + text(activity, R.id.button_read_mod) + "] [" + text(activity, R.id.button_read_busy)
                + "] [" + text(activity, R.id.button_complex_switch) + "]");
        System.out.println("Format: " + field(activity, R.id.edit_text_format));
        System.out.println("Data:   " + field(activity, R.id.edit_text_data));
        System.out.println("Bits:   " + field(activity, R.id.edit_text_bitlen));
        System.out.println("[" + text(activity, R.id.button_init) + "] [" + text(activity, R.id.button_load_format)
                + "] [" + text(activity, R.id.button_send_data) + "]");
        System.out.println("Status:\n" + text(activity, R.id.text_view_status));
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast:  " + ShadowToast.getTextOfLatestToast());
        }
        // Null when the check ended with a toast or did not end in time.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            // Both buttons are read, so the dialog is expected to have a positive and a negative
            // button.
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage()
                    + "\n[" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
                    + "] [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
        }
    }

    private static String text(MainActivity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static String field(MainActivity activity, int id) {
        TextView view = activity.findViewById(id);
        // Marks the fields the app has disabled, as it does at start.
        return view.getText() + (view.isEnabled() ? "" : "  (disabled)");
    }
}
