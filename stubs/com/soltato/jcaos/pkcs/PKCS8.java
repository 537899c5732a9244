// Stand-in for the maker's JCAOS library (not served by any registry): a password-encrypted PKCS#8 key,
// decrypted by Bouncy Castle.
package com.soltato.jcaos.pkcs;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

public final class PKCS8 {
    private final char[] password;

    public PKCS8(byte[] password) {
        this.password = new String(password, StandardCharsets.UTF_8).toCharArray();
    }

    public PKCS8PrivateKeyInfo decrypt(byte[] encryptedKeyInfo) throws Exception {
        PKCS8EncryptedPrivateKeyInfo info = new PKCS8EncryptedPrivateKeyInfo(encryptedKeyInfo);
        return new PKCS8PrivateKeyInfo(new JcaPEMKeyConverter().getPrivateKey(
                info.decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().build(password))));
    }
}
