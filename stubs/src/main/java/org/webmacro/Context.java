/*
 * Stand-in for WebMacro's org.webmacro.Context (no registry serves WebMacro): the variables a template reads,
 * held in an Apache Velocity context.
 */
package org.webmacro;

import org.apache.velocity.VelocityContext;

public class Context {

  protected final Broker fBroker;
  protected final VelocityContext fVelocityContext = new VelocityContext();

  public Context(Broker pBroker) {
    fBroker = pBroker;
  }

  public Object put(Object pName, Object pValue) {
    return fVelocityContext.put(String.valueOf(pName), pValue);
  }

  public VelocityContext getVelocityContext() {
    return fVelocityContext;
  }
}
