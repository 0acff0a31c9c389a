/*
 * Forwards servlet output to a wrapped OutputStream, and each output method first calls
 * ensureCommitted on the owning XServletResponse. setResponse must therefore run before any write,
 * which the XServletResponse constructor does. The print methods encode strings with the platform
 * default charset, and the println methods end each line with CR LF.
 */
package com.velvevo.s.se;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

public class XServletOutputStream extends ServletOutputStream {
   XServletResponse fResp;
   OutputStream fStream;
   
	/**
	 * fResp stays unset until setResponse is called, so no output method may run before then.
	 */
	public XServletOutputStream(OutputStream pStream) {
	   super();
      fStream=pStream;
	}
	
   public void print(String s) throws IOException {
      fResp.ensureCommitted();
      // getBytes with no argument uses the platform default charset, not the response's character
      // encoding.
      byte[] tmpB=s.getBytes();
      fStream.write(tmpB,0,tmpB.length);
   }
   
   public void println() throws IOException {
      fResp.ensureCommitted();
      fStream.write('\r');
      fStream.write('\n');
   }
	 
   public void println(String s) throws IOException {
	   fResp.ensureCommitted();
      byte[] tmpB=s.getBytes();
      fStream.write(tmpB,0,tmpB.length);
      fStream.write('\r');
      fStream.write('\n');
   }
   
   public void close() throws IOException {
      fResp.ensureCommitted();
      fStream.close();
   }
   
   public void flush() throws IOException {
      // This only marks the response committed; the wrapped stream is not flushed here.
      fResp.ensureCommitted();
   }
   
   public void write(byte[] b) throws IOException {
      fResp.ensureCommitted();
      fStream.write(b);
   }
   
   public void write(byte[] b, int off, int len) throws IOException {
      fResp.ensureCommitted();
      fStream.write(b,off,len);
   }
   
   public void write(int b) throws IOException {
      fResp.ensureCommitted();
      fStream.write(b);
   }
   
   public void setResponse(XServletResponse pResponse) {
      this.fResp=pResponse;
   }
   
}
