/*
 * Holds a fixed value for service or agent data, either inline text or a source node that is read
 * again on each request. The setters put a String or an ISrcNode into fContent, and every reader
 * branches on that type: text is returned or written as is, while a node is opened through
 * xNewReader with the charset taken from fMime or else sEncodingFileRef. compute and wSetComposant
 * both return this, so one instance serves every dialog, context and component, and the level is
 * always 1.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.s.fw.util.mime.HMimeMgr;
import com.velvevo.src.ISrcNode;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

import org.w3c.dom.Node;

/**
 * Donnée fixe d'un service : fContent est le texte lui-même (valeur en ligne) ou le noeud source
 * désigné par référence, lu à chaque demande. Elle est sa propre valeur calculée. Elle sert aussi
 * de donnée d'agent, reçue du composant type et la même pour tous ses composants.
 */
public class WDonneeFixe implements IServiceData, IAgentData, IComputedData, java.io.Serializable {

  /** Encodage des sources référencées quand le type mime n'en donne pas. */
  public static String sEncodingFileRef = "UTF-8";

  /** Texte (String) ou noeud source (ISrcNode). */
  protected Object fContent = "";

  protected String fMime = null;

  /**
   * No separate computed object is built because the value depends on neither the dialog, the
   * contexts nor the debug flag.
   */
  public IComputedData compute(IHDialog pDialog, Object pContext, Object pContextDefault, boolean pDebug) {
    return this;
  }

  public final int getLevel() {
    return 1;
  }

  public final String getString(IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception {
    return getString();
  }

  /**
   * A referenced source is read in full on every call, so later changes to the file show up in the
   * next value.
   */
  public final String getString() throws Exception {
    if (fContent instanceof String) return (String) fContent;
    StringBuilder vBuf = new StringBuilder();
    try (Reader vReader = xNewReader()) {
      char[] vChars = new char[4096];
      // The loop stops when read returns -1; a read that returns zero characters appends nothing
      // and the loop continues.
      for (int vRead = vReader.read(vChars); vRead >= 0; vRead = vReader.read(vChars)) vBuf.append(vChars, 0, vRead);
    }
    return vBuf.toString();
  }

  public final Node getNode(IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception {
    return getNode();
  }

  /**
   * The node is parsed from the text, so a referenced source is read again each time.
   */
  public final Node getNode() throws Exception {
    return HDonneeUtils.hGetNodeFromString(getString());
  }

  public final String getMime(IHDialog pDialog, Object pContext, Object pContextDefault) {
    return getMime();
  }

  /**
   * A mime of null, including one set by wSetMime(null), falls back to text/plain.
   */
  public final String getMime() {
    return fMime == null ? "text/plain" : fMime;
  }

  public final boolean isResRef(IHDialog pDialog, Object pContext, Object pContextDefault) {
    return isResRef();
  }

  /**
   * Only wSetValueParRef stores a non-String value, so this is true exactly after a reference and
   * false after any inline value.
   */
  public final boolean isResRef() {
    return !(fContent instanceof String);
  }

  public final String getUrlRes(IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception {
    return getUrlRes();
  }

  public final String getUrlRes() throws Exception {
    if (fContent instanceof String) throw new Exception("Cette donnée n'est pas une ressource statique.");
    return ((ISrcNode) fContent).getSrcUri();
  }

  public final void writeValue(Writer pWriter, IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception {
    writeValue(pWriter);
  }

  /**
   * A referenced source is streamed into pWriter through transferTo, without first building the
   * whole content as a String.
   */
  public final void writeValue(Writer pWriter) throws Exception {
    if (fContent instanceof String) {
      pWriter.write((String) fContent);
      return;
    }
    try (Reader vReader = xNewReader()) {
      vReader.transferTo(pWriter);
    }
  }

  public void wSetMime(String pMime) {
    fMime = pMime == null ? null : pMime.intern();
  }

  public final void wSetValue(IWService pService, String pValue, ISrcNode pSource) throws Exception {
    xSetStaticValue(pService, pValue);
  }

  /**
   * The reference replaces any earlier inline text, and a later wSetValue replaces the reference
   * in turn: the last setter called wins.
   */
  public final void wSetValueParRef(IWService pService, ISrcNode pRef) {
    fContent = pRef;
  }

  /**
   * Returning false leaves the SAX handler to read the element content itself.
   */
  public final boolean wSetValueParSaxHandler(IWService pService, FragmentSaxHandlerBase pSaxHandler, ISrcNode pNode) {
    return false;
  }

  public final IAgentData wSetComposant(IWComposant pComposant, XPathContext pContext) {
    return this;
  }

  public final void wSetValue(IHComposantType pComposantType, String pValue, IHContextDonnee pContext) throws Exception {
    xSetStaticValue(pComposantType, pValue);
  }

  public final void wSetValueParRef(IHComposantType pComposantType, ISrcNode pRef) {
    fContent = pRef;
  }

  public final boolean wSetValueParSaxHandler(IHComposantType pComposantType, FragmentSaxHandlerBase pSaxHandler, IHContextDonnee pContext) {
    return false;
  }

  /** Valeur en ligne reçue du composant type ; null donne "". */
  protected void xSetStaticValue(IHComposantType pComposantType, String pValue) throws Exception {
    // Subclasses override this method to transform the text before delegating here; fContent
    // always ends up a String, so isResRef then returns false.
    fContent = pValue == null ? "" : pValue;
  }

  /** Valeur en ligne ; null donne "". */
  protected void xSetStaticValue(IWService pService, String pValue) throws Exception {
    fContent = pValue == null ? "" : pValue;
  }

  protected Reader xNewReader() throws Exception {
    // The cast holds because every caller first returns early when fContent is a String.
    InputStream vInput = ((ISrcNode) fContent).newInputStream(false);
    // A missing stream becomes an exception that names the source instead of failing later on a
    // null.
    if (vInput == null) throw LogMgr.newException("Impossible de trouver la source : %s", fContent);
    return new InputStreamReader(vInput, Charset.forName(xGetEncoding()));
  }

  /** Le charset du type mime prime sur sEncodingFileRef. */
  protected String xGetEncoding() {
    // A charset found in the mime type wins; otherwise sEncodingFileRef is used, which is public,
    // static and shared by every instance.
    if (fMime != null) {
      String vEnc = HMimeMgr.hGetCharsetFromContentType(fMime);
      if (vEnc != null) return vEnc;
    }
    return sEncodingFileRef;
  }

  @Override
  public String toString() {
    // For a referenced source, the CDATA section holds the node's toString and not its content.
    return "<donnee type=\"" + getClass().getSimpleName() + "\"><contenu><![CDATA[" + fContent + "]]></contenu>"
        + (fMime != null ? "<mime>" + fMime + "</mime>" : "") + "<ressource>" + (isResRef() ? "oui" : "non") + "</ressource></donnee>";
  }
}
