/*
 * A space node bound to its own source: sourceElem and item lookups go to fSource by name,
 * ignoring the space argument, instead of building a uri from the workspace source root. Child
 * spaces made through xCreateSpace are also XSpaceSystem, each with its own dotted name and a
 * source found by that name in fSource, so a whole subtree stays tied to this source.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceElem;

public class XSpaceSystem extends XSpace {
	/**
	 * Dotted workspace name of this space, used as the prefix for child names.
	 */
	protected String fSpace = null;

	protected IHSource fSource = null;

	protected boolean fContentLoaded = false;

	public XSpaceSystem(char[] pName, String pRealName) {
		super(pName, pRealName);
	}

	public XSpaceSystem(String pWSSpace, IHSource pSource, char[] pName, String pRealName) {
		super(pName, pRealName);
		fSpace = pWSSpace;
		fSource = pSource;
	}

	protected XSpace xCreateSpace(CharSequence pSpace, int pParentSpacePos, int pLimit) throws Exception {
		String name = pSpace.subSequence(pParentSpacePos, pLimit).toString();

		StringBuffer vSpaceBuff = new StringBuffer(fSpace.length() + pLimit - pParentSpacePos + 1);
		// With fSpace "a.b" and name "c", this gives "a.b.c"; the capacity adds one char for the
		// dot.
		vSpaceBuff.append(fSpace).append('.').append(name);

		char[] realNameArray = new char[pLimit - pParentSpacePos];
		for (int i = pParentSpacePos; i < pLimit; i++) {
			realNameArray[i - pParentSpacePos] = Character.toUpperCase(pSpace.charAt(i));
		}
		XSpace newSpace = new XSpaceSystem(vSpaceBuff.toString(), fSource.hFindSource(name), realNameArray, name);
		return newSpace;
	}

	@Override
	public IHSource hCreateSource(HWorkspaceFs pWksFs, String pSpace, String pCode) throws Exception {
		// Looks the code up with hFindRootSource, unlike hGetSourceItem, which uses hFindSource.
		return fSource.hFindRootSource(pCode);
	}

	/**
	 * Retourne la source de cet espace système.
	 *
	 * @param pWksFs
	 * @param pSpace
	 * @return la source de l'espace.
	 */
	@Override
	public IHSourceElem hGetSourceElem(HWorkspaceFs pWksFs, String pSpace) throws Exception {
		return fSource;
	}

	@Override
	public IHSource hGetSourceItem(HWorkspaceFs pWksFs, String pSpace, String pCode) throws Exception {
		return fSource.hFindSource(pCode);
	}
}
