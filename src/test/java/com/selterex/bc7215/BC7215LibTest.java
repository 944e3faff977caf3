/*
 * Drives BC7215Lib directly on a port the test writes to and reads from. It covers the framing of
 * outgoing raw data, the parsing of incoming frames by the library's IO thread, bit-wise packet
 * comparison and the CRC. The library is a singleton, so all tests share one instance.
 */
package com.selterex.bc7215;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BC7215Lib's calls for callers other than MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class BC7215LibTest {

    /**
     * Builds a packet from the ints given, each cut to 8 bits.
     */
    private static BC7215Lib.BC7215DataVarPkt packet(int bitLen, int... data) {
        BC7215Lib.BC7215DataVarPkt packet = new BC7215Lib.BC7215DataVarPkt();
        packet.bitLen = bitLen;
        packet.data = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            packet.data[i] = (byte) data[i];
        }
        return packet;
    }

    @Test
    public void sendRawThenGetRawAndCopyDpkt() {
        UsbSerialPort port = new UsbSerialPort();
        BC7215Lib lib = BC7215Lib.getInstance();
        lib.init(port);
        lib.setModLow();
        lib.sendRaw(new byte[]{0x7b, 0x01}, 2);
        // Expected frame: f5 02, then the bit count 16 as 10 00 (low byte first), then 7b escaped
        // as 7b fb, then 01.
        assertArrayEquals(new byte[]{(byte) 0xf5, 0x02, 0x10, 0x00, 0x7b, (byte) 0xfb, 0x01}, port.takeWritten());

        // Incoming bytes are parsed only while the IO manager runs, so the finally block stops it
        // even when an assertion fails.
        lib.startIoManager();
        try {
            lib.setRx();
            // Data 34 12, status 00, bit count 0c 00 (12 bits), closed by 7a.
            port.chipSends(new byte[]{0x34, 0x12, 0x00, 0x0c, 0x00, 0x7a});
            AppTestBase.waitFor(() -> lib.getLen() == 12);
            assertEquals(4, lib.dpktSize());
            byte[] raw = new byte[8];
            assertEquals(2, lib.getRaw(raw, 8));
            assertEquals(0x34, raw[0]);
            assertEquals(0x12, raw[1]);
            // A second read returns 0 because the first read consumed the frame.
            assertEquals(0, lib.getRaw(raw, 8));

            port.chipSends(new byte[]{0x56, 0x00, 0x08, 0x00, 0x7a});
            AppTestBase.waitFor(lib::dataReady);
            BC7215Lib.BC7215DataVarPkt received = new BC7215Lib.BC7215DataVarPkt();
            lib.getData(received);
            lib.copyDpkt(raw, received);
            assertEquals(0x56, raw[0]);
        } finally {
            lib.stopIoManager();
        }
    }

    @Test
    public void compareDpktChecksOnlyTheValidBitsOfTheLastByte() {
        BC7215Lib lib = BC7215Lib.getInstance();
        // 13 bits: one whole byte and 5 bits, taken from bit 0 up (LSB) or from bit 7 down (MSB)
        assertTrue(lib.compareDpkt((byte) 0x30, packet(13, 0xaa, 0x1f), packet(13, 0xaa, 0xff)));
        assertFalse(lib.compareDpkt((byte) 0x30, packet(13, 0xaa, 0x1f), packet(13, 0xaa, 0x1e)));
        // With 0x00 the top 5 bits count: 0xf8 and 0xff both give 0xf8, while 0x1f gives 0x18.
        assertTrue(lib.compareDpkt((byte) 0x00, packet(13, 0xaa, 0xf8), packet(13, 0xaa, 0xff)));
        assertFalse(lib.compareDpkt((byte) 0x00, packet(13, 0xaa, 0x1f), packet(13, 0xaa, 0xff)));
        assertFalse(lib.compareDpkt((byte) 0x30, packet(13, 0xab, 0x1f), packet(13, 0xaa, 0x1f)));
        assertFalse(lib.compareDpkt((byte) 0x30, packet(12, 0xaa, 0x1f), packet(13, 0xaa, 0x1f)));
    }

    @Test
    public void crc8IsPolynomial07() {
        // 0xf4 is the standard check value of CRC-8 with polynomial 0x07 and a zero start; a
        // length of 0 reads no byte and leaves the start value.
        assertEquals((byte) 0xf4, BC7215Lib.getInstance().crc8("123456789".getBytes(), 9));
        assertEquals((byte) 0x00, BC7215Lib.getInstance().crc8(new byte[]{0x55}, 0));
    }
}
