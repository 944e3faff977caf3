/*
 * Checks the startup version check against the in-process vendor server, and also the version
 * comparison on its own.
 */
package com.selterex.bc7215;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import vendorstub.VendorServer;

public class VersionCheckTest extends AppTestBase {

    private MainActivity launchAgainst(String latestVersion) throws Exception {
        // Port 0 takes a free port; the server answers with the given version, release notes and
        // download link.
        HttpServer server = VendorServer.start(0, latestVersion, "Faster receive", "http://127.0.0.1/bc7215.apk");
        try {
            launch("http://127.0.0.1:" + server.getAddress().getPort());
            // A dialog means a newer version and a toast means none; either one ends the wait.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || ShadowToast.getLatestToast() != null);
            return activity;
        } finally {
            // Stopped once the check has answered; the test only inspects the screen after that.
            server.stop(0);
        }
    }

    @Test
    public void newerVersionOffersDownload() throws Exception {
        launchAgainst("2.10.0");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version available", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("2.10.0"));
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Faster receive"));

        // The positive button opens the download link through a view intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1/bc7215.apk", intent.getDataString());
    }

    @Test
    public void sameVersionIsLatest() throws Exception {
        launchAgainst("2.3.0");
        assertEquals("You already have the latest version.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionsCompareNumericallyPartByPart() {
        // Parts compare as numbers: 10 > 2, even though "1.10" sorts before "1.2" as text.
        assertTrue(VersionChecker.isNewVersionAvailable("1.2", "1.10"));
        assertFalse(VersionChecker.isNewVersionAvailable("1.10", "1.2"));
        // A trailing .0 does not count as newer.
        assertFalse(VersionChecker.isNewVersionAvailable("1.2", "1.2.0"));
        assertTrue(VersionChecker.isNewVersionAvailable("1.2", "1.2.1"));
        // A part that is not a plain number gives no update.
        assertFalse(VersionChecker.isNewVersionAvailable("1.2", "1.3-beta"));
    }
}
