/*
 * Runs a remote key exchange with a Bluetooth card reader as a state machine that is driven by the
 * reader's replies. After a successful reply to the init command, it reads four fields from the
 * reader, fetching each in chunks and joining the hex, and hands them to an HttpRequestTask. When
 * storeResponseFields supplies seven non-empty values, it writes each one to the reader in chunks,
 * then sends a completion command and stops the session. The state field records which command is
 * awaiting a reply, while fieldIndex, the chunk table, runningSum and accumulatedData carry
 * progress from one callback to the next, and every outcome reaches the listener as an integer
 * status.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * Implements the listener interface itself so that it can be passed to the reader and to
 * HttpRequestTask, but all of its real work happens in onBytesReceived.
 */
final class P2peKeyExchange implements RemoteKeyInterfaceListener {
    private Context context;
    private RemoteKeyInterfaceListener listener;
    private BluetoothReader reader;
    /**
     * The four values below are hex-encoded and sent as the bodies of the read requests for fields
     * 0 to 3, chosen by fieldIndex.
     */
    private String firstValue = AesCipher.decrypt("");
    private String secondValue = AesCipher.decrypt("");
    private String thirdValue = AesCipher.decrypt("");
    private String fourthValue = AesCipher.decrypt("");
    /**
     * Holds the hex being built up during a read, or the hex still to be written during a write;
     * offsets into it count two characters per byte.
     */
    private String accumulatedData = "";
    /**
     * Index of the last valid entry in chunkSizes, not a count: a chunk phase ends once chunkIndex
     * has passed it.
     */
    private int chunkCount = 0;
    private int chunkIndex = 0;
    /**
     * Sizes in bytes of each chunk for the current field. Each pair of entries adds up to at most
     * 256, so every pair covers one 256-byte block.
     */
    private int[] chunkSizes;
    private int fieldIndex = 0;
    /**
     * Byte offset within the current block, kept modulo 256. For reads it starts from the value
     * the reader reports.
     */
    private int runningSum = 0;
    /**
     * Tells which command is awaiting a reply: -1 init, 1 field read request, 5 chunk read, 6
     * field write request, 3 chunk write, 7 completion.
     */
    private int state;
    /**
     * Hex results of the four field reads, which are forwarded to the HTTP request.
     */
    private String resultOne = "";
    private String resultTwo = "";
    private String resultThree = "";
    private String resultFour = "";
    /**
     * Hex-encoded bodies of the seven write requests, paired one-to-one by fieldIndex with the
     * response fields below.
     */
    private String payloadOne = AesCipher.decrypt("");
    private String payloadTwo = AesCipher.decrypt("");
    private String payloadThree = AesCipher.decrypt("");
    private String payloadFour = AesCipher.decrypt("");
    private String payloadFive = AesCipher.decrypt("");
    private String payloadSix = AesCipher.decrypt("");
    private String payloadSeven = AesCipher.decrypt("");
    /**
     * Data written to the reader for write fields 0 to 6. Each must be non-empty before writing
     * starts.
     */
    private String responseOne = "";
    private String responseTwo = "";
    private String responseThree = "";
    private String responseFour = "";
    private String responseFive = "";
    private String responseSix = "";
    private String responseSeven = "";

    public P2peKeyExchange(Context context, BluetoothReader reader, RemoteKeyInterfaceListener listener) {
        this.context = context;
        // Starting at -1 means the first reply is treated as the answer to initP2PE.
        this.state = -1;
        this.listener = listener;
        this.reader = reader;
    }

    public final void startP2PE() {
        // The reader's reply comes back to onBytesReceived while state is still -1.
        this.reader.initP2PE(this);
    }

    /**
     * Status codes delivered to this object are ignored.
     */
    @Override
    public final void onReceiveStatus(int i) {
    }

    /**
     * Each reply is converted to uppercase-style hex and dispatched on state. Every branch either
     * sends the next command, which sets a new state, or ends the session.
     */
    public final void onBytesReceived(byte[] bArr) {
        String rawHex = "";
        rawHex = ConfigUtils.toHex(bArr);
        new StringBuilder(AesCipher.decrypt("")).append(rawHex).toString();
        new StringBuilder(String.valueOf(this.state)).toString();

        switch (this.state) {
            case -1:            // reply to the P2PE init command
                // Characters 6 to 10 are the two bytes that follow the first three bytes of the
                // reply, compared here against the expected success code.
                if (rawHex.substring(6, 10).equals(AesCipher.decrypt(""))) {
                    this.listener.onReceiveStatus(1);
                    // fieldIndex is still 0 at this point, so reading starts with the first field.
                    sendNextField();
                } else {
                    this.listener.onReceiveStatus(0);
                    this.reader.stopRKI();
                }
                break;
            case 1:             // reply to a field read request
                handleResponse(rawHex);
                break;
            case 3:             // reply to a written chunk
                // chunkIndex has already been advanced past the chunk just acknowledged. Once it
                // exceeds chunkCount, every chunk of this field has been written.
                if (this.chunkIndex > this.chunkCount) {
                    // resetState clears accumulatedData before sendNextStoredField loads the next
                    // field's data into it.
                    resetState();
                    this.fieldIndex++;
                    sendNextStoredField();
                    return;
                }
                sendWriteChunk();
                break;
            case 5:             // reply to a chunk read request
                if (this.chunkIndex > this.chunkCount) {
                    // Three bytes (six hex characters) are cut from each end of the reply, and
                    // only what lies between them is kept as chunk data.
                    String trimmedHex = rawHex.substring(6, rawHex.length() - 6);
                    // The final chunk has to be appended here, before the field is stored, because
                    // this branch does not request another chunk.
                    this.accumulatedData = new StringBuilder(String.valueOf(this.accumulatedData)).append(trimmedHex).toString();
                    trimmedHex = this.accumulatedData;
                    if (this.fieldIndex == 0) {
                        this.resultOne = trimmedHex;
                    } else if (this.fieldIndex == 1) {
                        this.resultTwo = trimmedHex;
                    } else if (this.fieldIndex == 2) {
                        this.resultThree = trimmedHex;
                    } else if (this.fieldIndex == 3) {
                        this.resultFour = trimmedHex;
                    }
                    // Advancing fieldIndex before sendNextField makes the next read target the
                    // following field; at 4 it sends the results on instead.
                    this.fieldIndex++;
                    resetState();
                    sendNextField();
                    return;
                }
                String trimmedHex2 = rawHex.substring(6, rawHex.length() - 6);
                this.accumulatedData = new StringBuilder(String.valueOf(this.accumulatedData)).append(trimmedHex2).toString();
                sendNextRequest();    // read the next chunk until all are received
                break;
            case 6:             // reply to a field write request
                handleResponse(rawHex);
                break;
            case 7:             // reply to the completion command
                this.reader.stopRKI();
                if (rawHex.substring(6, 10).equals(AesCipher.decrypt(""))) {
                    this.listener.onReceiveStatus(4);
                } else {
                    this.listener.onReceiveStatus(0);
                }
                break;
            default:
                break;
        }
    }

    private void sendNextRequest() {        // requests the next chunk of the current field from the reader
        this.state = 5;
        // The block number is chunkIndex/2, because two chunks make up one block. For example,
        // chunks 2 and 3 both carry block 1.
        String offsetHex = String.format(AesCipher.decrypt(""), new Object[]{Integer.valueOf((this.chunkIndex / 2) & 255)}).toUpperCase(Locale.US);
        String offset2Hex = String.format(AesCipher.decrypt(""), new Object[]{Integer.valueOf(this.runningSum & 255)}).toUpperCase(Locale.US);
        String lenHex = String.format(AesCipher.decrypt(""), new Object[]{Integer.valueOf(this.chunkSizes[this.chunkIndex] & 255)}).toUpperCase(Locale.US);
        // The offset advances by the size of this chunk modulo 256. With sizes 252 and 4, it goes
        // 0, 252, 0, so each new block starts at offset 0.
        this.runningSum = (this.runningSum + this.chunkSizes[this.chunkIndex]) % 256;
        this.chunkIndex++;

        String commandPrefix = AesCipher.decrypt("");
        byte[] sendApdu = APDU.generateCommand(APDU.hexStringToByteArray(new StringBuilder(String.valueOf(commandPrefix)).append(offsetHex).append(offset2Hex).append(lenHex).toString()));
        String hex = ConfigUtils.toHex(sendApdu);
        new StringBuilder(AesCipher.decrypt("")).append(hex).toString();
        this.reader.write(sendApdu);
    }

    private void sendWriteChunk() {     // writes the next chunk of the current field to the reader
        byte[] sendApdu;
        this.state = 3;
        String offsetHex = String.format(AesCipher.decrypt(""), new Object[]{Integer.valueOf((this.chunkIndex / 2) & 255)}).toUpperCase();
        String offset2Hex = String.format(AesCipher.decrypt(""), new Object[]{Integer.valueOf(this.runningSum & 255)}).toUpperCase();
        String lenStr = String.format(AesCipher.decrypt(""), new Object[]{Integer.valueOf(this.chunkSizes[this.chunkIndex] & 255)}).toUpperCase();

        int sum = 0;
        int sum2 = 0;
        int i = 0;

        // sum is the byte offset where this chunk starts and sum2 the offset where it ends. For
        // example, with sizes [247, 9, 44] and chunkIndex 2, sum is 256 and sum2 is 300.
        while (i < this.chunkIndex) {
            sum += this.chunkSizes[i];
            i++;
        }
        i = 0;

        while (i <= this.chunkIndex) {
            sum2 += this.chunkSizes[i];
            i++;
        }

        // Both offsets are doubled because accumulatedData is hex. The example above takes
        // characters 512 to 600, which is 44 bytes.
        String payloadData = this.accumulatedData.substring(sum * 2, sum2 * 2);
        this.runningSum = (this.runningSum + this.chunkSizes[this.chunkIndex]) % 256;
        this.chunkIndex++;

        String commandPrefix = AesCipher.decrypt("");
        sendApdu = APDU.generateCommand(APDU.hexStringToByteArray(new StringBuilder(String.valueOf(commandPrefix)).append(offsetHex).append(offset2Hex).append(lenStr).append(payloadData).toString()));
        String hex = ConfigUtils.toHex(sendApdu);
        new StringBuilder(AesCipher.decrypt("")).append(hex).toString();
        this.reader.write(sendApdu);
    }

    private void resetState() {
        this.accumulatedData = "";
        this.chunkCount = 0;
        this.chunkIndex = 0;
        this.runningSum = 0;
    }

    private void sendNextField() {  // requests the next field from the reader, or sends all read fields on
        this.state = 1;
        String hexString = "";
        // Cleared so that the chunk reads of the coming field start from an empty buffer.
        this.accumulatedData = "";
        byte[] sendApdu;
        if (this.fieldIndex == 0) {
            hexString = APDU.convertStringToHex(this.firstValue);
        } else if (this.fieldIndex == 1) {
            hexString = APDU.convertStringToHex(this.secondValue);
        } else if (this.fieldIndex == 2) {
            hexString = APDU.convertStringToHex(this.thirdValue);
        } else if (this.fieldIndex == 3) {
            hexString = APDU.convertStringToHex(this.fourthValue);
        } else if (this.fieldIndex == 4) {
            // fieldIndex is reset to 0 so that the write phase that follows starts at its first
            // field.
            this.fieldIndex = 0;
            HashMap<String, String> params = new HashMap<>();
            params.put(AesCipher.decrypt(""), this.resultOne);
            params.put(AesCipher.decrypt(""), this.resultTwo);
            params.put(AesCipher.decrypt(""), this.resultThree);
            params.put(AesCipher.decrypt(""), this.resultFour);
            // Status 2 is reported before the HTTP task starts, once all four reads are done.
            this.listener.onReceiveStatus(2);
            new HttpRequestTask(this.context, this, params).execute(new String[0]);
            return;
        }
        // The command is built as a fixed prefix, then one length byte, then the body. The byte
        // count is the hex length masked to eight bits and halved, so 20 hex characters give a
        // length of 10.
        hexString = new StringBuilder(String.valueOf(AesCipher.decrypt(""))).append(ConfigUtils.toHexByte((byte) ((hexString.length() & 255) / 2))).append(hexString).toString();
        sendApdu = APDU.generateCommand(APDU.hexStringToByteArray(hexString));
        new StringBuilder(AesCipher.decrypt("")).append(ConfigUtils.toHex(sendApdu)).toString();
        this.reader.write(sendApdu);
    }

    private void sendNextStoredField() {    // writes the next received field to the reader, or sends the completion command
        // State 6 makes the reply go to handleResponse, which splits accumulatedData into write
        // chunks.
        this.state = 6;
        String hexString = "";
        this.accumulatedData = "";
        byte[] sendApdu;
        if (this.fieldIndex == 0) {
            hexString = APDU.convertStringToHex(this.payloadOne);
            // The data to be written is loaded here, and its byte length later sets the size of
            // the chunk table.
            this.accumulatedData = this.responseOne;
        } else if (this.fieldIndex == 1) {
            hexString = APDU.convertStringToHex(this.payloadTwo);
            this.accumulatedData = this.responseTwo;
        } else if (this.fieldIndex == 2) {
            hexString = APDU.convertStringToHex(this.payloadThree);
            this.accumulatedData = this.responseThree;
        } else if (this.fieldIndex == 3) {
            hexString = APDU.convertStringToHex(this.payloadFour);
            this.accumulatedData = this.responseFour;
        } else if (this.fieldIndex == 4) {
            hexString = APDU.convertStringToHex(this.payloadFive);
            this.accumulatedData = this.responseFive;
        } else if (this.fieldIndex == 5) {
            hexString = APDU.convertStringToHex(this.payloadSix);
            this.accumulatedData = this.responseSix;
        } else if (this.fieldIndex == 6) {
            hexString = APDU.convertStringToHex(this.payloadSeven);
            this.accumulatedData = this.responseSeven;
        } else if (this.fieldIndex == 7) {
            this.fieldIndex = 0;
            // After the seventh field the completion command is sent, and its reply is handled in
            // state 7, which stops the session.
            this.state = 7;
            byte[] sendApdu2 = APDU.generateCommand(APDU.hexStringToByteArray(AesCipher.decrypt("")));    // send P2PE completion command
            new StringBuilder(AesCipher.decrypt("")).append(ConfigUtils.toHex(sendApdu2)).toString();
            this.reader.write(sendApdu2);
            return;
        }
        hexString = new StringBuilder(String.valueOf(AesCipher.decrypt(""))).append(ConfigUtils.toHexByte((byte) ((hexString.length() & 255) / 2))).append(hexString).toString();
        sendApdu = APDU.generateCommand(APDU.hexStringToByteArray(hexString));
        new StringBuilder(AesCipher.decrypt("")).append(ConfigUtils.toHex(sendApdu)).toString();
        this.reader.write(sendApdu);
    }

    /**
     * Shared by the read-request and write-request replies. The single byte after the first three
     * bytes must match the success code, or the session stops with status 0.
     */
    private void handleResponse(String str) {
        if (str.substring(6, 8).equals(AesCipher.decrypt(""))) {
            if (this.state == 1) {
                HashMap<String, String> incomingParams = new HashMap<>();
                try {
                    // If decoding throws, incomingParams stays empty. Its lookups then return
                    // null, Integer.parseInt throws NumberFormatException, total becomes -1 and
                    // the session stops.
                    byte[] trimmedBytes = HexUtils.fromHexString(str.substring(6, str.length() - 6));
                    incomingParams = ResponseParser.decode(trimmedBytes);
                    incomingParams.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Integer total;
                try {
                    // The total length is parsed as hex and the starting offset as decimal. If
                    // either parse fails, total is set to -1.
                    total = Integer.parseInt((String) incomingParams.get(AesCipher.decrypt("")), 16);
                    this.runningSum = Integer.parseInt((String) incomingParams.get(AesCipher.decrypt("")));
                } catch (NumberFormatException e) {
                    total = -1;
                }
                // the block offset sent with each chunk read is a single byte, so a field spans at most 256 blocks of 256 bytes
                if (total == null || total.intValue() <= 0 || total.intValue() > 256 * 256) {
                    this.reader.stopRKI();
                    this.listener.onReceiveStatus(0);
                    return;
                }
                buildChunkTableAlt(total.intValue());
                sendNextRequest();  // start reading the field in chunks
            } else if (this.state == 6) {
                // The length is halved because accumulatedData holds hex, which gives its size in
                // bytes.
                buildChunkTable(this.accumulatedData.length() / 2);
                sendWriteChunk();   // start writing the field in chunks
            }
        } else {
            this.reader.stopRKI();
            this.listener.onReceiveStatus(0);
        }
    }

    private void buildChunkTable(int i) {       // splits a write of i bytes into alternating chunks of at most 247 and 9 bytes
        // Two chunks are reserved for each started 256-byte block. For example, 300 bytes gives 2
        // blocks and 4 slots, which fill as [247, 9, 44, 0].
        int tableSize = i / 256;
        if (i % 256 != 0) {
            tableSize++;
        }
        tableSize *= 2;
        this.chunkCount = tableSize;
        int[] chunkData = new int[tableSize];
        for (int j = 0; j < tableSize; j++) {
            if (j % 2 == 0) {
                if (i >= 247) {
                    i -= 247;
                    chunkData[j] = 247;
                } else {
                    chunkData[j] = i;
                    break;
                }
            } else if (i >= 9) {
                i -= 9;
                chunkData[j] = 9;
            } else {
                chunkData[j] = i;
                break;
            }
        }
        // With [247, 9, 44, 0], the trailing zero brings chunkCount from 4 to 3, and the decrement
        // after it gives 2, which is the index of the last chunk to send.
        if (chunkData[tableSize - 1] == 0) {        // leave out a trailing empty chunk
            this.chunkCount--;
        }
        this.chunkCount--;
        this.chunkIndex = 0;
        this.chunkSizes = chunkData;

    }

    private void buildChunkTableAlt(int i) {    // splits a read of i bytes into alternating chunks of at most 252 and 4 bytes
        // Works the same way with a 252/4 split. For example, 256 bytes gives [252, 4]; no slot is
        // zero, so chunkCount drops only once, to 1.
        int tableSize = i / 256;
        if (i % 256 != 0) {
            tableSize++;
        }
        tableSize *= 2;
        this.chunkCount = tableSize;
        int[] chunkData = new int[tableSize];
        for (int j = 0; j < tableSize; j++) {
            if (j % 2 == 0) {
                if (i >= 252) {
                    i -= 252;
                    chunkData[j] = 252;
                } else {
                    chunkData[j] = i;
                    break;
                }
            } else if (i >= 4) {
                i -= 4;
                chunkData[j] = 4;
            } else {
                chunkData[j] = i;
                break;
            }
        }
        if (chunkData[tableSize - 1] == 0) {        // leave out a trailing empty chunk
            this.chunkCount--;
        }
        this.chunkCount--;
        this.chunkIndex = 0;
        this.chunkSizes = chunkData;

    }

    /**
     * Each key overwrites its field only when the map holds a non-empty value for it, so values
     * set earlier are kept otherwise.
     */
    public final void storeResponseFields(HashMap<String, String> params) {
        if (!TextUtils.isEmpty((CharSequence) params.get(AesCipher.decrypt("")))) {
            this.responseTwo = (String) params.get(AesCipher.decrypt(""));
        }
        if (!TextUtils.isEmpty((CharSequence) params.get(AesCipher.decrypt("")))) {
            this.responseThree = (String) params.get(AesCipher.decrypt(""));
        }
        if (!TextUtils.isEmpty((CharSequence) params.get(AesCipher.decrypt("")))) {
            this.responseOne = (String) params.get(AesCipher.decrypt(""));
        }
        if (!TextUtils.isEmpty((CharSequence) params.get(AesCipher.decrypt("")))) {
            this.responseFive = (String) params.get(AesCipher.decrypt(""));
        }
        if (!TextUtils.isEmpty((CharSequence) params.get(AesCipher.decrypt("")))) {
            this.responseFour = (String) params.get(AesCipher.decrypt(""));
        }
        if (!TextUtils.isEmpty((CharSequence) params.get(AesCipher.decrypt("")))) {
            this.responseSeven = (String) params.get(AesCipher.decrypt(""));
        }
        if (!TextUtils.isEmpty((CharSequence) params.get(AesCipher.decrypt("")))) {
            this.responseSix = (String) params.get(AesCipher.decrypt(""));
        }

        // Status 3 is reported whether or not the fields are complete, and a failure then follows
        // with status 0.
        this.listener.onReceiveStatus(3);
        // Writing starts only when all seven fields are non-empty. fieldIndex was reset to 0 after
        // the reads, so the writes begin with the first field.
        if (!(TextUtils.isEmpty(this.responseOne) || TextUtils.isEmpty(this.responseTwo) || TextUtils.isEmpty(this.responseThree) || TextUtils.isEmpty(this.responseFour) ||
                TextUtils.isEmpty(this.responseFive) || TextUtils.isEmpty(this.responseSix) || TextUtils.isEmpty(this.responseSeven))) {
            sendNextStoredField();
        } else {
            this.reader.stopRKI();
            this.listener.onReceiveStatus(0);
        }
    }
}
