/*
 * Holds a resource's metadata and content stream: item id, uri, length, last change date, folder
 * flag and an InputStream. Each value is set and read back directly, with no checks. It carries no
 * properties: hGetProperties returns an empty iterator, and hGetProperty returns null for any
 * name.
 */
package com.velvevo.m.bdp.itemcontent.base;

import com.velvevo.m.bdp.itemcontent.IHResource;
import com.velvevo.m.bdp.itemcontent.IHResourceProps;
import com.velvevo.s.fw.utils.HCollections;

import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;

public class XResource implements IHResource, IHResourceProps {
	protected int fIdItem = 0;

	/**
	 * Zero until hSetLength is called; values are stored as given, with no range check.
	 */
	protected int fLength = 0;

	protected String fUriRes = null;

	/**
	 * Only stored and returned; this class neither opens nor closes the stream, so the caller
	 * reading it through hGetInputStream must close it.
	 */
	protected InputStream fInputStream = null;
	
	/**
	 * Backs hGetLastModif; it stays null until hSetLastModif is called.
	 */
	protected Date fLastUpdt = null;
	
	protected boolean fIsFolder = false;

	final public InputStream hGetInputStream() throws Exception {
		return fInputStream;
	}

	final public int hGetIdItem() throws Exception {
		return fIdItem;
	}

	final public String hGetUriRes() throws Exception {
		return fUriRes;
	}

	final public int hGetLength() throws Exception {
		return fLength;
	}
	final public Date hGetLastModif() throws Exception {
		return fLastUpdt;
	}

  public Iterator hGetProperties() throws Exception {
    return HCollections.hEmptyIterator();
  }

  public String hGetProperty(String pName) throws Exception {
    return null;
  }
	
	
	/**
	 * This getter is not final, unlike the field getters above, so a subclass may work out the
	 * folder flag itself instead of using fIsFolder.
	 */
	public boolean hIsFolder() throws Exception {
		return fIsFolder;
	}


	public void hSetLength(int pLength) throws Exception {
		fLength = pLength;
	}

	public void hSetUriRes(String pUriRes) throws Exception {
		fUriRes = pUriRes;
	}
	
	public void hSetLastModif(Date pLastUpdt) throws Exception {
		fLastUpdt = pLastUpdt;
	}

	public void hSetIdItem(int pIdItem) throws Exception {
		fIdItem = pIdItem;
	}

	public void hSetInputStream(InputStream pInputStream) throws Exception {
		fInputStream = pInputStream;
	}
	
	public void hSetIsFolder(boolean pIsFolder) throws Exception {
		fIsFolder = pIsFolder;
	}
}
