/*
 * Static helpers that convert between byte arrays and hex text and copy byte ranges.
 * isFirstByteFlagged decodes its input with fromHexString and tests bit 0x20 of the first byte.
 */
package com.velsafen.sdk;

final class HexUtils
{
	public static boolean isFirstByteFlagged(String hexString)
	{
		// Input shorter than two characters yields an empty array, and indexing it throws
		// ArrayIndexOutOfBoundsException. For a first byte of 0x2A the 0x20 bit is set and the
		// result is true; 0x1F gives false, and 0xBF is excluded even though its 0x20 bit is set.
		byte firstByte = fromHexString(hexString)[0];
		// -65 is 0xBF as a signed byte
		if(firstByte != -65 && (firstByte & 32) > 0) {
			return true;
		}
		return false;
	}
	
	public static String toHexString(byte[] data, int startIndex, int length)
	{
		String result;
		
		if(data != null) {
			StringBuilder hexdata = new StringBuilder();
			
			int i = 0;
			while(i < length) {
				// Reads data[startIndex] through data[startIndex + length - 1], so the caller must
				// keep that range inside the array. Each byte is formatted with a decrypted format
				// string.
				hexdata.append(String.format(AesCipher.decrypt(""), Byte.valueOf(data[i + startIndex])));
				++i;
			}
			
			result = hexdata.toString();
		}
		else {
			result = null;
		}
		
		return result;
	}
	
	public static byte[] fromHexString(String hexString) {
		String hexUpper = hexString.toUpperCase();
		byte[] result = new byte[hexUpper.length() / 2];
		
		String hexDigits = AesCipher.decrypt("");
		int i = 0;
		int length = hexUpper.length();
		while(i < length){
			// Each pair of characters gives one byte: the first character's index in hexDigits
			// shifted left four bits, ORed with the second's index. Input must have even length,
			// or the last charAt(i + 1) runs past the end.
			result[i / 2] = ((byte)(hexDigits.indexOf(hexUpper.charAt(i)) << 4 | hexDigits.indexOf(hexUpper.charAt(i + 1)))); 
			i += 2;
		}

		return result;
	}
	
	public static void copyBytes(byte[] from, int fromOffset, byte[] to, int toOffset, int length)
	{
		int i;
		for(i = 0; i < length; ++i) {
			// Copies forward one byte at a time with no bounds checks, so both ranges must fit
			// within their arrays.
			to[toOffset + i] = from[i + fromOffset];
		}
	}
}
