/*
 * Drives a USB smart card reader through the Android USB host API, exchanging 10-byte-header
 * CCID-style messages over one bulk OUT and one bulk IN endpoint. start() finds the reader by
 * vendor and product ID and asks for permission, and setDevice() opens it and picks its endpoints.
 * The AsyncTask path powers the card on in the background, then starts a polling thread that
 * reports card insertion and removal through the callback. Connection, endpoints, polling flags
 * and the polling thread are static, so every instance shares them. connect() pauses polling so
 * that slot queries do not interleave with card traffic on the same endpoints.
 */
package com.velsafen.sdk;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;

import java.util.HashMap;
import java.util.Iterator;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class EMVReader extends AsyncTask<String, Void, String[]> {

    /**
     * Matched against the low two bits of byte 7 of a slot-status reply after masking with
     * CCID_ICC_STATUS_MASK.
     */
    public static final byte CCID_ICC_PRESENT_ACTIVE = 0x00;
    public static final byte CCID_ICC_PRESENT_INACTIVE = 0x01;
    public static final byte CCID_ICC_ABSENT = 0x02;
    public static final byte CCID_DISCONNECTED = 0x04;

    public static final byte CCID_ICC_STATUS_MASK = 0x03;
    public String debugMessage = "";
    /**
     * start() accepts a device only when both its vendor and product ID equal these.
     */
    private static final int DEVICE_VENDOR_ID = 6518;
    private static final int DEVICE_PRODUCT_ID = 1;

    public static final String ACTION_USB_PERMISSION = AesCipher.decrypt("");
    public EMVReaderInterfaceListener callback;
    /**
     * Static, so a new instance reuses the connection and endpoints opened through an earlier one;
     * the constructor replaces the manager each time.
     */
    public static UsbManager mUsbManager;
    public static UsbDevice mDevice;
    public Context context;
    private static UsbDeviceConnection connection;
    private static UsbEndpoint bulkInEndpoint;
    private static UsbEndpoint bulkOutEndpoint;
    private UsbEndpoint interruptEndpoint;
    /**
     * Bulk transfer timeout in milliseconds for sendCmd and receiveData; receiveDataForTransmit
     * uses its own 5000 ms.
     */
    private int timeout = 15000;
    private byte defaultStatusByte = (byte) 0xE0;
    /**
     * Incremented once per polling thread started, giving each thread its own ID.
     */
    private static int threadRunCount = 0;

    /**
     * checkCard keeps the polling loop alive, while pause only skips slot queries inside a loop
     * that keeps running.
     */
    public static boolean checkCard = false;
    private static boolean cardPresent = true;
    private static Thread checkCardThread = null;
    public static boolean pause = false;

    /**
     * Stopping first joins any earlier polling thread, so construction blocks until that loop sees
     * checkCard cleared and exits.
     */
    public EMVReader(Context context, EMVReaderInterfaceListener callback) {
        stopCheckCardThread();
        this.context = context;
        this.callback = callback;
        mUsbManager = (UsbManager) context.getSystemService(AesCipher.decrypt(""));
    }

    /**
     * Returns false without touching USB unless the required key is registered in SdkState. True
     * means only that permission was requested for the first matching device, since the result
     * arrives later by broadcast. Any exception gives false.
     */
    public boolean start() {
        if(!SdkState.requiredKeys.contains(AesCipher.decrypt(""))){
            return false;
        }
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(AesCipher.decrypt("")), 0);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        try{
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                if (DEVICE_PRODUCT_ID == device.getProductId() && DEVICE_VENDOR_ID == device.getVendorId()) {
                    mDevice = device;
                    mUsbManager.requestPermission(device, mPermissionIntent);
                    return true;
                }
            }
        }catch(Exception e){
            new StringBuilder(AesCipher.decrypt("")).append(e.getMessage()).toString();
        }
        return false;
    }

    /**
     * A null device clears the connection and returns false. Only interface 0 is scanned, and the
     * result is true only if a bulk IN endpoint was found. A missing bulk OUT endpoint still
     * returns true, but sendCmd then sends nothing. A failed open calls close(), which needs a
     * non-null callback.
     */
    public boolean setDevice(UsbDevice device) {
        boolean blFinal = false;
        if (device == null) {
            connection = null;
        } else {
            boolean forceClaim = true;

            device.getDeviceClass();
            mDevice = device;
            if (mDevice != null) {
                UsbDeviceConnection openedConnection = mUsbManager.openDevice(device);
                if (openedConnection != null) {
                    connection = openedConnection;
                    forceClaim = true;
                    UsbInterface intf = device.getInterface(0);

                    for (int i = 0; i < intf.getEndpointCount(); i++) {
                        UsbEndpoint ep = intf.getEndpoint(i);
                        switch (ep.getType()) {
                            case UsbConstants.USB_ENDPOINT_XFER_BULK:
                                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                                    bulkInEndpoint = ep;
                                    blFinal = true;
                                } else {
                                    bulkOutEndpoint = ep;
                                }
                                break;

                            case UsbConstants.USB_ENDPOINT_XFER_INT:
                                interruptEndpoint = ep;
                                // The interface is also claimed with force before every transfer
                                // in sendCmd and the receive methods.
                                connection.claimInterface(intf, forceClaim);
                                break;
                        }
                    }

                    return blFinal;
                } else {
                    close();
                }
            }
        }
        return blFinal;
    }


    /**
     * Clearing checkCard also ends the polling loop on its next pass. Status 4 is reported even
     * when no connection was open.
     */
    public void close() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
        checkCard = false;
        callback.onReceiveEMVReaderStatus(4);
    }

    /**
     * Compares endpoints by identity across all interfaces of mDevice, which must be non-null, and
     * returns null when none holds the endpoint.
     */
    public UsbInterface getUsbInterface(UsbEndpoint endpoint) {
        for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
            UsbInterface intf = mDevice.getInterface(i);
            for (int k = 0; k < intf.getEndpointCount(); k++) {
                if (intf.getEndpoint(k) == endpoint) {
                    return intf;
                }
            }
        }
        return null;
    }

    /**
     * Returns the bulkTransfer result, including a negative value on failure, or 0 when not
     * connected or the claim fails. The lock is per instance although the connection is static.
     */
    public int sendCmd(byte[] data) {
        int length = 0;
        if (connection != null && bulkOutEndpoint != null) {
            synchronized (this) {
                UsbInterface intf = getUsbInterface(bulkOutEndpoint);
                if (connection.claimInterface(intf, true)) {
                    length = connection.bulkTransfer(bulkOutEndpoint, data, data.length, timeout);
                }
            }
        }
        return length;
    }

    /**
     * Only a positive read length is returned. Failures, timeouts and negative results all become
     * 0.
     */
    public int receiveData(byte[] data) {
        int length = 0;
        if (mDevice != null) {
            if (bulkInEndpoint == null || connection == null) {
                return length;
            }
            synchronized (this) {
                UsbInterface intf = getUsbInterface(bulkInEndpoint);
                if (connection.claimInterface(intf, true)) {
                    length = connection.bulkTransfer(bulkInEndpoint, data, data.length, timeout);
                    if (length > 0) {
                        return length;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Makes up to three reads of up to 5 s each. A reply starting 0x80 and longer than 10 bytes is
     * accepted, and so is any reply starting 0x83. Anything else, including a 0x80 reply of 10
     * bytes or fewer, waits 100 ms and retries. After three misses it returns 0, and data still
     * holds the last read.
     */
    public int receiveDataForTransmit(byte[] data) {
        int length = 0;
        if (mDevice != null) {
            if (bulkInEndpoint == null || connection == null) {
                return length;
            }
            synchronized (this) {
                for (int i = 0; i < 3; i++) {
                    UsbInterface intf = getUsbInterface(bulkInEndpoint);
                    if (connection.claimInterface(intf, true)) {
                        length = connection.bulkTransfer(bulkInEndpoint, data, data.length, 5000);
                        ConfigUtils.toHex(data);
                        if (length > 10 && data[0] == (byte) 0x80) {
                            return length;
                        } else if (data[0] != (byte) 0x83) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {}
                        }else{
                            return length;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Sends a slot-status query and treats both present states (active or inactive) as a card
     * being there. A reply shorter than 8 bytes, the absent state or mask value 3 gives false. For
     * example, byte 7 = 0x41 masks to 1, which is inactive, so true. bulkInEndpoint must be
     * non-null.
     */
    public boolean CheckSlotStatus() {
        boolean ret = false;

        int len = 10;
        // Only the message type is set, and every other header byte stays zero.
        byte[] cmd = new byte[len];
        cmd[0] = (byte) 0x65;
        int packageSize = bulkInEndpoint.getMaxPacketSize();
        byte[] data = new byte[packageSize];
        sendCmd(cmd);

        try {
            Thread.sleep(10);
        } catch (Exception e) {

        }

        if (receiveData(data) < 8) {
            ret = false;
        } else if ((data[7] & CCID_ICC_STATUS_MASK) == CCID_ICC_PRESENT_ACTIVE) {
            ret = true;
        } else if ((data[7] & CCID_ICC_STATUS_MASK) == CCID_ICC_PRESENT_INACTIVE) {
            ret = true;
        } else if ((data[7] & CCID_ICC_STATUS_MASK) == CCID_ICC_ABSENT) {
            ret = false;
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Returns the whole max-packet-size buffer whatever the read length, so unread bytes stay
     * zero.
     */
    public byte[] checkKSN() {
        int packageSize = bulkInEndpoint.getMaxPacketSize();
        byte[] data = new byte[packageSize];
        byte[] cmd = new byte[]{};
        sendCmd(cmd);

        try {
            Thread.sleep(10);
        } catch (Exception e) {
        }

        receiveData(data);

        return data;
    }

    public int Transmit(int len, byte[] apdu, byte[] response) {
        return Transmit(len, apdu, response, -1);
    }

    /**
     * Sends the APDU behind a 0x6B header with its length little-endian in bytes 1 to 4. For
     * example, 300 bytes gives cmd[1]=0x2C and cmd[2]=0x01. It waits 100 ms and then reads. Both
     * 0x80 and 0x83 replies are unpacked the same way.
     */
    public int SecTransmit(byte[] apdu, byte[] response) {
        int len = apdu.length;
        byte[] cmd = new byte[len + 10];
        byte[] outBuf = new byte[1024];
        cmd[0] = (byte) 0x6B;
        cmd[1] = (byte) (len & 0x00FF);
        cmd[2] = (byte) ((len >> 8) & 0x00FF);
        cmd[3] = (byte) ((len >> 16) & 0x00FF);
        cmd[4] = (byte) ((len >> 24) & 0x00FF);
        cmd[5] = (byte) 0x00;
        cmd[6] = (byte) 0x00;
        cmd[7] = (byte) 0x00;
        cmd[8] = (byte) 0x00;
        cmd[9] = (byte) 0x00;
        for (int i = 0; i < apdu.length; i++) {
            cmd[i + 10] = apdu[i];
        }
        ConfigUtils.toHex(cmd);
        sendCmd(cmd);

        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }

        if (receiveDataForTransmit(outBuf) > 0) {
            if (outBuf[0] == (byte) 0x80)  // if message header is correct
            {
                // set the length of the received data
                int recvLen = outBuf[1] & 0xFF;  // byte to int conversion
                recvLen += (outBuf[2] & 0xFF) * 256;
                int maxSize = outBuf.length - 10; // substract the header size
                // Only bytes 1 and 2 give the reply length, capped at 1014, so response must hold
                // that much. For example, outBuf[1]=0x05 and outBuf[2]=0x00 copies 5 bytes from
                // offset 10.
                int datalen = Math.min(recvLen, maxSize);
                for (int i = 0; i < datalen; i++) {
                    response[i] = outBuf[i + 10];
                }
                return datalen;
            } else if (outBuf[0] == (byte) 0x83) {
                int recvLen = outBuf[1] & 0xFF;  // byte to int conversion
                recvLen += (outBuf[2] & 0xFF) * 256;
                int maxSize = outBuf.length - 10; // substract the header size
                int datalen = Math.min(recvLen, maxSize);
                for (int i = 0; i < datalen; i++) {
                    response[i] = outBuf[i + 10];
                }
                return datalen;
            }
        }
        return 0;
    }

    /**
     * Frames the APDU behind a 0x6F header. len must be at least apdu.length or the copy overruns
     * cmd. The read result is ignored, so outBuf[0] decides alone: a fresh buffer left untouched
     * by failed reads is zero and gives 0. Only 0x80 replies are accepted.
     */
    public int Transmit(int len, byte[] apdu, byte[] response, int Sleep) {
        byte[] cmd = new byte[len + 10];
        byte[] outBuf = new byte[1024];
        cmd[0] = (byte) 0x6F;
        cmd[1] = (byte) (len & 0x00FF);
        cmd[2] = (byte) ((len >> 8) & 0x00FF);
        cmd[3] = (byte) ((len >> 16) & 0x00FF);
        cmd[4] = (byte) ((len >> 24) & 0x00FF);
        cmd[5] = (byte) 0x00;
        cmd[6] = (byte) 0x00;
        cmd[7] = (byte) 0x00;
        cmd[8] = (byte) 0x00;
        cmd[9] = (byte) 0x00;

        for (int i = 0; i < apdu.length; i++) {
            cmd[i + 10] = apdu[i];
        }
        sendCmd(cmd);

        receiveDataForTransmit(outBuf);

        if (outBuf[0] == (byte) 0x80)  // if message header is correct
        {
            // set the length of the received data
            int recvLen = outBuf[1] & 0xFF;  // byte to int conversion
            recvLen += (outBuf[2] & 0xFF) * 256;
            int maxSize = outBuf.length - 10; // substract the header size
            int datalen = Math.min(recvLen, maxSize);
            for (int i = 0; i < datalen; i++) {
                response[i] = outBuf[i + 10];
            }
            return datalen;
        }
        return 0;
    }

    /**
     * Sends power-on and reads one packet. The ATR length comes from byte 1 only and is clamped to
     * atr.length and to the packet size minus the 10-byte header. For example, with a 64-byte
     * packet, a 33-byte atr and byte1=0x14, 20 bytes are copied. bulkInEndpoint must be non-null.
     */
    public int PowerOn(byte[] atr) {
        int len = 10;
        int i = 0;
        byte[] cmd = new byte[len];
        cmd[0] = (byte) 0x62;
        int packageSize = bulkInEndpoint.getMaxPacketSize();
        byte[] data = new byte[packageSize];
        sendCmd(cmd);

        try {
            Thread.sleep(10);
        } catch (Exception e) {
        }

        receiveData(data);

        if (data[0] == (byte) 0x80)  // if message header is correct
        {
            // set the length of the received data
            int recvLen = data[1] & 0xFF;
            recvLen = Math.min(recvLen, Math.min(atr.length, data.length - 10));
            if (recvLen < 0) {
                recvLen = 0;
            }
            for (i = 0; i < recvLen; i++) {
                atr[i] = data[i + 10];
            }
            return recvLen;
        } else
            return 0;
    }

    /**
     * Clears checkCard and waits 500 ms so that the polling loop, which sleeps 50 ms per pass, can
     * finish before power-off is sent. The thread is not joined. The reply is read and discarded,
     * and the result is always true.
     */
    public boolean PowerOff() {
        boolean ret = true;
        int len = 10;
        checkCard = false;
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (bulkInEndpoint != null) {
            byte[] cmd = new byte[len];
            cmd[0] = (byte) 0x63;
            int packageSize = bulkInEndpoint.getMaxPacketSize();
            byte[] data = new byte[packageSize];
            sendCmd(cmd);

            try {
                Thread.sleep(10);
            } catch (Exception e) {
                return ret;
            }
            receiveData(data);
        }

        return ret;

    }

    /**
     * Pauses polling and waits 500 ms before powering on, then tries up to five times. The 33-byte
     * buffer matches the largest ISO 7816 ATR. pause stays set, so polling resumes only through
     * continueCheckCardThread(). If every attempt fails, the hex of an empty array is returned.
     */
    public String connect() {
        byte[] byts;
        int len;
        int i = 0;
        pause = true;
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        byte[] recvBuf = new byte[33];
        int retry = 0;
        while (true) {
            retry++;
            len = PowerOn(recvBuf);
            if (len != 0) {
                break;
            }
            if (retry >= 5) {
                break;
            }
        }
        byts = new byte[len];
        for (i = 0; i < len; i++) {
            byts[i] = recvBuf[i];
        }

        String ret = ConfigUtils.toHex(byts);
        return ret;
    }

    /**
     * Makes a single power-on attempt without pausing polling. doInBackground() calls it before
     * the polling thread exists.
     */
    public String connectInternal() {
        byte[] byts;
        int i = 0;

        byte[] recvBuf = new byte[33];
        int len = PowerOn(recvBuf);
        byts = new byte[len];
        for (i = 0; i < len; i++) {
            byts[i] = recvBuf[i];
        }

        String ret = ConfigUtils.toHex(byts);
        return ret;
    }

    public void disconnect() {
        try {
            PowerOff();
        } catch (Exception e) {
        }
    }

    public String[] readCardData() {
        String arrKSN = ConfigUtils.toHex(getKSN());
        String[] arrData = {arrKSN};
        return arrData;
    }

    /**
     * The command is decoded at call time and sent through the 0x6B path. A reply of 2 bytes or
     * more must end in status 90 00 to count as success. For example, a 12-byte reply ending 90 00
     * yields 10 data bytes. Anything else returns an empty array.
     */
    public byte[] getKSN() {
        byte[] arrKSN = sendAPDUSecCommand(AesCipher.decrypt(""));// For read ksn
        // a response shorter than the status word means the reader did not answer
        if (arrKSN.length < 2) {
            return new byte[0];
        }
        byte[] lstData = new byte[arrKSN.length - 2];
        System.arraycopy(arrKSN, 0, lstData, 0, arrKSN.length - 2);
        byte sw1 = arrKSN[arrKSN.length - 2];
        byte sw2 = arrKSN[arrKSN.length - 1];
        if (sw1 == (byte) 0x90 && sw2 == 0x00) {
            return lstData;
        }
        return new byte[0];
    }

    public byte[] sendAPDUCommand(String command) {
        new StringBuilder(AesCipher.decrypt("")).append(command).toString();
        return sendAPDUCommand(ConfigUtils.hexToBytes(command), -1);
    }

    /**
     * Copies the reply into an array of exactly the returned length, which is empty when Transmit
     * gives 0.
     */
    public byte[] sendAPDUCommand(byte[] command, int sleepTime) {
        byte[] temp = new byte[1024];
        int respLen = Transmit(command.length, command, temp, sleepTime);
        byte[] response = new byte[respLen];
        for (int i = 0; i < respLen; i++) {
            response[i] = temp[i];
        }
        return response;
    }

    public byte[] sendAPDUSecCommand(String command) {
        return sendAPDUSecCommand(ConfigUtils.hexToBytes(command), -1);
    }

    /**
     * Trims the 1024-byte scratch buffer to the length that SecTransmit reports.
     */
    public byte[] sendAPDUSecCommand(byte[] command, int sleepTime) {
        byte[] temp = new byte[1024];
        int respLen = SecTransmit(command, temp);
        byte[] response = new byte[respLen];
        for (int i = 0; i < respLen; i++) {
            response[i] = temp[i];
        }
        return response;
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * The ATR is fetched but the result is always a one-element array. onPostExecute therefore
     * always takes its first branch.
     */
    @Override
    protected String[] doInBackground(String... arg0) {
        String[] arrData = {AesCipher.decrypt("")};
        String atr = connectInternal();
        new StringBuilder(AesCipher.decrypt("")).append(atr).toString();
        return arrData;
    }

    /**
     * Resumes slot queries after connect(). Setting checkCard does not restart a thread that has
     * already exited.
     */
    public void continueCheckCardThread() {
        checkCard = true;
        pause = false;
    }

    /**
     * Blocks the caller until the polling thread exits. The thread reference is left set, so later
     * calls join an already finished thread.
     */
    public void stopCheckCardThread() {
        checkCard = false;
        try {
            if (checkCardThread != null) {
                checkCardThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every 50 ms while not paused, the loop queries the slot and reports 3 for present or 0 for
     * absent, only on the first pass or when the state changes. For example, present, present,
     * absent gives callbacks 3 then 0. Callbacks run on this background thread.
     */
    public void createCheckCardThread() {
        checkCard = true;
        pause = false;
        checkCardThread = new Thread() {
            public final void run() {
                try {
                    int threadID = ++threadRunCount;
                    new StringBuilder(AesCipher.decrypt("")).append(threadID).toString();
                    boolean firstLoop = true;
                    while (checkCard) {
                        if (!pause) {
                            // cardPresent is static, so the previous state carries across threads,
                            // and firstLoop forces an initial report whatever it holds.
                            boolean cardPresentTemp = cardPresent;
                            cardPresent = CheckSlotStatus();
                            if (cardPresentTemp != cardPresent || firstLoop) {
                                if (cardPresent) {
                                    callback.onReceiveEMVReaderStatus(3);
                                } else {
                                    callback.onReceiveEMVReaderStatus(0);
                                }
                                firstLoop = false;
                            }
                        }
                        Thread.sleep(50);
                    }
                    new StringBuilder(AesCipher.decrypt("")).append(threadID).toString();
                } catch (InterruptedException ignore) {

                }
            }
        };
        checkCardThread.start();
    }

    /**
     * Runs on the main thread. A result of length 1 or 4 reports 0 and starts polling; any other
     * length reports 2.
     */
    @Override
    protected void onPostExecute(String[] result) {
        if (result.length == 4 || result.length == 1) {
            callback.onReceiveEMVReaderStatus(0);
            createCheckCardThread();
        } else {
            callback.onReceiveEMVReaderStatus(2);
        }
    }

}
