/*
 * Enumeration type for the properties framework: maps integer codes to labels and to view
 * definitions, each held in a level-aware property object. Loaders fill it through hAddValue and
 * hAddViewBundle. Callers read labels by code, and the scan methods hand the underlying tables to
 * savers such as the text-file loader. The static block registers the type and a static-method
 * loader with HPropertiesMgr when the class is initialised.
 */
package com.velvevo.s.fw.enumeration;

import com.velvevo.s.fw.properties.HLoaderFromStaticMethod;
import com.velvevo.s.fw.properties.HPropertiesAbstract;
import com.velvevo.s.fw.properties.HPropertiesMgr;
import com.velvevo.s.fw.property.HObjectProperty;
import com.velvevo.s.fw.property.HStringProperty;
import com.velvevo.s.fw.property.XPropertyNotFoundException;

import java.util.Hashtable;
import java.util.Vector;

public class HEnumerationProperties extends HPropertiesAbstract implements IHEnum {

  public static final String TYPE_CODE = "Enumeration";

  static {
    HPropertiesMgr.hRegisterProperties(TYPE_CODE, HEnumerationProperties.class);
    HPropertiesMgr.hRegisterPropertiesLoader(TYPE_CODE, "Static method", HLoaderFromStaticMethod.class);
    }

  //Les valeurs proposées dans l'enum
  private Hashtable fValues = new Hashtable();

  //Les vues associées aux valeurs
  private Hashtable fViews = new Hashtable();

  public HEnumerationProperties(String pCode) {
    super(pCode);
    }

  public final void hAddValue(Integer pValue, String pLabel, int pLevel) {
    HStringProperty val = null;
    // The first label for a code creates its property at pLevel; a later one is merged into the
    // existing property by HStringProperty.hUpdate, which receives the level.
    if ((val = (HStringProperty) fValues.get(pValue)) == null) {
      val = new HStringProperty(pLabel, pLevel);
      fValues.put(pValue, val);
      }
    else {
      fValues.put(pValue, HStringProperty.hUpdate(val, pLabel, pLevel));
      }
    }

  public void hAddViewBundle(Integer val, String pBundle, int pLevel) {
    WView view = null;
    HObjectProperty view2 = null;
    view = new WView();
    view.xLoadFromBundle(pBundle);
    // view2 is null for a code seen for the first time; hUpdate receives it as is, and its result
    // replaces the entry.
    view2 = (HObjectProperty) fViews.get(val);
    fViews.put(val, HObjectProperty.hUpdate(view2, view, pLevel));
    }

  public final static HEnumerationProperties hCreateLevelDefault(String pIdEnum, Class pClass, String pMethodCreate) throws Exception {
    HStringProperty stringProp = null;
    // Reuses the enumeration already registered under pIdEnum if there is one, then loads level 0
    // through the static-method loader named pClass.getName() + "." + pMethodCreate.
    HEnumerationProperties enumeration = (HEnumerationProperties) HPropertiesMgr.hGetOrCreateProperties(HEnumerationProperties.TYPE_CODE, pIdEnum);
    HLoaderFromStaticMethod loader = new HLoaderFromStaticMethod();
    loader.hSetParameters(pClass.getName() + "." + pMethodCreate);
    loader.hLoad(enumeration, 0);
    return enumeration;
    }

  public final String hGetTypeCode() {
    return TYPE_CODE;
    }

  public String hGetValue(int pValue) {
    HStringProperty prop = (HStringProperty) fValues.get(new Integer(pValue));
    try {
      // Any exception raised while reading the label is turned into an empty string.
      return HStringProperty.hGetValue(prop);
      }
    catch (Exception e) {
      return "";
      }
    }

  public String[] hGetValues(int[] pValues) {
    String[] values = new String[pValues.length];
    // The result is parallel to pValues: entry i is the label of pValues[i], or "" when it can't
    // be read.
    for (int i = 0; i < pValues.length; i++) {
      values[i] = hGetValue(pValues[i]);
      }
    return values;
    }

  public Vector hGetValuesCollection(int[] pValues) {
    Vector values = new Vector(pValues.length);
    for (int i = 0; i < pValues.length; i++) {
      // Unlike hGetValues, this stores the property objects themselves; a code with no entry adds
      // null, which keeps positions aligned.
      values.addElement(fValues.get(new Integer(pValues[i])));
      }
    return values;
    }

  public Vector hGetValuesCollection(Vector pValues) {
    Vector values = new Vector(pValues.size());
    for (int i = 0; i < pValues.size(); i++) {
      // Elements of pValues are used directly as keys, so only Integer elements can match the
      // stored codes.
      values.addElement(fValues.get(pValues.elementAt(i)));
      }
    return values;
    }

  public final Hashtable hScanPropertyListValues() throws XPropertyNotFoundException {
    // Returns the live table, not a copy, so changes made by the caller affect this enumeration.
    return fValues;
    }

  public final Hashtable hScanPropertyListViews() throws XPropertyNotFoundException {
    return fViews;
    }

  public final HStringProperty hScanPropertyValue(String pName) throws XPropertyNotFoundException {
    return (HStringProperty) fValues.get(hKeyOf(pName));
    }

  private static Object hKeyOf(String pName) {
    try {
      // Codes are stored as Integer keys, so "2" finds entry 2, while a non-numeric name falls
      // back to a String key that matches no entry and yields null.
      return new Integer(pName);
      }
    catch (NumberFormatException e) {
      return pName;
      }
    }

  public final HObjectProperty hScanPropertyView(String pName) throws XPropertyNotFoundException {
    return (HObjectProperty) fViews.get(hKeyOf(pName));
    }

  }
