/*
 * Decrypts or unpacks an encoded envelope according to its numeric type, using the configured
 * certificate and private key. It keeps the content-encryption key and IV that the decryption
 * used, so a caller can read them from the public fields afterwards. Type 21 yields an unwrapped
 * payload. Types 22, 23, 32 and 33 yield the signed data inside a SignedKeyData. Any other type,
 * including 31, yields null.
 */
package com.soltato.securekeyboard;

import com.common.util.Log;
import com.soltato.jcaos.cms.EnvelopedData;
import com.soltato.securekeyboard.util.ByteUtils;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class EnvelopeDecryptor extends EnvelopeBase {
    private SignedKeyData signedKeyData;
    /**
     * Set only for types 21, 22 and 23 after a successful decryption, and stays null otherwise
     * because nothing else assigns these fields.
     */
    public SecretKey sessionKey;
    public IvParameterSpec sessionIv;

    public EnvelopeDecryptor(String encodeEnvelopedData) throws KeyboardException {
        super(encodeEnvelopedData);
    }

    public final byte[] decryptEnvelope() throws KeyboardException {
        byte[] decryptData = null;
        try {
            if (envelopeType == 21) {
                EnvelopedData ed = EnvelopedData.getInstance(envelopeData);
                decryptData = unwrapPayload(ed.decrypt(KeyboardConfig.getCertificate(), KeyboardConfig.getPrivateKey()));
                sessionKey = (SecretKey) ed.getKey();
                sessionIv = (IvParameterSpec) ed.getParameter();
                Log.debug.log(this, new StringBuilder("[").append(Thread.currentThread().getName()).append("] EnvelopData secertkey의 알고리즘  : ").append(sessionKey.getAlgorithm()).toString());
            } else if (envelopeType != 31) {
                if (envelopeType == 23 || envelopeType == 22 || envelopeType == 32 || envelopeType == 33) {
                    // Types 32 and 33 carry no enveloped data to decrypt here
                    decryptData = envelopeData;
                    if (envelopeType != 33 && envelopeType != 32) {
                        EnvelopedData ed = EnvelopedData.getInstance(envelopeData);
                        decryptData = ed.decrypt(KeyboardConfig.getCertificate(), KeyboardConfig.getPrivateKey());
                        sessionKey = (SecretKey) ed.getKey();
                        sessionIv = (IvParameterSpec) ed.getParameter();
                    }
                    signedKeyData = new SignedKeyData(decryptData);
                    decryptData = signedKeyData.getSignData();
                }
            }
        } catch (Exception e) {
            Log.error.log(this, ByteUtils.stackTraceToString(e));
            // Any failure, including a failed cast of the key or parameter, is logged and rethrown
            // wrapped, so callers see only KeyboardException.
            throw new KeyboardException(e);
        }
        return decryptData;
    }
}
