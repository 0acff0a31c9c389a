package com.velvevo.src.search;

/**
 * Levée par un itérateur pour interrompre la lecture de sa source ; l'itérateur propriétaire la
 * reconnaît par {@link #getOwner()} et laisse passer celles des autres.
 */
public class StopIterate extends RuntimeException {

  protected Object fOwner;

  public StopIterate(Object pOwner) {
    // There is no cause, and suppression and the stack trace are disabled, so throwing it to stop
    // an iteration costs little. pOwner must be non-null.
    super("Iteration stopped by " + pOwner.getClass().getName(), null, false, false);
    fOwner = pOwner;
  }

  public Object getOwner() {
    return fOwner;
  }
}
