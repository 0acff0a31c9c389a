package com.velvevo.m.co.donnee;

import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xml.utils.PrefixResolver;

/**
 * Contexte de lecture des données : les handlers SAX changent la source du document en cours
 * (fDocSource) et tiennent à jour les préfixes du PrefixResolver au fil des éléments.
 */
public class HContextDonnee implements IHContextDonnee {

  /** Source du document en cours de lecture. */
  public SrcFeaturePaths.SrcNodeResolver fDocSource = null;

  /**
   * Namespace prefixes in scope at the element being read. The SAX handlers update it as elements
   * open and close.
   */
  protected PrefixResolver fPrefixResolver = null;

  /**
   * Both arguments are stored as given. Either may be null, and the matching getter then returns
   * null.
   */
  public HContextDonnee(SrcFeaturePaths.SrcNodeResolver pDocSource, PrefixResolver pPrefixResolver) {
    fDocSource = pDocSource;
    fPrefixResolver = pPrefixResolver;
  }

  public SrcFeaturePaths.SrcNodeResolver hGetDocSource() {
    return fDocSource;
  }

  public PrefixResolver hGetPrefixResolver() {
    return fPrefixResolver;
  }
}
