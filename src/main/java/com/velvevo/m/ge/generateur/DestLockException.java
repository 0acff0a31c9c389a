/*
 * Checked exception with an optional message and cause; AntGenerator.wPrepareGen declares it among
 * the exceptions it may throw.
 */
package com.velvevo.m.ge.generateur;

public class DestLockException extends Exception {
  public DestLockException() {
    super();
  }

  public DestLockException(String message) {
    super(message);
  }

  public DestLockException(String message, Throwable cause) {
    super(message, cause);
  }

  public DestLockException(Throwable cause) {
    super(cause);
  }

}
