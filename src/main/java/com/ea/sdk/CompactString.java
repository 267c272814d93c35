package com.ea.sdk;

import java.io.UnsupportedEncodingException;

/** Simple string class with support for multiple encodings.
 *  Currently only supports ASCII and UTF-16 encodings. */
public final class CompactString {
  
  /**
   * Encoding 0 stores each char as two big-endian bytes; any other value stores one byte per char.
   * Readers mask the encoding with 0x7f, so the top bit never changes the width.
   */
  byte[] bytes;
  short length;
  /**
   * offset is the byte index of the first char in bytes; length counts chars, not bytes.
   */
  int offset;
  byte encoding;
  
  private static String[] charsetNames = null;
  
  
  /** Stores each character of the supplied String as a single byte. */
  private CompactString(String s, int encoding) {
    this.encoding = (byte) encoding;
    offset = 0;
    length = (short) s.length();
    bytes = new byte[length];
    
    for (int i = 0; i < length; i++)
      bytes[i] = (byte) s.charAt(i);
  }
  
  
  /** Returns an ASCII CompactString that contains the same data as the supplied String.
   * The encoding argument is not used. */
  public static CompactString fromString(String s, int encoding) {
    // Built once on first call; entry n names the charset for encoding value n, and this method
    // only uses entry 1.
    if (charsetNames == null) {
      charsetNames = new String[19];
      charsetNames[0] = "UTF-16BE";
      charsetNames[1] = "US-ASCII";
      charsetNames[2] = "ISO-8859-1";
      charsetNames[3] = "ISO-8859-2";
      charsetNames[4] = "ISO-8859-3";
      charsetNames[5] = "ISO-8859-4";
      charsetNames[6] = "ISO-8859-5";
      charsetNames[7] = "ISO-8859-6";
      charsetNames[8] = "ISO-8859-7";
      charsetNames[9] = "ISO-8859-8";
      charsetNames[10] = "ISO-8859-9";
      charsetNames[11] = "ISO-8859-10";
      charsetNames[12] = "ISO-8859-11";
      charsetNames[13] = "ISO-8859-12";
      charsetNames[14] = "ISO-8859-13";
      charsetNames[15] = "ISO-8859-14";
      charsetNames[16] = "ISO-8859-15";
      charsetNames[17] = "ISO-8859-16";
      charsetNames[18] = "KOI8-R";
    }
    
    CompactString cs = new CompactString();
    
    cs.offset = 0;
    cs.encoding = 1;
    
    try {
      cs.bytes = s.getBytes(charsetNames[1]);
    }
    catch(UnsupportedEncodingException e) {
      // fall back to the platform default encoding and
      // reject strings that do not encode to one byte per character
      byte[] b = s.getBytes();
      
      // A multi-byte platform encoding gives more bytes than chars; length 0 with bytes left null
      // marks the string as unconvertible.
      if (b.length != s.length()) {
        cs.length = 0;
        return cs;
      }
      
      for (int i = 0; i < b.length; i++) {
        // Masked to 0..255 so any byte above 127 rejects the string as non-ASCII.
        if ((b[i] & 0xff) > 127) {
          cs.length = 0;
          return cs;
        }
      }
      
      cs.bytes = b;
    }
    
    // Only the low 16 bits are kept, so the length must stay below 32768 to read back as a
    // positive short.
    cs.length = (short) (s.length() & 0xffff);
    
    return cs;
  }
  
  
  /** For internal use. */
  CompactString() {}
  
  
  /** Same as String.charAt, but encoding-agnostic. */
  public final short charAt(int index) {
    // Example: in a two-byte string with offset 4, index 3 reads bytes 10 and 11.
    byte encoding = (byte) (this.encoding & 0x7f);
    int increment = encoding == 0 ? 2 : 1;
    int offset = this.offset + index * increment;
    
    short s;
    
    // Bytes 0x01, 0x41 combine to 0x0141.
    if (encoding == 0) {
      // big endian
      s = (short) (((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff));
    }
    else {
      // ASCII or extended ASCII
      s = (short) (bytes[offset] & 0xff);
    }
    
    return s;
  }
  
  
  /** NOT GENERALLY USEFUL. Returns a CompactString composed of this string and the parameter string.
   * If only the parameter string has UTF-16BE encoding, this string is returned unchanged. */
  public final CompactString concat(CompactString cs) {
    // see if we just can return this object
    byte encoding = (byte) (this.encoding & 0x7f);
    
    // A two-byte argument cannot be narrowed into a one-byte result, so this string comes back
    // unchanged.
    if (cs.encoding == 0 && encoding != 0)
      return this;
    
    int increment = encoding == 0 ? 2 : 1;
    
    CompactString newString = new CompactString();
    
    // set up buffer
    newString.length = (short) (length + cs.length);
    // The result always takes this string's width and masked encoding.
    newString.bytes = new byte[newString.length * increment];
    newString.offset = 0;
    newString.encoding = encoding;
    
    // copy contents
    System.arraycopy(bytes, offset, newString.bytes, 0, length * increment);
    
    // Widening a one-byte argument: each byte gets a zero high byte, so 0x41 becomes 0x00 0x41.
    // Here cs.offset indexes bytes at one per char.
    if (encoding != cs.encoding && increment == 2) {
      int offset = length << 1;
      
      for (int i = cs.offset; i < cs.offset + cs.length; i++) {
        newString.bytes[offset] = 0;
        newString.bytes[offset + 1] = cs.bytes[i];
        offset += 2;
      }
    }
    else
      System.arraycopy(cs.bytes, cs.offset, newString.bytes, length * increment, cs.length * increment);
    
    return newString;
  }
  
  
  /** Same as String.toString(). */
  public final String toString() {
   // Each code is cast straight to char, so one-byte values 128..255 become U+0080..U+00FF.
   StringBuffer b = new StringBuffer();
    
    for (int i = 0; i < length; i++)
      b.append((char)charAt(i));
    
    return b.toString();
  }
  
  
  public final int getEncoding() {
    return encoding & 0x7f;
  }
  
  
  /** Returns a CompactString composed of this string and the supplied String. */
  public final CompactString append(String s) {
    return concat(new CompactString(s, encoding & 0x7f));
  }
  
  
  /** Returns a CompactString with back-slash sequences replaced by corresponding group indices. 
   * Group indices with arguments must be zero-based. Invalid escape sequences are kept as they are.
   * Not terribly efficient because it parses the string twice. */
  public final CompactString replaceGroups(String s) {
    // With a single group only the escape \0 substitutes; for example "a\0b" with s = "X" gives
    // "aXb".
    CompactString[] groups = new CompactString[1];
    
    groups[0] = new CompactString(s, encoding & 0x7f);
    
    return expandGroups(groups);
  }
  
  
  /** Returns a CompactString with back-slash sequences replaced by corresponding group indices. 
   * Group indices with arguments must be zero-based. Invalid escape sequences are kept as they are.
   * Not terribly efficient because it parses the string twice. */
  private CompactString expandGroups(CompactString[] groups) {
    // A double backslash becomes one backslash, \d with d below groups.length becomes group d, any
    // other \x is kept as two chars, and a trailing lone backslash is dropped. Only single digits
    // are read, so groups past index 9 are never reached.
    CompactString src = this;
    
    // see if we even have any groups to parse
    boolean justCopyThis = true;
    
    // 1 = after a back-slash, 2 = regular
    int state = 2;
    
    // first pass to determine the length of the new string
    int length = 0;
    
    for (int i = 0; i < src.length; i++) {
      short s = src.charAt(i);
      
      switch (state) {
        case 2: {
          if (s == '\\')
            state = 1;
          else
            length++;
          
          break;
        }
        
        case 1: {
          state = 2;
          
          if (s == '\\') {
            length++;
            justCopyThis = false;
          }
          else if (s >= '0' && s < '0' + groups.length) {
            length += groups[(s - '0')].length;
            justCopyThis = false;
          }
          else
            length += 2;
        }
      }
    }
    
    // Returns this same object, not a copy, when no escaped backslash or group escape was found,
    // even if other escapes are present.
    if (justCopyThis)
      return src;
    
    CompactString newString = new CompactString();
    
    newString.offset = 0;
    newString.encoding = src.encoding;
    
    // if any group has another encoding, reuse the source bytes without substitution
    boolean switchCoder = false;
    
    for (int i = 0; i < groups.length; i++)
      if (groups[i].encoding != src.encoding)
        switchCoder = true;
    
    if (switchCoder)
      newString.bytes = src.bytes;
    else {
      int charSize = newString.encoding == 0 ? 2 : 1;
      
      newString.length = (short) (length & 0xffff);
      newString.bytes = new byte[newString.length * charSize];
      
      int byteCount = 0;
      
      state = 2;
      
      for (int i = 0; i < src.length; i++) {
        short s = (short) (src.charAt(i) & 0xffff);
        
        switch (state) {
          case 2: {
            if (s == '\\')
              state = 1;
            else {
              // just copy the char
              newString.bytes[byteCount * charSize] = (byte) (s & 0xffff);
              
              if (charSize == 2)
                newString.bytes[byteCount * charSize + 1] = (byte) ((s >> 8) & 0xff);
              
              byteCount++;
            }
            
            break;
          }
          
          case 1: {
            state = 2;
            
            // An escaped backslash writes one char; the shared increment at the end of this case
            // advances past it.
            if (s == '\\') {
              // insert backslash
              newString.bytes[byteCount * charSize] = (byte) (s & 0xffff);
            }
            else if (s >= '0' && s < '0' + groups.length) {
              // replace with group
              for (int k = 0; k < groups[(s - '0')].length; k++) {
                short t = (short) (groups[(s - '0')].charAt(k) & 0xffff);
                
                newString.bytes[byteCount * charSize] = (byte) (t & 0xffff);
                
                if (charSize == 2)
                  newString.bytes[byteCount * charSize + 1] = (byte) ((t >> 8) & 0xff);
                
                byteCount++;
              }
              
              // Skips the shared increment, since the loop above already advanced once per group
              // char.
              break;
            }
            else {
              // insert escape sequence and escaped char
              newString.bytes[byteCount * charSize] = (byte) ('\\' & 0xffff);
              // The second char's advance comes from the shared increment at the end of this case.
              byteCount++;
              newString.bytes[byteCount * charSize] = (byte) (s & 0xffff);
              
              if (charSize == 2)
                newString.bytes[byteCount * charSize + 1] = (byte) ((s >> 8) & 0xff);
            }
            
            byteCount++;
          }
        }
      }
    }
    
    return newString;
  }
  
  
}
