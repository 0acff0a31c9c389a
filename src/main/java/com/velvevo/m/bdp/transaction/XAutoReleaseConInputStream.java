/*
 * Wraps a stream read through a pooled JDBC connection. The statement is closed and the connection
 * returned to the pool on close, at end of stream, or when the shared XStreamControler thread
 * finds the stream unused. Each access sets fAcceded, and the controller clears it on each pass
 * and closes any stream whose flag stayed false. An idle stream is therefore released after one to
 * two check intervals.
 */
package com.velvevo.m.bdp.transaction;

import com.velvevo.s.fw.pooljdbc.IHPoolConnectionJdbc;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Statement;

/**
 * Pour gérer la fermeture automatique d'un flux sql (et de sa connection associée) en cas d'exception dans les flux clients.
 */
public class XAutoReleaseConInputStream extends FilterInputStream {
	static protected XStreamControler sControler = new XStreamControler();
	
	// Instance de la connexion qui doit etre liberee.
	protected IHPoolConnectionJdbc fPool = null;
	protected Connection fConnection = null;
	protected Statement fSqlStatement = null;
	protected String fDescription = null;
	/**
	 * Starts true so that a new stream survives the first controller pass after it is created.
	 */
	protected boolean fAcceded = true;
	
	static { sControler.start(); }
	
	public XAutoReleaseConInputStream(InputStream pIn, IHPoolConnectionJdbc pPool, Connection pConnection, Statement pSt) {
		super(pIn);
		fPool = pPool;
		fConnection = pConnection;
		fSqlStatement = pSt;
		sControler.hAddStream(this);
	}
	final public boolean hIsDisconnected() {
		return fPool == null;
	}
	public XAutoReleaseConInputStream(InputStream pIn, IHPoolConnectionJdbc pPool, Connection pConnection, Statement pSt, String pDescription) {
		this(pIn, pPool, pConnection, pSt);
		fDescription = pDescription;
	}

	public synchronized void close() throws IOException {
		fAcceded = true;
		try {
			in.close();
		} catch (Exception ex) {
		} finally {
			hDisconnect();
		}
	}

	/**
	 * Runs only once: clearing fPool makes later calls do nothing and makes hIsDisconnected return
	 * true. Failures while closing the statement or releasing the connection are ignored.
	 */
	public synchronized void hDisconnect() {
		if (fPool != null) {
			try {
				if (fSqlStatement != null) fSqlStatement.close();
			} catch (Throwable th) { }
			try {
				fPool.hReleaseConnection(fConnection);
			} catch (Throwable th) {  }
			fPool = null;
			fConnection = null;
			fSqlStatement = null;
			sControler.hRemoveStream(this);
		}
	}
	
	/**
	 * Unlike the other methods, this one does not mark the stream as accessed.
	 */
	public int available() throws IOException {
		return in.available();
	}

	public void mark(int readlimit) {
		fAcceded = true;
		in.mark(readlimit);
	}

	public boolean markSupported() {
		fAcceded = true;
		return in.markSupported();
	}

	public int read() throws IOException {
		fAcceded = true;
		int r = in.read();
		if (r == -1) hDisconnect();
		return r;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		fAcceded = true;
		int r = in.read(b, off, len);
		if (r == -1) hDisconnect();
		return r;
	}

	public int read(byte[] b) throws IOException {
		fAcceded = true;
		int r = in.read(b);
		if (r == -1) hDisconnect();
		return r;
	}

	public void reset() throws IOException {
		fAcceded = true;
		in.reset();
	}

    public long skip(long n) throws IOException {
		fAcceded = true;
    	return in.skip(n);
    }
    
    /**
     * When a description is given, it names the stream in the controller's timeout log.
     */
    public String toString() {
    	return fDescription != null ? fDescription : super.toString();
    }
	
}
