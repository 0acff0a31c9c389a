package com.velvevo.s.fw.util.xml;

import org.apache.xml.utils.PrefixResolver;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.w3c.dom.Node;

/**
 * Résolver static. Il peut être paramétré via une chaine au format :
 * nomprefix:ns;nomprefix:ns....
 */
public class HPrefixResolverStatic extends HashMap implements PrefixResolver {

	/* (Sans Javadoc)
	 * @see com.velvevo.xsldtm.xml.utils.PrefixResolver#getBaseIdentifier()
	 */
	public String getBaseIdentifier() {
		return null;
	}

	/**
	 *  (non-Javadoc)
	 * @see com.velvevo.xsldtm.xml.utils.PrefixResolver#getNamespaceForPrefix(java.lang.String, org.w3c.dom.Node)
	 */
	public String getNamespaceForPrefix(String pPrefix, Node pContext) {
		// Returns null for an unknown prefix. The context node is not used.
		return (String) get(pPrefix);
	}

	/* (Sans Javadoc)
	 * @see com.velvevo.xsldtm.xml.utils.PrefixResolver#getNamespaceForPrefix(java.lang.String)
	 */
	public String getNamespaceForPrefix(String pPrefix) {
		return (String) get(pPrefix);
	}

  /**
   * Indique si les préfixes nuls sont gérés.
   */
	public boolean handlesNullPrefixes() {
		return false;
	}

  /**
   * @param pString
   *          déclarations au format nomprefix:ns;nomprefix:ns ("#default" pour le préfixe vide)
   */
  public void parseNsDecl(String pString) {
    // Each token is split at its first ':', so the namespace may contain colons. For example,
    // "a:urn:x;#default:urn:y" maps "a" to "urn:x" and "" to "urn:y". Tokens with no ':' or a
    // leading ':' are skipped, and a repeated prefix keeps the last value.
    StringTokenizer vTok = new StringTokenizer(pString, ";");
    while (vTok.hasMoreTokens()) {
      String vToken = vTok.nextToken();
      int v2points = vToken.indexOf(':');
      if (v2points > 0) {
        String vPrefix = vToken.substring(0, v2points).trim();
        String vNs = vToken.substring(v2points + 1).trim();
        put(vPrefix.equals("#default") ? "" : vPrefix, vNs);
      }
    }
  }

}
