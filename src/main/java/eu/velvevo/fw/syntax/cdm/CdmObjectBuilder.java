package eu.velvevo.fw.syntax.cdm;

import eu.velvevo.commons.syntax.json.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Construit un objet JAVA correspondant au CDM passé en paramètre :
 * les objets CDM deviennent des Map, les tableaux des List et les valeurs des String.
 * <pre>
 * Object vMyObject = CdmObjectBuilder.parseCdm("...");
 * </pre>
 */

public class CdmObjectBuilder implements ICdmHandler {

  /**
   * @return objet JAVA (List ou Map) correspondant au CDM, ou null si le CDM est vide.
   */
  public static Object parseCdm(CharSequence pCdm) throws Exception {
    // Get a pooled cdm parser
    final CdmParser vParser = CdmParser.getPooledParser();
    // Create the object builder
    final CdmObjectBuilder vObjBuilder = new CdmObjectBuilder();
    // Parse
    vParser.parse(pCdm, vObjBuilder);
    // return parser to pool
    CdmParser.freePooledParser(vParser);
    // build the object
    return vObjBuilder.getBuildedObject();
  }

  /**
   * Lit du json si le texte commence par '{' ou '[' (blancs ignorés), du CDM sinon.
   * @return Map, List ou valeur correspondante, null si pCdmOrJson est null.
   */
  public static Object parseCdmOrJson(CharSequence pCdmOrJson) throws Exception {
    if (pCdmOrJson == null) {
      return null;
    }
    for (int i = 0, vLen = pCdmOrJson.length(); i < vLen; i++) {
      char vC = pCdmOrJson.charAt(i);
      if (vC == '{' || vC == '[') {
        return new JsonParser().parseValue(pCdmOrJson);
      }
      if (!Character.isWhitespace(vC)) {
        break;
      }
    }
    return parseCdm(pCdmOrJson);
  }

  /**
   * Container that receives the next events. After a parse it is back at the root, because the
   * root's own end finds an empty stack and leaves it in place.
   */
  protected Object fCurrentObject = null;
  protected List<Object> fStack = new ArrayList();

  public Object getBuildedObject() {
    return fCurrentObject;
  }

  public void reset() {
    fCurrentObject = null;
    fStack.clear();
  }

  @Override
  public void property(CharSequence pName, CharSequence pValue) throws Exception {
    // A property with no root yet decides the root type: an empty name gives a List, a named one a
    // Map, e.g. "a'x'" yields {a=x}.
    if (fCurrentObject == null) {
      if (pName.length() == 0) {
        fCurrentObject = createArray();
      } else {
        fCurrentObject = createObject();
      }
    }
    addObj(pName, pValue.toString());
  }

  @Override
  public void startObject(CharSequence pName) throws Exception {
    if (fCurrentObject != null) {
      fStack.add(fCurrentObject);
      Object vNewObj = createObject();
      addObj(pName, vNewObj);
      fCurrentObject = vNewObj;
    } else {
      if(pName.length() == 0) {
        fCurrentObject = createObject();
      } else {
        // A named first object gets an implicit Map root, then recursion nests it under that root:
        // "a(b'1')" yields {a={b=1}}.
        fCurrentObject = createObject();
        startObject(pName);
      }
    }
  }

  @Override
  public void endObject(CharSequence pName) throws Exception {
    // Extra closings are ignored rather than thrown.
    if (fStack.size() == 0) { // Tolerance
      return;
    }
    fCurrentObject = fStack.remove(fStack.size() - 1);
  }

  @Override
  public void startArray(CharSequence pName) throws Exception {
    if (fCurrentObject != null) {
      fStack.add(fCurrentObject);
      Object vNewArray = createArray();
      addObj(pName, vNewArray);
      fCurrentObject = vNewArray;
    } else {
      if(pName.length() == 0) {
        fCurrentObject = createArray();
    } else {
      fCurrentObject = createObject();
      startArray(pName);
    }
  }
  }

  @Override
  public void endArray(CharSequence pName) throws Exception {
    if (fStack.size() == 0) { // Tolerance
      return;
    }
    fCurrentObject = fStack.remove(fStack.size() - 1);
  }

  @SuppressWarnings("unchecked")
  protected void addObj(CharSequence pName, Object pNewObj) {
    // In a List the name is dropped. In a Map a repeated name replaces the earlier value but keeps
    // its first position.
    if (fCurrentObject instanceof Map) {
      ((Map<String, Object>) fCurrentObject).put(pName.toString(), pNewObj);
    } else {
      ((List<Object>) fCurrentObject).add(pNewObj);
    }
  }

  protected Map<String, Object> createObject() {
    return new LinkedHashMap<String, Object>();

  }

  protected List<Object> createArray() {
    return new ArrayList<Object>();
  }

}
