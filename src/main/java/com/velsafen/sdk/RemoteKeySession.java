/*
 * Runs as a state machine fed by two kinds of callbacks: reader replies arrive in onResponse and
 * the key server's reply arrives in storeValues. commandIndex holds the state. It goes from
 * READING to waiting on the server, then through 0 to 7, and each accepted reply advances it one
 * step. Any reply whose status is not 8000, or any empty field, stops the reader and reports 0.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * RemoteKeySession injects keys into an ST100 reader: it reads the reader's information, posts it to the
 * key server through HttpFormRequestTask, writes the seven fields of the reply to the reader and ends
 * with the completion command. The listener hears 1 reading, 2 sending, 3 updating, 4 done or 0 error.
 */
final class RemoteKeySession {
    private static final int READING = -1;
    private Context context;
    private BluetoothChatService reader;
    private RemoteKeyInterfaceListener listener;
    // the commands that write the seven fields of the server's reply, and the completion command last
    private final String[] commands = {"A101", "A102", "A103", "A104", "A105", "A106", "A107", "A1FF"};
    private final String[] values = new String[7];
    // READING while the reader's information is awaited, else the command whose reply is awaited
    private int commandIndex = READING;

    public RemoteKeySession(Context context, BluetoothChatService reader, RemoteKeyInterfaceListener listener) {
        this.context = context;
        this.reader = reader;
        this.listener = listener;
    }

    public final void start() {
        this.commandIndex = READING;
        // The reply to this request reaches onResponse while commandIndex is still READING.
        this.reader.getDeviceInformation(this);
    }

    /**
     * Takes a reply of the reader: a two-byte length, the command, the status, the data and the LRC.
     */
    public final void onResponse(byte[] response) {
        String rawHex = ConfigUtils.toHex(response);
        // A reply whose hex characters 4 to 7 are not 8000 aborts with status 0, whatever state
        // the session is in.
        if (!rawHex.substring(4, 8).equals("8000")) {
            this.reader.stopRKI();
            this.listener.onReceiveStatus(0);
        } else if (this.commandIndex == READING) {
            this.listener.onReceiveStatus(1);
            HashMap<String, String> info = new HashMap<>();
            try {
                // Drops the first four bytes and the final byte before decoding. If decoding
                // fails, the map stays empty and all four parameters go out as null.
                info = ResponseParser.decode(ConfigUtils.hexToBytes(rawHex.substring(8, rawHex.length() - 2)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("serial_number", info.get("DF01"));
            params.put("model", info.get("DF02"));
            params.put("ksn", info.get("DF03"));
            params.put("nonce", info.get("DF04"));
            this.listener.onReceiveStatus(2);
            // The server's reply comes back through storeValues, which moves the session on.
            new HttpFormRequestTask(this.context, this, params).execute();
        } else if (this.commandIndex < this.values.length) {
            this.commandIndex++;
            sendCommand();
        } else {
            this.reader.stopRKI();
            this.listener.onReceiveStatus(4);
        }
    }

    /**
     * Takes the key server's reply and starts writing its fields to the reader.
     */
    public final void storeValues(HashMap<String, String> params) {
        this.values[0] = params.get("field_1");
        this.values[1] = params.get("field_2");
        this.values[2] = params.get("field_3");
        this.values[3] = params.get("field_4");
        this.values[4] = params.get("field_5");
        this.values[5] = params.get("field_6");
        this.values[6] = params.get("field_7");

        this.listener.onReceiveStatus(3);
        for (String value : this.values) {
            // All seven fields must be non-empty before anything is written. One missing field
            // aborts with 0, even though 3 has already been reported.
            if (TextUtils.isEmpty(value)) {
                this.reader.stopRKI();
                this.listener.onReceiveStatus(0);
                return;
            }
        }
        this.commandIndex = 0;
        sendCommand();
    }

    private void sendCommand() {
        // A field write is the command code followed by its field text, such as A101 followed by
        // field_1. The completion command carries no field.
        String hexString = this.commands[this.commandIndex];
        if (this.commandIndex < this.values.length) {
            hexString += this.values[this.commandIndex];
        }
        this.reader.write(APDU.generateSerialCommand(ConfigUtils.hexToBytes(hexString)));
    }
}
