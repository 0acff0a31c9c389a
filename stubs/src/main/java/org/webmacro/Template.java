/*
 * Stand-in for WebMacro's org.webmacro.Template (no registry serves WebMacro): the members its callers use.
 */
package org.webmacro;

import java.io.IOException;

public interface Template {

  public void setName(String pName);

  public void parse() throws IOException, PropertyException;

  public void write(FastWriter pOut, Context pContext) throws IOException, PropertyException;
}
