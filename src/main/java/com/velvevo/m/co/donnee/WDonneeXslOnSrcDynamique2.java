/*
 * Renders an XSL transformation of a stored data node each time a value is requested. Instances
 * are built by WDonneeXslOnSrcDynamique.wSetComposant, which copies fMime and fTemplate and sets
 * fSrcRoot and fSource. hWriteValue makes a fresh Transformer per call, with the agent's
 * publication space as resolver, and writes straight to the caller's writer. hGetValue routes
 * through hWriteValue using a pooled writer.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Implémentation de {@link IWDonnee} retournant le résultat d'une transformation appliquée sur un arbre XML.<br/>
 * {@inheritDoc}.
 */
public class WDonneeXslOnSrcDynamique2 extends WDonneeXsl implements Cloneable {

  /**
   * Noeud racine de l'arbre XML sur laquelle applique le Xsl.
   */
  protected Element        fSrcRoot           = null;

  /**
   * The context source is recorded by WDonneeXslOnSrcDynamique.wSetComposant at the same time as
   * fSrcRoot.
   */
  protected IHSource       fSource            = null;

  private static final long  serialVersionUID = 51616697072828373L;

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.donnee.IWDonnee#hGetLevel()
   */

  @Override
  public final int hGetLevel() {
    return 3;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.donnee.IWDonnee#hGetValue(com.velvevo.m.co.dialog.IHDialog, java.lang.Object, java.lang.Object)
   */

  @Override
  public final String hGetValue(final IHDialog xiProperties, final Object xiAgent, final Object xiArguments) throws Exception {
    final StringWriter wHPoolStringWriter = HPoolBuffer.get().hGetStringWriter();
    String wRes = "";
    try {
      this.hWriteValue(wHPoolStringWriter, xiProperties, xiAgent, xiArguments);
      wRes = wHPoolStringWriter.getBuffer().substring(0);
    } finally {
      // The finally returns the pooled writer even when the transformation throws.
      HPoolBuffer.get().hFreeStringWriter(wHPoolStringWriter);
    }
    return wRes;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.donnee.IWDonnee#hWriteValue(java.io.Writer, com.velvevo.m.co.dialog.IHDialog, java.lang.Object, java.lang.Object)
   */

  @Override
  public final void hWriteValue(final Writer xiPrintWriter, final IHDialog xiProperties, final Object xiAgent, final Object xiArguments) throws Exception {
    final IWAgent wFcAgent = (IWAgent) xiAgent;
    final IWComposant wFxComposant = wFcAgent.hGetComposant();
    final Transformer wFxTransformer = fTemplate.newTransformer();
    // Resolution here uses the publication space with the agent as alias resolver, unlike variants
    // that work at binding time with the sources space and the component.
    final SrcFeaturePaths.SrcNodeResolver wFxSource = SrcFeaturePaths.newSrcNodeResolver(wFxComposant.hGetUnivers().hGetEspacePublications(), (ISrcAliasResolver) wFcAgent);
    wFxTransformer.setURIResolver(wFxSource);
    wFxComposant.hGetUnivers().hGetContenuMgr().hSetAliasPublic(wFxTransformer, wFcAgent);
    wFxTransformer.setParameter("vDialog", xiProperties);
    // The agent is wrapped in an XObject before being passed as vAgent.
    wFxTransformer.setParameter("vAgent", new XObject(wFcAgent));
    // When no arguments are given, vArguments is left unset, so the stylesheet's own default for
    // that parameter applies.
    if (xiArguments != null) {
      wFxTransformer.setParameter("vArguments", xiArguments);
    }
    final DOMSource wFxDomContent = new DOMSource(fSrcRoot);
    wFxDomContent.setSystemId(SrcFeaturePaths.getXmlSystemId(wFxSource));
    wFxTransformer.transform(wFxDomContent, new StreamResult(xiPrintWriter));
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.donnee.IWDonnee#wSetComposant(com.velvevo.m.co.composant.IWComposant, org.w3c.dom.Element, com.velvevo.s.co.source.IHSource)
   */

  @Override
  public final IAgentData wSetComposant(final IWComposant xiFxComposant, final Element xiFxNoeudDonnee, final IHSource xpContexteXmlSource) throws Exception {
    throw HLogMgr.hNewException("Méthode sans objet : voire la classe WDonneeXPathOnSrcDynamique.");
  }
}
