package com.velvevo.m.co.donnee;

import com.velvevo.s.co.source.IHSource;
import com.velvevo.xsldom.xml.utils.PrefixResolver;

/**
 * Contexte de lecture des données : les handlers SAX changent la source du document en cours
 * (fDocSource) et tiennent à jour les préfixes du PrefixResolver au fil des éléments.
 */
public class HContextDonnee implements IHContextDonnee {

  /** Source du document en cours de lecture. */
  public IHSource fDocSource = null;

  protected PrefixResolver fPrefixResolver = null;

  public HContextDonnee(IHSource pDocSource, PrefixResolver pPrefixResolver) {
    fDocSource = pDocSource;
    fPrefixResolver = pPrefixResolver;
  }

  public IHSource hGetDocSource() {
    return fDocSource;
  }

  public PrefixResolver hGetPrefixResolver() {
    return fPrefixResolver;
  }
}
