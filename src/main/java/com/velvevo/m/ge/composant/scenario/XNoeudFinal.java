/*
 * End node of a scenario. It never moves on by itself: both wScriptGoToNext and wScriptGoToPrec
 * return false. When the node is reached, it ends the dialog if no reference was loaded. Otherwise
 * it jumps to the dialog its reference evaluates to and writes that dialog's entry script, which
 * requires an export dialog. During loading it logs and ignores listeref and scriptavantsortie,
 * and passes every other element to the base node.
 */
package com.velvevo.m.ge.composant.scenario;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.agent.scenario.HDialogScenario;
import com.velvevo.s.fw.log.HLogMgr;

import org.xml.sax.Attributes;

public class XNoeudFinal extends XNoeud {

	private static final long serialVersionUID = -2595223559604569563L;

	public XNoeudFinal(String xParamId) {
		super(xParamId);
	}

	public String hGetType() {
		return NOEUDTYPE_FINAL;
	}

	public boolean wScriptGoToNext(StringBuffer baseScript, HDialogScenario baseDialog) throws Exception {
		return false;
	}

	public boolean wScriptGoToNoeud(StringBuffer baseScript, HDialogScenario baseDialog, boolean sensDirect) throws Exception {
		boolean b=true;
		// Identity test against the shared default: true only when neither a ref nor a listeref
		// element replaced it.
		if(fRef == IAgentData.NULL){
			baseScript.append(fScriptAvantEntree.hGetValue(baseDialog,baseDialog.hGetAgent(),null));
			baseDialog.wScriptGoToFin(baseScript,sensDirect);
		}else{
			// A null result means no dialog was reached. The method then returns false, so the
			// base navigation moves on to the following node in the same direction.
			IHDialog dr = baseDialog.hGoTo(fRef.hGetValue(baseDialog,baseDialog.hGetAgent(),null));
			if(dr != null){
				if(dr instanceof IWADialogExport){
					baseScript.append(fScriptAvantEntree.hGetValue(baseDialog,baseDialog.hGetAgent(),null));
					// The action code tells the target dialog in which direction it was entered.
					if(sensDirect){
						dr.hSetCdAction("GetNext");
					}else{
						dr.hSetCdAction("GetPrec");
					}
					((IWADialogExport)dr).hWriteScriptEntree(baseScript);
				}else{
					// Thrown rather than logged, so script generation stops here.
					throw HLogMgr.hNewException("Le dialogue "+dr+" ne peut être atteint dans une prescription générée (cette classe de composant n'est pas de type 'Export').");
				}
			}else{
				b=false;
			}
		}
		return b;
	}

	public boolean wScriptGoToPrec(StringBuffer baseScript, HDialogScenario baseDialog) throws Exception {
		return false;
	}

	protected boolean xStartElement(HCompTypeLoaderScenario tl, String xParamETns, String xParamEName, String qName, Attributes xParamAs) throws Exception {
		boolean ret = true;
		if (HCompTypeLoaderScenario.TAG_NOEUD_LISTEREF.equals(xParamEName)) {
			// Logged only; returning true marks the element as handled, so it is not passed to the
			// base node.
			HLogMgr.hPublishException("Un noeud de type '"+this.hGetType()+"' ne peut pas contenir de tag '"+HCompTypeLoaderScenario.TAG_NOEUD_LISTEREF+"'.");
		} else if (HCompTypeLoaderScenario.TAG_NOEUD_SCRIPTAVANTSORTIE.equals(xParamEName)) {
			HLogMgr.hPublishException("Un noeud de type '"+this.hGetType()+"' ne peut pas contenir de tag '"+HCompTypeLoaderScenario.TAG_NOEUD_SCRIPTAVANTSORTIE+"'.");
		}else{
			ret=super.xStartElement(tl, xParamETns, xParamEName, qName, xParamAs);
		}
		return ret;
	}

}
