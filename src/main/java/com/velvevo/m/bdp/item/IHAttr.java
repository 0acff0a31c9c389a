package com.velvevo.m.bdp.item;

import com.velvevo.serializer.simple.IXmlWriter;

import java.util.Date;
import java.util.Iterator;

/**
 * Représente un attribut d'un Item (IHItem).
 * <p>
 * Les attributs de l'item courant peuvent être none modifiés, ajoutés ou
 * supprimés.
 * <p>
 * Un attribut est identifié par son Space et son Name.
 */

public interface IHAttr {

  /**
   * Attribute type names. They pair with the typed accessors below, which by their contracts throw
   * on a type mismatch, e.g. hGetDateValue on a TYPE_STRING attribute.
   */
  String TYPE_STRING = "String";

  String TYPE_TEXT = "Text";

  String TYPE_LIST_STRING = "ListString";

  String TYPE_DATE = "Date";

  String TYPE_NUMBER = "Number";

  String TYPE_XML = "Xml";

  /**
   * Ref and Link are the two relation types; hSetParamsRel and hGetParamsRel apply to them.
   */
  String TYPE_REF = "Ref";

  String TYPE_LINK = "Link";

  /**
   * Retourne le nom de l'attribut.
   * <p>
   * Le nom d'un attribut est une chaine de caractères.
   * @return Le nom de l'attribut.
   */
  String hGetName();

  /**
   * Retourne le namespace de l'attribut.
   * <p>
   * Le namespace d'un attribut est une chaine de caractères.
   * @return Le namespace de l'attribut.
   */
  String hGetSpace();

  /**
   * Type name of this attribute, to compare with the TYPE_* constants above. Per IHItem.hAddAttr
   * it cannot change after creation.
   */
  String hGetTypeAttr();

  /**
   * Retourne la valeur de l'attribut en tant que chaine de caractères.
   * 
   * @return La valeur de l'attribut en tant que chaine de caractères.
   * @exception Exception
   *              Si le type de l'attribut n'est pas TYPE_STRING.
   */
  String hGetStringValue() throws Exception;

  /**
   * Retourne la valeur de l'attribut en tant que date.
   * 
   * @return La valeur de l'attribut en tant que date.
   * @exception Exception
   *              Si le type de l'attribut n'est pas TYPE_DATE.
   */
  Date hGetDateValue() throws Exception;

  /**
   * Retourne la valeur de l'attribut en tant que nombre.
   * 
   * @return La valeur de l'attribut en tant que nombre.
   * @exception Exception
   *              Si le type de l'attribut n'est pas TYPE_NUMBER.
   */
  double hGetDoubleValue() throws Exception;

  /**
   * Retourne la valeur de l'attribut en tant que lien.
   * 
   * @return La valeur de l'attribut en tant que lien.
   * @exception Exception
   *              Si le type de l'attribut n'est pas TYPE_REF.
   */
  String getRefUri() throws Exception;

  /**
   * Read side of hSetParamsRel: the parameters of the relation held by a TYPE_REF or TYPE_LINK
   * attribute.
   */
  String hGetParamsRel() throws Exception;

  /**
   * Retourne les problèmes relatifs à l'attribut IHAttr
   * 
   * @return les problèmes relatifs à l'objet
   * @exception Exception
   */
  Iterator hGetProblems() throws Exception;

  /**
   * Ajoute une erreur au problème de l'attribut courant.
   * 
   * @param pTypeDiagnostic
   *          le type de l'erreur
   * @param pCode
   *          le code de l'erreur pour une identification plus rapide
   * @param pMessage
   *          le message de l'erreur
   * @return IHProblem l'erreur ajoutée.
   * @exception Exception
   */
  IHProblem hAddError(String pTypeDiagnostic, String pCode, String pMessage) throws Exception;

  /**
   * Warning counterpart of hAddError, taking the same type, code and message arguments.
   */
  IHProblem hAddWarning(String pTypeDiagnostic, String pCode, String pMessage) throws Exception;

  /**
   * Modifie le contenu de l'attribut avec la chaine pValue.
   * 
   * @param pValue
   *          La nouvelle valeur de l'attribut.
   * @exception Exception
   *              Si le type de l'attribut n'est pas TYPE_STRING.
   */
  void hSetStringValue(String pValue) throws Exception;

  /**
   * Modifie le contenu de l'attribut avec la date pValue.
   * 
   * @param pValue
   *          La nouvelle valeur de l'attribut.
   * @exception Exception
   *              Si le type de l'attribut n'est pas TYPE_DATE.
   */
  void hSetDateValue(Date pValue) throws Exception;

  /**
   * Modifie le contenu de l'attribut avec le double pValue.
   * 
   * @param pValue
   *          La nouvelle valeur de l'attribut.
   * @exception Exception
   *              Si le type de l'attribut n'est pas TYPE_NUMBER.
   */
  void hSetDoubleValue(double pValue) throws Exception;

  /**
   * Modifie le contenu de l'attribut avec l'uri pValue.
   * 
   * @param pValue
   *          La nouvelle valeur de l'attribut.
   * @exception Exception
   *              Si le type de l'attribut n'est pas TYPE_REF.
   */
  void setRefUri(String pValue) throws Exception;

  /**
   * Modifie les paramètres de la relation associé à un attribut de type REF /
   * LINK
   * 
   * @param pParams
   * @throws Exception
   */
  void hSetParamsRel(String pParams) throws Exception;

  /**
   * Ecrit l'énoncé XML de l'IHAttr dans un IXmlWriter
   * 
   * @param pW
   */
  void hWriteXml(IXmlWriter pW) throws Exception;
}
