package com.velvevo.s.co.source;

import java.io.ObjectStreamException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Base des systèmes de sources : un système crée sa source racine (getRootSource) et publie sa
 * définition (publishDefinition) sous la forme que relit son loader.
 * <br>Le système est l'espace de stockage de ses sources ; il garde son propriétaire et, si ce
 * propriétaire est lui-même un espace de stockage, lui confie la sérialisation des sources.
 */
public abstract class SourceSystemBase implements IHStockSpace {

  /**
   * When the owner is an IHStockSpace, source serialization is handed to it.
   */
  protected Object fOwner = null;

  public void setOwner(Object pOwner) {
    fOwner = pOwner;
  }

  public Object getOwner() {
    return fOwner;
  }

  /** Source racine du système. */
  public abstract IHSource getRootSource();

  /** Ecrit la définition du système (type de son loader et paramètres). */
  public abstract void publishDefinition(ContentHandler pHandler) throws SAXException;

  /**
   * Confié à l'espace propriétaire ; sans espace propriétaire, la source est sérialisée à null
   * (comme une source sans espace de stockage).
   */
  public Object wWriteReplace(String pUri, long pTimeStamp) throws ObjectStreamException {
    // The owner is checked on every call, so changing it later changes where sources are
    // serialized.
    if (fOwner instanceof IHStockSpace) return ((IHStockSpace) fOwner).wWriteReplace(pUri, pTimeStamp);
    return null;
  }
}
