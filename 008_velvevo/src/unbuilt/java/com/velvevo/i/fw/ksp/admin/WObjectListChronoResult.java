/*
 * A list object that shows chrono results as table columns. For the row at the current index it
 * expects an Object[] holding a name, an HChrono.XChronoResult and an HChrono. It maps a column
 * name to the name, min, max, average, standard deviation, error count or passage count. Unknown
 * columns, non-array rows and an index past the end of the list all fall back to WObjectList.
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
	private static final String COL_MIN ="Min";
	private static final String COL_MAX ="Max";
	private static final String COL_AVERAGE ="Average";
	private static final String COL_STD_DEV ="StdDev";
	private static final String COL_NAME ="ChronoName";
	private static final String COL_NUM_ERROR ="NumError";
	private static final String COL_NUM_PASSAGE ="NumPassage";

	public Object wGetObject(HKspContextPage pCp, Object pProperty) {
		Object result = null;
		// The index and the list are both page user variables, found under the codes kept by the
		// parent.
		int indiceCourant = ((WIndex)pCp.hGetUserVars().hGetVar(fCurrentIndexCode)).fIndex;
		List list = (List)pCp.hGetUserVars().hGetVar(fVarCode);
		// An index equal to or past the list size leaves result null, so the parent answers
		// instead.
		if (list.size()>indiceCourant){
			Object current = list.get(indiceCourant);
			if (current instanceof Object[]){
				Object[] tabObj = (Object[])current;
				// Slot 1 must hold an XChronoResult and slot 2 an HChrono, or these casts throw
				// ClassCastException.
				HChrono.XChronoResult chr = (HChrono.XChronoResult)tabObj[1];
				HChrono chrono = (HChrono)tabObj[2];
				if (COL_NAME.equals(pProperty)){
					result = (String)tabObj[0];
				} else if (COL_AVERAGE.equals(pProperty)){
					result = new Double(chr.fAverage);
				} else if (COL_MAX.equals(pProperty)){
					result = new Double(chr.fMax);
				} else if (COL_MIN.equals(pProperty)){
					result = new Double(chr.fMin);
				} else if (COL_NUM_ERROR.equals(pProperty)){
					result = new Integer(chrono.hGetNbErrors());
				} else if (COL_NUM_PASSAGE.equals(pProperty)){
					result = new Integer(chrono.hGetNbPassages());
				} else if (COL_STD_DEV.equals(pProperty)){
					result = new Double(chr.fStdDeviation);
				}
			}
		}
		// A null name in slot 0 also ends up here, since a null result cannot be told apart from
		// an unknown column.
		if (result == null) result = super.wGetObject(pCp,pProperty);
		return result;
	}

	public void wInitiate(IWKspObjectContainer pWKspContainer, WKspObjectParams pObjParams) throws Exception {
		// The name is forced to ChronoResult before the parameters reach the parent initiation.
		pObjParams.hPut("name", "ChronoResult");
		super.wInitiate(pWKspContainer, pObjParams);
	}

}
