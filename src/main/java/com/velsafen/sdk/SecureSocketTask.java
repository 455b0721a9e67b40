package com.velsafen.sdk;

import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLSocket;

/**
 * SecureSocketTask opens the SSL socket to the server and handles the sending
 * and receiving of messages over it.
 */
final class SecureSocketTask extends AsyncTask {
  // Socket connection state
  SSLSocket socket;
  boolean connected = false;
  InputStream input;
  OutputStream output;
  private byte[] ackBytes = new byte[] {(byte) 0x06};
  private int maxWaitMs = 10000;
  private int pollIntervalMs = 500;

  private Context context;
  private NetworkTaskInterfaceListener listener;
  private SettingsStore prefs;

  protected final Object doInBackground(Object... data) {
    // Setup for Connection Calls
    return this.runConnection();
  }

  protected final void onPreExecute() {
    // Add any setup actions here.
  }

  protected final void onPostExecute(Object result) {
    // Call the listener.onReceiveNetworkStatus for this process
    if ((Boolean) result) {
      listener.onReceiveNetworkStatus(NetworkTaskInterfaceListener.NETWORK_CLOSE_WITH_ERROR);
      closeStreams();
    } else {
      listener.onReceiveNetworkStatus(NetworkTaskInterfaceListener.NETWORK_CLOSE_AFTER_COMPLETE);
      closeStreams();
    }
  }

  protected final void onCancelled() {
  }

  protected final void onProgressUpdate(Object... listentText) {
    byte[][] typeFlag = (byte[][]) listentText;

    if (typeFlag.length > 0) {
      new StringBuilder(AesCipher.decrypt("")).append(typeFlag[0].length).append(AesCipher.decrypt("")).toString();

      try {
        output.flush();
      } catch (IOException e) {
        e.printStackTrace();
      }

      // Check length of response
      if (typeFlag[0].length > 1) {
        // remove the Ack if the fist byte is 6
        if (typeFlag[0][0] == (byte) 0x06) {
          byte[] newArray = new byte[typeFlag[0].length - 1];

          for (int i = 0; i < typeFlag[0].length - 1; i++) {
            newArray[i] = typeFlag[0][i + 1];
          }

          typeFlag[0] = null;
          typeFlag[0] = newArray;
        }

        // frame shorter than its header, tag and checksum
        if (typeFlag[0].length < 5) {
          return;
        }

        if ((typeFlag[0][3] == (byte) 0x02) && (typeFlag[0][4]) == (byte) 0xE0) {
          this.prefs.storeAccountId(AesCipher.decrypt(""));
          VelsafenController.getInstance().getReceiver().onReceive(AesCipher.decrypt("")
                  , ConfigUtils.extractText(typeFlag[0]));
        } else if ((typeFlag[0][3] == (byte) 0x02) && (typeFlag[0][4] == (byte) 0xED)) {
          this.prefs.storeAccountId(AesCipher.decrypt(""));

          if (SdkState.readerType.equals(AesCipher.decrypt(""))) {
            VelsafenController.getInstance().getReceiver().onReceive(AesCipher.decrypt("")
                    , ConfigUtils.extractText(typeFlag[0]));
          } else {
            VelsafenController.getInstance().getApduSender().sendAPDUSecCommand(ConfigUtils.extractText(typeFlag[0]));
          }
        } else if ((typeFlag[0][3] == (byte) 0x02) && (typeFlag[0][4] == (byte) 0xEA)) {
          this.prefs.storeAccountId(AesCipher.decrypt(""));
        } else if (typeFlag[0][3] == (byte) 0x04) { // Select AID response
          List<String> allUserInfo = new ArrayList<String>();

          try {
            allUserInfo = ConfigUtils.parseJsonList(typeFlag[0]);
          } catch (Exception e) {
            e.printStackTrace();
          }

          this.listener.onReceiveSelectAIDCommand(allUserInfo);
        } else if (typeFlag[0][3] == (byte) 0x06) { // Transaction response
          HashMap<String, String> hashResponse = new HashMap<String, String>();

          hashResponse = ConfigUtils.parseResponse(typeFlag[0]);

          if (SdkState.readerType.equals(AesCipher.decrypt(""))) {
            VelsafenController.getInstance().getReceiver().cr.continueCheckCardThread();
          }

          if (hashResponse.containsKey(AesCipher.decrypt(""))) {
            hashResponse.put(AesCipher.decrypt(""), hashResponse.get(AesCipher.decrypt("")));
            hashResponse.remove(AesCipher.decrypt(""));
          }

          listener.onReceiveParsedTransactionResponse(hashResponse);
        }
      } else {
        try {
          this.socket.setSoTimeout(60000);
        } catch (SocketException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Context and Listeners will need initiation so that they can be used anywhere throughout the SecureSocketTask Class
   *
   * @param context  is for the SecureSocketTask
   * @param listener receives the network status and the parsed responses
   */
  public SecureSocketTask(Context context, NetworkTaskInterfaceListener listener) {
    // Store the context and listener
    this.context = context;
    this.listener = listener;
    this.prefs = SettingsStore.getInstance(context);
  }

  /**
   * Runs in the background: creates the SSL socket and reads the server responses
   * until the stream ends.
   *
   * @return true if an exception ended the connection, false otherwise
   */
  private Boolean runConnection() {
    boolean connCheck = false;
    byte[] buffer = new byte[1024];

    try {
      int bytesRead;
      String ipPort = new StringBuilder(AesCipher.decrypt("")).append(SdkState.cardNumber)
              .append(AesCipher.decrypt("")).append(SdkState.accessToken).toString();

      SSLCertificateSocketFactory factory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(0);

      this.socket = (SSLSocket) factory.createSocket(SdkState.cardNumber, Integer.parseInt(SdkState.accessToken));

      // Check server certificate
      this.socket.getSession().getPeerCertificates();

      this.socket.setSoTimeout(120000);

      // Check if socket connected or not to start reading.
      if (this.socket.isConnected()) {
        connected = true;
        this.input = this.socket.getInputStream();
        this.output = this.socket.getOutputStream();

        // Read all server response
        while ((bytesRead = this.input.read(buffer, 0, 1024)) != -1) {
          byte[] incomingBuffer = new byte[bytesRead];

          System.arraycopy(buffer, 0, incomingBuffer, 0, bytesRead);

          if ((incomingBuffer[0] == (byte) 0x02) || (incomingBuffer[0] == (byte) 0x06)) {
            // Acknowledge received response
            if (bytesRead > 1) {
              this.sendBytes(ackBytes);
            }
            this.publishProgress(new byte[][] {incomingBuffer});
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      connCheck = true;
    } catch (Exception e) {
      e.printStackTrace();
      connCheck = true;
    } finally {
      try {
        if (this.input != null) {
          this.input.close();
        }
        if (this.output != null) {
          this.output.close();
        }
        this.socket.close();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return connCheck;
  }

  /**
   * Send out the packet
   *
   * @param message to send
   */
  public final void sendMessage(String message) {
    String checkSum = ConfigUtils.buildSignedQuery(message);
    String aMessage = new StringBuilder(String.valueOf(message)).append(AesCipher.decrypt(""))
            .append(checkSum).toString();
    String hex = ConfigUtils.toHex(ConfigUtils.buildMessage(AesCipher.decrypt(""), aMessage));

    byte[] bytes = ConfigUtils.hexToBytes(hex);

    this.waitForConnection();

    try {
      if (this.socket.isConnected()) {
        this.output.write(bytes);
        this.output.flush();
      } else {
        this.closeStreams();
      }
    } catch (Exception e) {
      this.closeStreams();
    }
  }

  /**
   * Sends raw bytes over the socket.
   *
   * @param bytes of card commands
   */
  public final void sendBytes(byte[] bytes) {
    String hex = ConfigUtils.toHex(bytes);

    bytes = ConfigUtils.hexToBytes(hex);

    this.waitForConnection();

    try {
      if (this.socket.isConnected()) {
        this.output.write(bytes);
        this.output.flush();
      } else {
        this.closeStreams();
      }
    } catch (Exception e) {
      this.closeStreams();
    }
  }

  /**
   * Closes the all I/O streams
   */
  private void closeStreams() {
    try {
      if (this.output != null) {
        this.output.close();
      }

      if (this.input != null) {
        this.input.close();
      }

      if (this.socket != null) {
        this.socket.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Will wait for connection to the server
   *
   * @return boolean
   */
  private boolean waitForConnection() {
    boolean connBool = true;

    if (!this.connected) {
      int checkTime = 0;

      while (!this.connected && (checkTime < this.maxWaitMs)) {
        checkTime += this.pollIntervalMs;

        try {
          Thread.sleep(this.pollIntervalMs);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }

      connBool = this.connected;
    }

    return connBool;
  }
}
