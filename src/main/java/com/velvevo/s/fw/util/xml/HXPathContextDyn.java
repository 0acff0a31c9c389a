/*
 * Extends Xalan's XPathContext to build DTMs from SAX input and to record the public and system
 * ids of the parsed document's DOCTYPE. The owner object returned by getOwnerObject can be
 * replaced after construction through hSetOwnerObject. hGetDtm takes either a reader from
 * HPoolXmlReader (namespaces on, no external DTD, no validation) or a reader supplied by the
 * caller. When asked, it wraps the reader in XKeepLexicalDetails and then hands a SAXSource to
 * getDTM. The wrapper's startDTD writes the ids into this context, so hGetDoctypeSystem and
 * hGetDoctypePublic give meaningful values only after such a parse. The ids remain stored until
 * the next parse that reports a DOCTYPE.
 */
package com.velvevo.s.fw.util.xml;

import com.velvevo.s.fw.log.HLogMgr;

import java.io.InputStream;

import javax.xml.transform.sax.SAXSource;

import org.apache.xml.dtm.DTM;
import org.apache.xpath.XPathContext;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.XMLFilterImpl;

public class HXPathContextDyn extends XPathContext {
  
  /**
   * Sits between the parser and the DTM builder. In setParent it registers itself as the parent's
   * lexical handler. Each lexical event is forwarded to any handler the consumer later sets, and
   * startDTD first copies the DOCTYPE ids into the context.
   */
  public static class XKeepLexicalDetails extends XMLFilterImpl implements LexicalHandler{
    protected LexicalHandler fLexicalHandler;
    private final HXPathContextDyn context;
    public XKeepLexicalDetails(final HXPathContextDyn pContext) {
      super();
      context = pContext;
      fLexicalHandler = null;
    }
    /**
     * XMLFilterImpl's constructor calls setParent, so the override registers this filter on the
     * parent before context is assigned; setParent does not read context.
     */
    public XKeepLexicalDetails(final HXPathContextDyn pContext,   XMLReader pParent) {
      super(pParent);
      context = pContext;
      fLexicalHandler = null;
    }
    
    @Override
    public void comment(char[] ch, int start, int length) throws SAXException {
      if (fLexicalHandler != null) fLexicalHandler.comment(ch, start, length);
    }
    @Override
    public void endCDATA() throws SAXException {
      if (fLexicalHandler != null) fLexicalHandler.endCDATA();
    }
    @Override
    public void endDTD() throws SAXException {
      if (fLexicalHandler != null) fLexicalHandler.endDTD();
    }
    @Override
    public void endEntity(String name) throws SAXException {
      if (fLexicalHandler != null) fLexicalHandler.endEntity(name);
    }
    @Override
    public void startCDATA() throws SAXException {
      if (fLexicalHandler != null) fLexicalHandler.startCDATA();
    }
    @Override
    public void startDTD(String name, String publicId, String systemId) throws SAXException {
      // Stored before forwarding; either id is null when the DOCTYPE omits it.
      context.fPublicDoctype = publicId;
      context.fSystemDoctype = systemId;
      if (fLexicalHandler != null) fLexicalHandler.startDTD(name, publicId, systemId);
    }
    @Override
    public void startEntity(String name) throws SAXException {
      if (fLexicalHandler != null) fLexicalHandler.startEntity(name);
    }
    @Override
    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
      // A LexicalHandler set by the DTM builder is held here instead of going to the parent, so
      // the parent keeps sending events to this filter. Any other property, or a value that is not
      // a LexicalHandler, goes through XMLFilterImpl.
      if (name.equals("http://xml.org/sax/properties/lexical-handler") && (value instanceof LexicalHandler)) {
        fLexicalHandler = (LexicalHandler)value;
      } else {
        super.setProperty(name, value);
      }
    }
    @Override
    public void setParent(XMLReader pParent) {
      super.setParent(pParent);
      // If the parent rejects the property, the error is only logged. Parsing then goes on without
      // lexical events, and the doctype ids stay unset.
      try {
        pParent.setProperty("http://xml.org/sax/properties/lexical-handler", this);
      } catch (Exception e) {
        HLogMgr.hPublishException(e);
      }
    }
  }

  /**
   * While null, the owner passed to the constructor is returned.
   */
  protected Object fDynOwner = null;
  /**
   * Les informations de la doctype du document chargé
   * (renseignées lorsque le reader est enveloppé dans un XKeepLexicalDetails).
   */
  protected String fSystemDoctype = null, fPublicDoctype = null; 
  public HXPathContextDyn(final Object pOwnerObj) {
    super(pOwnerObj);
  }

  public HXPathContextDyn() {
    super();
  }
  
  @Override
  public Object getOwnerObject() {
    if (fDynOwner==null)
      return super.getOwnerObject();
    else
      return fDynOwner;
  }

  public void hSetOwnerObject(final Object pDynOwner) {
    fDynOwner = pDynOwner;
  }
  
  public String hGetDoctypeSystem(){
    return fSystemDoctype;
  }

  public String hGetDoctypePublic(){
    return fPublicDoctype;
  }
  
  public DTM hGetDtm(InputStream entree, ErrorHandler pErrorHandler, boolean pSaveDoctype) throws Exception{
    // On utilise le domaine de nom
    XMLReader vXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false, false);  // Le mode courant ne permet pas de valider.
    // Keeps the unwrapped reader so that the same object handed out by the pool is given back in
    // finally, even after wrapping.
    final XMLReader vPooledReader = vXmlReader;
    try{
      if (pSaveDoctype)
        vXmlReader = new XKeepLexicalDetails(this, vXmlReader);
      // On a wrapped reader, XMLFilterImpl relays the parent's errors to this handler.
      if (pErrorHandler!=null) vXmlReader.setErrorHandler(pErrorHandler);
      return getDTM(new SAXSource(vXmlReader,  new InputSource(entree)), false, null, false, false);
    }finally{
      HPoolXmlReader.hGet().hFreeXmlReader(vPooledReader);
    }
  }
  
  /**
   * The caller's reader is used as is and is not given back to HPoolXmlReader.
   */
  public DTM hGetDtm(XMLReader pXmlReader, InputSource pSource, boolean pSaveDoctype) throws Exception{
    if (pSaveDoctype)
      pXmlReader = new XKeepLexicalDetails(this, pXmlReader);
    return getDTM(new SAXSource(pXmlReader, pSource), false, null, false, false);
  }
  
  /**
   * Kept empty so that the owner object and doctype ids survive a reset.
   */
  @Override
  public void reset() {
    // Volontairement vide : le contexte n'est pas réinitialisé.
  }
}
