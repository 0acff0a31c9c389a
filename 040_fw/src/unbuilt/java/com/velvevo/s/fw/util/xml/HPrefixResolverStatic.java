/*
 * Resolves namespace prefixes from its own prefix-to-URI map, filled by put or parseNsDecl. The
 * context node is ignored, and an unknown prefix gives null.
 */
package com.velvevo.s.fw.util.xml;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.xml.utils.PrefixResolver;
import org.w3c.dom.Node;

/**
 * Un prefixResolver statique
 */
public class HPrefixResolverStatic extends HashMap implements PrefixResolver {

  public HPrefixResolverStatic() {
    super();
  }

  public String getBaseIdentifier() {
    return null;
  }

  public String getNamespaceForPrefix(String prefix, Node context) {
    return (String) this.get(prefix);
  }

  public String getNamespaceForPrefix(String prefix) {
    return (String) this.get(prefix);
  }

  public boolean handlesNullPrefixes() {
    return false;
  }

  public void parseNsDecl(String aDecl){
    // Parsing de la déclaration des namespace acceptante un format du type :
    // "#default:aaa ; p:bbb;";
    StringTokenizer lStringTokenizer = new StringTokenizer(aDecl, ";");
    String lStringNsDecl;
    int lIndexPref;
    String lPrefix;
    String lNS;
    while (lStringTokenizer.hasMoreTokens()){
      lStringNsDecl = lStringTokenizer.nextToken();
      // Splits at the first colon only, so "p:urn:x" maps p to "urn:x". A token with no colon, or
      // one starting with a colon, is skipped, and a repeated prefix replaces the earlier URI.
      lIndexPref = lStringNsDecl.indexOf(':');
      if (lIndexPref > 0){
        lPrefix = lStringNsDecl.substring(0, lIndexPref).trim();
        if (lPrefix.equals("#default")) lPrefix = "";
        lNS = lStringNsDecl.substring(lIndexPref+1).trim();
        put(lPrefix, lNS);
      }
    }
  }
}
