package com.velvevo.m.eventlog.stat.core;

import com.velvevo.m.eventlog.stat.PeriodType;

/**
 * Une période de calcul de stat : son type, ses bornes (en ms, GMT) et son chemin de stockage.
 * La période infinie n'a pas de bornes : fStartString et fEndString restent null.
 */
public class Period {

	protected PeriodType fPeriodType = null;
	/** Premier instant de la période. */
	protected long fStart = Long.MIN_VALUE;
	/** Dernier instant de la période (inclus). */
	protected long fEnd = Long.MAX_VALUE;
	protected String fStartString = null;
	protected String fEndString = null;
	/** Chemin relatif des stats de la période : le code du type puis un dossier par composante de date. */
	protected String fUriPart = null;

	/**
	 * The infinite period is built with Long.MIN_VALUE and Long.MAX_VALUE, so contains is true for
	 * every instant.
	 */
	public Period(PeriodType pPeriodType, long pStart, long pEnd, String pStartString, String pEndString, String pUriPart) {
		fPeriodType = pPeriodType;
		fStart = pStart;
		fEnd = pEnd;
		fStartString = pStartString;
		fEndString = pEndString;
		fUriPart = pUriPart;
	}

	public PeriodType getPeriodType() {
		return fPeriodType;
	}

	public String getUriPart() {
		return fUriPart;
	}

	public long getStart() {
		return fStart;
	}

	public long getEnd() {
		return fEnd;
	}

	/** Vrai si l'instant pTime tombe dans la période. */
	public boolean contains(long pTime) {
		// Both bounds are included. fEnd is the last millisecond, one less than the start of the
		// next period.
		return pTime >= fStart && pTime <= fEnd;
	}
}
