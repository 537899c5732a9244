/*
 * Converts between bytes and text or numbers: stack traces to strings, arrays to an addressed
 * hex-and-ASCII dump built with the private formatAddress, hex strings to bytes, and ints and
 * longs to and from big-endian arrays through ByteBuffer. All methods are static and share no
 * state.
 */
package com.soltato.securekeyboard.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

public final class ByteUtils
{
  public static String stackTraceToString(Throwable throwable) {
    ByteArrayOutputStream bao = new ByteArrayOutputStream();
    PrintWriter printer = new PrintWriter(bao);
    throwable.printStackTrace(printer);
    // The flush pushes the writer's buffered text into the byte stream before it is read back as a
    // String.
    printer.flush();
    return bao.toString();
  }
  
  // Formats nBytes bytes from the start of ba as lines of 16: address, hex bytes, printable chars.
  public static String hexDump(byte[] ba, long bas, long nBytes) {
    StringBuffer resultBf = new StringBuffer(512);
    try {
      // Null or empty input ends in the catch below, which prints the message and returns an empty
      // string.
      if ((ba == null) || (ba.length == 0)) {
        throw new Exception("The ba is empty. You must input a value for it.");
      }
      String hexLeftStr = "";
      String hexRightStr = "";
      
      long i = 0L;
      for (i = 0L; i < nBytes; i += 1L) {
        if (i % 16L == 0L) {
          hexLeftStr = hexLeftStr + formatAddress(bas + i, 6) + "-";
        }
        hexLeftStr = hexLeftStr + formatAddress(ba[((int)i)], 2) + " ";
        
        int v = ba[((int)i)] & 0xFF;
        if ((v < 32) || (v >= 127)) {
          hexRightStr = hexRightStr + ".";
        } else {
          hexRightStr = hexRightStr + (char)v;
        }
        if (i % 16L == 15L) {
          resultBf.append(hexLeftStr + " | " + hexRightStr)
          
            .append(System.getProperty("line.separator"));
          hexLeftStr = "";
          hexRightStr = "";
        }
      }
      // Each full line resets to the literal "", so this is false when nBytes is a multiple of 16;
      // e.g. nBytes 20 leaves i % 16 = 4 and pads 12 three-space cells so " | " lines up with full
      // lines.
      if (hexLeftStr != "") {
        int nbSP = (int)(16L - i % 16L);
        for (int s = 0; s < nbSP; s++) {
          hexLeftStr += "   ";
        }
        
        resultBf.append(hexLeftStr + " | " + hexRightStr)
          .append(System.getProperty("line.separator"));
      }
    } catch (Exception e) {
      System.out.println(e.getMessage());
    }
    return resultBf.toString();
  }
  
  /**
   * Emits the low nbByte hex digits of n, one nibble per pass, most significant first; a negative
   * byte sign-extends, so -1 with 2 digits gives "ff".
   */
  private static String formatAddress(long n, int nbByte) {
    String text = "";
    for (int i = 0; i < nbByte; i++) {
      text = Integer.toHexString((int)((n & 0xFF) % 16L)) + text;
      n >>= 4;
    }
    return text;
  }
  
  public static byte[] hexStringToBytes(String hexSt)
  {
    int stLen = hexSt.length();
    byte[] byteSt = new byte[stLen / 2];
    
    for (int i = 0; i < stLen; i += 2)
    {
      // Characters are read in pairs, e.g. "0aFF" gives {0x0A, (byte)0xFF}.
      byteSt[(i / 2)] = ((byte)((Character.digit(hexSt.charAt(i), 16) << 4) + Character.digit(hexSt.charAt(i + 1), 16)));
    }
    
    return byteSt;
  }
  
  public static byte[] intToBytes(int value) {
    ByteBuffer b = ByteBuffer.allocate(4);
    b.putInt(0, value);
    return b.array();
  }
  
  public static int bytesToInt(byte[] data) {
    ByteBuffer b = ByteBuffer.allocate(4);
    b.put(data, 0, data.length);
    // flip limits reading to the bytes put, so data must hold exactly four, read big-endian.
    b.flip();
    return b.getInt();
  }
  
  public static byte[] longToBytes(long value) {
    ByteBuffer b = ByteBuffer.allocate(8);
    b.putLong(0, value);
    return b.array();
  }
  
  public static long bytesToLong(byte[] data) {
    ByteBuffer b = ByteBuffer.allocate(8);
    b.put(data, 0, data.length);
    b.flip();
    return b.getLong();
  }
}
