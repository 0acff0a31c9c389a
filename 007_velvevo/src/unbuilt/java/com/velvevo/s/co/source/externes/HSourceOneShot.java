/*
 * Wraps one InputStream handed in at construction and always presents it as content:
 * hGetInputStream returns that same stream object on every call, and hGetStatus always answers 1.
 */
package com.velvevo.s.co.source.externes;

import com.velvevo.s.co.source.HSourceNull;

import java.io.InputStream;

public class HSourceOneShot extends HSourceNull {
  //Source "One Shot" encapsulant un flux unique, toujours vue comme un contenu.
  private transient InputStream fInputStream = null;

  public HSourceOneShot (InputStream pInputStream) {
    fInputStream = pInputStream;
  }

  public final String toString() {
    return "<document type=\"One shot\"/>";
  }

  public InputStream hGetInputStream() throws Exception {
    return fInputStream;
  }

  /**
   * Status 1 is the code other sources use for readable content, so callers treat this wrapper as
   * a file.
   */
  public int hGetStatus() throws Exception   {
    return 1;
  }

  private static final long serialVersionUID = -1876254614728632638L;

}
