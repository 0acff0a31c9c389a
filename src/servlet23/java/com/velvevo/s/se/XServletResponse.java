/*
 * Sends response output through an XServletOutputStream and registers itself with that stream in
 * the constructor. As a result, any write on the stream sets fIsCommitted through ensureCommitted.
 * getWriter wraps the same stream in a single PrintWriter, and flushBuffer flushes that writer
 * before the stream. An encoding only applies if it is set before the first getWriter call. The
 * buffer, length, content-type and locale setters do nothing.
 */
package com.velvevo.s.se;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;

public class XServletResponse implements ServletResponse {
   
   protected boolean fIsCommitted = false;
   protected XServletOutputStream fServletOuputStream;
   protected String fCharacterEncoding = null;
   protected PrintWriter fWriter = null;
      
	public XServletResponse(XServletOutputStream pOutputStream) {
      super();
      this.fServletOuputStream = pOutputStream;
      // This must run before any output, because every stream method calls ensureCommitted on this
      // response.
      fServletOuputStream.setResponse(this);
	}

	public void flushBuffer() throws IOException {
	   // The writer is flushed first so that its buffered characters reach the stream before the
	   // stream is flushed.
	   if (this.fWriter != null) this.fWriter.flush();
	   this.fServletOuputStream.flush();
	}

	public int getBufferSize() {
		return 0;
	}

	public String getCharacterEncoding() {
		return this.fCharacterEncoding;
	}

	/**
	 * Servlet 2.4, appelée par les senders : encodage du writer de la réponse.
	 */
	public void setCharacterEncoding(String pCharset) {
		// This value is read only when getWriter first creates the writer, so setting it later
		// does not change an existing writer.
		this.fCharacterEncoding = pCharset;
	}

	public Locale getLocale() {
		return null;
	}

   public ServletOutputStream getOutputStream() throws IOException {
      return this.fServletOuputStream;
   }

	public PrintWriter getWriter() throws IOException {
	   // One writer per response, in its encoding (the platform's by default); flushBuffer flushes
	   // it at the end of the request.
	   if (this.fWriter == null) this.fWriter = (this.fCharacterEncoding != null) ? new PrintWriter(new OutputStreamWriter(this.fServletOuputStream, this.fCharacterEncoding)) : new PrintWriter(this.fServletOuputStream);
	   return this.fWriter;
	}

	public boolean isCommitted() {
		return this.fIsCommitted;
	}

	public void reset() {
		// Before the response is committed there is nothing held here to discard, so the call does
		// nothing.
		if (this.fIsCommitted) throw new IllegalStateException();
	}

	public void resetBuffer() {
		if (this.fIsCommitted) throw new IllegalStateException();
	}

	public void setBufferSize(int i) {
	}

	public void setContentLength(int i) {
	}

	public void setContentType(String s) {
	}

	public void setLocale(Locale locale) {
	}

	protected void ensureCommitted() throws IOException {
	   // Every output method of XServletOutputStream calls this, and nothing in this class clears
	   // the flag again.
	   this.fIsCommitted=true;
	}
}
