/*
 * Shared defaults for content types: only the ISrcContent aspect is answered, with the object
 * itself, and the content type is null. The plain modification time is taken from
 * getLastModifWithChildren, which subclasses supply.
 */
package com.velvevo.src.helpers.base;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;

public abstract class SrcContentBase implements ISrcContent, Cloneable {
  
  // -------------------------------------------
  // Implémentation ISrcContent
  // -------------------------------------------
  public Object getAspect(ISrcAspectDef pType) throws Exception {
    if (pType == ISrcContent.TYPE) return this;
    return null;
  }
  
  public long getLastModif() throws Exception {
    return getLastModifWithChildren();
  }
  
  public String getContentType() throws Exception {
    return null;
  }
}
