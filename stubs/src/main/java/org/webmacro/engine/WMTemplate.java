/*
 * Stand-in for WebMacro's org.webmacro.engine.WMTemplate (no registry serves WebMacro): a template read once
 * from its source and evaluated by Apache Velocity (the template language is Velocity's).
 */
package org.webmacro.engine;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.VelocityException;
import org.webmacro.Broker;
import org.webmacro.Context;
import org.webmacro.FastWriter;
import org.webmacro.PropertyException;

public abstract class WMTemplate implements org.webmacro.Template {

  protected final Broker fBroker;
  protected String fName = "template";
  protected String fText = null;

  protected WMTemplate(Broker pBroker) {
    fBroker = pBroker;
  }

  /** The text of the template. */
  protected abstract Reader xGetReader() throws IOException;

  public void setName(String pName) {
    fName = pName;
  }

  /** Reads the template once and checks its syntax. */
  public void parse() throws IOException, PropertyException {
    StringWriter vText = new StringWriter();
    try (Reader vReader = xGetReader()) {
      vReader.transferTo(vText);
    }
    try {
      org.apache.velocity.Template vTemplate = new org.apache.velocity.Template();
      vTemplate.setName(fName);
      fBroker.getEngine().parse(new java.io.StringReader(vText.toString()), vTemplate);
    } catch (Exception e) {
      throw new PropertyException("Template '" + fName + "': " + e.getMessage(), e);
    }
    fText = vText.toString();
  }

  public void write(FastWriter pOut, Context pContext) throws IOException, PropertyException {
    if (fText == null) parse();
    try {
      fBroker.getEngine().evaluate(pContext.getVelocityContext(), pOut, fName, fText);
    } catch (MethodInvocationException e) {
      throw new PropertyException("Template '" + fName + "': " + e.getMessage(), e.getCause() != null ? e.getCause() : e);
    } catch (VelocityException e) {
      throw new PropertyException("Template '" + fName + "': " + e.getMessage(), e);
    }
    pOut.flush();
  }
}
