/*
 * Stand-in for usb-serial-for-android's SerialInputOutputManager: run it on a thread of its own and
 * it hands each chunk read from the port to the listener until stop().
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private volatile Listener listener;
    private volatile boolean running = true;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                // The 100 ms read timeout is fixed, where the library lets setReadTimeout change
                // it.
                int len = port.read(buffer, 100);
                Listener current = listener;
                if (len > 0 && current != null) {
                    current.onNewData(Arrays.copyOf(buffer, len));
                }
            }
        } catch (IOException e) {
            Listener current = listener;
            if (current != null) {
                current.onRunError(e);
            }
        }
    }
}
