/*
 * Stand-in for usb-serial-for-android's UsbSerialDriver: the ports of one adapter.
 */
package com.hoho.android.usbserial.driver;

import java.util.List;

/**
 * Offers only getPorts, where the library's interface also has getDevice.
 */
public interface UsbSerialDriver {
    List<UsbSerialPort> getPorts();
}
