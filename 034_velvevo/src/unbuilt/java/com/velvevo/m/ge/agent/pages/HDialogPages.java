package com.velvevo.m.ge.agent.pages;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.HDonneeUtils;
import com.velvevo.m.co.donnee.IHDonnee;
import com.velvevo.m.co.donnee.IHDonneeCalculate;
import com.velvevo.m.co.donnee.IWADonnee;
import com.velvevo.m.ge.agent.HADialogExport;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.composant.pages.WComposantPages;
import com.velvevo.m.ge.composant.pages.XPage;
import com.velvevo.m.ge.generateur.IDynamicFile;
import com.velvevo.m.ge.generateur.IFileModel;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.ge.javascript.HJavascriptUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Gestion du HDialog pour le composant Page
 */
public class HDialogPages extends HADialogExport{
	
	public static final String CDACTION_AFFICHER = "Afficher";
	
	/**
	 * Fichier obtenu suite à la transformation de la ressource de la instance de Composant associée au Dialog
	 */
	protected IDynamicFile fPageResultat = null;
	
	/**
	 * page cible du dialog, choisie parmi les contenues dans le composant
	 */
	protected XPage fPageCourante = null;
	
	protected List fList = null;
	
	/**
	 * Every returned id is recorded, so this dialog never returns the same id twice.
	 */
	public String generateId(String pProposedId){
		if(fList==null) fList = new ArrayList();
		// With no proposal, the counter starts at the list size. With two ids recorded it tries
		// "i2", then "i3" if that is taken.
		if(pProposedId==null || pProposedId.length()<=0){
			int vCount = fList.size();
			String vId = "i".concat(String.valueOf(vCount));
			while(fList.contains(vId)){
				vId = "i".concat(String.valueOf(++vCount));
			}
			fList.add(vId);
			return vId;
		}
		int vCount = fList.size();
		String vId = pProposedId;
		// The proposal is tried unchanged first. If it is taken, the list size is appended and
		// then increased: with three ids and "box" taken, it tries "box3", then "box4".
		while(fList.contains(vId)){
			vId = pProposedId.concat(String.valueOf(vCount++));
		}
		fList.add(vId);
		return vId;
	}

	/**
	 * @return Le step déclaré par le composant, ou celui du modèle de fichier s'il est plus élevé
	 */
	public int hGetStep() throws Exception {
		int vStep = 0;
		IWADonnee vStepData =  ((WComposantPages)fAgent.hGetComposant()).hGetStep();
		if(vStepData!= IWADonnee.NULL){
			String vVal =  vStepData.hGetValue(this, fAgent, null);
			// A non-numeric step is logged as a warning and counts as 0.
			if(vVal.length()>0){
				try{
					vStep = Integer.parseInt(vVal);
				}
				catch(Exception e){
					HLogMgr.hPublishException("Step '"+vVal+"' not a number in dialog"+this,"Warning");
				}
			}
		}
		//On donne le step le plus élevé
		IDynamicFile vDynFile = hGetPageRes();
		if(vDynFile!=null){
			IFileModel vModel = hGetPageRes().getFileModel();
			if(vModel!=null){
				// The higher value wins. A component step of "2" with a model step of 5 gives 5.
				vStep = Math.max(vStep, vModel.getStep());
			}
		}
		return vStep;
	}

	public String hGetInfo(String pCdInfo) throws Exception {
		return fPageCourante.hGetInfo(pCdInfo).hGetValue(this, fAgent, null);
	}
	
	public String hGetInfoInJs(String pCdInfo) throws Exception {
		return HJavascriptUtil.hGetJsString(fPageCourante.hGetInfo(pCdInfo).hGetValue(this, fAgent, null));
	}

	public XPage hGetPageCourante(){
		return fPageCourante;
	}
	
	public String hGetZone(String pCdZone) throws Exception {
		return fPageCourante.hGetZone(pCdZone).hGetValue(this, fAgent, null);
	}

	public String hGetZoneInJs(String pCdZone) throws Exception {
		return HJavascriptUtil.hGetJsString(fPageCourante.hGetZone(pCdZone).hGetValue(this, fAgent, null));
	}

	public String hGetIntitule() throws Exception {
		return fAgent.hGetComposant().hGetIntitule().hGetValue(this, fAgent, null);
	}

	public String hGetIntituleInJs() throws Exception {
		return HJavascriptUtil.hGetJsString(fAgent.hGetComposant().hGetIntitule().hGetValue(this, fAgent, null));
	}

	
	/**
	 * Deux Dialog sont similaires si
	 * -la méthode 'hIsEqualExport' parente retourne 'true'
	 * -ils ont la même page courante
	 * -l'url de page ressource est nulle ou identique à celle de l'autre dialog
	 */
	public final boolean hIsEqualExport(IWADialogExport pDialog){
		if(!super.hIsEqualExport(pDialog)) return false;
		// Pages are compared by reference. The cast requires the other dialog to be an
		// HDialogPages.
		if(fPageCourante!=(((HDialogPages)pDialog).hGetPageCourante())) return false;
		try{
			String vUrlPage = hGetUrlPageRes();
			String vUrlPage2 = pDialog.hGetUrlPageRes();
			// && binds tighter than ||. A null URL on this side matches anything; otherwise both
			// URLs must be non-null and equal. Any exception counts as not equal.
			if(vUrlPage==null || vUrlPage2!=null && vUrlPage.equals(vUrlPage2)) return true;
			return false;
		}
		catch(Exception e){
			return false;
		}
	}

	/**
	 * @return CDACTION_AFFICHER
	 */
	protected String wGetDefaultCdAction() {
		return CDACTION_AFFICHER;
	}
	
	/**
	 * Retourne la page ressource/page qui sera générée à la fin de l'export.
	 * le retour est nul si pas de file page, sinon non nul, contient le ModeleFile
	 */
	public IDynamicFile hGetPageRes(){
		return fPageResultat;
	}

	public Object hGetPageResultat() {
		return fPageResultat;
	}
	
	public void wSetPageRes(IDynamicFile pPageResultat){
		fPageResultat = pPageResultat;
	}

	/**
	 * Définition du code de la page courante et chargement de la page
	 */
	protected void wWriteScriptEntree(StringBuffer pBuf) throws Exception {		
		//On charge le composant
		WComposantPages vComp = (WComposantPages) fAgent.hGetComposant();	
		
		String vCdAction = hGetCdAction();
		if(CDACTION_AFFICHER.equals(vCdAction)){
			//charger la page donnée en paramètre				
			if(hGetParam()!=null && ! hGetParam().equals("") ){
				XPage vPage = ((WComposantPages)fAgent.hGetComposant()).hGetPage(hGetParam());
				if(vPage==null){			
					throw HLogMgr.hNewException("Le calcul de la page par défaut '"+hGetParam()+"' ne correspond à aucun code de page existant dans : "+this);
				}
				else{
					fPageCourante = vPage;
					((HAgentPages)fAgent).setPageResOnDialog(this,fPageCourante.hGetModele().hGetValue(this, fAgent, null));
					pBuf.append(fPageCourante.hGetScriptAvantEntree().hGetValue(this, fAgent, null));
					// In "exe" mode the page is loaded directly. Otherwise an object literal is
					// returned whose go function loads it and which carries one member per info
					// entry.
					if("exe".equals(fScriptMode)){
						hGetGenerateur().wGetScripter().loadPage(pBuf,fPageResultat);
					}
					else{
						pBuf.append("return {go:function(){");
						hGetGenerateur().wGetScripter().loadPage(pBuf,fPageResultat);
						pBuf.append("}");
						Iterator vIt = fPageCourante.hGetInfoEntries();
						while (vIt.hasNext()) {
							Map.Entry vEntry = (Map.Entry) vIt.next();
							pBuf.append(",");
							pBuf.append(vEntry.getKey());
							pBuf.append(":");
							// Function values become a function body, expressions become a
							// function returning them, and everything else is written as a quoted
							// JS string.
							IHDonneeCalculate vDonnee = ((IHDonnee) vEntry.getValue()).hCalculate(this, fAgent, null);
							String vMime = vDonnee.hGetMime();
							if("text/javascript,function"==vMime){
								pBuf.append("function(){");
								pBuf.append(vDonnee.hGetValue());
								pBuf.append("}");
							}
							else if("text/javascript,expression"==vMime){
								pBuf.append("function(){return ");
								pBuf.append(vDonnee.hGetValue());
								pBuf.append(";}");
							}
							else{
								pBuf.append("\"");
								HJavascriptUtil.hWriteJsString(pBuf, vDonnee.hGetValue());
								pBuf.append("\"");						
							}
						}
						pBuf.append("};");
					}
					
				}
			}
			//Si la page à afficher n'a pas de code défini
			else{
				//On calcule la page par défaut
				IHDonneeCalculate vPageDefaut = vComp.hGetPageDefaut().hCalculate(this, fAgent, null);
				//Pas de page par défaut : on cherche la première page active
				if(vPageDefaut==IHDonnee.NULL){
					xScriptGoToFirstActivePage(pBuf,0);
				}
				//Page par défaut calculée côté client => sélection de la page par son code
				else if(HDonneeUtils.hIsLevelInteractif(vPageDefaut.hGetMime())){
					//On charge les composants pages
					XPage[] vPages = vComp.hGetPages();
					pBuf.append("switch(");
					HJavascriptUtil.hWriteExpression(pBuf, vPageDefaut.hGetValue(), vPageDefaut.hGetMime());
					pBuf.append("){");
					for(int i=0; i<vPages.length; i++){
						IHDonneeCalculate vActifPage = vPages[i].hGetActif().hCalculate(this, fAgent, null);
						// Only pages whose active flag is client-evaluated or passes
						// hGetBooleanEvalFalse get a case, so other codes select nothing.
						if(HDonneeUtils.hIsLevelInteractif(vActifPage.hGetMime()) || HDonneeUtils.hGetBooleanEvalFalse(vActifPage.hGetValue())){
							pBuf.append("case'");
							HJavascriptUtil.hWriteJsString(pBuf, vPages[i].hGetCode());
							pBuf.append("':");
							// Each case writes the entry script of a new dialog for that page.
							wNewPage(CDACTION_AFFICHER, vPages[i].hGetCode()).hWriteScriptEntree(pBuf);
							pBuf.append("break;");
						}
					}
					pBuf.append("};");
				}
				//Code de page connu à la génération => on affiche directement cette page
				else{
					wNewPage(CDACTION_AFFICHER, vPageDefaut.hGetValue()).hWriteScriptEntree(pBuf);
				}
			}
		}
		else{
			super.wWriteScriptEntree(pBuf);
		}
	}

	protected void wWriteScriptSortie(StringBuffer pBuf, IHDialog pDialogSuivant) throws Exception {
		if(fPageCourante!=null){
			pBuf.append(fPageCourante.hGetScriptAvantSortie().hGetValue(this, fAgent, null));
		}
	}
	
	/**
	 * Recursive :  Pour chaques pages actives en commençant par la première page, vérifie si elle est active, si c'est le cas, appel la fonction wNewPage, si non, passage à la page suivante. 
	 * @param pBuf
	 * @param pOffset
	 * @throws Exception
	 */
	public void xScriptGoToFirstActivePage(StringBuffer pBuf, int pOffset) throws Exception{
		XPage[] vPages = ((WComposantPages)fAgent.hGetComposant()).hGetPages();
		// A component without pages loads the page resource URL instead.
		if(vPages.length==0){
			hGetGenerateur().wGetScripter().loadUrl(pBuf, hGetUrlPageRes());
		}
		else{
			//On regarde si la page à l'offset indiqué est active ou non
			if(vPages.length > pOffset && pOffset>=0){
				XPage vPage = vPages[pOffset];
				IHDonneeCalculate vActif = vPage.hGetActif().hCalculate(this, fAgent, null);
				//Activation évaluée côté client => on génère un test entre cette page et les suivantes
				if(HDonneeUtils.hIsLevelInteractif(vActif.hGetMime())){
					StringBuffer vBufOui = new StringBuffer();
					wNewPage(CDACTION_AFFICHER, vPage.hGetCode()).hWriteScriptEntree(vBufOui);
					StringBuffer vBufNon = new StringBuffer();
					xScriptGoToFirstActivePage(vBufNon,pOffset+1);
					// The active test runs in the client: this page if true, otherwise the script
					// for the following pages.
					HJavascriptUtil.hWriteIf(pBuf, vActif.hGetValue(), vActif.hGetMime(), vBufOui.toString(), vBufNon.toString());
				}
				//Si la page à tester est toujours active => inutile d'aller voir les suivantes
				else if(HDonneeUtils.hGetBooleanEvalFalse(vActif.hGetValue())){
					wNewPage(CDACTION_AFFICHER, vPage.hGetCode()).hWriteScriptEntree(pBuf);
				}
				//Si la page à tester est toujours non active => on passe à la suivante
				else{
					xScriptGoToFirstActivePage(pBuf,pOffset+1);
				}
			}
		}
	}
	
	protected IHDialog xExecute() throws Exception {
		if(hGetCdAction().equals(CDACTION_AFFICHER)){
			// The script is discarded; only the state set while writing it is kept.
			hWriteScriptEntree(new StringBuffer());
			return this;
		}
		return super.xExecute();
	}
	
	public String hGetUrlPageRes() throws Exception {
		String vRes = ((WComposantPages)fAgent.hGetComposant()).hGetUrlPage().hGetValue(this, fAgent, null);
		// An empty URL becomes null, which hIsEqualExport treats as matching any dialog.
		return vRes.length()==0?null:vRes; 
	}
}
