/*
 * Represents absent data as a null object. It reads as empty text/plain content, writes nothing,
 * is never a resource reference and computes to itself. Setters that would give it a value throw,
 * while the MIME setter and the XML-extract setters do nothing or report false. Deserialized
 * copies are replaced by IHDonnee.NULL, and every WDonneeNull compares equal to every other.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.io.Writer;

import org.w3c.dom.Element;

public class WDonneeNull implements IWADonnee, IWSDonnee, IHDonneeCalculate, Cloneable, Serializable {

  private static final long serialVersionUID = 8044026497662997384L;

  public boolean equals(Object pObj) {
    // Any WDonneeNull, including a clone, is equal; any other object, and null, is not.
    return pObj instanceof WDonneeNull;
  }

  /**
   * Already a final value, so no dialog or context is needed.
   */
  public final IHDonneeCalculate hCalculate(IHDialog pDialog, Object pContext, Object pContexteDefaut) throws Exception {
    return this;
  }

  public final int hGetLevel() {
    return 1;
  }

  public final String hGetMime(IHDialog pElement, Object pContext, Object pContexteDefaut) throws Exception {
    return "text/plain";
  }

  public final String hGetUrlRessource(IHDialog pElement, Object pContext, Object pContexteDefaut) throws Exception {
    throw new Exception("Cette donnée n'est pas une ressource statique.");
  }

  public final String hGetValue(IHDialog pElement, Object pContext, Object pContexteDefaut) {
    return "";
  }

  public final boolean hIsRessourceRef(IHDialog pElement, Object pContext, Object pContexteDefaut) {
    return false;
  }

  public final void hWriteValue(Writer pOut, IHDialog pElement, Object pContext, Object pContexteDefaut) throws Exception {
    return;
  }

  /**
   * Replaces each deserialized object with the shared IHDonnee.NULL, so comparisons by identity
   * with that constant still hold after serialization.
   */
  public final Object readResolve() throws ObjectStreamException {
    return IHDonnee.NULL;
  }

  public final IWADonnee wSetComposant(IWComposant pComposant, Element noeudComposant, IHSource expediteur) throws Exception {
    return this;
  }

  /**
   * Ignored, since the MIME type is always text/plain.
   */
  public final void wSetMime(String pValue) {
  }

  public final void wSetValue(IHComposantType pComposant, String pValue, IHContextDonnee pContext) throws Exception {
    // Giving a value to null data is refused with an exception built by HLogMgr; the other value
    // and reference setters do the same.
    throw HLogMgr.hNewException("Méthode sans objet pour une donnée Null.");
  }

  public final void wSetValue(IWService pServiceParent, String pValeur, IHSource pSource) throws Exception {
    throw HLogMgr.hNewException("Méthode sans objet pour une donnée Null.");
  }

  public final void wSetValueParRef(IHComposantType pComposant, IHSource pValue) throws Exception {
    throw HLogMgr.hNewException("Méthode sans objet pour une donnée Null.");
  }

  public final void wSetValueParRef(IWService pServiceParent, IHSource pValue) throws Exception {
    throw HLogMgr.hNewException("Méthode sans objet pour une donnée Null.");
  }

  public final boolean wSetValueParSaxHandler(IHComposantType pComposant, HExtraitSaxHandler pPortionXml, IHContextDonnee pContext) throws Exception {
    // Reports false instead of throwing, unlike the value setters.
    return false;
  }

  public final boolean wSetValueParSaxHandler(IWService pServiceParent, HExtraitSaxHandler pPortionXml, IHSource pSource) throws Exception {
    return false;
  }

  public final String hGetMime() throws Exception {
    return "text/plain";
  }

  public final String hGetUrlRessource() throws Exception {
    throw new Exception("Cette donnée n'est pas une ressource statique.");
  }

  public final String hGetValue() throws Exception {
    return "";
  }

  public final boolean hIsRessourceRef() throws Exception {
    return false;
  }

  /**
   * Writes nothing, matching the empty value from hGetValue.
   */
  public void hWriteValue(Writer pOut) throws Exception {
  }

}
