/*
 * Stand-in for WebMacro's org.webmacro.Broker (WebMacro is served by no registry): only the members that the
 * generators and pages call. The template language is handed on to Apache Velocity: a broker holds one
 * initialised Velocity runtime.
 */
package org.webmacro;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.velocity.runtime.RuntimeInstance;

public class Broker {

  protected final RuntimeInstance fEngine;

  protected Broker() {
    fEngine = new RuntimeInstance();
    fEngine.init();
  }

  public static Broker getBroker() {
    return new Broker();
  }

  public FastWriter getFastWriter(OutputStream pOut, String pEncoding) throws UnsupportedEncodingException {
    return new FastWriter(this, pOut, pEncoding);
  }

  public RuntimeInstance getEngine() {
    return fEngine;
  }
}
