/*
 * Holds a data value taken from another data item and, optionally, rewritten by one or more
 * compiled XSL stylesheets before it is written out. Its configuration is XML read by
 * XSInitDonneeSaxHandler. That handler fills fSource from the source element and calls
 * xAddTransformXsl for each stylesheet, so one of the wSetValue methods must run before any read.
 * With no stylesheet, the read methods defer to fSource. With stylesheets, getString captures the
 * output of writeValue, and writeValue runs either a single Transformer or a chain of SAX
 * TransformerHandlers over the source text.
 */
package com.velvevo.m.co.donnee.externe;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.HDonneeCalculate;
import com.velvevo.m.co.donnee.HDonneeUtils;
import com.velvevo.m.co.donnee.IComputedData;
import com.velvevo.m.co.donnee.IData;
import com.velvevo.m.co.donnee.IServiceData;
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

import java.io.InputStream;
import java.io.Reader;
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

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class WSDonneeExterne implements IServiceData {

  /**
   * Debug channel. When it is active, writeValue publishes the source text and the transformed
   * result, so the output is buffered instead of streamed to pOut.
   */
  static public HTrace sTrace = HTraceMgr.hRegister(WSDonneeExterne.class.getName(), "Trace les transformations réalisées dans les données de type 'externe'.");

  /**
   * Data whose value feeds the stylesheets. It starts as IData.NULL and is replaced when a source
   * element is parsed.
   */
  protected IData fSource = IData.NULL;

  /**
   * Compiled Templates in the order they run. It stays null until xAddTransformXsl compiles a
   * stylesheet, creating the list just before the first add, and being non-null switches the read
   * methods to the transformed path.
   */
  protected List fTransforms = null;

  /**
   * MIME type set by wSetMime; null makes getMime report text/plain.
   */
  protected String fMime = null;


  @Override
  public IComputedData compute(IHDialog pDialog, Object pService, Object pArguments, boolean pReuseElseCreate) throws Exception {
    return new HDonneeCalculate(pDialog, this, pService, pArguments, pReuseElseCreate);
  }

  @Override
  public int getLevel() throws Exception {
    // Transformed output reports level 3 whatever the source's level is; without stylesheets the
    // source's level passes through.
    return fTransforms == null ? fSource.getLevel() : 3;
  }

  @Override
  public final String getMime(IHDialog pDialog, Object pService, Object pArguments) throws Exception {
    return (fMime == null) ? "text/plain" : fMime;
  }

  @Override
  public String getUrlRes(IHDialog pDialog, Object pService, Object pArguments) throws Exception {
    // Transformed output is produced on each write and has no resource URL, so null is returned
    // once a stylesheet exists.
    return fTransforms == null ? fSource.getUrlRes(pDialog, pService, pArguments) : null;
  }

  @Override
  public String getString(IHDialog pDialog, Object pService, Object pArguments) throws Exception {
    if (fTransforms != null) {
      // Runs the full transformation into a pooled writer. substring(0) copies the text out before
      // the writer is handed back to the pool.
      StringWriter out = HPoolBuffer.get().hGetStringWriter();
      writeValue(out, pDialog, pService, pArguments);
      String content = out.getBuffer().substring(0);
      HPoolBuffer.get().hFreeStringWriter(out);
      return content;
    } else {
      return fSource.getString(pDialog, pService, pArguments);
    }
  }

  @Override
  public Node getNode(IHDialog pDialog, Object pService, Object pArguments) throws Exception {
    return HDonneeUtils.hGetNodeFromString(this, pDialog, pService, pArguments);
  }

  @Override
  public boolean isResRef(IHDialog pDialog, Object pService, Object pArguments) throws Exception {
    // Transformed output is not a resource reference, so this is false once a stylesheet exists.
    return fTransforms == null ? fSource.isResRef(pDialog, pService, pArguments) : false;
  }

  @Override
  public void writeValue(Writer pOut, IHDialog pDialog, Object pService, Object pArguments) throws Exception {
    // The cast runs before any branch, so pService must be an IWService or null even when no
    // stylesheet is set.
    IWService lService = (IWService) pService;
    if ((fTransforms == null) || (fTransforms.size() == 0)) {
      fSource.writeValue(pOut, pDialog, pService, pArguments);
    } else if (fTransforms.size() == 1) {
      // Single stylesheet: the source is fetched as text and fed to one Transformer as a character
      // stream.
      String lSource = fSource.getString(pDialog, pService, pArguments);
      Writer lResultat = pOut;
      // With tracing on, the result goes to a StringWriter so it can be published, then copied to
      // pOut below.
      if (sTrace.hIsActive()) {
        sTrace.hPublishDebug("Source avant transformation d'une donnée de type 'externe' :\n" + lSource);
        lResultat = new StringWriter();
      }
      try {
        // A new Transformer per call keeps the parameters set below separate between calls, while
        // the Templates held in fTransforms are reused.
        Transformer lXsl = ((Templates) fTransforms.get(0)).newTransformer();
        lService.hGetUnivers().hGetContenuMgr().hSetAliasPublic(lXsl, lService.hGetPrescription());
        // Dialog, service and arguments reach the stylesheet as parameters. vArguments is only set
        // when arguments are present, leaving the stylesheet's own default otherwise.
        lXsl.setParameter("vDialog", pDialog);
        lXsl.setParameter("vService", pService);
        if (pArguments != null) {
          lXsl.setParameter("vArguments", pArguments);
        }
        // The publication space's source, with the prescription as its alias resolver, resolves
        // the URIs the stylesheet loads during the transform.
        IHSource lDocSource = lService.hGetUnivers().hGetEspacePublications().hFindSource(null);
        lDocSource.hSetAliasResolver((IHAliasResolver) lService.hGetPrescription());
        lXsl.setURIResolver(lDocSource);
        Reader lReader = new StringReader(lSource);
        lXsl.transform(new StreamSource(lReader), new StreamResult(lResultat));
        if (lResultat != pOut) {
          String lSRes = ((StringWriter) lResultat).getBuffer().toString();
          sTrace.hPublishDebug(lSRes);
          pOut.write(lSRes);
        }
      } catch (Exception e) {
        throw (Exception) HLogMgr.hAddMessage(e, "Echec à la transformation d'une donnée de type 'externe'.");
      }
    } else {
      // Several stylesheets: each becomes a TransformerHandler, and they are chained so SAX events
      // flow from the parser through every stage with no text in between. With three stylesheets,
      // the reader feeds handler 0, handler 0 feeds 1, 1 feeds 2, and 2 writes to lResultat.
      SAXTransformerFactory lStf = (SAXTransformerFactory) new TransformerFactoryImpl();
      try {
        String lSource = fSource.getString(pDialog, pService, pArguments);
        Writer lResultat = pOut;
        if (sTrace.hIsActive()) {
          sTrace.hPublishDebug(lSource);
          lResultat = new StringWriter();
        }
        TransformerHandler[] lHandlers = new TransformerHandler[fTransforms.size()];
        IHSource lDocSource = lService.hGetUnivers().hGetEspacePublications().hFindSource(null);
        lDocSource.hSetAliasResolver((IHAliasResolver) lService.hGetPrescription());
        IWContenuMgr lCm = lService.hGetUnivers().hGetContenuMgr();
        for (int i = 0; i < lHandlers.length; i++) {
          // Each handler gets the same alias, parameters and URI resolver as the single-stylesheet
          // path.
          lHandlers[i] = lStf.newTransformerHandler((Templates) fTransforms.get(i));
          lCm.hSetAliasPublic(lHandlers[i].getTransformer(), lService.hGetPrescription());
          Transformer lXsl = lHandlers[i].getTransformer();
          lXsl.setParameter("vDialog", pDialog);
          lXsl.setParameter("vService", pService);
          if (pArguments != null) {
            lXsl.setParameter("vArguments", pArguments);
          }
          lXsl.setURIResolver(lDocSource);
        }
        XMLReader lReader = XMLReaderFactory.createXMLReader();
        lReader.setContentHandler(lHandlers[0]);
        // Registering the first handler as lexical handler lets comments and CDATA reach the first
        // stylesheet, not only elements and text.
        lReader.setProperty("http://xml.org/sax/properties/lexical-handler", lHandlers[0]);
        // Every result must be wired before parse starts, because events are pushed through the
        // chain while the source is read.
        for (int i = 1; i < lHandlers.length; i++) {
          lHandlers[i - 1].setResult(new SAXResult(lHandlers[i]));
        }
        lHandlers[lHandlers.length - 1].setResult(new StreamResult(lResultat));
        Reader lSReader = new StringReader(lSource);
        lReader.parse(new InputSource(lSReader));
        if (lResultat != pOut) {
          String lSRes = ((StringWriter) lResultat).getBuffer().toString();
          sTrace.hPublishDebug(lSRes);
          pOut.write(lSRes);
        }
      } catch (Exception e) {
        throw (Exception) HLogMgr.hAddMessage(e, "Echec à la transformation d'un composant de sortie.");
      }
    }
  }


  @Override
  public void wSetMime(String pMime) {
    // Interned so equal MIME strings share one instance.
    fMime = (pMime == null) ? null : pMime.intern();
  }

  @Override
  public void wSetValue(IWService pSpecific, String pContent, IHSource pXmlBaseRef) throws Exception {
    // The borrowed reader goes back to the pool in the finally block, even when parsing fails.
    XMLReader lXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      InputSource lInputSource = null;
      // External entities in pContent are resolved through pXmlBaseRef.
      lXmlReader.setEntityResolver(pXmlBaseRef);
      lInputSource = new InputSource(new StringReader(pContent));
      // The handler fills fSource and fTransforms as it meets the source and transformationxsl
      // elements under the sourceexterne root.
      XSInitDonneeSaxHandler lHandler = new XSInitDonneeSaxHandler(this, pSpecific, pXmlBaseRef);
      lHandler.hSetTagRoot(XSInitDonneeSaxHandler.TAG_ROOT_DONNEE);
      lHandler.hSetXmlReader(lXmlReader);
      lXmlReader.setContentHandler(lHandler);
      lXmlReader.parse(lInputSource);
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(lXmlReader);
    }
  }

  @Override
  public void wSetValueParRef(IWService pSpecific, IHSource pDocSourceByRef) throws Exception {
    XMLReader lXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    // The stream is obtained before the try, so finally closes it only when one was returned.
    InputStream lStream = pDocSourceByRef.hGetInputStream();
    try {
      InputSource lInputSource = null;
      lXmlReader.setEntityResolver(pDocSourceByRef);
      lInputSource = new InputSource(lStream);
      // The system id lets relative references inside the referenced document resolve from that
      // document's location.
      lInputSource.setSystemId(pDocSourceByRef.hGetSystemId());
      XSInitDonneeSaxHandler lHandler = new XSInitDonneeSaxHandler(this, pSpecific, pDocSourceByRef);
      lHandler.hSetTagRoot(XSInitDonneeSaxHandler.TAG_ROOT_DONNEE);
      lHandler.hSetXmlReader(lXmlReader);
      lXmlReader.setContentHandler(lHandler);
      lXmlReader.parse(lInputSource);
    } finally {
      if (lStream != null) {
        lStream.close();
      }
      HPoolXmlReader.hGet().hFreeXmlReader(lXmlReader);
    }
  }

  @Override
  public boolean wSetValueParSaxHandler(IWService pSpecific, HExtraitSaxHandler pParentSaxHandler, IHSource pXmlBaseRef) throws Exception {
    // No new parse is started; the handler is attached to the parent handler's XML reader.
    // Returning true tells a caller such as XSInitDonneeSaxHandler.xNewDonnee that this data reads
    // its own content, so no text capture is set up.
    XSInitDonneeSaxHandler lHandler = new XSInitDonneeSaxHandler(this, pSpecific, pXmlBaseRef);
    lHandler.hSetTagRoot(XSInitDonneeSaxHandler.TAG_ROOT_DONNEE);
    lHandler.hSetXmlReader(pParentSaxHandler.hGetXMLReader(), false);
    return true;
  }

  /**
   * Compiles one stylesheet and appends it to fTransforms. With pHrefElseXsl true, pHrefOuXsl is a
   * file path resolved against pXmlBaseRef. Otherwise it is the stylesheet text itself, trimmed,
   * with pXmlBaseRef's URI as system id so its relative references resolve.
   */
  public void xAddTransformXsl(String pHrefOuXsl, boolean pHrefElseXsl, IHSource pXmlBaseRef) throws Exception {
    InputSource lInput = null;
    IHSource lXmlBaseRef = pXmlBaseRef;
    XMLReader lXmlReader = null;
    InputStream lInputStream = null;
    lXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      SAXSource lSource = null;
      if (pHrefElseXsl) {
        lXmlBaseRef = pXmlBaseRef.hFindSourceFromFile(pHrefOuXsl);
        lInputStream = lXmlBaseRef.hGetInputStream();
        lInput = new InputSource(lInputStream);
        lInput.setSystemId(lXmlBaseRef.hGetSystemId());
        lSource = new SAXSource(lXmlReader, lInput);
        // A missing file ends here; the exception is caught below like any other compile error.
        if (lInputStream == null) {
          throw HLogMgr.hNewException("Le fichier template XSL '" + pHrefOuXsl + "' est introuvable.");
        }
      } else {
        lInput = new InputSource(new java.io.StringReader(pHrefOuXsl.trim()));
        lInput.setSystemId(lXmlBaseRef.hGetUri());
        lSource = new SAXSource(lXmlReader, lInput);
      }

      // Entities and URIs met while compiling, such as xsl:import targets, resolve through the
      // referenced file's source, or through pXmlBaseRef for inline text.
      lXmlReader.setEntityResolver(lXmlBaseRef);
      TransformerFactory lFactory = new TransformerFactoryImpl();
      lFactory.setURIResolver(lXmlBaseRef);
      Templates lTransform = lFactory.newTemplates(lSource);
      if (fTransforms == null) {
        fTransforms = new ArrayList();
      }
      fTransforms.add(lTransform);
    } catch (Exception e) {
      HLogMgr
          .hPublishException(e, "Echec à la compilation d'un template XSL d'une donnée externe :\n" + pHrefOuXsl);
    } finally {
      if (lInputStream != null) {
        lInputStream.close();
      }
      HPoolXmlReader.hGet().hFreeXmlReader(lXmlReader);
    }
  }

  /**
   * Hook called by XSInitDonneeSaxHandler when the root element ends. It is empty here, and
   * subclasses may override it.
   */
  protected void xInitEnd() throws Exception {}
}
