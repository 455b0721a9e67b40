/*
 * Builds and unpacks byte frames for a card reader, and converts between bytes, hex text and
 * amount strings. generateCommand and generateSerialCommand wrap a command with framing bytes and
 * an XOR checksum from calculateLRC. parseResponseData fills an instance's header fields and data
 * from a received frame. Format patterns and separators come from AesCipher.decrypt.
 */
package com.velsafen.sdk;

import java.util.Locale;

public class APDU {

  private static APDU instance = null;

  /**
   * Creates the instance on the first call and returns that same object on every later call.
   */
  public static APDU getInstance() {
    if (instance == null) {
      instance = new APDU();
    }
    return instance;
  }

  public byte CLA;
  public byte INS;
  public byte P1;
  public byte P2;
  public byte LRC;
  public byte Lc;
  public byte LEN;
  public byte NAD;
  public byte PCB;
  public byte[] data;
  public byte SW1;
  public byte SW2;
  public byte Le;

  /**
   * XORs every byte into one checksum byte, and an empty array gives 0x00. Example:
   * {0x01,0x00,0x02,0xA0,0xB0} gives 0x01^0x02=0x03, then 0x03^0xA0=0xA3, then 0xA3^0xB0=0x13.
   */
  public static byte calculateLRC(byte[] aData) {
    byte bLRC = 0x00;
    int iPos = 0;

    for (iPos = 0; iPos < aData.length; iPos++) {
      bLRC ^= aData[iPos];
    }

    return bLRC;
  }

  /**
   * Frames the command as 0x01, 0x00, length, the command bytes, then the LRC of everything before
   * it. Example: {0xA0,0xB0} becomes {0x01,0x00,0x02,0xA0,0xB0,0x13}.
   */
  public static byte[] generateCommand(byte[] incomingCommand) {
    byte[] response;
    byte[] newaData = new byte[3];

    newaData[0] = 0x01;
    // The length fits one byte, so a 256-byte command stores 0x00. Index 1 stays 0x00 from array
    // initialisation.
    newaData[2] = (byte) incomingCommand.length;

    response = new byte[newaData.length + incomingCommand.length];

    System.arraycopy(newaData, 0,
            response, 0, newaData.length);
    System.arraycopy(incomingCommand, 0,
            response, newaData.length, incomingCommand.length);

    newaData = response;

    byte[] preSendCommand = new byte[1];

    preSendCommand[0] = calculateLRC(newaData);

    response = new byte[newaData.length + preSendCommand.length];

    System.arraycopy(newaData, 0,
            response, 0, newaData.length);
    System.arraycopy(preSendCommand, 0,
            response, newaData.length, preSendCommand.length);

    newaData = response;

    return newaData;
  }

  /**
   * Appends the command's LRC first. It then prefixes a header made from the total length,
   * checksum included, formatted as text and parsed back as hex byte pairs.
   */
  public static byte[] generateSerialCommand(byte[] incomingCommand) {
    byte[] response;
    byte[] preSendCommand = new byte[1];
    preSendCommand[0] = calculateLRC(incomingCommand);

    response = new byte[incomingCommand.length + preSendCommand.length];

    System.arraycopy(incomingCommand, 0,
            response, 0, incomingCommand.length);
    System.arraycopy(preSendCommand, 0,
            response, incomingCommand.length, preSendCommand.length);

    incomingCommand = response;

    // The formatted length must have an even number of hex digits. Otherwise hexStringToByteArray
    // reads past the end of the string.
    String hexLength = String.format(AesCipher.decrypt("")
            , incomingCommand.length & 0xFFFF).toUpperCase(Locale.US);
    byte[] messageHeader = hexStringToByteArray(hexLength);

    preSendCommand = messageHeader;
    response = new byte[preSendCommand.length + incomingCommand.length];

    System.arraycopy(preSendCommand, 0,
            response, 0, preSendCommand.length);
    System.arraycopy(incomingCommand, 0,
            response, preSendCommand.length, incomingCommand.length);

    incomingCommand = response;

    return incomingCommand;
  }

  /**
   * Index 0 is NAD, 1 is PCB and 2 is LEN. data gets those three bytes plus LEN more, with LEN
   * read unsigned, so rawData needs at least LEN+3 bytes. Example: LEN 0x04 copies 7 bytes.
   */
  public void parseResponseData(byte[] rawData) {
    this.NAD = rawData[0];

    this.PCB = rawData[1];

    this.LEN = rawData[2];

    this.data = new byte[(rawData[2] & 0xFF) + 3];

    for (int i = 0; i < this.data.length; i++) {
      this.data[i] = rawData[i];
    }

  }

  /**
   * Hex-encodes the status byte at index 5. On the matching status it returns the hex of aKey[6]
   * bytes starting at index 7. Otherwise it returns the hex of bytes 3 and 4 when the array has at
   * least five bytes.
   */
  public static String valueForKey(byte[] aKey) {
    String result;
    String status = ConfigUtils.toHexByte(aKey[5]);

    String statusToSend = new StringBuilder(AesCipher.decrypt("")).append(status).toString();

    if (status.equals(AesCipher.decrypt(""))) {
      byte aDataLeng = aKey[6];

      result = new String();
      for (int i = 7; i < aDataLeng + 7; i++) {
        result = new StringBuilder(String.valueOf(result)).append(ConfigUtils.toHexByte(aKey[i])).toString();
      }
    } else {
      result = AesCipher.decrypt("");

      if (aKey.length >= 5) {
        result = new String();
        result = new StringBuilder(String.valueOf(result)).append(ConfigUtils.toHexByte(aKey[3])).toString();
        result = new StringBuilder(String.valueOf(result)).append(ConfigUtils.toHexByte(aKey[4])).toString();
      }
    }

    return result;
  }

  /**
   * Takes the second piece of the split and hex-encodes its leading bytes. The count is the value
   * of that piece's first byte.
   */
  public static String getMagSwipeCardInfo(String cardRawData) {
    String result = new String();
    String[] magDatas = cardRawData.split(AesCipher.decrypt(""));

    byte[] magData = magDatas[1].getBytes();

    for (int i = 0; i < magData[0]; i++) {
      result = new StringBuilder(String.valueOf(result)).append(ConfigUtils.toHexByte(magData[i])).toString();
    }

    return result;
  }

  /**
   * Appends each char code as unpadded hex, so chars below 0x10 add one digit. Example: "Hi" gives
   * "4869".
   */
  public static String convertStringToHex(String str) {
    char[] chars = str.toCharArray();
    StringBuffer hex = new StringBuffer();

    for (int i = 0; i < chars.length; i++) {
      hex.append(Integer.toHexString(chars[i]));
    }

    return hex.toString();
  }

  /**
   * Reads two digits at a time, and the length-1 bound drops a trailing odd digit. Example: "4869"
   * gives "Hi".
   */
  public static String convertHexToString(String hex) {
    StringBuilder sb = new StringBuilder();
    StringBuilder temp = new StringBuilder();

    // 49204c6f7665204a617661 split into two characters 49, 20, 4c...
    for (int i = 0; i < hex.length() - 1; i += 2) {
      // grab the hex in pairs
      String output = hex.substring(i, (i + 2));
      // convert hex to decimal
      int decimal = Integer.parseInt(output, 16);
      // convert the decimal to character
      sb.append((char) decimal);

      temp.append(decimal);
    }

    return sb.toString();
  }

  /**
   * Packs each digit pair into one byte, high digit first. Example: "1A2F" gives {0x1A,0x2F}.
   */
  public static byte[] hexStringToByteArray(String s) {
    int len = s.length();
    byte[] data = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
    }
    return data;
  }

  /**
   * Strips two strings, then parses and reformats the number. The last two chars go after a
   * separator, and the leading part is reformatted again when it is longer than three chars. Any
   * failure returns the empty CharSequence.
   */
  public static CharSequence formatNumberToCurrency(String text) {
    String now = text.replace(AesCipher.decrypt(""), "").replace(AesCipher.decrypt(""), "");
    CharSequence current = "";

    try {
      long ll = Long.parseLong(now);

      now = String.format(AesCipher.decrypt(""), ll);

      // Example: the formatted text "12345" splits into "123" and "45".
      if (now.length() > 2) {
        String chars = now.substring(now.length() - 2);
        String words = now.substring(0, now.length() - 2);

        if (words.length() > 3) {
          ll = Long.parseLong(words);

          words = String.format(AesCipher.decrypt(""), ll);
        }

        words = new StringBuilder(String.valueOf(words)).append(AesCipher.decrypt("")).append(chars).toString();

        current = words;
      } else {
        int iNow = Integer.parseInt(now);
        String cent = String.format(AesCipher.decrypt(""), iNow);

        current = new StringBuilder(AesCipher.decrypt("")).append(cent).toString();
      }
    } catch (Exception e) {
      new StringBuilder(AesCipher.decrypt("")).append(now).append(AesCipher.decrypt("")).append(e.getMessage()).toString();
    }

    return current;
  }

  /**
   * Splits the formatted number like formatNumberToCurrency, but without stripping or regrouping.
   * Results of two chars or fewer get a prefix, and a parse failure leaves the result empty.
   */
  public static CharSequence formatNumberWithDecimal(String text) {
    CharSequence current = "";

    try {
      long ll = Long.parseLong(text);

      text = String.format(AesCipher.decrypt(""), ll);

      new StringBuilder(AesCipher.decrypt("")).append(text).toString();

      if (text.length() > 2) {
        String chars = text.substring(text.length() - 2);
        String words = text.substring(0, text.length() - 2);

        text = words;
        text = new StringBuilder(String.valueOf(text)).append(AesCipher.decrypt("")).append(chars).toString();

        current = text;

        new StringBuilder(AesCipher.decrypt("")).append(current).toString();
      } else {
        String cent = String.format(AesCipher.decrypt(""), Integer.parseInt(text));

        current = cent;
        current = new StringBuilder(AesCipher.decrypt("")).append(current).toString();

        new StringBuilder(AesCipher.decrypt("")).append(current).toString();
      }

    } catch (Exception e) {
      new StringBuilder(AesCipher.decrypt("")).append(e.getMessage()).toString();
    }

    current.toString();

    return current;
  }
}
