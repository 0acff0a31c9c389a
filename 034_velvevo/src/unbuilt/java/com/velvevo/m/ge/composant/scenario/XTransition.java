/*
 * Models one transition of a scenario: a set of departure nodes ('de'), a condition, a passage
 * script and one target node ('vers'). During loading, xStartElement fills these fields from SAX
 * elements, resolving node keys against the loader's component type. wInit then produces a copy
 * rebound to the nodes and data of a concrete component. wScript uses that copy to write
 * JavaScript that runs the passage script and jumps to the target whenever the given departure
 * node is one of the sources and the condition holds.
 */
package com.velvevo.m.ge.composant.scenario;

import com.velvevo.m.co.donnee.HDonneeUtils;
import com.velvevo.m.co.donnee.IHDonneeCalculate;
import com.velvevo.m.co.donnee.IWADonnee;
import com.velvevo.m.ge.agent.scenario.HDialogScenario;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.ge.javascript.HJavascriptUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class XTransition implements Serializable, Cloneable{
	
	/**
	 * Departure nodes as XNoeud objects; wScript matches them by identity, and a duplicated 'de'
	 * key is simply stored twice.
	 */
	protected List fDeList= new ArrayList();
	
	/**
	 * Starts as IWADonnee.NULL rather than null, so wInit and wScript can call it even when no
	 * 'condition' element was read.
	 */
	protected IWADonnee fCondition= IWADonnee.NULL;
	
	protected IWADonnee fScriptPassage= IWADonnee.NULL;	
	
	protected XNoeud fVers=null;

	public final XTransition wInit(
			WComposantScenario pComposantScenario, 
			Element pVersionCo, 
			IHSource pSrcCo) throws Exception {
		// The clone starts out sharing the template's list and node references, so the list is
		// replaced below rather than changed in place, leaving the template untouched.
		XTransition lResult= (XTransition)this.clone();
		// Remplacement des noeuds par les noeuds du nouveau composant.
		lResult.fVers= pComposantScenario.hGetNoeud(fVers.hGetCle());
		lResult.fDeList= new ArrayList(fDeList.size());
		for(int i=0;i<fDeList.size();i++){
			lResult.fDeList.add(
					pComposantScenario.hGetNoeud(((XNoeud)fDeList.get(i)).hGetCle()));
		}
		// L'attribut 'scriptpassage' de la transition.
		try{
			lResult.fScriptPassage=
				fScriptPassage.wSetComposant(pComposantScenario, pVersionCo, pSrcCo);
		} catch(Exception e){
			throw (Exception)HLogMgr.hAddMessage(e, "Echec à l'initialisation de l'attribut 'scriptpassage' d'une transition.");
		}		
		// L'attribut 'condition' de la transition.
		try{
			lResult.fCondition=
				fCondition.wSetComposant(pComposantScenario, pVersionCo, pSrcCo);
		} catch(Exception e){
			throw (Exception)HLogMgr.hAddMessage(e, "Echec à l'initialisation de l'attribut 'condition' d'une transition.");
		}
		return lResult;
	}

	/**
	 * Returns true only when the condition is decided at generation time and is true, in which
	 * case the jump is written straight into pScript; it returns false when pDepartLog is not a
	 * source or the condition is false. It also returns false when the condition is interactive,
	 * because then the jump is written inside a runtime if.
	 */
	public boolean wScript(StringBuffer pScript, XNoeud pDepartLog, HDialogScenario pDialogScenario, boolean pAnnulAction) throws Exception {
		boolean lResult= false;
		for(int i=0;i<fDeList.size();i++){
			if(pDepartLog == fDeList.get(i)){
				lResult= true;
				break;
			}
		}
		if(lResult){
			IHDonneeCalculate lCalcul= fCondition.hCalculate(pDialogScenario, pDialogScenario.hGetAgent(), null);
			// An interactive condition can only be evaluated in the browser, so the passage script
			// and jump are collected in lOut2 and wrapped in a generated if on the condition's
			// value.
			if(HDonneeUtils.hIsLevelInteractif(lCalcul.hGetMime())){ 
				StringBuffer lOut2= new StringBuffer();
				lOut2.append(
					fScriptPassage.hGetValue(
							pDialogScenario, pDialogScenario.hGetAgent(), null)
				);
				// When wScriptGoToNoeud returns false, the code falls back on wScriptGetNext if
				// pAnnulAction is set and on wScriptGetPrec otherwise.
				if(!fVers.wScriptGoToNoeud(lOut2, pDialogScenario, pAnnulAction)){
					if(pAnnulAction){
						fVers.wScriptGetNext(lOut2, pDialogScenario);
					} else{
						fVers.wScriptGetPrec(lOut2, pDialogScenario);
					}
				}
				// Ends the generated branch, so script written after this if does not run when the
				// transition fires.
				lOut2.append("return;");
				HJavascriptUtil.hWriteIf(pScript, lCalcul.hGetValue(), lCalcul.hGetMime(), lOut2.toString(), null);
				lResult= false;
			}else {
				lResult= HDonneeUtils.hGetBooleanEvalFalse(lCalcul.hGetValue());
				if(lResult){ 
					pScript.append(
								fScriptPassage.hGetValue(pDialogScenario, pDialogScenario.hGetAgent(), null)
					);
					if(!fVers.wScriptGoToNoeud(pScript, pDialogScenario, pAnnulAction)){
						if(pAnnulAction){
							fVers.wScriptGetNext(pScript, pDialogScenario);
						} else{
							fVers.wScriptGetPrec(pScript, pDialogScenario);
						}
					}
				}
			}
		}
		return lResult;
	}
	
	private static final long serialVersionUID = 333238378875326897L ;

	/**
	 * Returns true when the element is one of the four a transition handles ('de', 'condition',
	 * 'scriptpassage', 'vers') and false for any other name. Missing 'cle' attributes and unknown
	 * keys are reported through hPublishException, and no node is stored in those cases.
	 */
	protected boolean xStartElement(
			HCompTypeLoaderScenario pLoader, 
			String pUri, 
			String pLocalName, 
			String pQName, 
			Attributes pAtts) throws Exception {
		boolean lResult= true;
		if("de".equals(pLocalName)){
			String lValCle= pAtts.getValue("cle");
			if(lValCle==null) HLogMgr.hPublishException("Un élément '" + "de" + "' d'une transition ne possède pas d'attribut 'cle'.");
			else {
				XNoeud lNoeud=((HComposantTypeScenario)pLoader.hGetCompType()).hGetNoeud(lValCle);
				if(lNoeud==null) HLogMgr.hPublishException(
						new StringBuffer()
						.append("La clé '")
						.append(lValCle)
						.append("' d'un élément '")
						.append("de")
						.append("' d'une transition ne pointe sur aucun noeud existant.")
						.toString()
				);
				else this.fDeList.add(lNoeud);
			}		
		} else if("condition".equals(pLocalName)){
			this.fCondition=pLoader.xNewDonnee(pAtts);			
		} else if("scriptpassage".equals(pLocalName)){
			this.fScriptPassage=pLoader.xNewDonnee(pAtts);						
		} else if("vers".equals(pLocalName)){
			String lValCle= pAtts.getValue("cle");
			if(lValCle==null) HLogMgr.hPublishException("Un élément '" + "vers" + "' d'une transition ne possède pas d'attribut 'cle'.");
			else {
				XNoeud lNoeud=((HComposantTypeScenario)pLoader.hGetCompType()).hGetNoeud(lValCle);
				if(lNoeud==null) HLogMgr.hPublishException(
						new StringBuffer()
						.append("La clé '")
						.append(lValCle)
						.append("' d'un élément '")
						.append("vers")
						.append("' d'une transition ne pointe sur aucun noeud existant.")
						.toString()
				);
				else{
					// A second 'vers' is reported, and the last one declared replaces the earlier
					// one.
					if(this.fVers!=null) HLogMgr.hPublishException("Attention, plus d'un élément 'vers' a été déclaré dans d'une transition. Seule la dernière déclarartion a été prise en compte.");
					this.fVers=lNoeud;
				}
			}		
		}
		else {
			lResult= false;
		}
		return lResult;
	}

}
