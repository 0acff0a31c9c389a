package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.src.ISrcNode;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.io.Writer;

import org.w3c.dom.Node;

/**
 * Donnée d'un service ou d'un agent : une valeur (texte, noeud, ressource) évaluée pour un dialogue
 * et ses contextes.
 */
public interface IData {

  /**
   * Donnée vide d'agent et de service (IAgentData.NULL, IServiceData.NULL) : "" en text/plain, sans
   * ressource ; elle ne reçoit pas de valeur.
   */
  public static final IAgentData NULL = new Null();

  /** Noeud vide : fragment sans enfant, valeur d'une donnée noeud qui n'en a pas reçu. */
  public static final Node NULL_NODE = HDonneeUtils.hCreateDoc().createDocumentFragment();

  /** Valeur évaluée une fois pour le dialogue et les contextes donnés. */
  public IComputedData compute(IHDialog pDialog, Object pContext, Object pContextDefault, boolean pDebug) throws Exception;

  /** Niveau de calcul de la donnée (1 : valeur fixe ; plus élevé : dépend du dialogue). */
  public int getLevel() throws Exception;

  public String getString(IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception;

  /** La valeur sous son nom de l'ancienne génération (IHDonnee) : getString. */
  public default String hGetValue(IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception {
    return getString(pDialog, pContext, pContextDefault);
  }

  public Node getNode(IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception;

  /** Type mime de la valeur. */
  public String getMime(IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception;

  /** Vrai si la valeur est une ressource désignée par une url. */
  public boolean isResRef(IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception;

  /** Url de la ressource, pour une valeur qui en est une. */
  public String getUrlRes(IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception;

  public void writeValue(Writer pWriter, IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception;

  /**
   * La donnée vide : son propre calcul, et la même instance après désérialisation.
   */
  public static final class Null implements IAgentData, IServiceData, IComputedData, Serializable {

    private static final long serialVersionUID = -2461318472503944519L;

    /**
     * Private, so IData.NULL is the only instance built here. readResolve maps any deserialized
     * copy back to it.
     */
    private Null() {
    }

    /**
     * Every Null equals every other, so a copy that did not pass through readResolve still equals
     * IData.NULL.
     */
    public boolean equals(Object pObject) {
      return pObject instanceof Null;
    }

    public int hashCode() {
      // Consistent with equals: all Null instances share one hash.
      return Null.class.hashCode();
    }

    /**
     * Deserialization yields IData.NULL itself, so identity checks against NULL still hold after a
     * round trip.
     */
    public Object readResolve() throws ObjectStreamException {
      return IData.NULL;
    }

    /**
     * The empty data is already its own computed value.
     */
    public IComputedData compute(IHDialog pDialog, Object pContext, Object pContextDefault, boolean pDebug) {
      return this;
    }

    public int getLevel() {
      // Level 1: the value never depends on the dialogue.
      return 1;
    }

    public String getString(IHDialog pDialog, Object pContext, Object pContextDefault) {
      return "";
    }

    public String getString() {
      return "";
    }

    public Node getNode(IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception {
      return getNode();
    }

    public Node getNode() throws Exception {
      // A node is built from "" on each call; NULL_NODE is not returned here.
      return HDonneeUtils.hGetNodeFromString("");
    }

    public String getMime(IHDialog pDialog, Object pContext, Object pContextDefault) {
      return "text/plain";
    }

    public String getMime() {
      return "text/plain";
    }

    public boolean isResRef(IHDialog pDialog, Object pContext, Object pContextDefault) {
      return false;
    }

    public boolean isResRef() {
      return false;
    }

    public String getUrlRes(IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception {
      return getUrlRes();
    }

    public String getUrlRes() throws Exception {
      // isResRef is always false, so asking for a url always fails.
      throw new Exception("Cette donnée n'est pas une ressource statique.");
    }

    /**
     * Writes nothing, which matches the value "".
     */
    public void writeValue(Writer pWriter, IHDialog pDialog, Object pContext, Object pContextDefault) {
    }

    public void writeValue(Writer pWriter) {
    }

    /**
     * The same empty data serves every component.
     */
    public IAgentData wSetComposant(IWComposant pComposant, XPathContext pContext) {
      return this;
    }

    public void wSetValue(IHComposantType pComposantType, String pValue, IHContextDonnee pContext) {
      // Null never takes a value, so setting one by text or by reference throws. The SAX variants
      // return false instead, which leaves the content to the handler.
      throw LogMgr.newException("Méthode sans objet pour une donnée Null.");
    }

    public void wSetValueParRef(IHComposantType pComposantType, ISrcNode pRef) {
      throw LogMgr.newException("Méthode sans objet pour une donnée Null.");
    }

    public boolean wSetValueParSaxHandler(IHComposantType pComposantType, FragmentSaxHandlerBase pSaxHandler, IHContextDonnee pContext) {
      return false;
    }

    public void wSetValue(IWService pService, String pValue, ISrcNode pSource) {
      throw LogMgr.newException("Méthode sans objet pour une donnée Null.");
    }

    public void wSetValueParRef(IWService pService, ISrcNode pRef) {
      throw LogMgr.newException("Méthode sans objet pour une donnée Null.");
    }

    public boolean wSetValueParSaxHandler(IWService pService, FragmentSaxHandlerBase pSaxHandler, ISrcNode pNode) {
      return false;
    }

    /**
     * The mime type is ignored, so getMime stays text/plain.
     */
    public void wSetMime(String pMime) {
    }
  }
}
