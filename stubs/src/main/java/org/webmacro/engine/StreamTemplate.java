/*
 * Stand-in for WebMacro's org.webmacro.engine.StreamTemplate (no registry serves WebMacro): a template read
 * from a reader, once.
 */
package org.webmacro.engine;

import java.io.Reader;

import org.webmacro.Broker;

public class StreamTemplate extends WMTemplate {

  protected final Reader fReader;

  public StreamTemplate(Broker pBroker, Reader pReader) {
    super(pBroker);
    fReader = pReader;
  }

  protected Reader xGetReader() {
    return fReader;
  }
}
