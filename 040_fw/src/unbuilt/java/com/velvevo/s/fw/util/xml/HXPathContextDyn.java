/*
 * Parses XML from a stream or a caller-supplied SAX reader into a DTM through the inherited
 * getDTM, and can capture the document's public and system doctype ids along the way. When capture
 * is requested, the reader is wrapped in the inner filter. The filter installs itself as the
 * reader's lexical handler, records the ids on the enclosing context and forwards every lexical
 * event to whichever handler the DTM builder registers. The doctype fields are shared state
 * cleared at the start of each hGetDtm call, so the getters describe the most recent parse.
 */
package com.velvevo.s.fw.util.xml;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.xsldtm.xml.dtm.DTM;
import com.velvevo.xsldtm.xpath.XPathContext;

import java.io.InputStream;

import javax.xml.transform.sax.SAXSource;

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
    * SAX filter that sits between the parser and the DTM builder so it sees DTD events while still
    * passing all lexical events through.
    */
   public class XKeepLexicalDetails extends XMLFilterImpl implements LexicalHandler {

      public XKeepLexicalDetails() {
         super();
      }

      /**
       * XMLFilterImpl's constructor calls setParent, so this form registers the filter as the
       * parent's lexical handler immediately.
       */
      public XKeepLexicalDetails(XMLReader pParent) {
         super(pParent);
      }

      /**
       * Downstream handler given through setProperty; while null, lexical events are not
       * forwarded.
       */
      protected LexicalHandler fLexicalHandler = null;

      /**
       * @see org.xml.sax.ext.LexicalHandler#comment(char[], int, int)
       */
      public void comment(char[] ch, int start, int length) throws SAXException {
         if (fLexicalHandler != null) fLexicalHandler.comment(ch, start, length);
      }

      /**
       * @see org.xml.sax.ext.LexicalHandler#endCDATA()
       */
      public void endCDATA() throws SAXException {
         if (fLexicalHandler != null) fLexicalHandler.endCDATA();
      }

      /**
       * @see org.xml.sax.ext.LexicalHandler#endDTD()
       */
      public void endDTD() throws SAXException {
         if (fLexicalHandler != null) fLexicalHandler.endDTD();
      }

      /**
       * @see org.xml.sax.ext.LexicalHandler#endEntity(java.lang.String)
       */
      public void endEntity(String name) throws SAXException {
         if (fLexicalHandler != null) fLexicalHandler.endEntity(name);
      }

      /**
       * @see org.xml.sax.ext.LexicalHandler#startCDATA()
       */
      public void startCDATA() throws SAXException {
         if (fLexicalHandler != null) fLexicalHandler.startCDATA();
      }

      /**
       * @see org.xml.sax.ext.LexicalHandler#startDTD(java.lang.String, java.lang.String, java.lang.String)
       */
      public void startDTD(String name, String publicId, String systemId) throws SAXException {
         // The ids are recorded before forwarding. hGetDtm clears them before each parse, so a
         // document without a doctype leaves them null.
         HXPathContextDyn.this.fPublicDoctype = publicId;
         HXPathContextDyn.this.fSystemDoctype = systemId;
         if (fLexicalHandler != null) fLexicalHandler.startDTD(name, publicId, systemId);
      }

      /**
       * @see org.xml.sax.ext.LexicalHandler#startEntity(java.lang.String)
       */
      public void startEntity(String name) throws SAXException {
         if (fLexicalHandler != null) fLexicalHandler.startEntity(name);
      }

      /**
       * @see org.xml.sax.XMLReader#setProperty(java.lang.String, java.lang.Object)
       */
      @Override
      public void setProperty(String pName, Object pValue) throws SAXNotRecognizedException, SAXNotSupportedException {
         // The downstream handler is kept here instead of being passed to the parent. Passing it
         // on would replace this filter as the parent's lexical handler, and startDTD would then
         // never run here.
         if (pName.equals("http://xml.org/sax/properties/lexical-handler") && pValue instanceof LexicalHandler) fLexicalHandler = (LexicalHandler) pValue; //$NON-NLS-1$
         else super.setProperty(pName, pValue);
      }

      /**
       * @see org.xml.sax.helpers.XMLFilterImpl#setParent(org.xml.sax.XMLReader)
       */
      @Override
      public void setParent(XMLReader parent) {
         super.setParent(parent);
         try {
            // Hooks this filter into the parent's lexical events. A failure is only logged, and
            // the doctype ids then stay null.
            parent.setProperty("http://xml.org/sax/properties/lexical-handler", this); //$NON-NLS-1$
         } catch (Exception e) {
            HLogMgr.hPublishException(e);
         }
      }
   }

   /**
    * Ce champ permet de mettre un objet pour le retourner avec getOwnerObject
    */
   protected Object fDynOwner = null;

   public HXPathContextDyn() {
      super();
   }

   public HXPathContextDyn(Object owner) {
      super(owner);
   }

   /**
    * The body is empty, so calling it leaves the owner and doctype fields untouched.
    */
   public void reset() {
   }

   @Override
   public Object getOwnerObject() {
      // A null owner falls back to the inherited one, so hSetOwnerObject(null) restores the
      // default.
      if (fDynOwner == null) return super.getOwnerObject();
      return fDynOwner;
   }

   public void hSetOwnerObject(Object pOwner) {
      fDynOwner = pOwner;
   }

   protected String fSystemDoctype = null;

   public String hGetDoctypeSystem() {
      return fSystemDoctype;
   }

   protected String fPublicDoctype = null;

   public String hGetDoctypePublic() {
      return fPublicDoctype;
   }

   public DTM hGetDtm(InputStream pStream, ErrorHandler pErrorHandler, boolean pKeepDoctype) throws Exception {
      DTM vDtm = null;
      fPublicDoctype = null;
      fSystemDoctype = null;
      // Borrowed reader; it must go back to the pool, which the finally block guarantees.
      XMLReader vPooledReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
      XMLReader vReader = vPooledReader;
      try {
         // Only the wrapper reports doctype ids; without it, both getters return null after this
         // call.
         if (pKeepDoctype) vReader = new XKeepLexicalDetails(vReader);
         if (pErrorHandler != null) vReader.setErrorHandler(pErrorHandler);
         vDtm = getDTM(new SAXSource(vReader, new InputSource(pStream)), false, null, false, false);
      } finally {
         // Frees the pooled reader itself, not the wrapper, even when parsing throws.
         HPoolXmlReader.hGet().hFreeXmlReader(vPooledReader);
      }
      return vDtm;
   }
   
   /**Récupération d'un DTM à partir du XMLReader fourni.
    */
   public DTM hGetDtm(XMLReader pReader, InputSource pInputSource, boolean pKeepDoctype) throws Exception {
      // The caller keeps ownership of pReader; nothing is pooled or freed here.
      XMLReader vReader = pReader;
      fPublicDoctype = null;
      fSystemDoctype = null;
      if (pKeepDoctype) vReader = new XKeepLexicalDetails(vReader);
      DTM vDtm = getDTM(new SAXSource(vReader, pInputSource), false, null, false, false);
      return vDtm;
   }

}
