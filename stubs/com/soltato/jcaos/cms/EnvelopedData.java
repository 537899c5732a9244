// Stand-in for the maker's JCAOS library (not served by any registry): a CMS EnvelopedData (RFC 5652)
// with key transport, opened by Bouncy Castle's CMS; it keeps the content-encryption key and IV.
package com.soltato.jcaos.cms;

import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.x509.X509Certificate;

import java.io.IOException;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientOperator;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;

/**
 * Opens a CMS EnvelopedData with Bouncy Castle. decrypt picks the key-transport recipient by the
 * certificate's issuer and serial number, and that recipient records the unwrapped content key and
 * IV, so getKey and getParameter return null until decrypt runs.
 */
public final class EnvelopedData {
    private final CMSEnvelopedData envelopedData;

    private SecretKey key;

    private IvParameterSpec parameter;

    private EnvelopedData(CMSEnvelopedData envelopedData) {
        this.envelopedData = envelopedData;
    }

    public static EnvelopedData getInstance(byte[] encoded) throws CMSException {
        return new EnvelopedData(new CMSEnvelopedData(encoded));
    }

    // the content, for the recipient that cert names
    public byte[] decrypt(X509Certificate cert, PKCS8PrivateKeyInfo privateKeyInfo) throws CMSException, IOException {
        X509CertificateHolder holder = new X509CertificateHolder(cert.getEncoded());
        RecipientInformation recipient = envelopedData.getRecipientInfos()
                .get(new KeyTransRecipientId(holder.getIssuer(), holder.getSerialNumber()));
        if (recipient == null) {
            throw new CMSException("the envelope has no recipient for the server certificate");
        }
        return recipient.getContent(new JceKeyTransEnvelopedRecipient(privateKeyInfo.getPrivateKey()) {
            @Override
            public RecipientOperator getRecipientOperator(AlgorithmIdentifier keyEncryptionAlgorithm,
                    AlgorithmIdentifier contentEncryptionAlgorithm, byte[] encryptedContentKey) throws CMSException {
                key = (SecretKey) extractSecretKey(keyEncryptionAlgorithm, contentEncryptionAlgorithm, encryptedContentKey);
                parameter = new IvParameterSpec(ASN1OctetString.getInstance(contentEncryptionAlgorithm.getParameters()).getOctets());
                return super.getRecipientOperator(keyEncryptionAlgorithm, contentEncryptionAlgorithm, encryptedContentKey);
            }
        }.setProvider("BC"));
    }

    public SecretKey getKey() {
        return key;
    }

    public IvParameterSpec getParameter() {
        return parameter;
    }
}
