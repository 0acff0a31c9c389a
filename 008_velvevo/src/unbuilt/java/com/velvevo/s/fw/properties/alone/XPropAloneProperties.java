/*
 * Binds a property to a public static member named by its code, written as a class name, a dot and
 * a member name. The constructor resolves the member once: it prefers a public static field and
 * otherwise takes the first public static one-argument method of that name, remembering the type
 * the member takes. Values are kept per profile in fProperty. hSetValue updates that holder and
 * then writes into the field or method, and hSetString first converts text to the member's type. A
 * static block registers the class under the "Alone" type code.
 */
package com.velvevo.s.fw.properties.alone;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.properties.HPropertiesAbstract;
import com.velvevo.s.fw.properties.HPropertiesMgr;
import com.velvevo.s.fw.property.HObjectProperty;
import com.velvevo.s.fw.property.XPropertyNotFoundException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class XPropAloneProperties extends HPropertiesAbstract {
	public final static String TYPE_CODE = "Alone";
	private HObjectProperty fProperty = null;

	private Field fField = null;

	private Method fMethod = null;

	/**
	 * Type a value must have: the field's declared type or the method's single parameter type;
	 * null when the code matched no member, which makes hSetString do nothing.
	 */
	private Class fTypeObject = null;

	public XPropAloneProperties(String pCode) {
		super(pCode);
		try {
			// Splits at the last dot, so "a.b.Config.level" gives class "a.b.Config" and member
			// "level"; a code with no dot, or starting with one, binds nothing.
			int lIndex = pCode.lastIndexOf('.');
			if (lIndex > 0) {

				String lClassName = pCode.substring(0, lIndex);
				String lDataName = pCode.substring(lIndex + 1);
				Class lClass = Class.forName(lClassName);

				Field lField = null;
				try{
					// getField throws rather than returning null when nothing matches, so the
					// exception is swallowed and the method search below takes over.
					lField = lClass.getField(lDataName);
				} catch (NoSuchFieldException e){
				}

				if ((lField != null) && Modifier.isStatic(lField.getModifiers()) && Modifier.isPublic(lField.getModifiers())) {

					fField = lField;
					fTypeObject = fField.getType();

					// Seeds profile 0 with the field's current value so reads agree with the field
					// before anything is set.
					hSetValue(fField.get(null), 0);

				} else {

					Method[] lMethods = lClass.getMethods();

					for (int i = 0; i < lMethods.length; i++) {

						// Overloads with any other parameter count are passed over; the first
						// one-parameter match in getMethods order wins.
						if (Modifier.isStatic(lMethods[i].getModifiers()) && Modifier.isPublic(lMethods[i].getModifiers()) && lMethods[i].getName().equals(lDataName)) {

							Class[] lParams = lMethods[i].getParameterTypes();

							if (lParams != null && lParams.length == 1) {

								fMethod = lMethods[i];
								fTypeObject = lParams[0];
								break;
							}
						}
					}
				}

			}
			
		}catch(Exception e) {
			// Any failure, such as an unknown class, is logged and leaves the object built but
			// with no bound member.
			HLogMgr.hPublishException(e,new StringBuffer().append("Alone property ").append(pCode).append(" does not matvh with a field or a method.").toString());		
		}

	}

	public String hGetTypeCode() {
		return TYPE_CODE;
	}

	/**
	 * Returns null instead of throwing, unlike the profile variant below, which lets
	 * XPropertyNotFoundException through.
	 */
	public final Object hGetValue() {
				try{
					return HObjectProperty.hGetValue(fProperty);
				}catch(Exception e){
					return null;
				}
	}

	public final Object hGetValue(int pProfil) throws XPropertyNotFoundException {
		return HObjectProperty.hGetValue(fProperty, pProfil);
	}

	public final HObjectProperty hScanProperty() {
		return fProperty;
	}

	public final void hSetString(String pValue, int pProfil) {

		if (fTypeObject != null) {
			try{
				if (fTypeObject.equals(classString == null ? classString = classForName("java.lang.String") : classString)) {
					hSetValue(pValue, pProfil);
				} 
				
				else if (fTypeObject.equals(Integer.TYPE)) {
					hSetValue(new Integer(pValue), pProfil);
				} 
		   
				else if (fTypeObject.equals(Boolean.TYPE)) {
					// Gives true only for "true" in any letter case; any other text gives false
					// rather than an error.
					hSetValue(new Boolean(pValue), pProfil);
				} 
		   
				else if (fTypeObject.equals(Double.TYPE)) {
					hSetValue(new Double(pValue), pProfil);
				} 
		   
				else if (fTypeObject.equals(Float.TYPE)) {
					hSetValue(new Float(pValue), pProfil);
				} 
		   
				else if (fTypeObject.equals(Long.TYPE)) {
					hSetValue(new Long(pValue), pProfil);
				} 
		   
				else if (fTypeObject.equals(Short.TYPE)) {
					hSetValue(new Short(pValue), pProfil);
				} 
		   
				else if (fTypeObject.equals(Character.TYPE)) {
					// Keeps only the first character, so "yes" gives 'y'; an empty string throws
					// and is logged.
					hSetValue(new Character(pValue.charAt(0)), pProfil);
				} 
		   
				else if (fTypeObject.equals(Byte.TYPE)) {
					hSetValue(new Byte(pValue), pProfil);
				} 
		   
				else {
		   
					Class[] lParams = new Class[] {classString == null ? classString = classForName("java.lang.String") : classString};
		   
					// Any other type needs a public constructor taking one String; without one
					// getConstructor throws NoSuchMethodException, which is logged.
					Constructor lCons = fTypeObject.getConstructor(lParams);
		   
					if (lCons != null) {
						hSetValue(lCons.newInstance(pValue), pProfil);
					} 
				}
			}catch (Exception e){
              HLogMgr.hPublishException(e,new StringBuffer().append("Set value from String to alone property ").append(fCode).append(" failed.").toString());
			}
		}
	}

	public final void hSetValue(Object pValue, int pProfil) {

		// Read before the update so the identity check below can tell whether the stored value
		// changed.
		Object lCurrent = hGetValue();

		fProperty = HObjectProperty.hUpdate(fProperty, pValue, pProfil);

		// if current value is the same Instance then nothing to do
		if (lCurrent != hGetValue()) {

			// Identity decides, not equals: a freshly built Integer 5 replacing another Integer 5
			// still counts as a change and is written.
			try {
				if (fField != null) {
					fField.set(null, pValue);
				} else if (fMethod != null) {
					Object[] lParams = new Object[] {pValue};
					fMethod.invoke(null, lParams);
				}

			} catch (Exception e) {
				HLogMgr.hPublishException(e,"Field or method can't be affected.");
			}
		}
	}
	
   static Class classXPropAloneProperties;
   static Class classHLoaderFromStaticMethod;
	
   static Class classString;

   static {
      HPropertiesMgr.hRegisterProperties(TYPE_CODE, classXPropAloneProperties == null?classXPropAloneProperties= classForName("com.velvevo.s.fw.properties.alone.XPropAloneProperties"):classXPropAloneProperties);
      HPropertiesMgr.hRegisterPropertiesLoader(TYPE_CODE, "Static method", classHLoaderFromStaticMethod== null?classHLoaderFromStaticMethod= classForName("com.velvevo.s.fw.properties.HLoaderFromStaticMethod"):classHLoaderFromStaticMethod);
   }

   /**
    * Turns a missing class into NoClassDefFoundError, so a bad name fails class initialisation
    * instead of yielding null.
    */
   static Class classForName(String className){
      try{
         return Class.forName(className);
      }catch(ClassNotFoundException e){
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
