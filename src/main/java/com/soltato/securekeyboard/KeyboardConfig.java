/*
 * Reads the keyboard's settings from a DefaultConfigSource held in a static field: the Base64
 * certificate, the encrypted PKCS#8 private key with its encoded password, the license string and
 * the image root. The constructor, usually reached through getInstance, fills that shared field,
 * so it must run before any static getter. Otherwise each getter fails on the null source and
 * throws KeyboardException. The decrypted private key is cached after the first successful read,
 * while the certificate is parsed again on every call.
 */
package com.soltato.securekeyboard;

import com.common.util.ConfigException;
import com.common.util.ConfigSource;
import com.common.util.DefaultConfigSource;
import com.common.util.log.ErrorLog;
import com.soltato.jcaos.pkcs.PKCS8;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.x509.X509Certificate;
import com.soltato.securekeyboard.util.ByteUtils;

public final class KeyboardConfig {
	private static KeyboardConfig instance = null;
	
	private static ConfigSource config = null;
	
	private static PKCS8PrivateKeyInfo privateKeyInfo = null;
	
	public static KeyboardConfig getInstance() throws KeyboardException {
		try {
			if(instance == null) {
				instance = new KeyboardConfig();
			}
		}
		catch(Exception e) {
			throw new KeyboardException(e);
		}
		
		return instance;
	}
	
	/**
	 * Each construction, direct or through getInstance, replaces the shared static source.
	 */
	public KeyboardConfig() throws KeyboardException {
		try {
			config = new DefaultConfigSource();
		}
		catch(ConfigException e) {
			ErrorLog.write(this, ByteUtils.stackTraceToString(e));
			throw new KeyboardException(e);
		}
	}
	
	public static X509Certificate getCertificate() throws KeyboardException {
		X509Certificate cert = null;
		byte[] decoded = null;
		
		try {
			decoded = KeyDeriver.fromBase64(config.getProperty("soltato.vkeyboard.public"));
			cert = X509Certificate.getInstance(decoded);
		}
		catch(Exception e) {
			throw new KeyboardException(e);
		}
		
		return cert;
	}
	
	public static PKCS8PrivateKeyInfo getPrivateKey() throws KeyboardException{
		try{
			// Decrypted only once; a failure leaves the cache null, so the next call tries again.
			if(privateKeyInfo == null){			
				new KeyNameSource();
				String key = config.getProperty("soltato.vkeyboard.private");
				String password = KeyNameSource.decode(config.getProperty("soltato.vkeyboard.privatepw"));
				
				byte[] decodeKey = KeyDeriver.fromBase64(key);
				
				PKCS8 privateKeys = new PKCS8(password.getBytes());
				
				privateKeyInfo = privateKeys.decrypt(decodeKey);
			}
		}
		catch(Exception e) {
			throw new KeyboardException(e);
		}
		
		return privateKeyInfo;
	}
	
	public static String getLicense() throws KeyboardException {
		try {
			return config.getProperty("soltato.jcaos.license");
		}
		catch(Exception e) {
			throw new KeyboardException(e);
		}
	}
	
	public static String getImageRoot() throws KeyboardException {
		try {
			return config.getProperty("soltato.vkeyboard.imageroot");
		}
		catch(Exception e) {
			throw new KeyboardException(e);
		}
	}
	
}
