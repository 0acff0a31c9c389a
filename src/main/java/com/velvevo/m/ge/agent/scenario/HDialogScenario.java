/*
 * Scenario dialog that writes navigation script by asking the nodes of its scenario component to
 * emit the step, stopping at the first node that accepts. Forward moves scan nodes first to last
 * and backward moves scan last to first. Each move first tries nodes that are not "init", but only
 * when a previous dialog exists. It then tries "init" nodes and then the first ordinary node. If
 * nothing answers, it falls back to the parent's navigation. Entry with the GoToFirst action runs
 * the forward search without the previous-dialog pass.
 */
package com.velvevo.m.ge.agent.scenario;

import com.velvevo.m.ge.agent.HADialogExport;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.composant.scenario.WComposantScenario;
import com.velvevo.m.ge.composant.scenario.XNoeud;
import com.velvevo.m.ge.generateur.IDynamicFile;

public class HDialogScenario extends HADialogExport {
	
	/**
	 * Default action code, returned by wGetDefaultCdAction and checked on entry.
	 */
	public static final String CDACTION_GOTOFIRST = "GoToFirst";

	
	public IDynamicFile hGetPageRes () {return null;}

	public Object hGetPageResultat() {
		return null;
	}

	public final boolean hIsEqualExport(IWADialogExport pDialog) {
		return super.hIsEqualExport(pDialog);
	}

	protected String wGetDefaultCdAction() {
		return CDACTION_GOTOFIRST;
	}
	
	/**
	 * Here asking for the next or previous step is the same as moving to it.
	 */
	protected void wScriptGetNext(StringBuffer pBuf) throws Exception {
		wScriptGoToNext(pBuf);
	}

	protected void wScriptGetPrec(StringBuffer pBuf) throws Exception {
		wScriptGoToPrec(pBuf);
	}
	
	/**
	 * Calls the superclass methods directly. The local overrides end by calling this method, so
	 * calling them here would recurse without end.
	 */
	public void wScriptGoToFin (StringBuffer pBuf,boolean pForward) throws Exception{
		if (pForward){
			super.wScriptGoToNext(pBuf);
		} else {
			super.wScriptGoToPrec(pBuf);
		}
	}
	
	protected void wScriptGoToNext(StringBuffer pBuf) throws Exception {		
		WComposantScenario vComp = (WComposantScenario) hGetAgent().hGetComposant();
		XNoeud[] vNoeuds = vComp.hGetNoeuds();
		
		if (fDialogPrec != null) {
			for (int i = 0; i < vNoeuds.length; i++) {
				if (vNoeuds[i].hGetType() != "init") {
					if (vNoeuds[i].wScriptGoToNext(pBuf, this))
						return;
				}
			}
		}
		// Only reached when no previous dialog exists or no node accepted in the loop above.
		for (int i = 0; i < vNoeuds.length; i++) {
			if (vNoeuds[i].hGetType() == "init") {
					if (vNoeuds[i].wScriptGoToNext(pBuf, this))
						return;
			}
		}
		// The first node that is neither "init" nor "final" decides the step. It is asked to go to
		// itself, and if it declines, to emit its next step. Either way, the search ends there.
		for (int i = 0; i < vNoeuds.length; i++) {
			if (vNoeuds[i].hGetType() != "init"  && vNoeuds[i].hGetType() != "final") {
				if (!vNoeuds[i].wScriptGoToNoeud(pBuf, this, true))
					vNoeuds[i].wScriptGetNext(pBuf, this);					
				return;
			}
		}
		
		// Reached only when no node answered, for example with an empty node array.
		wScriptGoToFin(pBuf, true);
	}
	
	protected void wScriptGoToPrec(StringBuffer pBuf) throws Exception {
		WComposantScenario vComp = (WComposantScenario) hGetAgent().hGetComposant();
		XNoeud[] vNoeuds = vComp.hGetNoeuds();
		if (fDialogPrec != null) {
			for (int i = vNoeuds.length - 1; i >= 0; i--) {
				if (vNoeuds[i].hGetType() != "init") {
					if (vNoeuds[i].wScriptGoToPrec(pBuf, this))
						return;
				}
			}
		}
		for (int i = vNoeuds.length - 1; i >= 0; i--) {
			if (vNoeuds[i].hGetType() == "init") {
					if (vNoeuds[i].wScriptGoToPrec(pBuf, this))
						return;
			}
		}
		// Mirror of the forward case, but scanning from the last node, so the last ordinary node
		// decides.
		for (int i = vNoeuds.length - 1; i >= 0; i--) {
			if (vNoeuds[i].hGetType() != "init" && vNoeuds[i].hGetType() != "final") {
				if (!vNoeuds[i].wScriptGoToNoeud(pBuf, this, false))
					vNoeuds[i].wScriptGetPrec(pBuf, this);					
				return;
			}
		}
		
		wScriptGoToFin(pBuf, false);
	}
	
	
	/**
	 * Any other action code is handled entirely by the parent class.
	 */
	protected void wWriteScriptEntree(StringBuffer pBuf) throws Exception {
	  String vCdAction = hGetCdAction();
	  //TODO si besoin d'une GotoXXX
	  if (CDACTION_GOTOFIRST.equals(vCdAction)) {
	    WComposantScenario vComp = (WComposantScenario) fAgent.hGetComposant();
	    XNoeud[] vNoeuds = vComp.hGetNoeuds();
	    for (int i = 0; i < vNoeuds.length; i++) {
	      if (vNoeuds[i].hGetType() == "init") {
	          if (vNoeuds[i].wScriptGoToNext(pBuf, this))
	            return;
	      }
	    }
	    for (int i = 0; i < vNoeuds.length; i++) {
	      if (vNoeuds[i].hGetType() != "init" && vNoeuds[i].hGetType() != "final") {
	        if (!vNoeuds[i].wScriptGoToNoeud(pBuf, this, true))
	          vNoeuds[i].wScriptGetNext(pBuf, this);          
	        return;
	      }
	    }
	    
	    wScriptGoToFin(pBuf, true);
	    
	  }else {
	    super.wWriteScriptEntree(pBuf);
	  }
	}

}
