package com.velvevo.s.fw.enumeration;

import com.velvevo.s.fw.properties.HLoaderFromStaticMethod;
import com.velvevo.s.fw.properties.HPropertiesAbstract;
import com.velvevo.s.fw.properties.HPropertiesMgr;
import com.velvevo.s.fw.property.HObjectProperty;
import com.velvevo.s.fw.property.HStringProperty;
import com.velvevo.s.fw.property.XPropertyNotFoundException;

import java.util.Hashtable;
import java.util.Vector;

/** <p>
 * Objets propriétés contenant la définition d'une liste énumérée.
 * 
 * <p>Définition d'une liste énumérée
 * <br>Une liste énumérée est constituée d'une liste de couples Integer / HStringProperty.
 * <br>Elle peut être réalimentée avec de nouveaux éléments présentés dans une liste de couples Integer / HStringProperty.
 * 
 * <p>Utilisation des listes énumérées.
 * <br>A partir de cette propriété, les différentes parties de caractères associées à une valeur du type Integer sont
 * récupérées et peuvent servir à l'identification conviviale d'une valeur dans un affichage.
 *
 * <p>Structure d'affichage associée à une liste énumérée.
 * <br>En outre un tableau Vector peut compléter la propriété pour indiquer les valeurs possibles de la liste énumérée lorsque
 * plusieurs d'entre elles peuvent être valides. Dans ce cas, une propriété HObjectProperty est construite avec pour
 * valeur une structure WView contenant le tableau Vector.
 * </p>*/
public class HEnumerationProperties extends HPropertiesAbstract implements IHEnum {

  /** Code du type de propriété. */
  public static final String TYPE_CODE = "Enumeration";

  static {
    // S'enregistrer dans le manager de propriété
    HPropertiesMgr.hRegisterProperties(HEnumerationProperties.TYPE_CODE, HEnumerationProperties.class);
    // Registered with the type so that hCreateLevelDefault can fill an enumeration from a static
    // method.
    HPropertiesMgr.hRegisterPropertiesLoader(HEnumerationProperties.TYPE_CODE, "Static method", HLoaderFromStaticMethod.class);
  }

  /** Libellés de l'énuméré, indexés par identifiant. */
  private Hashtable fValues;
  /** Vues de l'énuméré, indexées par identifiant. */
  private Hashtable fViews;

  /** Construit un objet propriété addEnumerationProperties vide.
   * @param pCode Code de la liste énumérée à associer à la propriété.
  */
  public HEnumerationProperties(String pCode) {
    // Each instance owns its own value and view tables, keyed by Integer identifier.
    super(pCode);
    fValues = new Hashtable();
    fViews = new Hashtable();
  }

  /** Ajoute une nouvelle propriété dans l'énuméré.
   * @param pIdentifiant Identifiant de la ligne de propriété, unique dans la liste énumérée.
   * @param pVal Texte du libellé correspondant à l'identifiant.
   * @param pLevel Niveau de la valeur. */
  public final void hAddValue(Integer pIdentifiant, String pVal, int pLevel) {
    // Récupérer la propriété texte correspondante à l'identifiant.
    HStringProperty propText = (HStringProperty) fValues.get(pIdentifiant);
    // si elle existe elle est mise à jour ; sinon
    if (propText == null) {
      // elle est créée associée à la valeur texte avec le niveau spécifié
      propText = new HStringProperty(pVal, pLevel);
      // Puis rangée dans la liste des valeurs
      fValues.put(pIdentifiant, propText);
    } else {
      // The object returned by hUpdate is put back, so the table holds whatever hUpdate returns.
      propText = HStringProperty.hUpdate(propText, pVal, pLevel);
      // Puis rangée dans la liste des valeurs
      fValues.put(pIdentifiant, propText);
    }
  }

  /** Ajoute une nouvelle vue dans l'énuméré.
   * @param pIdentifiant Identifiant de la ligne de View, unique dans la liste énumérée.
   * @param pChaineDonnees Valeurs de la vue, chargées par WView.xLoadFromBundle.
   * @param pLevel Niveau de la vue.
   */
  public void hAddViewBundle(Integer pIdentifiant, String pChaineDonnees, int pLevel) {
    // Every call parses a fresh WView from the string. Calling again with the same identifier
    // replaces its contents through hUpdate.
    Object viewWrapper = null;
    // Récupérer les valeurs données sous forme de chaine de caractères
    viewWrapper = new WView();
    ((WView) viewWrapper).xLoadFromBundle(pChaineDonnees);
    // Enregistrer ces valeurs dans la propriété View associée à l'identifiant.
    HObjectProperty propView = (HObjectProperty) fViews.get(pIdentifiant);
    // propView is null for the first view of an identifier and is passed to hUpdate as it is.
    fViews.put(pIdentifiant, HObjectProperty.hUpdate(propView, viewWrapper, pLevel));
  }

  /**
   * Crée la première version d'une propriété de type Enumeration et la charge au niveau 0
   * à partir de la méthode statique pNomMeth de la classe pCall.
   */
  public static final HEnumerationProperties hCreateLevelDefault(String pCodeProp, Class pCall, String pNomMeth) throws Exception {
    // Fills the enumeration at level 0 by calling a static method given by class and method name.
    HEnumerationProperties myProp = null;
    HLoaderFromStaticMethod propLoader = null;

    // May return an existing enumeration with the same code; this load then adds to or updates its
    // entries.
    myProp = (HEnumerationProperties) HPropertiesMgr.hGetOrCreateProperties(TYPE_CODE, pCodeProp);
    propLoader = new HLoaderFromStaticMethod();
    // For example, BSSEnumerationDefault and "zFillEnumYesNoProperties" give
    // "com.velvevo.s.fw.enumeration.BSSEnumerationDefault.zFillEnumYesNoProperties".
    propLoader.hSetParameters((pCall.getName()) + "." + pNomMeth);
    propLoader.hLoad(myProp, 0);
    return myProp;
  }

  /** Retourne le code du type de l'objet propriété.
   * @return Code de la classe d'objet propriété.
   */
  public final String hGetTypeCode() {
    return TYPE_CODE;
  }

  /** Retourne le libellé correspondant à la valeur numérique demandée.
   *
   * @return String (Valeur du libellé de la liste énumérée correspondant à la donnée passée en paramètre, "" en cas d'échec)
   */
  public String hGetValue(int pIdentifiant) {
    // A new Integer still finds the entry because Integer keys compare by value.
    HStringProperty pLisv = (HStringProperty) this.fValues.get(new Integer(pIdentifiant));
    try {
      // An unknown identifier or any failure reading the property yields "" rather than an
      // exception.
      return HStringProperty.hGetValue(pLisv);
    } catch (Exception e) {
      return "";
    }
  }

  /** Retourne le tableau des éléments de la liste énumérée correspondant
   * aux identifiants passés en paramètre.
   * @return String (Tableau de valeurs de libellés correspondant aux identifiants)
   */
  public String[] hGetValues(int[] pIdentifiants) {
    // Préparer un tableau vide contenant les valeurs
    String[] tValues = new String[pIdentifiants.length];
    // pour chaque identifiant d'entrée
    for (int i = 0; i < pIdentifiants.length; i++) {
      // Copier la valeur correspondante dans le tableau.
      tValues[i] = hGetValue(pIdentifiants[i]);
    }
    return tValues;
  }

  /** Construit et renvoie un nouvel objet Vector dont les éléments sont formés des objets HStringProperty
   * correspondant aux identifiants en entrée. Les objets HStringProperty sont ceux contenus dans le Hashtable de la
   * liste énumérée.
   *
   * @param pIdentifiants Identifiants de la liste énumérée.
   * @return Nouveau Vector contenant les HStringProperty correspondant aux identifiants dans l'ordre donné.
   */
  public Vector hGetValuesCollection(int[] pIdentifiants) {
    // The result has one slot per input identifier, in input order. Unknown identifiers leave a
    // null slot.
    Vector vValues = new Vector(pIdentifiants.length);

    for (int i = 0; i < pIdentifiants.length; i++) {
      vValues.addElement(fValues.get(new Integer(pIdentifiants[i])));
    }
    return vValues;
  }

  /** Construit et renvoie un nouvel objet Vector dont les éléments sont formés des objets HStringProperty
   * correspondant aux identifiants en entrée. Les objets HStringProperty sont ceux contenus dans le Hashtable de la
   * liste énumérée.
   * @param pIdentifiants doit être un Vector contenant les objets Integer liés à la liste énumérée.
   * @return Nouveau Vector contenant les HStringProperty correspondant aux identifiants dans l'ordre donné.
   */
  public Vector hGetValuesCollection(Vector pIdentifiants) {
    // Elements must be Integer to match the table keys; any other type finds nothing and leaves
    // null.
    Vector vValues = new Vector(pIdentifiants.size());

    for (int i = 0; i < pIdentifiants.size(); i++) {
      vValues.addElement(fValues.get(pIdentifiants.elementAt(i)));
    }
    return vValues;
  }

  /**
   * Returns the live table, not a copy, so changes made by callers alter this enumeration.
   */
  public final Hashtable hScanPropertyListValues() throws XPropertyNotFoundException {
    return fValues;
  }

  /**
   * Returns the live view table, not a copy.
   */
  public final Hashtable hScanPropertyListViews() throws XPropertyNotFoundException {
    return fViews;
  }

  public final HStringProperty hScanPropertyValue(String pCode) throws XPropertyNotFoundException {
    try {
      return (HStringProperty) fValues.get(Integer.valueOf(pCode));
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public final HObjectProperty hScanPropertyView(String pCode) throws XPropertyNotFoundException {
    try {
      return (HObjectProperty) fViews.get(Integer.valueOf(pCode));
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
