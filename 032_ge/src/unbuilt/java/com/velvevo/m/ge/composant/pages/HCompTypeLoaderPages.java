package com.velvevo.m.ge.composant.pages;

import com.velvevo.m.co.composant.HComposantTypeLoader;

import org.xml.sax.Attributes;

/**
 * Loader for the pages component type. It also reads the child tags of each page element into the
 * current XPage.
 */
public class HCompTypeLoaderPages extends HComposantTypeLoader {
  /**
   * Le nom de la balise pour le composant pageDefaut du agent et des sous agents pages.
   */
  public static final String TAG_PAGEDEFAUT = "pagedefaut";

  /**
   * Le nom de la balise pour le composant urlPage du agent et des sous agents pages.
   */
  public static final String TAG_URLPAGE = "urlPage";

  /**
   * Le nom de la balise du non du fragment de page a utiliser.
   */
  public static final String TAG_STEP = "step";

  /**
   * Le nom de la balise du fragment de l'outline lié à la page.
   */
  public static final String TAG_OUTLINESTATUS = "outlineStatus";

  /**
   * Le nom de la balise de page dans le composant pages par défaut.
   */
  public static final String TAG_PAGE = "page";

  /**
   * Le nom de la balise de modèle de page dans le composant pages par défaut.
   */
  public static final String TAG_PAGE_MODELE = "modele";
  /**
   * Le nom de la balise de zone de page dans le composant pages par défaut.
   */
  public static final String TAG_PAGE_ZONE = "zone";

  /**
   * Le nom de la balise d'action de page dans le composant pages par défaut.
   */
  public static final String TAG_PAGE_ACTIF = "actif";

  /**
   * Le nom de la balise de script avant entrée sur la page dans le composant pages par défaut.
   */
  public static final String TAG_PAGE_SCRIPTAVANTENTREE = "scriptavantentree";

  /**
   * Le nom de la balise de script avant sortie de la page dans le composant pages par défaut.
   */
  public static final String TAG_PAGE_SCRIPTAVANTSORTIE = "scriptavantsortie";

  /**
   * Le nom de la balise des informations de traitement de la page dans le composant pages par défaut.
   */
  public static final String TAG_PAGE_INFO = "info";

  /**
   * Le nom de l'attribut correspondant au code d'une page.
   */
  public static final String TAG_XXX_ATT_CODE = "code";

  /**
   * Le nom de l'attribut correspondant à la clef d'un bean figurant dans l'action.
   */
  public static final String TAG_XXX_ATT_CLE = "cle";

  /**
   * L'instance de page actuellement en cours de lecture / parsage
   * Si null, alors, aucune page n'est en cours de lecture
   */
  protected XPage fCurrentPage = null;


  /**
   * Uses the name "page", which is also the name of the page tag handled below.
   */
  public HCompTypeLoaderPages() {
    super("page");
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    // Closing a page tag ends the current page. Any other end tag, or a page end tag when no page
    // is open, goes to the parent loader.
    if (fCurrentPage != null && pLocalName == TAG_PAGE) {
      fCurrentPage = null;
    } else super.xEndElement(pNamespaceURI, pLocalName, pQName);
  }

  public Class xGetClassComposantType() {
    return HComposantTypePages.class;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (fCurrentCompType != null) {
      HComposantTypePages vCompType = (HComposantTypePages) fCurrentCompType;
      // The four component-level tags are checked before the open page. A "step" or "urlPage" tag
      // inside a page therefore sets the type's value and is never passed to the page.
      if (TAG_PAGEDEFAUT == pLocalName) {
        vCompType.xSetPageDefaut(xNewDonnee(pAttributes));
      } else if (TAG_URLPAGE == pLocalName) {
        vCompType.xSetUrlPage(xNewDonnee(pAttributes));
      } else if (TAG_STEP == pLocalName) {
        vCompType.xSetStep(xNewDonnee(pAttributes));
      } else if (TAG_OUTLINESTATUS == pLocalName) {
        vCompType.xSetOutlineStatus(xNewDonnee(pAttributes));
      } else if (TAG_PAGE == pLocalName) {
        // The page key comes from the "code" attribute. The page becomes current until its end
        // tag.
        fCurrentPage = new XPage(pAttributes.getValue(TAG_XXX_ATT_CODE));
        vCompType.xAddPage(fCurrentPage);
      } else if (fCurrentPage != null) {
        fCurrentPage.xStartElement(this, pUri, pLocalName, pQName, pAttributes);
      } else vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    } else vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    return vResult;
  }
}
