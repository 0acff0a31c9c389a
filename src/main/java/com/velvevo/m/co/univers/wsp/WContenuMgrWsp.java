/*
 * Keeps the components, component types and services of a workspace-based universe in memory, and
 * resolves references and relative URLs against them. Components are found in a WPrescription's
 * map, and missing ones are loaded on demand from the prescription's CompTypeSet. The init hooks
 * give components, associated component types and services their publication URLs and the
 * content-manager info that hResolveUrl later reads. As a memory owner, it caches CompTypeSet
 * objects in fJeuFc and drops whole sets or old components when HMemoryMgr calls hFreeMemory. The
 * constructor registers with HMemoryMgr, wInitBegin must run before hNewCompTypeAssocLoader, and
 * wRemoveUnivers or wUnloadUnivers undo the registration.
 */
package com.velvevo.m.co.univers.wsp;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.composant.HComposantType;
import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IHComposantTypeLoader;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.HUpdates;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.mem.HMemoryMgr;
import com.velvevo.s.fw.mem.IHMemoryOwner;
import com.velvevo.src.ISrcNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;

import org.w3c.dom.Element;

public class WContenuMgrWsp
	implements
		IContentMgrWsp,
		IHMemoryOwner{

	/**
	 * Age threshold in milliseconds (1000*60*60*30, so 30 hours), compared against
	 * System.currentTimeMillis in hFreeMemory; for priorities up to 6 it is divided by the
	 * priority, so priority 3 purges sets idle for more than 10 hours. It is static and not final,
	 * so a change affects every instance.
	 */
	public static long sAgeForFreeMem = 1000L*60*60*30;

	/**
	 * The three limits are returned unchanged by the matching hGetMaxSizeDonneeInMem overloads;
	 * they default to Integer.MAX_VALUE.
	 */
	protected int fMaxSizeInMemCompType = Integer.MAX_VALUE;
	protected int fMaxSizeInMemComp = Integer.MAX_VALUE;
	protected int fMaxSizeInMemService = Integer.MAX_VALUE;

	/**
	 * Set by wInitBegin and passed to wInit of each associated component type built in
	 * hNewCompTypeAssocLoader, so that method needs wInitBegin to have run first.
	 */
	protected IWUnivers fUnivers = null;
	/**
	 * Cache of CompTypeSet instances, one per fUriJeuFc as created by wGetJeuFc; wGetJeuFc and
	 * hFreeMemory lock on this list object while they walk or change it.
	 */
	protected List fJeuFc = new ArrayList();
	/**
	 * Passed to wInit of every prescription created here.
	 */
	protected boolean fCheckUpdateCompTypes = true;

	public WContenuMgrWsp(){
		// Registering at construction lets HMemoryMgr call hFreeMemory as soon as the object
		// exists.
		HMemoryMgr.hRegisterMemoryOwner(this);
	}

	public final void wInitBegin(IWUnivers pUnivers) throws Exception{
		// Only the universe is kept; wInitEnd and hCheckUpdate do nothing.
		fUnivers = pUnivers;
	}

	public final void wInitEnd(IWUnivers pUnivers) throws Exception{
	}

	public final void hCheckUpdate(HUpdates pUpdates) throws Exception{
	}

	// ===========================================================
	// Fonctions d'accès aux composants

	public final IWComposant hGetComposantParRef(IWPrescription pPresc, String pRef) throws Exception{
		// Returns null for a null or empty reference, or when any segment fails to resolve.
		IWComposant lComp = null;
		// An optional leading '/' and then an optional '@' are skipped; the first segment is the
		// main component code, and each later segment names an associated component of the
		// previous one. Example "/@abc/x/y": the code is "abc", then hGetCompAssoc("x") runs in
		// the loop and hGetCompAssoc("y") after it.
		if (pRef != null && pRef.length() > 0) {
			String lStr = pRef;
			int lSlash = 0;
			if (pRef.charAt(lSlash) == '/') {
				lSlash = 1;
			}
			if (pRef.length() > lSlash && pRef.charAt(lSlash) == '@') {
				lSlash++;
			}
			int lSlash2 = pRef.indexOf('/', lSlash);
			if (lSlash2 > 0) {
				lStr = pRef.substring(lSlash, lSlash2);
			} else if (lSlash > 0) {
				lStr = pRef.substring(lSlash);
			}
			lComp = hGetComposantPrincParCode(pPresc, lStr);
			if (lComp != null && lSlash2 > 0) {
				lSlash = lSlash2 + 1;
				lSlash2 = pRef.indexOf('/', lSlash);
				int lTaille = pRef.length() - 1;
				// The loop stops at the last '/', so the final segment is read by the substring on
				// the following check.
				while (lSlash2 > 0 && lSlash2 < lTaille && lComp != null) {
					lComp = lComp.hGetCompAssoc(pRef.substring(lSlash, lSlash2));
					lSlash = lSlash2 + 1;
					lSlash2 = pRef.indexOf('/', lSlash);
				}
				if (lSlash > 0 && lSlash2 < lTaille && lComp != null) {
					lComp = lComp.hGetCompAssoc(pRef.substring(lSlash));
				}
			}
		}
		return lComp;
	}

	public final IWComposant hGetComposantPrincParCode(IWPrescription pPresc, String pCode) throws Exception{
		if(pCode == null) {
			return null;
		}
		// pPresc must be a WPrescription because its fComps map and fCompTypeSet are read
		// directly.
		Map lMapComposants = ((WPrescription)pPresc).fComps;
		IWComposant lComp = (IWComposant)lMapComposants.get(pCode);
		if(lComp == null){
			String id = pCode;
			// On a miss, the set id is the code up to the first '_' when that is not the first
			// character, so "abc_2" looks up set "abc". All of that set's components are then
			// added to the prescription, and the map is read again.
			int pos = pCode.indexOf('_');
			if(pos>0){
				id = id.substring(0,pos);
			}
			CompTypeSet.ComposantsSet lCompSet = ((WPrescription)pPresc).fCompTypeSet.hGetComposantsSetById(id);
			// If no set matches the id, the method returns null.
			if(lCompSet != null){
				((WPrescription)pPresc).xAddComps(lCompSet.hGetComposants(true));
				lComp = (IWComposant)lMapComposants.get(pCode);
			}
		}
		return lComp;
	}

	// ===========================================================
	// Fonctions d'accès aux composantTypes
	public final IHComposantType hGetComposantTypeParUrn(String pUrnCompType) throws Exception{
		throw HLogMgr.hNewException("Fonction non implémentée dans le ContenuMgr Dynamique.");
	}


	// ===========================================================
	// Fonctions pour la gestion mémoire

	public final int hGetMaxSizeDonneeInMem(IHComposantType pCompType){
		return fMaxSizeInMemCompType;
	}
	public final int hGetMaxSizeDonneeInMem(IWComposant pComp){
		return fMaxSizeInMemComp;
	}
	public final int hGetMaxSizeDonneeInMem(IWService pService){
		return fMaxSizeInMemService;
	}


	// ===========================================================
	// Fonctions sur l'univers de fabrication (ArbreFc)

	public String hGetIdSrcFromUri(String pUriSrcFc, Object pContext) throws Exception{
		// The CompTypeSet comes from the agent's prescription or from the component type's
		// XInfoCompType. A ComposantRoot context always maps to "_root", and any other context
		// gives null.
		String lIdComposantSet = null;
		CompTypeSet lCompTypeSet = null;
		if(pContext instanceof IWAgent){
			lCompTypeSet =  ((WPrescription)((IWAgent)pContext).hGetInstance().hGetPrescription()).fCompTypeSet;
		}else if (pContext instanceof IWComposant){
			lCompTypeSet =  ((XInfoCompType)((IWComposant)pContext).hGetComposantType().wGetContenuMgrInfo()).fCompTypeSet;
		}else if (pContext instanceof CompTypeSet.ComposantRoot){
			return "_root";
		}else{
			return null;
		}

		CompTypeSet.ComposantsSet lCompSet = lCompTypeSet.hGetComposantsSet(pUriSrcFc);
		if(pContext instanceof IWPrescription){
			((WPrescription)pContext).xAddComps(lCompSet.hGetComposants(true));
		}

		// The returned id is the fId of the components set matching the URI.
		lIdComposantSet = lCompSet.fId;

		return lIdComposantSet;
	}

	/**
	* Les composants de ce ContentMgr ne sont jamais sérialisables.
	*/
	public boolean hIsComposantsSerializable(IWComposant pComp){
		return false;
	}

	/**
	* Les composantTypes de ce ContentMgr ne sont jamais sérialisables.
	*/
	public boolean hIsComposantsSerializable(IHComposantType pComp){
		return false;
	}

	// ===========================================================
	// Fonctions sur les prescriptions

	public final IWPrescription hGetPrescription(String pCode, ISrcNode pSourcePresc) throws Exception{

		// Only a null code is accepted; each call builds a fresh "presc" prescription from the
		// given source.
		if (pCode != null){
			throw HLogMgr.hNewException("Fonction de récupération d'une prescription avec ID non nul n'est pas implémentée dans le ContenuMgr Dynamique.");
		}

		WPrescription lPres =  new WPrescription(this, "presc", pSourcePresc);

		lPres.wInit(fCheckUpdateCompTypes);

		return lPres;
	}

	public final WPrescription hGetPrescriptionWsp(
		String pUriSrcPresc, String pUriContenu,
		Pattern pSelectionSrcFc, Pattern pSelectionExclureSrcFc, String pAlgoTri
	) throws Exception{
		// Workspace variant: the prescription is built from URIs, include and exclude patterns for
		// sources, and a sort algorithm name, then initialized the same way.
		WPrescription lPres = new WPrescription(this, "presc",
			pUriSrcPresc,  pUriContenu, pSelectionSrcFc, pSelectionExclureSrcFc, pAlgoTri);

		lPres.wInit(fCheckUpdateCompTypes);

		return lPres;
	}

	public final IWPrescription hGetPrescription(String pCode) throws Exception{
		throw HLogMgr.hNewException("Fonction de récupération d'une prescription avec ID non nul n'est pas implémentée dans le ContenuMgr Dynamique.");
	}


	// ===========================================================
	// Fonction de création des petites structures de l'univers


	/**
	* Fonction appelée par l'univers pour initialiser les propriétés du composant associé
	* à partir de son composant père.
	* @param pComp Le composant associé à initialiser
	* @param pElCompXML La partie de document XML fournissant les infos
	* @param pSrc La source du composant
	*/
	public final void hInitComposantAssoc(IWComposant pComp, Element pElCompXML, ISrcNode pSrc) throws Exception{
		// Le composant récupère les infos globale du composant principal et bien sûr d'un point de vu repository le même CTU....
		IWComposant lComposantPere = pComp.hGetComposantPere();
		// The associated component takes its father's content-manager info and publication URL, so
		// a "wsp:" URL resolved through it uses the father's source folder.
		pComp.wSetContenuMgrInfo(lComposantPere.wGetContenuMgrInfo());
		pComp.wSetUrlPublication(lComposantPere.wGetUrlPublication());
	}
	/**
	* Fin de l'initialisation d'un composant associé : rien à faire ici.
	*/
	public final void hInitComposantAssocEnd(IWComposant pComp, Element pElCompXML, ISrcNode pSrc) throws Exception{
	}

	/**
	* Fonction appelée par l'univers pour initialiser les propriétés du composant.
	* @param pComp Le composant principal à  translater
	* @param pElCompPrincXML La partie de document XML fournissant les infos
	* @param pSrc La source décrivant ce composant pour le ContentMgr
	* (urn sur un repertoire ou composantType)
	*/
	public final void hInitComposantPrinc(IWComposant pComp, Element pElCompPrincXML,
		ISrcNode pSrc, Object pInfoGeneralesPresc
	) throws Exception{

		// A new XInfoComp is attached before any field is filled, and hResolveUrl reads it later
		// for "wsp:" URLs.
		XInfoComp lXInfoComp = new  XInfoComp();
		pComp.wSetContenuMgrInfo(lXInfoComp);

		String lUriSrc = pSrc.getSrcUri();
		// fUrlSourceReCo is the folder of the source URI: "/a/b/c.xml" gives "/a/b", while a URI
		// with no '/' past index 0 gives "".
		int lpos = lUriSrc.lastIndexOf('/');
		if (lpos > 0){
			lXInfoComp.fUrlSourceReCo = lUriSrc.substring(0, lpos);
		}else{
			lXInfoComp.fUrlSourceReCo = "";
		}

		StringBuffer lPathPub = new StringBuffer();
		// Publication URL is "/.cache" plus the folder plus "/", so "/a/b" becomes "/.cache/a/b/".
		lPathPub.append("/.cache").append(lXInfoComp.fUrlSourceReCo).append("/");
		pComp.wSetUrlPublication(lPathPub.toString());

		// pInfoGeneralesPresc must be a ComposantsSet, which receives the component, or a
		// ComposantRoot, which takes it as its single component; any other type fails the cast.
		if (pInfoGeneralesPresc instanceof CompTypeSet.ComposantsSet) {
			((CompTypeSet.ComposantsSet)pInfoGeneralesPresc).xAddComp(pComp);
		} else{
			((CompTypeSet.ComposantRoot)pInfoGeneralesPresc).xSetComp(pComp);
		}

	}

	/**
	* Fin de l'initialisation d'un composant principal : rien à faire ici.
	*/
	public final void hInitComposantPrincEnd(IWComposant pComp, Element pElCompPrincXML,
		ISrcNode pSrc, Object pInfoGeneralesPresc
	) throws Exception{
	}

	/**
	* Non implémentée dans ce ContentMgr.
	*/
	public final void hInitServicePrecsription(IWPrescription pPres, IWService pService) throws Exception{
		// Throws whenever it is called.
		throw HLogMgr.hNewException("Fonction non implémentée dans le ContenuMgr Dynamique.");
	}

	/**
	* Fonction appelée par l'univers pour initialiser les propriétés du service
	* @param pService Le service à  initialiser
	*/
	public final void hInitServiceUnivers(IWService pService) throws Exception{
		// Publication URL is "/se/" + code + "/", so code "x1" gives "/se/x1/"; the extra 5 chars
		// of capacity cover "/se/" and the closing '/'.
		pService.wSetUrlPublication
			(new StringBuffer(pService.hGetCode().length()+5).append("/se/").append(pService.hGetCode()).append('/').toString());
	}

	/**
	* Fonction appelé par l'univers lors du chargement d'un composant pour
	* créer le loaderCompType correspondant à  un composantType associé.
	* @param pClasse La classe du composant associé.
	* @param pId Le Id du composant associé
	* @param pCompTypeParent Le composantType parent.
	*/
	public final IHComposantTypeLoader hNewCompTypeAssocLoader(
		IWClasseComposant pClasse, String pId, IHComposantType pCompTypeParent
	) throws Exception{

		// The loader and the component type are both built through no-arg reflection; when the
		// class gives no component type class, the loader supplies it.
		IHComposantTypeLoader lLoader = (IHComposantTypeLoader)(pClasse.hGetLoaderClasse().newInstance());
		// Création du nouveau CompType task correspondant au composant associé
		Class lClassCompTypeAssoc = pClasse.hGetCompTypeClasse();
		if (lClassCompTypeAssoc == null) {
			lClassCompTypeAssoc = lLoader.xGetClassComposantType();
		}
		HComposantType lCompTypeTraductAssoc = (HComposantType)lClassCompTypeAssoc.newInstance();
		// Uses fUnivers, which is set by wInitBegin.
		lCompTypeTraductAssoc.wInit(fUnivers, pClasse, pId);

		lCompTypeTraductAssoc.wSetUrlPublication(pCompTypeParent.wGetUrlPublication());

		// URN is the parent's URN, '/', then the id: parent "u:p" with id "q" gives "u:p/q".
		StringBuffer lUrn = new StringBuffer(pCompTypeParent.hGetUrn().length()+1+pId.length());
		lUrn.append(pCompTypeParent.hGetUrn()).append('/').append(pId);
		lCompTypeTraductAssoc.wSetUrn(lUrn.toString());

		// Le CompTypeAssoc partage les informations du composantType parent
		lCompTypeTraductAssoc.wSetContenuMgrInfo(pCompTypeParent.wGetContenuMgrInfo());
		// The new type is registered as a child of the parent before being bound to the loader
		// that is returned.
		pCompTypeParent.wAddCompTypeChild(lCompTypeTraductAssoc);
		lLoader.hSetCompType(lCompTypeTraductAssoc);
		return lLoader;
	}

	/**
	* Non implémentée dans ce ContentMgr.
	*/
	public final boolean hRemovePrescription(IWPrescription pPres) throws Exception{
		throw HLogMgr.hNewException("Fonction non implémentée dans le ContenuMgr Dynamique.");
	}


	// ===========================================================
	// Fonction de résolution d'une URL relative dans le contexte d'un objet

	public final String hResolveUrl(String pSrcRe, Object pContext) throws Exception{
		// Which info objects get filled depends on the context. An agent or a component gives both
		// the component info and its type's info, a component type gives only the type info, and
		// any other context gives neither.
		String lUrlRes = pSrcRe;
		XInfoCompType lInfoGeneralesCompType = null;
		XInfoComp lInfoComp = null;
		if(pContext instanceof IWAgent){
			lInfoComp = (XInfoComp)((IWAgent)pContext).hGetComposant().wGetContenuMgrInfo();
			lInfoGeneralesCompType = (XInfoCompType)((IWAgent)pContext).hGetComposant().hGetComposantType().wGetContenuMgrInfo();
		}else if(pContext instanceof IWComposant){
			lInfoComp = (XInfoComp)((IWComposant)pContext).wGetContenuMgrInfo();
			lInfoGeneralesCompType = (XInfoCompType)((IWComposant)pContext).hGetComposantType().wGetContenuMgrInfo();
		}else if(pContext instanceof IHComposantType){
			lInfoGeneralesCompType = (XInfoCompType)((IHComposantType)pContext).wGetContenuMgrInfo();
		}

		// Absolute paths keep only the first segment of fUrlSourceReFc: "/mod/sub" plus "/x" gives
		// "/mod/x". This branch needs a context that provides component-type info.
		if (pSrcRe.startsWith("/")){
			String lModuleFc = lInfoGeneralesCompType.fUrlSourceReFc;
			int lahref = lModuleFc.indexOf('/',1);
			if(lahref>0) {
				lModuleFc = lModuleFc.substring(0, lahref);
			}
			lUrlRes = lModuleFc.concat(pSrcRe);
		} else {
			String lPath = null;
			int lBaliseLength = 0;
			// Prefixes pick the base path: "bs:" uses fUrlSourceReFc, "wsp:" uses the first
			// segment of fUrlSourceReCo, "bsco:" uses fUrlSourceReFo, and "src:" uses "". Any
			// other string is returned unchanged.
			if (pSrcRe.startsWith("bs:")){
				if (lInfoGeneralesCompType == null){
					throw HLogMgr.hNewException("L'alias 'refc:' ne peut être utilisé dans le contexte : "+pContext);
				}else{
					lPath = lInfoGeneralesCompType.fUrlSourceReFc;
					lBaliseLength = 3;
				}
			} else if (pSrcRe.startsWith("wsp:")){
				if (lInfoComp == null){
					throw HLogMgr.hNewException("L'alias 'reco:' ne peut être utilisé dans le contexte : "+pContext);
				}else{
					lPath = lInfoComp.fUrlSourceReCo;
					int lahref = lPath.indexOf('/', 1);
					if(lahref>0) {
						lPath = lPath.substring(0, lahref);
					}
					lBaliseLength = 4;
				}
			} else if (pSrcRe.startsWith("bsco:")) {
				if (lInfoGeneralesCompType == null) {
					throw HLogMgr.hNewException("L'alias 'refo:' ne peut être utilisé dans le contexte : " + pContext);
				} else {
					lPath = lInfoGeneralesCompType.fUrlSourceReFo;
					lBaliseLength = 5;
				}
			} else if (pSrcRe.startsWith("src:")){
				lPath = "";
				lBaliseLength = 4;
			}

			// Rewriting only happens when text follows the prefix, so a bare "src:" is returned as
			// is. A '/' is inserted only if missing: with base "/m/d", both "bs:img.png" and
			// "bs:/img.png" give "/m/d/img.png".
			if (lBaliseLength > 0 && pSrcRe.length() > lBaliseLength){
				StringBuffer lBuff = new StringBuffer(lUrlRes.length()
					- lBaliseLength
					+ lPath.length()
					+ 1);
				lBuff.append(lPath);
				if (lUrlRes.charAt(lBaliseLength) != '/') {
					lBuff.append('/');
				}
				lBuff.append(lUrlRes.substring(lBaliseLength));
				lUrlRes = lBuff.toString();
			}
		}
		// For component-type contexts, each resolved URL is recorded on the type info through
		// hAddSourceResUsed.
		if (pContext instanceof IHComposantType) {
			lInfoGeneralesCompType.hAddSourceResUsed(lUrlRes);
		}
		return lUrlRes;
	}

	/**
	 * Does nothing.
	 */
	public final void hSetAliasPublic(Transformer transformer, Object pContext)
		throws Exception{
	}

	/**
	* Non implémentée dans ce ContentMgr.
	*/
	public final boolean hUnloadPrescription(IWPrescription pPres) throws Exception{
		// Throws whenever it is called.
		throw HLogMgr.hNewException("Fonction non implémentée dans le ContenuMgr Dynamique.");
	}

	/**
	* Se désenregistre du gestionnaire mémoire et abandonne les jeux de composantTypes.
	*/
	public final void wRemoveUnivers() throws Exception{
		// After fJeuFc is set to null, wGetJeuFc and hFreeMemory must no longer be called, since
		// both lock on the list.
		HMemoryMgr.hUnregisterMemoryOwner(this);
		fJeuFc = null;
	}

	public final void wUnloadUnivers() throws Exception{
		HMemoryMgr.hUnregisterMemoryOwner(this);
		// Unlike wRemoveUnivers, the list object is kept and only emptied.
		fJeuFc.clear();
	}

	public final CompTypeSet wGetJeuFc(String pUriJeuFc) throws Exception{
		// The lookup and insert run under one lock, so concurrent callers asking for the same URI
		// get a single shared set.
		synchronized(fJeuFc){
			for(int i=0; i<fJeuFc.size(); i++){
				CompTypeSet lCompTypeSet = (CompTypeSet)fJeuFc.get(i);
				if(lCompTypeSet.fUriJeuFc.equals(pUriJeuFc)){
					return lCompTypeSet;
				}
			}

			CompTypeSet lCompTypeSet = new CompTypeSet(this, pUriJeuFc);
			fJeuFc.add(lCompTypeSet);
			return lCompTypeSet;
		}
	}

	public final long hFreeMemory(int pPriorite) throws Exception{
		long lMemoryFree = 0;
		long lTimeNow = System.currentTimeMillis();
		// Priorities up to 6 purge by age, 10 purges everything, 7 to 9 purge a share of the least
		// recently used sets, and any other priority frees nothing. The return value adds up the
		// memory estimates of what was dropped.
		if(pPriorite <= 6){
			// On purge les jeux non utilisés depuis sAgeForFreeMem divisé par la priorité
			long lAgeForPurge = lTimeNow - (sAgeForFreeMem/pPriorite);

			synchronized(fJeuFc){
				for(int i=0; i<fJeuFc.size(); ){
					CompTypeSet lCompTypeSet = (CompTypeSet)fJeuFc.get(i);
					// A whole set whose fLastUsed is nonzero and older than the cutoff is removed
					// and i is not advanced, because the next set shifts into slot i. Other sets
					// only free their components older than the cutoff.
					if(lCompTypeSet.fLastUsed < lAgeForPurge && lCompTypeSet.fLastUsed!=0) {
						lMemoryFree += lCompTypeSet.hEvalMemory() + lCompTypeSet.hEvalMemoryAllComp();
						fJeuFc.remove(i);
						if(HMemoryMgr.sTrace.hIsActive()){
							String lTrace = new StringBuffer().append("Purge de ").append(lCompTypeSet)
								.append(" issue d'une priorité ").append(pPriorite).append(" car non utilisé depuis : ")
								.append(new Date(lCompTypeSet.fLastUsed)).toString();
							HMemoryMgr.sTrace.hPublishDebug(lTrace);
						}
					} else {
						lMemoryFree += lCompTypeSet.hFreeCompByLastUse(lAgeForPurge);
						i++;
					}
				}
			}
		} else if(pPriorite == 10){
			// Si la priorité est 10, on purge tout !
			synchronized(fJeuFc){
				// Every set is removed, always from index 0, and its own size plus all its
				// components' size is counted.
				while(fJeuFc.size()>0) {
					CompTypeSet lCompTypeSet = (CompTypeSet)fJeuFc.get(0);
					lMemoryFree += lCompTypeSet.hEvalMemory() + lCompTypeSet.hEvalMemoryAllComp();
					fJeuFc.remove(0);
					if(HMemoryMgr.sTrace.hIsActive()){
						String lTrace = new StringBuffer().append("Purge de ").append(lCompTypeSet)
							.append(" issue d'une priorité maximale(10).").toString();
						HMemoryMgr.sTrace.hPublishDebug(lTrace);
					}
				}
			}
		} else {
			// On fait la somme des jeux de composantTypes et des composantTypes
			//  qui sont dans la mémoire
			int lSumCompTypeSet = fJeuFc.size();
			synchronized(fJeuFc){
				for(int i=0; i<fJeuFc.size(); i++){
					CompTypeSet lCompTypeSet = (CompTypeSet)fJeuFc.get(i);
					// Each set is locked while its fCompTypes is read.
					synchronized(lCompTypeSet){
						if(lCompTypeSet.fCompTypes != null) {
							lSumCompTypeSet += lCompTypeSet.fCompTypes.size();
						}
					}
				}
			}

			// On calcule le nombre maximal de CompTypeSet à purger selon la priorité
			int lMaxSolution = 0;
			// The number of sets to purge is a share of sets plus component types: with 4 sets
			// holding 8 types (12 in all), priority 7 gives 4, 8 gives 6 and 9 gives 9.
			if(pPriorite == 7){
				lMaxSolution = lSumCompTypeSet/3;
			}else if (pPriorite == 8){
				lMaxSolution = lSumCompTypeSet/2;

			}else if (pPriorite == 9){
				lMaxSolution = (int)(lSumCompTypeSet*0.75);
			}

			if(lMaxSolution > 0){

				Object[] lCompTypeNoUsed = new Object[lMaxSolution];
				long[] lTime = new long[lMaxSolution];
				int lIndex = 0;
				synchronized(fJeuFc){
					for(int i=0; i<fJeuFc.size(); i++){
						CompTypeSet lCompTypeSet = (CompTypeSet)fJeuFc.get(i);
						// xAddForPurge keeps the lMaxSolution sets with the oldest nonzero
						// fLastUsed, and the loop below removes each one it kept.
						lIndex = xAddForPurge(lCompTypeNoUsed, lTime, lIndex, lCompTypeSet, lCompTypeSet.fLastUsed);
					}
				}
				for(int i=0; i<lCompTypeNoUsed.length; i++){
					if(lCompTypeNoUsed[i] != null) {

						if(lCompTypeNoUsed[i] instanceof CompTypeSet){
							CompTypeSet lCompTypeSet = (CompTypeSet)lCompTypeNoUsed[i];
							synchronized(fJeuFc){
								lMemoryFree += lCompTypeSet.hEvalMemory() + lCompTypeSet.hEvalMemoryAllComp();
								fJeuFc.remove(lCompTypeSet);
								if(HMemoryMgr.sTrace.hIsActive()){
									String lTrace = new StringBuffer().append("Purge de ").append(lCompTypeSet)
										.append(" issue d'une priorité : ").append(pPriorite).append(" car non utilisé depuis : ")
										.append(new Date(lCompTypeSet.fLastUsed)).toString();
									HMemoryMgr.sTrace.hPublishDebug(lTrace);
								}
							}
						}

					}
				}
			}

		}

		return lMemoryFree;
	}

	protected int xAddForPurge(Object[] pResults, long[] pTime, int pIndex, Object pObjectEvalue, long pTimeEvalued){
		// Objects with a zero time are never chosen.
		if(pTimeEvalued == 0) {
			return pIndex;
		}
		// While the arrays have room the object is appended and the count grows; after that the
		// count stays at pResults.length.
		if(pIndex<pResults.length) {
			pResults[pIndex] = pObjectEvalue;
			pTime[pIndex] = pTimeEvalued;
			return pIndex + 1;
		}

		// On recherche dans le tableau l'objet utilisé le plus récemment et on le remplace
		//  si l'objet évalué est plus ancien.
		int lPosPourRemplacer = 0;
		long lAgePourRemplacer= pTime[lPosPourRemplacer];
		for(int i=1; i<pTime.length; i++){
			if(pTime[i] > lAgePourRemplacer){
				lAgePourRemplacer = pTime[i];
				lPosPourRemplacer = i;
			}
		}
		if(lAgePourRemplacer>pTimeEvalued) {
			pResults[lPosPourRemplacer] = pObjectEvalue;
			pTime[lPosPourRemplacer] = pTimeEvalued;
		}
		return pIndex;
	}
}
