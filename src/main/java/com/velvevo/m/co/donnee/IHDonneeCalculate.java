package com.velvevo.m.co.donnee;

import java.io.Writer;

import org.w3c.dom.Node;

/**
 * Valeur d'une donnée liée à un dialogue, un contexte et un argument. C'est une IComputedData :
 * les lectures de celle-ci passent par les méthodes h*.
 */
public interface IHDonneeCalculate extends IComputedData {

  /**
   * Donnée vide. Seule interface de la famille dont des méthodes ont un corps : l'instance est
   * créée ici pour que les autres NULL (IHDonnee, IWADonnee, IWSDonnee, IComputedData) la reprennent.
   */
  public static final IHDonneeCalculate NULL = new WDonneeNull();

  /**
   * Implementations provide the h* readers. The IComputedData methods below only forward to them.
   */
  public String hGetValue() throws Exception;

  public String hGetMime() throws Exception;

  public String hGetUrlRessource() throws Exception;

  public boolean hIsRessourceRef() throws Exception;

  public void hWriteValue(Writer pWriter) throws Exception;

  public default String getString() throws Exception {
    return hGetValue();
  }

  public default String getMime() throws Exception {
    return hGetMime();
  }

  public default String getUrlRes() throws Exception {
    return hGetUrlRessource();
  }

  public default boolean isResRef() throws Exception {
    return hIsRessourceRef();
  }

  public default void writeValue(Writer pWriter) throws Exception {
    hWriteValue(pWriter);
  }

  /**
   * The node is built by HDonneeUtils from this computed value itself, not from a string read
   * beforehand.
   */
  public default Node getNode() throws Exception {
    return HDonneeUtils.hGetNodeFromString(this);
  }
}
