/*
 * Keeps process-wide free lists of byte and char arrays in three sizes (256, 1024, 4096) and of
 * StringBuffers and StringWriters, shared through the single instance that get() returns. Callers
 * take an object with an hGet method and hand it back with the matching hFree method; a get pops
 * the most recently freed object, or allocates a new one when that list is empty. Each list is
 * locked on itself, so different lists never contend. A caller must not touch an object after
 * freeing it, and must free it once only, since the pool may hand it to someone else.
 */
package com.velvevo.s.fw.utils;

import java.io.StringWriter;
import java.util.ArrayList;

public class HPoolBuffer {
   
  /**
   * Created during class initialization, so get() needs no locking.
   */
  private static HPoolBuffer sSingleton = new HPoolBuffer();

  public static final HPoolBuffer get() {
    return sSingleton;
  }

  /**
   * Free lists of raw type; they have no size limit and grow with each free not matched by a get.
   */
  private ArrayList fChars256 = new ArrayList();
  private ArrayList fChars1024 = new ArrayList();
  private ArrayList fChars4096 = new ArrayList();
  
  private ArrayList fBytes256 = new ArrayList();
  private ArrayList fBytes1024 = new ArrayList();
  private ArrayList fBytes4096 = new ArrayList();
  
  private ArrayList fStringBuffers = new ArrayList();
  private ArrayList fStringWriters = new ArrayList();

  public final void hFreeBytes(byte[] pBytes) {
    if (pBytes == null) {
      return;
    }
    // Only lengths 256, 1024 and 4096 are pooled; an array of any other length is not kept and is
    // left to the garbage collector.
    switch (pBytes.length) {
      case 256: 
        synchronized (fBytes256) {
          fBytes256.add(pBytes);
        }
        break;
      case 1024: 
        synchronized (fBytes1024) {
          fBytes1024.add(pBytes);
        }
        break;
      case 4096: 
        synchronized (fBytes4096) {
          fBytes4096.add(pBytes);
        }
        break;
    }
  }

  public final void hFreeChars(char[] pTabChar) {
    if (pTabChar == null) {
      return;
    }
    switch (pTabChar.length) {
      case 256: 
        synchronized (fChars256) {
          fChars256.add(pTabChar);
        }
        break;
      case 1024: 
        synchronized (fChars1024) {
          fChars1024.add(pTabChar);
        }
        break;
      case 4096: 
        synchronized (fChars4096) {
          fChars4096.add(pTabChar);
        }
        break;
    }
  }
  
  public final void hFreeStringBuffer(StringBuffer pBuffer) {
    if (pBuffer == null) {
      return;
    }
    // Cleared on return so stale text is not held; hGetStringBuffer clears it again when handing
    // it out.
    pBuffer.setLength(0);
    synchronized (fStringBuffers) {
      fStringBuffers.add(pBuffer);
    }
  }
  
  public final void hFreeStringWriter(StringWriter pWriter) {
    if (pWriter == null) {
      return;
    }
    // A StringWriter keeps its text in its StringBuffer, so truncating that buffer empties the
    // writer.
    pWriter.flush();
    pWriter.getBuffer().setLength(0);
    synchronized (fStringWriters) {
      fStringWriters.add(pWriter);
    }
  }

  public final byte[] hGetBytes1024() {
    synchronized (fBytes1024) {
      if (fBytes1024.size() > 0) {
        // Removing from the end avoids shifting the other ArrayList elements.
        return (byte[]) fBytes1024.remove(fBytes1024.size() - 1);
      }
      else {
        return new byte[1024];
      }
    }
  }
  
  public final byte[] hGetBytes256() {
    synchronized (fBytes256) {
      if (fBytes256.size() > 0) {
        return (byte[]) fBytes256.remove(fBytes256.size() - 1);
      }
      else {
        return new byte[256];
      }
    }
  }
  
  public final byte[] hGetBytes4096() {
    synchronized (fBytes4096) {
      if (fBytes4096.size() > 0) {
        return (byte[]) fBytes4096.remove(fBytes4096.size() - 1);
      }
      else {
        return new byte[4096];
      }
    }
  }

  public final char[] hGetChars1024() {
    synchronized (fChars1024) {
      if (fChars1024.size() > 0) {
        return (char[]) fChars1024.remove(fChars1024.size() - 1);
      }
      else {
        return new char[1024];
      }
    }
  }

  public final char[] hGetChars256() {
    synchronized (fChars256) {
      if (fChars256.size() > 0) {
        return (char[]) fChars256.remove(fChars256.size() - 1);
      }
      else {
        return new char[256];
      }
    }
  }

  public final char[] hGetChars4096() {
    synchronized (fChars4096) {
      if (fChars4096.size() > 0) {
        return (char[]) fChars4096.remove(fChars4096.size() - 1);
      }
      else {
        return new char[4096];
      }
    }
  }
  
  public final StringBuffer hGetStringBuffer() {
    synchronized (fStringBuffers) {
      if (fStringBuffers.size() > 0) {
        StringBuffer aResult = (StringBuffer) fStringBuffers.remove(fStringBuffers.size() - 1);
        aResult.setLength(0);
        return aResult;
      }
      else {
        // New buffers start with capacity 4096; a returned buffer keeps whatever capacity it grew
        // to.
        return new StringBuffer(4096);
      }
    }
  }
  
  public final StringWriter hGetStringWriter() {
    synchronized (fStringWriters) {
      if (fStringWriters.size() > 0) {
        StringWriter aResult = (StringWriter) fStringWriters.remove(fStringWriters.size() - 1);
        aResult.getBuffer().setLength(0);
        return aResult;
      }
      else {
        return new StringWriter(4096);
      }
    }
  }
  
}
