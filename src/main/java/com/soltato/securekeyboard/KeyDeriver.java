/*
 * Derives client and server write keys and IVs from a decrypted session key and IV plus a digest
 * of the client's request. It also holds static Base64, charset and time helpers that share no
 * state with the derivation. init must run first: it stores the key bytes joined with the IV as
 * the master secret, and stores the SHA-256 digest of the request. deriveKeyInfo then hashes these
 * into a key block, slices it into a MagicKeyInfo, keeps that result and returns it on later
 * calls.
 */
package com.soltato.securekeyboard;

import com.common.util.ArrayUtil;
import com.common.util.Log;
import com.soltato.securekeyboard.util.ByteUtils;
import com.soltato.securekeyboard.util.HexDump;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class KeyDeriver {
    private byte[] masterSecret;
    private byte[] clientDigest;
    private byte[] keyBlock;
    private MagicKeyInfo keyInfo;

    /**
     * Must be called before deriveKeyInfo. With a 16-byte key and a 16-byte IV, the master secret
     * is 32 bytes, with the key bytes first.
     */
    public final void init(SecretKey sessionKey, IvParameterSpec sessionIv, byte[] processRequest) throws KeyboardException {
        try {
            byte[] secretKey = sessionKey.getEncoded();
            byte[] iv = sessionIv.getIV();
            masterSecret = new byte[secretKey.length + iv.length];
            System.arraycopy(secretKey, 0, masterSecret, 0, secretKey.length);
            System.arraycopy(iv, 0, masterSecret, secretKey.length, iv.length);
            Log.debug.log(this, String.format("[%s] KDF client_message_before\n%s", Thread.currentThread().getName(), HexDump.hexDump(processRequest, 0L, processRequest.length)));
            MessageDigest dssSHAFor256 = MessageDigest.getInstance("SHA256");
            clientDigest = dssSHAFor256.digest(processRequest);
            Log.debug.log(this, String.format("[%s] client_message\n%s", Thread.currentThread().getName(), HexDump.hexDump(clientDigest, 0L, clientDigest.length)));
        } catch (Exception e) {
            Log.error.log(this, ByteUtils.stackTraceToString(e));
            throw new KeyboardException(e);
        }
    }

    /**
     * Reads masterSecret and clientDigest, so init is needed beforehand. Each of the four rounds
     * appends 32 bytes, giving a 128-byte block of which only the first 64 are sliced: bytes 0-15
     * are the client key, 16-31 the client IV, 32-47 the server key and 48-63 the server IV.
     */
    public final MagicKeyInfo deriveKeyInfo() throws KeyboardException {
        try {
            // The first derived result is reused as is, so a later init call does not change what
            // is returned.
            if (keyInfo != null) {
                return keyInfo;
            }
            int keyBlockSize = 128;
            try {
                MessageDigest dssSHAFor1 = MessageDigest.getInstance("SHA1");
                MessageDigest dssSHAFor256 = MessageDigest.getInstance("SHA256");
                String[] labels = new String[]{"A", "BB", "CCC", "DDDD"};

                // Each round: SHA256(SHA256(master || SHA1(label || master || client))), appended to the key block
                for (int round = 0; round < 4; ++round) {
                    String label = labels[round];
                    // The seed is the label bytes, then the master secret, then the client digest;
                    // the label differs per round, so each round yields a different block.
                    byte[] seed = ArrayUtil.concat(label.getBytes(), ArrayUtil.concat(masterSecret, clientDigest));
                    byte[] innerDigest = dssSHAFor1.digest(seed);
                    byte[] salted = ArrayUtil.concat(masterSecret, innerDigest);
                    byte[] firstDigest = dssSHAFor256.digest(salted);
                    byte[] block = dssSHAFor256.digest(firstDigest);
                    if (round == 0) {
                        keyBlock = block;
                    } else {
                        keyBlock = ArrayUtil.concat(keyBlock, block);
                    }
                }
            } catch (Exception e) {
                throw new KeyboardException(e);
            }

            keyInfo = new MagicKeyInfo();

            try {
                byte[] clientKey = new byte[16];
                byte[] clientIv = new byte[16];
                byte[] serverKey = new byte[16];
                byte[] serverIv = new byte[16];
                System.arraycopy(keyBlock, 0, clientKey, 0, 16);
                System.arraycopy(keyBlock, 16, clientIv, 0, 16);
                keyInfo.setClientWriteKey(clientKey);
                keyInfo.setClientWriteIv(clientIv);
                System.arraycopy(keyBlock, 32, serverKey, 0, 16);
                System.arraycopy(keyBlock, 48, serverIv, 0, 16);
                keyInfo.setServerWriteKey(serverKey);
                keyInfo.setServerWriteIv(serverIv);
            } catch (Exception e) {
                throw new KeyboardException(e);
            }
        } catch (Exception e) {
            throw new KeyboardException(e);
        }

        return keyInfo;
    }

    /**
     * Encodes three input bytes at a time into four characters with '=' padding; for example, the
     * two bytes 0x4D 0x61 encode as TWE=.
     */
    public static String toBase64(byte[] data) {
        StringBuffer buffer = new StringBuffer();

        for (int offset = 0; offset < data.length; offset += 3) {
            buffer.append(encodeBase64Block(data, offset));
        }

        return buffer.toString();
    }

    // Encodes up to three bytes starting at offset into four Base64 characters
    private static char[] encodeBase64Block(byte[] buf, int offset) {
        int block = 0;
        // This is the index of the last byte of the group relative to offset, capped at 2, so 0, 1
        // or 2 means one, two or three bytes are present.
        int remaining = buf.length - offset - 1;
        if (remaining >= 2) {
            remaining = 2;
        }

        for (int index = 0; index <= remaining; ++index) {
            int value = buf[offset + index];
            if (value < 0) {
                value += 256;
            }

            // Packs the bytes big-endian into a 24-bit value; for 0x4D 0x61 the block is 0x4D6100.
            block = block + (value << 8 * (2 - index));
        }

        char[] chars = new char[4];

        byte b = 0;
        int v = 0;
        for (int index = 0; index < 4; ++index) {
            // Takes the 6-bit groups from the top down; 0x4D6100 yields 19, 22, 4 and 0, which map
            // to T, W, E and A before padding.
            v = block >>> 6 * (3 - index) & 63;
            if (v >= 0 && v <= 25) {
                b = (byte) (65 + v);
            } else if (v >= 26 && v <= 51) {
                b = (byte) (97 + (v - 26));
            } else if (v >= 52 && v <= 61) {
                b = (byte) (48 + (v - 52));
            } else if (v == 62) {
                b = 43;
            } else if (v == 63) {
                b = 47;
            } else {
                b = 63;
            }

            chars[index] = (char) b;
        }

        // One input byte turns the last two characters into '=', and two input bytes turn only the
        // last one; with remaining 1, the A becomes '=', giving TWE=.
        if (remaining <= 0) {
            chars[2] = 61;
        }

        if (remaining < 2) {
            chars[3] = 61;
        }

        return chars;
    }

    /**
     * Expects a non-empty string whose length is a multiple of four. The count of trailing '=' is
     * subtracted from the output size, so TWE= gives 4*6/8 - 1 = 2 bytes.
     */
    public static byte[] fromBase64(String encoded) {
        int padding = 0;

        for (int index = encoded.length() - 1; encoded.charAt(index) == 61; --index) {
            ++padding;
        }

        byte[] result = new byte[encoded.length() * 6 / 8 - padding];
        int outPos = 0;

        for (int inPos = 0; inPos < encoded.length(); inPos += 4) {
            int quad = (base64Value(encoded.charAt(inPos)) << 18) + (base64Value(encoded.charAt(inPos + 1)) << 12) + (base64Value(encoded.charAt(inPos + 2)) << 6) + base64Value(encoded.charAt(inPos + 3));

            // The bound on result.length keeps the last group from writing bytes that came from
            // padding.
            for (int index = 0; index < 3 && outPos + index < result.length; ++index) {
                result[outPos + index] = (byte) (quad >> 8 * (2 - index) & 255);
            }

            outPos += 3;
        }

        return result;
    }

    private static int base64Value(char c) {
        if (c >= 65 && c <= 90) {
            return c - 65;
        }
        if (c >= 97 && c <= 122) {
            return c - 97 + 26;
        }
        if (c >= 48 && c <= 57) {
            return c - 48 + 52;
        }
        if (c == 43) {
            return 62;
        }
        if (c == 47) {
            return 63;
        }
        // Padding decodes as zero, so it adds nothing to the packed value.
        if (c == 61) {
            return 0;
        }
        return -1;
    }

    /**
     * Turns each char back into one ISO-8859-1 byte and decodes those bytes as KSC5601 Korean
     * text. If either charset is unsupported, a copy of the input is returned unchanged; null
     * input gives null.
     */
    public static synchronized String convertCharset(String target) {
        if (target == null) {
            return null;
        } else {
            String converted;
            try {
                String decoded = new String(target.getBytes("8859_1"), "KSC5601");
                converted = new String(decoded);
            } catch (UnsupportedEncodingException e) {
                converted = new String(target);
            }

            return converted;
        }
    }

    /**
     * Gives only the local time of day as six digits, with the hour from 00 to 23, then minutes,
     * then seconds; for example, 14:05:09 gives 140509.
     */
    public static String currentTimestamp() {
        SimpleDateFormat formatter = new SimpleDateFormat("HHmmss", Locale.KOREA);
        Date currentTime = new Date();
        String currentTimestamp = formatter.format(currentTime);
        return currentTimestamp;
    }
}
