/*
 * Generates a web export into a destination tree. It empties the dynamic-pages and
 * mutable-resource folders, copies the public site folder into the destination root (rendering
 * each .wm file as a WebMacro template), then lets the inherited page stack produce the dynamic
 * pages. setDestRoot must run first, because it resolves the two destination folders that the
 * other methods write into. During generation, copyXxxPath2DestUri and translatePubUri2DestUri
 * copy referenced resources, optionally transforming them, and cache source-to-destination uris in
 * three collections that xGenerate clears before and after each run. xCopyPubFolder2Dest hands the
 * current file to xCopyPubFile2Dest through shared fields, and name clashes are resolved by adding
 * a suffix to the name.
 */
package com.velvevo.m.ge.generator.web;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generateur.DynamicFile;
import com.velvevo.m.ge.generateur.GeneratorBase;
import com.velvevo.m.ge.generateur.IDynamicFile;
import com.velvevo.m.ge.generateur.IFileModel;
import com.velvevo.m.ge.generateur.IGenerator;
import com.velvevo.m.ge.generateur.IScriptableFunctions;
import com.velvevo.m.ge.generateur.IScripter;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HEncodingXml;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.File;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.webmacro.Broker;
import org.webmacro.Context;
import org.webmacro.FastWriter;
import org.webmacro.PropertyException;
import org.webmacro.Template;
import org.webmacro.engine.FileTemplate;
import org.webmacro.engine.StreamTemplate;

/**
 * Spécificité du moteur de génération :
 * 
 * destination.dynamicPages.folderPath
 * destination.mutabledst.folderPath
 * source.site.folderPath
 * 
 * source.wmEncoding & destination.wmEncoding
 * 
 * destination.buildUriFromSource.rootFoldersToExclude => nombre de dossiers racine retirés de l'uri source.
 *  
 */
public class WebGenerator extends GeneratorBase {
 
	/**
	 * Property keys read through getProperty. When a key is absent, the folder paths default to
	 * "co", "res" and "/site/", and both template encodings default to ISO-8859-1.
	 */
	public static final String KEYPROPERTY_DYNAMICPAGES_FOLDERPATH =   "destination.dynamicPages.folderPath";
	public static final String KEYPROPERTY_MUTABLEDST_FOLDERPATH =    "destination.mutabledst.folderPath";
	public static final String KEYPROPERTY_SOURCE_SITE_FOLDERPATH =   "source.site.folderPath";
	
	public static final String KEYPROPERTY_SOURCE_WM_ENCODING = "source.wmEncoding";
	public static final String KEYPROPERTY_DEST_WM_ENCODING = "destination.wmEncoding";
	/**
	 * Number of leading folders that translateSrcUri2DestUri drops. It is read lazily and falls
	 * back to 1 when the property is missing or is not an integer.
	 */
	public static final String KEYPROPERTY_BUILDURIFROMSOURCE_EXCLUDE = "destination.buildUriFromSource.rootFoldersToExclude";
	
	/**
	 * Public files with this suffix are rendered as templates and written out without the suffix.
	 */
	public static final String EXT_WM =             ".wm";

	/**
	 * Folder for dynamic pages and for resources with an explicit dst=, resolved in setDestRoot.
	 */
	protected IHSource fDestFolderCo = null;
	/**
	 * Folder for resources copied without a dst=, and for public files referenced from outside the
	 * site root.
	 */
	protected IHSource fDestFolderMutableDst = null;
	/**
	 * Destination uris already handled by copyXxxPath2DestUri in this run, so a repeated dst= is
	 * written only once.
	 */
	protected Set fDestUriTreatedInCo = new HashSet();
	protected Map fSrcFilesCopiedInRes = new HashMap(); // Copie des fichiers externes, celui-ci étant utilisé plusieurs fois. KEY_RES / URL dest
	protected Map fPubFilesCopied = new HashMap(); // Copie des fichiers publiques : pubUri / destUri
	protected Broker fBroker = null;
	protected String fEncoding = "ISO-8859-1";
	/**
	 * Reset to -1 at the start of each run, so that translateSrcUri2DestUri rereads the property
	 * once per run.
	 */
	protected int fSrcUri2DestUriExcludeFolders = 1;
	/**
	 * Public site root with a leading and trailing slash, set by xGenerate.
	 */
	protected String fPubUriRootSite = null;
	
	@Override
	public void setDestRoot(IHSource dest) throws Exception {
		super.setDestRoot(dest);
		// Both folders are resolved once here, and every later write into them depends on this
		// call having run.
		this.fDestFolderCo = this.fDestRoot.hFindSource(xGetPathCo());
		this.fDestFolderMutableDst = this.fDestRoot.hFindSource(xGetPathMutableDst());
	}
	
	protected String xGetPathCo() {
		String path = (String)getProperty(KEYPROPERTY_DYNAMICPAGES_FOLDERPATH);
		if(path==null) path = "co";
		return path;
	}
	protected String xGetPathMutableDst() {
		String path = (String)getProperty(KEYPROPERTY_MUTABLEDST_FOLDERPATH);
		if(path==null) path = "res";
		return path;
	}
	
	@Override
	public void wPurgePages(IWInstFormation pr, IWUser user, String subGroupeId, String pathDest, String param) throws Exception {
		// --> Nettoyage du répertoire de destination.
		this.fDestFolderCo.hRemove();
		// If any child is still listed after removal, the purge failed, and generation stops with
		// an exception so old and new output are never mixed.
		List list = this.fDestFolderCo.hGetNameChilds(0, null);
		if(list != null && list.size() > 0) throw HLogMgr.hNewException("Tous les fichiers n'ont pu être supprimés avant la génération dans le dossier de destination (dossier '"+this.fDestFolderCo.hGetUri()+"') : " +this.fDestFolderCo);
		// -->
		this.fDestFolderMutableDst.hRemove();
		List listdst = this.fDestFolderMutableDst.hGetNameChilds(0, null);
		if(listdst != null && listdst.size() > 0) throw HLogMgr.hNewException("Tous les fichiers n'ont pu être supprimés avant la génération dans le dossier de destination (dossier '"+this.fDestFolderMutableDst.hGetUri()+"') : " +this.fDestFolderMutableDst);
		// -->
	}

	protected void xGenerate(IWInstFormation pr, IWUser user, String subGroupeId, String pathDest, String param) throws Exception {
		// The caches are emptied both before and after the run, so uri mappings from one run never
		// carry into the next.
		this.fDestUriTreatedInCo.clear();
		this.fSrcFilesCopiedInRes.clear();
		this.fPubFilesCopied.clear();
		try {
			// The -1 sentinel makes translateSrcUri2DestUri reread the exclusion count on its
			// first call in this run.
			this.fSrcUri2DestUriExcludeFolders = -1;
			// ---> Initialisation du contexte global
			HContextGenerator vntGlobal = new HContextGenerator();
			vntGlobal.wSetUser(user);
			vntGlobal.wSetSupport(pathDest);
			vntGlobal.wSetGenerator(this);
			// Composant Racine :
			if(pr.hGetAgentRoot()==null) throw HLogMgr.hNewException("Le composant racine de la prescription '"+pr.hGetPrescription().hGetIdNoeudDepart()+"' est introuvable.");
			// The root dialog is kept in fCurrentDialog and is placed in the context of every
			// template rendered from the public folder.
			this.fCurrentDialog = pr.hGetAgentRoot().hNewDialog();
			// --> Initialisation de l'arbre de génération
			((IWADialogExport)this.fCurrentDialog).hSetHier(new ArrayList());
			// --> Initialisation du contexte, partagé par tout le processus de génération.
			this.fCurrentDialog.hSetContext(vntGlobal);
			// --> Construction de la liste des pages à générer.
			this.fPubUriRootSite = (String)this.getProperty(KEYPROPERTY_SOURCE_SITE_FOLDERPATH);
			// Both "site" and "/site" become "/site/". The trailing slash matters because
			// translatePubUri2DestUri strips this prefix minus one character.
			if(this.fPubUriRootSite == null) this.fPubUriRootSite = "/site/";
			else{
				if(!this.fPubUriRootSite.endsWith("/")) this.fPubUriRootSite = this.fPubUriRootSite.concat("/"); 
				if(!this.fPubUriRootSite.startsWith("/")) this.fPubUriRootSite = "/".concat(this.fPubUriRootSite);
			}
		
			IHSource pubSource = this.fPubRoot.hFindSource(this.fPubUriRootSite);
			// Public files are copied before the page stack is processed. The empty prefix makes
			// their destination uris start at "/".
			this.xCopyPubFolder2Dest(pubSource, "");
			
			wTreatStackPages();
			
		} finally {
			this.fDestUriTreatedInCo.clear();
			this.fSrcFilesCopiedInRes.clear();
			this.fPubFilesCopied.clear();
		}
	}
	
	/**
	 * Parses a semicolon-separated spec such as "src=img/a.png;dst=pics/a.png;transform=...". With
	 * dst=, the target is that path under the dynamic-pages folder; without it, the work goes to
	 * xCopySrcPath2DestUriNoDst. Any exception, including one from that method, is logged as a
	 * warning and results in an empty string.
	 */
	public String copyXxxPath2DestUri(String sUrlXxxDialog, IHDialog dialog, Object context) throws Exception {
		if(sUrlXxxDialog==null) return "";
		try{
			//--> Deccodage d'une urlXxxDialog / src= ou dst=
			String srcPath = null;
			String urlDestName = null;
			HTransformParams transformParams = null;
			String urlDestUri = null;
			int pos = sUrlXxxDialog.indexOf("dst=");
			if(pos<0) return xCopySrcPath2DestUriNoDst(sUrlXxxDialog, dialog, context);
			int res = sUrlXxxDialog.indexOf(';', pos);
			// The value runs from just after "dst=" to the next ';' or to the end, so
			// "src=a;dst=b/c.png" gives "b/c.png".
			urlDestName = res > 0 ? sUrlXxxDialog.substring(pos+4, res) : sUrlXxxDialog.substring(pos+4);
			urlDestName = stringToAscii(urlDestName);
			IHSource sourceDest = this.fDestFolderCo.hFindSource(urlDestName);
			urlDestUri = sourceDest.hGetUri();
			// A dst already handled in this run returns its uri without being copied again.
			if(this.fDestUriTreatedInCo.contains(urlDestUri)) return urlDestUri;
			//--> Décodage du src=
			pos = sUrlXxxDialog.indexOf("src=");
			if(pos<0) throw new Exception("Les paramètres pour l'export d'une ressource ne spécifie pas de 'src' : "+sUrlXxxDialog);
			res = sUrlXxxDialog.indexOf(';', pos);
			srcPath = res > 0 ? sUrlXxxDialog.substring(pos+4, res) : sUrlXxxDialog.substring(pos+4);
			// -->
			IGenerator.IXxxUri xxxSrcUri = resolveXxxPath(srcPath, dialog, context);
			IHSource sourceSrc = getSourceFromXxxUri(xxxSrcUri, dialog);
			// A missing source (status -1) yields "", and nothing is recorded or created.
			if(sourceSrc.hGetStatus()==-1) return "";
			// --> Le fichier n'a pas déjà été copié.
			// --> Si le fichier est manquant, on ne prend pas la peine de créer le fichier dans le répertoire de destination.
			//     Hors, si une transformation existe, le nom du fichier peut changer...
			//     A la limite cette difficulté ne dure pas, car s'il y a une transformation, c'est certainement pour modifier le stream source,
			//     hors si elle modifie le nom du fichier, il serait logique qu'il renvoit une extension transformée en cas de fichier manquant.
			// --> Est-ce que l'on doit copier ou transformer la ressource
			this.fDestUriTreatedInCo.add(urlDestUri);
			// The dst was marked as handled just above, before the copy, so a failed copy is not
			// retried for the same dst in this run.
			pos = sUrlXxxDialog.indexOf("transform=");
			if(pos < 0) {
				try{
					// A copy failure is only a warning: the partial destination is removed, but
					// its uri is still returned.
					sourceDest.hCopyFrom(sourceSrc);
				}catch(Exception e){
					HLogMgr.hAddMessage(e, "Echec à la copie de la ressource '"+sUrlXxxDialog+"' d'Url '"+srcPath+"' dans "+dialog);
					wAddTraceLogMessage("Warning", HLogMgr.hGetMessage(e));
					// --> Suppression de la destination
					try{
						sourceDest.hRemove();
					}catch(Exception e2){}
					// <--
				}
				return urlDestUri;
			}
			// Everything from "transform=" to the end of the spec is handed to the transform
			// parameter parser.
			transformParams = HTransformParams.hNewParamsTransformByQueryString(sUrlXxxDialog.substring(pos), null);
			// A null stream means no transformer handles these parameters. The exception thrown
			// next is caught below and results in "".
			IHStream stream = sourceSrc.hTransform(transformParams);
			if(stream==null) throw HLogMgr.hNewException("La transformation '"+transformParams.toString()+"' est impossible ou n'existe pas.");
			try {
				OutputStream fos = null;
				try {
					// The output stream is closed before the transformed stream, each in its own
					// finally block, so both are released even when writing fails.
					fos = sourceDest.hGetOutputStream();
					stream.hWriteIn(fos);
				} finally {
					if(fos!=null) fos.close();
				}
			} finally {
				if(stream!=null) stream.hClose();
			}
			return urlDestUri;
		}catch(Exception e){
			HLogMgr.hAddMessage(e, "Echec à la transformation de la ressource '"+sUrlXxxDialog+"' dans "+dialog+".");
			wAddTraceLogMessage("Warning", HLogMgr.hGetMessage(e));
			return "";
		}
	}
	
	/**
	 * The cache key is the resolved source plus the transform query string. The same resource with
	 * the same transform is therefore written once per run, and its first uri is reused.
	 */
	protected String xCopySrcPath2DestUriNoDst(String sUrlXxxDialog, IHDialog dialog, Object context) throws Exception {
		String srcPath = null;
		HTransformParams transformParams = null;
		String urlDestUri = null;
		// --> Décodage du src=
		int pos = sUrlXxxDialog.indexOf("src=");
		if(pos<0) throw new Exception("Les paramètres pour l'export d'une ressource ne spécifie pas de 'src' : "+sUrlXxxDialog);
		int res = sUrlXxxDialog.indexOf(';', pos);
		srcPath = res > 0 ? sUrlXxxDialog.substring(pos+4, res) : sUrlXxxDialog.substring(pos+4);
		// --> Recherche du transform (éventuel).
		IGenerator.IXxxUri xxxSrcUri = resolveXxxPath(srcPath, dialog, context);
		pos = sUrlXxxDialog.indexOf("transform=");
		if(pos >= 0) transformParams = HTransformParams.hNewParamsTransformByQueryString(sUrlXxxDialog.substring(pos), null);
		KeyRes keyRes = new KeyRes(xxxSrcUri, transformParams!=null ? transformParams.hGetQueryString() : null);
		String destUri = (String)this.fSrcFilesCopiedInRes.get(keyRes);
		if(destUri != null) return destUri;
		//--------------
		IHSource sourceSrc = getSourceFromXxxUri(xxxSrcUri, dialog);
		// A missing source yields "" before any cache entry or destination is created.
		if(sourceSrc.hGetStatus()==-1) return "";
		// --> Le fichier n'a pas déjà été copié.
		// --> Si le fichier est manquant, on ne prend pas la peine de créer le fichier dans le répertoire de destination.
		//     Hors, si une transformation existe, le nom du fichier peut changer...
		//     A la limite cette difficulté ne dure pas, car s'il y a une transformation, c'est certainement pour modifier le stream source,
		//     hors si elle modifie le nom du fichier, il serait logique qu'il renvoit une extension transformée en cas de fichier manquant.     
		// --> Prendre en compte le nom du stream si transformation est appliqué.
		IHSource source;
		// The destination name is the source name under the mutable folder. With a transform, its
		// extension is replaced by the transformer's extension.
		if(transformParams==null) {
			String name = stringToAscii(sourceSrc.hGetName());
			source = this.fDestFolderMutableDst.hFindSource(name);
		} else {
			String name = stringToAscii(sourceSrc.hGetName());
			IHTransformer transformer = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(transformParams);
			String fileExt = null;
			if(transformer != null) { // Ce test évitera d'avoir une exception à ce moment, elle arrivera un peu plus loin.
				fileExt = transformer.hGetFileExtension(transformParams);
				if(fileExt != null && fileExt.length()==0) fileExt=null;
			}
			if(fileExt != null) {
				if(fileExt!=null && !name.endsWith(fileExt)){
					int dotPos  = name.lastIndexOf('.');
					// "photo.tif" with ".png" gives "photo.png", and "photo" gives "photo.png". A
					// name already ending in ".png" is kept. ".cfg" gets the extension appended,
					// because dotPos is 0.
					if(dotPos>0) name = name.substring(0, dotPos).concat(fileExt);
					else name = name.concat(fileExt);
				}
			}
			source = this.fDestFolderMutableDst.hFindSource(name);
		}
		// --> Recherche la première destination libre
		source = xLookForFreeDst(source);
		// The uri is cached before writing, so later calls receive it even if the copy below
		// fails.
		urlDestUri = source.hGetUri();
		this.fSrcFilesCopiedInRes.put(keyRes, urlDestUri);
		// --> Est-ce que l'on doit copier ou transformer la ressource
		if(transformParams==null) {
			try{
				source.hCopyFrom(sourceSrc);
			}catch(Exception e){
				HLogMgr.hAddMessage(e, "Echec à la copie de la ressource '"+sUrlXxxDialog+"' d'Url '"+srcPath+"' dans "+dialog);
				wAddTraceLogMessage("Warning", HLogMgr.hGetMessage(e));
				// --> Suppression de la destination
				try{
					source.hRemove();
				}catch(Exception e2){}
				// <--
			}
		} else {
			IHStream stream = sourceSrc.hTransform(transformParams);
			// Unlike a copy failure, a null transform stream throws here; copyXxxPath2DestUri then
			// turns it into "".
			if(stream==null) throw HLogMgr.hNewException("La transformation '"+transformParams.toString()+"' est impossible ou n'existe pas.");
			try {
				OutputStream fos = null;
				try {
					fos = source.hGetOutputStream();
					stream.hWriteIn(fos);
				} finally {
					if(fos!=null) fos.close();
				}
			} finally {
				if(stream!=null) stream.hClose();
			}
		}
		return source.hGetUri();
	}
	
	/**
	 * Returns the given source if its status is -1. Otherwise it tries siblings with "_1", "_2"
	 * and so on inserted before the extension, until one has status -1. For example, a taken
	 * "logo.png" leads to "logo_1.png" and then "logo_2.png", while "README" leads to "README_1".
	 */
	protected IHSource xLookForFreeDst(IHSource source) throws Exception {
		if(source.hGetStatus()==-1 ) return source; // libre
		String name = source.hGetName();
		String ext = "";
		int pos  = name.lastIndexOf('.');
		if(pos > 0) {
			ext = name.substring(pos);
			name = name.substring(0, pos);
		}
		int i=1;
		do{
			// "../" makes each candidate a sibling of the previous one, and the base name comes
			// from the original, so suffixes never stack as in "logo_1_2.png".
			source = source.hFindSource("../"+name+'_'+(i++)+ext);
		} while(source.hGetStatus() != -1);
		return source;
	}
	
	/**
	 * Permet de lier un contenu pour ce dialog. Ce contenu se verra doter d'un Document (IHSource) cible de la prescription de génération.
	 */
	public IDynamicFile wNewDynamicFile(IWADialogExport dialog, IFileModel fileModel) throws Exception{
		// The page's document is created immediately under the dynamic-pages folder, at a free
		// name.
		DynamicFile dynFile = new DynamicFile();
		dynFile.fFileModel = fileModel;
		String urlPageRes = dialog.hGetUrlPageRes();
		String ext = fileModel.hGetExtension(dialog);
		boolean isFolder = false;
		// An extension starting with "/" marks the page as a folder; the rest of the extension
		// names the document inside that folder.
		if(ext==null) ext ="";
		else if(ext.startsWith("/")) isFolder = true;
		//--
		if(urlPageRes==null){
			// Without a page url, the name comes from the component's source document with its
			// extension removed.
			String name =  stringToAscii(dialog.hGetAgent().hGetComposant().hGetDocSource().getSrcName());
			int pos  = name.lastIndexOf('.');
			if(pos > 0) name = name.substring(0, pos);
			if(!isFolder){
				name = name.concat(ext);
				IHSource file = this.fDestFolderCo.hFindSource(name);
				file = xLookForFreeDst(file);
				file.hNewFile();
				dynFile.fDocument = file;
			}else{
				IHSource file = this.fDestFolderCo.hFindSource(name);
				file = xLookForFreeDst(file);
				file.hNewFolder();
				// For example, source "intro.xml" with extension "/index.html" creates the folder
				// "intro" (or "intro_1" if taken) and uses its child "index.html" as the document.
				dynFile.fDocument = file.hFindSource(ext.substring(1));
			}
		}else{
			int pos = urlPageRes.lastIndexOf('.');
			// --> Controle espérant des ext du genre xxx.jsp, donc avec au moins un caractère d'extension.
			//     Si la requête se termine avec //, on ne doit pas vouloir la transformer d'ext.
			if(pos > 0 && pos > urlPageRes.lastIndexOf('/')){
				// For a folder the extension is simply dropped, so "pages/home.xml" with
				// "/index.html" becomes the folder "pages/home" holding "index.html".
				if(isFolder) urlPageRes = urlPageRes.substring(0, pos);
				else if(ext!=null && ext.length()>0) urlPageRes = urlPageRes.substring(0, pos).concat(ext);
			}
			urlPageRes = stringToAscii(urlPageRes);
			IHSource file = this.fDestFolderCo.hFindSource(urlPageRes);
			file = xLookForFreeDst(file);
			if(isFolder){
				file.hNewFolder();
				dynFile.fDocument = file.hFindSource(ext.substring(1));
			}else{
				file.hNewFile();
				dynFile.fDocument = file;
			}
		}
		return dynFile;
	}
	
	/**
	 * Permet de copier tous les fichiers du dossier public dans le dossier destination
	 * @param source
	 * @throws Exception
	 */
	protected void xCopyPubFolder2Dest(IHSource source, String destPrefixe) throws Exception{
		// Walks the public tree depth-first. Each entry's source and destination uri are stored in
		// fCurrentPubFile and fCurrentDestUri, which xCopyPubFile2Dest and getCurrentDestUri read.
		// For example, "/site/img/a.png" with prefix "" goes to "/img/a.png" through the recursive
		// prefix "/img".
		List childs = new ArrayList();
		source.hListSourceChilds(childs);
		int icount = childs.size();
		for(int i=0; i<icount; i++){
			this.fCurrentPubFile = (IHSource)childs.get(i);
			String currentPubUri = this.fCurrentPubFile.hGetUri();
			String shortName = currentPubUri.substring(currentPubUri.lastIndexOf('/') + 1);
			this.fCurrentDestUri = new StringBuffer(destPrefixe.length()+1+shortName.length()).append(destPrefixe).append('/').append(shortName).toString();
			// --> On ignore les fichiers commençant par _
			if(shortName.charAt(0) != '_'){
				// Status 2 is treated as a folder and walked with the entry's destination uri as
				// the new prefix.
				if(this.fCurrentPubFile.hGetStatus()==2) this.xCopyPubFolder2Dest(this.fCurrentPubFile, this.fCurrentDestUri);
				else this.xCopyPubFile2Dest();
			}
		}
	}
	
	public IScriptableFunctions wGetScriptableFunctions(){
		// Created once per generator and reused by every template context.
		if(this.fScriptableFunctions == null) this.fScriptableFunctions = new ScriptableFunctionsWm();
		return this.fScriptableFunctions;
	}
	
	protected void xCopyPubFile2Dest() throws Exception{
		// ".wm" files are rendered rather than copied: "/index.html.wm" is written to
		// "/index.html" with vDialog, vAgent and vGeneratorUtils in the template context.
		if(this.fCurrentDestUri.endsWith(EXT_WM)){
			this.fCurrentDestUri = this.fCurrentDestUri.substring(0, this.fCurrentDestUri.length() - EXT_WM.length());
			WFileIhmExported wFile = this.wIsFileAlreadyExported(this.fCurrentPubFile.hGetUri(), this.fCurrentDestUri);
			if(wFile !=null) wFile.fReexported = true;
			if(this.fBroker==null) this.fBroker = fBroker.getBroker();
			Context ctx = new Context(fBroker);
			ctx.put("vDialog", this.fCurrentDialog);
			ctx.put("vAgent", ((IWADialog)this.fCurrentDialog).hGetAgent());
			ctx.put("vGeneratorUtils", this.wGetScriptableFunctions());
			
			// Parsed templates are cached in fTemplates by public uri. A file with no local path
			// is read from its reader; otherwise it is loaded from disk in the source encoding. If
			// neither gives a template, nothing is written.
			Template template = (Template)this.fTemplates.get(this.fCurrentPubFile.hGetUri());
			if(template==null){
				String templateUrl = this.fCurrentPubFile.hGetUrlFileFormat();
				if(templateUrl==null){
					Reader r = this.fCurrentPubFile.hGetReader();
					if(r!=null){
						template = new StreamTemplate(fBroker, r);
						template.setName(this.fCurrentPubFile.hGetUri());
						this.fTemplates.put(this.fCurrentPubFile.hGetUri(), template);
					}
				}else{
					template = new FileTemplate(fBroker, new File(templateUrl), xGetWmSourceEncoding());
					template.setName(this.fCurrentPubFile.hGetUri());
					this.fTemplates.put(this.fCurrentPubFile.hGetUri(), template);
				}
			}
			
			if(template!=null){			
				// Output goes to the destination path in the destination encoding, and the writer
				// is closed even when rendering fails.
				FastWriter fw = fBroker.getFastWriter(this.fDestRoot.hFindElemByPath(this.fCurrentDestUri).hGetOutputStream(), xGetWmDstEncoding());
				try{
					template.write(fw, ctx);
				}catch(PropertyException pe){
					// A PropertyException that wraps another Exception is rethrown as that cause,
					// so callers see the underlying error.
					if(pe.getCause() !=null && pe.getCause() instanceof Exception){
						HLogMgr.hAddMessage(pe.getCause(), pe.getMessage());
						throw (Exception)pe.getCause();
					}
					throw pe;
				}finally{
					fw.close();
				}
			}
		}else{
			// Plain files are copied when not yet exported, or when their modification time is
			// unknown (-1) or differs from the recorded one. The export is recorded in both cases.
			long lastmodif = this.fCurrentPubFile.hGetLastModif();
			WFileIhmExported wFile = this.wIsFileAlreadyExported(this.fCurrentPubFile.hGetUri(), this.fCurrentDestUri);
			if(wFile == null) this.fDestRoot.hFindSource(this.fCurrentDestUri).hCopyFrom(this.fCurrentPubFile);
			else{
				if(lastmodif==-1 || lastmodif!=wFile.fLastModifSrc) this.fDestRoot.hFindSource(this.fCurrentDestUri).hCopyFrom(this.fCurrentPubFile);
				wFile.fReexported = true;				
			}
			this.wAddFileExported(this.fCurrentPubFile.hGetUri(), lastmodif, this.fCurrentDestUri);
		}
	}
	
	/**
	 * Files under the site root map straight to their site-relative uri: with root "/site/",
	 * "/site/css/a.css" gives "/css/a.css". Other public files are copied once per run into the
	 * mutable folder and their mapping is cached. A missing file maps to "", and that result is
	 * cached too.
	 */
	public String translatePubUri2DestUri(String pPubUri) throws Exception {
		if(pPubUri.startsWith(this.fPubUriRootSite)) return pPubUri.substring(this.fPubUriRootSite.length()-1);
		String destUri = (String)this.fPubFilesCopied.get(pPubUri);
		if(destUri!=null) return destUri;
		
		destUri = "";
		IHSource source = this.fPubRoot.hFindSource(pPubUri);
		if(source.hGetStatus() != -1){
			String name = source.hGetName();
			IHSource destSrc = this.fDestFolderMutableDst.hFindSource(name);
			if(destSrc.hGetStatus() != -1){
				String ext = "";
				// Splits at the first dot after index 0, so "a.tar.gz" keeps ".tar.gz" as its
				// extension and ".htaccess" has none.
				int pos = name.indexOf('.', 1);
				if(pos > 0){
					ext = name.substring(pos);
					name = name.substring(0, pos);
				}
				do{
					// A clashing name gets a random suffix from xEncodeId, retried until the name
					// is free.
					destSrc = this.fDestFolderMutableDst.hFindSource(new StringBuffer(name).append('_').append(xEncodeId((int)(Math.random()*456975))).append(ext).toString());
				}while(destSrc.hGetStatus() != -1);
			}
			destSrc.hCopyFrom(source);
			destUri = destSrc.hGetUri();
		}
		this.fPubFilesCopied.put(pPubUri, destUri);
		return destUri;
	}

	/**
	 * Drops the first N folders, where N comes from rootFoldersToExclude; with N=1,
	 * "/src/img/a.png" gives "img/a.png". A leading slash is skipped before counting, so N=0 only
	 * removes that slash.
	 */
	public String translateSrcUri2DestUri(String pSrcUri) throws Exception{
		String s = pSrcUri;
		if ( fSrcUri2DestUriExcludeFolders <0) {
			fSrcUri2DestUriExcludeFolders = 1;
			String temp = (String) getProperty(KEYPROPERTY_BUILDURIFROMSOURCE_EXCLUDE);
			if (temp!=null) {
				try{fSrcUri2DestUriExcludeFolders = Integer.parseInt(temp);	} catch (Exception e) {}
			}
		}
		// When a round finds no slash, pos falls back to 0. If the last round finds none, the uri
		// is returned whole.
		int pos=s.startsWith("/")? 1 : 0;
		for (int i = 0; i < fSrcUri2DestUriExcludeFolders; i++) {
			pos=s.indexOf('/', pos);
			pos++;
		}
		return pos>0 ? s.substring(pos) : s;
	}
	
	/**
	 * Résout un chemin destiné aux pages dynamiques en uri de destination.
	 * @param destPath chemin relatif au dossier des pages dynamiques
	 * @throws Exception
	 */
	public String resolveDestPath2DestUri(String destPath) throws Exception{
		// A null or empty path gives ""; otherwise the result is the uri under the dynamic-pages
		// folder.
		if(destPath==null || destPath.length()==0) return "";
		return this.fDestFolderCo.hFindSource(destPath).hGetUri();
	}

	public IScripter wNewScripter() throws Exception{
		// Each call returns a new scripter bound to this generator.
		IScripter scripter = new ScripterUrl();
		scripter.init(this);
		return scripter;
	}
	
	/**
	 * Both template encodings default to ISO-8859-1 when the property is unset.
	 */
	protected String xGetWmSourceEncoding(){
		String templateEncoding = (String)getProperty(KEYPROPERTY_SOURCE_WM_ENCODING);
		return templateEncoding!=null ? templateEncoding : "ISO-8859-1";
	}
	
	protected String xGetWmDstEncoding(){
		String templateEncoding = (String)getProperty(KEYPROPERTY_DEST_WM_ENCODING);
		return templateEncoding!=null ? templateEncoding : "ISO-8859-1";
	}
	
	/**
	 * While a public file is being processed, this holds its destination uri, with ".wm" already
	 * stripped for templates.
	 */
	public String getCurrentDestUri() {
		return this.fCurrentDestUri;
	}

/* ********************* CLASSE INTERNE ************************* */	
	
	protected static class KeyRes {
		/**
		 * Cache key for fSrcFilesCopiedInRes. hashCode uses only the uri, so keys for one resource
		 * with different transforms share a bucket and equals tells them apart. A null transform
		 * only matches another null.
		 */
		protected IGenerator.IXxxUri fXxxUri = null;
		protected String fTransform = null;
		public KeyRes(IGenerator.IXxxUri xxxUri, String transform){
			this.fTransform = transform;
			this.fXxxUri = xxxUri;
		}
		public boolean equals(Object o){
			KeyRes i = (KeyRes)o;
			if(this.fTransform==null){
				if(i.fTransform == null) return i.fXxxUri.equals(this.fXxxUri); 
				else return false;
			}
			if(i.fTransform == null) return false;
			return i.fXxxUri.equals(this.fXxxUri) && i.fTransform.equals(this.fTransform); 
		}
		public int hashCode(){
			return this.fXxxUri.hashCode();
		}
	}
	
	/**
	 * Helpers exposed to templates as vGeneratorUtils. Both return "" for null or empty text.
	 */
	public class ScriptableFunctionsWm extends XScriptableFunctions implements IScriptableFunctionsWeb {

		public ScriptableFunctionsWm() {
			super();
		}
		
		public String escapeXml(String pText) throws java.io.IOException {
	        if((pText!=null && pText.length()!=0)){
	        	// The buffer gets 12 spare characters of room for escape sequences.
	        	StringBuffer b = new StringBuffer(pText.length()+12);
	        	HEncodingXml.hWriteTextValue(b, pText);
	        	return b.toString();
	        }
	        return "";
		}

		public String escapeHtml(String pText) throws java.io.IOException {
	        if((pText!=null && pText.length()!=0)){
	        	StringBuffer b = new StringBuffer(pText.length()+12);
	        	HEncodingXml.hWriteTextHtmlValue(b, pText);
	        	return b.toString();
	        }
			return "";
		}
		
	}
}
