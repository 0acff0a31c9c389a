/*
 * Exposes one caller-supplied InputStream as a source file, with size, last-update time and
 * content type fixed at construction and a status that always reports 1, the value WSourceElemFs
 * uses for a plain file. The same stream object is returned on every call, so all callers share it
 * and its read position.
 */
package com.velvevo.s.co.source.externes;

import com.velvevo.s.co.source.HSourceNull;

import java.io.InputStream;

public class HSourceOneShot extends HSourceNull {

  /**
   * Transient, so the stream is not written when the object is serialized.
   */
  private transient InputStream fInputStream = null;
  private int fLen = 0;
  private long fLastUpdt = 0;
  private String fContentType = null;

  /**
   * With this constructor, size and date stay 0 and the content type stays null.
   */
  public HSourceOneShot(InputStream pInputStream) {
    fInputStream = pInputStream;
  }
  
  public HSourceOneShot(InputStream pInputStream, int pLen, long pLastUpdt, String pContentType) {
    fInputStream = pInputStream;
    fLen = pLen;
    fLastUpdt = pLastUpdt;
    fContentType = pContentType;
  }

  public final String toString(){
    return "<document type=\"One shot\"/>";
  }

  @Override
  public InputStream hGetInputStream() throws Exception {
    return fInputStream;
  }

  @Override
  public int hGetStatus() throws Exception {
    return 1;
  }
  
  @Override
  public long hGetLastModifWithChilds() throws Exception {
    return fLastUpdt;
  }
  
  @Override
  public int hGetSize() throws Exception {
    return fLen;
  }

  @Override
  public String hGetContentType() throws Exception {
    return fContentType;
  }

  private static final long serialVersionUID = -1876254614728632638L;
}
