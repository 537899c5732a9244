/*
 * Splits a received byte array laid out as a 2-byte length, that many privateKeyRandom bytes, a
 * 4-byte length and that many signature bytes. The constructor does all the parsing and keeps both
 * parts, but only the signature is exposed, through getSignData. Any parsing failure is logged
 * with its stack trace and rethrown as KeyboardException.
 */
package com.soltato.securekeyboard;

import com.common.util.ByteArrays;
import com.common.util.log.DebugLog;
import com.common.util.log.ErrorLog;
import com.soltato.securekeyboard.util.ByteUtils;
import com.soltato.securekeyboard.util.HexDump;

public final class SignedKeyData {
    private int privateKeyLength; // 2바이트
    private byte[] privateKeyRandom;
    private int signDataLength; //4바이트
    private byte[] signData;
    
    public SignedKeyData() {
    
    
    }
    
    /**
     * Example: a 2-byte length of 16 puts privateKeyRandom at offsets 2 to 17, the signature
     * length at 18 to 21 and the signature from offset 22. A null array, an array too short for a
     * stated length, or a negative signature length raises an exception that ends up as
     * KeyboardException.
     */
    public SignedKeyData(byte[] obj) throws KeyboardException {
        
        try 
        {
        	DebugLog.write(this, "[" + Thread.currentThread().getName() + "] 파라메타로 받은 데이터의 길이 = " + obj.length);
        	
            byte[] cutKeyLength = new byte[2];
            System.arraycopy(obj, 0, cutKeyLength, 0, 2);
            this.privateKeyLength = ByteArrays.toInt(cutKeyLength);

            DebugLog.write(this, "[" + Thread.currentThread().getName() + "] privatekey_random의 길이 = " + this.privateKeyLength);
            
            if(this.privateKeyLength > 0) {
            	byte[] cutPrivateKeyRandom = new byte[this.privateKeyLength];
            	System.arraycopy(obj, 2, cutPrivateKeyRandom, 0, this.privateKeyLength);
            	this.privateKeyRandom = cutPrivateKeyRandom;
            	
            	DebugLog.write(this, "[" + Thread.currentThread().getName() + "] privatekey_random의 값은 남기지 않음 (" + this.privateKeyRandom.length + " bytes)");
            }
            else {
            	// A zero length gives an empty array rather than null.
            	this.privateKeyRandom = "".getBytes();
            }
            
            byte[] cutSignDataLength = new byte[4];
            System.arraycopy(obj, (2 + this.privateKeyLength), cutSignDataLength, 0, 4);
            this.signDataLength = ByteArrays.toInt(cutSignDataLength);
            
            DebugLog.write(this, "[" + Thread.currentThread().getName() + "] signData의 길이 = " + this.signDataLength);
            
            byte[] cutSignData = new byte[this.signDataLength];
            System.arraycopy(obj, (2 + 4 + this.privateKeyLength), cutSignData, 0, this.signDataLength);
            this.signData = cutSignData;
            
            DebugLog.write(this, "[" + Thread.currentThread().getName() + "] signData의 값 = " + HexDump.hexDump(this.signData, 0, this.signData.length));
        }
        catch ( Exception e ) {
        	ErrorLog.write(this, ByteUtils.stackTraceToString(e));
        	throw new KeyboardException(e);
        }
    }

    public final byte[] getSignData(){
    	return this.signData;
    }
}
