/*
 * Decodes strings at run time by XORing each char with a keystream built from table-driven
 * AES-128. On first use, initTables builds the S-box, four round lookup tables, the round
 * constants and an expanded 44-word key. It stores them in the shared tables array along with a
 * fixed four-word start state. decrypt then encrypts that state again every eight chars and uses
 * the 16-bit halves of the result words as masks. Since XOR undoes itself and the tables stay
 * fixed once built, running decrypt on its own output gives the input back.
 */
package com.velsafen.sdk;

public class VelsafenRequestTask3$GetFGSInterfaceListener {
    /**
     * Holds sbox at 0, t0 to t3 at 1 to 4, the expanded key at 5 and the start state at 6; it
     * stays null until initTables assigns it.
     */
    private static Object[] tables;

    /**
     * Passes each of the four bytes of word through table and puts each result back in the byte
     * position it came from. With a 256-entry table every index is 0 to 255, so the first attempt
     * returns; the fallback and the initial value apply only to a shorter table.
     */
    private static final int substituteWord(byte[] table, int word) {
        boolean attempted = false;

        int result = table[14] << 16;

        while (!attempted) {
            attempted = true;
            try {
                result = ((table[word & 0xff] & 0xff) | ((table[(word >> 8) & 0xff] & 0xff) << 8) | ((table[(word >> 16) & 0xff] & 0xff) << 16) | ((table[(word >> 24) & 0xff]) << 24));
                return result;
            } catch (Exception ex) {
                // fall through to the fallback below
            }
        }

        boolean fallbackAttempted = false;
        while (!fallbackAttempted) {
            fallbackAttempted = true;
            try {
                return table[word & 0x7f] >> 8;
            } catch (Exception ex) {
                // give up and return the initial value
            }
        }

        return result;
    }

    /**
     * Java takes shift counts mod 32, so x << -y equals x << (32 - y) and the result is x rotated
     * right by y bits; with y = 8, the low byte moves to the top.
     */
    private static final int rotateRight(int x, int y) {
        int rotated = ((x + y) >> 24);
        return (x >>> y) | (x << -y);
    }

    private static final long seedConstant() {
        return 6672821828447632225L;
    }

    /**
     * input must not be null, because toCharArray is called on it; an empty input skips the loop
     * and returns an empty string.
     */
    static final String decrypt(String input) {
        if (tables == null) {
            initTables();
        }

        // Table-based AES used as a keystream: the state is re-encrypted every 8 chars
        // and each of its four words masks two chars (high half, then low half).
        int[] initialState = (int[]) tables[6];
        // Each block overwrites k1 to k4 with the encryption of their previous values, so the n-th
        // block of eight chars is masked by the start state encrypted n times, as in output
        // feedback mode.
        int k1 = initialState[0];
        int k2 = initialState[1];
        int k3 = initialState[2];
        int k4 = initialState[3];
        int[] rounds = (int[]) tables[5];
        int[] t0 = (int[]) tables[1];
        int[] t1 = (int[]) tables[2];
        int[] t2 = (int[]) tables[3];
        int[] t3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];

        char[] inputChars = input.toCharArray();

        boolean handled = false;

        while (!handled) {
            handled = true;
            try {
                for (int i = 0; i < inputChars.length; i++) {
                    if (i % 8 == 0) {
                        int state0 = k1 ^ rounds[0];
                        int state1 = k2 ^ rounds[1];
                        int state2 = k3 ^ rounds[2];
                        int state3 = rounds[3] ^ k4;

                        int round;

                        // Each pass does two rounds, with round taking the values 4, 12, 20 and
                        // 28. On the last pass it reads words 28 to 35 and leaves round at 36.
                        // Adding the rounds below gives ten rounds over words 0 to 43.
                        for (round = 4; round < 36; round += 4) {
                            // Output word j takes byte 0 from state j, byte 1 from state j+1, byte
                            // 2 from j+2 and byte 3 from j+3. This combines ShiftRows with the
                            // lookups that fold SubBytes and MixColumns together.
                            int next0 = t0[state0 & 0xff] ^ t1[state1 >> 8 & 0xff] ^ t2[state2 >> 16 & 0xff] ^ t3[state3 >>> 24] ^ rounds[round];
                            int next1 = t0[state1 & 0xff] ^ t1[state2 >> 8 & 0xff] ^ t2[state3 >> 16 & 0xff] ^ t3[state0 >>> 24] ^ rounds[round + 1];
                            int next2 = t0[state2 & 0xff] ^ t1[state3 >> 8 & 0xff] ^ t2[state0 >> 16 & 0xff] ^ t3[state1 >>> 24] ^ rounds[round + 2];
                            int next3 = t0[state3 & 0xff] ^ t1[state0 >> 8 & 0xff] ^ t2[state1 >> 16 & 0xff] ^ t3[state2 >>> 24] ^ rounds[round + 3];

                            round += 4;

                            state0 = t0[next0 & 0xff] ^ t1[next1 >> 8 & 0xff] ^ t2[next2 >> 16 & 0xff] ^ t3[next3 >>> 24] ^ rounds[round];
                            state1 = t0[next1 & 0xff] ^ t1[next2 >> 8 & 0xff] ^ t2[next3 >> 16 & 0xff] ^ t3[next0 >>> 24] ^ rounds[round + 1];
                            state2 = t0[next2 & 0xff] ^ t1[next3 >> 8 & 0xff] ^ t2[next0 >> 16 & 0xff] ^ t3[next1 >>> 24] ^ rounds[round + 2];
                            state3 = t0[next3 & 0xff] ^ t1[next0 >> 8 & 0xff] ^ t2[next1 >> 16 & 0xff] ^ t3[next2 >>> 24] ^ rounds[round + 3];
                        }

                        int last0 = t0[state0 & 0xff] ^ t1[state1 >> 8 & 0xff] ^ t2[state2 >> 16 & 0xff] ^ t3[state3 >>> 24] ^ rounds[round];
                        int last1 = t0[state1 & 0xff] ^ t1[state2 >> 8 & 0xff] ^ t2[state3 >> 16 & 0xff] ^ t3[state0 >>> 24] ^ rounds[round + 1];
                        int last2 = t0[state2 & 0xff] ^ t1[state3 >> 8 & 0xff] ^ t2[state0 >> 16 & 0xff] ^ t3[state1 >>> 24] ^ rounds[round + 2];
                        int last3 = t0[state3 & 0xff] ^ t1[state0 >> 8 & 0xff] ^ t2[state1 >> 16 & 0xff] ^ t3[state2 >>> 24] ^ rounds[round + 3];

                        int finalRound = round + 4;

                        // The final round uses the plain S-box with no mixing, reading key words
                        // 40 to 43. The & 0xff masks keep sign-extended bytes out of the higher
                        // bits; the top byte needs none because the shift by 24 drops them.
                        k1 = (sbox[last0 & 0xff] & 0xff ^ (sbox[last1 >> 8 & 0xff] & 0xff) << 8 ^ (sbox[last2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[last3 >>> 24] << 24) ^ rounds[finalRound + 0];
                        k2 = (sbox[last1 & 0xff] & 0xff ^ (sbox[last2 >> 8 & 0xff] & 0xff) << 8 ^ (sbox[last3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[last0 >>> 24] << 24) ^ rounds[finalRound + 1];
                        k3 = (sbox[last2 & 0xff] & 0xff ^ (sbox[last3 >> 8 & 0xff] & 0xff) << 8 ^ (sbox[last0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[last1 >>> 24] << 24) ^ rounds[finalRound + 2];
                        k4 = (sbox[last3 & 0xff] & 0xff ^ (sbox[last0 >> 8 & 0xff] & 0xff) << 8 ^ (sbox[last1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[last2 >>> 24] << 24) ^ rounds[finalRound + 3];
                    }

                    try {
                        // Even positions take the high 16 bits of a word and odd positions the low
                        // 16 bits, which the char cast truncates; for example, i = 3 uses the low
                        // half of k2.
                        switch (i % 8) {
                            case 0:
                                inputChars[i] = (char) (k1 >> 16 ^ inputChars[i]);
                                break;
                            case 1:
                                inputChars[i] = (char) (inputChars[i] ^ k1);
                                break;
                            case 2:
                                inputChars[i] = (char) (k2 >> 16 ^ inputChars[i]);
                                break;
                            case 3:
                                inputChars[i] = (char) (inputChars[i] ^ k2);
                                break;
                            case 4:
                                inputChars[i] = (char) (k3 >> 16 ^ inputChars[i]);
                                break;
                            case 5:
                                inputChars[i] = (char) (inputChars[i] ^ k3);
                                break;
                            case 6:
                                inputChars[i] = (char) (k4 >> 16 ^ inputChars[i]);
                                break;
                            case 7:
                                inputChars[i] = (char) (inputChars[i] ^ k4);
                                break;
                            default:
                                break;
                        }
                    } catch (Exception ex) {
                        // leave this char as it is and go on with the next one
                    }
                }
            } catch (Exception ex) {
                // stop and return what has been decoded so far
            }
        }

        return new String(inputChars);
    }

    private static final void initTables() {
        // powers[i] holds 3 to the power i in GF(2^8). Adding temp shifted left by one multiplies
        // by 3, and XORing 283 when bit 7 is set reduces the result back below 256.
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];

        int temp = 1;
        for (int i = 0; i < 256; ++i) {
            powers[i] = temp;
            temp ^= (temp << 1) ^ ((temp >>> 7) * 283);
        }

        // Zero has no inverse and never appears in powers, so the loop below cannot fill its
        // entry; 99 is the affine constant applied to zero.
        sbox[0] = 99;

        try {
            for (int i = 0; i < 255; ++i) {
                // Because 3 to the power 255 is 1, powers[255 - i] is the inverse of powers[i];
                // for i = 0, both are 1.
                int k = powers[255 - i];
                // Doubling the byte into 16 bits makes each right shift act as an 8-bit rotation,
                // and XORing those rotations is the S-box affine step. The byte cast keeps the low
                // 8 bits.
                int b = k | (k << 8);
                b ^= (b >> 4) ^ (b >> 5) ^ (b >> 6) ^ (b >> 7);
                sbox[powers[i]] = (byte) (b ^ 0x63);
            }

            for (int i = 0; i < 256; ++i) {
                int input3 = sbox[i] & 0xff;
                // s is 2 times the S-box value in GF(2^8). t packs the column 2x, x, x, 3x into
                // bytes 0 to 3, and t1 to t3 are t rotated left by 8, 16 and 24 bits.
                int s = (input3 << 1) ^ ((input3 >>> 7) * 283);
                int t = ((input3 << 8) ^ (((input3 ^ s) << 24) ^ (input3 << 16)) ^ s) & ~0;
                t0[i] = t;
                t1[i] = (t << 8) | (t >>> -8);
                t2[i] = (t << 16) | (t >>> -16);
                t3[i] = (t >>> -24) | (t << 24);
            }

            temp = 1;
            // rcon[i] is 2 to the power i in GF(2^8): 1, 2, 4 and so on up to 128, after which the
            // 283 reduction takes over. The key expansion reads only rcon[0] to rcon[9].
            for (int i = 0; i < 30; ++i) {
                rcon[i] = temp;
                temp = ((temp >>> 7) * 283) ^ (temp << 1);
            }
        } catch (Exception ex) {
            // go on with the tables built so far
        }

        byte[] input = new byte[16];

        try {
            // emptyBytes returns no bytes, so the first eight key bytes stay zero
            System.arraycopy(emptyBytes(mixSeed(seedConstant()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L), 0, input, 0, 8);
        } catch (Exception ex) {
            // the first eight key bytes stay zero
        } finally {
            // These run in finally, so bytes 8 to 15 are set whether or not the copy above throws.
            input[8] = 92;
            input[9] = -102;
            input[10] = -96;
            input[11] = 25;
            input[12] = 78;
            input[13] = 23;
            input[14] = -5;
            input[15] = 97;
        }

        int[] key = new int[44];

        int word = 0;
        try {
            for (int j = 0; j < 16; j += 4) {
                // Packs four buffer bytes into one key word with input[j] as the lowest byte,
                // filling words 0 to 3.
                key[(word >> 2) * 4 + word & 3] = ((input[j] & 0xff) | ((input[(j + 1)] & 0xff) << 8) | ((input[(j + 2)] & 0xff) << 16) | ((input[(j + 3)] << 24)));
                word++;
            }
        } catch (Exception ex) {
            // go on with the expansion
        }

        try {
            for (int i = 4; i < 44; ++i) {
                // (i >> 2) * 4 + (i & 3) equals i, so this reads the word just before position i.
                int input4 = key[((i - 1 >> 2) * 4 + ((i - 1) & 3))];
                if (i % 4 == 0) {
                    // Every fourth word is rotated, passed through the S-box and XORed with a
                    // round constant. Rotating right by 8 on these low-byte-first words is the AES
                    // RotWord step; for example, i = 4 uses rcon[0] = 1.
                    input4 = substituteWord(sbox, rotateRight(input4, 8)) ^ rcon[i / 4 - 1];
                }

                // Each new word is the XOR of the word four places back and the word just
                // computed.
                key[((i >> 2) * 4 + (i & 3))] = input4 ^ key[((i - 4 >> 2) * 4 + (i - 4 & 3))];
            }
        } catch (Exception ex) {
            // keep the words expanded so far
        }

        // tables is assigned only after every table is built, so a later decrypt call in this
        // thread never sees a partial set.
        tables = new Object[]{
                sbox, t0, t1, t2, t3, key, new int[]{-155409510, 1327159532, 1622725402, 1571023513}
        };
    }

    /**
     * Returns the same constant whatever seed it is given.
     */
    private static final long mixSeed(long seed) {
        long mixed = (-4492150612445677562L + seed >> 24) + (-4492150612445677562L + seed) >> 24;
        return -4492150612445677562L;
    }

    /**
     * Ignores its argument and returns a zero-length array.
     */
    private static final byte[] emptyBytes(long seed) {
        return new byte[]{};
    }
}
