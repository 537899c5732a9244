/*
 * Holds the randomized layout of a session's on-screen keyboard, its challenge and validity
 * window, and optional session keys, and turns them into an opaque token and back. A server fills
 * the layout with initKeyPositions, shuffleDigits and shuffleSymbols and sets the other fields.
 * encrypt then serializes every field into a length-prefixed buffer and encrypts it under a key
 * derived from the configured private key, and decrypt restores the fields from such a token. Both
 * directions need KeyboardConfig initialized first, since the key comes from its private key.
 */
package com.soltato.securekeyboard;

import com.common.util.ByteArrays;
import com.common.util.log.DebugLog;
import com.soltato.securekeyboard.util.ByteUtils;
import com.soltato.securekeyboard.util.HexDump;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class MagicKeyInfo {
    public String algorithm = "";
    public String challenge = "";
    /**
     * Creation time in milliseconds, as isExpired compares it with System.currentTimeMillis.
     */
    public long timestamp = 0;
    /**
     * Lifetime counted from timestamp, in seconds.
     */
    public long timeoutSeconds = 0;
    /**
     * Five rows of chosen positions, filled by initKeyPositions with 2, 4, 4, 2 and 2 values;
     * packPositions expects no more than five rows.
     */
    public int[][] keyPositions = new int[5][];
    /**
     * A permutation of 0 to 9 after shuffleDigits; each entry travels as one byte.
     */
    public int[] digitOrder = new int[10];
    /**
     * A permutation of 0 to 11 after shuffleSymbols.
     */
    public int[] symbolOrder = new int[12];
    /**
     * The four session fields stay null until set; encrypt writes them only when all four are
     * non-null.
     */
    public byte[] clientWriteKey = null;
    public byte[] clientWriteIv = null;
    public byte[] serverWriteKey = null;
    public byte[] serverWriteIv = null;
    
    public MagicKeyInfo() {
    

    }

    
    // converts an int array to a byte array
    private static byte[] intsToBytes (int[] ary)
    {
        byte[] result = new byte[ary.length];
        for ( int i = 0; i < ary.length; i++ )
        {
            // Narrowed to the low byte; bytesToInts restores values from -128 to 127 unchanged,
            // which covers every order and position value produced here.
            result[i] = (byte)ary[i];
        }
        return result;
    }
    
    // converts a byte array to an int array
    private static int[] bytesToInts (byte[] ary)
    {
        int[] result = new int[ary.length];
        for ( int i = 0; i < ary.length; i++ )
        {
            result[i] = ary[i];
        }
        return result;
    }
    
    /**
     * Lays out five length bytes, one per row with 0 for a null row, followed by every row's
     * values in row order. Example: rows of 2, 4, 4, 2 and 2 entries give the header 2,4,4,2,2 and
     * 14 value bytes, 19 bytes in all. An exception while concatenating is swallowed and the bytes
     * built so far are returned.
     */
    private static byte[] packPositions (int[][] ary)
    {
        byte[] sizes = new byte[5];
        byte[][] values = new byte[5][];
        
        // first, create a byte array of lengths, and an array of byte arrays for the numbers
        for ( int i = 0; i < ary.length; i++ )
            if ( ary[i] == null )
                // if there are no entries for this position, put 0 instead
                sizes[i] = (byte)0;
            else
                sizes[i] = (byte)ary[i].length;
        
        for ( int i = 0; i < ary.length; i++ )
        {
            values[i] = new byte[sizes[i]];
            if ( ary[i] == null )
                values[i] = null;
            else
                for ( int j = 0; j < values[i].length; j++ )
                    values[i][j] = (byte)ary[i][j];
        }
        
        byte[] result = sizes;
        
        try	{ for ( int i = 0; i < ary.length; i++ ) result = ByteArrays.concat(result, values[i]); } catch ( Exception e ) {}
        
        return result;
    }
    
    /**
     * Reverses packPositions: the first five bytes give the row lengths, and the rows are read one
     * after another from offset 5, with a zero length turned back into a null row. Any exception
     * is swallowed and the rows built until then are returned, or null if it happens before the
     * result array exists.
     */
    private static int[][] unpackPositions (byte[] ary)
    {
        int[][] result = null;
        int cnt = 0;
        
        try 
        {
            byte[] lengths = ByteArrays.subarray(ary, 0, 5);
            result = new int[lengths.length][];
            byte[] values;
            cnt += 5;
            
            for ( int i = 0; i < lengths.length; i++ )
                if ( lengths[i] == 0 )
                    result[i] = null;
                else
                {
                    values = ByteArrays.subarray(ary, cnt, lengths[i]);
                    cnt += lengths[i];
                    result[i] = new int[values.length];
                    
                    for ( int j = 0; j < values.length; j++ )
                        result[i][j] = values[j];
                }
        }
        catch ( Exception e ) {}
        
        return result;
    }

    // the key of the token: the first 16 bytes of SHA-256 over the server's private key,
    // so that only the servers holding that key make and read tokens
    private static byte[] tokenKey () throws Exception
    {
        // getPrivateKey caches the decrypted key, so once it is cached every call hashes the same
        // encoded bytes and yields the same token key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(KeyboardConfig.getPrivateKey().getPrivateKey().getEncoded());
        return ByteArrays.subarray(digest, 0, 16);
    }

    // serializes all fields and encrypts them with SEED
    public final String encrypt ()
    {
        String result = "";
        
        byte[] cipherData = null;
        byte[] b_algo = this.algorithm.getBytes();
        // The challenge is written without a length prefix; decrypt reads exactly 20 bytes back,
        // so it must be 40 hex digits.
        byte[] b_challenge = ByteUtils.hexStringToBytes(this.challenge);
        byte[] b_timestamp = ByteUtils.longToBytes(this.timestamp);
        byte[] b_timeoutSecond = ByteUtils.longToBytes(this.timeoutSeconds);
        byte[] b_positions = MagicKeyInfo.packPositions(this.keyPositions);
        byte[] b_intDigit = MagicKeyInfo.intsToBytes(this.digitOrder);
        byte[] b_intSymbol = MagicKeyInfo.intsToBytes(this.symbolOrder);
        byte[] b_ClientWriteKey = this.clientWriteKey;
        byte[] b_ClientWriteIv = this.clientWriteIv;
        byte[] b_ServerWriteKey = this.serverWriteKey;
        byte[] b_ServerWriteIv = this.serverWriteIv;
        
        byte[] buffer = null;
        
        try
        {
            // size, value -> size, value ....
            // build up the byte[]
            buffer = ByteUtils.intToBytes(b_algo.length);
            // A zero length is written alone, and decrypt then skips the text and keeps its
            // current algorithm.
            if ( b_algo.length > 0 )
                buffer =  ByteArrays.concat(buffer, b_algo);
            buffer = ByteArrays.concat(buffer, b_challenge); 
            buffer = ByteArrays.concat(buffer, b_timestamp); 
            buffer = ByteArrays.concat(buffer, b_timeoutSecond); 
            buffer = ByteArrays.concat(buffer, ByteUtils.intToBytes(b_positions.length)); 
            buffer = ByteArrays.concat(buffer, b_positions); 
            buffer = ByteArrays.concat(buffer, ByteUtils.intToBytes(b_intDigit.length)); 
            buffer = ByteArrays.concat(buffer, b_intDigit); 
            buffer = ByteArrays.concat(buffer, ByteUtils.intToBytes(b_intSymbol.length)); 
            buffer = ByteArrays.concat(buffer, b_intSymbol);
            // All four session fields go in together or not at all, because decrypt reads them as
            // one block whenever anything follows the symbol order.
            if ( b_ClientWriteKey != null && b_ClientWriteIv != null && b_ServerWriteKey != null  && b_ServerWriteIv != null )
            {
                buffer = ByteArrays.concat(buffer, ByteUtils.intToBytes(b_ClientWriteKey.length)); 
                buffer = ByteArrays.concat(buffer, b_ClientWriteKey);

                buffer = ByteArrays.concat(buffer, ByteUtils.intToBytes(b_ClientWriteIv.length));
                buffer = ByteArrays.concat(buffer, b_ClientWriteIv);

                buffer = ByteArrays.concat(buffer, ByteUtils.intToBytes(b_ServerWriteKey.length)); 
                buffer = ByteArrays.concat(buffer, b_ServerWriteKey);

                buffer = ByteArrays.concat(buffer, ByteUtils.intToBytes(b_ServerWriteIv.length)); 
                buffer = ByteArrays.concat(buffer, b_ServerWriteIv);
            }
        }
        catch ( Exception e )
        {
        }
        
        // SEED key of the server (see tokenKey) and a random IV, which goes before the encrypted data
        byte[] iv = new byte[16];

        try 
        {
            // A fresh IV for every token, so encrypting the same fields twice gives different
            // output.
            new SecureRandom().nextBytes(iv);
            SecretKeySpec secretkey = new SecretKeySpec(MagicKeyInfo.tokenKey(), "SEED");
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            
            Cipher c = Cipher.getInstance("SEED/CBC/PKCS5Padding", "JCAOS");
            c.init(Cipher.ENCRYPT_MODE, secretkey, ivspec);

            cipherData = ByteArrays.concat(iv, c.doFinal(buffer));
            
            result = KeyDeriver.toBase64(cipherData);
        }
    	catch (Exception e ) 
        {
    		result = "";
        }
    		
        return result;
    }
    
    
    // decrypts and parses the output of encrypt()
    public final void decrypt (String s)
    {
    	byte[] plainData = null;
        byte[] decodedPayload = KeyDeriver.fromBase64(s);        

        // SEED key of the server (see tokenKey); the IV is the first 16 bytes
    	int cnt = 0;
    	int size = 0;

    	try 
    	{
        	
    		SecretKeySpec secretkey = new SecretKeySpec(MagicKeyInfo.tokenKey(), "SEED");
    		IvParameterSpec ivspec = new IvParameterSpec(decodedPayload, 0, 16);
    		Cipher c = Cipher.getInstance("SEED/CBC/PKCS5Padding", "JCAOS");
    		c.init(Cipher.DECRYPT_MODE, secretkey, ivspec);
    		plainData = c.doFinal(decodedPayload, 16, decodedPayload.length - 16);
    		
    	}
    	catch (Exception e ) 
        {
    		// a token that this server did not make is read as empty
    		plainData = new byte[0];
    	}
        decodedPayload = plainData;

        try 
        {
            // size, value -> size, value ....
            // decode them separately 
            if ( decodedPayload.length > 0 )
            {
                // Four-byte length of the algorithm text, which begins at offset 4.
                size = ByteUtils.bytesToInt(ByteArrays.subarray(decodedPayload, 0, 4));
                cnt += 4;
                if ( size > 0 )
                {
                    this.algorithm = new String(ByteArrays.subarray(decodedPayload, 4, size));
                    cnt += size;
                }
            }
            // From here on each field is read only while bytes remain past cnt, and each length
            // read is kept in size for the field after it.
            if ( decodedPayload.length > cnt )
            {
                this.challenge = HexDump.bytesToHex(ByteArrays.subarray(decodedPayload, cnt, 20));
                cnt += 20;
            }
            if ( decodedPayload.length > cnt )
            {
                this.timestamp = ByteUtils.bytesToLong(ByteArrays.subarray(decodedPayload, cnt, 8));
                cnt += 8;
            }
            if ( decodedPayload.length > cnt )
            {
                this.timeoutSeconds = ByteUtils.bytesToLong(ByteArrays.subarray(decodedPayload, cnt, 8));
                cnt += 8;
            }
            if ( decodedPayload.length > cnt )
            {
                size = ByteUtils.bytesToInt(ByteArrays.subarray(decodedPayload, cnt, 4));
                cnt += 4;
            }
            if ( decodedPayload.length > cnt )
            {
                // size still holds the length just read, the size of the block made by
                // packPositions.
                this.keyPositions = MagicKeyInfo.unpackPositions(ByteArrays.subarray(decodedPayload, cnt, size));
                cnt += size;
            }
            if ( decodedPayload.length > cnt )
            {
                size = ByteUtils.bytesToInt(ByteArrays.subarray(decodedPayload, cnt, 4));
                cnt += 4;
            }
            if ( decodedPayload.length > cnt )
            {
                this.digitOrder = MagicKeyInfo.bytesToInts(ByteArrays.subarray(decodedPayload, cnt, size));
                cnt += size;
            }
            if ( decodedPayload.length > cnt )
            {
                size = ByteUtils.bytesToInt(ByteArrays.subarray(decodedPayload, cnt, 4));
                cnt += 4;
            }
            if ( decodedPayload.length > cnt )
            {
                this.symbolOrder = MagicKeyInfo.bytesToInts(ByteArrays.subarray(decodedPayload, cnt, size));
                cnt += size;
            }
            // Anything left after the symbol order is the session block, read as client key,
            // client IV, server key and server IV, each behind its own 4-byte length; an exception
            // partway leaves the later ones unchanged.
            if ( decodedPayload.length > cnt )
            {
                size = ByteUtils.bytesToInt(ByteArrays.subarray(decodedPayload, cnt, 4));
                cnt += 4;
                this.clientWriteKey = ByteArrays.subarray(decodedPayload, cnt, size);
                cnt += size;
                
                size = ByteUtils.bytesToInt(ByteArrays.subarray(decodedPayload, cnt, 4));
                cnt += 4;
                this.clientWriteIv = ByteArrays.subarray(decodedPayload, cnt, size);
                cnt += size;
                
                size = ByteUtils.bytesToInt(ByteArrays.subarray(decodedPayload, cnt, 4));
                cnt += 4;
                this.serverWriteKey = ByteArrays.subarray(decodedPayload, cnt, size);
                cnt += size;
                
                size = ByteUtils.bytesToInt(ByteArrays.subarray(decodedPayload, cnt, 4));
                cnt += 4;
                this.serverWriteIv = ByteArrays.subarray(decodedPayload, cnt, size);
            }
        }
        catch ( Exception e ) 
        {
        }
    }

    /**
     * Picks two values from 0 to 10 that are not in notAllowed by redrawing until a draw matches
     * no excluded value, and returns them in ascending order. For the second value, a repeat of
     * the first is also rejected. That check runs inside the loop over notAllowed, so it applies
     * only when notAllowed is non-empty. If SHA1PRNG is unavailable the result stays {0, 0}.
     */
    @SafeVarargs
	public static int[] pickTwoBelowEleven (Integer ... notAllowed)
    {
        int[] result = {0, 0};
        boolean notAvailable = false;
        try
        {
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            do
            {
                result[0] = sr.nextInt(11);
                // notAvailable is reset to false on each non-matching entry and the loop breaks on
                // a match, so afterwards it is true exactly when the draw was rejected.
                for ( int i : notAllowed )
                {
                    if ( i == result[0] )
                    {
                        notAvailable = true;
                        break;
                    }
                    notAvailable = false;
                }
            } while ( notAvailable != false );
            
            do
            {
                result[1] = sr.nextInt(11);
                for ( int i : notAllowed )
                {
                	if ( result[1] == result[0] )
                    {
                        notAvailable = true;
                        break;
                    }

                    if ( i == result[1] )
                    {
                        notAvailable = true;
                        break;
                    }
                    notAvailable = false;
                }
            } while ( notAvailable != false );    
        }
        catch ( NoSuchAlgorithmException e )
        {
        }
        
        Arrays.sort(result);
        
        return result;
	}

    /**
     * Example: timestamp 1,000,000 and timeoutSeconds 60 expire once the clock passes 1,060,000
     * ms; exactly 1,060,000 still counts as valid because the test is strictly greater.
     */
    public final boolean isExpired()
    {
        boolean result = false;
        long currentTime = System.currentTimeMillis();
        // expired once timeoutSeconds have passed since timestamp
        if ( currentTime - this.timestamp > this.timeoutSeconds * 1000 )
            // expired
            result = true;
        else
            result = false;
        
        return result;
    }
    
    
    //입력체크
    public final void setClientWriteKey ( byte[] key ) throws KeyboardException {
    	// Null is refused with KeyboardException; the array reference is stored as given, so later
    	// changes by the caller show up here.
    	if ( key == null )
            throw new KeyboardException("Key value is not null!");
        this.clientWriteKey = key;
        // Only the key length is logged, while the IV setters log the full IV in hex.
        DebugLog.write(this, "[" + Thread.currentThread().getName() + "] MagicKeyInfo에 세팅되는 client_write_key 길이 : " + key.length);
    }

    //입력체크
    public final void setClientWriteIv ( byte[] iv ) throws KeyboardException {
    	if ( iv == null )
            throw new KeyboardException("IV value is not null!");
        this.clientWriteIv = iv;
        DebugLog.write(this, "[" + Thread.currentThread().getName() + "] MagicKeyInfo에 세팅되는 client_write_iv : " + ByteUtils.hexDump(iv, 0, iv.length));
    }

    //입력체크
    public final void setServerWriteKey ( byte[] key ) throws KeyboardException {
    	if ( key == null )
            throw new KeyboardException("Key value is not null!");
        this.serverWriteKey = key;
        DebugLog.write(this, "[" + Thread.currentThread().getName() + "] MagicKeyInfo에 세팅되는 server_write_key 길이 : " + key.length);
    }

    //입력체크
    public final void setServerWriteIv ( byte[] iv ) throws KeyboardException {
    	if ( iv == null )
            throw new KeyboardException("IV value is not null!");
        this.serverWriteIv = iv;
        DebugLog.write(this, "[" + Thread.currentThread().getName() + "] MagicKeyInfo에 세팅되는 server_write_iv : " + ByteUtils.hexDump(iv, 0, iv.length));
    }
    
    //입력체크
    public final void setAlgorithm ( String algo ) throws KeyboardException{
    	if ( algo == null )
    		throw new KeyboardException("algo value is not null!");
        this.algorithm = algo;
        DebugLog.write(this, "[" + Thread.currentThread().getName() + "] MagicKeyInfo에 세팅되는 알고리즘 : " + algo);
    }
    
    //입력체크
    public final void setChallenge ( String c ) throws KeyboardException
    {
    	if ( c == null )
    		throw new KeyboardException("challenge value is not null!");
        this.challenge = c;
        // The challenge is logged as given; encrypt later parses it as 40 hex digits.
        DebugLog.write(this, "[" + Thread.currentThread().getName() + "] MagicKeyInfo에 세팅되는 challenge : " + c);
    }
    

    /**
     * Same drawing as pickTwoBelowEleven over 0 to 13, here testing exclusion before the repeat of
     * the first value, with both tests again inside the loop over notAllowed. Example: excluding
     * 0, 1, 2, 12 and 13 leaves 3 to 11, so the pair comes from those nine values.
     */
    @SafeVarargs
    private static int[] pickTwoBelowFourteen (Integer ... notAllowed)
    {
        int[] result = {0, 0};
        boolean notAvailable = false;
        try
        {
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            do
            {
                result[0] = sr.nextInt(14);
                for ( int i : notAllowed )
                {
                    if ( i == result[0] )
                    {
                        notAvailable = true;
                        break;
                    }
                    notAvailable = false;
                }
            } while ( notAvailable != false );
            
            do
            {
                result[1] = sr.nextInt(14);
                for ( int i : notAllowed )
                {
                    if ( i == result[1] )
                    {
                        notAvailable = true;
                        break;
                    }
                    
                    if ( result[1] == result[0] )
                    {
                        notAvailable = true;
                        break;
                    }
                    
                    notAvailable = false;
                }
            } while ( notAvailable != false );    
        }
        catch ( NoSuchAlgorithmException e )
        {   
        }
        
        Arrays.sort(result);
        
        return result;
    }

    /**
     * Draws distinct values from 0 to range-1 by rejection, comparing each draw with the cnt
     * values already kept, until n are kept. The result always has four slots. An n above 4 ends
     * in a swallowed index exception, and a smaller n leaves zeros that are sorted in with the
     * draws; the callers here pass 4.
     */
    private static int[] pickDistinctRandom (int n, int range)
    {
        int[] result = {0, 0, 0, 0};
        try                 
        {
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            int value = 0;
            boolean good = true;
            int cnt = 0;
            do
            {
                value = sr.nextInt(range);
                good = true;
                for ( int i = 0; i < cnt; i++ )
                {
                    if ( result[i] == value )
                    {
                        good = false;
                        break;
                    }
                }
                
                if ( good == true )
                {
                    result[cnt] = value;
                    cnt++;
                }
            } while ( cnt < n );
        }
        catch ( Exception e ) {}
        
        Arrays.sort(result);
        
        return result;
    }
    
    
   
    /**
     * Fills the five rows with 2, 4, 4, 2 and 2 sorted values: row 0 from 0 to 12, row 1 four of 0
     * to 13, row 2 four of 0 to 12, row 3 from 3 to 11, and row 4 from 0 to 13 without 6 and 7.
     * Every row is replaced, so calling it again redraws the whole layout.
     */
    public final void initKeyPositions ()
    {
        this.keyPositions[0] = MagicKeyInfo.pickTwoBelowFourteen(13);
        this.keyPositions[1] = MagicKeyInfo.pickDistinctRandom(4, 14);
        this.keyPositions[2] = MagicKeyInfo.pickDistinctRandom(4, 13);
        this.keyPositions[3] = MagicKeyInfo.pickTwoBelowFourteen(0, 1, 2, 12, 13);
        this.keyPositions[4] = MagicKeyInfo.pickTwoBelowFourteen(6, 7);
    }
    
    /**
     * Builds a random permutation of 0 to 9 by redrawing any digit already placed. Only the first
     * cnt slots are compared, so zeros left in the other slots from construction or an earlier
     * shuffle never block a draw of 0. If SHA1PRNG is unavailable the array keeps its old
     * contents.
     */
    public final void shuffleDigits ()
    {
        int cnt = 0;
        int value = 0;
        boolean good = true;
        try
        {
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            do
            {
                // get number between 0 and 9
                value = sr.nextInt(10);
                good = true;
                for ( int i = 0; i < cnt; i++ )
                {
                    if ( this.digitOrder[i] == value )
                    {
                        good = false;
                        break;
                    }
                }
                
                if ( good == true )
                {
                    this.digitOrder[cnt] = (byte)value;
                    cnt++;
                }
            } while ( cnt < 10 );
        }
        catch ( Exception e ) {}
    }
    
    /**
     * Same rejection loop as shuffleDigits over 0 to 11, filling all twelve slots of symbolOrder.
     */
    public final void shuffleSymbols ()
    {
        int cnt = 0;
        int value = 0;
        boolean good = true;
        try
        {
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            do
            {
                // get number between 0 and 11
                value = sr.nextInt(12);
                good = true;
                for ( int i = 0; i < cnt; i++ )
                {
                    if ( this.symbolOrder[i] == value )
                    {
                        good = false;
                        break;
                    }
                }
                
                if ( good == true )
                {
                    this.symbolOrder[cnt] = value;
                    cnt++;
                }
            } while ( cnt < 12 );
        }
        catch ( Exception e ) {}
    }
    

}
