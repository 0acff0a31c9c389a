/*
 * Checked exception with the four usual Exception constructors, each passing its message and/or
 * cause straight to the superclass.
 */
package com.velvevo.m.ge.generateur;

public class DestLockException extends Exception{

  public DestLockException() {
    super();
  }

  public DestLockException(String pMessage) {
    super(pMessage);
  }

  public DestLockException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }

  public DestLockException(Throwable pCause) {
    super(pCause);
  }

}
