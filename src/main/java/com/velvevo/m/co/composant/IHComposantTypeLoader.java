package com.velvevo.m.co.composant;

import com.velvevo.m.co.donnee.IHContextDonnee;

import eu.velvevo.fw.util.xml.IFragmentSaxHandler;

/**
 * Loader de la définition d'un type de composant : la classe que déclare l'élément
 * &lt;lecteur classe&gt; d'une classe de composant ; il remplit le type qui lui est fixé.
 */
public interface IHComposantTypeLoader extends IFragmentSaxHandler {

  /**
   * Must be set before parsing, because the loader fills this type and does not create one.
   */
  public void hSetCompType(IHComposantType pCompType);

  public IHComposantType hGetCompType();

  /** Classe des types de composant que ce loader remplit. */
  public Class xGetClassComposantType();

  /** Contexte (source de la feuille, préfixes d'espaces de noms) des données lues. */
  public void hSetContextDonnee(IHContextDonnee pContextDonnee);

  /** Si vrai, la lecture s'arrête après les attributs de l'élément racine de la définition. */
  public void setLoadOnlyRootDefinition(boolean pLoadOnlyRootDefinition);
}
