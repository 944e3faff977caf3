/*
 * Bridges an Android screen to a BC7215 infrared chip attached over a USB serial adapter. The Init
 * button or the permission broadcast opens the port through connect(), which hands it to
 * BC7215Lib; autoReceiveThread() then starts a polling thread that copies received data and format
 * packets into the edit fields. In TX mode the buttons parse the edit fields back into packets and
 * send them. The flags bc7215inited, modHigh and complexMode are shared by the click handlers, the
 * permission receiver and the background threads. connect(), disconnect() and autoReceiveThread()
 * synchronize on the activity so their flag changes do not interleave.
 */
package com.selterex.bc7215;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    
    // UI Components
    private Button buttonModeSwitch;
    private Button buttonReadMod;
    private Button buttonReadBusy;
    private Button button7215Init;
    private Button buttonComplexSwitch;
    private Button buttonSendData;
    private Button buttonLoadFormat;
    private Button buttonConvertData;

    private TextView textViewStatus;
    private TextView textViewTitle1;
    private EditText editTextData;
    private EditText editTextFormat;
    private EditText editTextBitLen;
    
    
    // BC7215 State
    private volatile boolean modHigh = true; // Default to RX mode (mod high)
    /**
     * Tracks whether the receiver was last put into complex receive mode. It is only toggled while
     * modHigh is true, and autoReceiveThread() resets it to false.
     */
    private boolean complexMode = false; // Default to Simple mode
    /**
     * Validity of the last parse of the data, format and bit-length fields. The converters set
     * these, and the send and load handlers check them before anything goes to the chip.
     */
    private boolean dataTextOK = true;
    private boolean formatTextOK = true;
    private boolean lenTextOK = true;


    // Data buffers
    private final byte[] BufData = new byte[32];
    /**
     * Packet slots, each given a 256-byte data array by initData(). The handlers and the poll
     * thread in this class all use slot 0, so sending and receiving share one buffer.
     */
    private final BC7215Lib.BC7215DataVarPkt[] IRData = new BC7215Lib.BC7215DataVarPkt[4];
    /**
     * Format packet slots, created by initData(). convertFormat() replaces slot 0 with a fresh
     * packet on each Load press, and the poll thread fills it from the chip.
     */
    private final BC7215Lib.BC7215FormatPkt[] IRFormat = new BC7215Lib.BC7215FormatPkt[4];

    private ViewPagerAdapter adapter;

    // USB communication
    private UsbPermission usbPermission = UsbPermission.Unknown;
    /**
     * Opened in connect() and passed to BC7215Lib. A null value makes disconnect() do nothing, so
     * it must be set before any device command is sent.
     */
    private UsbSerialPort serialPort;
    /**
     * True only after the port is open and BC7215Lib is configured. Every device button checks it
     * before calling the library.
     */
    private boolean bc7215inited;
    /**
     * Loop condition of the receive poller. It is volatile because disconnect() clears it from
     * another thread, and the loop must see that write so it stops.
     */
    private volatile boolean readUIThreadRunning;
    /**
     * Ensures the library's IO manager is started once per connection even if Init is pressed
     * again. disconnect() resets it.
     */
    private boolean ioManagerRunning;
    private BC7215Lib bc7215Lib;
    private UsbManager usbManager;
    
    private byte crc;

    // Custom permission intent
    private static final String INTENT_ACTION_GRANT_USB = "com.selterex.bc7215.GRANT_USB";
    
    // Activity constants
    private static final int TIME_INTERVAL = 2000; // back press interval
    /**
     * Time of the last back press, used to tell a single press from a double press.
     */
    private long mBackPressed;

    // USB permission states
    private enum UsbPermission { Unknown, Requested, Granted, Denied }

    // USB permission broadcast receiver
    private final BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (INTENT_ACTION_GRANT_USB.equals(action)) {
                // Handles the result of the permission dialog; a missing extra counts as denied.
                // connect() runs again either way, and since the state is no longer Unknown it
                // skips the request and goes on to open the device or report the failure. Once
                // the device is open, receiving starts here, as the Init button would start it.
                usbPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        ? UsbPermission.Granted : UsbPermission.Denied;
                connect();
                if (bc7215inited)
                    autoReceiveThread();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // Keeps the screen on while the app waits for IR data.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        usbManager = (UsbManager) getSystemService(USB_SERVICE);
        
        // Packets must exist before any handler or the poll thread touches IRData[0] or
        // IRFormat[0].
        initData();
        
        ViewPager2 viewPager = findViewById(R.id.viewPager);
        // Create the adapter
        adapter = new ViewPagerAdapter(this);
        viewPager.setAdapter(adapter);

        // Register a callback to know when a page is selected
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Handle the initialization of the fragment after it's selected
                if (position == 0) {
                    // The first page's views may not exist yet when it is selected, so wiring
                    // waits for the fragment's view-created callback instead of running now.
                    FirstTabFragment fragment = (FirstTabFragment) adapter.getFragment(0);
                    fragment.setOnViewCreatedListener(new FirstTabFragment.OnViewCreatedListener() {
                        @Override
                        public void onViewCreated() {
                            // This is called when onViewCreated completes
                            initViews(fragment);
                        }
                    });
                }
                else if (position == 1) {
                    // Initialize views in SecondTabFragment after page swipe
                    SecondTabFragment fragment = (SecondTabFragment) adapter.getFragment(1);
                    // The second page is wired immediately when it is selected, with no
                    // view-created wait.
                    initFragment2Views(fragment);
                }
            }
        });

        // Initialize the current fragment (first one) when the activity is created
        viewPager.post(() -> {
            // Runs after onCreate returns, so initMainViews() below has already assigned
            // buttonSendData, buttonLoadFormat and the edit fields that initViews() uses. The
            // isAdded() check skips wiring if the fragment is not attached yet.
            FirstTabFragment fragment = (FirstTabFragment) adapter.getFragment(0);
            if (fragment != null && fragment.isAdded()) {
                // Initialize views only when they're ready
                initViews(fragment);
            }
        });


        // Initialize main views that are always visible
        initMainViews();
        VersionChecker versionChecker = new VersionChecker(this, BuildConfig.VERSION_NAME);
        versionChecker.execute();
    }

    /**
     * Allocates the four data and format packet slots. Each data packet gets a 256-byte buffer,
     * which caps the receive payload the slot can hold at 2048 bits.
     */
    private void initData() {
        for (int i = 0; i < 4; i++)
        {
            IRData[i] = new BC7215Lib.BC7215DataVarPkt();
            IRData[i].data = new byte[256];
            IRFormat[i] = new BC7215Lib.BC7215FormatPkt();
        }
    }
    
    /**
     * Fetches the first page's buttons from the fragment and the status and title views from the
     * activity. It installs the back-press handler and attaches the click handlers for send, load,
     * mode, read and complex switch. The send and load handlers refuse to act unless readMod()
     * reports 0, meaning TX mode.
     */
    private void initViews(FirstTabFragment fragment)
    {
        // Get references to views from the fragment
        buttonModeSwitch    = fragment.getButtonModeSwitch();
        buttonReadMod       = fragment.getButtonReadMod();
        buttonReadBusy      = fragment.getButtonReadBusy();
        buttonComplexSwitch = fragment.getButtonComplexSwitch();

        textViewStatus      = findViewById(R.id.text_view_status);
        textViewTitle1      = findViewById(R.id.text_view_title1);

        // Setup back press handler
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Double-press exit: a second press within 2000 ms finishes the activity. For
                // example, presses at t=0 and t=1500 exit, while presses at t=0 and t=2500 only
                // show the toast twice. The handler is disabled first so finish() is not
                // intercepted again.
                if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                    setEnabled(false);
                    finish();
                } else {
                    Toast.makeText(getBaseContext(),
                            getString(R.string.exit_message),
                            Toast.LENGTH_SHORT).show();
                }
                // Updated on every press, so the window always counts from the most recent press.
                mBackPressed = System.currentTimeMillis();
            }
        });
        
        // Set element operations
        buttonSendData.setOnClickListener(_view ->
        {
            // Sending requires an open connection and the chip reporting mod 0 (TX). Otherwise
            // only a status message is shown.
            if (bc7215inited)
            {
                // Check if device is in TX mode
                if (bc7215Lib.readMod() == 0)
                {
                    // convertData() replaces the data array before convertBitLen() runs. The
                    // bit-length limit is therefore checked against the bytes just typed: two
                    // tokens such as "12 34" give a 2-byte array and a 16-bit maximum.
                    IRData[0].data = convertData();
                    IRData[0].bitLen = convertBitLen();
                    if(dataTextOK && lenTextOK)
                    {
                        bc7215Lib.sendIR(IRData[0]);
                        // Rounds bits up to whole bytes: 32 bits gives 4 bytes, 33 bits gives 5.
                        String dataStr = HexTool.bytesToHex(IRData[0].data, (IRData[0].bitLen + 7) / 8);
                        status(String.format(getString(R.string.send_ir), IRData[0].bitLen, dataStr));

                        // Wait for command completion in background
                        new Thread(() -> {
                            // Polls the chip every 50 ms until it reports the command finished. It
                            // runs on its own thread so the UI thread is never blocked by the
                            // wait.
                            boolean complete = false;
                            while (!complete)
                            {
                                complete = bc7215Lib.cmdCompleted();
                                if (complete)
                                {
                                    // Waits until the completion message has actually been posted
                                    // to the UI before the thread ends.
                                    CountDownLatch latch = new CountDownLatch(1);
                                    runOnUiThread(() -> {
                                        status(getString(R.string.cmd_complete));
                                        latch.countDown();
                                    });
                                    try {
                                        latch.await();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
                else {
                    status(getString(R.string.tx_first));
                }
            }
            else {
                status(getString(R.string.not_connected));
            }
        });
        
        buttonLoadFormat.setOnClickListener(_view ->
        {
            if (bc7215inited) 
            {
                // Check if device is in TX mode
                if (bc7215Lib.readMod() == 0)
                {
                    // A new packet from the parser replaces slot 0. The load is sent only if the
                    // parse succeeded, and the status shows the signature byte followed by the 32
                    // format bytes.
                    IRFormat[0] = convertFormat();
                    if(formatTextOK)
                    {
                        bc7215Lib.loadFormat(IRFormat[0]);
                        String formatStr = String.format("%02X ", IRFormat[0].signature.signatureByte) + HexTool.bytesToHex(IRFormat[0].format, 32);
                        status(getString(R.string.load_format) + formatStr);
                    }
                }
                else {
                    status(getString(R.string.tx_first));
                }
            } else {
                status(getString(R.string.not_connected));
            }
        });
        
        // Toggles the mod line. Going low (TX) unlocks the three edit fields and turns them black
        // so the user can type a packet; going high (RX) locks them and greys them out. modHigh is
        // updated after the fields so the poll thread resumes only with the fields locked.
        buttonModeSwitch.setOnClickListener(_view ->
        {
           if (bc7215inited) 
           {
               if (modHigh)
               {
                   // Switch to TX mode
                   bc7215Lib.setModLow();
                   // Enable all edit fields and remove gray
                   editTextFormat.setEnabled(true);
                   editTextFormat.setTextColor(getResources().getColor(android.R.color.black));
                   editTextData.setEnabled(true);
                   editTextData.setTextColor(getResources().getColor(android.R.color.black));
                   editTextBitLen.setEnabled(true);
                   editTextBitLen.setTextColor(getResources().getColor(android.R.color.black));
                   modHigh = false;
                   status(getString(R.string.to_tx_mod));
               }
               else {
                   // Switch to RX mode
                   bc7215Lib.setModHigh();
                   // Set gray content and disable editing
                   editTextFormat.setEnabled(false);
                   editTextFormat.setTextColor(getResources().getColor(android.R.color.darker_gray));
                   editTextData.setEnabled(false);
                   editTextData.setTextColor(getResources().getColor(android.R.color.darker_gray));
                   editTextBitLen.setEnabled(false);
                   editTextBitLen.setTextColor(getResources().getColor(android.R.color.darker_gray));
                   modHigh = true;
                   status(getString(R.string.to_rx_mod));
               }

               // Gives the chip 20 ms before readMod() is queried for the title, so the title
               // reflects the new line level.
               HexTool.delayMs(20); // Allow changes to take effect

               // Update title to reflect new mode
               title1(bc7215Lib.readMod() != 0, complexMode);
           }
           else { status(getString(R.string.not_connected)); }
        });
        
        buttonReadMod.setOnClickListener(_view ->
        {
            if (bc7215inited) 
            {
                // Reports the raw mod value from the chip; 0 is treated as TX elsewhere in this
                // class.
                byte mode = bc7215Lib.readMod();
                status("Mod: " + mode);
            }
            else { status(getString(R.string.not_connected)); }
        });

        buttonReadBusy.setOnClickListener(_view ->
        {
            if (bc7215inited) 
            {
                // Reports the raw busy value read from the chip.
                byte busy = bc7215Lib.readBusy();
                status("Busy: " + busy);
            }
            else { status(getString(R.string.not_connected)); }
        });

        // Toggles between simple (0) and complex (1) receive modes, only while in RX mode. After
        // the mode byte, the buffer setting is made to follow complexMode and the chip is reset,
        // then there is a 50 ms pause before further commands.
        buttonComplexSwitch.setOnClickListener(_view ->
        {
            if (bc7215inited)
            {
                if (modHigh) // Only available in RX mode
                {
                    if (complexMode) {
                        complexMode = false;
                        bc7215Lib.setRxMode((byte) 0);
                        status(getString(R.string.to_simple_mod));
                    } else {
                        complexMode = true;
                        bc7215Lib.setRxMode((byte) 1);
                        status(getString(R.string.to_complex_mod));
                    }

                    // Update title to reflect new mode
                    title1(bc7215Lib.readMod() != 0, complexMode);

                    // Enable or disable buffer in complex mode
                    bc7215Lib.setBuffer(complexMode);
                    
                    // Reset BC7215
                    bc7215Lib.setRest();
                    
                    HexTool.delayMs(50); // Allow mode change to take effect

                }
                else { status(getString(R.string.na_in_tx)); }
            }
            else { status(getString(R.string.not_connected)); }
        });
    }

    private void initFragment2Views(SecondTabFragment fragment)
    {
        // Get references to views from the fragment
        buttonConvertData   = fragment.getButtonConvData();

        // Start the conversion on click
        buttonConvertData.setOnClickListener(v -> {
            // The fragment performs the conversion itself; the result comes back through
            // onConvertRequestComplete() or onConvertRequestError().
            fragment.BC7215Convert(fragment);
        });
    }

    /**
     * Wires the views that live in the activity layout rather than in a page. The three edit
     * fields start disabled because the device starts in RX mode, and the bit length defaults to
     * 32.
     */
    private void initMainViews()
    {
        button7215Init  = findViewById(R.id.button_init);

        textViewStatus  = findViewById(R.id.text_view_status);
        textViewTitle1  = findViewById(R.id.text_view_title1);

        editTextFormat  = findViewById(R.id.edit_text_format);
        editTextData    = findViewById(R.id.edit_text_data);
        editTextBitLen  = findViewById(R.id.edit_text_bitlen);
        
        buttonLoadFormat= findViewById(R.id.button_load_format);
        
        buttonSendData  = findViewById(R.id.button_send_data);
        
        // Data fields stay disabled until TX mode is selected
        editTextFormat.setEnabled(false);
        editTextData.setEnabled(false);
        editTextBitLen.setEnabled(false);
        // A default of 32 bits matches a 4-byte data entry.
        editTextBitLen.setText("32");
        
        button7215Init.setOnClickListener(_view ->
        {
            // If already connected, connect() disconnects, so this button toggles the connection.
            // On first use it may only request permission and return; autoReceiveThread() then
            // finds bc7215inited false and only reports that no device is connected, and the
            // permission receiver starts receiving once the device is open.
            connect();
            
            HexTool.delayMs(100); // Give a moment for connection to establish
            
            // Start continuous reading
            autoReceiveThread();
        });
    }
    
    // Callback for a completed conversion request
    public void onConvertRequestComplete(int responseCode, byte[] response)
    {
        // Logs the raw response in hex before decoding it.
        String hex = HexTool.bytesToHex(response, response.length);
        status(getString(R.string.conv_result) + hex);

        int bitLen;
        int datLen;
        // Decodes the byte-stuffed response, then splits it by fixed offsets. Responses of 40
        // bytes or fewer after decoding are ignored beyond the status line.
        byte[] deData = BC7215Lib.deBytestuffing(response);
        if(deData.length > 40)
        {
            // 33 bytes: a signature byte plus 32 format bytes, the same layout convertFormat()
            // expects from the format field.
            byte[] deFmt = new byte[33];
            datLen = deData.length - 40;
            byte[] deDatBytes = new byte[datLen];
            // Little-endian 16-bit length: for example, bytes 38 and 39 equal to 0x20 and 0x00
            // give 32 bits.
            bitLen = ((deData[39] & 0xFF) << 8) | (deData[38] & 0xFF);

            // Format bytes are taken from offset 3 through 35, and data from offset 40 to the end.
            // A 45-byte decoded response therefore yields 5 data bytes.
            System.arraycopy(deData,  3, deFmt, 0, 33);
            System.arraycopy(deData, 40, deDatBytes, 0, datLen);

            // Update UI on main thread
            runOnUiThread(() -> {
                editTextFormat.setText(HexTool.bytesToHex(deFmt, deFmt.length));
                editTextData.setText(HexTool.bytesToHex(deDatBytes, deDatBytes.length));
                editTextBitLen.setText(String.format("%d", bitLen));
            });
        }
    }
    
    // Callback for a failed conversion request
    public void onConvertRequestError(int responseCode)
    {
        // Non-negative codes are shown as HTTP status errors, and negative codes as connection
        // errors.
        if(responseCode >= 0) // HTTP Response Error
        {
            status(String.format(getString(R.string.http_err), responseCode));
        }
        else if(responseCode < 0)
        {
            status(String.format(getString(R.string.conn_err), responseCode));
        }
    }
    
    /**
     * Synchronized with connect() and disconnect() so it sees a settled bc7215inited. The IO
     * manager is started once per connection; disconnect() clears the flag. Receive always
     * restarts in simple mode, and modHigh and complexMode are set to match.
     */
    private synchronized void autoReceiveThread()
    {
        if (bc7215inited)
        {
            // The IO manager is started once per connection; a second Init press skips it.
            if (!ioManagerRunning)
            {
                bc7215Lib.startIoManager();
                ioManagerRunning = true;
            }
            
            // Default to simple mode
            bc7215Lib.setRxMode((byte)0);
            complexMode = false;
            // Gives the chip 100 ms to apply simple mode before RX is enabled.
            HexTool.delayMs(100); // Allow mode change to take effect
            
            // Enable RX mode to start receiving data
            bc7215Lib.setRx();
            // The local state follows, as at start: polling resumes and the fields are locked.
            modHigh = true;
            editTextFormat.setEnabled(false);
            editTextData.setEnabled(false);
            editTextBitLen.setEnabled(false);
            
            // Update title
            title1(bc7215Lib.readMod() != 0, complexMode);
            
            // Allow RX to stabilize
            HexTool.delayMs(20);
            
            // Start continuous monitoring in background thread
            readUIThreadRunning = true;
            // Background poller: every 100 ms while readUIThreadRunning is set and modHigh is
            // true, it fetches any ready data or format packet and shows it. While in TX mode it
            // only sleeps.
            new Thread(() -> {
                while (readUIThreadRunning) {
                    if (modHigh) { // Only process when in RX mode
                        // Check for data packets
                        if (bc7215Lib.dataReady())
                        {
                            // Each pending data packet is read into IRData[0], which the send
                            // handler also uses.
                            bc7215Lib.getData(IRData[0]);
                            String dataStr = HexTool.bytesToHex(IRData[0].data, (IRData[0].bitLen + 7) / 8);
                            // The poller blocks until the UI runnable has read IRData[0]. Without
                            // this wait, the next getData() could overwrite the packet while the
                            // UI is still formatting its bit length.
                            CountDownLatch latch = new CountDownLatch(1);
                            runOnUiThread( () -> {
                                Log.d(TAG, "Updating UI with received data");
                                status(String.format("Rx Data: %s", dataStr) + String.format(" (Len: %d )", IRData[0].bitLen));
                                editTextData.setText(dataStr);
                                editTextBitLen.setText(String.format("%d", IRData[0].bitLen));
                                latch.countDown();
                            });
                            try {
                                latch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                        
                        // Data from the chip is treated as valid field content regardless of what
                        // was typed.
                        dataTextOK = true;
                        
                        // Check for format packets
                        if (bc7215Lib.formatReady())
                        {
                            bc7215Lib.getFormat(IRFormat[0]);
                            // Text built as the signature byte, a space and the format bytes,
                            // matching the space-separated layout convertFormat() parses.
                            String formatStr = String.format("%02X ", IRFormat[0].signature.signatureByte) + HexTool.bytesToHex(IRFormat[0].format, IRFormat[0].format.length);
                            CountDownLatch latch = new CountDownLatch(1);
                            runOnUiThread( () -> {
                                status(String.format("Rx Format: %s", formatStr));
                                editTextFormat.setText(formatStr);
                                formatTextOK = true;
                                latch.countDown();
                            });
                            try {
                                latch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    
                    // Small delay between polls
                    HexTool.delayMs(100);
                }
            }).start();
        }
        else {
            status(getString(R.string.not_connected));
        }
    }

    
    /**
     * Parses the format field as space-separated hex tokens: token 0 is the signature and tokens 1
     * to 32 are the format bytes, so exactly 33 tokens are required. On any failure, formatTextOK
     * is cleared and the returned packet keeps whatever its constructor set for the format.
     */
    private BC7215Lib.BC7215FormatPkt convertFormat()
    {
        BC7215Lib.BC7215FormatPkt formatPkt = new BC7215Lib.BC7215FormatPkt();
        
        String[] hexStr = editTextFormat.getText().toString().split(" ");
        if(hexStr.length == 0 )
        {
            status(getString(R.string.format_empty));
            formatTextOK = false;
        }
        else
        {
            String badBytes = "";
            // Sized to the tokens after the signature, which is 32 when the count check below
            // passes.
            byte[] fmt = new byte[hexStr.length - 1];

            // Put the converted bytes from the string into the format buffer
            try
            {
                // The signature is parsed before the count is checked. A bad first token is
                // therefore reported as invalid hex, with an empty token name, even when the count
                // is also wrong.
                formatPkt.signature.signatureByte = (byte) Integer.parseInt(hexStr[0], 16);
                if(hexStr.length == 33)
                {
                    for (int i = 1; i < hexStr.length; i++)
                    {
                        badBytes = hexStr[i];
                        // badBytes holds the token being parsed, so the catch below can name it;
                        // "1G", for example, would be shown.
                        fmt[i-1] = (byte) Integer.parseInt(badBytes, 16);
                    }
                    formatPkt.format = fmt;
                    formatTextOK = true;
                }
                else
                {
                    status(String.format(getString(R.string.err_format_len), hexStr.length));
                    formatTextOK = false;
                }
            }
            catch(NumberFormatException e)
            {
                status(getString(R.string.invalid_hex) + badBytes);
                formatTextOK = false;
            }
        }
        return formatPkt;
    }

    /**
     * Parses the data field as space-separated hex tokens, one byte each, so "A1 02" gives {0xA1,
     * 0x02}. A token that fails sets dataTextOK false and shows an error, and the loop continues
     * with the rest.
     */
    private byte[] convertData()
    {
        String[] hexStr = editTextData.getText().toString().split(" ");
        byte[] localData = new byte[hexStr.length];
        int i = 0;
        dataTextOK = true;
        
        for(String s : hexStr)
        {
            try
            {
                // The cast keeps the low 8 bits, so "1FF" is stored as 0xFF.
                localData[i] = (byte) Integer.parseInt(s, 16);
                i++;
            }
            catch(NumberFormatException e)
            {
                dataTextOK = false;
                status(getString(R.string.invalid_hex) + s);
            }
        }
        return localData;
    }

    /**
     * Parses the decimal bit length and checks it against the current size of IRData[0].data in
     * bits. Returns 0 when the text is not a number.
     */
    private int convertBitLen()
    {
        lenTextOK = true;
        int bitLen = 0;
        try
        {
            bitLen = Integer.parseInt(editTextBitLen.getText().toString(), 10);
            // The limit is data length × 8; with 4 data bytes, 32 is accepted and 33 is rejected.
            if(bitLen > (IRData[0].data.length * 8))
            {
                status(String.format(getString(R.string.invalid_bitlen) + editTextBitLen.getText().toString() + getString(R.string.must_be), (IRData[0].data.length * 8)));
                lenTextOK = false;
            }
        }
        catch(NumberFormatException e)
        {
            status(getString(R.string.invalid_bitlen) + editTextBitLen.getText().toString());
            lenTextOK = false;
        }
        return bitLen;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Register receiver as not exported; only this app sends the permission broadcast
        ContextCompat.registerReceiver(this, br, 
            new IntentFilter(INTENT_ACTION_GRANT_USB), 
            ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        // Unregisters first so a late permission broadcast cannot call connect() after
        // disconnect() has closed the port.
        unregisterReceiver(br);
        disconnect();
        super.onStop();
    }

    /**
     * Toggles the connection. When connected, it disconnects. Otherwise it picks a USB device and,
     * on first contact without permission, requests it and returns; the receiver calls connect()
     * again with the result. With permission, it opens the first serial port of the matched
     * driver, sets it up and configures BC7215Lib. Only then is bc7215inited set.
     */
    private synchronized void connect() {
        if (bc7215inited)
            disconnect();
        else {
            try {
                // Initialize USB
                UsbDevice device = findUsbDevice();
                // A null connection here means the device could not be opened, typically for lack
                // of permission. It is reported below unless a permission request is still
                // pending.
                UsbDeviceConnection usbConn = usbManager.openDevice(device);

                // Validate USB Device
                if (device != null) {
                    // Check USB Permission
                    if (usbPermission == UsbPermission.Unknown && !usbManager.hasPermission(device)) {
                        // Marked as requested before the dialog so a repeated Init press does not
                        // issue a second request.
                        usbPermission = UsbPermission.Requested;
                        // For USB permission, we need mutable PendingIntent
                        int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_MUTABLE : 0;

                        Intent broadcastIntent = new Intent(INTENT_ACTION_GRANT_USB);
                        // Limiting the broadcast to this package makes it reach the receiver
                        // registered in onStart().
                        broadcastIntent.setPackage(getPackageName());

                        PendingIntent permissionIntent = PendingIntent.getBroadcast(this,
                                0,
                                broadcastIntent,
                                flags);

                        usbManager.requestPermission(device, permissionIntent);
                        return;
                    } else if (usbConn == null) {
                        // The two failure texts distinguish a missing permission from a device
                        // that has permission but still could not be opened.
                        if (!usbManager.hasPermission(device))
                            status(getString(R.string.conn_failed_plug_first));
                        else
                            status(getString(R.string.conn_failed_open));
                        return;
                    }

                    // Initialize Serial Port
                    UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
                    if (driver == null) {
                        // No serial driver matches this device.
                        status(getString(R.string.conn_failed_open));
                        return;
                    }
                    // Only the first port of the driver is used.
                    serialPort = driver.getPorts().get(0);
                    // Serial settings are applied after open: 19200 baud, 8 data bits, 2 stop
                    // bits, no parity, with RTS/CTS flow control. BC7215Lib is configured after
                    // this so it receives an open port.
                    serialPort.open(usbConn);
                    // BC7215 2 stop bits, 8 data bits, no parity
                    serialPort.setParameters(19200, 8, UsbSerialPort.STOPBITS_2, UsbSerialPort.PARITY_NONE);
                    // Enable hardware flow control (RTS/CTS)
                    serialPort.setFlowControl(UsbSerialPort.FlowControl.RTS_CTS);

                    // Start BC7215Lib
                    configureBC7215Lib();

                    // Enable BC7215
                    bc7215inited = true;
                    status(getString(R.string.conn_success));

                } else {
                    status(getString(R.string.no_usb_device));
                    bc7215inited = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                bc7215inited = false;
                // The port that failed part way is closed and dropped, so disconnect() finds
                // nothing to shut down.
                if (serialPort != null) {
                    try {
                        serialPort.close();
                    } catch (IOException ignored) {
                    }
                    serialPort = null;
                }
                status(getString(R.string.conn_disconnected));
            }
        }
    }

    /**
     * Sends the shutdown command while the port is still open, then stops the IO manager, closes
     * the port and clears the connection flags. It does nothing when no port was ever opened.
     */
    private synchronized void disconnect() {
        try {
            if (serialPort != null) {
                // Shutdown BC7215
                bc7215Lib.setShutdown();
                // Stop IO Manager
                bc7215Lib.stopIoManager();
                // Shutdown USB Driver
                serialPort.close();
                // Disable BC7215
                bc7215inited = false;
                // Clearing these ends the receive poller and lets the next autoReceiveThread()
                // start a new IO manager.
                readUIThreadRunning = false;
                ioManagerRunning = false;
                status(getString(R.string.conn_disconnected));
            }
        } catch (IOException e) {
            e.printStackTrace();
            status("Error: " + e.getMessage());
        }
    }

    /**
     * Safe to call from any thread: off the main looper it posts the update to the UI thread, and
     * on it the update runs at once.
     */
    private void status(String str) {
        if(Looper.myLooper() == Looper.getMainLooper())
        {
            updateStatus(str);
        }
        else
        {
            runOnUiThread(() -> {
                updateStatus(str);
            });
        }
    }

    private void updateStatus(String str) {
        Log.d(TAG, "status: " + str);
        // Each message is appended as its own black line.
        SpannableStringBuilder spn = new SpannableStringBuilder(str + '\n');
        spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textViewStatus.append(spn);

        // Scrolling is posted so it runs after the appended text has been laid out; otherwise it
        // would stop short of the last line.
        ScrollView scr = findViewById(R.id.scroll_view);
        scr.post(() -> scr.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * receiving true means the mod line is high; complex then picks the complex or simple title.
     */
    private void title1(boolean receiving, boolean complex) {
        if (receiving)
        {
            if (complex)
            {
                textViewTitle1.setText(getString(R.string.status_complex));
            }
            else
            {
                textViewTitle1.setText(getString(R.string.status_simple));
            }
        }
        else
        {
            textViewTitle1.setText(getString(R.string.status_tx));
        }
    }

    /**
     * Takes the first value the map's iteration yields, which for a HashMap is an arbitrary device
     * when several are attached. Returns null when none are attached.
     */
    private synchronized UsbDevice findUsbDevice() {
        // All attached devices, keyed by device name.
        HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();

        // Return the first connected device, if any
        for (UsbDevice usbDevice : usbDeviceList.values()) {
            return usbDevice;
        }

        return null;
    }

    /**
     * Fetches the shared library instance and binds it to the port that connect() just opened.
     */
    private synchronized void configureBC7215Lib() throws IOException {
        Log.d(TAG, "configureBC7215Lib");
        bc7215Lib = BC7215Lib.getInstance();
        // Initialize BC7215Lib.
        bc7215Lib.init(serialPort);
    }

}
