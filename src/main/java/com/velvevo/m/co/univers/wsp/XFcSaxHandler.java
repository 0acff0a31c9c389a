package com.velvevo.m.co.univers.wsp;

import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IHComposantTypeLoader;
import com.velvevo.m.co.composant.LoadOnlyRootDefSaxException;
import com.velvevo.m.co.donnee.HContextDonnee;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;

import eu.velvevo.fw.log.LogMgr;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lecture d'une feuille de comportement d'un jeu : l'élément racine porte le code d'une classe de
 * composant principale de l'univers ; le type de composant (de la classe donnée par cette classe de
 * composant ou par son lecteur) est créé sous le nom de la feuille sans extension, puis la lecture
 * de l'élément est confiée au lecteur de la classe de composant.
 * <br>Une racine qui n'est le code d'aucune classe de composant ne crée pas de type (fCompType
 * reste null).
 */
public class XFcSaxHandler extends DefaultHandler {

  protected CompTypeSet fCompTypeSet = null;

  /** Si vrai, le lecteur s'arrête après les attributs de l'élément racine. */
  protected boolean fLoadOnlyRootDefinition = false;

  /** Préfixes d'espaces de noms déclarés, tenus à jour au fil des éléments. */
  protected PrefixResolverStatic fPrefixResolver = new PrefixResolverStatic(null);

  protected SrcFeaturePaths.SrcNodeResolver fDocSourceFc = null;

  protected XMLReader fXmlReader = null;

  /** Type de composant créé par la feuille. */
  public IHComposantType fCompType = null;

  public XFcSaxHandler(CompTypeSet pCompTypeSet, boolean pLoadOnlyRootDefinition) {
    fCompTypeSet = pCompTypeSet;
    fLoadOnlyRootDefinition = pLoadOnlyRootDefinition;
  }

  /** Feuille lue, qui résout aussi les chemins relatifs des ressources qu'elle appelle. */
  public void hSetDocSourceFc(SrcFeaturePaths.SrcNodeResolver pDocSourceFc) {
    fDocSourceFc = pDocSourceFc;
  }

  public void hSetXmlReader(XMLReader pXmlReader) {
    fXmlReader = pXmlReader;
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    IWUnivers vUnivers = fCompTypeSet.fContenuMgr.fUnivers;
    IWClasseComposant vClasse = null;
    try {
      vClasse = vUnivers.hGetClasseComposantPrincByCode(pLocalName);
    } catch (Exception e) {
      LogMgr.publishException(e, "Echec à la récupération de la classe de composant de code '" + pLocalName + "'.");
    }
    if (vClasse == null) return;
    // Nom du type : nom de la feuille sans extension ("/fc/type.xml" donne "type").
    String vUriFc = fDocSourceFc.getSrcUri();
    int vPosSlash = vUriFc.lastIndexOf('/');
    int vPosPoint = vUriFc.lastIndexOf('.');
    String vCode = (vPosPoint > vPosSlash) ? vUriFc.substring(vPosSlash + 1, vPosPoint) : vUriFc.substring(vPosSlash + 1);
    try {
      IHComposantTypeLoader vLoader = (IHComposantTypeLoader) vClasse.hGetLoaderClasse().newInstance();
      Class vCompTypeClass = vClasse.hGetCompTypeClasse();
      if (vCompTypeClass == null) vCompTypeClass = vLoader.xGetClassComposantType();
      fCompType = (IHComposantType) vCompTypeClass.newInstance();
      fCompType.wInit(vUnivers, vClasse, vCode);
      XInfoCompType vInfo = new XInfoCompType();
      vInfo.fCompTypeSet = fCompTypeSet;
      vInfo.fSourceFc = fDocSourceFc;
      vInfo.fUrlSourceReFc = fCompTypeSet.fUriFcs + "/" + vCode;
      vInfo.fUrlSourceReFo = fCompTypeSet.fUriReFo;
      fCompType.wSetContenuMgrInfo(vInfo);
      fCompType.wSetUrn(vUriFc);
      // Les alias de la feuille se résolvent dans le contexte du type.
      fDocSourceFc.setAliasResolver((ISrcAliasResolver) fCompType);
      vLoader.setLoadOnlyRootDefinition(fLoadOnlyRootDefinition);
      vLoader.hSetCompType(fCompType);
      vLoader.hSetContextDonnee(new HContextDonnee(fDocSourceFc, fPrefixResolver));
      vLoader.initSaxHandlerForElement(fXmlReader, pUri, pLocalName, pQName, pAttributes);
    } catch (LoadOnlyRootDefSaxException e) {
      throw e;
    } catch (Exception e) {
      throw (SAXException) LogMgr.addMessage(new SAXException("Echec à la lecture de la feuille de comportement '" + vUriFc + "' par la classe de composant '" + pLocalName + "'.", e), LogMgr.getMessage(e));
    }
  }

  @Override
  public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
    fPrefixResolver.addPrefix(pPrefix, pUri);
  }

  @Override
  public void endPrefixMapping(String pPrefix) throws SAXException {
    fPrefixResolver.removePrefix(pPrefix);
  }
}
