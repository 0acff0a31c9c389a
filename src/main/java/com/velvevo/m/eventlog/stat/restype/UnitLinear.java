package com.velvevo.m.eventlog.stat.restype;

import com.velvevo.m.eventlog.stat.core.Stat;

/**
 * On tombe sur une unité linearisée (c'est à l'IHM de gérer un affichage plus propre)
 */
public class UnitLinear extends UnitBase{
	
	double fPrecision = 1;
	
	public UnitLinear(String pPrecision){
		// Null or empty keeps a precision of 1; a non-numeric string throws NumberFormatException.
		if(pPrecision != null && pPrecision.length() > 0)
			fPrecision = Double.parseDouble(pPrecision); 
	}

	@Override
	public String getAxeValue(String pValueStr, double pValue, Stat pStat) {
		// Rounds to the nearest multiple of fPrecision: with precision 5, 12.6 gives round(2.52) =
		// 3, so "15.0".
		return Double.toString(Math.round(pValue/fPrecision) * fPrecision);
	}

}
