/*
 * Caches Stat objects, one per definition, period and base values, each stored as a file under a
 * root directory. The two getters search the cache by instance identity of definition, period and
 * base definition; on a miss they build the relative path, load the stat from that file and add it
 * to the cache. saveCache writes every cached stat, and clearCache empties the list without
 * saving, so saveCache must come first to keep results.
 */
package com.velvevo.m.eventlog.stat.core;

import com.velvevo.s.fw.log.HLogMgr;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class StatMgr {

	public ArrayList fList = new ArrayList(128);
	public File fRootStats = null;

	public StatMgr(File pRootStats) {
		fRootStats = pRootStats;
	}

	/**
	 * Matches only stats with no base definition and the same period and definition instances.
	 */
	public Stat getStatNoBase(StatDef pStatDef, Period pPeriod) throws Exception {
		for (int i = 0; i < fList.size(); i++) {
			Stat vStat = (Stat) fList.get(i);
			if (vStat.getBaseDef() == null && vStat.getPeriod() == pPeriod && vStat.getStatDef() == pStatDef) {
				return vStat;
			}
		}
		String vUriStat = buildUriStat(pStatDef, pPeriod, null, null);
		Stat vStat = new Stat(pStatDef, pPeriod, null, null, new File(fRootStats, vUriStat));
		vStat.load();
		fList.add(vStat);
		return vStat;
	}

	public Stat getStatWithBase(StatDef pStatDef, Base pBase, Period pPeriod) throws Exception {
		for (int i = 0; i < fList.size(); i++) {
			Stat vStat = (Stat) fList.get(i);
			// Base values are compared through isMatchValues of the given base.
			if (vStat.getPeriod() == pPeriod && vStat.getStatDef() == pStatDef && vStat.getBaseDef() == pBase.getBaseDef() && pBase.isMatchValues(vStat.getBaseValues())) {
				return vStat;
			}
		}
		String vUriStat = buildUriStat(pStatDef, pPeriod, pBase.getBaseDef(), pBase.getBaseValues());
		Stat vStat = new Stat(pStatDef, pPeriod, pBase.getBaseDef(), pBase.getBaseValues(), new File(fRootStats, vUriStat));
		vStat.load();
		fList.add(vStat);
		return vStat;
	}

	/**
	 * Concatenates the period part, then the base part when both base definition and values are
	 * given, then '/', the code and .xml; a period part "p" and code "cpu" with no base give
	 * "p/cpu.xml".
	 */
	public static String buildUriStat(StatDef pStatDef, Period pPeriod, BaseDef pBaseDef, String[] pBaseValues) {
		StringBuffer vBuf = new StringBuffer(40);
		vBuf.append(pPeriod.getUriPart());
		if (pBaseDef != null && pBaseValues != null) {
			pBaseDef.writeUriPart(vBuf, pBaseValues, -1);
		}
		vBuf.append('/');
		vBuf.append(pStatDef.getCode());
		vBuf.append(".xml");
		return vBuf.toString();
	}

	/**
	 * A stat that fails to save is logged and the loop goes on with the next one.
	 */
	public void saveCache(long pStartLogs) {
		SimpleDateFormat vFormater = new SimpleDateFormat(PeriodMgr.sPatternDate);
		vFormater.setTimeZone(PeriodMgr.sTimeZoneGMT);
		for (int i = 0; i < fList.size(); i++) {
			Stat vStat = (Stat) fList.get(i);
			try {
				vStat.save();
			}
			catch (Exception e) {
				HLogMgr.hPublishException(e, new StringBuffer().append("Echec au stockage d'une statistique : ").append(vStat.getFileStat().getAbsolutePath()).toString());
			}
		}
	}

	public void clearCache() {
		fList.clear();
	}
}
