/*
 * Holds a fixed data value whose content is either an inline String or an IHSource that is read on
 * demand. Text longer than the content manager's in-memory limit, or text set by reference, ends
 * up as a source. Every accessor checks whether fContent is exactly a String: inline text is
 * returned or written directly, and a source is read in the charset from xGetEncoding. The setters
 * pass text through xSetStaticValue, which subclasses override to transform the value before the
 * size check. Both static fields are shared by all instances.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.mime.HMimeMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.Reader;
import java.io.Writer;

import org.w3c.dom.Element;

public class WDonneeFixe implements IWADonnee, IWSDonnee, IHDonneeCalculate, Cloneable {

  /**
   * Charset used by xGetEncoding when fMime is null or carries no charset.
   */
  public static String sEncodingFileRef = "UTF-8";

  public static boolean sCopyRef = false;

  /**
   * Holds either a String or an IHSource, and xSetStaticValue stores the empty string for null
   * input. The type test is getClass() != String.class, so anything that is not exactly a String
   * is cast to IHSource.
   */
  protected Object fContent = "";

  /**
   * Null means no MIME type is set: the dialog-aware hGetMime then reports text/plain, while the
   * no-argument hGetMime returns null.
   */
  protected String fMime = null;


  /**
   * Inline text is already a final value, so this object is returned. A source is wrapped in a new
   * HDonneeCalculate together with the dialog and contexts.
   */
  public final IHDonneeCalculate hCalculate(IHDialog pDialog, Object pContext, Object pContexteDefaut) throws Exception {
    if (this.fContent.getClass() != String.class) {
      return new HDonneeCalculate(pDialog, this, pContext, pContexteDefaut);
    } else {
      return this;
    }
  }

  public final int hGetLevel() {
    return 1;
  }

  public final String hGetMime(IHDialog pElement, Object pContext, Object pContexteDefaut) throws Exception {
    return (this.fMime == null) ? "text/plain" : this.fMime;
  }

  public final String hGetUrlRessource(IHDialog pElement, Object pContext, Object pContexteDefaut) throws Exception {
    // Only a source has a URI to report; inline text throws.
    if (this.fContent.getClass() != String.class) {
      return ((IHSource) this.fContent).hGetUri();
    } else {
      throw new Exception("Cette donnée n'est pas une ressource statique.");
    }
  }

  public final String hGetValue(IHDialog pElement, Object pContext, Object pContexteDefaut) throws Exception {
    if (this.fContent.getClass() != String.class) {
      // The source's reported size is passed to HStream.hGetString along with the reader.
      return HStream.hGetString(((IHSource) this.fContent).hGetReader(this.xGetEncoding()), ((IHSource) this.fContent).hGetSize());
    } else {
      return (String) this.fContent;
    }
  }

  public final boolean hIsRessourceRef(IHDialog pElement, Object pContext, Object pContexteDefaut) throws Exception {
    if (this.fContent.getClass() != String.class) {
      return true;
    } else {
      return false;
    }
  }

  public final void hWriteValue(Writer out, IHDialog pElement, Object pContext, Object pContexteDefaut) throws Exception {
    if (this.fContent.getClass() != String.class) {
      Reader reader = ((IHSource) this.fContent).hGetReader(this.xGetEncoding());
      // A null reader means the source could not be opened, and the message names the source
      // through its toString.
      if (reader == null) throw HLogMgr.hNewException("Impossible de trouver la source : " + this.fContent);
      HStream.hWrite(reader, out);
    } else {
      out.write((String) this.fContent);
    }
  }

  public final String toString() {
    String s = "";
    // The simple class name is taken after the last dot, so com.velvevo.m.co.donnee.WDonneeFixe
    // gives WDonneeFixe.
    s += "<donnee type=\"" + this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1) + "\">";
    if (this.fContent != null) s += "<contenu><![CDATA[" + this.fContent + "]]></contenu>";
    if (this.fMime != null) s += "<mime>" + this.fMime + "</mime>";
    if (this.fContent.getClass() != String.class) {
      s += "<ressource>oui</ressource>";
    } else {
      s += "<ressource>non</ressource>";
    }
    return s + "</donnee>";
  }

  public final IWADonnee wSetComposant(IWComposant pComposant, Element pNoeud, IHSource pSource) throws Exception {
    return this;
  }

  public void wSetMime(String pValue) {
    this.fMime = (pValue == null) ? null : pValue.intern();
  }

  public void wSetValue(IHComposantType pComposant, String pValue, IHContextDonnee pContext) throws Exception {
    this.xSetStaticValue(pComposant, pValue);
  }

  public final void wSetValue(IWService pServiceParent, String pValeur, IHSource pSource) throws Exception {
    this.xSetStaticValue(pServiceParent, pValeur);
  }

  public final void wSetValueParRef(IHComposantType pComposant, IHSource pValue) throws Exception {
    // With sCopyRef set, the source's full text goes through xSetStaticValue, so it may be written
    // again to a new publication if it exceeds the limit. Otherwise the source itself is stored,
    // skipping the size check and any subclass transformation.
    if (sCopyRef) {
      this.xSetStaticValue(pComposant, HStream.hGetString(pValue.hGetReader(this.xGetEncoding())));
    } else this.fContent = pValue;
  }

  public final void wSetValueParRef(IWService pServiceParent, IHSource pValue) throws Exception {
    if (sCopyRef) {
      this.xSetStaticValue(pServiceParent, HStream.hGetString(pValue.hGetReader(this.xGetEncoding())));
    } else this.fContent = pValue;
  }

  public final boolean wSetValueParSaxHandler(IHComposantType pComposant, HExtraitSaxHandler pPortionXml, IHContextDonnee pContext) throws Exception {
    return false;
  }

  public final boolean wSetValueParSaxHandler(IWService pServiceParent, HExtraitSaxHandler pPortionXml, IHSource pSource) throws Exception {
    return false;
  }


  /**
   * Example: with a limit of 1000, a 1200-character value is written to a new publication source
   * and that source is stored, while a 1000-character value stays inline because the test is
   * strictly greater.
   */
  protected void xSetStaticValue(IHComposantType pComposant, String pValue) throws Exception {
    if (pValue == null) this.fContent = "";
    else if (pValue.length() > pComposant.hGetUnivers().hGetContenuMgr().hGetMaxSizeDonneeInMem(pComposant)) {
      String nomPublication = pComposant.wNewPublicationRessource("");
      IHSource source = pComposant.hGetUnivers().hGetEspacePublications().hFindSource(nomPublication);
      // The charset comes from fMime both here and when reading back, so the two match only if the
      // MIME type is not changed in between. Closing the writer before the source is stored
      // flushes the text.
      Writer w = source.hGetWriter(this.xGetEncoding());
      w.write(pValue);
      w.close();
      this.fContent = source;
    } else this.fContent = pValue;
  }

  /**
   * Same steps as the other overload, with the limit and the publication taken from the service.
   */
  protected void xSetStaticValue(IWService pComposant, String pValue) throws Exception {
    if (pValue == null) this.fContent = "";
    else if (pValue.length() > pComposant.hGetUnivers().hGetContenuMgr().hGetMaxSizeDonneeInMem(pComposant)) {
      String nomPublication = pComposant.wNewPublicationRessource("");
      IHSource source = pComposant.hGetUnivers().hGetEspacePublications().hFindSource(nomPublication);
      Writer w = source.hGetWriter(this.xGetEncoding());
      w.write(pValue);
      w.close();
      this.fContent = source;
    } else this.fContent = pValue;
  }



  /**
   * hCalculate returns this object only when fContent is a String, matching these no-argument
   * accessors, which treat the content as inline text. Here a missing MIME type stays null.
   */
  public String hGetMime() throws Exception {
    return this.fMime;
  }

  public String hGetUrlRessource() throws Exception {
    throw new Exception("Cette donnée n'est pas une ressource statique.");
  }

  public String hGetValue() throws Exception {
    return (String) this.fContent;
  }

  public boolean hIsRessourceRef() throws Exception {
    return false;
  }

  public void hWriteValue(Writer out) throws Exception {
    out.write((String) this.fContent);
  }


  protected String xGetEncoding() {
    if (this.fMime != null) {
      String enc = HMimeMgr.hGetCharsetFromContentType(this.fMime);
      if (enc != null) return enc;
    }
    return sEncodingFileRef;
  }

}
