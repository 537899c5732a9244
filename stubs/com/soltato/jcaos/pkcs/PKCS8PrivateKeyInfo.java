// Stand-in for the maker's JCAOS library (not served by any registry): a decrypted private key.
package com.soltato.jcaos.pkcs;

import java.security.PrivateKey;

public final class PKCS8PrivateKeyInfo {
    private final PrivateKey privateKey;

    PKCS8PrivateKeyInfo(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
