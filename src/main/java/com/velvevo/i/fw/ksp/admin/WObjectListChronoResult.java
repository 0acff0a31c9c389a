/*
 * List widget that renders chrono results: each row in the list stored in the page's user
 * variables is an Object[] holding a name, an HChrono.XChronoResult and an HChrono. wGetObject
 * maps a column name to one of those values, and wInitiate names the widget "ChronoResult".
 */
package com.velvevo.i.fw.ksp.admin;

import com.velvevo.s.fw.chrono.HChrono;
import com.velvevo.s.fw.ksp.HKspContextPage;
import com.velvevo.s.fw.ksp.IWKspObjectContainer;
import com.velvevo.s.fw.ksp.WIndex;
import com.velvevo.s.fw.ksp.WKspObjectParams;
import com.velvevo.s.fw.ksp.objects.WObjectList;

import java.util.List;

public class WObjectListChronoResult extends WObjectList {

	private static final String COL_MIN="Min";
	private static final String COL_MAX="Max";
	private static final String COL_AVERAGE="Average";
	private static final String COL_STD_DEV="StdDev";
	private static final String COL_NAME="ChronoName";
	private static final String COL_NUM_ERROR="NumError";
	private static final String COL_NUM_PASSAGE="NumPassage";


	public Object wGetObject(HKspContextPage pContext, Object pColumn) {
		Object vResult=null;
		// The current row index is read from the user variable under fCurrentIndexCode and must be
		// a WIndex.
		int vIndex=((WIndex)pContext.hGetUserVars().hGetVar(fCurrentIndexCode)).fIndex;
		List vList=(List)pContext.hGetUserVars().hGetVar(fVarCode);
		// When the index is past the end of the list, no row is read and the parent class answers.
		if (vList.size()>vIndex) {
			Object vRow=vList.get(vIndex);
			if (vRow instanceof Object[]) {
				Object[] vRes=(Object[]) vRow;
				// Row layout: element 0 is the name, element 1 holds the min, max, average and
				// standard deviation, and element 2 holds the error and passage counters; elements
				// are cast without checks.
				HChrono.XChronoResult vResChrono=(HChrono.XChronoResult) vRes[1];
				HChrono vChrono=(HChrono) vRes[2];
				if (COL_NAME.equals(pColumn)) {
					vResult=(String) vRes[0];
				} else if (COL_AVERAGE.equals(pColumn)) {
					vResult=new Double(vResChrono.fAverage);
				} else if (COL_MAX.equals(pColumn)) {
					vResult=new Double(vResChrono.fMax);
				} else if (COL_MIN.equals(pColumn)) {
					vResult=new Double(vResChrono.fMin);
				} else if (COL_NUM_ERROR.equals(pColumn)) {
					vResult=new Integer(vChrono.hGetNbErrors());
				} else if (COL_NUM_PASSAGE.equals(pColumn)) {
					vResult=new Integer(vChrono.hGetNbPassages());
				} else if (COL_STD_DEV.equals(pColumn)) {
					vResult=new Double(vResChrono.fStdDeviation);
				}
			}
		}
		// A null result also comes from an unknown column, a row that is not an Object[], or a
		// null name, so the parent class handles those.
		if (vResult==null) {
			vResult=super.wGetObject(pContext, pColumn);
		}			
		return vResult;
	}
	
	public void wInitiate(IWKspObjectContainer pParent, WKspObjectParams pParam) throws Exception {
		// The name is set before super.wInitiate, so the parent's initialisation sees
		// "ChronoResult".
		pParam.hPut("name","ChronoResult");
		super.wInitiate(pParent, pParam);
	}	
}
