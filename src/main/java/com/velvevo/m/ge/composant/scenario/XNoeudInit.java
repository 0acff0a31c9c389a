/*
 * Start node of a scenario. It is never a destination: wScriptGoToNoeud returns false, so
 * navigation skips over it to its neighbour. When it is left in either direction, it appends its
 * exit script and then lets the base node's next or previous lookup pick the target. During
 * loading it logs and ignores ref, listeref and scriptavantentree.
 */
package com.velvevo.m.ge.composant.scenario;

import com.velvevo.m.ge.agent.scenario.HDialogScenario;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

public class XNoeudInit extends XNoeud {

	private static final long serialVersionUID = -2582682423823045373L;

	public XNoeudInit(String xParamId) {
		super(xParamId);
	}

	public String hGetType() {
		return NOEUDTYPE_INIT;
	}

	public boolean wScriptGoToNext(StringBuffer baseScript, HDialogScenario baseDialog) throws Exception {
		// The exit script is appended before the navigation instructions, so it precedes them in
		// the generated script.
		baseScript.append(fScriptAvantSortie.hGetValue(baseDialog,baseDialog.hGetAgent(),null));
		wScriptGetNext(baseScript, baseDialog);
		return true;
	}

	public boolean wScriptGoToNoeud(StringBuffer baseScript, HDialogScenario baseDialog, boolean sensDirect) throws Exception {
		// Returning false makes the base navigation carry on past this node to the one beyond it.
		return false;
	}

	public boolean wScriptGoToPrec(StringBuffer baseScript, HDialogScenario baseDialog) throws Exception {
		baseScript.append(fScriptAvantSortie.hGetValue(baseDialog,baseDialog.hGetAgent(),null));
		wScriptGetPrec(baseScript, baseDialog);
		return true;
	}

	protected boolean xStartElement(HCompTypeLoaderScenario tl, String xParamETns, String xParamEName, String qName, Attributes xParamAs) throws Exception {
		boolean ret = true;
		if (HCompTypeLoaderScenario.TAG_NOEUD_REF.equals(xParamEName)) {
			// Logged only; returning true marks the element as handled, so the base node never
			// stores it.
			HLogMgr.hPublishException("Un noeud de type '"+this.hGetType()+"' ne peut pas contenir de tag '"+HCompTypeLoaderScenario.TAG_NOEUD_REF+"'.");
		} else if (HCompTypeLoaderScenario.TAG_NOEUD_LISTEREF.equals(xParamEName)) {
			HLogMgr.hPublishException("Un noeud de type '"+this.hGetType()+"' ne peut pas contenir de tag '"+HCompTypeLoaderScenario.TAG_NOEUD_LISTEREF+"'.");
		} else if (HCompTypeLoaderScenario.TAG_NOEUD_SCRIPTAVANTENTREE.equals(xParamEName)) {
			HLogMgr.hPublishException("Un noeud de type '"+this.hGetType()+"' ne peut pas contenir de tag '"+HCompTypeLoaderScenario.TAG_NOEUD_SCRIPTAVANTENTREE+"'.");
		}else{
			ret=super.xStartElement(tl, xParamETns, xParamEName, qName, xParamAs);
		}
		return ret;
	}

}
