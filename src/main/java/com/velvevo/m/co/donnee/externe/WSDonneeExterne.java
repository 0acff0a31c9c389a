/*
 * Wraps another service datum held in fSource and can pass its text through a chain of compiled
 * XSLT templates before writing it out. The definition is read by XSInitDonneeSaxHandler, created
 * by wSetValue, wSetValueParRef or wSetValueParSaxHandler; it sets fSource, calls xAddTransformXsl
 * for each transformation and calls xInitEnd when the root element closes. At output time
 * writeValue reads the source as a string and, depending on how many templates exist, copies it
 * unchanged, runs one Transformer, or feeds a SAX chain of TransformerHandlers. Once any template
 * exists, getLevel, getUrlRes and isResRef stop delegating to the source, and getString and
 * getNode are built from writeValue's output.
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
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xalan.processor.TransformerFactoryImpl;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.log.TraceMgr;
import eu.velvevo.fw.log.TracePoint;
import eu.velvevo.fw.pools.PoolBuffers;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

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

/**
 * Implémente une source de données qui permet d'extraire une donnée du service sous forme textuelle et de lui appliquer des transformations XSLT.
 */
public class WSDonneeExterne implements IServiceData{
  /**
   * When this trace is enabled, writeValue logs the source text and the transformed result,
   * sending the output through a StringWriter first and then copying it to the real writer.
   */
  public static TracePoint sTrace = TraceMgr.register(WSDonneeExterne.class.getName(), "Trace les transformations réalisées dans les données de type 'externe'.");
  
  /** La donnée source du service. */
  protected IData fSource = IData.NULL;
  
  /** La liste des transformations xsl à appliquer. */
  protected List fTransforms = null;
  
  /** Le mimeType associé à la donnée pour le navigateur. */
  protected String fMime = null;

  /** @see com.velvevo.m.co.donnee.IData#compute(IHDialog, Object, Object, boolean) */
  public IComputedData compute(IHDialog pDialog, Object pContextService, Object pContextOut, boolean pPourMgr) throws Exception{
    return new HDonneeCalculate(pDialog, this, pContextService, pContextOut, pPourMgr);
  }
  
  /** @see com.velvevo.m.co.donnee.IData#getLevel() */
  public int getLevel() throws Exception{
    // With transformations the level is the fixed value 3 whatever the source reports; without
    // them it is the source's own level.
    return fTransforms == null ? fSource.getLevel() : 3;
  }
  
  public final String getMime(IHDialog pDialog, Object pContextService, Object pContextOut) throws Exception{
    // Falls back to text/plain when wSetMime was never called or was given null.
    return fMime == null ? "text/plain" : fMime;
  }

  /** @see com.velvevo.m.co.donnee.IData#getUrlRes(com.velvevo.m.co.dialog.IHDialog, java.lang.Object, java.lang.Object) */
  public String getUrlRes(IHDialog pDialog, Object pContextService, Object pContextOut) throws Exception{
    // Transformed output is produced on the fly, so it has no resource URL and null is returned.
    return fTransforms == null ? fSource.getUrlRes(pDialog, pContextService, pContextOut) : null;
  }
  
  /** @see com.velvevo.m.co.donnee.IData#getString(com.velvevo.m.co.dialog.IHDialog, java.lang.Object, java.lang.Object) */
  public String getString(IHDialog pDialog, Object pContextService, Object pContextOut) throws Exception{
    if(fTransforms != null){
      // The pooled writer collects the full transformed output; the text is copied into a new
      // String before the writer goes back to the pool for reuse.
      StringWriter writer = PoolBuffers.popStringWriter();
      writeValue(writer, pDialog, pContextService, pContextOut);
      String ret = writer.getBuffer().substring(0);
      PoolBuffers.freeStringWriter(writer);
      return ret;
    }
    return fSource.getString(pDialog, pContextService, pContextOut);
  }
  
  /** @see com.velvevo.m.co.donnee.IData#getNode(IHDialog, Object, Object) */
  public Node getNode(IHDialog pDialog, Object pContextService, Object pContextOut) throws Exception{
    // The node is parsed from this datum's string, so it reflects the transformed text rather than
    // the raw source.
    return HDonneeUtils.hGetNodeFromString(this, pDialog, pContextService, pContextOut);
  }

  /** @see com.velvevo.m.co.donnee.IData#isResRef(IHDialog, Object, Object) */
  public boolean isResRef(IHDialog pDialog, Object pContextService, Object pContextOut) throws Exception{
    return fTransforms == null ? fSource.isResRef(pDialog, pContextService, pContextOut) : false;
  }

  /** @see com.velvevo.m.co.donnee.IData#writeValue(java.io.Writer, com.velvevo.m.co.dialog.IHDialog, java.lang.Object, java.lang.Object) */
  public void writeValue(Writer pOut, IHDialog pDialog, Object pContextService, Object pContextOut) throws Exception{
    // The cast runs before any branch, so a non-null service context that is not an IWService
    // fails even when there is nothing to transform.
    IWService service = (IWService)pContextService;
    if(fTransforms == null || fTransforms.size() == 0){
      fSource.writeValue(pOut, pDialog, pContextService, pContextOut);
    }else if(fTransforms.size() == 1){
      // Single-template path: the whole source is read as one string and given to the transformer
      // as a stream.
      String data = fSource.getString(pDialog, pContextService, pContextOut);
      Writer out = pOut;
      if(sTrace.isEnabled()){
        sTrace.publishDebug("Source avant transformation d'une donnée de type 'externe' :\n" + data);
        // While tracing, the result goes to a StringWriter so it can be logged and then written to
        // pOut.
        out = new StringWriter();
      }
      try{
        Templates templates = (Templates)fTransforms.get(0);
        // A new Transformer is taken from the shared Templates on each call, as a JAXP Transformer
        // must not be used by several transformations at once while Templates can be.
        Transformer transformer = templates.newTransformer();
        service.hGetUnivers().hGetContenuMgr().hSetAliasPublic(transformer, service.hGetPrescription());
        // Stylesheets receive the dialog, the service and, only when it is non-null, the output
        // context as vArguments; otherwise the stylesheet's default for vArguments applies.
        transformer.setParameter("vDialog", pDialog);
        transformer.setParameter("vService", pContextService);
        if(pContextOut != null) transformer.setParameter("vArguments", pContextOut);
        StringReader reader = new StringReader(data);
        transformer.transform(new StreamSource(reader), new StreamResult(out));
        if(out != pOut){
          String res = ((StringWriter)out).getBuffer().toString();
          sTrace.publishDebug(res);
          pOut.write(res);
        }
      }catch(Exception e){
        // The failure is rethrown with a message added, so callers still see the error.
        throw (Exception)LogMgr.addMessage(e, "Echec à la transformation d'une donnée de type 'externe'.");        
      }
    }else{
      // Several templates are chained with SAX so that no intermediate text is produced: the
      // parser feeds handler 0, each handler feeds the next, and the last writes to out.
      SAXTransformerFactory saxfact = new TransformerFactoryImpl();
      try{
        String data = fSource.getString(pDialog, pContextService, pContextOut);
        Writer out = pOut;
        //avec une transformation recursive on positionne nous meme la transformation vers out
        if(sTrace.isEnabled()){
          sTrace.publishDebug(data);
          out = new StringWriter();
        }
        TransformerHandler[] handlers = new TransformerHandler[fTransforms.size()];
        IWContenuMgr urim = service.hGetUnivers().hGetContenuMgr();
        for(int i = 0; i < handlers.length; i++){
          handlers[i] = saxfact.newTransformerHandler((Templates)fTransforms.get(i));
          urim.hSetAliasPublic(handlers[i].getTransformer(), service.hGetPrescription());
          Transformer transformer = handlers[i].getTransformer();
          transformer.setParameter("vDialog", pDialog);
          transformer.setParameter("vService", pContextService);
          if(pContextOut != null) transformer.setParameter("vArguments", pContextOut);
        }
        XMLReader reader = XMLReaderFactory.createXMLReader();
        reader.setContentHandler(handlers[0]);
        // Registering the first handler as lexical handler lets comments and CDATA from the source
        // reach the first stylesheet.
        reader.setProperty("http://xml.org/sax/properties/lexical-handler", handlers[0]);
        // With three templates this sets handler 0 to emit into handler 1 and handler 1 into
        // handler 2, then the next line sends handler 2 to the stream; every result must be set
        // before parsing starts.
        for(int i = 1; i < handlers.length; i++) handlers[i-1].setResult(new SAXResult(handlers[i]));
        handlers[handlers.length-1].setResult(new StreamResult(out));
        InputSource sce = new InputSource(new StringReader(data));
        // Parsing the source drives the whole chain, so the final output is written during this
        // call.
        reader.parse(sce);
        if(out != pOut){
          String content = ((StringWriter)out).getBuffer().toString();
          sTrace.publishDebug(content);
          pOut.write(content);
        }
      }catch(Exception e){
        throw (Exception)LogMgr.addMessage(e, "Echec à la transformation d'un composant de sortie.");
      }
    }
  }
  
  public void wSetMime(String pMime){
    // Interning makes equal MIME strings share one instance.
    fMime = pMime == null ? null : pMime.intern();
  }
  
  /** @see com.velvevo.m.co.donnee.IServiceData#wSetValue(com.velvevo.m.co.service.IWService, String, ISrcNode) */
  public void wSetValue(IWService pService, String pValue, ISrcNode pSrc) throws Exception{
    // The reader comes from a pool and is returned in the finally block even when parsing fails;
    // the entity resolver resolves references relative to pSrc.
    XMLReader reader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try{
      reader.setEntityResolver(SrcFeaturePaths.newSrcNodeResolver(pSrc, null));
      InputSource is = new InputSource(new StringReader(pValue));
      // The handler installs itself on the reader for the root element, so parsing fills fSource
      // and the template list of this object.
      new XSInitDonneeSaxHandler(this, pService, pSrc).initSaxHandlerForRoot(reader);
      reader.parse(is);
    }finally{
      HPoolXmlReader.hGet().hFreeXmlReader(reader);
    }
  }
  
  
  /** @see com.velvevo.m.co.donnee.IServiceData#wSetValueParRef(com.velvevo.m.co.service.IWService, ISrcNode) */
  public void wSetValueParRef(IWService pService, ISrcNode pSrc) throws Exception{
    XMLReader reader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    // Same as wSetValue, but the definition is read from pSrc's content; the system id set below
    // lets relative references in it resolve.
    InputStream srcIs = pSrc.newInputStream(false);
    try{
      reader.setEntityResolver(SrcFeaturePaths.newSrcNodeResolver(pSrc, null));
      InputSource is = new InputSource(srcIs);
      is.setSystemId(SrcFeaturePaths.getXmlSystemId(pSrc));
      new XSInitDonneeSaxHandler(this, pService, pSrc).initSaxHandlerForRoot(reader);
      reader.parse(is);
    }finally{
      if(srcIs != null){
        srcIs.close();
      }
      HPoolXmlReader.hGet().hFreeXmlReader(reader);
    }
  }
  
  /** @see com.velvevo.m.co.donnee.IServiceData#wSetValueParSaxHandler(com.velvevo.m.co.service.IWService, FragmentSaxHandlerBase, ISrcNode) */
  public boolean wSetValueParSaxHandler(IWService pService, FragmentSaxHandlerBase pSaxHandler, ISrcNode pSrc) throws Exception{
    // The handler takes over the children of the element the enclosing parser is on; returning
    // true tells the caller, such as xNewDonnee, that no text needs to be captured.
    new XSInitDonneeSaxHandler(this, pService, pSrc).initSaxHandlerForChildren(pSaxHandler.getXMLReader());
    return true;
  }
  
  
  
  

  /**
   * Ajoute une transformation.
   */
  public void xAddTransformXsl(String pUriOrCdata, boolean pIsUri, ISrcNode pSrc) throws Exception{
    // pIsUri selects between a stylesheet path, resolved relative to pSrc, and inline stylesheet
    // text, whose system id is pSrc's URI so relative includes and imports still resolve.
    InputStream is = null;
    SAXSource saxSrc;
    XMLReader reader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try{
      SrcFeaturePaths.SrcNodeResolver resolver;
      if(pIsUri){
        ISrcNode node = SrcFeaturePaths.findNodeByPath(pSrc, pUriOrCdata, true);
        resolver = SrcFeaturePaths.newSrcNodeResolver(node, null);
        is = resolver.newInputStream(false);
        InputSource iSource = new InputSource(is);
        iSource.setSystemId(SrcFeaturePaths.getXmlSystemId(resolver));
        saxSrc = new SAXSource(reader, iSource);
        // This throw is caught by the catch below, so a missing file is only logged and no
        // template is added.
        if(is == null) throw LogMgr.newException("Le fichier template XSL '" + pUriOrCdata + "' est introuvable.");
      }else{
        resolver = SrcFeaturePaths.newSrcNodeResolver(pSrc, null);
        String systemId = resolver.getSrcUri();
        // Trimming removes leading whitespace left from the surrounding element, which XML does
        // not allow before an XML declaration.
        Reader r = new StringReader(pUriOrCdata.trim());
        InputSource iSource = new InputSource(r);
        iSource.setSystemId(systemId);
        saxSrc = new SAXSource(reader, iSource);
      }
      // The same resolver serves the parser's entities and the factory's URI lookups for
      // xsl:include and xsl:import.
      reader.setEntityResolver(resolver);
      TransformerFactory tFactory = new TransformerFactoryImpl();
      tFactory.setURIResolver(resolver);
      // Compiled once here and reused by every later writeValue call.
      Templates templates = tFactory.newTemplates(saxSrc);
      if(fTransforms == null){
        fTransforms = new ArrayList();
      }
      fTransforms.add(templates);
    }catch(Exception pE){
      // Compile errors are logged and not rethrown: the datum keeps working with the templates
      // that did compile.
      LogMgr.publishException(pE, "Echec à la compilation d'un template XSL d'une donnée externe :\n" + pUriOrCdata);
    }finally{
      if(is != null){
        is.close();
      }
      HPoolXmlReader.hGet().hFreeXmlReader(reader);
    } 
  }
  
  /** Méthode appelée quand l'init de la donnée est terminée. */
  protected void xInitEnd() throws Exception{}
  

}
