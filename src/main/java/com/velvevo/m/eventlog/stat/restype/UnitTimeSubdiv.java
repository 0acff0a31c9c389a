package com.velvevo.m.eventlog.stat.restype;

import com.velvevo.m.eventlog.stat.PeriodType;
import com.velvevo.m.eventlog.stat.core.Stat;

import java.text.NumberFormat;
import java.util.Calendar;

/**
 * Subdivise X périodes de temps dans leurs composantes.
 * <ul>
 *    <li>{@link PeriodType#INFINITE} donne l'année</li>
 *    <li>{@link PeriodType#YEAR} donne les mois (de 0 à 11)</li>
 *    <li>{@link PeriodType#MONTH} donne les jours (de 1 à 31) </li>
 *    <li>{@link PeriodType#WEEK} donne les jours (de 1 à 7)</li>
 *    <li>{@link PeriodType#DAY} donne les heures (de 0 à 23)</li>
 *    <li>{@link PeriodType#HOUR} donne les minutes (de 0 à 59)</li>
 * </ul>
 */
public class UnitTimeSubdiv extends UnitBase{
	
	String fPrecision = null;
	
	public UnitTimeSubdiv(String pPrecision){
		fPrecision = pPrecision;
	}

	@Override
	public String getAxeValue(String pValueStr, double pValue, Stat pStat) {
		// The label depends on the stat's period type.
		PeriodType vPeriodStat = pStat.getPeriod().getPeriodType();
		if(vPeriodStat == PeriodType.DAY){
			Calendar vCal = Calendar.getInstance();
			// pValue is taken as milliseconds since the epoch, read in the default time zone.
			vCal.setTimeInMillis((long)pValue);
			// Hour from 0 to 23, not padded, e.g. "9".
			return Integer.toString(vCal.get(Calendar.HOUR_OF_DAY));
		}
		else if(vPeriodStat == PeriodType.HOUR){
			Calendar vCal = Calendar.getInstance();
			vCal.setTimeInMillis((long)pValue);
			NumberFormat vNumFormat = NumberFormat.getInstance();
			// Pads to two digits: minute 5 becomes "05".
			vNumFormat.setMinimumIntegerDigits(2);
			return vNumFormat.format(vCal.get(Calendar.MINUTE));
		}
		else if(vPeriodStat == PeriodType.WEEK){
			Calendar vCal = Calendar.getInstance();
			vCal.setTimeInMillis((long)pValue);
			NumberFormat vNumFormat = NumberFormat.getInstance();
			vNumFormat.setMinimumIntegerDigits(2);
			// DAY_OF_WEEK runs from 1 (Sunday) to 7, giving "01" to "07".
			return vNumFormat.format(vCal.get(Calendar.DAY_OF_WEEK));
		}
		else if(vPeriodStat == PeriodType.MONTH){
			Calendar vCal = Calendar.getInstance();
			vCal.setTimeInMillis((long)pValue);
			NumberFormat vNumFormat = NumberFormat.getInstance();
			vNumFormat.setMinimumIntegerDigits(2);
			return vNumFormat.format(vCal.get(Calendar.DAY_OF_MONTH));
		}
		else if(vPeriodStat == PeriodType.YEAR){
			Calendar vCal = Calendar.getInstance();
			vCal.setTimeInMillis((long)pValue);
			NumberFormat vNumFormat = NumberFormat.getInstance();
			// MONTH is zero-based and padded to three digits: January gives "000", December "011".
			vNumFormat.setMinimumIntegerDigits(3);
			return vNumFormat.format(vCal.get(Calendar.MONTH));
		}
		else if(vPeriodStat == PeriodType.INFINITE){
			Calendar vCal = Calendar.getInstance();
			vCal.setTimeInMillis((long)pValue);
			NumberFormat vNumFormat = NumberFormat.getInstance();
			vNumFormat.setMinimumIntegerDigits(2);
			// 7 is only the starting capacity; the buffer grows as needed.
			StringBuffer vBuf = new StringBuffer(7);
			vNumFormat.format(vCal.get(Calendar.YEAR), vBuf, null);
			vBuf.append('/');
			// The month is zero-based here too, so March is written "02".
			vNumFormat.format(vCal.get(Calendar.MONTH), vBuf, null);
			return vBuf.toString();
		}
		else
			return null;
		
	}
	
	@Override
	public boolean isNeedDouble(Stat pStat){
		return true;
	}

}
