package com.velvevo.m.co.donnee;

import java.io.Writer;

import org.w3c.dom.Node;

/**
 * Valeur d'une donnée une fois évaluée pour un dialogue (voir IData#compute).
 */
public interface IComputedData {

  /** Donnée calculée vide : "" en text/plain (la même instance que IHDonneeCalculate.NULL). */
  public static final IComputedData NULL = IHDonneeCalculate.NULL;

  public String getString() throws Exception;

  public Node getNode() throws Exception;

  public String getMime() throws Exception;

  public boolean isResRef() throws Exception;

  /**
   * Only meaningful when isResRef is true. WDonneeFixe and IData.Null throw an Exception
   * otherwise.
   */
  public String getUrlRes() throws Exception;

  public void writeValue(Writer pWriter) throws Exception;
}
