/*
 * A SAX exception that the component type loader throws to end a parse once the root definition
 * has been read; SINGLETON is the shared instance that is thrown.
 */
package com.velvevo.m.co.composant;

import org.xml.sax.SAXException;

public class LoadOnlyRootDefSaxException extends SAXException {
  
  public static final LoadOnlyRootDefSaxException SINGLETON = new LoadOnlyRootDefSaxException("Root definition loaded");
  
  public LoadOnlyRootDefSaxException(Exception exception) {
    super(exception);
  }
  
  public LoadOnlyRootDefSaxException(String message) {
    super(message);
  }
  
  public LoadOnlyRootDefSaxException(String message, Exception exception) {
    super(message, exception);
  }
}
