/*
 * Reads tags and lengths with one IntHolder offset that every call shares, so a nested parse moves
 * the same position and the outer loop resumes just past the constructed value. Primitive values
 * all go under one root ParamNode, and its toMap gives the result.
 */
package com.velsafen.sdk;

import java.util.HashMap;

/**
 * Decodes a BER-TLV encoded reader response into a map of tag to value, both in hex.
 * Constructed tags are walked into, so the tags nested in them land in the same map.
 */
final class ResponseParser {

	public static HashMap<String, String> decode(byte[] data) {
		ParamNode root = new ParamNode(null, null);
		parse(data, new IntHolder(), data.length, root);
		return root.toMap();
	}

	private static void parse(byte[] data, IntHolder offset, int end, ParamNode parent) {
		while (offset.value < end) {
			// a tag whose low five bits are all set goes on while bit 8 of the next bytes is set
			int start = offset.value;
			// Example: the bytes 9F 02 give the two-byte tag 9F02, because 0x9F has its low five
			// bits set and 0x02 has bit 8 clear.
			if ((data[offset.value++] & 0x1F) == 0x1F) {
				while ((data[offset.value++] & 0x80) != 0) {
				}
			}
			String tag = HexUtils.toHexString(data, start, offset.value - start);
			// a length from 0x80 up gives the number of length bytes that follow
			int length = data[offset.value++] & 0xFF;
			if (length > 0x7F) {
				int count = length & 0x7F;
				length = 0;
				for (int i = 0; i < count; i++) {
					// Example: 82 01 00 gives a count of 2 and a length of 0x0100, that is 256.
					length = (length << 8) | (data[offset.value++] & 0xFF);
				}
			}
			if (HexUtils.isFirstByteFlagged(tag)) {
				// The nested walk is bounded by the end of this value and keeps the same parent,
				// so inner tags land beside outer ones.
				parse(data, offset, offset.value + length, parent);
			} else {
				parent.children.add(new ParamNode(tag, HexUtils.toHexString(data, offset.value, length)));
				offset.value += length;
			}
		}
	}
}
