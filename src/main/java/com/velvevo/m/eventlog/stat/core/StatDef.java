/*
 * Holds one statistic definition as filled in by the XML loader: its code, title, comment, period
 * types, root base definitions, root filter, result types and views. The getters return the lists
 * themselves, so callers see later additions. setPeriod turns a string of type letters into
 * distinct period types, and getBaseDefFinal resolves base codes by asking each root base in turn.
 */
package com.velvevo.m.eventlog.stat.core;

import com.velvevo.m.eventlog.stat.PeriodType;
import com.velvevo.m.eventlog.stat.viewer.core.ViewDefXsl;

import java.util.ArrayList;
import java.util.List;

public class StatDef {

	protected String fCode = null;
	protected String fTitle = null;
	protected String fComment = null;
	protected List fPeriodTypes = new ArrayList();
	/**
	 * Stays null until the first addBase, so getBaseDefs returns null for a statistic without
	 * bases.
	 */
	protected List fBaseDefs = null;
	protected IFilter fFilter = null;
	protected List fResTypes = new ArrayList();
	protected List fViews = new ArrayList();

	/**
	 * A null or empty definition adds INFINITE; otherwise each character is mapped to a period
	 * type and repeats are skipped, so a string that repeats one letter adds a single entry.
	 */
	public void setPeriod(String pPeriodDef) {
		if (pPeriodDef == null || pPeriodDef.length() == 0) {
			fPeriodTypes.add(PeriodType.INFINITE);
		}
		else {
			// Déclare ce que cette stat doit calculer.
			for (int i = 0; i < pPeriodDef.length(); i++) {
				PeriodType vPeriodDef = PeriodType.getPeriodDefByType(pPeriodDef.charAt(i));
				if (!fPeriodTypes.contains(vPeriodDef)) {
					fPeriodTypes.add(vPeriodDef);
				}
			}
		}
	}

	public void addBase(BaseDef pBase) {
		if (fBaseDefs == null) {
			fBaseDefs = new ArrayList(3);
		}
		fBaseDefs.add(pBase);
	}

	public void addViewDef(ViewDefXsl pViewDef) {
		fViews.add(pViewDef);
	}

	public void addResType(IResType pResType) {
		fResTypes.add(pResType);
	}

	public String getComment() {
		return fComment;
	}

	public IFilter getFilter() {
		return fFilter;
	}

	public List getPeriodTypes() {
		return fPeriodTypes;
	}
	public List getResTypes() {
		return fResTypes;
	}

	public String getTitle() {
		return fTitle;
	}

	public void setComment(String pString) {
		fComment = pString;
	}

	public void setFilter(IFilter pFilter) {
		fFilter = pFilter;
	}

	public void setTitle(String pString) {
		fTitle = pString;
	}

	public String getCode() {
		return fCode;
	}

	public void setCode(String pString) {
		fCode = pString;
	}

	public List getBaseDefs() {
		return fBaseDefs;
	}

	/**
	 * Returns the first non-null result of the root bases' own lookup, started at code index 0 and
	 * tried in the order the bases were added; null if there are no codes or no bases.
	 */
	public BaseDef getBaseDefFinal(String[] pCdBases) {
		if (pCdBases != null && fBaseDefs != null) {
			for (int i = 0; i < fBaseDefs.size(); i++) {
				BaseDef vBaseDef = ((BaseDef) fBaseDefs.get(i)).getBaseDefFinal(pCdBases, 0);
				if (vBaseDef != null) {
					return vBaseDef;
				}
			}
		}
		return null;
	}

	public List getViewDefs() {
		return fViews;
	}
}
