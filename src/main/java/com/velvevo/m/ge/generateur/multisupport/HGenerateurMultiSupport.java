/*
 * Extends the simple generator so one interface source produces a separate output tree for each
 * support declared in the publication properties. wInitAfterIhmSource reads the supports and
 * folder settings, then scans the multisupport folder into fFilesMultiSupport, a map from relative
 * path to XFileIhm in which variants are grouped. xGenerate first runs the base generation with no
 * current support. It then calls xGenereSupport for each selected support, which exports the
 * root-level files under a folder named by the support code. fSupportEnCours is the shared state
 * that changes how template URLs are resolved and how compiled XSL is cached.
 */
package com.velvevo.m.ge.generateur.multisupport;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generateur.IFileModel;
import com.velvevo.m.ge.generateur.IScripter;
import com.velvevo.m.ge.generateur.simple.HGenerateurSimple;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.xalan.processor.TransformerFactoryImpl;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;

public class HGenerateurMultiSupport extends HGenerateurSimple{
	
	/**
	 * A publication property "multisupport.web" declares a support with code "web" whose label is
	 * the property value.
	 */
	public static String INIT_MULTISUPPORT= "multisupport.";
	public static final String INIT_URL_TASKS_FINAL_MULTISUPPORT = "url.tasks.final.multisupport";
	
	/**
	 * Default folder, replaced when the property "url.source.multisupport" is present.
	 */
	public static String URL_SOURCE_FOLDER_MULTISUPPORT= "site/_multisupport/";

	public static String URL_SOURCE_MODELES_MULTISUPPORT= "site/_multisupport/_modeles/";

	/** Url source du dossier multi support */
	protected String fUrlSourceFolderMultiSupport= URL_SOURCE_FOLDER_MULTISUPPORT;
	
	/** Url source du dossier multi support, garde les modèles de page spécifiques pour les différents supports.<br>
		 Si des génératrices des pages d'un support spécisiques sont modifiées, créer le template ici si aucun modèle n'a encore été créé pour ce support*/
	protected String fUrlSourceMultiSupportModeles= URL_SOURCE_MODELES_MULTISUPPORT;
	
	/**	Liste des source d'IHM déclarées hors de la source principale de l'IHM (typiquement son zip). Source. */
	protected Map fFilesMultiSupport= new HashMap();

	/**	Liste des supports déclarés dans cette IHM */ 
	protected List fSupports= new ArrayList();
	
	/** Le support en cours de génération qui donne son code à la racine du dossier de générationi et le nom du dossier COs. */ 
	protected XSupport fSupportEnCours= null;

	
	
	/** Simple recherche */
	public XSupport hGetSupport(String pCodeSupport){
		// Linear search by code: lResult is reset to null after each mismatch, so running off the
		// end returns null.
		XSupport lResult= null;
		for(int i=0; i<fSupports.size();++i){
			lResult= (XSupport)fSupports.get(i);
			if(lResult.hGetCode().equals(pCodeSupport)) break;
			lResult= null;
		}
		return lResult;
	}
	
	/**
	 * Read-only view; it still reflects the clearing and refilling done by wInitBeforeIhmSource
	 * and wInitAfterIhmSource.
	 */
	public List hGetSupports(){
		return Collections.unmodifiableList(fSupports);
	}
	
	public void setProperty(String pKey, Object pValue) throws Exception {
		// Supports can only come from the publication properties read in wInitAfterIhmSource, so
		// any key with this prefix is refused.
		if(pKey.startsWith(INIT_MULTISUPPORT)) throw HLogMgr.hNewException("La liste des différents supports gérés par une Interface graphique n'est pas modifiable.");
		super.setProperty(pKey, pValue);
	}

	public IScripter wNewScripter() throws Exception {
		return new XScriptMultiSupport(this);
	}

	public String resolvePubPath2PubUri(String pPath) throws Exception {
		// Paths that are not multisupport files come back unchanged; known ones give the URL their
		// XFileIhm returns for the current dialog.
		String lResult= pPath;
		XFileIhm lSrcFile= (XFileIhm)fFilesMultiSupport.get(pPath);
		if(lSrcFile!=null) lResult= lSrcFile.wGetUrlInContext(fCurrentDialog);
		return lResult;
	}

	public String wGetUrlTemplate(IFileModel pModel, IHDialog pDialog) throws Exception {
		String lResult= null;
		// Inside a support pass the template is looked up under the models folder by the model's
		// urn. If no file is registered there, the concatenated path itself is returned. Outside a
		// pass, which is the case during the base generation, the parent's resolution is used.
		if(fSupportEnCours!=null){
			lResult= fUrlSourceMultiSupportModeles.concat(pModel.hGetUrn());
			XFileIhm lSrcFile= (XFileIhm)fFilesMultiSupport.get(lResult);
			if(lSrcFile!=null) lResult= lSrcFile.wGetUrlInContext(pDialog);
		} else{
			lResult= super.wGetUrlTemplate(pModel, pDialog);
		}
		return lResult;
	}

	/**
	 * Paths are made relative by removing the root URI plus one separator: root "pub" and file
	 * "pub/site/_multisupport/a.html" give "site/_multisupport/a.html". Each file is offered to
	 * the already registered files first, and the first one that accepts it as a variant absorbs
	 * it. Because of that, the grouping depends on the order in which children are listed.
	 */
	public void xCreeFilesMultiSupport(IHSource pSrc, Map pFiles, String pIhmSrcUri) throws Exception{
		List lListSrc=new ArrayList();
		pSrc.hListSourceChilds(lListSrc);
		// Parcours récursif des sous-dossiers, les fichiers sont ajoutés dans la liste.
		for(int i=0;i<lListSrc.size();++i){
			IHSource lSrc=(IHSource)lListSrc.get(i);
			String lSrcUri= lSrc.hGetUri();
			// Le statut 2 désigne un dossier.
			if(lSrc.hGetStatus()!=2){
				//  On vérifie si le fichier est déjà une déclinaison d'un fichier déclaré
				XFileIhm lSrcFile= null;
				for(Iterator itSrcKeepUri= fFilesMultiSupport.values().iterator(); itSrcKeepUri.hasNext();){
					lSrcFile= (XFileIhm)itSrcKeepUri.next();
					if(lSrcFile.wAddDeclinaison(
							lSrcUri.substring(pIhmSrcUri.length() + 1))
					) { 
						break;
					}
					lSrcFile= null;
				}
				// The put happens only after the iteration over the map's values has finished, so
				// the map is not modified while it is being iterated.
				if(lSrcFile== null){
					lSrcFile= new XFileIhm(
							lSrcUri.substring(pIhmSrcUri.length() + 1)
					);
					pFiles.put(lSrcFile.hGetUrn(),lSrcFile);
				}
			} else{
				xCreeFilesMultiSupport(lSrc, pFiles, pIhmSrcUri);
			}
		}
	}
	
	protected void xGenerate(IWInstFormation pFormation,
									IWUser pUser,
									String pStatusFiltre,
									String pExportationFiltre,
									String pExportationParametre)
									throws Exception{
		// Cleared so the base generation uses the parent's template URLs and a null-support XSL
		// cache key.
		this.fSupportEnCours=null;
		super.xGenerate(pFormation, pUser, pStatusFiltre, pExportationFiltre, pExportationParametre);
		// Création spécifique des pages et dossiers CO-Titre.
		fExportPhase= 3;
		// The export filter is read as a ';'-separated list of support codes. StringTokenizer
		// skips empty tokens, so "a;;b" selects a and b. Unknown codes only produce a warning
		// trace, and a null or empty filter selects every support.
		if(pExportationFiltre!=null && !pExportationFiltre.equals("")){
			StringTokenizer lTokens= new StringTokenizer(pExportationFiltre, ";");
			while (lTokens.hasMoreTokens()) {
				String lCodeSupport= lTokens.nextToken();
				fSupportEnCours= hGetSupport(lCodeSupport);
				if(fSupportEnCours != null){
					xGenereSupport(pFormation, pUser, pStatusFiltre, fSupportEnCours, pExportationParametre);
				} else{
					wAddTraceText("Warning", "Le support '" + lCodeSupport + "' n'est pas défini dans cette IHM.");
				}
			}
		} else{
			for(int i=0; i<fSupports.size();++i){
				xGenereSupport(pFormation, pUser, pStatusFiltre, (XSupport)fSupports.get(i), pExportationParametre);
			}
		}
	}
	/**
	 * Each support gets its own output folder and a fresh context. wIsEqualExport compares
	 * contexts by identity, so dialogs from different support passes never count as the same
	 * export.
	 */
	public void xGenereSupport(IWInstFormation pFormation, IWUser pUser, String pStatusFiltre, XSupport pSupportCle, String pExportationParametre) throws Exception{
		// Référence des CO de ce support
		this.fSupportEnCours= pSupportCle ;
		this.fFolderCo= fDestRoot.hFindSource(pSupportCle.hGetCode()+ '/' + URL_EXPORT_CO);
		
		HContextGenerator lHContextGenerator= new HContextGenerator();
		lHContextGenerator.wSetUser(pUser);
		lHContextGenerator.wSetSupport(pSupportCle.hGetCode());
		lHContextGenerator.wSetGenerator(this);
		if(pFormation.hGetAgentRoot()==null) throw HLogMgr.hNewException("Le composant racine de la prescription '" + pFormation.hGetPrescription().hGetIdNoeudDepart() + "' est introuvable.");
		IWADialogExport lDialogCour= (IWADialogExport)pFormation.hGetAgentRoot().hNewDialog();
		lDialogCour.hSetHier(new ArrayList());
		lDialogCour.hSetContext(lHContextGenerator);
		
		// Création de toutes les pages.
		String lUrlEnCoursTowUrl= this.fSupportEnCours.hGetCode().concat("/");
		// Parcours des fichiers et export des fichiers.
		XFileIhm lSrcFileIhm;
		for (Iterator itFiles= fFilesMultiSupport.values().iterator(); itFiles.hasNext();) {
			lSrcFileIhm= (XFileIhm) itFiles.next();
			// Seules les sources d'IHM déclarées à la racine des dossiers du multi support sont exportées
			// les autres permettent de créer les modèles
			if(lSrcFileIhm.fUrn.indexOf("/_",this.fUrlSourceFolderMultiSupport.length() -1)<0){
				fCurrentPubFile= fPubRoot.hFindSource(lSrcFileIhm.wGetUrlInContext(lDialogCour));
				fCurrentDestUri= lUrlEnCoursTowUrl.concat(lSrcFileIhm.hGetUrn().substring(this.fUrlSourceFolderMultiSupport.length()));
				fCurrentDialog= lDialogCour;
				wExportFileIhm();
			}
		}
		// Pages pushed during export are taken from the front and processed until the stack is
		// empty, including any pages added while processing.
		while(!fDialogStack.isEmpty()){
			wTraiterPage(((IWADialog)fDialogStack.removeFirst()).hExecuteRetourUser());
		}
		// Fichier facultatif à traiter en tout dernier
		String lUrlSrc= (String) fPubProperties.get(INIT_URL_TASKS_FINAL_MULTISUPPORT);
		// Optional final file, looked up by its exact relative path and skipped when that path is
		// not registered.
		if(lUrlSrc!=null){
			lSrcFileIhm= (XFileIhm) fFilesMultiSupport.get(lUrlSrc);
			if(lSrcFileIhm!=null){
				fCurrentPubFile= fPubRoot.hFindSource(lSrcFileIhm.wGetUrlInContext(lDialogCour));
				fCurrentDestUri= lUrlEnCoursTowUrl.concat(lSrcFileIhm.hGetUrn().substring(this.fUrlSourceFolderMultiSupport.length()));
				fCurrentDialog= lDialogCour;
				wExportFileIhm();
			}
		}
	}
	
	protected void wPurgeAfterGenerate(){
		super.wPurgeAfterGenerate();
		this.fSupportEnCours= null;
	}
	
	protected void wInitBeforeIhmSource() throws Exception {
		super.wInitBeforeIhmSource();
		fSupports.clear();
		fFilesMultiSupport.clear();
		this.fSupportEnCours= null;
	}
	
	/**
	 * Properties are read before the scan, so an overriding "url.source.multisupport" value
	 * decides which folder is scanned.
	 */
	protected boolean wInitAfterIhmSource() throws Exception {
		boolean lResult= super.wInitAfterIhmSource();
		// Remplissage des supports
		for(Iterator itProps= fPubProperties.entrySet().iterator(); itProps.hasNext();){
			Map.Entry lProp= (Map.Entry)itProps.next();
			String lKey= (String)lProp.getKey();
			String lValue= (String)lProp.getValue();
			if(lKey.startsWith(INIT_MULTISUPPORT)){
				XSupport lSupport= new XSupport();
				lSupport.hSetCode(lKey.substring(INIT_MULTISUPPORT.length()));
				lSupport.hSetIntitule(lValue);
				fSupports.add(lSupport);
			} else if(lKey.equals("url.source.multisupport.modeles")){
				this.fUrlSourceMultiSupportModeles= lValue;
			} else if(lKey.equals("url.source.multisupport")){
				this.fUrlSourceFolderMultiSupport= lValue;
			}
		}
		// Création de tous les files.
		xCreeFilesMultiSupport(fPubRoot.hFindSource(this.fUrlSourceFolderMultiSupport), this.fFilesMultiSupport, fPubRoot.hGetUri());
		return lResult;
	}
	


	
	public void wPurgePages(IWInstFormation pFormation, IWUser pUser, String pFiltreStatus, String pFiltreSupports, String pExportationParametre) throws Exception {
		super.wPurgePages(pFormation, pUser, pFiltreStatus, pFiltreSupports, pExportationParametre);
		for(int i=0; i<fSupports.size();++i){
			XSupport lSupport= (XSupport)fSupports.get(i);
			IHSource lFolderCo= fDestRoot.hFindSource(lSupport.hGetCode() + '/' + URL_EXPORT_CO);
			// After removal, the folder is listed again, and any remaining child aborts the purge
			// with an exception naming the folder.
			lFolderCo.hRemove();
			List lTest= lFolderCo.hGetNameChilds(0, null);
			if(lTest!= null && lTest.size()>0) throw HLogMgr.hNewException("Tous les fichiers n'ont pu être supprimés avant la génération dans le dossier de destination (dossier '"+lFolderCo.hGetUri()+"')");
		}
	}	
	
	public Templates wGetXslFromSrcPath(String pPath, IHDialog pDialog) throws Exception{
		String lResolvedPath= hResolveAlias(pPath);
		// The key includes the current support, so the same XSL path is compiled and cached
		// separately for each support and for the base pass.
		KeyTemplate lKeyTemplate= new KeyTemplate(this.fSupportEnCours, lResolvedPath);
		Templates lResult= (Templates)fTemplates.get(lKeyTemplate);
		if(lResult==null){
			try{
				TransformerFactory lTransFactory= new TransformerFactoryImpl();
				fCurrentPubFile.hSetAliasResolver(this);
				IHSource lXsltSrc= fCurrentPubFile.hFindSourceFromFile(lResolvedPath);
				lXsltSrc.hSetAliasResolver(this);
				// Both the transformer factory and the parser resolve references through the XSL
				// source, and the system id is set so that relative includes resolve against it.
				// Any failure, including a missing file, is rethrown with a message naming the
				// template.
				lTransFactory.setURIResolver(lXsltSrc);
				SAXParser lParser= new SAXParser();
				lParser.setEntityResolver(lXsltSrc);
				InputStream lIn= lXsltSrc.hGetInputStream();
				if(lIn==null) throw HLogMgr.hNewException("Le fichier template XSL '" + lResolvedPath + "' est introuvable.");
				InputSource lIs= new InputSource(lIn);
				lIs.setSystemId(lXsltSrc.hGetSystemId());
				SAXSource lDefSaxS= new SAXSource(lParser, lIs);
				lResult= lTransFactory.newTemplates(lDefSaxS);
				fTemplates.put(lKeyTemplate, lResult);
			} catch(Exception e){
				throw (Exception)HLogMgr.hAddMessage(e, "Echec à la compilation du template XSL : " + lResolvedPath);
			}
		}
		return lResult;
	}
	
	/**
	 * Two keys are equal when they hold the same support instance and equal URLs. The hash uses
	 * only the URL, which keeps it consistent with equals because equal keys always have equal
	 * URLs.
	 */
	public static class KeyTemplate{
		protected XSupport fSupport= null;
		protected String fUrl= null;
		public KeyTemplate(XSupport pSupport, String pUrl){
			this.fSupport= pSupport;
			this.fUrl= pUrl;
		}
		public boolean equals(Object pObj){
			return this.fSupport==((KeyTemplate)pObj).fSupport	&&	((KeyTemplate)pObj).fUrl.equals(this.fUrl);
		}
		public int hashCode(){
			return this.fUrl.hashCode();
		}
	}

	public boolean wIsEqualExport(IWADialogExport pDialogNodeCle, IWADialogExport pDialogCour){
		return pDialogNodeCle.hGetContext() == pDialogCour.hGetContext();
	}
}
