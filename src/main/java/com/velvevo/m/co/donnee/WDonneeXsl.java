package com.velvevo.m.co.donnee;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xalan.processor.TransformerFactoryImpl;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Donnée dont la valeur est le résultat d'une feuille XSL (fTemplate) : la feuille est déclarée
 * dans la donnée (son contenu XML, lu par {@link XSaxHandlerToXsl}), en texte ou par référence à
 * un fichier ; ses imports se résolvent depuis le document qui la déclare.
 * <br>Liée à un composant, la donnée s'applique à l'élément racine de la source du composant
 * (wSetComposant(IWComposant, Element, IHSource) des sous-classes).
 */
public abstract class WDonneeXsl extends WDonnee {

  /** La feuille XSL compilée. */
  protected Templates fTemplate = null;

  public abstract int hGetLevel() throws Exception;

  public abstract String hGetValue(IHDialog pDialog, Object pContext, Object pArguments) throws Exception;

  public abstract void hWriteValue(Writer pWriter, IHDialog pDialog, Object pContext, Object pArguments) throws Exception;

  /**
   * Donnée du composant, calculée depuis pElement, l'élément de la source pSource du composant
   * (null : l'espace source de l'univers).
   */
  public abstract IAgentData wSetComposant(IWComposant pComposant, Element pElement, IHSource pSource) throws Exception;

  /**
   * Ecrit dans pWriter le résultat de la feuille appliquée à l'agent (paramètres vDialog, vAgent,
   * vArguments) ; ses urls se résolvent dans l'espace des publications, avec les alias de l'agent.
   */
  protected void xGetValue(IHDialog pDialog, IWAgent pAgent, Object pArguments, Writer pWriter) throws Exception {
    IWComposant vComposant = pAgent.hGetComposant();
    // A new Transformer on each call: the compiled Templates is kept and shared, while the
    // resolver and parameters set below stay on this one Transformer.
    Transformer vTransformer = fTemplate.newTransformer();
    // The cast requires the agent to also implement ISrcAliasResolver; urls in the sheet resolve
    // in the publications space through the agent's aliases.
    SrcFeaturePaths.SrcNodeResolver vSource = SrcFeaturePaths.newSrcNodeResolver(vComposant.hGetUnivers().hGetEspacePublications(), (ISrcAliasResolver) pAgent);
    vTransformer.setURIResolver(vSource);
    vComposant.hGetUnivers().hGetContenuMgr().hSetAliasPublic(vTransformer, pAgent);
    vTransformer.setParameter("vDialog", pDialog);
    vTransformer.setParameter("vAgent", new XObject(pAgent));
    // When pArguments is null, vArguments is not set and the sheet's own default for that
    // parameter applies.
    if (pArguments != null) vTransformer.setParameter("vArguments", pArguments);
    // The agent itself is the input tree, so pAgent must also be a DOM Node.
    DOMSource vDomAgent = new DOMSource((Node) pAgent);
    // The input's system id comes from the same resolver, so relative urls read from the agent
    // resolve in the publications space.
    vDomAgent.setSystemId(SrcFeaturePaths.getXmlSystemId(vSource));
    vTransformer.transform(vDomAgent, new StreamResult(pWriter));
  }

  public int getLevel() throws Exception {
    return hGetLevel();
  }

  public String getString(IHDialog pDialog, Object pContext, Object pArguments) throws Exception {
    return hGetValue(pDialog, pContext, pArguments);
  }

  public void writeValue(Writer pWriter, IHDialog pDialog, Object pContext, Object pArguments) throws Exception {
    hWriteValue(pWriter, pDialog, pContext, pArguments);
  }

  public boolean isResRef(IHDialog pDialog, Object pContext, Object pArguments) throws Exception {
    return false;
  }

  public String getUrlRes(IHDialog pDialog, Object pContext, Object pArguments) throws Exception {
    throw new Exception("Cette donnée n'est pas une ressource statique.");
  }

  /** La donnée s'applique à l'élément racine de la source du composant. */
  public IAgentData wSetComposant(IWComposant pComposant, XPathContext pContext) throws Exception {
    // A null source means the universe's source space.
    return wSetComposant(pComposant, pComposant.hGetElemSource(), null);
  }

  /** La feuille est le contenu XML de l'élément de la donnée. */
  public boolean wSetValueParSaxHandler(IHComposantType pCompType, FragmentSaxHandlerBase pSaxHandler, IHContextDonnee pContext) throws Exception {
    // The reader is handed to XSaxHandlerToXsl, which reads the element's content. Returning true
    // tells the loader not to collect the element's text itself.
    new XSaxHandlerToXsl(this, pCompType, pContext).hSetXmlReader(pSaxHandler.getXMLReader());
    return true;
  }

  /** La feuille en texte (sans contenu XML dans l'élément de la donnée). */
  protected void xSetStaticValue(IHComposantType pCompType, String pValue) throws Exception {
    super.xSetStaticValue(pCompType, pValue);
    // A sheet already compiled from the XML content is kept. Blank text compiles nothing and
    // leaves fTemplate null. Text compiled here has no URI resolver or system id.
    if (fTemplate == null && pValue != null && pValue.trim().length() > 0) {
      fTemplate = new TransformerFactoryImpl().newTemplates(new StreamSource(new StringReader(pValue)));
    }
  }

  /** La feuille est le fichier désigné. */
  public void wSetValueParRef(IHComposantType pCompType, ISrcNode pRef) throws Exception {
    // Imports and includes of the file resolve relative to pRef.
    SrcFeaturePaths.SrcNodeResolver vResolver = SrcFeaturePaths.newSrcNodeResolver(pRef, null);
    TransformerFactory vFactory = new TransformerFactoryImpl();
    vFactory.setURIResolver(vResolver);
    // The stream is closed in finally, even when compilation fails.
    InputStream vIn = pRef.newInputStream(false);
    try {
      fTemplate = vFactory.newTemplates(new StreamSource(vIn, SrcFeaturePaths.getXmlSystemId(pRef)));
    } finally {
      if (vIn != null) vIn.close();
    }
    // Runs only once fTemplate is compiled; a compile failure skips it.
    xInitDonneeFc(pCompType);
  }
}
