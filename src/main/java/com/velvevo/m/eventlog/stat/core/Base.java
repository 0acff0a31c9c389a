package com.velvevo.m.eventlog.stat.core;

import java.util.Arrays;

/**
 * Une base d'une entrée de log : sa définition et les valeurs de la chaîne de bases, de la base
 * racine (index 0) jusqu'à celle-ci. Les stats d'une base sont calculées à part des autres.
 */
public class Base {

	protected BaseDef fBaseDef = null;
	protected String[] fBaseValues = null;

	public Base(BaseDef pBaseDef, String[] pBaseValues) {
		fBaseDef = pBaseDef;
		// The array is kept as given, not copied, so callers must not change it afterwards.
		fBaseValues = pBaseValues;
	}

	public BaseDef getBaseDef() {
		return fBaseDef;
	}

	public String[] getBaseValues() {
		return fBaseValues;
	}

	/** Vrai si pValues porte les mêmes valeurs, dans le même ordre, que cette base. */
	public boolean isMatchValues(String[] pValues) {
		// Arrays.equals treats null elements as equal. A root base without field (value null)
		// matches a null at the same place.
		return Arrays.equals(fBaseValues, pValues);
	}
}
