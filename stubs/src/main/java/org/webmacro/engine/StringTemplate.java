/*
 * Stand-in for WebMacro's org.webmacro.engine.StringTemplate (no registry serves WebMacro): a template given as
 * a string.
 */
package org.webmacro.engine;

import java.io.Reader;
import java.io.StringReader;

import org.webmacro.Broker;

public class StringTemplate extends WMTemplate {

  protected final String fString;

  public StringTemplate(Broker pBroker, String pText) {
    super(pBroker);
    fString = pText;
  }

  protected Reader xGetReader() {
    return new StringReader(fString);
  }
}
