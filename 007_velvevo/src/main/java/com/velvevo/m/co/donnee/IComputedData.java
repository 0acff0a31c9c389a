package com.velvevo.m.co.donnee;

import java.io.Writer;

import org.w3c.dom.Node;

/**
 * Donnée calculée : la valeur d'une donnée ou d'un agent pour un dialogue, un contexte et des
 * arguments donnés. Elle se lit comme chaîne, comme noeud ou s'écrit dans un flux, selon son type
 * mime.
 */
public interface IComputedData {

  /** Donnée calculée vide : "" en text/plain (la même instance que IHDonneeCalculate.NULL). */
  public static final IComputedData NULL = IHDonneeCalculate.NULL;

  /** Valeur sous forme de chaîne. */
  public String getString() throws Exception;

  /** Type mime de la valeur. */
  public String getMime() throws Exception;

  /** Valeur sous forme de noeud, construit selon le type mime. */
  public Node getNode() throws Exception;

  /** Chemin de la ressource contenant la valeur, si isResRef(). */
  public String getUrlRes() throws Exception;

  /** Indique si la valeur est une référence à une ressource. */
  public boolean isResRef() throws Exception;

  /** Ecrit la valeur dans le flux. */
  public void writeValue(Writer pWriter) throws Exception;
}
