/*
 * Pairs a link's local reference with the id of its target document, both set in the constructor;
 * getTargetId returns that docId.
 */
package org.renterio.scenari.model.impl;

import org.renterio.scenari.model.ScenariLink;

public class ScenariLinkImpl implements ScenariLink {

  protected String localRef;
  protected String docId;
  
  public ScenariLinkImpl(String pLocalRef, String pDocId) {
    localRef = pLocalRef;
    docId = pDocId;
  }

  public String getLocalRef() {
    return localRef;
  }

  public String getTargetId() {
    return docId;
  }

}
