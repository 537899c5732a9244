package com.soltato.securekeyboard;

import com.common.util.ByteArrays;
import com.soltato.securekeyboard.util.ByteUtils;

// The text that encryptedData decodes to: hex digits, the first byte the content type
// (0x00 a message under the client write key, 0x15 or 0x1f an envelope), the rest its data.
public class EnvelopeBase {
    protected byte envelopeType;
    protected byte[] envelopeData;
    private byte[] clientRandom;

    public EnvelopeBase(String encodedData) throws KeyboardException {
        try {
            byte[] decoded = ByteUtils.hexStringToBytes(encodedData.trim());
            envelopeType = decoded[0];
            envelopeData = ByteArrays.subarray(decoded, 1, decoded.length - 1);
        } catch (Exception e) {
            throw new KeyboardException(e);
        }
    }

    public final byte getContentType() {
        return envelopeType;
    }

    // content of a type 0x15 envelope: 2-byte length of the client's random, the random, then the message
    protected final byte[] unwrapPayload(byte[] content) throws KeyboardException {
        try {
            int randomLength = ByteArrays.toInt(ByteArrays.subarray(content, 0, 2));
            clientRandom = ByteArrays.subarray(content, 2, randomLength);
            return ByteArrays.subarray(content, 2 + randomLength, content.length - 2 - randomLength);
        } catch (Exception e) {
            throw new KeyboardException(e);
        }
    }

    public final byte[] getClientRandom() {
        return clientRandom;
    }
}
