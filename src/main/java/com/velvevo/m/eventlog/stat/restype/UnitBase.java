package com.velvevo.m.eventlog.stat.restype;

import com.velvevo.m.eventlog.stat.core.Stat;

/**
 * Gestion de la récupération de la prédécision du résultat. Par défaut, on récupère la valeur en milliseconde (si time)
 * <br>
 * On peut envisager de faire ce genre de transformation sous forme de formule pour qu'on puisse réserver d'abominables surprises à l'ihm ...
 */
public abstract class UnitBase{
	
	/**
	 * Builds the axis label; pValueStr is the raw value and pValue is its numeric form.
	 */
	public abstract String getAxeValue(String pValueStr, double pValue, Stat pStat);
	
	/**
	 * Si oui ou pas la stat a besoin d'avoir la valeur en double pour pouvoir faire le getAxeValue.
	 * Si false, on pourra conserver la string en mémoire pour ne pas faire les conversions inutilement
	 */
	public boolean isNeedDouble(Stat pStat){
		// True by default, so pValue is filled unless a subclass returns false.
		return true;
	}
	
}
