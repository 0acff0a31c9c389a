/*
 * Reads the XML description of a search service as SAX start tags. The root tag's code attribute
 * creates and initialises a WServiceSearch. Each typed expression tag adds a WExpDef, or reuses
 * the one with the same type, as the current definition. The title, execution, URL and template
 * tags that follow fill in that definition. Any tag not matched here goes to the base loader.
 */
package com.velvevo.m.bdp.service.search;

import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

/**
 * <strong>HServiceLoaderSearch</strong><br>
 * Chargement de la description du service de recherche<br>
 */
public class HServiceLoaderSearch extends HServiceLoader {

  public static final String TAG_CODESERVICE_REPOSITORY = "codeServiceRepository";
  public static final String TAG_EXPRESSION = "expression";
  public static final String TAG_EXPRESSION_ATT_TYPE = "type";

  public static final String TAG_EXP_TITLE = "intitule";
  public static final String TAG_EXP_URL_SCRIPT = "urlScript";
  public static final String TAG_EXP_URL_XSLEDITOR = "urlXslEditor";
  public static final String TAG_EXP_URL_ATT_BASE = "baseUrl";
  public static final String TAG_EXP_TEMPLATES_ABSTRACT = "templatesAbstract";
  public static final String TAG_EXECUTION = "execution";
  public static final String TAG_EXECUTION_ATT_CLASS = "classe";


  /**
   * Set by each expression tag that has a type. Until the first one, title, execution, URL and
   * template tags fall through to the base class.
   */
  protected WExpDef fCurrentExpDef;


  public HServiceLoaderSearch() {
    super();
    fCurrentExpDef = null;
  }

  @Override
  protected final boolean xStartElement(String pUri, String pLocalName, String pTag, Attributes pAttr) throws Exception {
    boolean ret = true;
    if (pLocalName.equals(fTagRoot)) {
      String lCode = pAttr.getValue("code");
      if (lCode != null) {
        try {
          fCurrentService = new WServiceSearch();
          fCurrentService.wInit(fUnivers, lCode);
        } catch (Exception lE) {
          HLogMgr.hPublishException(lE, "Le chargement du service '" + lCode + "' a échoué lors de la lecture de la source '" + fCurrentDocSource + "'.");
        }
      } else {
        HLogMgr.hPublishException("Le tag '" + pLocalName + "' du document source [" + fCurrentDocSource + "] n'a pas pas d'attribut '" + "code" + "'.");
      }
    } else if (TAG_CODESERVICE_REPOSITORY.equals(pLocalName)) {
      ((WServiceSearch)fCurrentService).fCodeServiceRepos = xNewDonnee(pAttr);
    } else if (TAG_EXPRESSION.equals(pLocalName)) {
      String lCode = pAttr.getValue(TAG_EXPRESSION_ATT_TYPE);
      if (lCode != null) {
        // A repeated type reuses the existing definition, so its later tags overwrite earlier
        // values. A tag without a type keeps the previous current definition.
        fCurrentExpDef = ((WServiceSearch)fCurrentService).xAddExpDef(lCode);
      }
    } else if (fCurrentExpDef != null && TAG_EXP_TITLE.equals(pLocalName)) {
      fCurrentExpDef.fTitle = xNewDonnee(pAttr);
    } else if (fCurrentExpDef != null && TAG_EXECUTION.equals(pLocalName)) {
      String lCode = pAttr.getValue(TAG_EXECUTION_ATT_CLASS);
      if (lCode != null) {
        // Errors from Class.forName, such as an unknown class name, propagate out of this method.
        // The class is only instantiated later, by WServiceSearch.hGetExpByType.
        fCurrentExpDef.fClass = Class.forName(lCode);
      }
    } else if (fCurrentExpDef != null && TAG_EXP_URL_SCRIPT.equals(pLocalName)) {
      // baseUrl is kept as a raw string, null when the attribute is absent.
      fCurrentExpDef.fBaseUrlScript = pAttr.getValue(TAG_EXP_URL_ATT_BASE);
      fCurrentExpDef.fUrlScript = xNewDonnee(pAttr);
    } else if (fCurrentExpDef != null && TAG_EXP_URL_XSLEDITOR.equals(pLocalName)) {
      fCurrentExpDef.fBaseUrlXslEditor = pAttr.getValue(TAG_EXP_URL_ATT_BASE);
      fCurrentExpDef.fUrlXslEditor = xNewDonnee(pAttr);
    } else if (fCurrentExpDef != null && TAG_EXP_TEMPLATES_ABSTRACT.equals(pLocalName)) {
      fCurrentExpDef.fTemplatesAbstract = xNewDonnee(pAttr);
    } else { // Appelle super si le tag n'a pas été reconnu
      ret = super.xStartElement(pUri, pLocalName, pTag, pAttr);
    }
    return ret;
  }

}
