package com.velvevo.s.co.transform.flash.parser;

import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * Reads AMF values from an FSCoder, starting at the coder's position at construction and bounded
 * by a length in octets.
 */
public class AmfReader {
  private FSCoder fCoder;

  private int fStart;

  private int fLength;


  public AmfReader(FSCoder coder, int aLengthInOctet) {
    fCoder = coder;
    fLength = aLengthInOctet;
    fStart = coder.getPointer();
  }

  public Object readData() throws Exception {
    // The coder pointer counts bits, the length counts octets
    if (((fCoder.getPointer() - fStart) / 8) > fLength)
      throw new Exception("AMF overflow");
    // A one-octet type marker picks the decoder; null and undefined both come back as null.
    int type = (int) fCoder.readWord(1, false);
    switch (type) {
      case 0: // number (double)
        return this.readDouble();
      case 1: // boolean
        return this.readBoolean();
      case 2: // string
        return this.readString();
      case 3: // object
        return this.readObject();
      case 5: // null
        return null;
      case 6: // undefined
        return null;
      case 8: // mixed array
        return this.readMixedArray();
      case 10: // array
        return this.readArray();
      case 11: // date
        return this.readDate();
      case 12: // long string
        return this.readLongString();
      default:
        throw new Exception("Unsupported AMF Type");
    }
  }

  /*      INPUT      */
  public Boolean readBoolean() {
    return new Boolean(fCoder.readWord(1, false) == 1);
  }

  public Integer readInt() {
    return new Integer((int) fCoder.readWord(2, false));
  }

  public Integer readLong() {
    return new Integer((int) fCoder.readWord(4, false));
  }

  public Double readDouble() {
    return new Double(fCoder.readDouble());
  }

  public String readString() {
    int len = (int) fCoder.readWord(2, false);
    return fCoder.readString(len);
  }

  public String readLongString() {
    int len = (int) fCoder.readWord(4, false);
    return fCoder.readString(len);
  }

  public HashMap readObject() throws Exception {
    String name;
    HashMap object = new HashMap();
    // An empty name followed by the end-of-object marker (9) closes the object
    while ((name = readString()) != null && (name.length() != 0 || fCoder.readWord(1, false) != 9)) {
      object.put(name, this.readData());
    }
    return object;
  }

  public HashMap readMixedArray() throws Exception {
    int len = (int) fCoder.readWord(4, false);
    String name;
    HashMap object = new HashMap(initialCapacity(len));

    // Entries are read by name up to the end marker, whatever the count; an empty array is just the
    // end marker and gives an empty map.
    while ((name = readString()) != null && (name.length() != 0 || fCoder.readWord(1, false) != 9)) {
      object.put(name, readData());
    }
    return object;
  }

  public Vector readArray() throws Exception {
    int len = (int) fCoder.readWord(4, false);
    Vector array = new Vector(initialCapacity(len));
    for (int i = 0; i < len; i++) {
      array.add(readData());
    }
    return array;
  }

  public Date readDate() {
    double ms = fCoder.readDouble();
    // The two octets after the milliseconds are read and dropped, so the Date carries no time-zone
    // offset.
    fCoder.readWord(2, true);
    return new Date((long) ms);
  }

  /**
   * Each element takes at least one octet, so the announced count is capped
   * by the octets remaining in the AMF block.
   */
  private int initialCapacity(int aCount) {
    // Length 100 with 320 bits read leaves 60 octets, so a claimed count of 1000000 gets capacity
    // 60; a 4-octet count above Integer.MAX_VALUE turns negative in the cast and gets 0.
    int remaining = fLength - (fCoder.getPointer() - fStart) / 8;
    if (aCount < 0 || remaining < 0)
      return 0;
    return Math.min(aCount, remaining);
  }

}
