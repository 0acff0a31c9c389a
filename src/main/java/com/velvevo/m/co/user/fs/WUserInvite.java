/*
 * Represents the fixed guest account "invite": it is built only through wLoad, has no rights and
 * no attributes, and ignores log messages. Its first name, last name and email come from static
 * fields shared by every instance, and the full name is computed once per instance and then
 * cached.
 */
package com.velvevo.m.co.user.fs;

import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IWUser;

import java.util.Collections;
import java.util.List;

public class WUserInvite implements IWUser {

	/**
	 * Static and mutable, so a change applies to every guest instance, except for a full name
	 * already cached.
	 */
	public static String sPrenom="";

	public static String sNom="";

	public static String sEmail="";

	protected String fPrenomNom = null;

	 private IWUnivers fUnivers = null;

	/**
	 * Pas news
	 */
	private WUserInvite(IWUnivers pUniv) {
		fUnivers=pUniv;
	}

	/**
	 * @see java.lang.Comparable#compareTo(Object)
	 */
	public int compareTo(Object pAutre) {
		if (pAutre instanceof IWUser)
			return this.hGetAccount().compareToIgnoreCase(
					((IWUser) pAutre).hGetAccount());
		// Objects that are not users compare as equal, and accounts are ordered ignoring case.
		return 0;
	}

	/**
	 * @see java.lang.Object#equals(Object)
	 */
	public boolean equals(Object pAutre) {
		if (pAutre instanceof IWUser)
			return this.hGetAccount().equals(((IWUser) pAutre).hGetAccount());
		return false;
	}

	/**
	 * @see IWUser#hGetAccount()
	 */
	public String hGetAccount() {
		return "invite";
	}

	/**
	 * @see IWUser#hGetAttribute(String)
	 */
	public String hGetAttribute(String pCle) throws Exception {
		return null;
	}

	/**
	 * @see IWUser#hGetEmail()
	 */
	public String hGetEmail() {
		return sEmail;
	}

	/**
	 * @see IWUser#hGetNom()
	 */
	public String hGetNom() {
		return sNom;
	}

	/**
	 * @see IWUser#hGetPrenom()
	 */
	public String hGetPrenom() {
		return sPrenom;
	}

	/**
	 * @see IWUser#hGetPrenomNom()
	 */
	public String hGetPrenomNom() {
		// Built on the first call only; with the default empty fields the result is a single space
		// " ".
		if (fPrenomNom == null) {
			fPrenomNom = hGetPrenom()+" "+hGetNom();
		}
		return fPrenomNom;
	}

	/**
	 * @see IWUser#hGetRights()
	 */
	public List hGetRights() throws Exception {
		// No rights, and hHasRight returns 0, which the user listing treats as not having a right.
		return Collections.EMPTY_LIST;
	}

	/**
	 * @see com.velvevo.m.co.user.IWUser#hGetUnivers()
	 */
	public IWUnivers hGetUnivers() {
		return fUnivers;
	}

	/**
	 * @see IWUser#hHasRight(String)
	 */
	public int hHasRight(String pRole) throws Exception {
		return 0;
	}

	/**
	 * @see IWUser#hLog(String)
	 */
	public void hLog(String pMessage) throws Exception {
	}

	/**
	 * @see IWUser#hValidPassword(String)
	 */
	public boolean hValidPassword(String pPassword) {
		return true;
	}


	/**
	 * wLoad
	 */

	public static IWUser wLoad(IWUnivers pUnivers) throws Exception {
		// Each call returns a new instance; HUserMgrFs caches the one it gets under "invite".
		return new WUserInvite(pUnivers);

	}

}
