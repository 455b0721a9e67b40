/*
 * Decodes a string by XORing each char with a keystream from a table-driven block cipher. On the
 * first call, initTables builds the shared static tables array: index 0 is the byte table, 1 to 4
 * are the round tables, 5 holds the 44 round-key words and 6 holds the four-word starting block.
 * decryptString encrypts the running block once per eight chars and takes its four 32-bit words as
 * masks, high half then low half. Because XOR undoes itself, the same call both encodes and
 * decodes.
 */
package com.velsafen.sdk;

public class MagTekCardReader$StringDecoder {
    /**
     * Stays null until initTables finishes; the index layout is fixed and read by position in
     * decryptString.
     */
    private static Object[] tables;

    private static final long seedConstant() {
        return -555594625043934092L;
    }

    private static final long mixSeed(long seed) {
        long mixed = (-2581259714909067838L + seed >> 24) + (-2581259714909067838L + seed) >> 24;
        return -2581259714909067838L;
    }

    /**
     * The input must be non-null, since toCharArray is called on it; the result has the same
     * length as the input.
     */
    static final String decryptString(final String input) {
        if (tables == null) {
            initTables();
        }
        // The start block is copied into locals, so tables[6] is never changed and every call runs
        // the same keystream from the beginning.
        final int[] key = (int[]) tables[6];
        int k0 = key[0];
        int k1 = key[1];
        int k2 = key[2];
        int k3 = key[3];
        // The 44 words are used as follows: 0 to 3 for the first XOR, 4 to 39 for nine table
        // rounds and 40 to 43 for the last round.
        final int[] r = (int[]) tables[5];
        final int[] te0 = (int[]) tables[1];
        final int[] te1 = (int[]) tables[2];
        final int[] te2 = (int[]) tables[3];
        final int[] te3 = (int[]) tables[4];
        final byte[] taTeBox = (byte[]) tables[0];
        final char[] chars = input.toCharArray();
        try {
            for (int index = 0; index < chars.length; index++) {
                // every eight chars the key block is encrypted again to give the next keystream
                if (index % 8 == 0) {
                    int t0 = k0 ^ r[0];
                    int t1 = k1 ^ r[1];
                    int t2 = k2 ^ r[2];
                    int t3 = r[3] ^ k3;
                    int ik;
                    // Each pass does two rounds, because ik moves by 4 inside the loop and again
                    // in the header. Passes start at ik 4, 12, 20 and 28, giving eight rounds, and
                    // the loop leaves with ik at 36.
                    for (ik = 4; ik < 36; ik += 4) {
                        // Each new word takes byte 0 from its own column, byte 1 from the next
                        // column, and so on, with one table per byte position.
                        int t0reg = te0[t0 & 0xFF] ^ te1[t1 >> 8 & 0xFF] ^ te2[t2 >> 16 & 0xFF] ^ te3[t3 >>> 24] ^ r[ik];
                        int t1reg = te0[t1 & 0xFF] ^ te1[t2 >> 8 & 0xFF] ^ te2[t3 >> 16 & 0xFF] ^ te3[t0 >>> 24] ^ r[ik + 1];
                        int t2reg = te0[t2 & 0xFF] ^ te1[t3 >> 8 & 0xFF] ^ te2[t0 >> 16 & 0xFF] ^ te3[t1 >>> 24] ^ r[ik + 2];
                        int t3reg = te0[t3 & 0xFF] ^ te1[t0 >> 8 & 0xFF] ^ te2[t1 >> 16 & 0xFF] ^ te3[t2 >>> 24] ^ r[ik + 3];
                        ik += 4;
                        t0 = te0[t0reg & 0xFF] ^ te1[t1reg >> 8 & 0xFF] ^ te2[t2reg >> 16 & 0xFF] ^ te3[t3reg >>> 24] ^ r[ik];
                        t1 = te0[t1reg & 0xFF] ^ te1[t2reg >> 8 & 0xFF] ^ te2[t3reg >> 16 & 0xFF] ^ te3[t0reg >>> 24] ^ r[ik + 1];
                        t2 = te0[t2reg & 0xFF] ^ te1[t3reg >> 8 & 0xFF] ^ te2[t0reg >> 16 & 0xFF] ^ te3[t1reg >>> 24] ^ r[ik + 2];
                        t3 = te0[t3reg & 0xFF] ^ te1[t0reg >> 8 & 0xFF] ^ te2[t1reg >> 16 & 0xFF] ^ te3[t2reg >>> 24] ^ r[ik + 3];
                    }
                    int t0reg = te0[t0 & 0xFF] ^ te1[t1 >> 8 & 0xFF] ^ te2[t2 >> 16 & 0xFF] ^ te3[t3 >>> 24] ^ r[ik];
                    int t1reg = te0[t1 & 0xFF] ^ te1[t2 >> 8 & 0xFF] ^ te2[t3 >> 16 & 0xFF] ^ te3[t0 >>> 24] ^ r[ik + 1];
                    int t2reg = te0[t2 & 0xFF] ^ te1[t3 >> 8 & 0xFF] ^ te2[t0 >> 16 & 0xFF] ^ te3[t1 >>> 24] ^ r[ik + 2];
                    int t3reg = te0[t3 & 0xFF] ^ te1[t0 >> 8 & 0xFF] ^ te2[t1 >> 16 & 0xFF] ^ te3[t2 >>> 24] ^ r[ik + 3];
                    int last = ik + 4;
                    // The last round uses only the byte table. Its output replaces k0 to k3, so
                    // the next group of eight chars uses the encryption of this block. The top
                    // byte needs no 0xFF mask because shifting left by 24 pushes its sign bits out
                    // of the int.
                    k0 = r[last] ^ ((taTeBox[t0reg & 0xFF] & 0xFF) ^ (taTeBox[t1reg >> 8 & 0xFF] & 0xFF) << 8 ^ (taTeBox[t2reg >> 16 & 0xFF] & 0xFF) << 16 ^ taTeBox[t3reg >>> 24] << 24);
                    k1 = r[last + 1] ^ ((taTeBox[t1reg & 0xFF] & 0xFF) ^ (taTeBox[t2reg >> 8 & 0xFF] & 0xFF) << 8 ^ (taTeBox[t3reg >> 16 & 0xFF] & 0xFF) << 16 ^ taTeBox[t0reg >>> 24] << 24);
                    k2 = r[last + 2] ^ ((taTeBox[t2reg & 0xFF] & 0xFF) ^ (taTeBox[t3reg >> 8 & 0xFF] & 0xFF) << 8 ^ (taTeBox[t0reg >> 16 & 0xFF] & 0xFF) << 16 ^ taTeBox[t1reg >>> 24] << 24);
                    k3 = r[last + 3] ^ ((taTeBox[t3reg & 0xFF] & 0xFF) ^ (taTeBox[t0reg >> 8 & 0xFF] & 0xFF) << 8 ^ (taTeBox[t1reg >> 16 & 0xFF] & 0xFF) << 16 ^ taTeBox[t2reg >>> 24] << 24);
                }
                // The position in the group picks the word and the half. Even positions take the
                // high 16 bits; odd positions take the low 16 bits, which the char cast keeps. For
                // example, index 10 gives 10 % 8 = 2, so it uses the high half of k1 from the
                // block made at index 8.
                switch (index % 8) {
                    case 0:
                        chars[index] = (char) (k0 >> 16 ^ chars[index]);
                        break;
                    case 1:
                        chars[index] ^= k0;
                        break;
                    case 2:
                        chars[index] = (char) (k1 >> 16 ^ chars[index]);
                        break;
                    case 3:
                        chars[index] ^= k1;
                        break;
                    case 4:
                        chars[index] = (char) (k2 >> 16 ^ chars[index]);
                        break;
                    case 5:
                        chars[index] ^= k2;
                        break;
                    case 6:
                        chars[index] = (char) (k3 >> 16 ^ chars[index]);
                        break;
                    case 7:
                        chars[index] ^= k3;
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Exception ex) {
            // decoding stops; the chars handled so far are returned
        }
        return new String(chars);
    }

    /**
     * Java uses only the low five bits of a shift count, so val << -rot acts as val << (32 - rot).
     * For example, rot 8 moves the low byte to the top.
     */
    private static final int rotateRight(final int val, int rot) {
        int unused = rot + val >> 24;
        return val >>> rot | val << -rot;
    }

    private static final byte[] emptyBytes(final long n) {
        return new byte[0];
    }

    private static final void initTables() {
        final int[] bm = new int[256];
        final byte[] taTeBox = new byte[256];
        final int[] te0 = new int[256];
        final int[] te1 = new int[256];
        final int[] te2 = new int[256];
        final int[] te3 = new int[256];
        final int[] t6 = new int[30];
        int ix = 1;
        // bm becomes a table of successive powers. Each step XORs ix with its doubled value and
        // reduces it whenever bit 7 shifts out.
        for (int i = 0; i < 256; ++i) {
            bm[i] = ix;
            ix ^= ix << 1 ^ (ix >>> 7) * 283;
        }
        // Entry 0 is set directly; the next loop fills the 255 entries reached through bm.
        taTeBox[0] = 99;
        try {
            for (int j = 0; j < 255; ++j) {
                ix = bm[255 - j];
                // Doubling the byte into bits 8 to 15 lets the right shifts by 4 to 7 act as
                // rotations of the low byte.
                ix = (ix | ix << 8);
                taTeBox[bm[j]] = (byte)(ix ^ (ix >> 4 ^ ix >> 5 ^ ix >> 6 ^ ix >> 7) ^ 99);
            }
            // With s as the byte-table entry and d as its doubled value, te0 packs d, s, s and s^d
            // from the low byte up. te1 to te3 are te0 rotated by 8, 16 and 24 bits, so each byte
            // position has its own lookup.
            for (int j = 0; j < 256; ++j) {
                ix = (taTeBox[j] & 0xFF);
                final int init = ix << 1 ^ (ix >>> 7) * 283;
                final int ixc = ix << 8 ^ ((ix ^ init) << 24 ^ ix << 16) ^ init;
                te0[j] = ixc;
                te1[j] = ixc << 8 | ixc >>> -8;
                te2[j] = ixc << 16 | ixc >>> -16;
                te3[j] = ixc << 24 | ixc >>> -24;
            }
            int init2 = 1;
            // These are successive doublings starting at 1. Only entries 0 to 9 are read, since
            // i/4 - 1 spans 0 to 9 for i from 4 to 40.
            for (int j2 = 0; j2 < 30; ++j2) {
                t6[j2] = init2;
                init2 = (init2 >>> 7) * 283 ^ init2 << 1;
            }
        }
        catch (Exception ex) {}
        final byte[] bytes = new byte[16];
        try {
            // emptyBytes yields no data, so the copy fails and the lower half stays zero
            System.arraycopy(emptyBytes(mixSeed(seedConstant()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L), 0, bytes, 0, 8);
        }
        catch (Exception ex2) {}
        finally {
            // upper half of the cipher key
            bytes[8] = 0;
            bytes[9] = 0;
            bytes[10] = 0;
            bytes[11] = 0;
            bytes[12] = 0;
            bytes[13] = 0;
            bytes[14] = 0;
            bytes[15] = 0;
        }
        // Words 0 to 3 come from the 16 key bytes and words 4 to 43 come from the expansion below.
        final int[] bytes2 = new int[44];
        try {
            int x = 0;
            for (int y = 0; y < 16; y += 4) {
                // For x from 0 to 3, the index reduces to x, so word x holds bytes 4x to 4x+3 with
                // the lowest byte first.
                bytes2[((x >> 2) * 4 + x) & 0x3] = ((bytes[y] & 0xFF) | (bytes[y + 1] & 0xFF) << 8 | (bytes[y + 2] & 0xFF) << 16 | bytes[y + 3] << 24);
                x++;
            }
        }
        catch (Exception ex3) {}
        try {
            // Word i is word i-4 XOR word i-1. Every fourth word is first rotated, run through
            // subWord and XORed with a constant. For example, i = 4 uses bytes2[3], t6[0] and
            // bytes2[0]. The index expression equals i.
            for (int i = 4; i < 44; i++) {
                ix = bytes2[(i - 1 >> 2) * 4 + (i - 1 & 0x3)];
                if (i % 4 == 0) {
                    ix = (subWord(taTeBox, rotateRight(ix, 8)) ^ t6[i / 4 - 1]);
                }
                bytes2[(i >> 2) * 4 + (i & 0x3)] = (ix ^ bytes2[(i - 4 >> 2) * 4 + (i - 4 & 0x3)]);
            }
        }
        catch (Exception ex4) {}
        // The array is assigned only after every part is built, so decryptString does not see
        // partial tables through this field.
        tables = new Object[] { taTeBox, te0, te1, te2, te3, bytes2, new int[] { 0, 0, 0, 0 } };
    }

    /**
     * Replaces each of the four bytes of n through the byte table and keeps their byte order.
     */
    private static final int subWord(final byte[] taTeBox, int n) {
        int result = taTeBox[14] << 16;
        try {
            return taTeBox[n & 0xFF] & 0xFF | (taTeBox[n >> 8 & 0xFF] & 0xFF) << 8 | (taTeBox[n >> 16 & 0xFF] & 0xFF) << 16 | taTeBox[n >> 24 & 0xFF] << 24;
        }
        catch (Exception ex) {}
        try {
            return taTeBox[n & 0x7F] >> 8;
        }
        catch (Exception ex) {}
        return result;
    }
}
