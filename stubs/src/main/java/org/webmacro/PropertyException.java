/*
 * Stand-in for WebMacro's org.webmacro.PropertyException (no registry serves WebMacro): a template that can't
 * be parsed or evaluated; the cause is the error Velocity met.
 */
package org.webmacro;

public class PropertyException extends Exception {

  public PropertyException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }

  private static final long serialVersionUID = 1L;
}
