package com.velvevo.xsldom.xml.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.w3c.dom.Node;

/**
 * Résolveur de préfixes tenu à la main : les préfixes y sont déclarés et retirés comme les
 * événements SAX startPrefixMapping / endPrefixMapping, ou lus d'une chaine au format
 * nomprefix:ns;nomprefix:ns... Le noeud de contexte n'est pas utilisé.
 */
public class PrefixResolverStatic implements PrefixResolver {

	protected String fBaseIdentifier;

	/**
	 * Par préfixe, les espaces de noms déclarés, le dernier en fin de liste.
	 */
	protected HashMap<String, ArrayList<String>> fPrefixes = new HashMap<String, ArrayList<String>>();

	public PrefixResolverStatic() {
		this(null);
	}

	/**
	 * @param pBaseIdentifier URI de base rendue par getBaseIdentifier (null si aucune).
	 */
	public PrefixResolverStatic(String pBaseIdentifier) {
		fBaseIdentifier = pBaseIdentifier;
	}

	/**
	 * Déclare pPrefix ("" pour le préfixe vide) ; il masque une déclaration précédente du même
	 * préfixe jusqu'au removePrefix correspondant.
	 */
	public void addPrefix(String pPrefix, String pUri) {
		ArrayList<String> vUris = fPrefixes.get(pPrefix);
		if (vUris == null) {
			vUris = new ArrayList<String>(1);
			fPrefixes.put(pPrefix, vUris);
		}
		// Each prefix keeps a stack: after add x→a, add x→b, then remove x, x resolves to a again.
		vUris.add(pUri);
	}

	/**
	 * Retire la dernière déclaration de pPrefix : la précédente, s'il y en a une, revient.
	 */
	public void removePrefix(String pPrefix) {
		ArrayList<String> vUris = fPrefixes.get(pPrefix);
		// Removing a prefix that was never declared does nothing.
		if (vUris == null) return;
		vUris.remove(vUris.size() - 1);
		// An emptied list is dropped, so getNamespaceForPrefix answers null instead of reading an
		// empty list.
		if (vUris.isEmpty()) fPrefixes.remove(pPrefix);
	}

	/**
	 * @param pString
	 *          déclarations au format nomprefix:ns;nomprefix:ns ("#default" pour le préfixe vide)
	 */
	public void parseNsDecl(String pString) {
		// The namespace may hold ':' too, so each token is cut at its first ':' only.
		StringTokenizer vTok = new StringTokenizer(pString, ";");
		while (vTok.hasMoreTokens()) {
			String vToken = vTok.nextToken();
			int v2points = vToken.indexOf(':');
			// A token without ':', or one starting with it, is skipped. " x : urn:a:b " gives the
			// prefix "x" and the namespace "urn:a:b".
			if (v2points > 0) {
				String vPrefix = vToken.substring(0, v2points).trim();
				addPrefix(vPrefix.equals("#default") ? "" : vPrefix, vToken.substring(v2points + 1).trim());
			}
		}
	}

	public String getBaseIdentifier() {
		return fBaseIdentifier;
	}

	/**
	 * null pour un préfixe non déclaré.
	 */
	public String getNamespaceForPrefix(String pPrefix) {
		ArrayList<String> vUris = fPrefixes.get(pPrefix);
		return vUris == null ? null : vUris.get(vUris.size() - 1);
	}

	public String getNamespaceForPrefix(String pPrefix, Node pContext) {
		return getNamespaceForPrefix(pPrefix);
	}
}
