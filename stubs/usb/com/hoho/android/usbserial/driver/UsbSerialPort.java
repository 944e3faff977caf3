/*
 * Stand-in for usb-serial-for-android's UsbSerialPort, which no registry here serves. It stands for
 * the USB serial adapter with a BC7215 at its far end: it keeps the DTR level, reports CTS (ready
 * unless the chip sets it otherwise), records what the app writes, and hands read() the bytes the
 * chip is given to send. It does no protocol work of its own.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class UsbSerialPort {
    public static final int STOPBITS_2 = 2;
    public static final int PARITY_NONE = 0;

    public enum FlowControl { NONE, RTS_CTS }

    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final LinkedBlockingDeque<byte[]> fromChip = new LinkedBlockingDeque<>();
    private volatile boolean dtr;
    private volatile boolean cts = true;
    private boolean opened;

    /** Like an adapter already in use, a port that is open refuses a second open. */
    public synchronized void open(UsbDeviceConnection connection) throws IOException {
        if (opened) {
            throw new IOException("Already open");
        }
        opened = true;
    }

    public synchronized void close() throws IOException {
        opened = false;
    }

    /**
     * Ignores every argument, where the library's port sets the baud rate and framing on the
     * adapter.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
    }

    public void setFlowControl(FlowControl flowControl) throws IOException {
    }

    public void setDTR(boolean value) throws IOException {
        dtr = value;
    }

    public boolean getDTR() throws IOException {
        return dtr;
    }

    public boolean getCTS() throws IOException {
        return cts;
    }

    /**
     * Ignores the timeout and never fails on a closed port, where the library's write throws.
     */
    public void write(byte[] src, int timeout) throws IOException {
        synchronized (written) {
            written.write(src, 0, src.length);
        }
    }

    /**
     * Waits up to timeout ms for bytes from the chip and returns how many it copied into dest.
     */
    public int read(byte[] dest, int timeout) throws IOException {
        try {
            // A timeout of 0 returns at once here, where the library waits with no limit.
            byte[] chunk = fromChip.poll(timeout, TimeUnit.MILLISECONDS);
            if (chunk == null) {
                return 0;
            }
            int len = Math.min(dest.length, chunk.length);
            System.arraycopy(chunk, 0, dest, 0, len);
            if (len < chunk.length) {
                fromChip.addFirst(Arrays.copyOfRange(chunk, len, chunk.length));
            }
            return len;
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** The chip sends these bytes: the next reads return them. */
    public void chipSends(byte... data) {
        fromChip.add(data.clone());
    }

    /** The chip drives its CTS line (false: busy). */
    public void setCTS(boolean value) {
        cts = value;
    }

    /** Everything the app has written since the last call, in order. */
    public byte[] takeWritten() {
        synchronized (written) {
            byte[] data = written.toByteArray();
            written.reset();
            return data;
        }
    }
}
