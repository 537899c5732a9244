/*
 * Renders byte arrays as text: hexDump lays out addressed lines of 16 hex bytes beside their
 * printable ASCII, using formatAddress for the zero-padded hex fields, and bytesToHex gives one
 * continuous lowercase hex string.
 */
package com.soltato.securekeyboard.util;

public final class HexDump
{
  // Formats nBytes bytes from the start of ba as lines of 16: address, hex bytes, printable chars.
  public static String hexDump(byte[] ba, long bas, long nBytes) {
    String hexLeftStr = "", hexRightStr = "";
    
    StringBuffer resultBf = new StringBuffer(512);
    
    long i = 0L;
    for (i = 0L; i < nBytes; i++) {
      if (i % 16L == 0L) {
        hexLeftStr = hexLeftStr + formatAddress(bas + i, 6) + "-";
      }
      hexLeftStr = hexLeftStr + formatAddress(ba[(int)i], 2) + " ";
      
      int v = ba[(int)i] & 0xFF;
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
    // False when nBytes is a multiple of 16, since each full line resets to the literal "";
    // otherwise the short last line is padded so " | " aligns.
    if (hexLeftStr != "") {
      int nbSP = (int)(16L - i % 16L);
      for (int s = 0; s < nbSP; s++) {
        hexLeftStr += "   ";
      }
      resultBf.append(hexLeftStr + " | " + hexRightStr).append(System.getProperty("line.separator"));
    }
    return resultBf.toString();
  }
  
  private static String formatAddress(long n, int nbByte) {
    String text = "";
    for (int i = 0; i < nbByte; i++) {
      text = Integer.toHexString((int)((n & 0xFF) % 16L)) + text;
      n >>= 4;
    }
    return text;
  }
  
  public static String bytesToHex(byte[] bytes)
  {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      // Each byte becomes two lowercase digits, e.g. {0x0A, (byte)0xFF} gives "0aff".
      sb.append(String.format("%02x", b & 0xFF));
    }
    return sb.toString();
  }
}
