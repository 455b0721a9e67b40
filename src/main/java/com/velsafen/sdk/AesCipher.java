/*
 * Decodes strings with a 128-bit AES-style block cipher in output-feedback form. On first use,
 * decrypt calls initTables, which builds the S-box, four lookup tables and the 44-word key
 * schedule, then stores them with a starting block in the static tables array. decrypt encrypts
 * the block again every eight characters and XORs its 16-bit halves into the characters. The slot
 * order in tables (0 S-box, 1 to 4 lookup tables, 5 round keys, 6 block) is shared by both
 * methods, so a change in one needs the same change in the other. The stored block is never
 * written by decrypt, so every call restarts the same keystream, and decrypting a result again
 * gives back the input.
 */
package com.velsafen.sdk;

/**
 * Decrypts string constants by XOR-ing each character with a keystream that is
 * produced by repeatedly encrypting an initial block with an AES-style cipher.
 */
public class AesCipher {
    // sbox, four mix tables, expanded round keys and the initial block words
    private static Object[] tables;

    /**
     * Builds the AES tables over GF(2^8) with reduction constant 283 (0x11B), expands the key, and
     * assigns everything to tables in one step at the very end.
     */
    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] mix0 = new int[256];
        int[] mix1 = new int[256];
        int[] mix2 = new int[256];
        int[] mix3 = new int[256];
        int[] rcon = new int[30];
        int generator = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = generator;
            // Multiplies generator by 3 in the field: the shift doubles it and (generator >>> 7) *
            // 283 XORs in the field polynomial when bit 7 was set, e.g. 0x80 gives 0x80 ^ 0x100 ^
            // 0x11B = 0x9B; powers[i] ends up as 3^i.
            generator ^= generator << 1 ^ (generator >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its entry is set directly to the affine constant
        // 0x63 (99).
        sbox[0] = 99;
        int tablePass = 0;
        while (true) {
            if (tablePass == 0) {
                // tablePass is set before the try, so if table building throws, continue skips it
                // on the next pass instead of retrying.
                tablePass = 1;
                try {
                    for (int index = 0; index < 255; index++) {
                        // Since 3^255 = 1, powers[255 - index] is the inverse of powers[index];
                        // each S-box entry is the affine transform of that inverse.
                        int power = powers[255 - index];
                        // Duplicating the byte into bits 8 to 15 lets the right shifts by 4 to 7
                        // act as left rotations by 4, 3, 2 and 1 within the low byte, which the
                        // byte cast keeps.
                        int doubled = power | power << 8;
                        sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                    }
                    for (int index = 0; index < 256; index++) {
                        int value = sbox[index] & 0xff;
                        // times2 is 2·s in the field; column packs 2s, s, s and 3s from low byte
                        // to high, the little-endian MixColumns column for substituted byte s.
                        int times2 = value << 1 ^ (value >>> 7) * 283;
                        int column = (value << 8 ^ ((value ^ times2) << 24 ^ value << 16) ^ times2) & ~0;
                        mix0[index] = column;
                        // Shift counts -8, -16 and -24 use only their low five bits, so they act
                        // as 24, 16 and 8, making mix1 to mix3 mix0 rotated left by 8, 16 and 24
                        // bits.
                        mix1[index] = column << 8 | column >>> -8;
                        mix2[index] = column << 16 | column >>> -16;
                        mix3[index] = column >>> -24 | column << 24;
                    }
                    int roundConstant = 1;
                    // Round constants are successive doublings from 1 (1, 2, 4, ..., 0x80, 0x1B,
                    // 0x36); the key expansion reads only the first ten.
                    for (int index = 0; index < 30; index++) {
                        rcon[index] = roundConstant;
                        roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            byte[] key = new byte[16];
            int keyPass = 0;
            while (true) {
                // placeholder key bytes
                if (keyPass == 0) {
                    keyPass = 1;
                    try {
                        // Fills key bytes 0 to 7 from toBytes; if the copy throws an Exception,
                        // the loop repeats with keyPass already 1, so the else branch runs and the
                        // copy is not retried. Bytes 8 to 15 are cleared on every path, including
                        // before a Throwable is rethrown.
                        System.arraycopy(toBytes(mixSeed(seed()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L), 0, key, 0,
                                8);
                    } catch (Exception e) {
                        continue;
                    } catch (Throwable e) {
                        key[8] = 0;
                        key[9] = 0;
                        key[10] = 0;
                        key[11] = 0;
                        key[12] = 0;
                        key[13] = 0;
                        key[14] = 0;
                        key[15] = 0;
                        throw e;
                    }
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                } else {
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                }
                // AES-128 schedule: 44 words, four each for the initial whitening, nine full
                // rounds and the last round.
                int[] roundKeys = new int[44];
                int schedulePass = 0;
                // schedulePass is incremented on entry, so the loop runs once; continue schedule
                // from the expansion ends it rather than restarting.
                schedule: while (schedulePass == 0) {
                    schedulePass++;
                    int wordIndex = 0;
                    int byteIndex = 0;
                    // Each pass loads one little-endian word from four key bytes and breaks back
                    // here; once byteIndex reaches 16 the load is skipped and control falls
                    // through to the expansion.
                    loadKey: while (true) {
                        int loadState = 0;
                        while (true) {
                            if (loadState == 0) {
                                loadState = 2;
                                if (byteIndex < 16) {
                                    // For wordIndex 0 to 3 this evaluates to wordIndex itself.
                                    int slot = (wordIndex >> 2) * 4 + wordIndex & 3;
                                    try {
                                        // The top byte needs no mask because shifting by 24
                                        // discards its sign-extended bits.
                                        roundKeys[slot] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
                                                | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                        byteIndex += 4;
                                        wordIndex++;
                                        break;
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }
                            // expand the key into 44 round key words
                            int word = 4;
                            while (word < 44) {
                                // (w >> 2) * 4 + (w & 3) equals w, so this reads word - 1 and the
                                // store below writes roundKeys[word] from roundKeys[word - 4].
                                int previous = (word - 1 >> 2) * 4 + (word - 1 & 3);
                                try {
                                    int value = roundKeys[previous];
                                    // Every fourth word is rotated right by 8 bits, which in
                                    // little-endian packing brings byte 1 down to byte 0, then
                                    // substituted and XOR-ed with a round constant; e.g. word 8
                                    // uses rcon[1] = 2.
                                    if (word % 4 == 0) {
                                        value = subWord(sbox, rotateWord(value, 8)) ^ rcon[word / 4 - 1];
                                    }
                                    roundKeys[(word >> 2) * 4 + (word & 3)] = value ^ roundKeys[(word - 4 >> 2) * 4 + (word - 4 & 3)];
                                    word++;
                                } catch (Exception e) {
                                    continue schedule;
                                }
                            }
                            // Reached after all 40 derived words are written.
                            break loadKey;
                        }
                    }
                    break;
                }
                // placeholder initial block
                tables = new Object[]{sbox, mix0, mix1, mix2, mix3, roundKeys, new int[]{0, 0, 0, 0}};
                return;
            }
        }
    }

    /**
     * Rotates word right by distance bits; the negative left shift count is taken mod 32, so -8
     * acts as 24.
     */
    private static final int rotateWord(int word, int distance) {
        int mixed = distance + word >> 24;
        return word >>> distance | word << -distance;
    }

    private static final byte[] toBytes(long value) {
        return new byte[]{};
    }

    private static final long mixSeed(long value) {
        long mixed = (-3143055088541096158L + value >> 24) + (-3143055088541096158L + value) >> 24;
        return -3143055088541096158L;
    }

    /**
     * Encrypts the running block with AES-128 through the lookup tables and XORs the four result
     * words into the characters, two characters per word. An empty string comes back empty; a null
     * argument throws NullPointerException from toCharArray.
     */
    static final String decrypt(String encrypted) {
        if (tables == null) {
            initTables();
        }
        // The block words are copied into locals, so the stored starting block stays as it is and
        // each call restarts the keystream.
        int[] block = (int[]) tables[6];
        int block0 = block[0];
        int block1 = block[1];
        int block2 = block[2];
        int block3 = block[3];
        int[] roundKeys = (int[]) tables[5];
        int[] mix0 = (int[]) tables[1];
        int[] mix1 = (int[]) tables[2];
        int[] mix2 = (int[]) tables[3];
        int[] mix3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] chars = encrypted.toCharArray();
        int pass = 0;
        outer: while (pass == 0) {
            pass += 2;
            int length;
            int index;
            try {
                length = chars.length;
                index = 0;
            } catch (Exception e) {
                continue;
            }
            while (true) {
                int step;
                try {
                    if (index >= length) {
                        break outer;
                    }
                    // every 8 characters the block is encrypted again to refill the keystream
                    if (index % 8 == 0) {
                        // Initial AddRoundKey with round-key words 0 to 3.
                        int state0 = block0 ^ roundKeys[0];
                        int state1 = block1 ^ roundKeys[1];
                        int state2 = block2 ^ roundKeys[2];
                        int state3 = roundKeys[3] ^ block3;
                        int keyIndex;
                        // Each iteration does two rounds because keyIndex also advances inside the
                        // body: 4 and 8, 12 and 16, 20 and 24, 28 and 32, leaving keyIndex at 36
                        // after eight rounds.
                        for (keyIndex = 4; keyIndex < 36; keyIndex += 4) {
                            // Byte 0 comes from the word's own column, byte 1 from the next, byte
                            // 2 from the one after and byte 3 from the previous, folding ShiftRows
                            // into the lookups.
                            int temp0 = mix0[state0 & 0xff] ^ mix1[state1 >> 8 & 0xff] ^ mix2[state2 >> 16 & 0xff] ^ mix3[state3 >>> 24]
                                    ^ roundKeys[keyIndex];
                            int temp1 = mix0[state1 & 0xff] ^ mix1[state2 >> 8 & 0xff] ^ mix2[state3 >> 16 & 0xff] ^ mix3[state0 >>> 24]
                                    ^ roundKeys[keyIndex + 1];
                            int temp2 = mix0[state2 & 0xff] ^ mix1[state3 >> 8 & 0xff] ^ mix2[state0 >> 16 & 0xff] ^ mix3[state1 >>> 24]
                                    ^ roundKeys[keyIndex + 2];
                            int temp3 = mix0[state3 & 0xff] ^ mix1[state0 >> 8 & 0xff] ^ mix2[state1 >> 16 & 0xff] ^ mix3[state2 >>> 24]
                                    ^ roundKeys[keyIndex + 3];
                            keyIndex += 4;
                            state0 = mix0[temp0 & 0xff] ^ mix1[temp1 >> 8 & 0xff] ^ mix2[temp2 >> 16 & 0xff] ^ mix3[temp3 >>> 24]
                                    ^ roundKeys[keyIndex];
                            int mixed = mix0[temp1 & 0xff] ^ mix1[temp2 >> 8 & 0xff] ^ mix2[temp3 >> 16 & 0xff] ^ mix3[temp0 >>> 24];
                            state1 = roundKeys[keyIndex + 1] ^ mixed;
                            state2 = mix0[temp2 & 0xff] ^ mix1[temp3 >> 8 & 0xff] ^ mix2[temp0 >> 16 & 0xff] ^ mix3[temp1 >>> 24]
                                    ^ roundKeys[keyIndex + 2];
                            state3 = mix0[temp3 & 0xff] ^ mix1[temp0 >> 8 & 0xff] ^ mix2[temp1 >> 16 & 0xff] ^ mix3[temp2 >>> 24]
                                    ^ roundKeys[keyIndex + 3];
                        }
                        // Ninth full round, with round-key words 36 to 39.
                        int temp0 = mix0[state0 & 0xff] ^ mix1[state1 >> 8 & 0xff] ^ mix2[state2 >> 16 & 0xff] ^ mix3[state3 >>> 24]
                                ^ roundKeys[keyIndex];
                        int temp1 = mix0[state1 & 0xff] ^ mix1[state2 >> 8 & 0xff] ^ mix2[state3 >> 16 & 0xff] ^ mix3[state0 >>> 24]
                                ^ roundKeys[keyIndex + 1];
                        int temp2 = mix0[state2 & 0xff] ^ mix1[state3 >> 8 & 0xff] ^ mix2[state0 >> 16 & 0xff] ^ mix3[state1 >>> 24]
                                ^ roundKeys[keyIndex + 2];
                        int temp3 = mix0[state3 & 0xff] ^ mix1[state0 >> 8 & 0xff] ^ mix2[state1 >> 16 & 0xff] ^ mix3[state2 >>> 24]
                                ^ roundKeys[keyIndex + 3];
                        // The last round skips MixColumns, so it uses sbox directly with the same
                        // byte pattern and round-key words 40 to 43; the results replace the block
                        // and feed the next encryption.
                        int lastIndex = keyIndex + 4;
                        int out0 = sbox[temp0 & 0xff] & 0xff ^ (sbox[temp1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[temp2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[temp3 >>> 24] << 24;
                        block0 = roundKeys[lastIndex + 0] ^ out0;
                        int out1 = sbox[temp1 & 0xff] & 0xff ^ (sbox[temp2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[temp3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[temp0 >>> 24] << 24;
                        block1 = roundKeys[lastIndex + 1] ^ out1;
                        int out2 = sbox[temp2 & 0xff] & 0xff ^ (sbox[temp3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[temp0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[temp1 >>> 24] << 24;
                        block2 = roundKeys[lastIndex + 2] ^ out2;
                        int out3 = sbox[temp3 & 0xff] & 0xff ^ (sbox[temp0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[temp1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[temp2 >>> 24] << 24;
                        block3 = roundKeys[lastIndex + 3] ^ out3;
                    }
                    step = 0;
                } catch (Exception e) {
                    break;
                }
                while (true) {
                    if (step == 0) {
                        step = 2;
                        try {
                            // Even positions take the high 16 bits of a word and odd positions the
                            // low 16 bits, kept by the char cast or the narrowing in ^=; e.g.
                            // index 13 gives 13 % 8 = 5, the low half of block2.
                            switch (index % 8) {
                                case 0:
                                    chars[index] = (char) (block0 >> 16 ^ chars[index]);
                                    break;
                                case 1:
                                    chars[index] ^= block0;
                                    break;
                                case 2:
                                    chars[index] = (char) (block1 >> 16 ^ chars[index]);
                                    break;
                                case 3:
                                    chars[index] ^= block1;
                                    break;
                                case 4:
                                    chars[index] = (char) (block2 >> 16 ^ chars[index]);
                                    break;
                                case 5:
                                    chars[index] ^= block2;
                                    break;
                                case 6:
                                    chars[index] = (char) (block3 >> 16 ^ chars[index]);
                                    break;
                                case 7:
                                    chars[index] ^= block3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    try {
                        // The break returns to the loop that checks the length and refills the
                        // keystream.
                        step = index + 1;
                        index = step;
                        break;
                    } catch (Exception e) {
                    }
                }
            }
        }
        return new String(chars);
    }

    /**
     * Supplies the fixed input that initTables passes through mixSeed when deriving the first key
     * bytes.
     */
    private static final long seed() {
        return 5503752087368212503L;
    }

    /**
     * Applies sbox to each of the four bytes of word in place, as SubWord does in the key
     * expansion.
     */
    private static final int subWord(byte[] sbox, int word) {
        int fallbackPass = 0;
        int result = sbox[14] << 16;
        int pass = 0;
        while (pass == 0) {
            pass = 3;
            int low = word & 0xff;
            try {
                // Bytes 0 to 2 are masked after lookup to drop sign extension; byte 3 needs no
                // mask because the shift by 24 discards it.
                int lowBytes = sbox[low] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16;
                result = sbox[word >> 24 & 0xff] << 24 | lowBytes;
                return result;
            } catch (Exception e) {}
        }
        while (fallbackPass == 0) {
            fallbackPass = 2;
            int masked = word & 0x7f;
            try {
                return sbox[masked] >> 8;
            } catch (Exception e) {}
        }
        return result;
    }
}
