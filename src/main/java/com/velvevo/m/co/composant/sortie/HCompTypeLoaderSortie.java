package com.velvevo.m.co.composant.sortie;

import com.velvevo.m.co.composant.HComposantTypeLoader;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xalan.processor.TransformerFactoryImpl;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;

import org.xml.sax.Attributes;

/**
 * Loader pour les sorties : l'élément "source" donne la donnée source, chaque élément "xsl" (href)
 * une feuille appliquée au résultat de la précédente ; l'attribut "cache" de la racine, le cache
 * du résultat.
 */
public class HCompTypeLoaderSortie extends HComposantTypeLoader {

  public static final String TAG_SOURCE = "source";
  public static final String TAG_XSL = "xsl";
  public static final String TAG_ROOT_ATT_CACHE = "cache";

  public HCompTypeLoaderSortie() {
    super("sortie");
  }

  @Override
  public Class xGetClassComposantType() {
    return HComposantTypeSortie.class;
  }

  @Override
  protected boolean xStartElement(String uri, String localName, String qname, Attributes attributes) throws Exception {
    // When no type is being filled, every element goes to super.
    if (fCurrentCompType != null) {
      // The cache is read from the root element only. A missing attribute gives null, which
      // disables caching.
      if (isRootElt()) {
        ((HComposantTypeSortie) fCurrentCompType).xSetResultatCache(attributes.getValue(TAG_ROOT_ATT_CACHE));
      } else if (localName.equals(TAG_SOURCE)) {
        ((HComposantTypeSortie) fCurrentCompType).xSetSource(xNewDonnee(attributes));
        // Returning true marks source and xsl as handled here. The root element still goes on to
        // super.
        return true;
      } else if (localName.equals(TAG_XSL)) {
        ((HComposantTypeSortie) fCurrentCompType).xAddTransform(xNewTemplates(attributes.getValue(TAG_XXX_ATT_HREF)));
        // Sheets are added in document order, which is also the order they are applied in.
        return true;
      }
    }
    return super.xStartElement(uri, localName, qname, attributes);
  }

  /**
   * Compile la feuille désignée par pHref depuis le document en cours ; ses imports se résolvent
   * de même.
   */
  protected Templates xNewTemplates(String pHref) throws Exception {
    SrcFeaturePaths.SrcNodeResolver vDocSource = fContextDonnee.hGetDocSource();
    try {
      TransformerFactory vFactory = new TransformerFactoryImpl();
      // The resolver resolves imports and includes relative to the source of the current document.
      vFactory.setURIResolver(vDocSource);
      return vFactory.newTemplates(vDocSource.resolve(pHref, SrcFeaturePaths.getXmlSystemId(vDocSource)));
    } catch (Exception e) {
      // Compilation errors are rethrown with the href and the component type added to the message.
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à la compilation de la feuille XSL '" + pHref + "' du composant type '" + fCurrentCompType + "'.");
    }
  }
}
