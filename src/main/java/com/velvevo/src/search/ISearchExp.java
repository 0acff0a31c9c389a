package com.velvevo.src.search;

import eu.velvevo.fw.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Expression d'une requête de recherche. Une expression ne fait que décrire un critère : les
 * exécuteurs ({@link ISearchExecutor}) en font des expressions exécutables à la compilation de la
 * requête.
 */
public interface ISearchExp {

  /**
   * @return l'identifiant du type d'expression.
   */
  public String getIdExp();

  /**
   * Initialise l'expression depuis les attributs de son élément XML.
   * 
   * @return le handler qui lit les éléments enfants, ou null si l'expression n'en a pas.
   */
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception;

  /**
   * Fait visiter cette expression et ses sous-expressions.
   * 
   * @return false si le visiteur a interrompu le parcours.
   */
  public boolean acceptExpVisitor(IExpVisitor pVisitor) throws Exception;

  /**
   * Visiteur d'un arbre d'expressions.
   */
  public interface IExpVisitor {

    /**
     * @return false pour interrompre le parcours.
     */
    public boolean visitExp(ISearchExp pExp) throws Exception;
  }
}
