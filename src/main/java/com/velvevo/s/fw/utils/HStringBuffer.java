/*
 * Collects text pieces (Strings, StringBuffers, Characters and nested HStringBuffer instances) by
 * reference in a growable array, and joins them only when asked, either into one String or
 * straight out to a Writer. Since pieces are held by reference, later edits to an added
 * StringBuffer or HStringBuffer show up in the output. Each hAdd returns this so calls can be
 * chained.
 */
package com.velvevo.s.fw.utils;

import java.io.Writer;

public class HStringBuffer {  
  
  /**
   * Pieces in order of addition; only the first fSize slots are in use.
   */
  protected Object[] fStack = null;
  protected int fSize = 0;
  
  public HStringBuffer(){
    fStack = new Object[16];
  }
 
  public HStringBuffer(int pCapacity) {
    // A zero or negative capacity falls back to 16, because doubling an empty array in xAdd would
    // leave no room.
    if (pCapacity <= 0) pCapacity = 16;
    fStack = new Object[pCapacity];
  }
  
  public final HStringBuffer hAdd(char pChar) {
    xAdd(new Character(pChar));
    return this;
  }
  
  public final HStringBuffer hAdd(HStringBuffer pBuffer) {
    xAdd(pBuffer);
    return this;
  }
  
  public final HStringBuffer hAdd(Character pChar) {
    xAdd(pChar);
    return this;
  }
  
  public final HStringBuffer hAdd(String pString) {
    xAdd(pString);
    return this;
  }
  
  public final HStringBuffer hAdd(StringBuffer pBuffer) {
    xAdd(pBuffer);
    return this;
  }
    
  /**
   * Recomputed on each call by walking the pieces, recursing into nested buffers and counting each
   * Character as 1.
   */
  public final int hGetLength() {
    int aResult = 0;
    for (int i=0; i<fSize;i++) {
      Object aObject = fStack[i];
      if (aObject instanceof String) {
        aResult += ((String)aObject).length();
      } else 
      if (aObject instanceof HStringBuffer) {
        aResult += ((HStringBuffer)aObject).hGetLength();
      } else 
      if (aObject instanceof StringBuffer) {
        aResult += ((StringBuffer)aObject).length();
      } else {
        aResult++;
      }
    }
    return aResult;
  }
  
  public final void hWrite(Writer pContentOutput) throws Exception {
    for (int i=0; i<fSize;i++) {
      Object aObject = fStack[i];
      // Nested buffers write themselves straight to the Writer, without building an intermediate
      // String.
      if (aObject instanceof HStringBuffer) {
        ((HStringBuffer)aObject).hWrite(pContentOutput);   
      } else {
        pContentOutput.write(aObject.toString());
      }
    }
  }
  
  public final String toString() {
    // Pre-sized with hGetLength so appending never has to grow the buffer; nested buffers join
    // through their own toString.
    StringBuffer aBuffer = new StringBuffer(hGetLength());
    for (int i=0; i<fSize;i++) {
      aBuffer.append(fStack[i].toString());
    }
    return aBuffer.toString();
  }
  
  protected final void xAdd(Object pObject) {
    // Doubles capacity when full: 16 slots become 32, then 64.
    if (fSize == fStack.length) {
      Object[] aTemp = new Object[fStack.length*2];
      System.arraycopy(fStack, 0, aTemp, 0, fSize);
      fStack = aTemp;
    }
    fStack[fSize++] = pObject;
  }
  
}
