package com.soltato.securekeyboard;

import com.common.util.ByteArrays;
import com.soltato.securekeyboard.util.ByteUtils;
import com.soltato.securekeyboard.util.HexDump;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// The session cipher: the token's algorithm ("SEED/CBC", "ARIA/CBC") with PKCS#5 padding on the JCAOS provider.
// A key name is the hex of [8-byte keypad timestamp][UTF-8 of what the key stands for] under the client write key;
// the data field of a message holds the pressed key names joined by ','.
public final class KeyNameSource {
    private byte[] message;
    private String algorithm;
    private byte[] key;
    private byte[] iv;

    public KeyNameSource() {
    }

    // a message of content type 0 (see EnvelopeBase)
    public KeyNameSource(String encodedMessage) throws KeyboardException {
        this.message = new EnvelopeBase(encodedMessage).envelopeData;
    }

    public final void setCipher(String algorithm, byte[] key, byte[] iv) {
        this.algorithm = algorithm;
        this.key = key;
        this.iv = iv;
    }

    private byte[] crypt(int mode, byte[] data) throws KeyboardException {
        try {
            Cipher cipher = Cipher.getInstance(algorithm + "/PKCS5Padding", "JCAOS");
            cipher.init(mode, new SecretKeySpec(key, algorithm.split("/")[0]), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new KeyboardException(e);
        }
    }

    public final byte[] decryptMessage() throws KeyboardException {
        return crypt(Cipher.DECRYPT_MODE, message);
    }

    public final String keyName(int key, long timestamp) throws KeyboardException {
        return keyName(Integer.toString(key), timestamp);
    }

    public final String keyName(char key, long timestamp) throws KeyboardException {
        return keyName(String.valueOf(key), timestamp);
    }

    private String keyName(String value, long timestamp) throws KeyboardException {
        byte[] plain = ByteArrays.concat(ByteUtils.longToBytes(timestamp), value.getBytes(StandardCharsets.UTF_8));
        return HexDump.bytesToHex(crypt(Cipher.ENCRYPT_MODE, plain));
    }

    // what the pressed key names stand for, one after the other
    public final String decryptData(String data) throws KeyboardException {
        StringBuilder text = new StringBuilder();
        try {
            for (String name : data.split(",")) {
                byte[] plain = crypt(Cipher.DECRYPT_MODE, ByteUtils.hexStringToBytes(name));
                text.append(new String(plain, 8, plain.length - 8, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new KeyboardException(e);
        }
        return text.toString();
    }

    // the hex of text under the key set last
    public final String encryptData(String text) throws KeyboardException {
        return HexDump.bytesToHex(crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
    }

    // the private key's password: soltato.vkeyboard.privatepw holds it in Base64
    public static String decode(String encoded) {
        return new String(KeyDeriver.fromBase64(encoded), StandardCharsets.UTF_8);
    }
}
