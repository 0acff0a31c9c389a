/*
 * SAX handler that builds search expressions from XML elements. The element's local name is looked
 * up in a shared alias map preloaded with and, or and not; otherwise the type attribute names the
 * class. The class is instantiated with its no-argument constructor and receives its attributes
 * through initFromXml. If initFromXml returns a handler, that handler parses the element's
 * children on the same reader.
 */
package com.velvevo.src.search.helpers.base;

import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.exp.And;
import com.velvevo.src.search.exp.Not;
import com.velvevo.src.search.exp.Or;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.fw.util.xml.IFragmentSaxHandler;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public abstract class SaxHandlerExpBase extends FragmentSaxHandlerBase {

  /**
   * Shared by every handler; registering an alias that already exists replaces the earlier class.
   */
  private static Map<String, Class> sExpMap = new HashMap<String, Class>();

  static {
    sExpMap.put("and", And.class);
    sExpMap.put("or", Or.class);
    sExpMap.put("not", Not.class);
  }

  public synchronized static void addExpressionAlias(String pAlias, Class pClass) {
    sExpMap.put(pAlias, pClass);
  }

  protected ISearchExp newExp(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws Exception {
    Class expClass = sExpMap.get(pLocalName);
    if (expClass == null) {
      String typeName = pAtts.getValue("type");
      // The class is loaded without running its static initializer, and the interface check
      // rejects any class that is not a search expression.
      expClass = Class.forName(typeName, false, SaxHandlerExpBase.class.getClassLoader());
      if (!ISearchExp.class.isAssignableFrom(expClass)) {
        throw new Exception("Class " + typeName + " is not a search expression.");
      }
    }
    return newExp(expClass, pAtts);
  }

  protected ISearchExp newExp(Class pExpClass, Attributes pAtts) throws Exception {
    ISearchExp exp = (ISearchExp) pExpClass.newInstance();
    IFragmentSaxHandler handler = exp.initFromXml(pAtts);
    // A null handler means the expression takes no child elements.
    if (handler != null) {
      handler.initSaxHandlerForChildren(getXMLReader());
    }
    return exp;
  }

}
