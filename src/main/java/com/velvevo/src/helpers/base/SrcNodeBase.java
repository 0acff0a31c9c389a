/*
 * Base for nodes that keep their place as a slash-separated URI in fUri; the name is the part
 * after the last slash. It answers the content, server and node aspects with itself. hGetUri and
 * hGetName forward to the node getters.
 */
package com.velvevo.src.helpers.base;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;

public abstract class SrcNodeBase extends SrcContentBase implements ISrcNode, Cloneable {

  protected String fUri = null;

  // -------------------------------------------
  // Implémentation ISrcContent
  // -------------------------------------------
  @Override
  public Object getAspect(ISrcAspectDef pType) throws Exception {
    // SrcContentBase.getAspect is not consulted; any type not matched here gives null.
    if (pType == ISrcContent.TYPE)
      return this;
    if (pType == ISrcServer.TYPE)
      return this;
    if (pType == ISrcNode.TYPE)
      return this;
    return null;
  }
  
  public String hGetUri() {
    return getSrcUri();
  }

  public String hGetName() {
    return getSrcName();
  }

  // -------------------------------------------
  // Implémentation ISrcNode
  // -------------------------------------------
  public String getSrcUri() {
    return fUri;
  }
  
  public String getSrcName() {
    // /a/b.txt gives b.txt, a URI with no slash is returned whole, a trailing slash gives an empty
    // name, and a null URI gives null.
    if (fUri != null) {
      int vPosName = fUri.lastIndexOf('/');
      if (vPosName >= 0) {
        return fUri.substring(vPosName + 1);
      }
      return fUri;
    }
    return null;
  }
  
  @Override
  public String toString() {
    return "<srcNode uri=\"" + getSrcUri() + "\"/>";
  }

}
