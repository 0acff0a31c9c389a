/*
 * Resolves no prefix at all: both lookups and the base identifier return null, null prefixes are
 * reported as unhandled, and hGet gives one shared instance.
 */
package com.velvevo.s.fw.util.xml;

import org.apache.xml.utils.PrefixResolver;
import org.w3c.dom.Node;

public class HPrefixResolverNull implements PrefixResolver {

  protected static final HPrefixResolverNull sSingleton = new HPrefixResolverNull();

  /*----------------------------------------------------------------*/
  public static final HPrefixResolverNull hGet(){
    return sSingleton;
  }
  
  public HPrefixResolverNull() {
    super();
  }
  
  public String getBaseIdentifier() {
    return null;
  }
  public String getNamespaceForPrefix(String prefix, Node context) {
    return null;
  }
  public String getNamespaceForPrefix(String prefix) {
    return null;
  }
  public boolean handlesNullPrefixes() {
    return false;
  }
}
