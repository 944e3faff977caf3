/*
 * Drives a device over a USB serial port as a single shared instance, using DTR as the mode line
 * and CTS as the busy line. In receive mode (DTR cleared, mod true), incoming bytes go into a ring
 * buffer. Once the line has been quiet for DELAY_MS, one frame between 0x7a delimiters is
 * unstuffed and parsed: a frame closed by a single 0x7a becomes the data packet, and one closed by
 * 0x7a 0x7a becomes the format packet. In command mode, an incoming 0x7a only signals that a
 * command finished, and commands go out byte-stuffed. Callers run init before startIoManager, poll
 * the ready flags, and fetch packets with the get methods, which may parse the next queued frame.
 */
package com.selterex.bc7215;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BC7215Lib {

    private static final String TAG = BC7215Lib.class.getSimpleName();
    /**
     * Each received byte restarts this wait, so parsing starts only after the line has been idle
     * for 25 ms following a burst.
     */
    private static final int DELAY_MS = 25; // 延遲時間（毫秒）
    /**
     * onNewData runs on the I/O manager's thread, but parsing is posted to the main looper. The
     * get methods parse on their caller's thread, so the ring and the packets are only touched
     * while holding this instance's lock.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()); // 用於延遲處理資料
    /**
     * Created in init; onNewData posts it, so init must run before startIoManager delivers data.
     */
    private Runnable processDataRunnable;

    private static BC7215Lib instance;
    private UsbSerialPort serialPort;
    private SerialInputOutputManager usbIoManager;
    /**
     * Set when a 0x7a arrives in command mode or by setRx/setTx, and cleared when a command is
     * sent; read by cmdCompleted.
     */
    private volatile boolean cmdComplete;
    /**
     * Status byte of the most recent data frame; getData returns it.
     */
    private byte statusByte;
    private final BC7215FormatPkt formatPkt;
    private final BC7215DataVarPkt dataPkt;
    /**
     * Ring of bufferSize bytes; lastWrittenPos indexes the newest byte, and last7aPos indexes the
     * delimiter that opens the next unparsed frame.
     */
    private byte[] circularBuffer;
    /**
     * True means receive mode (DTR cleared) and false means command mode; readMod, setModHigh and
     * setModLow keep it in step with the line.
     */
    private volatile boolean mod;
    private volatile boolean dataPktReady;
    private volatile boolean formatPktReady;
    private int lastWrittenPos;
    private int last7aPos;  // 上次 "0x7a" 的位置
    /**
     * 259 by default and 291 once setBuffer(true) has run; a later setBuffer(false) keeps
     * whichever size was last set.
     */
    private int bufferSize = 259;

    public void init(UsbSerialPort usp) {
        Log.d(TAG, ">>> init()");
        serialPort = usp;
        // Must follow the assignment above, because setBuffer reads DTR through readMod.
        setBuffer(false);
        processDataRunnable = () -> processCircularBufferData();
    }

    private BC7215Lib() {
        formatPkt = new BC7215FormatPkt();
        dataPkt = new BC7215DataVarPkt();
    }

    /**
     * Creates the instance on first use; being synchronized, concurrent first calls still create
     * only one.
     */
    public static synchronized BC7215Lib getInstance() {
        Log.d(TAG, ">>> getInstance()");
        if (instance == null) {
            instance = new BC7215Lib();
        }
        return instance;
    }

    public synchronized void setBuffer(boolean expand) {
        Log.d(TAG, ">>> setBuffer()");
        if (expand) {
            bufferSize = 291;
        }
        circularBuffer = new byte[bufferSize];
        // Index 0 holds a delimiter so that, with both positions starting at 0, the first received
        // frame already has an opening 0x7a.
        circularBuffer[0] = 0x7a;
        // Brings mod in line with the current DTR state.
        readMod();
    }

    public void startIoManager() {
        Log.d(TAG, ">>> startIoManager()");
        usbIoManager = new SerialInputOutputManager(serialPort, new SerialInputOutputManager.Listener() {
            @Override
            public void onNewData(final byte[] data) {
                Log.d(TAG, ">>> IoManager.onNewData(): " + HexTool.bytesToHex(data, data.length));
                synchronized (BC7215Lib.this) {
                    for (byte b : data) {
                        // Only receive mode stores bytes; in command mode the bytes are dropped
                        // and only a 0x7a is noticed.
                        if (mod) {
                            // The position advances before the store, so lastWrittenPos always
                            // indexes the newest byte; with 259 slots it wraps from 258 to 0.
                            lastWrittenPos++;
                            if (lastWrittenPos >= bufferSize) {
                                lastWrittenPos = 0;
                            }
                            circularBuffer[lastWrittenPos] = b;

                            // 重置延遲：每次有新資料來時，更新延遲處理訊息位移
                            handler.removeCallbacks(processDataRunnable);
                            handler.postDelayed(processDataRunnable, DELAY_MS);
                        } else if (b == 0x7a) {
                            cmdComplete = true;
                        }
                    }
                }
            }

            @Override
            public void onRunError(Exception e) {
                Log.d(TAG, ">>> IoManager.onRunError()");
                e.printStackTrace();
            }
        });
        // The manager runs until stopped, so it gets its own thread; stopIoManager detaches the
        // listener before stopping it.
        new Thread(usbIoManager).start();
    }

    public void stopIoManager() {
        Log.d(TAG, ">>> stopIoManager()");
        if (usbIoManager != null) {
            usbIoManager.setListener(null);
            usbIoManager.stop();
            usbIoManager = null;
        }
    }

    /**
     * Parses at most one frame per call, and only when the newest byte is a 0x7a that is not the
     * delimiter already consumed. Further queued frames wait for the next call, which the get
     * methods make.
     */
    private synchronized void processCircularBufferData() {
        Log.d(TAG, ">>> processCircularBufferData()");
        // 若 "0x7a" 位置不同於上次位置，表示有新的資料
        if (last7aPos != lastWrittenPos && circularBuffer[lastWrittenPos] == 0x7a) {
            // 尋找 "0x7a"
            int next7aPos = findNext0x7a(last7aPos);
            if (next7aPos == -1) return;  // 找不到下一個 "0x7a"

            // 判斷是否為 0x7a0x7a 或單一 0x7a
            if (isDouble0x7a(next7aPos)) {
                process0x7a0x7aData(last7aPos, next7aPos);
                // The second 0x7a of the pair opens the next frame; for example, a pair at 40 and
                // 41 leaves last7aPos at 41.
                last7aPos = (next7aPos + 1) % bufferSize;  // 更新為下一組的起始位置
            } else {
                processSingle0x7aData(last7aPos, next7aPos);
                // The closing delimiter doubles as the opener of the next frame.
                last7aPos = next7aPos;  // 更新上次位置
            }
        }
    }

    /**
     * Scans forward from the byte after startPos, wrapping around, and stops at the newest byte;
     * returns -1 when that span holds no 0x7a.
     */
    private int findNext0x7a(int startPos) {
        int pos = (startPos + 1) % bufferSize;
        while (circularBuffer[pos] != 0x7a && pos != lastWrittenPos) {
            pos = (pos + 1) % bufferSize;
        }
        return circularBuffer[pos] == 0x7a ? pos : -1;
    }

    /**
     * The pos check ensures the following byte has actually been received before it is compared.
     */
    private boolean isDouble0x7a(int pos) {
        return (pos != lastWrittenPos) && (circularBuffer[(pos + 1) % bufferSize] == 0x7a);
    }

    /**
     * Returns the bytes strictly between two delimiters, wrapping around. With 259 slots, start
     * 257 and end 2 give (2-257-1+259)%259 = 3 bytes, from indices 258, 0 and 1.
     */
    private byte[] extractData(int start, int end) {
        int dataLength = (end - start - 1 + bufferSize) % bufferSize;
        byte[] data = new byte[dataLength];
        for (int i = 1; i <= dataLength; i++) {
            data[i - 1] = circularBuffer[(start + i) % bufferSize];
        }
        return data;
    }

    /**
     * After unstuffing, the layout is payload, status, bitLen low, bitLen high. The frame is
     * accepted only if the payload has ceil(bitLen/8) bytes; for example, bitLen 12 needs 2.
     * dataPkt and statusByte are overwritten even when that check fails, and then no data packet
     * is pending.
     */
    private void processSingle0x7aData(int startPos, int endPos) {
        byte[] singleData = extractData(startPos, endPos);
        byte[] data = deBytestuffing(singleData);
        // Frames of 3 or fewer bytes carry no payload and leave the previous packet and its flag
        // unchanged.
        if (data.length > 3) {
            statusByte = data[data.length - 3];
            // The length is little-endian: bytes 0x0C then 0x00 give 12.
            dataPkt.bitLen = (data[data.length - 1] & 0xFF) << 8 | (data[data.length - 2] & 0xFF);
            dataPkt.data = new byte[data.length - 3];
            System.arraycopy(data, 0, dataPkt.data, 0, data.length - 3);
            if (dataPkt.data.length == ((dataPkt.bitLen + 7) / 8)) {
                dataPktReady = true;
                Log.d(TAG, "dataPktReady true");
            } else {
                dataPktReady = false;
            }
        }
    }

    private void process0x7a0x7aData(int startPos, int endPos) {
        byte[] singleData = extractData(startPos, endPos);
        byte[] data = deBytestuffing(singleData);
        // 33 bytes means 1 signature byte plus 32 format bytes; any other length leaves the format
        // packet and its flag unchanged.
        if (data.length == 33) {
            formatPktReady = true;
            formatPkt.signature.signatureByte = data[0];
            formatPkt.format = new byte[data.length - 1];
            System.arraycopy(data, 1, formatPkt.format, 0, data.length - 1);
            Log.d(TAG, "formatPktReady true");
        }
    }

    /**
     * Reverses byteStuffingSend: each 0x7b is dropped and the byte after it has bit 7 flipped, so
     * 0x7b 0xFA yields 0x7a. A trailing 0x7b with nothing after it yields nothing.
     */
    public static byte[] deBytestuffing(byte[] data) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        boolean inDoubleStuff = false;
        for (byte b : data) {
            if (inDoubleStuff) {
                output.write(b ^ 0x80); // 將下一個位元組取反 bit7
                inDoubleStuff = false;   // 結束 '0x7b' 處理
            } else if (b == 0x7b) {
                inDoubleStuff = true;  // 進入 double stuffing 處理模式
            } else {
                output.write(b);
            }
        }
        return output.toByteArray();
    }

    /**
     * Uses a 1000 ms timeout; an IOException is only printed, so the caller gets no sign of
     * failure.
     */
    public void uartSendByte(byte b) {
        Log.d(TAG, "uartSendByte: " + String.format("%02X", b));
        try {
            serialPort.write(new byte[]{b}, 1000);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing DTR selects receive mode; mod changes only if setDTR did not throw, and setModLow
     * mirrors this.
     */
    public void setModHigh() {
        Log.d(TAG, "setModHigh");
        try {
            serialPort.setDTR(false);
            mod = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setModLow() {
        Log.d(TAG, "setModLow");
        try {
            serialPort.setDTR(true);
            mod = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 1 when DTR is cleared (receive mode) and updates mod to match; an IOException also
     * gives 0.
     */
    public byte readMod() {
        try {
            mod = !serialPort.getDTR();
            return (byte) (mod ? 1 : 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Reports busy as 1 when CTS is cleared; an IOException gives 0.
     */
    public byte readBusy() {
        try {
            byte value = (byte) (!serialPort.getCTS() ? 1 : 0);
            Log.d(TAG, "readBusy: " + value);
            return value;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void setRx() {
        Log.d(TAG, ">>> setRx()");
        setModHigh();
        cmdComplete = true;
    }

    /**
     * Clears both ready flags so packets parsed before the switch are not reported after a return
     * to receive mode.
     */
    public void setTx() {
        Log.d(TAG, ">>> setTx()");
        setModLow();
        dataPktReady = false;
        formatPktReady = false;
        cmdComplete = true;
    }

    /**
     * The bytes go out only in command mode, but cmdComplete is cleared in either mode, so
     * cmdCompleted stays false until a 0x7a arrives in command mode; setRest works the same way.
     */
    public void setShutdown() {
        Log.d(TAG, ">>> setShutdown()");
        if (!mod) {
            uartSendByte((byte) 0xf7);
            uartSendByte((byte) 0x00);
        }
        cmdComplete = false;
    }

    public void setRest() {
        Log.d(TAG, ">>> setRest()");
        if (!mod) {
            uartSendByte((byte) 0x7a);
        }
        cmdComplete = false;
    }

    /**
     * The byte is sent unstuffed, whatever the current mode.
     */
    public void setRxMode(byte mode) {
        Log.d(TAG, ">>> setRxMode(): " + mode);
        uartSendByte(mode);
    }

    public boolean dataReady() {
        return mod && dataPktReady;
    }

    public boolean formatReady() {
        return mod && formatPktReady;
    }

    /**
     * True only in command mode, after a 0x7a has arrived or setTx has run.
     */
    public boolean cmdCompleted() {
        Log.d(TAG, ">>> cmdCompleted()");
        return !mod && cmdComplete;
    }

    private void clrData() {
        Log.d(TAG, ">>> clrData()");
        dataPktReady = false;
    }

    private void clrFormat() {
        Log.d(TAG, ">>> clrFormat()");
        formatPktReady = false;
    }

    /**
     * Returns 0 when no data packet is pending; the log prints the stored length either way.
     */
    public int getLen() {
        Log.d(TAG, ">>> getLen(): " + dataPkt.bitLen);
        return dataPktReady ? dataPkt.bitLen : 0;
    }

    /**
     * Payload bytes plus 2 length bytes: bitLen 12 gives 2 + 2 = 4.
     */
    public int dpktSize() {
        Log.d(TAG, ">>> dpktSize(): " + (((dataPkt.bitLen + 7) / 8) + 2));
        return dataPktReady ? (((dataPkt.bitLen + 7) / 8) + 2) : 0;
    }

    /**
     * Copies the pending packet into data, clears its flag and returns its status byte, or 0xff
     * when nothing is pending.
     */
    public synchronized byte getData(BC7215DataVarPkt data) {
        Log.d(TAG, ">>> getData()");
        if (dataPktReady) {
            data.bitLen = dataPkt.bitLen;
            data.data = new byte[dataPkt.data.length];
            System.arraycopy(dataPkt.data, 0, data.data, 0, dataPkt.data.length);
            byte status = statusByte;
            dataPktReady = false;
            // Each parse handles one frame, so this pulls the next queued frame; it is skipped
            // while a format packet is pending.
            if (!formatPktReady) {
                processCircularBufferData();
            }
            return status;
        }
        return (byte) 0xff; // 若dataPktReady为false，返回-1
    }

    /**
     * Copies up to maxLen payload bytes into data and returns how many were copied, or 0 when
     * nothing is pending.
     */
    public synchronized int getRaw(byte[] data, int maxLen) {
        Log.d(TAG, ">>> getRaw()");
        int size = 0;
        if (dataPktReady) {
            dataPktReady = false;
            size = Math.min(maxLen, (dataPkt.bitLen + 7) / 8);
            // A negative maxLen skips the copy and is returned as the size.
            if (size >= 0) System.arraycopy(dataPkt.data, 0, data, 0, size);
            if (!formatPktReady) processCircularBufferData();
        }
        return size;
    }

    /**
     * Copies the 32 format bytes and the signature into format and returns the signature, or 0xff
     * when nothing is pending.
     */
    public synchronized byte getFormat(BC7215FormatPkt format) {
        Log.d(TAG, ">>> getFormat()");
        if (formatPktReady) {
            format.format = new byte[32];
            System.arraycopy(formatPkt.format, 0, format.format, 0, format.format.length);
            byte signatureByte = formatPkt.signature.signatureByte;
            format.signature.signatureByte = signatureByte;
            formatPktReady = false;
            if (!dataPktReady) {
                processCircularBufferData();
            }
            return signatureByte;
        }
        return (byte) 0xff; // 若formatPktReady為false，返回-1
    }

    /**
     * Sent only in command mode: the frame is 0xf6, 1, the signature and 32 format bytes, 35 bytes
     * before stuffing, so format.format must hold at least 32 bytes.
     */
    public void loadFormat(BC7215FormatPkt format) {
        Log.d(TAG, ">>> loadFormat()");
        if (!mod) {
            byte[] buffer = new byte[35];
            buffer[0] = (byte) 0xf6;
            buffer[1] = 1;
            buffer[2] = format.signature.signatureByte;
            System.arraycopy(format.format, 0, buffer, 3, 32);
            byteStuffingSend(buffer);
        }
    }

    /**
     * Sent only in command mode: the frame is 0xf5, 2, the bitLen low and high bytes, then
     * ceil(bitLen/8) payload bytes. For example, bitLen 12 gives a 6-byte frame; clearing
     * cmdComplete makes cmdCompleted wait for the reply.
     */
    public void sendIR(BC7215DataVarPkt data) {
        Log.d(TAG, ">>> sendIR()");
        if (!mod) {
            cmdComplete = false;
            int byteLen = (data.bitLen + 7) / 8;
            byte[] buffer = new byte[4 + byteLen];
            buffer[0] = (byte) 0xf5;
            buffer[1] = 2;
            buffer[2] = (byte) (data.bitLen & 0xff); // Less significant 8 bits
            buffer[3] = (byte) ((data.bitLen & 0xff00) >> 8);
            System.arraycopy(data.data, 0, buffer, 4, byteLen);
            byteStuffingSend(buffer);
        }
    }

    /**
     * Builds the same frame as sendIR with bitLen = len*8. Keeping len below 512 keeps that under
     * 4096: 511 gives 4088, with low byte 0xF8 and high byte 0x0F.
     */
    public void sendRaw(byte[] raw, int len) {
        Log.d(TAG, ">>> sendRaw()");
        if (!mod && len < 512) {
            cmdComplete = false;
            byte[] buffer = new byte[4 + len];
            buffer[0] = (byte) 0xf5;
            buffer[1] = 2;
            buffer[2] = (byte) ((len * 8) & 0xff); // Less significant 8 bits
            buffer[3] = (byte) ((len * 8) >> 8);
            System.arraycopy(raw, 0, buffer, 4, len);
            byteStuffingSend(buffer);
        }
    }

    /**
     * Escapes 0x7a and 0x7b as 0x7b followed by the byte with bit 7 set, so 0x7a becomes 0x7b 0xFA
     * and the delimiter never appears inside a frame; the write has a 5000 ms timeout and
     * exceptions are only printed.
     */
    private void byteStuffingSend(byte[] data) {
        Log.d(TAG, ">>> byteStuffingSend()");
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            for (byte b : data) {
                // 如果是 0x7a 或 0x7b，進行特殊處理
                if (b == 0x7a || b == 0x7b) {
                    output.write(0x7b); // 寫入 0x7b 作為標誌
                    output.write(b | 0x80); // 寫入 bit 7 設置為 1 (b | 0x80)
                } else {
                    output.write(b); // 其它資料直接寫入
                }
            }
            // 發送處理後的資料
            serialPort.write(output.toByteArray(), 5000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets bit 6 of the signature byte; clrC56K clears it, and setNOCA and clrNOCA do the same
     * with bit 7.
     */
    public void setC56K(BC7215FormatPkt format) {
        Log.d(TAG, ">>> setC56K()");
        format.signature.signatureByte |= 0x40;
    }

    public void clrC56K(BC7215FormatPkt format) {
        Log.d(TAG, ">>> clrC56K()");
        format.signature.signatureByte &= ~0x40;
    }

    public void setNOCA(BC7215FormatPkt format) {
        Log.d(TAG, ">>> setNOCA()");
        format.signature.signatureByte |= 0x80;
    }

    public void clrNOCA(BC7215FormatPkt format) {
        Log.d(TAG, ">>> clrNOCA()");
        format.signature.signatureByte &= 0x7f;
    }

    /**
     * Computes a CRC-8 over the first length bytes with polynomial 0x07, a start value of 0, MSB
     * first and no final XOR; the cast drops bits shifted past bit 7. For example, the single byte
     * 0x01 gives 0x07.
     */
    public byte crc8(byte[] data, int length) {
        Log.d(TAG, ">>> crc8()");
        final byte POLYNOMIAL = 0x07;
        byte crc = 0x00;

        for (int i = 0; i < length; i++) {
            crc ^= data[i];
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x80) != 0) {
                    crc = (byte) ((crc << 1) ^ POLYNOMIAL);
                } else {
                    crc = (byte) (crc << 1);
                }
            }
        }
        return crc;
    }

    /**
     * Payload bytes plus 2 length bytes, or 0 when bitLen is 4096 or more.
     */
    private int calSize(BC7215DataVarPkt dpkt) {
        Log.d(TAG, ">>> calSize()");
        return (dpkt.bitLen < 4096) ? ((dpkt.bitLen + 7) / 8 + 2) : 0;
    }


    /**
     * Copies the payload only: of the calSize bytes, the 2 length bytes are held in dpkt.bitLen,
     * not in dpkt.data.
     */
    public void copyDpkt(byte[] data, BC7215DataVarPkt dpkt) {
        Log.d(TAG, ">>> copyDpkt()");
        int size = calSize(dpkt);
        // bitLen 20 gives size 5, so 3 bytes are copied; a size of 0 makes the copy empty.
        System.arraycopy(dpkt.data, 0, data, 0, Math.max(size - 2, 0));
    }

    /**
     * Packets match when their bitLen values are equal and all whole bytes are equal. In a final
     * partial byte only bitRest bits count: the low bits when both 0x30 bits of format are set,
     * otherwise the high bits. For example, bitLen 13 compares data[0] and then 5 bits of data[1].
     */
    public boolean compareDpkt(byte format, BC7215DataVarPkt dpkt1, BC7215DataVarPkt dpkt2) {
        Log.d(TAG, ">>> compareDpkt()");
        if (dpkt1.bitLen != dpkt2.bitLen) {
            return false;
        }
        int byteLen = dpkt1.bitLen / 8;
        int bitRest = dpkt1.bitLen & 0x07;

        for (int i = 0; i < byteLen; i++) {
            if (dpkt1.data[i] != dpkt2.data[i]) {
                return false;
            }
        }

        if (bitRest != 0) {
            byte data1 = dpkt1.data[byteLen];
            byte data2 = dpkt2.data[byteLen];

            if (data1 == data2) {
                return true;
            }

            if ((format & 0x30) == 0x30) { // LSB
                for (int i = 0; i < bitRest; i++) {
                    if ((data1 & 0x01) != (data2 & 0x01)) {
                        return false;
                    }
                    // Each shift brings the next bit to bit 0; sign extension of the byte never
                    // reaches the low bits being compared.
                    data1 >>= 1;
                    data2 >>= 1;
                }
            } else { // MSB
                for (int i = 0; i < bitRest; i++) {
                    if ((data1 & 0x80) != (data2 & 0x80)) {
                        return false;
                    }
                    data1 <<= 1;
                    data2 <<= 1;
                }
            }
        }
        return true;
    }

    /**
     * Holds bitLen bits in data; packets parsed from the device have exactly ceil(bitLen/8) data
     * bytes.
     */
    public static class BC7215DataVarPkt {
        public int bitLen;
        public byte[] data;
    }

    public static class BC7215DataMaxPkt {
        public int bitLen;
        public byte[] data = new byte[256];
    }

    public static class BC7215FormatPkt {
        public Signature signature = new Signature();
        public static class Signature {
            public byte signatureByte;
        }
        public byte[] format = new byte[32];
    }
}
