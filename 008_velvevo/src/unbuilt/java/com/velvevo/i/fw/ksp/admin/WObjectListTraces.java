/*
 * A list object that shows trace entries as table columns. When the row at the current index is an
 * HTrace, Code and DisplayName come from the trace, and Status is Y or N from its static active
 * flag. Other columns, non-trace rows and an index past the list end all fall back to WObjectList.
 */
package com.velvevo.i.fw.ksp.admin;

import com.velvevo.s.fw.ksp.HKspContextPage;
import com.velvevo.s.fw.ksp.IWKspObjectContainer;
import com.velvevo.s.fw.ksp.WIndex;
import com.velvevo.s.fw.ksp.WKspObjectParams;
import com.velvevo.s.fw.ksp.objects.WObjectList;
import com.velvevo.s.fw.log.HTrace;

import java.util.List;

public class WObjectListTraces extends WObjectList{
	
	private static final String COL_CODE ="Code";
	private static final String COL_DISPLAY_NAME ="DisplayName";
	private static final String COL_STATUS ="Status";
	
	/**
	 * Nom de la List de traces.
	 */
	public static final String TRACES_LIST_NAME ="TracesList";
	
	public Object wGetObject(HKspContextPage pCp, Object pProperty) {
		Object result = null;
		int indiceCourant = ((WIndex)pCp.hGetUserVars().hGetVar(fCurrentIndexCode)).fIndex;
		List list = (List)pCp.hGetUserVars().hGetVar(fVarCode);
		if (list.size()>indiceCourant){
			Object current = list.get(indiceCourant);
			if (current instanceof HTrace){
				HTrace trace = (HTrace)current;
				if (COL_CODE.equals(pProperty)){
					result = trace.hGetCode();
				} else if (COL_DISPLAY_NAME.equals(pProperty)){
					result = trace.hGetDisplayName();
				} else if (COL_STATUS.equals(pProperty)){
					// The flag is turned into a one-letter text: true gives "Y" and false gives
					// "N".
					result = (trace.hGetStaticActive())?"Y":"N";
				}
			}
		}
		if (result == null) result = super.wGetObject(pCp,pProperty);
		return result;
	}

	public void wInitiate(IWKspObjectContainer pWKspContainer, WKspObjectParams pObjParams) throws Exception {
		// The literal matches TRACES_LIST_NAME, and it is set before the parameters reach the
		// parent initiation.
		pObjParams.hPut("name", "TracesList");
		super.wInitiate(pWKspContainer, pObjParams);
	}

}
