/*
 * Runs the XSL once, when the data is bound to a component, and stores the result as fixed text.
 * wSetComposant transforms the component's data node with the component as vComp and wraps the
 * output in an XDonneeResultatStatique. Values are then read from that object, so hGetValue and
 * hWriteValue on this class only throw.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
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
 * Implémentation de {@link IWDonnee} retournant le résultat d'une transformation appliquée sur un arbre XML.<br/>
 * {@inheritDoc}.
 */
public class WDonneeXslStatique extends WDonneeXsl implements Cloneable {

  private static final long  serialVersionUID = 4795841061614622171L;

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.donnee.IWDonnee#hGetLevel()
   */
  @Override
  public final int hGetLevel() {
    // Returns 2, while the other XSL data variants in this package return 3.
    return 2;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.donnee.IWDonnee#hGetValue(com.velvevo.m.co.dialog.IHDialog, java.lang.Object, java.lang.Object)
   */
  @Override
  public final String hGetValue(final IHDialog xiProperties, final Object xiAgent, final Object xiArguments) throws Exception {
    throw HLogMgr.hNewException("Méthode sans objet : voire la classe XDonneeResultatStatique.");
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.donnee.IWDonnee#hWriteValue(java.io.Writer, com.velvevo.m.co.dialog.IHDialog, java.lang.Object, java.lang.Object)
   */
  @Override
  public final void hWriteValue(final Writer xiPrintWriter, final IHDialog xiProperties, final Object xiAgent, final Object xiArguments) throws Exception {
    throw HLogMgr.hNewException("Méthode sans objet : voire la classe XDonneeResultatStatique.");
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.donnee.IWDonnee#wSetComposant(com.velvevo.m.co.composant.IWComposant, org.w3c.dom.Element, com.velvevo.s.co.source.IHSource)
   */
  @Override
  public final IAgentData wSetComposant(final IWComposant xiFxComposant, final Element xiFcDonneeRoot, final IHSource xpContexteXmlSource) throws Exception {
    // Each binding builds its own Transformer from the shared compiled template, with a resolver
    // over the component's sources space.
    final Transformer wFxTransformer = fTemplate.newTransformer();
    final SrcFeaturePaths.SrcNodeResolver wFxSource = SrcFeaturePaths.newSrcNodeResolver(xiFxComposant.hGetUnivers().hGetEspaceSources(), (ISrcAliasResolver) xiFxComposant);
    wFxTransformer.setURIResolver(wFxSource);
    xiFxComposant.hGetUnivers().hGetContenuMgr().hSetAliasPublic(wFxTransformer, xiFxComposant);
    wFxTransformer.setParameter("vComp", xiFxComposant);
    String wResult = "";
    final StringWriter wHPoolStringWriter = HPoolBuffer.get().hGetStringWriter();
    try {
      final DOMSource wFxDomContent = new DOMSource(xiFcDonneeRoot);
      // The base URI comes from the component's source document, not from the resolver as in the
      // mono-template and WebMacro variants.
      wFxDomContent.setSystemId(SrcFeaturePaths.getXmlSystemId(xiFxComposant.hGetDocSource()));
      wFxTransformer.transform(wFxDomContent, new StreamResult(wHPoolStringWriter));
      // The text is copied before the finally returns the writer to the pool; if the
      // transformation fails, the writer is still released and no result is built.
      wResult = wHPoolStringWriter.getBuffer().substring(0);
    } finally {
      HPoolBuffer.get().hFreeStringWriter(wHPoolStringWriter);
    }
    return new XDonneeResultatStatique(xiFxComposant, wResult);
  }
}
