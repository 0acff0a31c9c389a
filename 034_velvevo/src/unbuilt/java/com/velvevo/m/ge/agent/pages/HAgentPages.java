package com.velvevo.m.ge.agent.pages;

import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.ge.agent.HAgentExport;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.generateur.IDynamicFile;
import com.velvevo.m.ge.generateur.IFileModel;
import com.velvevo.m.ge.generateur.IGenerator;

/**
 * Agent de génération des sources d'une file page
 */
public class HAgentPages extends HAgentExport implements IWAgentAvecResultat{

	static Class classDialogPages;

	public HAgentPages(IWComposant pComposant, IWInstFormation pInstance) {
		super(pComposant, pInstance);
	}
	
	protected Class xGetClassDialog() {
		// The class is looked up on the first call and cached in the static field. Concurrent
		// first calls each resolve the same class, so the result does not depend on which one
		// wins.
		return classDialogPages == null ? (classDialogPages = classForName("com.velvevo.m.ge.agent.pages.HDialogPages")) : classDialogPages;
	}

	/**
	 * Shares one generated page among equivalent dialogs. Either it reuses the page of an already
	 * processed dialog with the same model URN, or it creates a new dynamic file and registers
	 * this dialog.
	 */
	public void setPageResOnDialog(HDialogPages pDialog, String pFileModelUrn) throws Exception {
		//On recherche le modèle de ressource
		IGenerator vGenerateur = pDialog.hGetGenerateur();
		IFileModel vModele = vGenerateur.wGetFileModel(pFileModelUrn);
		//On cherche un dialogue déjà traité pour ce modèle et équivalent au dialogue cherchant à obtenir la page ressource
		IWADialogExport vDialogTraite = null;
		for (int i = 0; i < fDialogsTraites.size(); i++) {
			IWADialogExport vDialog = (IWADialogExport)fDialogsTraites.get(i);
			if(vDialog.hGetPageRes().getFileModel().hGetUrn().equals(pFileModelUrn) && pDialog.hIsEqualExport(vDialog)){
				vDialogTraite = vDialog;
				break;
			}
		}
		//Existe t-il déjà un dialog générant un page ressource similaire ?
		if(vDialogTraite!=null){
			pDialog.wSetPageRes((IDynamicFile) vDialogTraite.hGetPageResultat());
		}
		//Ce fichier n'a jamais été généré, il faut le faire
		else{
			pDialog.wSetPageRes(vGenerateur.wNewDynamicFile(pDialog, vModele));
			// The page is set before the dialog is added, so dialogs added here always answer
			// hGetPageRes when matched later.
			fDialogsTraites.add(pDialog);
			pDialog.hGetGenerateur().wAddDialog(pDialog);
		}
	}
	
	static Class classForName(String pClassName){
		try {
			return Class.forName(pClassName);
		} 
		catch (ClassNotFoundException e) {
			// Rethrown as an Error so callers need not declare the checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
}
