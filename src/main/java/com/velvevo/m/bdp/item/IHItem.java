package com.velvevo.m.bdp.item;

import com.velvevo.m.bdp.itemtype.IHItemType;

import java.io.Writer;
import java.util.Iterator;

import org.xml.sax.ContentHandler;

/**
 * Item d'un workspace : définition en version, type, attributs, sous items et
 * problèmes.
 */

public interface IHItem
  extends IHItemDefVers
{
  // Constantes ////////////////////////////////////////////////////////////////
  public static final String TAG_ATTRREF = "attrRef";
  /**
   * Attribute element names, one per IHAttr.TYPE_* value, including attrRef above.
   */
  public static final String TAG_ATTRLINK = "attrLink";
  public static final String TAG_ATTRSTRING = "attrStr";
  public static final String TAG_ATTRNUM = "attrNum";
  public static final String TAG_ATTRDATE = "attrDate";
  public static final String TAG_ATTRXML = "attrXml";
  public static final String TAG_ATTRTXT = "attrTxt";
  /**
   * TAG_ATTRLSTR_STR names the entries of a ListString attribute.
   */
  public static final String TAG_ATTRLSTR = "attrLStr";

  /**
   * nm and ns carry an attribute's name and namespace, as returned by IHAttr.hGetName and
   * hGetSpace. refUri carries the value of getRefUri.
   */
  public static final String TAG_ATTR_ATT_NAME = "nm";
  public static final String TAG_ATTR_ATT_NAMENS = "ns";
  public static final String TAG_ATTRREF_ATT_REFURI = "refUri";

  public static final String TAG_ATTRLSTR_STR = "str";

  public static final String TAG_PARAMS = "params";
  public static final String TAG_TITLE = "title";
  public static final String TAG_SIGNATURE = "signature";

  /**
   * The id given to hAddSubItem must be unique within the item. In a sub-item URI it follows
   * HQCode.IDSUBITEM_SEPARATOR.
   */
  public static final String TAG_SUBITEM = "subItem";
  public static final String TAG_SUBITEM_ID = "id";

  /**
   * typ, cd and msg match the pTypeDiagnostic, pCode and pMessage arguments of hAddError and
   * hAddContentError.
   */
  public static final String TAG_CONTENTPROBLEMS = "cPbs";
  public static final String TAG_PROBLEMS = "pbs";
  public static final String TAG_PROBLEM = "pb";
  public static final String TAG_PROBLEM_ATT_TYPE = "typ";
  public static final String TAG_PROBLEM_ATT_CODE = "cd";
  public static final String TAG_PROBLEM_ATT_MSG = "msg";

  // Public methods ///////////////////////////////////////////////////////
  /**
   * Retourne le type de l'item.
   * @return Le type de l'item.
   */
  IHItemType hGetItemType();

  /**
   * The arguments are (namespace, name), the reverse of hAddAttr and hRemoveAttr, which take
   * (name, space).
   */
  IHAttr hGetAttr(String pNameSpace, String pName) throws Exception;

  /**
   * Retourne le nombre d'attributs de l'item courant.
   * @return Le nombre d'attributs de l'item courant.
   * @exception Exception
   */
  int hCountAttrs() throws Exception;

  /**
   * Retourne un iterateur sur les attributs de l'item courant (IHAttr).
   * @return Un iterateur sur les attributs de l'item courant (IHAttr).
   * @exception Exception
   */
  Iterator hGetAttrs() throws Exception;

  /**
   * Retourne un iterator sur tous les problèmes de l'item courant.
   * @return un iterator sur tous les problèmes de l'item courant en format
   *         IHProblem
   * @exception Exception
   */
  Iterator hGetAllProblems() throws Exception;

  /**
   * Retourne le problème du contenu de l'élément ayant le code donné.
   * @param pCode
   * @return le problème du contenu de l'élément ayant ce code.
   */
  IHProblem hGetContentProblemByCode(String pCode);

  /**
   * Retourne les problèmes qui sont repérés dans le contenu de l'élément.
   * @return les problèmes qui sont repérés dans le contenu de l'élément.
   * @exception Exception
   */
  Iterator hGetContentProblems() throws Exception;

  /**
   * Retourne la signature d'un item contenu
   * 
   * @param pIdSubItem
   *          L'id du sous item dans l'item courant
   * @return La signature du sous item
   */
  String hGetSubItemSgn(String pIdSubItem) throws Exception;

  /**
   * Retourne les sous items (IHItem.TAG_SUBITEM)
   */
  Iterator hGetSubItems() throws Exception;

  /**
   * Pairs with hGetSubItems.
   */
  int hCountSubItems() throws Exception;

  /**
   * Utiliser en modification uniquement.
   * @param pItemType l'HItemType de l'élément courant
   * @exception Exception
   */
  void hSetItemType(IHItemType pItemType) throws Exception;

  /**
   * Modifie la valeur de l'auteur d'un item.
   * @param pUser Nouvel auteur de l'item.
   * @throws Exception Si vous n'avez pas la permission de modifier l'auteur
   *           d'un item
   */
  void hSetUser(String pUser) throws Exception;

  /**
   * Ajoute un attribut spécialisé en fontion de son type.
   * <p>
   * Les informations (Space and Type) relatifs à l'attribut ne peuvent être
   * modifiées après sa création.
   * @param pName Le name de L'attribut.
   * @param pSpace Le namespace de L'attribut.
   * @param pTypeString Le type de l'attribut.
   *          <ul>
   *          <li>IHAttr.TYPE_STRING</li>
   *          <li>IHAttr.TYPE_NUMBER</li>
   *          <li>IHAttr.TYPE_DATE</li>
   *          <li>IHAttr.TYPE_XML</li>
   *          <li>IHAttr.TYPE_REF</li>
   *          </ul>
   * @return L'attribut ajouté ( un attribut spécialisé).
   * @exception Exception
   */
  IHAttr hAddAttr(String pName, String pSpace, String pTypeString) throws Exception;

  /**
   * Ajoute d'un sous item à l'énoncé (tag subItem)
   * @param pIdSubItem L'identifiant local (unique dans l'item) du sous item.
   * @param pSignature La signature liée à l'ajout du sous item
   */
  void hAddSubItem(String pIdSubItem, String pSignature);

  /**
   * Supprime un attribut à partir de ses propriétés.
   * @param pName Le name de l'attribut.
   * @param pSpace Le namespace de l'attribut.
   * @exception Exception
   * @see hGetAttr(String,String)
   */
  int hRemoveAttr(String pName, String pSpace) throws Exception;

  /**
   * Ajoute une erreur relative au contenu de l'item.
   * @param pMessage système
   * @param pCode système
   * @param pTypeDiagnostic systeme
   */
  IHProblem hAddContentError(String pTypeDiagnostic, String pCode, String pMessage);

  /**
   * Ajoute un avertissement relatif au contenu de l'item.
   * @param pMessage système
   * @param pCode système
   * @param pTypeDiagnostic systeme
   */
  IHProblem hAddContentWarning(String pTypeDiagnostic, String pCode, String pMessage);

  /**
   * Counterpart of hAddContentError and hAddContentWarning.
   */
  void hRemoveContentProblems() throws Exception;

  /**
   * Retourne un contentHandler reconstruisant l'item lors du parsing
   * @return Le ContentHandler
   */
  ContentHandler hCreateSaxContentHandler();

  /**
   * Sérialise l'IHItem et l'inscrit dans un Writer
   * @param pWriter
   * @exception Exception
   */
  void hWriteItem(Writer pWriter) throws Exception;
}
