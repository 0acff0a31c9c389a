/*
 * Builds a per-component XSL stylesheet in two stages and renders it later. wSetComposant runs the
 * inherited first stylesheet (fTemplate) on the component's data node with the component as vComp.
 * The text it produces becomes the body of a single template inside a generated stylesheet, whose
 * output encoding and method come from fMime. A clone of this object then compiles that stylesheet
 * through xLoadTemplates, so the original keeps its first stylesheet. hGetValue and hWriteValue
 * are then called on the clone and both pass through the inherited xGetValue.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xalan.processor.TransformerFactoryImpl;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.parsers.SAXParser;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WDonneeXslMonoTemplate extends WDonneeXsl implements Cloneable {

  /**
   * Debug trace checked by wSetComposant; when it is active, the full generated stylesheet is
   * published before it is compiled.
   */
  public static HTrace  sTraceXslMonoTemplate = HTraceMgr.hRegister(WDonneeXslMonoTemplate.class.getName(),
                                                   "Affiche le XSL produit par le premier xsl d'une donnée de type 'xsl-monotemplate'.");

  private static final long  serialVersionUID    = 681008896730847292L;


  public WDonneeXslMonoTemplate() {
  }

  /**
   * Constructeur à partir du composant qui possède cette donnée.
   * 
   * @param xiFxComposant le composant.
   */
  public WDonneeXslMonoTemplate(final IWComposant xiFxComposant) {
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see com.velvevo.m.co.donnee.IWDonnee#hGetLevel()
   */
  @Override
  public final int hGetLevel() {
    return 3;
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see com.velvevo.m.co.donnee.IWDonnee#hGetValue(com.velvevo.m.co.dialog.IHDialog, java.lang.Object, java.lang.Object)
   * 
   */
  @Override
  public final String hGetValue(final IHDialog xiProperties, final Object xiAgent, final Object xiArguments) throws Exception {
    // The pooled writer is filled by xGetValue, and its text is copied into a String before the
    // writer goes back to the pool, where its buffer can be reused.
    final StringWriter wHPoolStringWriter = HPoolBuffer.get().hGetStringWriter();
    xGetValue(xiProperties, (IWAgent) xiAgent, xiArguments, wHPoolStringWriter);
    final String wRes = wHPoolStringWriter.getBuffer().substring(0);
    HPoolBuffer.get().hFreeStringWriter(wHPoolStringWriter);
    return wRes;
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.velvevo.m.co.donnee.IWDonnee#hWriteValue(java.io.Writer, com.velvevo.m.co.dialog.IHDialog, java.lang.Object, java.lang.Object)
   */
  @Override
  public final void hWriteValue(final Writer xiPrintWriter, final IHDialog xiProperties, final Object xiAgent, final Object xiArguments) throws Exception {
    xGetValue(xiProperties, (IWAgent) xiAgent, xiArguments, xiPrintWriter);
  }
 
  /**
   * {@inheritDoc}
   * 
   * @see com.velvevo.m.co.donnee.IWDonnee#wSetComposant(IWComposant, Element, IHSource)
   */
  @Override
  public final IAgentData wSetComposant(final IWComposant xiFxComposant, final Element xiFcDonneeRoot, final IHSource xpContexteXmlSource) throws Exception {
    final IHComposantType wFxType = xiFxComposant.hGetComposantType();
    // A new Transformer is made on each call, so the compiled first stylesheet is shared while the
    // resolver and the vComp parameter stay local to this component.
    Transformer wFxTransformer = fTemplate.newTransformer();
    final SrcFeaturePaths.SrcNodeResolver wFxXslSource = SrcFeaturePaths.newSrcNodeResolver(xiFxComposant.hGetUnivers().hGetEspaceSources(), (ISrcAliasResolver) xiFxComposant);
    wFxTransformer.setURIResolver(wFxXslSource);
    wFxType.hGetUnivers().hGetContenuMgr().hSetAliasPublic(wFxTransformer, xiFxComposant);
    wFxTransformer.setParameter("vComp", xiFxComposant);
    final StringWriter wHPoolStringWriter = HPoolBuffer.get().hGetStringWriter();
    final DOMSource wFxDomSignature = new DOMSource(xiFcDonneeRoot);
    // In JAXP the system id is the base for relative URIs, so references made from the data node
    // resolve through the same resolver set above.
    wFxDomSignature.setSystemId(SrcFeaturePaths.getXmlSystemId(wFxXslSource));
    wFxTransformer.transform(wFxDomSignature, new StreamResult(wHPoolStringWriter));
    // Surrounding whitespace is trimmed, so output that is only whitespace counts as empty below.
    final String wFcXslScript = wHPoolStringWriter.getBuffer().substring(0).trim();
    HPoolBuffer.get().hFreeStringWriter(wHPoolStringWriter);
    // When the first stylesheet produces nothing, no clone is made and the NULL agent data is
    // returned.
    if (wFcXslScript == null || wFcXslScript.equals("")) {
      return IAgentData.NULL;
    }
    final StringBuffer wFcTemplate = new StringBuffer(wFcXslScript.length() + 512);
    wFcTemplate.append("<?xml version=\"1.0\"?>");
    wFcTemplate.append("<xsl2:stylesheet xmlns:xsl2=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">");
    // Example: fMime "text/html; charset=UTF-8; x=y" gives "UTF-8; x=y" after "charset=", then
    // "UTF-8" after the cut at ';', with method html. A null fMime means "text/plain", so the
    // encoding is iso-8859-1 and the method is text.
    final String wFcEncoding = fMime == null ? "text/plain" : fMime;
    String wFbEncoding = "iso-8859-1";
    int wIndexIns = wFcEncoding.indexOf("charset=");
    if (wIndexIns >= 0) {
      wFbEncoding = wFcEncoding.substring(wIndexIns + 8).trim();
      wIndexIns = wFbEncoding.indexOf(';');
      if (wIndexIns >= 0) {
        wFbEncoding = wFbEncoding.substring(0, wIndexIns).trim();
      }
    }
    wFcTemplate.append("<xsl2:output encoding=\"");
    wFcTemplate.append(wFbEncoding);
    if (wFcEncoding.startsWith("text/xml")) {
      wFcTemplate.append("\" indent=\"no\" method=\"xml\"/>");
    } else if (wFcEncoding.startsWith("text/html")) {
      wFcTemplate.append("\" indent=\"no\" method=\"html\"/>");
    } else {
      wFcTemplate.append("\" indent=\"no\" method=\"text\"/>");
    }
    // These declared parameters let the generated body use vDialog, vAgent and vArguments, which
    // are supplied when the value is rendered.
    wFcTemplate.append("<xsl2:param name=\"");
    wFcTemplate.append("vDialog");
    wFcTemplate.append("\"/><xsl2:param name=\"");
    wFcTemplate.append("vAgent");
    wFcTemplate.append("\"/><xsl2:param name=\"");
    wFcTemplate.append("vArguments");
    wFcTemplate.append("\"/>");
    wFcTemplate.append("<xsl2:template match=\"");
    // The component code is inserted as-is as the match pattern, so it must form a valid XSLT
    // pattern.
    wFcTemplate.append(xiFxComposant.hGetCode());
    wFcTemplate.append("\">");
    wFcTemplate.append(wFcXslScript);
    wFcTemplate.append("</xsl2:template></xsl2:stylesheet>");
    final String wFbXslTemplate = wFcTemplate.toString();
    // The clone receives the compiled stylesheet, which leaves this instance's first stylesheet
    // free to serve other components.
    final WDonneeXslMonoTemplate wRes = (WDonneeXslMonoTemplate) clone();
    if (sTraceXslMonoTemplate.hIsActive()) {
      sTraceXslMonoTemplate.hPublishDebug("Xsl de " + xiFxComposant + " : \n" + wFbXslTemplate);
    }
    wRes.xLoadTemplates(xiFxComposant, wFbXslTemplate);
    return wRes;
  }

  /**
   * Charge les templates compilés pour la transformation.
   * 
   * @param xiFxComposant le composant qui possède la données.
   * @throws Exception
   */
  public final void xLoadTemplates(final IWComposant xiFxComposant, final String xiFbTemplates) throws Exception {
    // A null or empty text returns at once and leaves fTemplate unchanged.
    if (xiFbTemplates == null || xiFbTemplates.equals("")) {
      return;
    }
    try {
    // Includes and imports resolve through the component's sources space, and the SAX reader
    // resolves entities through that same resolver.
    final TransformerFactory wFxFactory = new TransformerFactoryImpl();
    final SrcFeaturePaths.SrcNodeResolver wFxXslSource = SrcFeaturePaths.newSrcNodeResolver(xiFxComposant.hGetUnivers().hGetEspaceSources(), (ISrcAliasResolver) xiFxComposant);
    wFxFactory.setURIResolver(wFxXslSource);
    final XMLReader wFxReader = new SAXParser();
    final Object wHandlerFatal = null;
    wFxReader.setEntityResolver(wFxXslSource);
    final InputSource wFxInputSource = new InputSource( new StringReader( xiFbTemplates.trim() ) );
    wFxInputSource.setSystemId(SrcFeaturePaths.getXmlSystemId(wFxXslSource));
    final SAXSource wFxSaxSource = new SAXSource( wFxReader, wFxInputSource);
    fTemplate = wFxFactory.newTemplates(wFxSaxSource);
    } catch(Exception e) {
      // After a failed compilation fTemplate is null, and the rethrown exception carries the whole
      // stylesheet text for diagnosis.
      fTemplate = null;
      throw (Exception)HLogMgr.hAddMessage(e, "Echec à la compilation d'un template XSL de '" + xiFxComposant.toString() + "':\n" + xiFbTemplates);
    }
  }
}
