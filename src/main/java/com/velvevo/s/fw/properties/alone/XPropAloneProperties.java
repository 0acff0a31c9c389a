/*
 * Binds a named property to a public static field, or to a public static method taking one
 * argument, of another class, found by reflection from a code such as "pkg.Config.timeout". The
 * constructor resolves that target. For a field, it also seeds the stored value from the field's
 * current value. hSetString converts text to the target's type, then calls hSetValue. hSetValue
 * updates the levelled HObjectProperty and pushes the new object into the field or method when the
 * reference returned by hGetValue changes.
 */
package com.velvevo.s.fw.properties.alone;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.properties.HLoaderFromStaticMethod;
import com.velvevo.s.fw.properties.HPropertiesAbstract;
import com.velvevo.s.fw.properties.HPropertiesMgr;
import com.velvevo.s.fw.property.HObjectProperty;
import com.velvevo.s.fw.property.XPropertyNotFoundException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Property of type ObjectProperty. Embed an object associated to a property
 * object. The object correspond either to a public static field of a class : a
 * public static method : a property defined in a xml file.
 */
public class XPropAloneProperties extends HPropertiesAbstract {
   /**
    * Type Code of the properties.
    */
   public final static String  TYPE_CODE      = "Alone";
   /**
    * Levelled value chain, rebuilt by HObjectProperty.hUpdate on each hSetValue.
    */
   private HObjectProperty     fProperty      = null;
   /**
    * At most one of fField and fMethod is set by the constructor; when both stay null, hSetValue
    * only updates fProperty.
    */
   private Field               fField         = null;
   private Method              fMethod        = null;
   /**
    * Field type or single parameter type of the method; drives the conversion in hSetString, and
    * while null hSetString does nothing.
    */
   private Class               fTypeObject    = null;

   static {
      // Runs once when the class is loaded, registering this class and its static-method loader
      // under the "Alone" type code.
      HPropertiesMgr.hRegisterProperties(TYPE_CODE, XPropAloneProperties.class);
      HPropertiesMgr.hRegisterPropertiesLoader(TYPE_CODE, "Static method", HLoaderFromStaticMethod.class);
   }

   public XPropAloneProperties(String pCode) {
      super(pCode);
      try {
         // Splits at the last dot, e.g. "pkg.Config.timeout" gives class "pkg.Config" and member
         // "timeout"; a code with no dot, or only a leading dot, leaves the property unbound.
         int lLastPoint = pCode.lastIndexOf('.');
         if (lLastPoint > 0) {
            String lClassName = pCode.substring(0, lLastPoint);
            String lMemberName = pCode.substring(lLastPoint + 1);
            Class lClassModel = Class.forName(lClassName);
            Field lField = null;
            try {
               // getField finds only public fields, inherited ones included; a missing field is
               // not an error, the search falls through to methods.
               lField = lClassModel.getField(lMemberName);
            } catch (NoSuchFieldException exp) {
            }
            if ((lField != null) && (Modifier.isStatic(lField.getModifiers())) && (Modifier.isPublic(lField.getModifiers()))) {
               fField = lField;
               fTypeObject = fField.getType();
               // Only the field case takes an initial value, stored at level 0; a bound method
               // gets nothing until the first hSetValue.
               hSetValue(fField.get(null), 0);
            } else {
               Method[] lMethods = lClassModel.getMethods();
               Class[] lParameters;
               for (int i = 0; i < lMethods.length; i++) {
                  // The first public static method of that name with exactly one parameter is
                  // taken; among several such overloads the choice follows the order getMethods
                  // returns.
                  if ((Modifier.isStatic(lMethods[i].getModifiers())) && (Modifier.isPublic(lMethods[i].getModifiers())) && (lMethods[i].getName().equals(lMemberName))) {
                     lParameters = lMethods[i].getParameterTypes();
                     if ((lParameters != null) && (lParameters.length == 1)) {
                        fMethod = lMethods[i];
                        fTypeObject = lParameters[0];
                        break;
                     }
                  }
               }
            }
         }
      } catch (Exception exp) {
         // Any failure here, such as an unknown class or an unreadable field, is only logged, and
         // the property stays unbound.
         HLogMgr.hPublishException(exp, "Alone property " + pCode + " does not matvh with a field or a method.");
      }
   }

   @Override
   public String hGetTypeCode() {
      return TYPE_CODE;
   }

   /**
    * Return the stocked object
    */
   final public Object hGetValue() {
      try {
         // Exceptions from the lookup are swallowed, so callers get null rather than an error.
         return HObjectProperty.hGetValue(fProperty);
      } catch (Exception exp) {
      }
      return null;
   }
   public final Object hGetValue(int pLevel) throws XPropertyNotFoundException {
	   // Unlike hGetValue(), a level with no value surfaces as XPropertyNotFoundException.
	   return HObjectProperty.hGetValue(fProperty, pLevel);
   }

   final public HObjectProperty hScanProperty() {
      return fProperty;
   }

   final public void hSetString(String pValue, int pLevel) {
      if (fTypeObject != null) {
         try {
            if (fTypeObject.equals(String.class)) {
               hSetValue(pValue, pLevel);
            } else if (fTypeObject.equals(int.class)) {
               // E.g. "42" for an int target becomes Integer 42; non-numeric text throws
               // NumberFormatException, which ends in the log below.
               hSetValue(new Integer(pValue), pLevel);
            } else if (fTypeObject.equals(boolean.class)) {
               // Boolean(String) gives true only for "true" in any case; any other text gives
               // false without error.
               hSetValue(new Boolean(pValue), pLevel);
            } else if (fTypeObject.equals(double.class)) {
               hSetValue(new Double(pValue), pLevel);
            } else if (fTypeObject.equals(float.class)) {
               hSetValue(new Float(pValue), pLevel);
            } else if (fTypeObject.equals(long.class)) {
               hSetValue(new Long(pValue), pLevel);
            } else if (fTypeObject.equals(short.class)) {
               hSetValue(new Short(pValue), pLevel);
            } else if (fTypeObject.equals(char.class)) {
               // Only the first character is kept; an empty string throws and is logged.
               hSetValue(new Character(pValue.charAt(0)), pLevel);
            } else if (fTypeObject.equals(byte.class)) {
               hSetValue(new Byte(pValue), pLevel);
            } else {
               Class[] lParametersTypes = { String.class };
               // Other types need a public constructor taking one String; getConstructor throws
               // rather than returning null when none exists, so that case also ends in the log.
               Constructor lParameters = fTypeObject.getConstructor(lParametersTypes);
               if (lParameters != null) {
                  hSetValue(lParameters.newInstance(pValue), pLevel);
               }
            }
         } catch (Exception exp) {
            HLogMgr.hPublishException(exp, "Set value from String to alone property " + fCode + " failed.");
         }
      }
   }

   /**
    * Modify the stocked object and the associated variable of the class file.
    */
   final public void hSetValue(Object pNewValue, int pLevel) {
      // Read before the update so the change test below can compare references.
      Object oldValue = hGetValue();
      fProperty = HObjectProperty.hUpdate(fProperty, pNewValue, pLevel);
      // Comparison is by reference, so freshly boxed values from hSetString normally propagate,
      // while passing the same object again skips the write.
      if (oldValue != hGetValue()) {
         try {
            if (fField != null) {
               // Static target, so the receiver is null.
               fField.set(null, pNewValue);
            } else if (fMethod != null) {
               Object[] lObject = { pNewValue };
               fMethod.invoke(null, lObject);
            }
         } catch (Exception exp) {
            HLogMgr.hPublishException(exp, "Field or method can't be affected.");
         }
      }

   }

}
