/*
 * Builds a component type from an Fc source document whose root element's local name is the code
 * of a principal component class. When that class is found, startElement creates its loader and
 * the component type, names the type after the source file, and records the source locations in an
 * XInfoCompType. It then passes the type and the shared data context to the loader and hands the
 * reader over. hSetDocSourceFc and hSetXmlReader must be called before parsing, since startElement
 * reads both. The prefix-mapping callbacks keep the context's prefix resolver in step with the
 * namespaces declared in the document.
 */
package com.velvevo.m.co.univers.dyn;

import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IHComposantTypeLoader;
import com.velvevo.m.co.donnee.HContextDonnee;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XFcSaxHandler extends DefaultHandler {

  protected HJeuFc fJeuFc = null;
  /**
   * The doc source is filled in later by hSetDocSourceFc; the PrefixResolverStatic built here is
   * the one the prefix-mapping callbacks cast to.
   */
  protected HContextDonnee fContextDonnee = new HContextDonnee(null, new PrefixResolverStatic(null));
  protected XMLReader fXmlReader = null;
  protected IHComposantType fCompType = null;

  public XFcSaxHandler(HJeuFc jeuFc) {
    fJeuFc = jeuFc;
  }

  public void hSetDocSourceFc(SrcFeaturePaths.SrcNodeResolver sourceDoc) {
    fContextDonnee.fDocSource = sourceDoc;
  }

  public void hSetXmlReader(XMLReader xmlReader) {
    fXmlReader = xmlReader;
  }

  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    // La racine doit être le code du composant
    IWUnivers univers = fJeuFc.fContenuMgr.fUnivers;
    IWClasseComposant composant = null;
    try {
      // A lookup failure is logged and leaves composant null, so the element is then silently
      // ignored.
      composant = univers.hGetClasseComposantPrincByCode(localName);
    } catch (Exception e) {
      HLogMgr.hPublishException(e, "Echec à la récupération de la classe de composant de code '" + localName + "'.");
    }
    if (composant != null) {
      // Nom du type de composant : nom du fichier source sans extension
      String uri2 = fContextDonnee.fDocSource.getSrcUri();
      String nameCompType;
      // Example: for "/x/fc/monType.xml", the last slash is at 5 and the last dot at 12, giving
      // "monType"; with no dot, everything after the last slash is kept.
      int posLastSlash = uri2.lastIndexOf('/');
      int posLastPoint = uri2.lastIndexOf('.');
      if (posLastPoint > 0) {
        nameCompType = uri2.substring(posLastSlash + 1, posLastPoint);
      } else {
        nameCompType = uri2.substring(posLastSlash + 1);
      }
      IHComposantTypeLoader loader;
      try {
        // Instanciation du composant
        loader = (IHComposantTypeLoader) composant.hGetLoaderClasse().newInstance();
        // The class declared by the component class is preferred; the loader supplies a default
        // type class only when none is declared.
        Class compTypeClass = composant.hGetCompTypeClasse();
        if (compTypeClass == null) {
          compTypeClass = loader.xGetClassComposantType();
        }
        fCompType = (IHComposantType) compTypeClass.newInstance();
        fCompType.wInit(univers, composant, nameCompType);
        StringBuffer adr = new StringBuffer(64);
        XInfoCompType infoCompType = new XInfoCompType();
        infoCompType.fSourceFc = fContextDonnee.fDocSource.getSubSrcNode();
        fCompType.wSetContenuMgrInfo(infoCompType);
        fCompType.wSetUrn(fContextDonnee.fDocSource.getSrcUri());
        adr.setLength(0);
        // Builds the Fc resource URL as the set's fUriFcs, a slash and the type name, for example
        // "fcs" and "monType" giving "fcs/monType".
        adr.append(fJeuFc.fUriFcs);
        adr.append('/');
        adr.append(nameCompType);
        infoCompType.fUrlSourceReFc = adr.substring(0);
        infoCompType.fUrlSourceReFo = fJeuFc.fUriReFo;
        // This cast requires the component type to implement ISrcAliasResolver. Otherwise it fails
        // and is reported through the SAXException below.
        fContextDonnee.fDocSource.setAliasResolver((ISrcAliasResolver) fCompType);

        loader.hSetCompType(fCompType);
        loader.hSetContextDonnee(fContextDonnee);
        loader.initSaxHandlerForElement(fXmlReader, uri, localName, qName, attributes);
      } catch (Exception e) {
        // Any failure while instantiating or initialising is rethrown as a SAXException carrying
        // the original message, which aborts the parse.
        throw (SAXException) HLogMgr.hAddMessage(new SAXException("Echec à l'instanciation du SaxHandler."), HLogMgr.hGetMessage(e));
      }
    }
  }

  /**
   * Removes the prefix when its scope ends, so XPath-style lookups resolve only the namespaces
   * currently in scope.
   */
  public void endPrefixMapping(String prefix) throws SAXException {
    ((PrefixResolverStatic) fContextDonnee.hGetPrefixResolver()).removePrefix(prefix);
  }

  /**
   * Registers each namespace prefix as the parser declares it, before the element that declares it
   * reaches startElement.
   */
  public void startPrefixMapping(String nom, String valeur) throws SAXException {
    ((PrefixResolverStatic) fContextDonnee.hGetPrefixResolver()).addPrefix(nom, valeur);
  }

}
