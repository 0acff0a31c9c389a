/*
 * List widget that renders HTrace rows: wGetObject reads the current index and the list from the
 * page's user variables and maps a column name to the trace's code, display name or Y/N status.
 * Anything it can't map goes to the parent class, and wInitiate registers the widget under
 * TRACES_LIST_NAME.
 */
package com.velvevo.i.fw.ksp.admin;

import com.velvevo.s.fw.ksp.HKspContextPage;
import com.velvevo.s.fw.ksp.IWKspObjectContainer;
import com.velvevo.s.fw.ksp.WIndex;
import com.velvevo.s.fw.ksp.WKspObjectParams;
import com.velvevo.s.fw.ksp.objects.WObjectList;
import com.velvevo.s.fw.log.HTrace;

import java.util.List;

public class WObjectListTraces extends WObjectList {

	private static final String COL_CODE="Code";
	private static final String COL_DISPLAY_NAME="DisplayName";
	private static final String COL_STATUS="Status";
	
	public static final String TRACES_LIST_NAME="TracesList";
	
	@Override
	public Object wGetObject(HKspContextPage pContext, Object pColumn) {
		Object vResult=null;
		int vIndex=((WIndex)pContext.hGetUserVars().hGetVar(fCurrentIndexCode)).fIndex;
		List vList=(List)pContext.hGetUserVars().hGetVar(fVarCode);
		// An index past the end of the list skips row lookup and leaves the result to the parent.
		if (vList.size()>vIndex) {
			Object vRow=vList.get(vIndex);
			if (vRow instanceof HTrace) {
				HTrace vTrace=(HTrace)vRow;
				if (COL_CODE.equals(pColumn)) {
					vResult=vTrace.hGetCode();
				} else if (COL_DISPLAY_NAME.equals(pColumn)) {
					vResult=vTrace.hGetDisplayName();
				} else if (COL_STATUS.equals(pColumn)) {
					// The status reflects only hGetStaticActive: true shows "Y", false shows "N".
					vResult=vTrace.hGetStaticActive()?"Y":"N";
				}
			}
		}
		// Null here covers an unknown column, a row that is not an HTrace, or a null code or
		// display name.
		if (vResult==null) {
			vResult=super.wGetObject(pContext, pColumn);
		}			
		return vResult;
	}

	@Override
	public void wInitiate(IWKspObjectContainer pParent, WKspObjectParams pParam) throws Exception {
		// The name is placed in the params before super.wInitiate so the parent uses it.
		pParam.hPut("name",TRACES_LIST_NAME);
		super.wInitiate(pParent, pParam);
	}
}
