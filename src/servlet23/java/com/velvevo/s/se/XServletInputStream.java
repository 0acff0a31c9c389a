/*
 * Wraps an InputStream so that reading stops after a declared number of bytes, where a negative
 * length means the stream is passed through without limit. Each read compares the running count in
 * fCount against fLength, and the single-byte read marks the stream closed once the limit is hit.
 * close drains any bytes left within the length, which leaves the wrapped stream just past this
 * content. xSetLength starts a fresh window over the same wrapped stream.
 */
package com.velvevo.s.se;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

public class XServletInputStream extends ServletInputStream {
   protected InputStream fInputStream=null;
   /**
    * This is the byte limit; when it is negative, reads and available go straight to the wrapped
    * stream.
    */
   protected int fLength=-1;
   protected int fCount=0;
   protected boolean fIsClosed=false;
   
   public XServletInputStream(InputStream pInputStream, int pLength) {
      super();
      this.fInputStream=pInputStream;
      this.fLength=pLength;
   }
   
   public int read() throws IOException {
     if (fIsClosed) return -1; 
     // For example, with length 5 and count 5 this test fails, so the stream marks itself closed
     // and returns -1.
     if (this.fLength<0||fCount<fLength) { 
        int result=fInputStream.read();
        if (result>=0) fCount++;
        return result;
     }
     fIsClosed=true;
     return -1;
   }
 	
   public int available() throws IOException {
     if (fLength<0) return fInputStream.available();
     if (fCount>=fLength) return 0;
     // For example, a length of 10 with 4 bytes read reports 6, without asking the wrapped stream.
     return fLength-fCount; 
   }
   
   public void close() throws IOException {
      // Drain the remaining bytes of the announced length.
      if (fLength>0) while (fCount<fLength&&read()>=0) {};
      fIsClosed=true;
   }
   
   public int read(byte[] b, int off, int len) throws IOException {
    int tmpMax=len;
    if (this.fLength>=0) {
       if (fCount>=fLength) return -1;
       // This clamps the request to what remains: with length 10, count 8 and len 5, at most 2
       // bytes are read.
       if (fCount+len>fLength) tmpMax=fLength-fCount;
    }
    int result=fInputStream.read(b, off, tmpMax);
    fCount+=result;
    // The end of the wrapped stream marks the end of the content.
    if (result<0) {
      this.fLength=this.fCount;
    }
    return result;
  }
   
   public int read(byte[] b) throws IOException {
      return read(b, 0, b.length);
   }
   
   /**
    * The count restarts at zero, but fIsClosed is left as it is.
    */
   protected void xSetLength(int pLength) {
     this.fLength=pLength;
     this.fCount=0;
   }
   
  
}
