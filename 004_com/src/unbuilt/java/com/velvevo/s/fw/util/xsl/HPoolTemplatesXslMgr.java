/*
 * Keeps one process-wide registry that maps pool codes to HPoolTemplatesXsl instances.
 * hGetPoolTemplatesXsl only looks a code up and returns null when it is unknown.
 * hGetOrCreatePoolTemplatesXsl falls back to a synchronized method that checks again and creates
 * and stores a pool. main loops forever, fetching and configuring a pool and publishing any
 * exception through LogMgr.
 */
package com.velvevo.s.fw.util.xsl;

import eu.velvevo.fw.log.LogMgr;

import java.util.HashMap;

public class HPoolTemplatesXslMgr {

    public static void main(String[] args) {
        LogMgr.subscribeAsString(System.out, false);
        while (true) {
            try {
				HPoolTemplatesXsl pool = hGet().hGetPoolTemplatesXsl("pooltest");
				pool.hSetCheckUpdates(true);
				pool.hSetRootUrl("C:/temp/");
            } catch (Exception e) {
                LogMgr.publishException(e);
            }
        }
    }

	/**
	 * Created eagerly when the class loads, so hGet needs no locking.
	 */
	private static HPoolTemplatesXslMgr sSingleton = new HPoolTemplatesXslMgr();

	public static HPoolTemplatesXslMgr hGet() {
		return sSingleton;
	}

	private HashMap sPoolList = new HashMap();

	final public HPoolTemplatesXsl hGetPoolTemplatesXsl(String pPoolCode) {
		return (HPoolTemplatesXsl) sPoolList.get(pPoolCode);
	}

	final public HPoolTemplatesXsl hGetOrCreatePoolTemplatesXsl(String pPoolCode) {
		HPoolTemplatesXsl pool = (HPoolTemplatesXsl) sPoolList.get(pPoolCode);
		if (pool == null) {
			pool = xCreerPoolTemplatesXsl(pPoolCode);
		}
		return pool;
	}

	/**
	 * Synchronized with a second lookup, so two callers racing on a new code end up sharing one
	 * pool instead of each storing their own.
	 */
	private synchronized final HPoolTemplatesXsl xCreerPoolTemplatesXsl(String pPoolCode) {
		HPoolTemplatesXsl pool = (HPoolTemplatesXsl) sPoolList.get(pPoolCode);
		if (pool == null) {
			pool = new HPoolTemplatesXsl(pPoolCode);
			sPoolList.put(pPoolCode, pool);
		}
		return pool;
	}
}
