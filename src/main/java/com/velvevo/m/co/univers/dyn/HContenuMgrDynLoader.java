/*
 * Reads the XML configuration of a dynamic content manager as SAX start-element events arrive. The
 * root element creates a new WContenuMgrDyn and registers it on the inherited fUnivers, and later
 * "reun" and "gestionmemoire" elements fill that same instance. Those elements depend on the root
 * start element coming first, because fContenuMgr is only assigned there.
 */
package com.velvevo.m.co.univers.dyn;

import com.velvevo.m.co.univers.HMgrLoader;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

public class HContenuMgrDynLoader extends HMgrLoader {
	
	public static final String TAG_REUN = "reun";
	public static final String TAG_REUN_ATT_TYPE = "type";
	
	public static final String TAG_MEM = "gestionmemoire";
	public static final String TAG_MEM_ATT_MAXINMEMCOMPTYPE = "maxInMemCompType";
	public static final String TAG_MEM_ATT_MAXINMEMCOMP = "maxInMemComp";
	public static final String TAG_MEM_ATT_MAXINMEMSERVICE = "maxInMemService";

	public static final String REUN_FIRSTFOLDERFC = "1erDossierFc";
	public static final String REUN_ROOT = "root";
	
	/**
	 * Holds the manager being built for the current document; it is replaced each time a root
	 * element starts.
	 */
	private WContenuMgrDyn fContenuMgr = null;
	
	public HContenuMgrDynLoader() {
	}
	
	/**
	 * Always returns true, whatever the tag; unknown tags change nothing.
	 */
	protected boolean xStartElement(String pNamespaceUri, String pName, String pNameFull, Attributes pAtts) throws Exception {
		boolean lDone = true;
		
		if (hGetTagRoot().equals(pName)) {
			fContenuMgr = new WContenuMgrDyn();
			fUnivers.wSetContenuMgr(fContenuMgr);
		} else if (TAG_REUN.equals(pName)) {
			String lTypeReUn = pAtts.getValue(TAG_REUN_ATT_TYPE);
			// An absent type attribute keeps the manager's previous value.
			if (lTypeReUn != null) {
				fContenuMgr.fTypeReUn = lTypeReUn;
			}
		} else if (TAG_MEM.equals(pName)) {
			String lMaxInMemComp = pAtts.getValue(TAG_MEM_ATT_MAXINMEMCOMP);
			// An absent or empty attribute keeps the current limit. A non-integer value such as
			// "12k" makes Integer.parseInt throw; the exception is published as a warning and the
			// limit also stays unchanged. Each of the three attributes is parsed on its own, so
			// one bad value does not stop the others.
			if (lMaxInMemComp != null && lMaxInMemComp.length() > 0) {
				try {
					fContenuMgr.fMaxSizeInMemComp = Integer.parseInt(lMaxInMemComp);
				} catch (Exception e) {
					HLogMgr.hPublishException(e, new StringBuffer("Valeur incorrecte de l'attribut '").append(TAG_MEM_ATT_MAXINMEMCOMP).append("' : ").append(lMaxInMemComp).toString(), "Warning");
				}
			}
			String lMaxInMemCompType = pAtts.getValue(TAG_MEM_ATT_MAXINMEMCOMPTYPE);
			if (lMaxInMemCompType != null && lMaxInMemCompType.length() > 0) {
				try {
					fContenuMgr.fMaxSizeInMemCompType = Integer.parseInt(lMaxInMemCompType);
				} catch (Exception e) {
					HLogMgr.hPublishException(e, new StringBuffer("Valeur incorrecte de l'attribut '").append(TAG_MEM_ATT_MAXINMEMCOMPTYPE).append("' : ").append(lMaxInMemCompType).toString(), "Warning");
				}
			}
			String lMaxInMemService = pAtts.getValue(TAG_MEM_ATT_MAXINMEMSERVICE);
			if (lMaxInMemService != null && lMaxInMemService.length() > 0) {
				try {
					fContenuMgr.fMaxSizeInMemService = Integer.parseInt(lMaxInMemService);
				} catch (Exception e) {
					HLogMgr.hPublishException(e, new StringBuffer("Valeur incorrecte de l'attribut '").append(TAG_MEM_ATT_MAXINMEMSERVICE).append("' : ").append(lMaxInMemService).toString(), "Warning");
				}
			}
		}
		
		return lDone;
	}
	
}
