package com.velvevo.m.co.composant.sortie;

import com.velvevo.m.co.composant.HComposantType;
import com.velvevo.m.co.donnee.IAgentData;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Templates;

/**
 * Type d'une sortie : la donnée source de ses composants, les feuilles XSL appliquées tour à tour
 * à cette source et le cache du résultat ("*" : le premier résultat calculé par un agent est gardé).
 */
public class HComposantTypeSortie extends HComposantType {
  private static final long serialVersionUID = -4380416934618210371L;

  /** La source, liée à chaque composant. */
  protected IAgentData fSource = IAgentData.NULL;

  /** Les feuilles XSL compilées, dans l'ordre de leur application. */
  protected List<Templates> fTransforms = new ArrayList<Templates>();

  /**
   * Null unless the root declares a cache. Only "*" turns caching on in HAgentSortie.
   */
  protected String fResultatCache = null;

  public IAgentData hGetSource() {
    return fSource;
  }

  public List<Templates> hGetTransformsList() {
    // Returns the live list, not a copy, so changes affect every use of this type.
    return fTransforms;
  }

  public String hGetResultatCache() {
    return fResultatCache;
  }

  @Override
  protected Class xGetClassComposant() {
    return WComposantSortie.class;
  }

  public void xSetSource(IAgentData pSource) {
    fSource = pSource;
  }

  /** Ajoute une feuille XSL après celles déjà déclarées. */
  public void xAddTransform(Templates pTemplates) {
    fTransforms.add(pTemplates);
  }

  public void xSetResultatCache(String pCache) {
    fResultatCache = pCache;
  }
}
