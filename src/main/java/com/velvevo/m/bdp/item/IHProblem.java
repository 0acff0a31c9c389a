package com.velvevo.m.bdp.item;

import com.velvevo.serializer.simple.IXmlWriter;

import java.util.Iterator;

/**
 * Problème (erreur ou avertissement) relevé sur un item, un attribut ou un type d'item : son type
 * ("Error" ou "Warning"), son code, son message et un contenu facultatif.
 */
public interface IHProblem {

  /**
   * "Error" ou "Warning" (les appelants comparent par référence aux littéraux).
   */
  public String hGetType();

  public String hGetCode();

  public String hGetMessage();

  /**
   * Contenu détaillé du problème, null s'il n'y en a pas.
   */
  public String hGetContent();

  /**
   * Ecrit le problème en xml (élément IHItem.TAG_PROBLEM).
   */
  public void hWriteXml(IXmlWriter pWriter) throws Exception;

  /**
   * Setters change code, message and content in place; the type has no setter.
   */
  public void wSetCode(String pCode);

  public void wSetMessage(String pMessage);

  /**
   * Null content means the problem has no detail, as hGetContent then returns.
   */
  public void wSetContent(String pContent);

  /**
   * Parcourt ce problème puis ceux qui le suivent dans sa liste.
   */
  public Iterator wIterator();
}
