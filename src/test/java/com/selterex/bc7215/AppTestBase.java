/*
 * Base for the app's Robolectric tests. Each test launches MainActivity against a chosen vendor
 * address, plugs in USB adapters through the shadowed UsbManager, drives views by click and text,
 * and polls for results. The main looper stays paused, so every wait alternates idling it with
 * real sleeps; this lets work posted from background threads finish on the main thread. launch
 * must run before attach, click or status, which all go through the activity field, and closeApp
 * tears the activity down and clears the address after each test.
 */
package com.selterex.bc7215;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity as the launcher does, attaches USB devices as the system would, and waits
 * on the app's background threads while the paused main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.SystemUsbManager.class)
public abstract class AppTestBase {
    /**
     * Counts adapters across all tests so each one gets a distinct device name.
     */
    private static int devices;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** As the system does, openDevice gives no connection to a device the app may not use. */
    @Implements(UsbManager.class)
    public static class SystemUsbManager extends ShadowUsbManager {
        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // A null connection sends the app down its no-permission path instead of opening the
            // port.
            return device != null && hasPermission(device) ? super.openDevice(device) : null;
        }
    }

    /** A vendor.url where nothing answers. */
    protected static String deadUrl() throws IOException {
        // Port 0 asks the system for a free port; the socket closes on return, so nothing listens
        // there and requests are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    protected MainActivity launch(String vendorUrl) {
        // Set before setup, because requests made during startup read it too.
        System.setProperty("vendor.url", vendorUrl);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    @After
    public void closeApp() {
        // Null when a test has already torn the activity down itself and cleared the field.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        System.clearProperty("vendor.url");
    }

    /** Plugs in a new adapter; the app may use it when permitted. */
    protected UsbDevice attach(boolean permitted) {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        // A distinct name, such as /dev/bus/usb/001/3 for the third adapter, keeps the devices
        // apart in the manager's device list.
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/" + (++devices));
        ReflectionHelpers.setField(device, "mVendorId", 0x0403);
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /** The port the app opens for this device: the chip's end of the cable. */
    protected static UsbSerialPort port(UsbDevice device) {
        return UsbSerialProber.getDefaultProber().probeDevice(device).getPorts().get(0);
    }

    /** Plugs in a permitted adapter and presses Init. */
    protected UsbSerialPort connect() {
        UsbSerialPort port = port(attach(true));
        click(R.id.button_init);
        waitFor(() -> status().contains("Connected"));
        return port;
    }

    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails after ten seconds of real time rather than hanging the test.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the main-looper tasks due within 30 ms of simulated time, then sleeps briefly
            // so background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Drags the pager by one page: -1 to the next page, 1 back to the previous one. */
    protected void swipe(int direction) {
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        // With direction -1 the target is the current page plus one, and the drag moves 80% of the
        // pager's width to the left.
        int target = pager.getCurrentItem() - direction;
        pager.beginFakeDrag();
        pager.fakeDragBy(direction * pager.getWidth() * 0.8f);
        pager.endFakeDrag();
        waitFor(() -> pager.getCurrentItem() == target && !pager.isFakeDragging());
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        // Runs whatever the click posted to the main looper before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, with no key events.
     */
    protected void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected String status() {
        return text(R.id.text_view_status);
    }
}
