/*
 * Holds a search request built step by step: main expression, result type, maximum, columns and
 * variables, which RequestCompiled later copies. Columns are kept as two parallel lists, with a
 * name and its function at the same index.
 */
package com.velvevo.src.search.impl;

import com.velvevo.src.search.ISearchExp;
import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.ISearchRequest;
import com.velvevo.src.search.ISearchRequestEditable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestEditable implements ISearchRequestEditable {
	
	protected ISearchExp fMainExp = null;
	/**
	 * -1 stands for no limit; RequestCompiled applies a limit only when it is above zero.
	 */
	protected int fMaxResults = -1; 
	protected ISearchRequest.ResultType fResultType = ISearchRequest.ResultType.entries;
	
	/**
	 * Both lists are created together on the first addColumn and grow in step.
	 */
	protected List<String> fColumnNames = null;
	protected List<ISearchFunction> fColumnFunctions = null;
	
	@Override
	public ISearchExp getMainExpression () {
		return fMainExp;
	}
	
	@Override
	public ISearchRequest.ResultType getResultType () {
		return fResultType;
	}

	@Override
	public List<String> getColumnNames() {
		// Without columns this returns an empty list rather than null, so callers can test size()
		// directly.
		return fColumnNames == null ? Collections.<String>emptyList() : fColumnNames;
	}

	@Override
	public ISearchFunction getColumnFunction(int pIdx) {
		// fColumnFunctions stays null until the first addColumn, so only an index below
		// getColumnNames().size() works.
		return fColumnFunctions.get(pIdx);
	}


	@Override
	public int getMaxResults() {
		return fMaxResults;
	}

	
	@Override
	public void setMainExpression (ISearchExp pNewMainExp) {
		fMainExp = pNewMainExp;
	}

	@Override
	public void setResultType (ISearchRequest.ResultType pResultType) {
		fResultType = pResultType;
	}

	@Override
	public void addColumn(String pColumnName, ISearchFunction pFunction) {
		if (fColumnNames == null) {
			fColumnNames = new ArrayList<String>(6);
			fColumnFunctions = new ArrayList<ISearchFunction>(6);
		}
		fColumnNames.add(pColumnName);
		fColumnFunctions.add(pFunction);
	}
	
	@Override
	public void setMaxResults(int pMaxResults) {
		// Zero and negative values are ignored, so once a limit is set it cannot be cleared back
		// to -1.
		if (pMaxResults > 0)
			fMaxResults = pMaxResults;
	}

	/**
	 * Variables de la requête (lues par les fonctions "var"), reprises par RequestCompiled dans chaque
	 * contexte d'exécution.
	 */
	protected Map<String, Object> fVariables = null;

	public void setVariableValue(String pName, Object pValue) {
		if (fVariables == null) fVariables = new HashMap<String, Object>();
		fVariables.put(pName, pValue);
	}

	/**
	 * Returns the live map, or null when no variable was ever set; RequestCompiled copies it.
	 */
	public Map<String, Object> getVariables() {
		return fVariables;
	}
	
}
