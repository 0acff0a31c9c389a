/*
 * String helpers that tolerate null: trim and case changes return an empty string for null input
 * instead of throwing, and hIsNull only tests for null.
 */
package com.velvevo.s.fw.util.xsl;

public class HStringFct {

	static public final String hTrim(String pValeur) {
		return pValeur != null ? pValeur.trim() : "";
	}

	static public final String hLowerCase(String pValeur) {
		return pValeur != null ? pValeur.toLowerCase() : "";
	}

	static public final String hUpperCase(String pValeur) {
		return pValeur != null ? pValeur.toUpperCase() : "";
	}

	static public final boolean hIsNull(Object pValeur) {
		return pValeur == null;
	}

}
