/*
 * Runs the wave-data conversion end to end against the in-process vendor server: drag to the
 * second tab, type durations, press Convert, and check the fields or the status that the reply
 * leads to.
 */
package com.selterex.bc7215;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import vendorstub.VendorServer;

public class ConvertTest extends AppTestBase {

    /** Turns to the second tab by a drag, types the wave data and presses Convert. */
    private void convert(String url, String wave) {
        launch(url);
        swipe(-1);
        type(R.id.myTextView, wave);
        click(R.id.btn_cnvt_data);
    }

    @Test
    public void waveDataFillsTheFields() throws Exception {
        HttpServer server = VendorServer.start(0, "2.3.0", "", "");
        try {
            // leader 9000/4500 us, then the bits 1 0 1 1 0 0 0 0 and a closing mark
            convert("http://127.0.0.1:" + server.getAddress().getPort(),
                    "9000 4500 560 1690 560 560 560 1690 560 1690\n560 560 560 560 560 560 560 560 560");
            // Nineteen durations give (19 - 2) / 2 = 8 bits, and the odd last one is ignored; the
            // bits 1, 0, 1, 1 and then zeros, packed LSB first, make 0D.
            waitFor(() -> text(R.id.edit_text_bitlen).equals("8"));
        } finally {
            server.stop(0);
        }
        // Signature 00, then 9000 as 28 23 and 4500 as 94 11 (low byte first), then 28 zero bytes.
        assertEquals("00 28 23 94 11" + " 00".repeat(28), text(R.id.edit_text_format));
        assertEquals("0D", text(R.id.edit_text_data));
    }

    @Test
    public void badWaveDataIsRefused() throws Exception {
        HttpServer server = VendorServer.start(0, "2.3.0", "", "");
        try {
            convert("http://127.0.0.1:" + server.getAddress().getPort(), "9000 4500 560 x");
            // The token x cannot be parsed, so the server answers 400.
            waitFor(() -> status().contains("HTTP error: 400"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void noServiceIsAConnectionError() throws Exception {
        convert(deadUrl(), "9000 4500 560 1690");
        waitFor(() -> status().contains("Connection error: -1"));
    }
}
