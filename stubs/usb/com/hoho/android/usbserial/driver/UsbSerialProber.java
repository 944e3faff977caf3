/*
 * Stand-in for usb-serial-for-android's UsbSerialProber: a device from a USB serial chip vendor
 * (FTDI, Silicon Labs, Prolific, WCH) is taken as an adapter with one port, and one device always
 * gets the same driver and port. Any other device has no driver.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();
    private static final List<Integer> VENDORS = Arrays.asList(0x0403, 0x10c4, 0x067b, 0x1a86);
    private final Map<UsbDevice, UsbSerialDriver> drivers = new HashMap<>();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public synchronized UsbSerialDriver probeDevice(UsbDevice device) {
        // Only the vendor ID decides here, where the library's table also matches product IDs.
        if (!VENDORS.contains(device.getVendorId())) {
            return null;
        }
        // The library builds a new driver on every probe.
        return drivers.computeIfAbsent(device, d -> {
            List<UsbSerialPort> ports = Collections.singletonList(new UsbSerialPort());
            return () -> ports;
        });
    }
}
