/*
 * Stand-in for usb-serial-for-android's UsbSerialProber: every device is taken as an adapter with
 * one port, and one device always gets the same driver and port.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();
    private final Map<UsbDevice, UsbSerialDriver> drivers = new HashMap<>();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public synchronized UsbSerialDriver probeDevice(UsbDevice device) {
        return drivers.computeIfAbsent(device, d -> {
            List<UsbSerialPort> ports = Collections.singletonList(new UsbSerialPort());
            return () -> ports;
        });
    }
}
