/*
 * Parses a short reply frame and a long one with APDU.parseResponseData and checks the header
 * fields and the kept data. It also checks that the caller's array is not written to. A second
 * test checks the offsets used by HexUtils.copyBytes.
 */
package com.velsafen.sdk;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The byte helpers of the reader protocols: a reader's reply frame (NAD, PCB, length, data, LRC)
 * read into an APDU, and a range copied out of a buffer.
 */
public class ReaderProtocolTest {

	@Test
	public void responseFrameIsReadNotOverwritten() {
		byte[] frame = { 0x01, 0x40, 0x02, (byte) 0x90, 0x00, (byte) 0xD3 };
		byte[] sent = frame.clone();
		APDU apdu = new APDU();
		apdu.parseResponseData(frame);
		// The frame is compared with a clone taken before parsing, so any write into the caller's
		// array fails here.
		assertArrayEquals(sent, frame);
		assertEquals(0x01, apdu.NAD);
		assertEquals(0x40, apdu.PCB);
		assertEquals(2, apdu.LEN);
		// The data holds the first five of the six bytes, which are the three header bytes and the
		// two data bytes, so the final check byte is left out.
		assertArrayEquals(Arrays.copyOf(sent, 5), apdu.data);

		// a length byte of 128 or more is the unsigned count of the data bytes
		byte[] longFrame = new byte[3 + 200 + 1];
		longFrame[0] = 0x01;
		// 200 as a Java byte is -56, so reading the length as a signed value would give a negative
		// count.
		longFrame[2] = (byte) 200;
		apdu.parseResponseData(longFrame);
		// Three header bytes plus 200 data bytes make 203, and the final byte is again left out.
		assertEquals(203, apdu.data.length);
	}

	@Test
	public void copyStartsAtTheSourceOffset() {
		byte[] from = { 1, 2, 3, 4, 5, 6 };
		byte[] to = new byte[5];
		// Three bytes from index 2 of from (3, 4 and 5) go to index 1 of to, and the other entries
		// of to stay 0.
		HexUtils.copyBytes(from, 2, to, 1, 3);
		assertArrayEquals(new byte[] { 0, 3, 4, 5, 0 }, to);
	}
}
