// Stand-in for the maker's JCAOS library (not served by any registry): a JCA provider named "JCAOS"
// whose SEED and ARIA ciphers are handed on to Bouncy Castle's. NEAT is in no served package and is left out.
package com.soltato;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class JCAOSProvider extends Provider {
    public JCAOSProvider() {
        super("JCAOS", "1.0", "JCAOS stand-in: SEED and ARIA of Bouncy Castle");
        put("Cipher.SEED", "org.bouncycastle.jcajce.provider.symmetric.SEED$ECB");
        put("Cipher.ARIA", "org.bouncycastle.jcajce.provider.symmetric.ARIA$ECB");
    }

    // installs JCAOS, and Bouncy Castle that the JCAOS classes use, once; first in the list when asked
    public static synchronized void installProvider(boolean first) {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        if (Security.getProvider("JCAOS") == null) {
            if (first) {
                Security.insertProviderAt(new JCAOSProvider(), 1);
            } else {
                Security.addProvider(new JCAOSProvider());
            }
        }
    }
}
