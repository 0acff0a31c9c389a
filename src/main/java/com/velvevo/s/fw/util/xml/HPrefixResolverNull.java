package com.velvevo.s.fw.util.xml;

import org.apache.xml.utils.PrefixResolver;

import org.w3c.dom.Node;

/**
 * Resolver that knows no prefix: every lookup returns null. One shared instance is available
 * through hGet.
 */
public class HPrefixResolverNull implements PrefixResolver {
  
  protected static final HPrefixResolverNull sSingleton =  new HPrefixResolverNull();
  
  public static final HPrefixResolverNull hGet() {
    return sSingleton;
  }

	/* (Sans Javadoc)
	 * @see com.velvevo.xsldtm.xml.utils.PrefixResolver#getBaseIdentifier()
	 */
	public String getBaseIdentifier() {
		return null;
	}

	/* (Sans Javadoc)
	 * @see com.velvevo.xsldtm.xml.utils.PrefixResolver#getNamespaceForPrefix(java.lang.String, org.w3c.dom.Node)
	 */
	public String getNamespaceForPrefix(String pPrefix, Node pContext) {
		return null;
	}

	/* (Sans Javadoc)
	 * @see com.velvevo.xsldtm.xml.utils.PrefixResolver#getNamespaceForPrefix(java.lang.String)
	 */
	public String getNamespaceForPrefix(String pPrefix) {
		return null;
	}

  /**
   * Indique si les préfixes nuls sont gérés.
   */
	public boolean handlesNullPrefixes() {
		// Null prefixes are never handled.
		return false;
	}

}
