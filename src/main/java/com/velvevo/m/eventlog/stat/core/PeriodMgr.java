package com.velvevo.m.eventlog.stat.core;

import com.velvevo.m.eventlog.stat.PeriodType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Calcule les périodes (heure, jour, semaine, mois, année, infinie) qui contiennent un instant.
 * Les bornes sont calculées en GMT. Les périodes mises en cache sont rendues à l'identique tant que
 * le cache n'est pas vidé, ce qui permet de retrouver les stats en cours par leur période.
 */
public class PeriodMgr {

	/** Format des bornes de période écrites dans les stats. */
	public static final String sPatternDate = "yyyy/MM/dd HH:mm:ss:SSS";
	public static final TimeZone sTimeZoneGMT = TimeZone.getTimeZone("GMT");

	protected Map fCache = new HashMap();
	protected Calendar fCal = xNewCalendar();
	/**
	 * The calendar and the format are shared and mutable, which is why every public method is
	 * synchronized.
	 */
	protected SimpleDateFormat fFormat = new SimpleDateFormat(sPatternDate);

	public PeriodMgr() {
		fFormat.setTimeZone(sTimeZoneGMT);
	}

	/**
	 * Période de type pPeriodType contenant l'instant pTime.
	 * @param pUseCache si vrai, la période est cherchée puis gardée dans le cache.
	 */
	public synchronized Period getPeriod(PeriodType pPeriodType, long pTime, boolean pUseCache) {
		if (pPeriodType == PeriodType.INFINITE) {
			// The infinite period is cached under the key "I" and has no bound strings.
			return xGetOrCreate("I", pUseCache, pPeriodType, Long.MIN_VALUE, Long.MAX_VALUE, false);
		}
		fCal.setTimeInMillis(pTime);
		// The fields below the hour are cleared for every type. Each case below clears further
		// fields.
		fCal.set(Calendar.MILLISECOND, 0);
		fCal.set(Calendar.SECOND, 0);
		fCal.set(Calendar.MINUTE, 0);
		int vField;
		switch (pPeriodType.getType()) {
			case PeriodType.PERIOD_HOUR:
				vField = Calendar.HOUR_OF_DAY;
				break;
			case PeriodType.PERIOD_DAY:
				fCal.set(Calendar.HOUR_OF_DAY, 0);
				vField = Calendar.DAY_OF_MONTH;
				break;
			case PeriodType.PERIOD_WEEK:
				fCal.set(Calendar.HOUR_OF_DAY, 0);
				// This goes back to the Monday of the week holding pTime, which may fall in the
				// previous month or year.
				fCal.set(Calendar.DAY_OF_WEEK, fCal.getFirstDayOfWeek());
				vField = Calendar.WEEK_OF_YEAR;
				break;
			case PeriodType.PERIOD_MONTH:
				fCal.set(Calendar.HOUR_OF_DAY, 0);
				fCal.set(Calendar.DAY_OF_MONTH, 1);
				vField = Calendar.MONTH;
				break;
			default:
				fCal.set(Calendar.HOUR_OF_DAY, 0);
				fCal.set(Calendar.DAY_OF_YEAR, 1);
				vField = Calendar.YEAR;
		}
		long vStart = fCal.getTimeInMillis();
		StringBuilder vUri = new StringBuilder(16).append(pPeriodType.getType());
		switch (pPeriodType.getType()) {
			case PeriodType.PERIOD_WEEK:
				// The week year is used, not YEAR: the first days of January can belong to the
				// last week of the previous year.
				xAppend(vUri, fCal.getWeekYear(), 4);
				xAppend(vUri, fCal.get(Calendar.WEEK_OF_YEAR), 2);
				break;
			case PeriodType.PERIOD_HOUR:
				xAppendDate(vUri, 3);
				xAppend(vUri, fCal.get(Calendar.HOUR_OF_DAY), 2);
				break;
			case PeriodType.PERIOD_DAY:
				xAppendDate(vUri, 3);
				break;
			case PeriodType.PERIOD_MONTH:
				xAppendDate(vUri, 2);
				break;
			default:
				xAppendDate(vUri, 1);
		}
		// Calendar carries over into the month or year. For example, an hour starting at
		// 10:00:00.000 ends at 10:59:59.999.
		fCal.add(vField, 1);
		long vEnd = fCal.getTimeInMillis() - 1;
		return xGetOrCreate(vUri.toString(), pUseCache, pPeriodType, vStart, vEnd, true);
	}

	/** Vide le cache des périodes. */
	public synchronized void clearCache() {
		fCache.clear();
	}

	protected Period xGetOrCreate(String pUri, boolean pUseCache, PeriodType pPeriodType, long pStart, long pEnd, boolean pBounded) {
		// The cache key is the path only. It begins with the type code, which keeps periods of
		// different types apart.
		Period vPeriod = pUseCache ? (Period) fCache.get(pUri) : null;
		if (vPeriod == null) {
			vPeriod = new Period(pPeriodType, pStart, pEnd, pBounded ? fFormat.format(new java.util.Date(pStart)) : null, pBounded ? fFormat.format(new java.util.Date(pEnd)) : null, pUri);
			if (pUseCache) fCache.put(pUri, vPeriod);
		}
		return vPeriod;
	}

	/** Ajoute au chemin les pNb premières composantes de la date courante : année, mois (1 à 12), jour. */
	protected void xAppendDate(StringBuilder pUri, int pNb) {
		xAppend(pUri, fCal.get(Calendar.YEAR), 4);
		if (pNb > 1) xAppend(pUri, fCal.get(Calendar.MONTH) + 1, 2);
		if (pNb > 2) xAppend(pUri, fCal.get(Calendar.DAY_OF_MONTH), 2);
	}

	protected static void xAppend(StringBuilder pUri, int pValue, int pDigits) {
		pUri.append('/');
		String vVal = Integer.toString(pValue);
		// Zeros pad the value on the left up to pDigits. For example, 7 with 2 digits gives "07".
		// Longer values are not cut.
		for (int i = vVal.length(); i < pDigits; i++) pUri.append('0');
		pUri.append(vVal);
	}

	/** Calendrier GMT, semaines ISO (commençant le lundi). */
	protected static Calendar xNewCalendar() {
		Calendar vCal = Calendar.getInstance(sTimeZoneGMT, Locale.ROOT);
		vCal.setFirstDayOfWeek(Calendar.MONDAY);
		// A Monday start with at least 4 days in the first week gives ISO 8601 week numbers.
		vCal.setMinimalDaysInFirstWeek(4);
		return vCal;
	}
}
