/*
 * Produces a data value by reading a source data and optionally passing it through one or more
 * compiled XSL stylesheets. Configuration comes from XML parsed by XSInitDonneeSaxHandler through
 * wSetValue, wSetValueParRef or wSetValueParSaxHandler. That handler assigns fSource and calls
 * xAddTransformXsl for each stylesheet, so configuration must finish before any value is read. At
 * read time, hGetValue and hWriteValue pass the source straight through when there are no
 * templates, run a single Transformer for one template, or chain SAX TransformerHandlers for
 * several, in the order the templates were added.
 */
package com.velvevo.m.co.donnee.externe;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.HDonneeCalculate;
import com.velvevo.m.co.donnee.IHDonnee;
import com.velvevo.m.co.donnee.IHDonneeCalculate;
import com.velvevo.m.co.donnee.IWSDonnee;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.IWContenuMgr;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.xsldom.xalan.processor.TransformerFactoryImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class WSDonneeExterne implements IWSDonnee, Serializable {

   /**
    * When this trace is active, each transformation publishes its source text and result, and the
    * output is buffered before it is copied to the caller's writer.
    */
   public static HTrace sTrace = HTraceMgr.hRegister (WSDonneeExterne.class.getName(), "Trace les transformations réalisées dans les données de type 'externe'.");

   /**
    * Ressource à lire avant de la transformer
    */
   protected IHDonnee fSource = IHDonnee.NULL;

   /**
    * Templates à appliquer. 
    */
   protected List fTransforms = null;

   /**
    * Mime de la donnée.
    */
   protected String fMime = null;

   /**
    * @see com.velvevo.m.co.donnee.IWSDonnee#hCalculate(IHDialog, Object, Object)
    */
   public IHDonneeCalculate hCalculate (IHDialog pDialog, Object pOWService, Object pArguments)
   throws Exception {
      // Evaluation is handed to an HDonneeCalculate that wraps this data together with the
      // caller's dialog, service and arguments.
      return new HDonneeCalculate (pDialog, this, pOWService, pArguments);
   }

   /**
    * @see com.velvevo.m.co.donnee.IWSDonnee#hGetLevel()
    */
   public int hGetLevel ()
   throws Exception {
      // Any transform fixes the level at 3; otherwise the source's own level is reported.
      return (fTransforms == null) ? fSource.hGetLevel () : 3;
   }

   /**
    * @see com.velvevo.m.co.donnee.IWSDonnee#hGetMime(IHDialog, Object, Object)
    */
   public final String hGetMime (IHDialog pDialog, Object pOWService, Object pArguments)
   throws Exception {
      return (fMime == null) ? "text/plain" : fMime;
   }

   /**
    * @see com.velvevo.m.co.donnee.IWSDonnee#hGetUrlRessource(IHDialog, Object, Object)
    */
   public String hGetUrlRessource (IHDialog pDialog, Object pOWService, Object pArguments)
   throws Exception {
      // Transformed output has no resource URL of its own, so null is returned as soon as any
      // template exists.
      return (fTransforms == null) ? fSource.hGetUrlRessource (pDialog, pOWService, pArguments) : null;
   }

   /**
    * @see com.velvevo.m.co.donnee.IWSDonnee#hGetValue(IHDialog, Object, Object)
    */
   public String hGetValue (IHDialog pDialog, Object pOWService, Object pArguments)
   throws Exception {
      // With templates, the value is rendered through hWriteValue into a pooled StringWriter. The
      // buffer is copied into a new String before the writer goes back to the pool, where it may
      // be reused.
      if (fTransforms != null) {
         StringWriter lW = HPoolBuffer.get().hGetStringWriter ();
         hWriteValue (lW, pDialog, pOWService, pArguments);
         String lValue = lW.getBuffer ().substring(0);
         HPoolBuffer.get ().hFreeStringWriter (lW);
         return lValue;
      }
      return fSource.hGetValue (pDialog, pOWService, pArguments);
   }

   /**
    * @see com.velvevo.m.co.donnee.IWSDonnee#hIsRessourceRef(IHDialog, Object, Object)
    */
   public boolean hIsRessourceRef (IHDialog pDialog, Object pOWService, Object pArguments)
   throws Exception {
      // Output produced by a transformation is never a resource reference.
      return (fTransforms == null) ? fSource.hIsRessourceRef (pDialog, pOWService, pArguments) : false;
   }

   /**
    * @see com.velvevo.m.co.donnee.IWSDonnee#hWriteValue(Writer, IHDialog, Object, Object)
    */
   public void hWriteValue (Writer pOut, IHDialog pDialog, Object pOWService, Object pArguments)
   throws Exception {
      // The cast runs on every call, so a non-null service that is not an IWService fails even on
      // the pass-through path.
      IWService lService = (IWService) pOWService;
      // Without templates, the source writes directly to the caller's writer, with no intermediate
      // string.
      if (fTransforms == null || fTransforms.size () == 0) {
         fSource.hWriteValue (pOut, pDialog, pOWService, pArguments);
      } else
         if (fTransforms.size () == 1) {
            // With one template, the whole source value is read as a string and parsed by the
            // Transformer from a StringReader.
            String lVal = fSource.hGetValue (pDialog, pOWService, pArguments);
            Writer lOut2 = pOut;
            // While tracing, output goes to a temporary StringWriter so it can be logged and then
            // copied to pOut.
            if (sTrace.hIsActive ()) {
               sTrace.hPublishDebug ("Source avant transformation d'une donnée de type 'externe' :\n" + lVal);
               lOut2 = new StringWriter ();
            }
            try {
               // A new Transformer is created per call, while the Templates were compiled once in
               // xAddTransformXsl, so concurrent calls do not share transformer state.
               Transformer lTransform = ((Templates) fTransforms.get (0)).newTransformer ();
               lService.hGetUnivers ().hGetContenuMgr ().hSetAliasPublic (lTransform, lService.hGetPrescription ());
               // vArguments is set only when non-null, so otherwise the stylesheet's own default
               // for that parameter applies.
               lTransform.setParameter ("vDialog", pDialog);
               lTransform.setParameter ("vService", pOWService);
               if (pArguments != null) {
                  lTransform.setParameter ("vArguments", pArguments);
               }
               // The publications source, given the prescription as alias resolver, becomes the
               // URIResolver for references made during the transformation. The prescription must
               // implement IHAliasResolver or the cast fails.
               IHSource lSource = lService.hGetUnivers ().hGetEspacePublications ().hFindSource (null);
               lSource.hSetAliasResolver ((IHAliasResolver) lService.hGetPrescription ());
               lTransform.setURIResolver (lSource);
               StringReader lIn = new StringReader (lVal);
               lTransform.transform (new StreamSource (lIn), new StreamResult (lOut2));
               // True only when tracing replaced the writer.
               if (lOut2 != pOut) {
                  String lWriterVal = ((StringWriter) lOut2).getBuffer ().toString ();
                  sTrace.hPublishDebug (lWriterVal);
                  pOut.write (lWriterVal);
               }
            }
            catch (Exception ex) {
               // The failure is rethrown with a message added, not swallowed.
               throw (Exception) HLogMgr.hAddMessage (ex, "Echec à la transformation d'une donnée de type 'externe'.");
            }
         } else {
            // With several templates, the stylesheets are chained as SAX handlers, so intermediate
            // results are passed as events rather than reparsed as text.
            SAXTransformerFactory aFactory = new TransformerFactoryImpl ();
            try {
               String lVal = fSource.hGetValue (pDialog, pOWService, pArguments);
               Writer lOut2 = pOut;
               if (sTrace.hIsActive ()) {
                  sTrace.hPublishDebug (lVal);
                  lOut2 = new StringWriter ();
               }
               TransformerHandler[] aTransformerHandlers = new TransformerHandler [fTransforms.size ()];
               IHSource lSource = lService.hGetUnivers ().hGetEspacePublications ().hFindSource (null);
               lSource.hSetAliasResolver ((IHAliasResolver) lService.hGetPrescription ());
               IWContenuMgr lContenuMgr = lService.hGetUnivers ().hGetContenuMgr ();
               // Each handler's Transformer gets the same aliases, parameters and URI resolver as
               // in the single-template case.
               for (int i = 0; i < aTransformerHandlers.length; i++) {
                  aTransformerHandlers [i] = aFactory.newTransformerHandler ((Templates) fTransforms.get (i));
                  lContenuMgr.hSetAliasPublic (aTransformerHandlers[i].getTransformer (), lService.hGetPrescription ());
                  Transformer lTransformer = aTransformerHandlers [i].getTransformer ();
                  lTransformer.setParameter ("vDialog", pDialog);
                  lTransformer.setParameter ("vService", pOWService);
                  if (pArguments != null) {
                     lTransformer.setParameter ("vArguments", pArguments);
                  }
                  lTransformer.setURIResolver (lSource);
               }
               XMLReader lReader = XMLReaderFactory.createXMLReader ();
               lReader.setContentHandler (aTransformerHandlers [0]);
               // The lexical-handler property forwards comments and CDATA events to the first
               // stylesheet as well as content events.
               lReader.setProperty ("http://xml.org/sax/properties/lexical-handler", aTransformerHandlers [0]);
               // Links each handler to the next. For example, with 3 templates, handler 0 feeds 1,
               // 1 feeds 2, and handler 2 alone writes to lOut2.
               for (int i = 1; i < aTransformerHandlers.length; i++) {
                  aTransformerHandlers [i - 1].setResult (new SAXResult (aTransformerHandlers [i]));
               }
               aTransformerHandlers [aTransformerHandlers.length - 1].setResult (new StreamResult (lOut2));
               StringReader lIn = new StringReader (lVal);
               // Nothing is written before this parse, which drives the whole chain from the first
               // handler to the last.
               lReader.parse (new InputSource (lIn));

               if (lOut2 != pOut) {
                  String lWriterVal = ((StringWriter) lOut2).getBuffer ().toString ();
                  sTrace.hPublishDebug (lWriterVal);
                  pOut.write (lWriterVal);
               }
            }
            catch (Exception ex) {
               throw (Exception) HLogMgr.hAddMessage (ex, "Echec à la transformation d'un composant de sortie.");
            }
         }
   }

   /**
    * **************************************************************************************************************
    * Implémentation de Serializable.
    */
   private static final long serialVersionUID = 5692162590229569534L;

   /**
    * @see java.io.Serializable
    */
   private final void readObject (ObjectInputStream pIn)
   throws IOException, ClassNotFoundException {
      // Deserialized strings are fresh instances, so the mime is interned again to keep the
      // invariant that wSetMime establishes.
      pIn.defaultReadObject ();
      if (fMime != null) {
         fMime = fMime.intern ();
      }
   }

   /**
    * ************************************************************************************** INITS
    */

   /**
    * Permet d'initialiser le mime.
    */
   public void wSetMime (String pMime) {
      this.fMime = (pMime == null) ? null : pMime.intern ();
   }

   /**
    * ************************************************************************* Méthodes étendes de IWSDonnee
    */

   /**
    * @see com.velvevo.m.co.donnee.IWSDonnee#wSetValue(IWService, java.lang.String, com.velvevo.s.co.source.IHSource)
    */
   public void wSetValue (IWService pService, String pValue, IHSource pCurrentDocSource)
   throws Exception {
      // The value text is parsed as XML with the sourceexterne root, using a pooled reader that is
      // returned in finally even when parsing fails.
      XMLReader lReader = HPoolXmlReader.hGet ().hGetXmlReader (true, false, false);
      try {
         lReader.setEntityResolver (pCurrentDocSource);
         InputSource lInputSource = new InputSource (new StringReader (pValue));
         XSInitDonneeSaxHandler lHandler = new XSInitDonneeSaxHandler (this, pService, pCurrentDocSource);
         lHandler.hSetTagRoot (XSInitDonneeSaxHandler.TAG_ROOT_DONNEE);
         lHandler.hSetXmlReader (lReader);
         lReader.setContentHandler (lHandler);
         lReader.parse (lInputSource);
      }
      finally {
         HPoolXmlReader.hGet ().hFreeXmlReader (lReader);
      }
   }

   /**
    * @see com.velvevo.m.co.donnee.IWSDonnee#wSetValueParRef(IWService, com.velvevo.s.co.source.IHSource)
    */
   public void wSetValueParRef (IWService pService, IHSource pCurrentDocSource)
   throws Exception {
      XMLReader lReader = HPoolXmlReader.hGet ().hGetXmlReader (true, false, false);
      // The stream is obtained before the try, and the finally closes it only if it is non-null.
      InputStream lIn = pCurrentDocSource.hGetInputStream ();
      try {
         lReader.setEntityResolver (pCurrentDocSource);
         InputSource lInputSource = new InputSource (lIn);
         // Setting the system id lets relative references in the referenced document resolve
         // against its own location.
         lInputSource.setSystemId (pCurrentDocSource.hGetSystemId ());
         XSInitDonneeSaxHandler lHandler = new XSInitDonneeSaxHandler (this, pService, pCurrentDocSource);
         lHandler.hSetTagRoot (XSInitDonneeSaxHandler.TAG_ROOT_DONNEE);
         lHandler.hSetXmlReader (lReader);
         lReader.setContentHandler (lHandler);
         lReader.parse (lInputSource);
      }
      finally {
         if (lIn != null) {
            lIn.close ();
         }
         HPoolXmlReader.hGet ().hFreeXmlReader (lReader);
      }
   }

   /**
    * @see com.velvevo.m.co.donnee.IWSDonnee#wSetValueParSaxHandler(IWService, com.velvevo.s.fw.util.xml.HExtraitSaxHandler, com.velvevo.s.co.source.IHSource)
    */
   public boolean wSetValueParSaxHandler (IWService pService, HExtraitSaxHandler pParentHandler, IHSource pCurrentDocSource)
   throws Exception {
      // No parsing happens here; the handler is attached to the parent's reader. Returning true
      // tells XSInitDonneeSaxHandler.xNewDonnee not to collect this element's text itself.
      XSInitDonneeSaxHandler lHandler = new XSInitDonneeSaxHandler (this, pService, pCurrentDocSource);
      lHandler.hSetTagRoot (XSInitDonneeSaxHandler.TAG_ROOT_DONNEE);
      lHandler.hSetXmlReader (pParentHandler.hGetXMLReader (), false);
      return true;
   }

   /**
    * Permet d'ajouter une transformation XSL à la donnée.
    * @param pRessource Si pIsRessource = true : URI de la transformation, sinon XSL inclus.
    * @param pIsRessource Indique si la chaîne passée en ressource est une URI de transformation ou un XSL inclus.
    * @param pCurrentDocSource Permet de résoudre les caractères spéciaux et les urls relatives.
    */
   public void xAddTransformXsl (String pRessource, boolean pIsRessource, IHSource pCurrentDocSource)
   throws Exception {
      // Compiles one stylesheet into Templates and appends it to fTransforms. A resource is
      // resolved as a file relative to pCurrentDocSource; inline text is trimmed and given the
      // document's URI as system id so relative includes resolve.
      XMLReader aReader = null;
      IHSource lSource = pCurrentDocSource;
      SAXSource lSaxSource = null;
      InputStream aIn = null;
      aReader = HPoolXmlReader.hGet ().hGetXmlReader (true, false, false);
      try {
         if (pIsRessource) {
            lSource = pCurrentDocSource.hFindSourceFromFile (pRessource);
            aIn = lSource.hGetInputStream ();
            InputSource lSaxInputSource = new InputSource (aIn);
            lSaxInputSource.setSystemId (lSource.hGetSystemId ());
            lSaxSource = new SAXSource (aReader, lSaxInputSource);
            // The null-stream check comes after the SAXSource is built, but before anything is
            // parsed.
            if (aIn == null) { throw HLogMgr.hNewException ("Le fichier template XSL '" + pRessource + "' est introuvable."); }
         } else {
            InputSource lSaxInputSource = new InputSource (new StringReader (pRessource.trim ()));
            lSaxInputSource.setSystemId (lSource.hGetUri ());
            lSaxSource = new SAXSource (aReader, lSaxInputSource);
         }
         // The same source serves as entity resolver for the stylesheet parse and as URI resolver
         // for the factory: the resolved file's source for a reference, the current document
         // otherwise.
         aReader.setEntityResolver (lSource);
         TransformerFactory lFactory = new TransformerFactoryImpl ();
         lFactory.setURIResolver (lSource);
         Templates lTemplates = lFactory.newTemplates (lSaxSource);
         // The list is created lazily right before the add, which keeps it non-empty whenever it
         // is non-null.
         if (fTransforms == null) {
            fTransforms = new ArrayList ();
         }
         fTransforms.add (lTemplates);
      }
      catch (Exception e) {
         // Compilation failures are logged but not rethrown, so a stylesheet that fails is left
         // out and earlier templates stay in place.
         HLogMgr.hPublishException (e, "Echec à la compilation d'un template XSL d'une donnée externe :\n" + pRessource);
      }
      finally {
         // The stream is closed and the reader returned to the pool whether compilation succeeded
         // or not.
         if (aIn != null) {
            aIn.close ();
         }
         HPoolXmlReader.hGet ().hFreeXmlReader (aReader);
      }
   }

   /**
    * Appelée à la fin de l'initialisation de la donnée.
    */
   protected void xInitEnd ()
   throws Exception {
   }
}
