package com.velvevo.m.co.donnee;

import com.velvevo.s.co.source.IHSource;
import com.velvevo.xsldom.xml.utils.PrefixResolver;

/**
 * Contexte de lecture des données d'un document : la source du document (pour les références
 * relatives) et les préfixes de namespace déclarés à l'endroit de la donnée (pour ses XPath).
 */
public interface IHContextDonnee {

  public IHSource hGetDocSource();

  public PrefixResolver hGetPrefixResolver();
}
