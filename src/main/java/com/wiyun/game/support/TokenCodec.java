/*
 * Turns a hex token into a decimal id string, or returns null when any step fails. A key is
 * derived only from hexDigest values of the token's first eight characters, then turned into a bit
 * string. That key drives 16 rounds, each XORing the two three-digit hex halves of a six-digit
 * block with key bits and then shuffling the six digits by a row of permutationTable. The result
 * is accepted only if value * 997 modulo the token's first byte equals its last byte.
 */
package com.wiyun.game.support;

import com.wiyun.game.util.Md5Util;

import java.util.Random;

/**
 * Decodes a report token into its numeric id.
 */

public final class TokenCodec {
    private static Random random = new Random();
    private static int[][] permutationTable = new int[][] {
        { 2, 3, 5, 4, 1, 0 },
        { 3, 4, 5, 1, 0, 2 },
        { 0, 5, 2, 1, 3, 4 },
        { 5, 4, 3, 2, 0, 1 },
        { 5, 3, 1, 4, 0, 2 },
        { 2, 4, 0, 3, 5, 1 },
        { 4, 2, 0, 3, 1, 5 },
        { 4, 0, 2, 5, 1, 3 },
    };
    
    static String decodeToken(final String token) {
        // The code reads the first eight and the last eight characters; for lengths under 16 these
        // two ranges overlap.
        if (token == null || token.length() < 10) {
            return null;
        }
        
        String id = null;
        try {
            // appId is the modulus of the final check; a value of 0 throws there, so the token
            // decodes to null.
            int appId = Integer.parseInt(token.substring(0, 2), 16);
            String sdkVerMd5 = token.substring(0, 8);
            int checksum2 = Integer.parseInt(token.substring(token.length() - 2), 16);
            int size = token.length();
            // The six hex digits before the last two are XORed with the checksum byte; for
            // example, 00012c with checksum 2a gives 000106. The %06x format keeps six digits, so
            // half is 3.
            String da = String.format("%06x", 
                    Integer.parseInt(token.substring(size - 8, size - 2), 16) ^ checksum2);
            String sdkVerMd51Hex = Md5Util.hexDigest(sdkVerMd5);
            int half = da.length() / 2;
            String input = da;
            int inputSize = input.length();
            long partialMd51BeforeFiller = Math.abs(
                    Long.parseLong(Md5Util.hexDigest(sdkVerMd5).substring(0, 8), 16));
            long partialMd51FilledKey = Math.abs(
                    Long.parseLong(Md5Util.hexDigest(sdkVerMd51Hex).substring(0, 8), 16));
            String kkFilled = String.format("%010d", partialMd51BeforeFiller);
            String kFilled = String.format("%010d", partialMd51FilledKey);
            String l = Md5Util.hexDigest(kkFilled + kFilled);
            long key = partialMd51BeforeFiller ^ partialMd51FilledKey;

            // Mixes the first 16 characters of l into key. Even steps XOR in the character code,
            // shift left by 2, XOR the second seed, and keep the absolute value modulo 10^9. Odd
            // steps only XOR in the character code, so the final key stays below 2^30.
            for (int i = 0; i < 16; i++) {
                if (i % 2 == 0) {
                    key = Math.abs(((key ^ l.charAt(i)) << 2 ^ partialMd51FilledKey) % 1000000000L);
                } else {
                    key ^= l.charAt(i);
                }
            }

            String keystream = Long.toBinaryString(key); // actually a bit stream
            if (keystream.length() > 56) {
                keystream.substring(0, 55);
            }
            
            int shiftCount = 1;
            
            // When the bit string is longer than 15 bits, this rotates it right by 15 positions,
            // moving its last 15 bits to the front.
            keystream = rotateString(keystream, shiftCount, 15);
            // i runs from 15 down to 0, so permuteChunk gets round numbers 16 down to 1 and uses
            // row (i + 1) % 8.
            for (int i = 15; i >= 0; i--) {
                int ia = (int) Long.parseLong(input.substring(0, half), 16);
                int ib = (int) Long.parseLong(input.substring(half, inputSize), 16);
                // ka and kb are the first and last three bits of the key string, from 0 to 7, so
                // each round changes only the low three bits of each 12-bit half.
                int ka = Integer.valueOf(keystream.substring(0, half), 2);
                int kb = Integer.valueOf(keystream.substring(keystream.length() - half, keystream.length()), 2);
                String fa = String.format("%03x", ia ^ ka);
                String fb = String.format("%03x", ib ^ kb);
                String recover = fa + fb;
                // Rotates the bit string left by one, so each round uses different key bits.
                keystream = rotateString(keystream, -1, 1);
                input = permuteChunk(recover, i + 1);
            }
            
            // Recover the original ID from hex string
            int value = Integer.parseInt(input, 16);
            
            // The product is computed in int arithmetic, so any wraparound is part of the
            // comparison.
            id = value * 997 % appId == checksum2 ? String.valueOf(value) : null;
        } catch (Exception e) {
            // Whenever any exception happens, we just treat the token as an invalid one.
        }
        return id;
    }
    
    /**
     * For each of the six characters, moves the character at index i to index
     * permutationTable[row][i], where row is roundIndex mod 8; chunk must have exactly six
     * characters.
     */
    private static String permuteChunk(String chunk, int roundIndex) {
        String buffer = new String();
        int which = roundIndex % 8;
        char[] chars = chunk.toCharArray();
        
        for (int i = 0; i < 6; i++) {
            chars[permutationTable[which][i]] = chunk.charAt(i);
        }
        
        for (int i = 0; i < 6; i++) {
            buffer += chars[i];
        }
        return buffer;
    }
    
    /**
     * Rotates s by step modulo its length. d = 1 moves the last step characters to the front, d =
     * -1 moves the first step characters to the end, and any other d or a zero step returns s
     * unchanged.
     */
    private static String rotateString(String s, int d, int step) {
        String result;
        int step2 = step % s.length();
        if (step2 > 0) {
            switch (d) {
            case -1:
                step2++;
                result = s.substring(step2 - 1, s.length()) + s.substring(0, step2 - 1);
                break;
            case 1:
                result = s.substring(s.length() - step2, s.length()) + s.substring(0, s.length() - step2);
                break;
            default:
                result = s;
                break;
            }
        } else {
            result = s;
        }
        return result;
    }
}
