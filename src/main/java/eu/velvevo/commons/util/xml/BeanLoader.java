package eu.velvevo.commons.util.xml;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.fw.util.xml.IObjectLoader;

import java.lang.reflect.Method;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Charge un bean depuis XML. L'objet est celui donné par setRootObject, sinon il est créé (constructeur
 * sans argument) à partir de l'attribut "class" de l'élément racine du fragment. Chaque élément fils
 * de la racine est une propriété : son nom local désigne le setter (ex. &lt;role&gt; : setRole), sa
 * valeur est l'attribut "value" ou, à défaut, son contenu texte. Les propriétés sont affectées dans
 * l'ordre du document, à la fin de chaque élément propriété.
 * <br>Types acceptés par les setters : String (et CharSequence, Object), types primitifs et leurs
 * classes, énumérations.
 */
public class BeanLoader extends FragmentSaxHandlerBase implements IObjectLoader<Object> {

  public static final String ATT_CLASS = "class";

  public static final String ATT_VALUE = "value";

  protected Object fRootObject = null;

  protected ClassLoader fClassLoader = null;

  /** Propriété en cours de lecture (élément fils de la racine), null sinon. */
  protected String fCurrentProp = null;

  protected StringBuilder fCurrentValue = new StringBuilder();

  protected boolean fValueFromAtt = false;

  /**
   * @param pRootObject le bean qui reçoit les propriétés (null : créé depuis l'attribut "class").
   * @param pClassLoader chargeur de la classe nommée par "class" (null : celui de BeanLoader).
   */
  public IObjectLoader<?> setRootObject(Object pRootObject, ClassLoader pClassLoader) {
    fRootObject = pRootObject;
    fClassLoader = pClassLoader;
    return this;
  }

  @Override
  public Object getLoadedObject() {
    return fRootObject;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // An object given by setRootObject is kept, and the root's "class" attribute is then ignored.
    if (isRootElt()) {
      if (fRootObject == null) {
        String vClassName = pAttributes.getValue(ATT_CLASS);
        if (vClassName == null)
          throw new SAXException("Bean class missing: attribute '" + ATT_CLASS + "' of element '" + pQName + "'.");
        ClassLoader vLoader = fClassLoader != null ? fClassLoader : BeanLoader.class.getClassLoader();
        // Initializes the class and needs a no-argument constructor reachable from here. Otherwise
        // newInstance throws.
        fRootObject = Class.forName(vClassName, true, vLoader).getDeclaredConstructor().newInstance();
      }
      return true;
    }
    // Only direct children of the root are properties; deeper elements are not handled here.
    if (fDepth == 2) {
      // The local name is empty when the parser is not namespace-aware, hence the qName, which may
      // then carry a prefix.
      fCurrentProp = (pLocalName != null && pLocalName.length() > 0) ? pLocalName : pQName;
      fCurrentValue.setLength(0);
      String vValue = pAttributes.getValue(ATT_VALUE);
      // When a value attribute is present it wins, and the element's text is ignored in
      // characters().
      fValueFromAtt = vValue != null;
      if (fValueFromAtt)
        fCurrentValue.append(vValue);
      return true;
    }
    return false;
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    // A single text node may arrive in several calls, hence appending rather than replacing.
    if (fDepth == 2 && fCurrentProp != null && !fValueFromAtt)
      fCurrentValue.append(pCh, pStart, pLength);
  }

  @Override
  protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
    if (fDepth == 2 && fCurrentProp != null) {
      // The attribute value is kept exactly, while text content is trimmed so indentation around
      // it is dropped.
      String vValue = fValueFromAtt ? fCurrentValue.toString() : fCurrentValue.toString().trim();
      xSetProperty(fCurrentProp, vValue);
      fCurrentProp = null;
    }
  }

  protected void xSetProperty(String pName, String pValue) throws Exception {
    if (fRootObject == null)
      throw new SAXException("No bean to receive property '" + pName + "'.");
    // For example "role" gives "setRole".
    String vSetter = "set" + Character.toUpperCase(pName.charAt(0)) + pName.substring(1);
    // Only public methods, inherited ones included. The order of overloads is unspecified, and the
    // first one whose type converts wins.
    for (Method vMethod : fRootObject.getClass().getMethods()) {
      if (vMethod.getParameterCount() != 1 || !vMethod.getName().equals(vSetter))
        continue;
      Class<?> vType = vMethod.getParameterTypes()[0];
      // A parse failure (a bad number, an unknown enum constant) is thrown here and no other
      // overload is tried.
      Object vValue = xConvert(pValue, vType);
      if (vValue != null) {
        vMethod.invoke(fRootObject, vValue);
        return;
      }
    }
    // Also reached when setters exist but none takes a handled type.
    throw new SAXException("Unknown bean property '" + pName + "' (no " + vSetter + "(String|number|boolean|enum)) in " + fRootObject.getClass().getName() + ".");
  }

  /**
   * Valeur convertie au type du setter ; null si le type n'est pas géré.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  protected Object xConvert(String pValue, Class<?> pType) {
    // String, CharSequence, Object and other supertypes of String all receive the raw text.
    if (pType.isAssignableFrom(String.class))
      return pValue;
    if (pType == int.class || pType == Integer.class)
      return Integer.valueOf(pValue);
    if (pType == long.class || pType == Long.class)
      return Long.valueOf(pValue);
    // Any text other than "true" (case ignored) gives false, never an error.
    if (pType == boolean.class || pType == Boolean.class)
      return Boolean.valueOf(pValue);
    if (pType == double.class || pType == Double.class)
      return Double.valueOf(pValue);
    if (pType == float.class || pType == Float.class)
      return Float.valueOf(pValue);
    // The text must match the constant's name exactly.
    if (pType.isEnum())
      return Enum.valueOf((Class<? extends Enum>) pType, pValue);
    return null;
  }

}
