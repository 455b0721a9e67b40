/*
 * Keeps one Bluetooth RFCOMM link to a card reader and exchanges length-prefixed frames over it.
 * connect starts a ConnectThread that opens the socket; on success connected() cancels every other
 * worker and starts a ConnectedThread, which reads frames, joins ones split across reads, and
 * hands each complete frame to identifyResponse. Command methods build hex strings, wrap them with
 * APDU.generateSerialCommand and send them through write, which sends only while the state is
 * STATE_CONNECTED. identifyResponse forwards frames to a RemoteKeySession while one is set;
 * otherwise it decodes them by the byte at offset 2 and reports to the SerialInterfaceListener.
 * Connection state and thread references are guarded by this object's monitor, and each state
 * change is pushed to the listener.
 */
package com.velsafen.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Holds at most one connect, connected and accept worker per slot; each new one replaces and
 * cancels the old one under this object's monitor.
 */
@SuppressLint("NewApi")
public class BluetoothChatService {
    /**
     * Used only to cancel discovery before a connect attempt.
     */
    private final BluetoothAdapter bluetoothAdapter;
    private final Handler handler;
    /**
     * While non-null, every complete frame goes to this session instead of being decoded here; set
     * by getDeviceInformation, cleared by stopRKI.
     */
    private RemoteKeySession rkiController = null;
    /**
     * True while a frame's header has arrived but not all of its body; written by the reader
     * thread, the timeout task and identifyResponse.
     */
    private boolean isReceivingPartial = false;
    /**
     * Total byte count of the frame being joined, including its two-byte length header.
     */
    private int expectedLength;
    /**
     * Hex text of the bytes joined so far, two characters per byte.
     */
    private String receivedData;
    private Context context;
    /**
     * One of the STATE_ constants; every change after construction goes through setState so the
     * listener hears it.
     */
    private int state;
    /**
     * At most one pending timeout for a partial frame; it is cancelled when the frame completes or
     * a new partial frame starts.
     */
    private Timer timeoutTimer;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    private AcceptThread insecureAcceptThread;
    private AcceptThread secureAcceptThread;
    /**
     * Both service UUIDs are parsed when the class loads, so a malformed value would fail class
     * initialisation rather than a later connect.
     */
    private static final UUID secureUuid = UUID.fromString(AesCipher.decrypt(""));
    private static final UUID insecureUuid = UUID.fromString(AesCipher.decrypt(""));
    /**
     * These values are passed unchanged to listener.onReceiveSerialStatus, so the listener sees
     * the same numbers.
     */
    public static final int STATE_NONE = 0, STATE_LISTEN = 1, STATE_CONNECTING = 2, STATE_CONNECTED = 3;
    /**
     * Set by requestPinBlock and consumed by the next frame that reaches the decoding branch of
     * identifyResponse.
     */
    private boolean isPinBlockPending = false;

    public BluetoothChatService(Context context, Handler handler, SerialInterfaceListener listener) {
        this.listener = listener;
        this.context = context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Assigned directly rather than through setState, so no status callback fires during
        // construction.
        state = STATE_NONE;
        this.handler = handler;

    }

    /**
     * Receives every state and response callback; calls arrive on the Bluetooth worker threads or
     * the timeout Timer's thread, not through the handler.
     */
    SerialInterfaceListener listener;

    /**
     * Runs under the monitor and calls the listener while still holding it, so a listener that
     * blocks also blocks connect, stop and write's state check.
     */
    private synchronized void setState(int state) {
        new StringBuilder(AesCipher.decrypt("")).append(this.state).append(AesCipher.decrypt("")).append(state).toString();
        this.state = state;


        listener.onReceiveSerialStatus(this.state);
    }


    /**
     * Reading the state also pushes it to the listener, so each poll produces a status callback.
     */
    public synchronized int getState() {
        listener.onReceiveSerialStatus(state);
        return state;
    }


    /**
     * Does nothing, and leaves the state unchanged, unless SdkState.requiredKeys holds the
     * expected entry. Otherwise it drops any running connection, starts a new connect attempt and
     * reports the device address before moving to STATE_CONNECTING.
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        if (SdkState.requiredKeys.contains(AesCipher.decrypt(""))) {
            new StringBuilder(AesCipher.decrypt("")).append(device).toString();

            // A previous attempt is cancelled only while one is still connecting; once it has
            // handed off, the connectThread field is already null.
            if (state == STATE_CONNECTING && connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }

            if (connectedThread != null) {
                connectedThread.cancel();
                connectedThread = null;
            }

            try {
                connectThread = new ConnectThread(device, secure);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            String deviceAddress = device.getAddress();
            listener.onReceiveDeviceAddress(deviceAddress);
            
            // The thread is started before the state is set, but its failure path calls the
            // synchronized setState, so it waits until this method returns. A fast failure
            // therefore still ends in STATE_NONE, not STATE_CONNECTING.
            connectThread.start();
            setState(STATE_CONNECTING);
        }
    }



    /**
     * Takes an open socket from ConnectThread or AcceptThread and makes it the single live
     * connection. It cancels all other workers first so no second socket stays in use, then starts
     * the reader and finally moves to STATE_CONNECTED.
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device, final String socketType) {

        new StringBuilder(AesCipher.decrypt("")).append(socketType).toString();


        // ConnectThread clears this field itself before calling here, so the socket it just opened
        // is not closed by this cancel.
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }


        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }


        if (secureAcceptThread != null) {
            secureAcceptThread.cancel();
            secureAcceptThread = null;
        }

        if (insecureAcceptThread != null) {
            insecureAcceptThread.cancel();
            insecureAcceptThread = null;
        }


        // The reader starts before STATE_CONNECTED is set, but write refuses to send until then.
        // An immediate read failure waits on the monitor and ends in STATE_NONE.
        connectedThread = new ConnectedThread(socket, socketType);
        connectedThread.start();


        listener.onReceiveNameConnectedDevice(device.getName());


        setState(STATE_CONNECTED);
    }


    /**
     * Closing each socket makes the blocked accept, connect or read throw, which ends those
     * threads. The reader's error path then calls setState(STATE_NONE), so the listener may hear
     * STATE_NONE twice.
     */
    public synchronized void stop() {


        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        if (secureAcceptThread != null) {
            secureAcceptThread.cancel();
            secureAcceptThread = null;
        }

        if (insecureAcceptThread != null) {
            insecureAcceptThread.cancel();
            insecureAcceptThread = null;
        }
        setState(STATE_NONE);
    }

    /**
     * Write to the ConnectedThread in an unsynchronized manner
     *
     * @param out The bytes to write
     * @see ConnectedThread#write(byte[])
     */
    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            // Bytes written while not connected are dropped without any callback.
            if (state != STATE_CONNECTED) return;
            r = connectedThread;
        }

        // The write runs outside the monitor so a slow socket write does not block state changes;
        // it goes to the reader captured while the state was checked.
        r.write(out);
    }

    /**
     * Passes through write, so nothing is sent unless connected.
     */
    public void openSCR() {
        byte[] command = new byte[]{};
        write(command);

    }

    /**
     * Builds a start-transaction command from the amount, the ISO 4217 numeric currency code and
     * the current time and date, then frames it and sends it. The amount must parse as a long, and
     * the currency code must be one Currency.getInstance accepts, or an exception is thrown before
     * anything is written. Clearing isReceivingPartial drops any half-joined frame so its bytes
     * are not merged with the reply.
     */
    public void startTransaction(final String transactionAmount, final String currencyCode) {
        isReceivingPartial = false;

        String amount = String.format(AesCipher.decrypt(""), Long.parseLong(transactionAmount));
        final int numericCode = CurrencyCode.getNumericCode(currencyCode);

        // One Date instance gives the time and date fields the same instant.
        Date date = new Date();
        SimpleDateFormat timeFormat = new SimpleDateFormat(AesCipher.decrypt(""));
        String time = timeFormat.format(date);
        SimpleDateFormat dateFormat = new SimpleDateFormat(AesCipher.decrypt(""));
        String dateText = dateFormat.format(date).replaceAll(AesCipher.decrypt(""), "");

        byte[] externalCommand;
        String cmd = AesCipher.decrypt("") + amount + AesCipher.decrypt("") + numericCode + AesCipher.decrypt("") + time + AesCipher.decrypt("") + dateText + AesCipher.decrypt("");

        //if no decimal
        if (Currency.getInstance(currencyCode).getDefaultFractionDigits() == 0) {
            // For example JPY has zero default fraction digits and takes this branch, while USD
            // has two and does not.
            cmd += AesCipher.decrypt("");
            character_group_separator:
            {
                // A comma, a period and an apostrophe each select their own encoding; any other
                // separator, such as a space, takes the last one.
                char separator = CurrencyFormatter.getGroupSeparator(currencyCode);
                cmd += new StringBuilder(AesCipher.decrypt("")).append(
                        separator == ',' ?
                                AesCipher.decrypt("") :
                                separator == '.' ?
                                        AesCipher.decrypt("") :
                                        separator == '\'' ?
                                                AesCipher.decrypt("") :
                                                AesCipher.decrypt("")
                ).toString();
            }
        }

        //write
        externalCommand = APDU.generateSerialCommand(APDU.hexStringToByteArray(cmd));
        String externalCommandHex = ConfigUtils.toHex(externalCommand);

        new StringBuilder(AesCipher.decrypt("")).append(externalCommandHex).toString();
        write(externalCommand);
    }

    /**
     * Builds the hex payload that continues a transaction from the host's reply. ARC must be
     * non-null and, like IAD and Issuer_Scripts, is expected as even-length hex. The ARC field
     * comes last, issuer scripts go before it when present, and the IAD field is put at the very
     * front when present. The isEmv flag picks the leading header.
     */
    public void continueTransaction(final String ARC, final String IAD, final String Issuer_Scripts, boolean isEmv) {


        String cmd8270 = "";

        // Length byte is hex characters divided by two, e.g. an ARC of "3030" is 2 bytes and gives
        // "02"; masking with 0xFF keeps only the low byte, so lengths above 255 wrap.
        String arcTag = ConfigUtils.toHexByte((byte) ((ARC.length() / 2) & 0xFF)); //ADD ARC TAG LENGTH

        if (TextUtils.isEmpty(Issuer_Scripts)) {
            cmd8270 = cmd8270 + AesCipher.decrypt("") + arcTag + ARC; //ADD ARC TAG AND LENGTH
        } else {
            cmd8270 = cmd8270 + Issuer_Scripts + AesCipher.decrypt("") + arcTag + ARC; //ADD Issuer Scripts; ADD ARC TAG AND LENGTH
        }
        if (!TextUtils.isEmpty(IAD)) {
            // Same rule as the ARC length: half the hex length, masked to one byte.
            String iadTag = ConfigUtils.toHexByte((byte) ((IAD.length() / 2) & 0xFF)); //ADD IAD TAG LENGTH
            cmd8270 = AesCipher.decrypt("") + iadTag + IAD + cmd8270; //ADD IAD TAG AND LENGTH
        }

        byte add81TagDataLength = (byte) ((cmd8270.length() / 2) & 0xFF); //ADD 81 LENGTH

        String add81TagDataLengthHex = ConfigUtils.toHexByte(add81TagDataLength);

        String add82tag = "";
        String add82TagLen = "";
        int cmd8270LenInt = cmd8270.length() / 2;
        if ((cmd8270LenInt > 127) && (cmd8270LenInt < 256)) {
            add82tag = AesCipher.decrypt("");
        } else if (cmd8270LenInt > 255) {
            add82tag = AesCipher.decrypt("");
        }

        add82TagLen = ConfigUtils.toHexByte((byte) ((add81TagDataLength + 2) + ((add82tag.length()) / 2)));


        final String cmdctag = AesCipher.decrypt("");
        String add81Tag = "";

        if (!isEmv) {
            add81Tag = AesCipher.decrypt("");
        } else {
            add81Tag = cmdctag;
        }

        // trim removes any surrounding whitespace before the hex is parsed into bytes.
        String tssCommand = (add81Tag + cmd8270).trim();
        //write

        byte[] externalCommand = APDU.generateSerialCommand(ConfigUtils.hexToBytes(tssCommand));
        write(externalCommand);
    }

    /**
     * The flag is set before writing so that the reply is read as a PIN block result rather than
     * by its frame type.
     */
    public void requestPinBlock() {
        isPinBlockPending = true;

        String enc8c = AesCipher.decrypt("");
        String cmdec = AesCipher.decrypt("");
        String enc81 = AesCipher.decrypt("");
        String dtag1 = AesCipher.decrypt("");
        String dtag2 = AesCipher.decrypt("");
        String vcardtag = AesCipher.decrypt("");

        String cls = AesCipher.decrypt("");
        // The fixed fields are joined in this order into one hex payload, then framed.
        byte[] externalCommand = APDU.generateSerialCommand(ConfigUtils.hexToBytes(enc8c + cmdec + enc81 + dtag1 + dtag2 + vcardtag + cls));
        write(externalCommand);
    }

    public void closeSCR() {
        byte[] command = new byte[]{};
        write(command);

    }

    public void sendATR() {
        byte[] command = new byte[]{};
        write(command);

    }

    /**
     * Takes one complete frame: bytes 0-1 hold the body length, byte 2 the frame type (hex
     * characters 4-6) and byte 3 a status (characters 6-8). For example the frame 00 03 A0 xx yy
     * has length 3 and total size 5, and its type text is "A0". The reassembly fields are reset
     * first because whoever called this has finished joining a frame.
     */
    public void identifyResponse(byte[] value, int length) {
        isReceivingPartial = false;
        receivedData = "";
        expectedLength = 0;
        // A length outside the array would make the copy below throw, so the frame is dropped
        // instead.
        if (length < 0 || length > value.length) {
            return;
        }
        byte[] messageBytes = new byte[length];
        for (int i = 0; i < length; i++) {
            messageBytes[i] = value[i];
        }
        String responseInHex = ConfigUtils.toHex(messageBytes);
        new StringBuilder(AesCipher.decrypt("")).append(responseInHex).toString();

        //Remote Key Injection
        if (rkiController != null) {
            // During remote key injection the raw frame bytes go only to the session and none of
            // the decoding below runs.
            rkiController.onResponse(messageBytes);
        } else {
            // The status byte sits at offset 3, so shorter frames cannot be read.
            if (messageBytes.length < 4) {
                return;
            }
            // This first switch handles only status frames of type 0xA0 and 0xB0; other types do
            // nothing here, and every frame still continues into the block below.
            switch (Integer.parseInt(responseInHex.substring(4, 6), 16)) {
                case 0xA0:
                    String statusCode = responseInHex.substring(6, 8);
                    // The map starts with one fixed entry; recognised status codes become listener
                    // states, one code is ignored, and any other code adds a second entry and
                    // sends the map.
                    HashMap<String, String> statusResponse = new HashMap<>();
                    statusResponse.put(AesCipher.decrypt(""), AesCipher.decrypt(""));
                    if (statusCode.equalsIgnoreCase(AesCipher.decrypt(""))) {
                        listener.onReceiveSerialStatus(SerialInterfaceListener.STATE_TIMEOUT);
                    } else if (statusCode.equalsIgnoreCase(AesCipher.decrypt(""))) {
                        listener.onReceiveSerialStatus(SerialInterfaceListener.STATE_CARDERROR);
                    } else if (statusCode.equalsIgnoreCase(AesCipher.decrypt(""))) {
                        listener.onReceiveSerialStatus(SerialInterfaceListener.STATE_CARDREMOVED);
                    } else if (statusCode.equalsIgnoreCase(AesCipher.decrypt(""))) {
                        listener.onReceiveSerialStatus(SerialInterfaceListener.STATE_CANCEL);
                    } else if (statusCode.equalsIgnoreCase(AesCipher.decrypt(""))) {
                        //Do Nothing
                    } else {
                        statusResponse.put(AesCipher.decrypt(""), AesCipher.decrypt(""));
                        listener.onReceiveResponseReader(statusResponse);
                    }
                    break;

                case 0xB0:
                    // For type 0xB0 only one status code becomes a timeout; every other code is
                    // sent as a map.
                    String keyStatusCode = responseInHex.substring(6, 8);
                    HashMap<String, String> keyResponse = new HashMap<>();
                    keyResponse.put(AesCipher.decrypt(""), AesCipher.decrypt(""));
                    if (keyStatusCode.equalsIgnoreCase(AesCipher.decrypt(""))) {
                        listener.onReceiveSerialStatus(SerialInterfaceListener.STATE_TIMEOUT);
                    } else {
                        keyResponse.put(AesCipher.decrypt(""), AesCipher.decrypt(""));
                        listener.onReceiveResponseReader(keyResponse);
                    }
                    break;
            }


            // The flag is cleared first so only one frame is consumed as the PIN result. The
            // result code is the type and status bytes together (characters 4-8).
            if (isPinBlockPending) {
                isPinBlockPending = false;
                HashMap<String, String> pinBlockResponse = new HashMap<>();

                String pinResultCode = responseInHex.substring(4, 8);
                if (pinResultCode.equals(AesCipher.decrypt(""))) {
                    // A successful reply needs 22 bytes (44 hex characters): bytes 4-11 and bytes
                    // 12-21 are sent as the two fields; a shorter one is reported as a cancel.
                    if (responseInHex.length() < 44) {
                        listener.onReceiveSerialStatus(SerialInterfaceListener.STATE_CANCEL);
                        return;
                    }
                    pinBlockResponse.put(AesCipher.decrypt(""), responseInHex.substring(8, 24));
                    pinBlockResponse.put(AesCipher.decrypt(""), responseInHex.substring(24, 44));
                    pinBlockResponse.put(AesCipher.decrypt(""), AesCipher.decrypt(""));
                } else if (pinResultCode.equals(AesCipher.decrypt(""))) {
                    listener.onReceiveSerialStatus(SerialInterfaceListener.STATE_CANCEL);
                    return;
                }

                // A result code that matches neither branch still sends the empty map.
                listener.onReceivePinBlockResponse(pinBlockResponse);

            } else {
                // For these four types the payload runs from byte 3 up to but not including the
                // final byte, e.g. bytes 3-8 of a 10-byte frame.
                switch (Integer.parseInt(responseInHex.substring(4, 6), 16)) {
                    case 0x42:
                        String resultData = responseInHex.substring(6, responseInHex.length() - 2);
                        HashMap<String, String> resultTags = new HashMap<>();

                        // If decoding throws, the empty map made above, or a partly filled one, is
                        // still sent to the listener.
                        try {
                            resultTags = ResponseParser.decode(ConfigUtils.hexToBytes(resultData));
                            resultTags.put(AesCipher.decrypt(""), AesCipher.decrypt(""));
                            resultTags.put(AesCipher.decrypt(""), AesCipher.decrypt(""));
                            resultTags.put(AesCipher.decrypt(""), resultTags.get(AesCipher.decrypt("")));

                            resultTags.put(AesCipher.decrypt(""), resultTags.get(AesCipher.decrypt("")));
                            resultTags.put(AesCipher.decrypt(""), resultTags.get(AesCipher.decrypt("")));
                            resultTags.put(AesCipher.decrypt(""), resultTags.get(AesCipher.decrypt("")));


                            if (!TextUtils.isEmpty(resultTags.get(AesCipher.decrypt("")))) {
                                // The value is hex-encoded text; it is converted and trimmed, and
                                // an absent value becomes an empty string.
                                resultTags.put(AesCipher.decrypt(""), ConfigUtils.hexToText(resultTags.get(AesCipher.decrypt(""))).trim());
                            } else {
                                resultTags.put(AesCipher.decrypt(""), "");
                            }

                            if (!TextUtils.isEmpty(resultTags.get(AesCipher.decrypt("")))) {
                                resultTags.put(AesCipher.decrypt(""), resultTags.get(AesCipher.decrypt("")).replace(AesCipher.decrypt(""), AesCipher.decrypt("")).replaceAll(AesCipher.decrypt(""), ""));
                            }


                            // A missing value gets a default entry, and one specific value is
                            // replaced by another.
                            resultTags.put(AesCipher.decrypt(""), resultTags.get(AesCipher.decrypt("")));
                            if (!TextUtils.isEmpty(resultTags.get(AesCipher.decrypt("")))) {
                                if (resultTags.get(AesCipher.decrypt("")).equals(AesCipher.decrypt(""))) {
                                    resultTags.put(AesCipher.decrypt(""), AesCipher.decrypt(""));
                                }
                            } else {
                                resultTags.put(AesCipher.decrypt(""), AesCipher.decrypt(""));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        listener.onReceiveResponseReader(resultTags);

                        break;

                    case 0x43:
                        String replyData = responseInHex.substring(6, responseInHex.length() - 2);
                        HashMap<String, String> replyTags = new HashMap<>();
                        try {
                            // Unlike the other cases, the extra entries below are added outside
                            // the try, so they are added even when decoding fails; any missing
                            // source key copies a null value.
                            replyTags = ResponseParser.decode(ConfigUtils.hexToBytes(replyData));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        replyTags.put(AesCipher.decrypt(""), AesCipher.decrypt(""));
                        replyTags.put(AesCipher.decrypt(""), AesCipher.decrypt(""));
                        replyTags.put(AesCipher.decrypt(""), replyTags.get(AesCipher.decrypt("")));
                        replyTags.put(AesCipher.decrypt(""), replyTags.get(AesCipher.decrypt("")));
                        replyTags.put(AesCipher.decrypt(""), replyTags.get(AesCipher.decrypt("")));

                        listener.onReceiveResponseReader(replyTags);

                        break;

                    case 0x52:
                        String responseData = responseInHex.substring(6, responseInHex.length() - 2);
                        HashMap<String, String> responseTags = new HashMap<>();
                        try {
                            new StringBuilder(AesCipher.decrypt("")).append(responseData).toString();
                            responseTags = ResponseParser.decode(ConfigUtils.hexToBytes(responseData));
                            responseTags.put(AesCipher.decrypt(""), responseTags.get(AesCipher.decrypt("")));


                            responseTags.put(AesCipher.decrypt(""), responseTags.get(AesCipher.decrypt("")));
                            responseTags.put(AesCipher.decrypt(""), responseTags.get(AesCipher.decrypt("")));


                            // These two values are copied only when both are present.
                            if (!TextUtils.isEmpty(responseTags.get(AesCipher.decrypt(""))) && !TextUtils.isEmpty(responseTags.get(AesCipher.decrypt("")))) {
                                responseTags.put(AesCipher.decrypt(""), responseTags.get(AesCipher.decrypt("")));
                                responseTags.put(AesCipher.decrypt(""), responseTags.get(AesCipher.decrypt("")));
                            }

                            responseTags.put(AesCipher.decrypt(""), ConfigUtils.hexToText(responseTags.get(AesCipher.decrypt(""))));

                            if (!TextUtils.isEmpty(responseTags.get(AesCipher.decrypt(""))) && responseTags.get(AesCipher.decrypt("")).equals(AesCipher.decrypt(""))) {
                                responseTags.put(AesCipher.decrypt(""), AesCipher.decrypt(""));
                            }
                            if (!TextUtils.isEmpty(responseTags.get(AesCipher.decrypt("")))) {
                                responseTags.put(AesCipher.decrypt(""), ConfigUtils.hexToText(responseTags.get(AesCipher.decrypt(""))).trim());
                            } else {
                                responseTags.put(AesCipher.decrypt(""), "");
                            }
                            if (!TextUtils.isEmpty(responseTags.get(AesCipher.decrypt("")))) {
                                responseTags.put(AesCipher.decrypt(""), responseTags.get(AesCipher.decrypt("")).replace(AesCipher.decrypt(""), AesCipher.decrypt("")).replaceAll(AesCipher.decrypt(""), ""));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The listener gets both the decoded map and the payload hex.
                        listener.onReceiveRequestGoOnline(responseTags, responseData);

                        break;

                    case 0x53:
                        String onlineData = responseInHex.substring(6, responseInHex.length() - 2);
                        HashMap<String, String> onlineTags = new HashMap<>();
                        try {
                            new StringBuilder(AesCipher.decrypt("")).append(onlineData).toString();
                            // Handled like the 0x52 case, with a few extra fixed entries.
                            onlineTags = ResponseParser.decode(ConfigUtils.hexToBytes(onlineData));
                            onlineTags.put(AesCipher.decrypt(""), onlineTags.get(AesCipher.decrypt("")));

                            onlineTags.put(AesCipher.decrypt(""), onlineTags.get(AesCipher.decrypt("")));
                            onlineTags.put(AesCipher.decrypt(""), onlineTags.get(AesCipher.decrypt("")));
                            onlineTags.put(AesCipher.decrypt(""), AesCipher.decrypt(""));
                            if (!TextUtils.isEmpty(onlineTags.get(AesCipher.decrypt("")))) {
                                onlineTags.put(AesCipher.decrypt(""), ConfigUtils.hexToText(onlineTags.get(AesCipher.decrypt(""))).trim());
                            } else {
                                onlineTags.put(AesCipher.decrypt(""), "");
                            }
                            if (!TextUtils.isEmpty(onlineTags.get(AesCipher.decrypt("")))) {
                                onlineTags.put(AesCipher.decrypt(""), onlineTags.get(AesCipher.decrypt("")).replace(AesCipher.decrypt(""), AesCipher.decrypt("")).replaceAll(AesCipher.decrypt(""), ""));
                            }

                            if (!TextUtils.isEmpty(onlineTags.get(AesCipher.decrypt("")))) {
                                if (onlineTags.get(AesCipher.decrypt("")).equalsIgnoreCase(AesCipher.decrypt(""))) {
                                    onlineTags.put(AesCipher.decrypt(""), AesCipher.decrypt(""));
                                }

                            }
                            onlineTags.put(AesCipher.decrypt(""), AesCipher.decrypt(""));
                            onlineTags.toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Unlike the 0x52 case, the whole frame's hex is passed rather than just
                        // the payload.
                        listener.onReceiveRequestGoOnline(onlineTags, responseInHex);

                        break;

                }
            }


        }

    }

    /**
     * Replaces the listener for all later callbacks, including ones from threads already running.
     */
    public void setSerialCallback(SerialInterfaceListener listener) {
        this.listener = listener;
    }


    /**
     * The session is installed before the command is written so its reply is routed to it; it
     * keeps receiving every frame until stopRKI is called.
     */
    public void getDeviceInformation(RemoteKeySession callback) {
        this.rkiController = callback;
        byte[] cmd = ConfigUtils.hexToBytes(AesCipher.decrypt(""));
        write(APDU.generateSerialCommand(cmd));
    }

    /**
     * Afterwards frames are decoded by identifyResponse again.
     */
    public void stopRKI() {
        this.rkiController = null;
    }

    /**
     * Waits on a server socket for an incoming link and hands it to connected().
     */
    private final class AcceptThread extends Thread {
        BluetoothChatService service;
        // The local server socket
        private BluetoothServerSocket serverSocket;
        private String socketType;

        @Override
        public void run() {
            new StringBuilder(AesCipher.decrypt("")).append(socketType).append(AesCipher.decrypt("")).append(AcceptThread.this).toString();
            setName(new StringBuilder(AesCipher.decrypt("")).append(socketType).toString());
            BluetoothSocket socket = null;

            // Listen to the server socket if we're not connected
            while (service.state != STATE_CONNECTED) {
                try {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    Log.e(AesCipher.decrypt(""),
                            new StringBuilder(AesCipher.decrypt(""))
                                    .append(socketType)
                                    .append(AesCipher.decrypt("")).toString(), e);
                    break;
                }


                if (socket != null) {
                    synchronized (service) {
                        // Checked under the service monitor so an accept cannot race with connect
                        // or stop; an accepted socket is only used while listening or connecting.
                        switch (service.state) {
                            case STATE_LISTEN:
                            case STATE_CONNECTING:

                                // Normal situation, connect to remote device.
                                service.connected(socket, socket.getRemoteDevice(), socketType);
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
            new StringBuilder(AesCipher.decrypt("")).append(socketType).toString();

        }

        /**
         * Closing the server socket makes the blocked accept throw, which ends run.
         */
        public void cancel() {
            new StringBuilder(AesCipher.decrypt(""))
                    .append(socketType)
                    .append(AesCipher.decrypt("")).append(this)
                    .toString();
            try {
                serverSocket.close();
            } catch (IOException e) {
                Log.e(AesCipher.decrypt(""),
                        new StringBuilder(AesCipher.decrypt(""))
                                .append(socketType)
                                .append(AesCipher.decrypt("")).toString(), e);
            }
        }
    }


    /**
     * Makes one outgoing connection attempt to a device and hands the open socket to connected().
     */
    private final class ConnectThread extends Thread {
        private final BluetoothSocket socket;
        private final BluetoothDevice device;
        private String socketType;


        public ConnectThread(BluetoothDevice device, boolean secure) throws NoSuchMethodException {
            BluetoothSocket tmp = null;
            this.device = device;
            new StringBuilder(String.valueOf(secure)).toString();
            socketType = secure ? AesCipher.decrypt("") : AesCipher.decrypt("");
            // Any failure to create the socket leaves it null, which run treats as a failed
            // attempt.
            try {
                if (secure) {
                    try {
                        tmp = device.createRfcommSocketToServiceRecord(
                                secureUuid);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        tmp = device.createInsecureRfcommSocketToServiceRecord(
                                insecureUuid);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            socket = tmp;
        }


        public void run() {
            new StringBuilder(AesCipher.decrypt("")).append(socketType).toString();
            setName(new StringBuilder(AesCipher.decrypt("")).append(socketType).toString());
            // An ongoing discovery slows down a connection attempt, so it is stopped first.
            bluetoothAdapter.cancelDiscovery();

            if (socket == null) {
                setState(STATE_NONE);
                return;
            }

            try {
                // Blocks until the link is up or fails; on failure the state goes back to
                // STATE_NONE and the socket is closed.
                socket.connect();
            } catch (IOException e) {
                setState(STATE_NONE);
                try {
                    socket.close();
                } catch (IOException e2) {
                    Log.e(AesCipher.decrypt(""), new StringBuilder(AesCipher.decrypt(""))
                            .append(socketType)
                            .append(AesCipher.decrypt("")).toString(), e2);
                }


                return;
            }

            // Clearing the field under the monitor stops connected() from cancelling this thread
            // and so closing the socket it is handing over.
            synchronized (BluetoothChatService.this) {
                connectThread = null;
            }


            connected(socket, device, socketType);
        }


        /**
         * Closing the socket makes a blocked connect throw, sending run down its failure path.
         */
        public void cancel() {
            try {
                if (socket != null) socket.close();
            } catch (IOException e) {
                Log.e(AesCipher.decrypt(""),
                        new StringBuilder(AesCipher.decrypt(""))
                                .append(socketType)
                                .append(AesCipher.decrypt(""))
                                .toString(), e);
            }
        }
    }


    /**
     * Owns the live socket: run reads and joins frames on this thread, while write is called from
     * the caller's thread.
     */
    private final class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        public ConnectedThread(BluetoothSocket socket, String socketType) {
            new StringBuilder(AesCipher.decrypt("")).append(socketType).toString();
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;


            // If getting a stream fails, the error is logged and that stream stays null.
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(AesCipher.decrypt(""), AesCipher.decrypt(""),
                        e);
            }

            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        public void run() {

            // Each frame starts with a two-byte big-endian body length; frames larger than the
            // buffer are joined across reads as hex in receivedData.
            byte[] buffer = new byte[2048];

            int bytes;
            int pending = 0;
            isReceivingPartial = false;
            while (true) {
                try {

                    // pending counts bytes left over from the previous read that belong to the
                    // next frame; they have already been moved to the buffer's start and are
                    // handled before reading again.
                    bytes = pending > 0 ? pending : inputStream.read(buffer);
                    pending = 0;
                    String.valueOf(bytes);
                    // A read that returns -1 means end of stream; it is treated like an I/O error,
                    // which ends the thread.
                    if (bytes < 0) {
                        throw new IOException();
                    }

                    if (!isReceivingPartial) {
                        if (bytes < 2) {
                            continue;
                        }
                        String sByte1 = ConfigUtils.toHexByte(buffer[0]);
                        String sByte2 = ConfigUtils.toHexByte(buffer[1]);
                        String lengthHex = sByte1 + sByte2;
                        // For example header bytes 00 05 give "0005", a body of 5 and a full frame
                        // of 7 bytes; if 10 bytes were read, the frame is delivered and the 3
                        // extra bytes move to the front as pending.
                        int bodyLength = Integer.parseInt(lengthHex, 16);
                        int fullMessageLength = 2 + bodyLength;
                        String.valueOf(fullMessageLength);

                        if (fullMessageLength <= bytes) {
                            identifyResponse(buffer, fullMessageLength);
                            pending = bytes - fullMessageLength;
                            System.arraycopy(buffer, fullMessageLength, buffer, 0, pending);
                        } else {
                            // Incomplete frame: keeps the hex of the bytes read so far and starts
                            // a 10-second timeout, replacing any earlier timer.
                            receivedData = ConfigUtils.toHex(buffer).substring(0, bytes * 2);
                            expectedLength = fullMessageLength;
                            isReceivingPartial = true;
                            if (timeoutTimer != null) {
                                timeoutTimer.cancel();
                                timeoutTimer = null;
                            }

                            timeoutTimer = new Timer();

                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    // Runs on the Timer's thread: it gives up on the partial frame
                                    // and reports a cancel; the next header read starts fresh.
                                    isReceivingPartial = false;
                                    listener.onReceiveSerialStatus(SerialInterfaceListener.STATE_CANCEL);
                                }
                            };
                            timeoutTimer.schedule(timerTask, 10000);

                        }
                    } else {
                        // Appends this chunk. For example, with 300 expected and 200 held, a
                        // 150-byte read gives 350, so the frame is delivered and the last 50 bytes
                        // of this read move to the front as pending.
                        receivedData = receivedData + ConfigUtils.toHex(buffer).substring(0, bytes * 2);
                        int currentLength = receivedData.length();

                        if ((currentLength / 2) >= expectedLength) {
                            if (timeoutTimer != null) {
                                timeoutTimer.cancel();
                                timeoutTimer = null;
                            }

                            pending = currentLength / 2 - expectedLength;
                            // Because identifyResponse resets isReceivingPartial, the next loop
                            // reads a new header.
                            identifyResponse(ConfigUtils.hexToBytes(receivedData), expectedLength);
                            System.arraycopy(buffer, bytes - pending, buffer, 0, pending);
                        }

                    }


                    // Clears everything after the carried-over bytes so that only that prefix
                    // holds data.
                    for (int i = pending; i < buffer.length; i++) {
                        buffer[i] = (byte) 0x00;
                    }

                } catch (IOException e) {
                    Log.e(AesCipher.decrypt(""), AesCipher.decrypt(""), e);
                    setState(STATE_NONE);
                    break;
                }
            }
        }


        public void write(byte[] buffer) {
            try {
                // Flushing pushes the frame out immediately instead of leaving it buffered.
                outputStream.write(buffer);
                outputStream.flush();
            } catch (IOException e) {
                // On failure the listener gets status 1, the same number as STATE_LISTEN, while
                // the state field is left unchanged.
                listener.onReceiveSerialStatus(1);
                Log.e(AesCipher.decrypt(""), AesCipher.decrypt(""), e);
            }
        }

        /**
         * Closing the socket makes the blocked read in run throw, which ends the thread.
         */
        public void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(AesCipher.decrypt(""), AesCipher.decrypt(""), e);
            }
        }
    }


}
