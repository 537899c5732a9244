// Stand-in for the maker's JCAOS library (not served by any registry): a DER certificate, parsed by Bouncy Castle.
package com.soltato.jcaos.x509;

import java.io.IOException;

import org.bouncycastle.cert.X509CertificateHolder;

public final class X509Certificate {
    private final byte[] encoded;

    private X509Certificate(byte[] encoded) {
        this.encoded = encoded;
    }

    public static X509Certificate getInstance(byte[] encoded) throws IOException {
        return new X509Certificate(new X509CertificateHolder(encoded).getEncoded());
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }
}
