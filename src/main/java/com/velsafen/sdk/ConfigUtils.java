/*
 * Helpers for a payment SDK that handle hex conversion, serial packet framing, response parsing,
 * request signing, card-number masking and device or network checks. Framed responses carry a
 * two-byte big-endian length at indexes 1 and 2, and the payload is read from a fixed offset with
 * that length clamped by boundedLength. Outgoing packets are built as hex text, decoded with
 * hexToBytes and closed with an XOR checksum byte. Parsed card data is passed through maskString,
 * which reads its digit counts from the AppConfig singleton. Signing and pinning read
 * SdkState.merchantKey and SdkState.apiKey.
 */
package com.velsafen.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConfigUtils {
	/**
	 * Lookup table indexed by a nibble value 0–15, so it must hold at least 16 bytes; every
	 * character produced by toHex and toHexByte is one byte from it.
	 */
	private static final byte[] HEX_DIGITS = AesCipher.decrypt("").getBytes();

	/**
	 * Byte i in [offset, limit) is written to output positions 2*i and 2*i+1, so the output length
	 * stays 2*bytes.length whatever the range; limit must not exceed bytes.length.
	 */
	public static String toHex(byte[] bytes, int offset, int limit) {
		if (bytes == null)
			return AesCipher.decrypt("");
		byte[] chars = new byte[2 * bytes.length];
		for (int i = offset; i < limit; i++) {
			// The mask after the shift drops sign extension: for (byte)0xF0, >>4 gives -1 and &
			// 0xf gives 15.
			chars[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0xf];
			chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0xf];
		}
		return new String(chars);
	}

	public static String toHex(byte[] bytes) {
		if (bytes == null)
			return AesCipher.decrypt("");
		byte[] chars = new byte[2 * bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			chars[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0xf];
			chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0xf];
		}
		return new String(chars);
	}

	/**
	 * Example: 0x3C yields HEX_DIGITS[3] followed by HEX_DIGITS[12].
	 */
	public static String toHexByte(byte value) {
		byte[] chars = new byte[2];
		chars[0] = HEX_DIGITS[(value >> 4) & 0xf];
		chars[1] = HEX_DIGITS[value & 0xf];
		return new String(chars);
	}

	/**
	 * Each pair of hex characters becomes one char with a value from 0 to 255, so "4142" gives
	 * chars 65 and 66. An odd length makes charAt(i + 1) throw, and a non-hex character throws
	 * from hexValue.
	 */
	private static String fromHex(String hex) {
		int len = hex.length();
		StringBuilder sb = new StringBuilder(len / 2);
		for (int i = 0; i < len; i += 2) {
			char c1 = hex.charAt(i);
			char c2 = hex.charAt(i + 1);
			char b = (char) ((hexValue(c1) << 4) | hexValue(c2));
			sb.append(b);
		}
		return sb.toString();
	}

	private static int hexValue(char c) {
		int result;
		if ('a' <= c && c <= 'f')
			result = 10 + (c - 'a');
		else if ('A' <= c && c <= 'F')
			result = 10 + (c - 'A');
		else if ('0' <= c && c <= '9')
			result = c - '0';
		else
			throw new IllegalArgumentException(String.valueOf(c));
		return result;
	}

	/**
	 * No digest is computed here: the message bytes are read as one non-negative BigInteger and
	 * rendered with a format pattern. An unsupported charset name returns an empty string.
	 */
	public static String hashToHex(String message) {
		try {
			return String.format(AesCipher.decrypt(""),
					new BigInteger(1, message.getBytes(AesCipher.decrypt(""))));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String hashToHex(byte[] hash) {
		return toHex(hash);
	}

	/**
	 * Reads two characters per output byte, so the input must have even length, or charAt(i + 1)
	 * throws; "0A1F" gives {0x0A, 0x1F}.
	 */
	public static byte[] hexToBytes(String str) {
		int len = str.length();
		byte[] buffer = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			buffer[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
					+ Character.digit(str.charAt(i + 1), 16));
		}
		return buffer;
	}

	/**
	 * matches() requires the whole input to fit the pattern, not only a substring, and the pattern
	 * is compiled again on every call.
	 */
	public static boolean matchesPattern(String input) {

		Pattern patt = Pattern.compile(AesCipher.decrypt(""));
		Matcher matcher = patt.matcher(input);
		return matcher.matches();
	}

	/**
	 * Returns lowercase hex of the digest, or null when the algorithm is not available.
	 */
	public static String digestHex(String message) {
		try {
			MessageDigest md;
			md = MessageDigest.getInstance(AesCipher.decrypt(""));
			md.reset();
			// getBytes() uses the platform default charset, so non-ASCII input is hashed according
			// to that charset.
			md.update(message.getBytes());
			byte[] byteData = md.digest();

			// convert the byte to hex format
			int len = byteData.length;
			StringBuilder buf = new StringBuilder(len << 1);
			for (int i = 0; i < len; i++) {
				buf.append(Character.forDigit((byteData[i] & 0xf0) >> 4, 16));
				buf.append(Character.forDigit(byteData[i] & 0x0f, 16));
			}

			return buf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * True only when Build.TAGS is non-null and contains the marker text.
	 */
	public static boolean isTestBuild() {
		String tags = Build.TAGS;
		return tags != null && tags.contains(AesCipher.decrypt(""));
	}

	/**
	 * Any exception during the check, such as a security error, counts as no marker.
	 */
	public static boolean hasRootMarker() {
		try {
			File f = new File(AesCipher.decrypt(""));
			if (f.exists())
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Needs at least three bytes, because the header is read before any length check. The declared
	 * length minus 4 is the payload size read from offset 4.
	 */
	public static HashMap<String, String> parseResponse(byte[] byData) {

		int decimalValue = 0;
		byte[] byHeader = new byte[4];
		// Byte 1 is the high byte and byte 2 the low byte: 0x01 and 0x10 give 272, so up to 268
		// payload bytes are read.
		byHeader[0] = byData[2];
		byHeader[1] = byData[1];
		byHeader[2] = 0x00;
		byHeader[3] = 0x00;

		decimalValue = ((int) byHeader[0] & 0xFF) | (((int) byHeader[1] & 0xFF) << 8)
				| (((int) byHeader[2] & 0xFF) << 16) | (((int) byHeader[3] & 0xFF) << 24);

		// boundedLength clamps the size to the bytes actually present, and to zero when the
		// declared value is below 4.
		int xmlLength = boundedLength(byData, 4, decimalValue - 4);
		byte[] byXmlResp = new byte[xmlLength];
		for (int i = 0; i < xmlLength; i++)
			byXmlResp[i] = byData[i + 4];

		// The round trip through hex turns each payload byte into one char of the same value
		// before the text is split into parameters.
		String responseHex = toHex(byXmlResp);

		HashMap<String, String> map = parseParams(hexToText(responseHex));

		// The local time is built field by field, adding 1900 to the year and 1 to the zero-based
		// month, and stored under its own key, replacing any parsed value with that key.
		Date currentTime = new Date(System.currentTimeMillis());
		String tstamp = String.valueOf(currentTime.getYear() + 1900);
		tstamp += AesCipher.decrypt("");
		tstamp += String.format(AesCipher.decrypt(""), currentTime.getMonth() + 1);
		tstamp += AesCipher.decrypt("");
		tstamp += String.format(AesCipher.decrypt(""), currentTime.getDate());
		tstamp += AesCipher.decrypt("");
		tstamp += String.format(AesCipher.decrypt(""), currentTime.getHours());
		tstamp += AesCipher.decrypt("");
		tstamp += String.format(AesCipher.decrypt(""), currentTime.getMinutes());
		tstamp += AesCipher.decrypt("");
		tstamp += String.format(AesCipher.decrypt(""), currentTime.getSeconds());

		map.put(AesCipher.decrypt(""), tstamp);

		// When the response carries that entry, its value is replaced by the masked form, so the
		// full value is not returned.
		if (map.containsKey(AesCipher.decrypt(""))) {
			String maskedTrackData = maskString(map.get(AesCipher.decrypt("")));
			map.put(AesCipher.decrypt(""), maskedTrackData);
		}

		return map;
	}

	/**
	 * Pairs of hex digits become chars; a trailing odd digit is ignored because the loop stops
	 * before length - 1.
	 */
	public static String hexToText(String hex) {
		StringBuilder sb = new StringBuilder();
		StringBuilder temp = new StringBuilder();

		for (int i = 0; i < hex.length() - 1; i += 2) {
			String output = hex.substring(i, (i + 2));
			int decimal = Integer.parseInt(output, 16);
			sb.append((char) decimal);
			temp.append(decimal);
		}
		return sb.toString();
	}

	/**
	 * Uses the same two-byte header as parseResponse, but the payload size is the declared length
	 * minus 1, starting at offset 4.
	 */
	public static List<String> parseJsonList(byte[] byData) throws Exception {

		int decimalValue = 0;
		byte[] byHeader = new byte[4];
		byHeader[0] = byData[2];
		byHeader[1] = byData[1];
		byHeader[2] = 0x00;
		byHeader[3] = 0x00;

		decimalValue = ((int) byHeader[0] & 0xFF) | (((int) byHeader[1] & 0xFF) << 8)
				| (((int) byHeader[2] & 0xFF) << 16) | (((int) byHeader[3] & 0xFF) << 24);

		int jsonLength = boundedLength(byData, 4, decimalValue - 1);
		byte[] byJson = new byte[jsonLength];
		for (int i = 0; i < jsonLength; i++)
			byJson[i] = byData[i + 4];

		// If the charset is unsupported, result keeps the hex text; JSON parsing then fails and
		// the list comes back empty.
		String result = toHex(byJson);
		try {
			result = new String(byJson, AesCipher.decrypt(""));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		List<String> ucrList = new ArrayList<String>();

		// Each array element must be an object holding all four fields. getString throws on a
		// missing one, and the list so far, holding only the earlier elements, is returned.
		try {
			JSONArray jArray = new JSONArray(result);

			String[] listContent = new String[jArray.length()];

			for (int i = 0; i < jArray.length(); i++) {
				JSONObject json_data = jArray.getJSONObject(i);

				String last_digits = json_data.getString(AesCipher.decrypt(""));
				String expiry_date = json_data.getString(AesCipher.decrypt(""));
				String exp_month = json_data.getString(AesCipher.decrypt(""));
				String exp_year = json_data.getString(AesCipher.decrypt(""));

				listContent[i] = last_digits + AesCipher.decrypt("") + expiry_date
						+ AesCipher.decrypt("") + exp_month + AesCipher.decrypt("")
						+ exp_year;

				ucrList.add(listContent[i]);

			}

			return ucrList;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ucrList;

	}

	/**
	 * Null input gives an empty map. A segment with one part maps to an empty value, and a segment
	 * that splits into three or more parts is dropped. Later duplicate keys overwrite earlier
	 * ones.
	 */
	public static HashMap<String, String> parseParams(String query) {
		HashMap<String, String> result = new HashMap<String, String>();
		if (query != null) {
			for (String param : query.split(AesCipher.decrypt(""))) {
				String pair[] = param.split(AesCipher.decrypt(""));
				if (pair.length == 2) {
					result.put(Uri.decode(pair[0]), Uri.decode(pair[1]));
				}
				if (pair.length == 1) {
					result.put(Uri.decode(pair[0]), "");
				}
			}
		}
		return result;
	}

	/**
	 * Uri.encode escapes everything except letters, digits, a few unreserved marks and the
	 * characters given in the second argument.
	 */
	public static String urlEncode(String s) {
		return Uri.encode(s, AesCipher.decrypt(""));
	}

	/**
	 * Every call opens, appends one line and closes the file, so lines from separate calls stay
	 * whole; any error is printed and the entry is lost.
	 */
	public static void appendLog(String text) {
		File logFile = new File(AesCipher.decrypt(""));
		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		try {
			// BufferedWriter for performance, true to set append to file flag
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
			buf.append(text + AesCipher.decrypt(""));
			buf.append(new SimpleDateFormat(AesCipher.decrypt("")).format(new Date()));
			buf.append(AesCipher.decrypt(""));
			buf.newLine();
			buf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * length counts random bytes, so the result has 2*length hex characters.
	 */
	protected static String randomHex(int length) {
		SecureRandom random = new SecureRandom();
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return toHex(bytes);
	}

	/**
	 * salt and key are joined as hex text before decoding, so their combined length must be even.
	 */
	protected static byte[] hashWithSalt(String salt, String key) {
		MessageDigest digest = null;
		byte[] hash = null;
		byte[] input = null;
		try {
			input = hexToBytes(salt + key);
			digest = MessageDigest.getInstance(AesCipher.decrypt(""));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		hash = digest.digest(input);

		return hash;

	}

	/**
	 * Each tagged field is found by splitting on its marker and taking the text after it. Its
	 * first two hex characters give a byte count n, and the next 2n characters are the value:
	 * "03414243" gives "414243".
	 */
	public static HashMap<String, String> parseFields(String strData) {

		HashMap<String, String> hashFields = new HashMap<String, String>();

		if (strData.contains(AesCipher.decrypt(""))) {
			// fields parsing

			String[] arrData = strData.split(AesCipher.decrypt(""));
			// The count byte is read as a signed byte here, so a count of 0x80 or more turns
			// negative and substring throws.
			String tag = arrData[1].substring(2, hexToBytes(arrData[1].substring(0, 2))[0] * 2 + 2);

			arrData = strData.split(AesCipher.decrypt(""));
			String tpep_no = arrData[1].substring(2, hexToBytes(arrData[1].substring(0, 2))[0] * 2 + 2);

			arrData = strData.split(AesCipher.decrypt(""));
			String tpep_data = arrData[1].substring(2, hexToBytes(arrData[1].substring(0, 2))[0] * 2 + 2);
			// The track text is decoded from hex and masked, then masked a second time when it is
			// stored below.
			String tpep_track = maskString(fromHex(
					tpep_data.split(AesCipher.decrypt(""))[1].split(AesCipher.decrypt(""))[0]));
			String tpep_fields = tpep_data.split(AesCipher.decrypt(""))[1];

			// The first 8 hex characters decode to four chars. Two of them are taken for the card
			// number after a prefix, and the next two for the month; the year is taken raw from
			// hex positions 9–11.
			String card_no = fromHex(tpep_fields.substring(0, 8));
			card_no = AesCipher.decrypt("") + card_no.substring(0, 2);
			String exp_mm = fromHex(tpep_fields.substring(0, 8)).substring(2, 4);
			String exp_yy = tpep_fields.substring(9, 12);

			hashFields.put(AesCipher.decrypt(""), "");
			hashFields.put(AesCipher.decrypt(""), exp_yy);
			hashFields.put(AesCipher.decrypt(""), maskString(tpep_track));
			hashFields.put(AesCipher.decrypt(""), card_no);
			hashFields.put(AesCipher.decrypt(""), exp_mm);
			hashFields.put(AesCipher.decrypt(""), tag);
			hashFields.put(AesCipher.decrypt(""), tag);
			hashFields.put(AesCipher.decrypt(""), tpep_no);
			hashFields.put(AesCipher.decrypt(""), tpep_data);

		} else {
			// Without the marker, the same keys are filled with empty strings, so callers see one
			// key set either way.
			hashFields.put(AesCipher.decrypt(""), "");
			hashFields.put(AesCipher.decrypt(""), "");
			hashFields.put(AesCipher.decrypt(""), "");
			hashFields.put(AesCipher.decrypt(""), "");
			hashFields.put(AesCipher.decrypt(""), "");
			hashFields.put(AesCipher.decrypt(""), "");
			hashFields.put(AesCipher.decrypt(""), "");
			hashFields.put(AesCipher.decrypt(""), "");
		}
		return hashFields;
	}

	/**
	 * XOR of every byte; an empty array gives 0, and {0x02, 0x05, 0x03} gives 0x04.
	 */
	public static byte xorChecksum(byte[] arg) {
		byte checksum = 0;
		for (int i = 0; i < arg.length; i++) {
			checksum ^= arg[i];
		}
		return checksum;
	}

	/**
	 * Keeps only the low 16 bits, low byte first: 70000 yields {0x70, 0x11}.
	 */
	private static byte[] littleEndianLength(int length) {
		byte[] lengthHeader = { (byte) length, (byte) (length >> 8) };
		return lengthHeader;
	}

	/**
	 * Same header as parseResponse; here the payload starts at offset 5 and its size is the
	 * declared length minus 2, returned as hex.
	 */
	public static String extractText(byte[] resPsSerial) {
		int decimalValue = 0;
		byte[] byHeaderNew = new byte[4];
		byHeaderNew[0] = resPsSerial[2];
		byHeaderNew[1] = resPsSerial[1];
		byHeaderNew[2] = 0x00;
		byHeaderNew[3] = 0x00;
		decimalValue = ((int) byHeaderNew[0] & 0xFF) | (((int) byHeaderNew[1] & 0xFF) << 8)
				| (((int) byHeaderNew[2] & 0xFF) << 16) | (((int) byHeaderNew[3] & 0xFF) << 24);

		int echoLength = boundedLength(resPsSerial, 5, decimalValue - 2);
		byte[] echo = new byte[echoLength];
		for (int i = 0; i < echoLength; i++)
			echo[i] = resPsSerial[i + 5];

		return toHex(echo);
	}

	/**
	 * Clamps a declared size to the range from zero to the bytes after offset: with 10 bytes and
	 * offset 4, 20 becomes 6 and -3 becomes 0.
	 */
	private static int boundedLength(byte[] data, int offset, int declared) {
		int available = data.length - offset;
		if (declared > available)
			declared = available;
		return declared < 0 ? 0 : declared;
	}

	/*
	 * Wraps a message with a prefix, a two-byte length header and a trailing
	 * XOR checksum; all parts are joined in hex
	 */

	public static byte[] wrapMessage(byte[] message) {
		String psPacket = AesCipher.decrypt("") + toHex(message);
		// The length field is the message length plus two. It is written high byte first: 3
		// message bytes give 00 05.
		int length = message.length + 2;
		byte[] lengthBytes = littleEndianLength(length);
		byte[] swapped = new byte[2];
		swapped[1] = lengthBytes[0];
		swapped[0] = lengthBytes[1];
		String lengthHeader = toHex(swapped);
		// Every piece is hex text here, so each must have even length for hexToBytes to keep bytes
		// aligned.
		byte[] data = hexToBytes(AesCipher.decrypt("") + lengthHeader + psPacket);
		// The checksum covers every byte before it and is appended as the final byte.
		byte[] checksum = { xorChecksum(data) };
		byte[] packet = new byte[data.length + checksum.length];
		System.arraycopy(data, 0, packet, 0, data.length);
		System.arraycopy(checksum, 0, packet, data.length, checksum.length);
		toHex(packet);
		return packet;

	}

	/**
	 * Same framing as wrapMessage, but tag is inserted as hex text after the prefix and must be
	 * valid, even-length hex; it is not counted in the length field.
	 */
	public static byte[] wrapMessageWithTag(byte[] message, String tag) {
		String psPacket = AesCipher.decrypt("") + tag + toHex(message);
		int length = message.length + 2;
		byte[] lengthBytes = littleEndianLength(length);
		byte[] swapped = new byte[2];
		swapped[1] = lengthBytes[0];
		swapped[0] = lengthBytes[1];
		String lengthHeader = toHex(swapped);
		byte[] data = hexToBytes(AesCipher.decrypt("") + lengthHeader + psPacket);
		byte[] checksum = { xorChecksum(data) };
		byte[] packet = new byte[data.length + checksum.length];
		System.arraycopy(data, 0, packet, 0, data.length);
		System.arraycopy(checksum, 0, packet, data.length, checksum.length);
		toHex(packet);
		return packet;

	}

	/**
	 * tag is raw hex text placed before the value bytes. The length field is the value length plus
	 * one, and no prefix is added ahead of the tag.
	 */
	public static byte[] buildMessage(String tag, String tagval) {
		byte[] lp = tagval.getBytes();
		String psPacket = tag + toHex(lp);
		int length = lp.length + 1;
		byte[] lengthBytes = littleEndianLength(length);
		byte[] swapped = new byte[2];
		swapped[1] = lengthBytes[0];
		swapped[0] = lengthBytes[1];
		String lengthHeader = toHex(swapped);
		byte[] data = hexToBytes(AesCipher.decrypt("") + lengthHeader + psPacket);
		byte[] checksum = { xorChecksum(data) };
		byte[] packet = new byte[data.length + checksum.length];
		System.arraycopy(data, 0, packet, 0, data.length);
		System.arraycopy(checksum, 0, packet, data.length, checksum.length);
		return packet;

	}

	/**
	 * The text before the first separator is skipped. Each later segment starts with a byte count
	 * and tag, and the value after the inner separator has its own byte count; "02ABCD" yields the
	 * tag "ABCD".
	 */
	public static LinkedHashMap<String, String> parseKeyValues(String input) {

		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		String[] data = input.split(AesCipher.decrypt(""));

		for (int i = 1; i < data.length; i++) {
			// Masking with 0xFF lets counts up to 255 work. A LinkedHashMap keeps tags in their
			// first-seen order, and a repeated tag updates its value in place.
			int tagLenInt = hexToBytes(data[i].substring(0, 2))[0] & 0xFF;
			String tagData = data[i].substring(2, (2 * tagLenInt) + 2);

			String[] valData = data[i].split(AesCipher.decrypt(""));
			int valLenInt = hexToBytes(valData[1].substring(0, 2))[0] & 0xFF;
			String valueStr = valData[1].substring(2, (2 * valLenInt) + 2);

			map.put(tagData, valueStr);

		}

		return map;
	}

	/**
	 * Strips every trailing '0': "12300" becomes "123" and "000" becomes the empty string; null is
	 * returned unchanged.
	 */
	public static String stripTrailingZeros(String source) {
		if (source == null)
			return null;
		char chars[] = source.toCharArray();
		int len = source.length();
		int st = 0;

		while ((st < len) && (chars[len - 1] == '0')) {
			len--;
		}
		if ((len - 1) != (source.length() - 1)) {
			source = source.substring(0, len);
		}
		return source;
	}

	/**
	 * Parameters are sorted case-insensitively, and each name is joined to its value with the
	 * separator removed. Elements without the separator are skipped, and the joined text is signed
	 * with HMAC under the hex-decoded merchant key.
	 */
	public static String buildSignedQuery(String params) {
		String signedQuery = "";
		String skey = SdkState.merchantKey;
		String[] elements = params.split(AesCipher.decrypt(""));
		Arrays.sort(elements, new Comparator<String>() {
			@Override
			public int compare(String first, String second) {
				return first.compareToIgnoreCase(second);
			}
		});
		for (int i = 0; i < elements.length; i++) {
			int pos = elements[i].indexOf(AesCipher.decrypt(""));
			if (pos != -1) {
				signedQuery += elements[i].substring(0, pos);
				if (elements[i].length() > pos) {
					signedQuery += elements[i].substring(pos + 1);
				}
			}

		}

		// merchantKey must be even-length hex text, since it is decoded with hexToBytes before
		// signing.
		signedQuery = ConfigUtils.hmacHex(ConfigUtils.hexToBytes(skey), signedQuery);
		return signedQuery;
	}

	/**
	 * Returns the MAC as lowercase hex, or an empty string if the key, algorithm or charset is
	 * rejected.
	 */
	private static String hmacHex(byte[] bytes, String data) {
		String sdigest = "";
		try {
			SecretKeySpec sk = new SecretKeySpec(bytes, AesCipher.decrypt(""));
			Mac mac = Mac.getInstance(AesCipher.decrypt(""));
			mac.init(sk);
			byte[] result = mac.doFinal(data.getBytes(AesCipher.decrypt("")));
			sdigest = toHex(result);
			return sdigest.toLowerCase();
		} catch (Exception ex) {
			// an empty digest is returned when signing fails
		}
		return sdigest;
	}

	/**
	 * Copies a raw resource into app-private storage, replacing any earlier copy, and returns a
	 * path under the files directory, or null on any failure.
	 */
	public static String copyRawToFile(Context context) {
		String result = null;
		String fileName = AesCipher.decrypt("");
		try {
			// getIdentifier returns 0 when no resource has that name, and openRawResource then
			// throws, which leads to the null result.
			int id = context.getResources().getIdentifier(AesCipher.decrypt(""), AesCipher.decrypt(""),
					context.getPackageName());

			String path = AesCipher.decrypt("") + id;

			InputStream input = context.getResources().openRawResource(id);

			// The buffer is sized from available() and filled by a single read, so the whole
			// resource is expected to arrive in one call.
			byte[] buffer = new byte[input.available()];
			input.read(buffer);
			input.close();

			context.deleteFile(fileName);

			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);

			fos.write(buffer);
			fos.close();
			File dir = context.getFilesDir(); // Get the directory you have on the device.
			// join the path to the files directory
			String filesPath = dir.getParent() + File.separator + dir.getName();
			// combine path and filename
			String filePath = filesPath + File.separator + AesCipher.decrypt("");
			result = filePath;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;

	}

	public static boolean fileExists(String fileName) {
		if (fileName != null) {
			File rawCertFile = new File(fileName);
			return rawCertFile.exists();
		}
		return false;
	}

	/**
	 * Layout, root and text view ids are looked up by name at runtime, so those resources must
	 * exist in the host app's package or inflation fails.
	 */
	public static void showMessageDialog(Activity activity, String title, String message) {

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(AesCipher.decrypt(""));
		String packageName = activity.getApplicationContext().getPackageName();
		int layoutId = activity.getResources().getIdentifier(AesCipher.decrypt(""),
				AesCipher.decrypt(""), packageName);
		int layoutIdRoot = activity.getResources().getIdentifier(AesCipher.decrypt(""),
				AesCipher.decrypt(""), packageName);

		int textViewId = activity.getResources().getIdentifier(AesCipher.decrypt(""),
				AesCipher.decrypt(""), packageName);

		new StringBuilder(AesCipher.decrypt("")).append(layoutId).toString();
		new StringBuilder(AesCipher.decrypt("")).append(layoutIdRoot).toString();
		new StringBuilder(AesCipher.decrypt("")).append(textViewId).toString();

		View layout = inflater.inflate(layoutId, (ViewGroup) activity.findViewById(layoutIdRoot));

		TextView text = (TextView) layout.findViewById(textViewId);
		text.setText(message);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setView(layout);
		// A null intent makes the button only cancel the dialog.
		alertDialog.setNegativeButton(AesCipher.decrypt(""), new DialogCancelListener(null, activity));

		AlertDialog builder = alertDialog.create();
		builder.setTitle(title);
		builder.show();

	}

	/**
	 * Only strings longer than 11 characters are masked. With 6 leading and 4 trailing digits
	 * kept, "1234567890123456" becomes "123456xxxxxx3456", with 16 - 6 - 4 = 6 x's; shorter
	 * strings and null are returned unchanged.
	 */
	public static String maskString(String ucr) {
		int left = AppConfig.getInstance(null).unmaskedLeadingDigits;
		int right = AppConfig.getInstance(null).unmaskedTrailingDigits;
		if (ucr != null) {
			if (ucr.length() > 11) {
				StringBuffer buf = new StringBuffer();
				int len = ucr.length() - left - right;
				buf.append(ucr.substring(0, left));
				for (int i = 0; i < len; i++) {
					buf.append('x');
				}
				buf.append(ucr.substring(left + len, ucr.length()));
				return buf.toString();
			}
		}
		return ucr;
	}

	/**
	 * From Honeycomb on, tasks run on the shared thread pool so they can run in parallel. Errors
	 * such as starting a task twice are printed and swallowed.
	 */
	@SuppressLint("NewApi")
	public static void executeTask(AsyncTask task) {
		try {
			int sdk = android.os.Build.VERSION.SDK_INT;
			if (sdk >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
			} else {
				task.execute((Object[]) null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns -4 if location is off or the service is unavailable, and 0 if the device is
	 * unregistered. It returns -1 if no country resolves, -2 if the country differs from the saved
	 * one, -3 if it matches but mock settings are on, else 0.
	 */
	public static int checkMockLocation(Activity activity) {
		SettingsStore settings = SettingsStore.getInstance(activity);
		LocationHelper locationHelper = new LocationHelper(activity);
		if (locationHelper.isLocationEnabled()) {
			if (!settings.isDeviceRegistered()) {
				return 0;
			}
			if (LocationHelper.isServiceAvailable()) {

				String savedAlpha2 = settings.getCountryCode();
				// SdkState.lastLocation must be set before this point or the call throws.
				String currentAlpha2 = locationHelper.getCountryCode(SdkState.lastLocation.getLatitude(),
						SdkState.lastLocation.getLongitude());
				if (!TextUtils.isEmpty(currentAlpha2)) {
					if (settings.getCountryCode().equals(currentAlpha2)) {

						if (VelsafenInterface.getInstance().isMockSettingsON(activity)) {
							return -3;
						}
					} else {
						return -2;
					}
				} else {
					return -1;
				}
				return 0;
			}
		}

		return -4;
	}

	// Compares the server certificate fingerprint with the pinned value
	public static boolean verifyCertificate(HttpsURLConnection conn) {

		try {
			String fingerprint = certificateFingerprint(conn);
			// An exact, case-sensitive match is needed; the fingerprint is lowercase hex, and any
			// error yields false.
			if (fingerprint.equals(SdkState.apiKey)) { return true; }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	// fingerprint of the server certificate, or an empty string
	protected static String certificateFingerprint(HttpsURLConnection conn) {

		try {
			Certificate[] certs = conn.getServerCertificates();

			if (certs.length > 0) {

				// Only the first certificate, the peer's own, is hashed over its DER encoding;
				// calling this before the connection is established throws and yields an empty
				// string.
				X509Certificate cert = (X509Certificate) certs[0];
				MessageDigest digest;
				digest = MessageDigest.getInstance(AesCipher.decrypt(""));
				digest.update(cert.getEncoded());
				byte[] raw_fingerprint = digest.digest();

				// Now, convert to hex
				final char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
				StringBuffer retval = new StringBuffer(raw_fingerprint.length * 2);

				for (int i = 0; i < raw_fingerprint.length; i++) {
					retval.append(hex[(raw_fingerprint[i] & 0xf0) >> 4]);
					retval.append(hex[raw_fingerprint[i] & 0x0f]);
				}

				return retval.toString().trim();
			}
		} catch (SSLPeerUnverifiedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

}
