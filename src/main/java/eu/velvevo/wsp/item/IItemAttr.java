package eu.velvevo.wsp.item;

import com.velvevo.serializer.simple.IXmlWriter;

import java.util.Date;
import java.util.Iterator;

/**
 * Interface d'accès aux données d'un attribut d'un Item.
 */
public interface IItemAttr{

  /**
   * Liste des différents types d'attributs :
   * <ul>
   * <li>Ref: référence à une ressource dans le Wsp.</li>
   * <li>String: valeur textuelle simple.</li>
   * <li>Number: nombre.</li>
   * <li>Date: date.</li>
   * <li>Text: Paragraphe de texte</li>
   * <li>Xml: contenu XML</li>
   * </ul> 
   */
  static final String TYPE_REF = "Ref";
  /**
   * Number and Date are both numeric. getDoubleValue and getDateValue read them respectively.
   */
  static final String TYPE_STRING = "String";
  static final String TYPE_NUMBER = "Number";
  static final String TYPE_DATE = "Date";
  static final String TYPE_TEXT = "Text";
  static final String TYPE_XML = "Xml";

  /**
   * Nom de l'attribut dans le catalogue de l'Item
   * @return
   */
  String getAttrName();

  /**
   * Type de l'attribut (à partir de la liste des constantes)
   * @return
   */
  String getAttrType();

  /**
   * Permet de savoir si l'attribut provient d'un SubItem, et si oui de quel SubItem.
   * @return
   */
  String getFromSubItemId();

  /**
   * Récupération de la valeur d'un attribut non-ref (toutes valeurs supportées)
   * @return
   */
  String getStringValue();

  /**
   * Récupération d'une date d'un attribut numérique typé en date
   * @return
   */
  Date getDateValue();

  /**
   * Récupération d'une valeur d'un attribut numérique typé comme tel
   * @return
   */
  double getDoubleValue();

  /**
   * Récupération URI de la ressource d'un attribut de type référence (Ref).
   * @return
   */
  String getRefUri();

  /**
   * A Boolean, so null can mean validity is not known.
   */
  Boolean isRefValid();

  /**
   * Parameters that go with a Ref; meaningful only for TYPE_REF.
   */
  String getRefParams();

  /**
   * Problems attached to this attribute alone. IItem.getAllProblems also includes them.
   */
  Iterator<IItemProblem> getProblems();

  IItemProblem addError(String pCode, String pMsg, String pDetails);

  IItemProblem addWarning(String pCode, String pMsg, String pDetails);

  void setStringValue(String pValue);

  void setDateValue(Date pValue);

  void setDoubleValue(double pValue);

  void setRefUri(String pRefUri);

  /**
   * Accepts null so that validity can be reset to unknown.
   */
  void setRefUriValid(Boolean isRefUriValid);

  void setRefParams(String pRefParams);

  /**
   * Writes one element whose tag depends on the attribute type.
   */
  void writeXml(IXmlWriter pWriter) throws Exception;

}
