/*
 * Computes an XPath expression through XSL when the data is bound to a component and returns it as
 * a WDonneeXPathDouble. wSetComposant runs the compiled template on the component's data node,
 * with the component as vComp, a resolver over the sources space and the component's source
 * document as base URI. The trimmed output is traced when enabled, then loaded into a new
 * WDonneeXPathDouble through xLoadXPath. Later reads go through that returned object, so hGetValue
 * and hWriteValue here only throw.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * 
 * Une donnée Xsl qui retourne une donnée de composant sous la forme d'une WDonneeXPathDouble. Utile pour inscrire la node observée dans une propriété
 * au lieu d'un objet calculé comme avec les données de type XSL.<br/>
 * 
 * Le XSL doit produire une XPath complète comme :<br/>
 * <code>
 * 
 * <xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:vm="http://www.scenari.org/core"><br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<xsl:output omit-xml-declaration="yes"/><br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<xsl:param name="vComp"/><br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<xsl:template match="*"><br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<xsl:text>wx:donnees/../mapping/</xsl:text><br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<!-- <xsl:value-of select="../mapping"/> --><br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<xsl:for-each select="../mapping/*"><br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<xsl:text>/mapping/*[</xsl:text><br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<xsl:value-of select="position()"/><br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<xsl:text>]</xsl:text><br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<!-- <xsl:if test="position()!=last()">/</xsl:if> --><br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<xsl:text>==[</xsl:text><br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;   <xsl:choose><br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;    <xsl:when test="@vm:attq"><br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;     <xsl:text>@{</xsl:text><xsl:value-of select="@vm:attq"/><xsl:text>}</xsl:text>   <br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;   </xsl:when><br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;   <xsl:otherwise><br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;     <xsl:text>*[</xsl:text><xsl:value-of select="./@wx:id"/><xsl:text>]</xsl:text><br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;   </xsl:otherwise><br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;  </xsl:choose><br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<xsl:text>]</xsl:text><br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<xsl:if test="position()!=last()">/</xsl:if><br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</xsl:for-each><br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</xsl:template><br/>
 * </xsl:stylesheet>
 * </code>
 * 
 */
public class WDonneeXslXPath extends WDonneeXsl {

  /**
   * Debug trace; when it is active, each computed XPath is published together with its component,
   * before it is loaded.
   */
  public static HTrace  sTraceXslXpath  = HTraceMgr.hRegister(WDonneeXslXPath.class.getName(),
                                            "Affiche la chaine XPath produite par le XSL d'une donnée de type 'xsl-xpath'.");

  private static final long  serialVersionUID = 1423270289680054349L;


  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.donnee.IWDonnee#hGetLevel()
   */
  @Override
  public final int hGetLevel() {
    // Same level as the other binding-time variants that return a new data object, such as the
    // WebMacro one.
    return 3;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.donnee.IWDonnee#hGetValue(com.velvevo.m.co.dialog.IHDialog, java.lang.Object, java.lang.Object)
   */
  @Override
  public final String hGetValue(final IHDialog xiDialog, final Object xiAgent, final Object xiArguments) throws Exception {
    // This object only produces the XPath; the values themselves are read through the
    // WDonneeXPathDouble returned by wSetComposant.
    throw HLogMgr.hNewException("Méthode sans objet : voire la classe WDonneeXPathDouble.");
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.donnee.IWDonnee#hWriteValue(java.io.Writer, com.velvevo.m.co.dialog.IHDialog, java.lang.Object, java.lang.Object)
   */
  @Override
  public final void hWriteValue(final Writer xoWriter, final IHDialog xiDialog, final Object xiAgent, final Object xiArguments) throws Exception {
    throw HLogMgr.hNewException("Méthode sans objet : voire la classe WDonneeXPathDouble.");
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.donnee.IWDonnee#wSetComposant(com.velvevo.m.co.composant.IWComposant, org.w3c.dom.Element, com.velvevo.s.co.source.IHSource)
   */
  @Override
  public final IAgentData wSetComposant(final IWComposant xiFxComposant, final Element xiFcDonneeRoot, final IHSource xpContexteXmlSource) throws Exception {
    // A fresh Transformer per binding keeps the resolver and vComp specific to this component,
    // while the compiled template stays shared.
    final Transformer wFxTransformer = fTemplate.newTransformer();
    final SrcFeaturePaths.SrcNodeResolver wFxSource = SrcFeaturePaths.newSrcNodeResolver(xiFxComposant.hGetUnivers().hGetEspaceSources(), (ISrcAliasResolver) xiFxComposant);
    wFxTransformer.setURIResolver(wFxSource);
    xiFxComposant.hGetUnivers().hGetContenuMgr().hSetAliasPublic(wFxTransformer, xiFxComposant);
    // Passing the component as vComp lets the stylesheet use it while building the path.
    wFxTransformer.setParameter("vComp", xiFxComposant);
    final StringWriter wHPoolStringWriter = HPoolBuffer.get().hGetStringWriter();
    final DOMSource wFxDomContent = new DOMSource(xiFcDonneeRoot);
    // The component's source document gives the base URI for relative references in the
    // transformation.
    wFxDomContent.setSystemId(SrcFeaturePaths.getXmlSystemId(xiFxComposant.hGetDocSource()));
    wFxTransformer.transform(wFxDomContent, new StreamResult(wHPoolStringWriter));
    // The WDonneeXPathDouble is created before the output is read, but only receives its
    // expression after the trace.
    final WDonneeXPathDouble wFbXPath = new WDonneeXPathDouble();
    // Trimming removes layout whitespace from the XSL output, for example " a/b\n" becomes "a/b".
    final String wFcXPath = wHPoolStringWriter.getBuffer().substring(0).trim();
    HPoolBuffer.get().hFreeStringWriter(wHPoolStringWriter);
    // The trace runs before loading, so an expression that xLoadXPath rejects is still visible in
    // the debug output.
    if (sTraceXslXpath.hIsActive()) {
      sTraceXslXpath.hPublishDebug("Xsl-XPath de [" + xiFxComposant + "] : " + wFcXPath);
    }
    // Any failure while loading the expression propagates from wSetComposant, and no data object
    // is returned.
    wFbXPath.xLoadXPath(xiFxComposant, wFcXPath, null);
    return wFbXPath;
  }

}
