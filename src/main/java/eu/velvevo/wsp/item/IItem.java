package eu.velvevo.wsp.item;

import java.io.Writer;
import java.util.Iterator;

import org.xml.sax.ContentHandler;

/**
 * An item is a workspace entry that carries named typed attributes, sub items and problems. The
 * constants below are the XML tag and attribute names used to serialize it.
 */
public interface IItem extends IItemDef, ISubItemsHolder{

  /**
   * One tag per attribute type, each matching an IItemAttr TYPE_* constant.
   */
  static final String TAG_ATTRREF = "attrRef";
  static final String TAG_ATTRSTRING = "attrStr";
  static final String TAG_ATTRNUM = "attrNum";
  static final String TAG_ATTRDATE = "attrDate";
  static final String TAG_ATTRXML = "attrXml";
  static final String TAG_ATTRTXT = "attrTxt";

  /**
   * Attribute name, carried on every attribute element.
   */
  static final String TAG_ATTR_ATT_NAME = "nm";
  /**
   * Present only on Ref attributes.
   */
  static final String TAG_ATTRREF_ATT_REFURI = "refUri";

  static final String TAG_PARAMS = "params";
  static final String TAG_TITLE = "title";
  static final String TAG_SIGNATURE = "signature";
  static final String TAG_SUBITEM = "subItem";
  /**
   * This key is also the JSON key used by ISubItem.writeJson for nested sub items.
   */
  static final String TAG_subItems = "subItems";

  /**
   * Content problems are those on the item itself, kept apart from attribute problems.
   */
  static final String TAG_CONTENTPROBLEMS = "cPbs";
  static final String TAG_PROBLEMS = "pbs";
  static final String TAG_PROBLEM = "pb";
  static final String TAG_PROBLEM_ATT_TYPE = "typ";
  static final String TAG_PROBLEM_ATT_CODE = "cd";
  static final String TAG_PROBLEM_ATT_MSG = "msg";

  /**
   * Id xml de la racine du contenu de l'Item (attribut "xmlIdRoot" de sa sérialisation), ou null.
   */
  String getXmlIdRoot();

  void setXmlIdRoot(String pXmlIdRoot);

  /**
   * Itération sur la liste des attributs de l'Item
   * @return itérateur des attributs
   */
  Iterator<IItemAttr> getAttrs();

  /**
   * Retourne le nombre d'attributs de l'Item
   * @return
   */
  int countAttrs();

  /**
   * Récupére le premier attribut de l'Item ayant le nom demandé
   * @param pName
   * @return
   */
  IItemAttr getFirstAttr(String pName);

  /**
   * Itération sur attributs de l'Item ayant le nom demandé
   * @param pName
   * @return itérateur des attributs
   */
  Iterator<IItemAttr> getAttrs(String pName);

  /**
   * Itération sur la liste de tous les problèmes rencontrés avec cet Item ou ses attributs
   * @return
   */
  Iterator<IItemProblem> getAllProblems();

  /**
   * Récupére le problème de l'Item ayant le code demandée
   * @param pCode
   * @return
   */
  IItemProblem getContentProblemByCode(String pCode);

  /**
   * Itération sur la liste des problèmes rencontrés sur l'Item lui-même (sans compter ses attributs)
   * @return
   */
  Iterator<IItemProblem> getContentProblems();

  /**
   * Ajoute un attribut à l'Item
   * @param pName
   * @param pType
   * @param pValue
   * @return
   */
  IItemAttr addAttr(String pName, String pType, String pValue);

  /**
   * Ajout d'un SubItem à l'Item
   * @param pSubItem
   */
  void addSubItem(ISubItem pSubItem);

  /**
   * Suppression d'un attribut
   * @param pName
   * @return
   */
  int removeAttr(String pName);

  /**
   * Ajoute une erreur sur le contenu de l'Item.
   * @param pCode
   * @param pMsg
   * @param pDetails
   * @return
   */
  IItemProblem addContentError(String pCode, String pMsg, String pDetails);

  /**
   * Same as addContentError, but records a WARNING instead of an ERROR.
   */
  IItemProblem addContentWarning(String pCode, String pMsg, String pDetails);

  /**
   * Clears only the item's own problems. Attribute problems are kept.
   */
  void removeContentProblems();

  /**
   * The returned handler rebuilds this item from SAX events in the format written by writeItem.
   */
  ContentHandler createSaxHandler();

  /**
   * Serializes the item using the tag constants above.
   */
  void writeItem(Writer pWriter) throws Exception;

}
