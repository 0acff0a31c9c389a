package com.velvevo.s.fw.util.xml;

/**
 * Ecriture d'un XML par appels successifs : les valeurs d'attribut et le texte sont échappés, les
 * fragments XML sont écrits tels quels.
 * <br>Une balise ouverte par hWriteStartTag reçoit ses attributs par hWriteAttribut et se termine par
 * hWriteEndOpenTag (contenu à suivre, fermé par hWriteCloseTag) ou hWriteEndEmptyTag.
 */
public interface IHXmlWriter {

  /**
   * Must come before any other write to be a valid declaration.
   */
  public void hWriteHeaderXml(String pEncoding) throws Exception;

  /**
   * Must be followed by hWriteEndOpenTag or hWriteEndEmptyTag before any text or child.
   */
  public void hWriteStartTag(String pTagName) throws Exception;

  /**
   * Un attribut de valeur null n'est pas écrit.
   */
  public void hWriteAttribut(String pName, String pValue) throws Exception;

  public void hWriteEndOpenTag() throws Exception;

  public void hWriteEndEmptyTag() throws Exception;

  /**
   * Writes a complete opening tag with no attributes.
   */
  public void hWriteOpenTag(String pTagName) throws Exception;

  public void hWriteCloseTag(String pTagName) throws Exception;

  /**
   * Opening tag, escaped content, closing tag. A null content writes nothing between the two tags.
   */
  public void hWriteTag(String pTagName, String pContenu) throws Exception;

  public void hWriteEmptyTag(String pTagName) throws Exception;

  public void hWriteText(CharSequence pText) throws Exception;

  /**
   * Writes pLength characters starting at pStart, escaped.
   */
  public void hWriteText(char[] pChars, int pStart, int pLength) throws Exception;

  /**
   * Le fragment est écrit sans échappement : il doit être du XML bien formé.
   */
  public void hWriteXmlFragment(CharSequence pXml) throws Exception;

  /**
   * Termine l'écriture : la sortie est vidée et fermée si elle peut l'être.
   */
  public void hClose() throws Exception;

}
