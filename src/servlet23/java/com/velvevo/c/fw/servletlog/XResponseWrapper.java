/*
 * Response wrapper that captures output in memory instead of passing it to the wrapped response.
 * getOutputStream and getWriter both write into the same ByteArrayOutputStream, and each is
 * created once on first use and then reused. hFlushBuffers flushes whichever of the two exists, so
 * text held in the PrintWriter's buffer reaches the byte array.
 */
package com.velvevo.c.fw.servletlog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class XResponseWrapper extends HttpServletResponseWrapper {

	protected ByteArrayOutputStream fBytesOutputStream = new ByteArrayOutputStream();
	protected ServletOutputStream   fServletOutputStream = null;
	protected PrintWriter           fPrintWriter = null;

	public XResponseWrapper(HttpServletResponse pResponse){
		super(pResponse);
	}

	public void hFlushBuffers() throws IOException {
	 if ( fServletOutputStream != null ) {
	  fServletOutputStream.flush();
	 }
	 if ( fPrintWriter != null ) {
	  fPrintWriter .flush();
	 }
	}

	public ServletOutputStream getOutputStream() throws IOException {
		if ( fServletOutputStream == null ) {
			fServletOutputStream = new XByteArrayServletStream( fBytesOutputStream );
		}
		return fServletOutputStream;
	}

	public PrintWriter getWriter() throws IOException {
		if ( fPrintWriter == null ) {
			// This writer encodes characters with the platform default charset, not with the
			// response's character encoding.
			fPrintWriter = new PrintWriter( fBytesOutputStream );
		}
		return fPrintWriter;
	}

	private static class XByteArrayServletStream extends ServletOutputStream {

		ByteArrayOutputStream fByteOutputStream;

		XByteArrayServletStream( ByteArrayOutputStream pByteOutputStream){
			fByteOutputStream = pByteOutputStream;
		}
		/**
		 * Only the single-byte write is overridden; the inherited ServletOutputStream methods
		 * reach the shared buffer through it.
		 */
		public void write( int pB ) throws IOException {
			fByteOutputStream.write( pB );
		}

	}


}
