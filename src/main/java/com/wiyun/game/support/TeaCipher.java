/*
 * Encrypts and decrypts byte arrays with a 16-round block cipher on 8-byte blocks, using a 16-byte
 * key read as four big-endian 32-bit words. In its chaining mode, each block's input is XORed with
 * the previous ciphertext and each output with the previous block's input. encrypt frames the data
 * as a header byte holding the pad count, that many random bytes, two more random bytes, the data
 * and seven zero bytes; decrypt reverses this and rejects input whose last seven bytes are not
 * zero. All working state lives in instance fields that each call resets, so calls on one instance
 * must not overlap.
 */
package com.wiyun.game.support;

import java.io.ByteArrayOutputStream;
import java.util.Random;

public final class TeaCipher {
    /**
     * Shared by all instances to produce padding bytes, unless useFixedPadding was called.
     */
    private static Random random = new Random();
    
    private boolean firstBlock;
    private ByteArrayOutputStream output;
    /**
     * Index inside the current 8-byte block: the next byte to fill when encrypting, the next to
     * read when decrypting.
     */
    private int blockPos;
    /**
     * Offset of the previous ciphertext block used for chaining, in buffer when encrypting and in
     * the input when decrypting.
     */
    private int prevPos;
    /**
     * Offset of the next 8-byte block to write when encrypting, or to read from the input when
     * decrypting.
     */
    private int bufferPos;
    private int byteCount;
    private byte[] key;
    private byte[] outBlock;
    /**
     * When encrypting, the previous block's chained input; when decrypting, the current deciphered
     * block, still XORed with the previous ciphertext.
     */
    private byte[] prevBlock;
    /**
     * The output array: ciphertext when encrypting, plaintext when decrypting.
     */
    private byte[] buffer;
    private int streamPos; // input position while decrypting
    private boolean fixedPadding;
    
    public TeaCipher() {
        firstBlock = true;
        output = new ByteArrayOutputStream(8);
    }
    
    /**
     * Reads four bytes big-endian as an unsigned value from 0 to 2^32-1; for example, bytes 80 00
     * 00 01 give 2147483649. All cipher arithmetic uses long and masks back to 32 bits.
     */
    private static long readBigEndianLong(byte[] bytes, int offset) {
        long value = 0;
        for (int i = offset, stop = offset + 4; i < stop; i++) {
            value <<= 8;
            value |= (0xFFL & bytes[i]);
        }
        return (value >>> 32) | (0xFFFFFFFFL & value);
    }
    
    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits of each shifted value, so this emits
     * the four bytes high byte first.
     */
    private void writeBigEndianInt(int value) {
        output.write(value >>> 24);
        output.write(value >>> 16);
        output.write(value >>> 8);
        output.write(value);
    }
    
    /**
     * Undoes the encipherBlock rounds on the first 8 bytes of the array, undoing y before x in
     * each round. The starting sum is the per-round increment times 16, masked to 32 bits:
     * 0x9E3779B9 shifted left by 4 gives 0xE3779B90, the sum the encrypt loop ends with.
     */
    private byte[] decipherBlock(byte[] plain) {
        long x = readBigEndianLong(plain, 0);
        long y = readBigEndianLong(plain, 4);
        long a = readBigEndianLong(key, 0);
        long b = readBigEndianLong(key, 4);
        long c = readBigEndianLong(key, 8);
        long d = readBigEndianLong(key, 12);
        long sum = 0xE3779B90L;
        for (int n = 0x10; n > 0; n--) {
            y = (y - (((x << 4) + c) ^ (x + sum) ^ ((x >>> 5) + d))) & 0xFFFFFFFFL;
            x = (x - (((y << 4) + a) ^ (y + sum) ^ ((y >>> 5) + b))) & 0xFFFFFFFFL;
            sum = (sum - 0x9E3779B9L) & 0xFFFFFFFFL;
        }
        output.reset();
        writeBigEndianInt((int) x);
        writeBigEndianInt((int) y);
        return output.toByteArray();
    }

    /**
     * Chains, encrypts and stores one full outBlock. It XORs the block with the previous
     * ciphertext block, or with the zeroed prevBlock for the first block, runs the rounds, and
     * XORs the result with the previous block's chained input. It then writes 8 bytes at bufferPos
     * and advances. Callers call it exactly when blockPos reaches 8.
     */
    private void encipherBlock() {
        long x, y, a, b, c, d, sum;
        for (blockPos = 0; blockPos < 8; blockPos++) { // chain with the previous block
            if (firstBlock) {
                outBlock[blockPos] ^= prevBlock[blockPos];
            } else {
                outBlock[blockPos] ^= buffer[prevPos + blockPos];
            }
        }
        
        // encipher the block
        x = readBigEndianLong(outBlock, 0);
        y = readBigEndianLong(outBlock, 4);
        a = readBigEndianLong(key, 0);
        b = readBigEndianLong(key, 4);
        c = readBigEndianLong(key, 8);
        d = readBigEndianLong(key, 12);
        sum = 0;
        for (int i = 16; i > 0; i--) {
            sum = (sum + 0x9E3779B9L) & 0xFFFFFFFFL;
            x = (x + (((y << 4) + a) ^ (y + sum) ^ ((y >>> 5) + b))) & 0xFFFFFFFFL;
            y = (y + (((x << 4) + c) ^ (x + sum) ^ ((x >>> 5) + d))) & 0xFFFFFFFFL;
        }
        output.reset();
        writeBigEndianInt((int) x);
        writeBigEndianInt((int) y);
        System.arraycopy(output.toByteArray(), 0, buffer, bufferPos, 8);
        for (blockPos = 0; blockPos < 8; blockPos++) {
            buffer[bufferPos + blockPos] ^= prevBlock[blockPos];
        }
        // The next block's output is masked with this block's chained input, and decrypt relies on
        // that mask.
        System.arraycopy(outBlock, 0, prevBlock, 0, 8);
        
        prevPos = bufferPos;
        bufferPos += 8;
        blockPos = 0;
        firstBlock = false;
    }

    /**
     * Moves decryption to the next ciphertext block by XORing its bytes into prevBlock and
     * deciphering, which yields that block's plaintext XORed with the previous ciphertext. Once
     * the input is used up it returns true without deciphering, which lets the final zero check
     * finish on the last block.
     */
    private boolean advanceDecrypt(byte[] plain, int size) {
        boolean result = true;
        for (blockPos = 0; blockPos < 8; blockPos++) {
            if (streamPos + blockPos >= size) {
                return result;
            }
            prevBlock[blockPos] ^= plain[bufferPos + 0 + blockPos];
        }
        prevBlock = decipherBlock(prevBlock);
        if (prevBlock == null) {
            result = false;
        } else {
            streamPos += 8;
            bufferPos += 8;
            blockPos = 0;
        }
        return result;
    }
    
    private int nextPadValue() {
        // The fixed value makes the padding, and so the whole ciphertext, repeat for the same data
        // and key. Callers keep only its low byte, or bits 3 to 7 of it for the header.
        return fixedPadding ? 0x20100508 : random.nextInt();
    }
    
    public final void useFixedPadding() {
        fixedPadding = true;
    }
    
    /**
     * Returns the framed data, or null when the key is null, the length is not a multiple of 8 or
     * is below 16, the pad count leaves a negative length, or the trailing zero check fails. The
     * key needs at least 16 bytes.
     */
    public final byte[] decrypt(byte[] plain, byte[] key) {
        int size = plain.length;
        if (key == null) {
            return null;
        }

        prevPos = bufferPos = 0;
        this.key = key;

        // The low three bits of the first decrypted byte hold the count of
        // padding bytes, from 0 to 7.
        byte[] last = new byte[8];
        
        do {
            if (size % 8 != 0 || size < 16)
                break;
            
            prevBlock = decipherBlock(plain);
            
            // The low three bits of the first deciphered byte are the pad count.
            blockPos = prevBlock[0] & 7;
            // Example: 16 input bytes with pad count 1 give 16 - 1 - 10 = 5, the length encrypt
            // used for 5 bytes of data.
            int outSize = size - blockPos - 10;
            if (outSize < 0)
                break;
            
            // last starts as zeros, so bytes still in the first block are XORed with zero,
            // matching the zero chain input encrypt used for that block.
            for (int i = 0; i < last.length; i++)
                last[i] = 0;
            
            buffer = new byte[outSize];
            prevPos = 0;
            // The first block is already deciphered, so reading resumes at offset 8.
            bufferPos = 8;
            streamPos = 8;
            // Steps past the pad bytes onto the first of the two random bytes.
            blockPos++;
            
            // Skip the padding bytes
            boolean build_decrypt_failed = false;
            
            // Skips the two random bytes, deciphering the next block if they cross a block
            // boundary.
            for (byteCount = 1; byteCount <= 2; ) {
                if (blockPos < 8) {
                    blockPos++;
                    byteCount++;
                }

                if (blockPos == 8) {
                    if (!advanceDecrypt(plain, size)) {
                        build_decrypt_failed = true;
                        break;
                    }
                    // From here output bytes are XORed with real ciphertext; prevPos stays 0, the
                    // first block, which is the right chain input for the second block.
                    last = plain;
                }
            }
            
            if (build_decrypt_failed) {
                break;
            }
            
            initialized:
            if (true) {
                int nn = 0;
                int n = outSize;
                while (n != 0) {
                    if (blockPos < 8) {
                        // Each plaintext byte is the previous ciphertext byte XORed with the
                        // deciphered byte, which undoes the chaining in encipherBlock.
                        buffer[nn] = (byte) (last[prevPos + 0 + blockPos] ^ prevBlock[blockPos]);
                        nn++;
                        n--;
                        blockPos++;
                    }
                    
                    if (blockPos == 8) {
                        // prevPos must point at the block just consumed before advancing, because
                        // the next block's bytes chain with it.
                        prevPos = bufferPos - 8;
                        
                        if (!advanceDecrypt(plain, size)) {
                            build_decrypt_failed = true;
                            break initialized;
                        }
                        
                        last = plain;
                    }
                }
                
                // check padding end
                for (byteCount = 1; byteCount < 8; byteCount++) {
                    if (blockPos < 8) {
                        // Any nonzero byte among the seven trailing bytes means a wrong key or
                        // damaged input, and decrypt returns null.
                        if ((last[prevPos + 0 + blockPos] ^ prevBlock[blockPos]) != 0) {
                            build_decrypt_failed = true;
                            break initialized;
                        } else {
                            blockPos++;
                        }
                    }
                    if (blockPos == 8) {
                        prevPos = bufferPos;
                        
                        if (!advanceDecrypt(plain, size)) {
                            build_decrypt_failed = true;
                            break initialized;
                        }
                        
                        last = plain;
                    }
                }
            }
    
            if (build_decrypt_failed) {
                break;
            }
            
            return buffer;
        } while (false);
        
        // failed if this code is reachable
        return null;
    }
    
    /**
     * Returns size + pad + 10 bytes, with pad chosen so the total is a multiple of 8; a null key
     * returns the input unchanged. Example: 5 bytes give (5 + 10) % 8 = 7, so pad is 8 - 7 = 1 and
     * the output has 16 bytes.
     */
    public final byte[] encrypt(byte[] plain, byte[] key) {
        int size = plain.length;
        if (key == null) {
            return plain;
        }
        
        outBlock = new byte[8];
        prevBlock = new byte[8];
        
        blockPos = 1;
        byteCount = prevPos = bufferPos = 0;
        
        this.key = key;
        firstBlock = true;
        
        // padding, make (size + filled + 10) a multiple of 8
        blockPos = (size + 10) % 8;
        if (blockPos != 0) {
            blockPos = 8 - blockPos;
        }
        buffer = new byte[size + blockPos + 10];
        // The header byte carries the pad count in its low three bits, which decrypt reads back
        // with & 7.
        outBlock[0] = (byte) ((nextPadValue() & 0xF8) | blockPos);
        for (int i = 1; i <= blockPos; i++) {
            outBlock[i] = (byte) (nextPadValue() & 0xFF);
        }
        // blockPos now points past the header and the pad bytes.
        blockPos++;
        
        for (int i = 0; i < 8; i++) {
            // A zero prevBlock makes both the first block's chain input and its output mask have
            // no effect.
            prevBlock[i] = 0;
        }
        
        // With pad 7 the header already fills the first block, so it is enciphered before these
        // two random bytes are written.
        for (byteCount = 1; byteCount <= 2; ) {
            if (blockPos < 8) {
                outBlock[blockPos++] = (byte) (nextPadValue() & 0xFF);
                byteCount++;
            }
            
            if (blockPos == 8) {
                encipherBlock();
            }
        }
        
        for (int nn = 0, n = size; n > 0; ) {
            if (blockPos < 8) {
                outBlock[blockPos++] = plain[nn++];
                n--;
            }
            
            if (blockPos == 8) {
                encipherBlock();
            }
        }
        
        // Because of the pad rule, the last zero byte always completes a block, so no partial
        // block is left unenciphered.
        for (byteCount = 1; byteCount <= 7; ) {
            if (blockPos < 8) {
                outBlock[blockPos++] = 0;
                byteCount++;
            }
            if (blockPos == 8) {
                encipherBlock();
            }
        }

        return buffer;
    }
}
