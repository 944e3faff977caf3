/*
 * Exercises the chip jobs through the app's buttons after plugging in an adapter: connecting,
 * receiving, switching modes, reading control lines, sending IR data and loading a format.
 * takeWritten returns, and empties, what the app wrote to the port, and chipSends feeds the app's
 * reads. The status text and the field contents are what the tests check. Data frames carry the
 * stuffed bytes, a status byte, the bit count low byte first, and a closing 7a.
 */
package com.selterex.bc7215;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The chip's jobs, pressed as a user does, with the stand-in port as the chip's end. */
public class ChipJobsTest extends AppTestBase {

    /**
     * Lets byte values above 0x7f be written as ints.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    private void answerPermission(UsbDevice device, boolean granted) {
        // Updates the permission first so the app's open succeeds, then delivers the broadcast the
        // app listens for, limited to its own package, as the system would after the permission
        // dialog.
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, granted);
        activity.sendBroadcast(new Intent("com.selterex.bc7215.GRANT_USB")
                .setPackage(activity.getPackageName())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        waitFor(() -> status().contains(granted ? "Connected" : "Connection failed: no USB permission"));
    }

    @Test
    public void initConnectsAfterPermissionAndTogglesOff() throws Exception {
        launch(deadUrl());
        click(R.id.button_init);
        assertTrue(status().contains("No USB device found"));

        UsbDevice device = attach(false);
        UsbSerialPort port = port(device);
        click(R.id.button_init);
        // Without permission, Init does not connect; the connection waits for the permission
        // answer.
        assertFalse(status().contains("Connected"));
        answerPermission(device, true);
        assertEquals("Receive (simple)", text(R.id.text_view_title1));

        // the receive loop runs after the first grant
        port.chipSends(bytes(0x12, 0x00, 0x08, 0x00, 0x7a));
        // One data byte 12, status 00, 8 bits, end 7a, so the data field shows 12.
        waitFor(() -> text(R.id.edit_text_data).equals("12"));

        // disconnected in transmit, the next connect receives again
        click(R.id.button_mode_switch);
        // Init on a live connection disconnects; here the app is in transmit mode when it does.
        click(R.id.button_init);
        assertTrue(status().contains("Disconnected"));
        click(R.id.button_init);
        assertEquals("Receive (simple)", text(R.id.text_view_title1));
        // Reconnecting resets the app to simple receive, so the data field is read-only again.
        assertFalse(activity.findViewById(R.id.edit_text_data).isEnabled());
        port.chipSends(bytes(0x34, 0x00, 0x08, 0x00, 0x7a));
        waitFor(() -> text(R.id.edit_text_data).equals("34"));
    }

    @Test
    public void deniedUnsupportedOrBusyDeviceFails() throws Exception {
        launch(deadUrl());
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        UsbDevice device = attach(false);
        click(R.id.button_init);
        answerPermission(device, false);
        assertFalse(status().contains("Connected"));

        shadowOf(usbManager).removeUsbDevice(device);
        device = attach(true);
        // With vendor id 0x1234 in place of 0x0403, the app cannot open the device, as the status
        // shows.
        ReflectionHelpers.setField(device, "mVendorId", 0x1234);
        click(R.id.button_init);
        assertTrue(status().contains("Connection failed: the device could not be opened"));

        // the port is already open elsewhere; leaving the app afterwards must not crash it
        shadowOf(usbManager).removeUsbDevice(device);
        // The test opens the port first, so the app's own open fails and the app stays
        // disconnected.
        port(attach(true)).open(null);
        click(R.id.button_init);
        assertTrue(status().contains("Disconnected"));
        // Torn down here, with the field cleared, so the @After step does not repeat the teardown.
        controller.pause().stop().destroy();
        controller = null;
    }

    @Test
    public void receivesDataAndFormatFrames() throws Exception {
        launch(deadUrl());
        UsbSerialPort port = connect();
        // 7A 12 34 56, status 0, 32 bits
        port.chipSends(bytes(0x7b, 0xfa, 0x12, 0x34, 0x56, 0x00, 0x20, 0x00, 0x7a));
        waitFor(() -> text(R.id.edit_text_data).equals("7A 12 34 56"));
        assertEquals("32", text(R.id.edit_text_bitlen));

        // A 36-byte frame that unstuffs to 33 bytes (05, 7B from 7b fb, thirty zeros and 11),
        // followed by the 7a bytes.
        byte[] format = new byte[36];
        format[0] = 0x05;
        format[1] = 0x7b;
        format[2] = (byte) 0xfb;
        format[33] = 0x11;
        format[34] = 0x7a;
        format[35] = 0x7a;
        port.chipSends(format);
        waitFor(() -> text(R.id.edit_text_format).startsWith("05 7B "));
        assertEquals(33, text(R.id.edit_text_format).split(" ").length);
        assertTrue(text(R.id.edit_text_format).endsWith(" 00 11"));
    }

    @Test
    public void modeAndReceiveSwitches() throws Exception {
        launch(deadUrl());
        UsbSerialPort port = connect();
        // Drops the bytes written while connecting, so the final check sees only these switches.
        port.takeWritten();

        click(R.id.button_mode_switch);
        assertTrue(status().contains("Switched to transmit mode"));
        assertEquals("Transmit", text(R.id.text_view_title1));
        assertTrue(activity.findViewById(R.id.edit_text_data).isEnabled());
        // Transmit mode shows on the port as a raised DTR line.
        assertTrue(port.getDTR());
        click(R.id.button_complex_switch);
        assertTrue(status().endsWith("Not available in transmit mode\n"));

        click(R.id.button_mode_switch);
        assertEquals("Receive (simple)", text(R.id.text_view_title1));
        assertFalse(activity.findViewById(R.id.edit_text_format).isEnabled());
        click(R.id.button_complex_switch);
        assertEquals("Receive (complex)", text(R.id.text_view_title1));
        click(R.id.button_complex_switch);
        assertEquals("Receive (simple)", text(R.id.text_view_title1));
        assertTrue(status().endsWith("Switched to simple receive\n"));
        // All the switches above together wrote only 01 00.
        assertArrayEquals(bytes(0x01, 0x00), port.takeWritten());
    }

    @Test
    public void readsModAndBusyLines() throws Exception {
        launch(deadUrl());
        click(R.id.button_read_mod);
        assertTrue(status().endsWith("Not connected\n"));

        UsbSerialPort port = connect();
        click(R.id.button_read_mod);
        assertTrue(status().endsWith("Mod: 1\n"));
        click(R.id.button_read_busy);
        assertTrue(status().endsWith("Busy: 0\n"));
        // Busy reads as 1 when CTS is low, the inverse of the line.
        port.setCTS(false);
        click(R.id.button_read_busy);
        assertTrue(status().endsWith("Busy: 1\n"));
    }

    @Test
    public void sendsIrInTransmitOnly() throws Exception {
        launch(deadUrl());
        UsbSerialPort port = connect();
        click(R.id.button_send_data);
        assertTrue(status().endsWith("Switch to transmit mode first\n"));

        click(R.id.button_mode_switch);
        port.takeWritten();
        type(R.id.edit_text_data, "7A 12 34 56");
        type(R.id.edit_text_bitlen, "30");
        click(R.id.button_send_data);
        // The bit count 30 goes out as 1e 00, and 7A is stuffed as 7b fa.
        assertArrayEquals(bytes(0xf5, 0x02, 0x1e, 0x00, 0x7b, 0xfa, 0x12, 0x34, 0x56), port.takeWritten());
        assertTrue(status().contains("Send IR (30 bits): 7A 12 34 56"));
        // A lone 7a from the chip marks the command as done.
        port.chipSends((byte) 0x7a);
        waitFor(() -> status().endsWith("Command complete\n"));

        type(R.id.edit_text_bitlen, "33");
        click(R.id.button_send_data);
        assertTrue(status().endsWith("Invalid bit length: 33, must be at most 32\n"));
        type(R.id.edit_text_data, "12 G4");
        click(R.id.button_send_data);
        assertTrue(status().contains("Invalid hex: G4"));
        // None of the refused sends reached the port.
        assertEquals(0, port.takeWritten().length);
    }

    @Test
    public void loadsFormatOf33Tokens() throws Exception {
        launch(deadUrl());
        UsbSerialPort port = connect();
        click(R.id.button_mode_switch);
        port.takeWritten();

        // 33 tokens: 85, 7B, thirty 00 and 01.
        String format = "85 7B" + " 00".repeat(30) + " 01";
        type(R.id.edit_text_format, format);
        click(R.id.button_load_format);
        // f6 01, then the 33 bytes with 7B stuffed as 7b fb, which makes 36 bytes in all.
        byte[] expected = new byte[36];
        expected[0] = (byte) 0xf6;
        expected[1] = 0x01;
        expected[2] = (byte) 0x85;
        expected[3] = 0x7b;
        expected[4] = (byte) 0xfb;
        expected[35] = 0x01;
        assertArrayEquals(expected, port.takeWritten());
        assertTrue(status().endsWith("Load format: " + format + "\n"));

        type(R.id.edit_text_format, "85" + " 00".repeat(31));
        click(R.id.button_load_format);
        // 32 tokens are refused; the count must be exactly 33.
        assertTrue(status().endsWith("The format needs 33 hex bytes, not 32\n"));
        type(R.id.edit_text_format, "   ");
        click(R.id.button_load_format);
        assertTrue(status().endsWith("The format is empty\n"));
        assertEquals(0, port.takeWritten().length);
    }
}
