/*
 * Turns a component's data node into a WebMacro script through XSL at binding time. wSetComposant
 * runs the compiled template with a resolver over the sources space and trims the output. It then
 * hands that output to a new WDonneeWebMacroDynamique, which produces values from then on.
 * hGetValue and hWriteValue on this class only throw.
 */
package com.velvevo.m.co.donnee;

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

import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public class WDonneeXslWebMacro extends WDonneeXsl {

  /**
   * Debug trace; when it is active, wSetComposant publishes each generated script along with the
   * component it belongs to.
   */
  public static HTrace  sTraceXslWebMacro = HTraceMgr.hRegister(WDonneeXslWebMacro.class.getName(),
                                                 "Affiche le script WebMacro produit par le premier xsl d'une donnée de type 'xsl-webmacro'.");

  private static final long  serialVersionUID = 8202041533769329545L;

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.donnee.IWDonnee#hGetLevel()
   */
  @Override
  public int hGetLevel() throws Exception {
    return 3;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.donnee.IWDonnee#hGetValue(com.velvevo.m.co.dialog.IHDialog, java.lang.Object, java.lang.Object)
   */
  @Override
  public String hGetValue(final IHDialog xiDialog, final Object xiAgent, final Object xiArguments) throws Exception {
    throw HLogMgr.hNewException("Méthode sans objet : voire la classe WDonneeWebMacroDynamique.");
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.donnee.IWDonnee#hWriteValue(java.io.Writer, com.velvevo.m.co.dialog.IHDialog, java.lang.Object, java.lang.Object)
   */
  @Override
  public void hWriteValue(final Writer xoWriter, final IHDialog xiDialog, final Object xiAgent, final Object xiArguments) throws Exception {
    throw HLogMgr.hNewException("Méthode sans objet : voire la classe WDonneeWebMacroDynamique.");
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.co.donnee.IWDonnee#wSetComposant(com.velvevo.m.co.composant.IWComposant, org.w3c.dom.Element, com.velvevo.s.co.source.IHSource)
   */
  @Override
  public IAgentData wSetComposant(final IWComposant xiFxComposant, final Element xiFcDonneeRoot, final IHSource xpContexteXmlSource) throws Exception {
    final IHComposantType wIHTypeComposant = xiFxComposant.hGetComposantType();
    final Transformer wFxTransformer = this.fTemplate.newTransformer();
    final SrcFeaturePaths.SrcNodeResolver wFxSource = SrcFeaturePaths.newSrcNodeResolver(xiFxComposant.hGetUnivers().hGetEspaceSources(), (ISrcAliasResolver) xiFxComposant);
    wFxTransformer.setURIResolver(wFxSource);
    // Public aliases are registered against the component type, whereas the other variants pass
    // the component itself; no vComp parameter is set here.
    wIHTypeComposant.hGetUnivers().hGetContenuMgr().hSetAliasPublic(wFxTransformer, wIHTypeComposant);
    final StringWriter wHPoolStringWriter = HPoolBuffer.get().hGetStringWriter();
    final DOMSource wFxDomContent = new DOMSource(xiFcDonneeRoot);
    wFxDomContent.setSystemId(SrcFeaturePaths.getXmlSystemId(wFxSource));
    wFxTransformer.transform(wFxDomContent, new StreamResult(wHPoolStringWriter));
    // Trimming removes the whitespace around the script, for example leading line breaks left by
    // the stylesheet's layout.
    final String wWebMacroScript = wHPoolStringWriter.getBuffer().substring(0).trim();
    HPoolBuffer.get().hFreeStringWriter(wHPoolStringWriter);
    if (WDonneeXslWebMacro.sTraceXslWebMacro.hIsActive()) {
      WDonneeXslWebMacro.sTraceXslWebMacro.hPublishDebug("Script webmacro produit par la XSL pour " + xiFxComposant + " : \n" + wWebMacroScript);
    }
    // The script is passed as-is, so even an empty result yields a WDonneeWebMacroDynamique.
    return new WDonneeWebMacroDynamique(xiFxComposant, wWebMacroScript);
  }

}
