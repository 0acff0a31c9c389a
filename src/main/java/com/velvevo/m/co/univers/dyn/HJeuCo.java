/*
 * Builds and caches the components of one content folder, fUriCo, from its XML files, using the
 * component types supplied by the owning HJeuFc. hGetComposants refreshes the folder and fetches
 * the types, then handles each accepted file in one of three ways: it keeps components already
 * built, rebuilds them from a reparsed DOM, or builds them with every type. wAddComposant collects
 * new components in fNewComp; the result is then sorted by code and swapped into fCurrentComp.
 * fLastUsed lets HJeuFc purge idle instances, and hEvalMemory gives a fixed-rate size estimate.
 */
package com.velvevo.m.co.univers.dyn;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.fw.chrono.HChrono;
import com.velvevo.s.fw.chrono.HChronoMgr;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class HJeuCo {
	public static HTrace sTrace = HTraceMgr.hRegister(HJeuCo.class.getName(), "Trace la compilation des composants.");
	public static HChrono sChrono = HChronoMgr.hRegister(HJeuCo.class);

	
	
	/**
	 * Shared by all instances. A file name is kept only when it ends with one of the listed
	 * extensions; the default is ".xml".
	 */
	public static XFilter sFilter = new XFilter();
	public static class XFilter implements IHSourceFilterName {
		protected java.util.List fList = new java.util.ArrayList();
		public XFilter() {
			fList.add(".xml");
		}

		public boolean hIsAccepted(IHSourceElem pSourceElem, String pName) throws Exception {
			for (int i = 0; i < fList.size(); i++) {
				String lExt = (String) fList.get(i);
				// Case-insensitive suffix test: "Page.XML" matches ".xml". A name shorter than the
				// extension gives a negative offset, for which regionMatches returns false.
				if (pName.regionMatches(true, pName.length() - lExt.length(), lExt, 0, lExt.length())) {
					return true;
				}
			}
			return false;
		}
	}
	/**
	 * Orders components by ascending code for the array returned by hGetComposants.
	 */
	protected static Comparator sComparartorComp = new Comparator() {
		public int compare(Object pO1, Object pO2) {
			return ((IWComposant) pO1).hGetCode().compareTo(((IWComposant) pO2).hGetCode());
		}
	};
	/**
	 * Replaces the shared extension list with comma-separated tokens, e.g. ".xml,.xhtml".
	 * StringTokenizer skips empty tokens but keeps spaces, so " .xhtml" only matches names ending
	 * in " .xhtml".
	 */
	public static void hSetExtensions(String pListExtensions) {
		StringTokenizer lTokenizer = new StringTokenizer(pListExtensions,",");
		sFilter.fList.clear();
		while (lTokenizer.hasMoreTokens()) {
			sFilter.fList.add(lTokenizer.nextToken());
		}
	}
	protected static ArrayList sPoolDomParsers = new ArrayList();

	protected HJeuFc fJeuFc = null;
	protected java.lang.String fUriCo = null;
	protected IHComposantType[] fCurrentCompTypes = null;
	/**
	 * Last sorted list of built components; null until the first build.
	 */
	protected java.util.List fCurrentComp = null;
	/**
	 * Non-null only during a rebuild in hGetComposants, where wAddComposant appends to it.
	 */
	protected java.util.List fNewComp = null;
	/**
	 * Time of the last hGetComposants call. It stays 0 until the first call, and
	 * hFreeJeuCoByLastUse keeps instances whose value is 0.
	 */
	protected long fLastUsed = 0;
	public HJeuCo(HJeuFc pJeuFc, String pUri) {
		fJeuFc = pJeuFc;
		fUriCo = pUri;
	}

	/**
	 * Rebuilds when pReset is true or nothing has been built yet; otherwise it returns the cached
	 * list as a new array. Because the method is synchronized, each instance runs at most one
	 * rebuild at a time.
	 */
	public synchronized IWComposant[] hGetComposants(boolean pReset) throws Exception {
		fLastUsed = System.currentTimeMillis();
		if(pReset || fCurrentComp == null) {
			ISrcNode lSrcJeuCo = fJeuFc.fContenuMgr.fUnivers.hGetEspaceSources().findNodeByUri(fUriCo);
			SrcFeatureRefresh.refresh(lSrcJeuCo);
			IHComposantType[] lNewCompTypes = fJeuFc.hGetComposantTypes(true);
			if(sChrono != null) sChrono.hBegin();

			// lCompTypeStillActive[i] is true when new type i has the same code as a previous type
			// and is either that same object or wEqualsDefRoots holds for it. lCompTypeCurrents[j]
			// maps previous type j to the new type with the same code, or to null if there is
			// none.
			boolean[] lCompTypeStillActive = new boolean[lNewCompTypes.length];
			IHComposantType[] lCompTypeCurrents = fCurrentCompTypes != null ? new IHComposantType[fCurrentCompTypes.length] : null;
			List lListeFileNames = new ArrayList();
			for (Object lName : fJeuFc.fContenuMgr.fUnivers.hGetEspaceSources().findContentByUri(fUriCo).listChildrenNames(null, 0)) {
				if (sFilter.hIsAccepted(null, (String) lName)) lListeFileNames.add(lName);
			}
			fNewComp = new ArrayList(lListeFileNames.size() + 10);
			
			
			if(fCurrentCompTypes != null) {
				for (int iNewCompTypes = 0; iNewCompTypes < lNewCompTypes.length; iNewCompTypes++) {
					IHComposantType lNewCompType = lNewCompTypes[iNewCompTypes];
					String lNewCompTypeCode = lNewCompTypes[iNewCompTypes].hGetCode();
					for (int iCurrentCompTypes = 0; iCurrentCompTypes < fCurrentCompTypes.length; iCurrentCompTypes++) {
						if(fCurrentCompTypes[iCurrentCompTypes].hGetCode().equals(lNewCompTypeCode)){
							lCompTypeCurrents[iCurrentCompTypes] = lNewCompType;
							IHComposantType lCurrentCompType = fCurrentCompTypes[iCurrentCompTypes];
							if(lCurrentCompType == lNewCompType || lCurrentCompType.wEqualsDefRoots(lNewCompType)) {
								lCompTypeStillActive[iNewCompTypes] = true;
							}
							break;
						}
					}
				}
			}
			
			Document lDoc;
			String lNameCo;
			boolean lChargementCompleNecessaire = false;
			// Any new type that is not still active must also build from the reused files. With no
			// previous types this is true as soon as one type exists.
			for (int iFileNames = 0; iFileNames < lNewCompTypes.length; iFileNames++) {
				if (!lCompTypeStillActive[iFileNames]) {
					lChargementCompleNecessaire = true;
					break;
				}
			}
			for (int iFileNames = 0; iFileNames < lListeFileNames.size(); iFileNames++) {
				lDoc = null;
				lNameCo = (String) lListeFileNames.get(iFileNames);
				// Length of fUriCo + "/" + name. With fUriCo "/a/co" and name "x.xml" it is 11, so
				// "/a/co/x.xml" matches but "/a/co/zx.xml" does not.
				int lCodeLength = fUriCo.length() + lNameCo.length() + 1;
				boolean lCompRecreate = true;
				ISrcNode lSrcCurrentCo = null;
				if (fCurrentComp != null) {
					// One file may have produced several components, one per type. Each one is
					// checked, and lDoc carries the parsed document between them so the file is
					// parsed at most once.
					for (int iFileCompacts = 0; iFileCompacts < fCurrentComp.size(); iFileCompacts++) {
						IWComposant lCurrentCompact = (IWComposant) fCurrentComp.get(iFileCompacts);
						XInfoComp lInfo = (XInfoComp) lCurrentCompact.wGetContenuMgrInfo();
						ISrcNode lSrcLoadedComp = lInfo.fSourceCo;
						if (lSrcLoadedComp.getSrcUri().length() == lCodeLength && lSrcLoadedComp.getSrcUri().endsWith(lNameCo)) {
							lSrcCurrentCo = lSrcLoadedComp;
							// A component is reused only if neither its file nor any resource
							// recorded as used has changed since it was built.
							if(!SrcFeatureRefresh.isUpdatedOrUnknown(lSrcLoadedComp, lInfo.fSourceCoLastModif)) {
								boolean lResUpdated = false;
								if (lInfo.fSourceResUsed != null) {
									for (int iResUsed = 0; iResUsed < lInfo.fSourceResUsed.size(); iResUsed++) {
										if (SrcFeatureRefresh.isUpdatedOrUnknown((ISrcNode) lInfo.fSourceResUsed.get(iResUsed), ((Long) lInfo.fSourceResUsedLastModif.get(iResUsed)).longValue())) {
											lResUpdated = true;
											break;
										}
									}
								}
								if (!lResUpdated) {
									IHComposantType lCurrentCompType = lCurrentCompact.hGetComposantType();
									// Looks for the component's type among the previous types. If
									// it maps to the same object, the component is reused as is.
									// If it maps to a type with equal roots, the component is
									// recreated from the document with the new type. If there is
									// no mapping, nothing happens here, and the branch at the end
									// builds the file with the types that are not still active. In
									// all three cases the file is not rebuilt from scratch.
									for (int iCurrentCompTypes = 0; iCurrentCompTypes < fCurrentCompTypes.length; iCurrentCompTypes++) {
										if(lCurrentCompType == fCurrentCompTypes[iCurrentCompTypes]) {
											if(lCompTypeCurrents[iCurrentCompTypes] == lCurrentCompType) {
												fNewComp.add(lCurrentCompact);
											} else if(lCompTypeCurrents[iCurrentCompTypes] != null && lCompTypeCurrents[iCurrentCompTypes].wEqualsDefRoots(lCurrentCompType)) {
												lDoc = xGetDocument(lDoc, lSrcLoadedComp);
												lCompTypeCurrents[iCurrentCompTypes].hCreateComposantPrinc(lDoc, lSrcLoadedComp, this);
											}
											lCompRecreate = false;
											break;
										}
									}
								}
							}
						}
					}
				}
				// New, changed or unmatched files are parsed and passed to every new type. A node
				// found by the match above is reused; otherwise the node is looked up by its full
				// URI.
				if (lCompRecreate) {
					lNameCo =  new StringBuffer(fUriCo.length() + 1 + lNameCo.length()).append(fUriCo).append('/').append(lNameCo).toString();
					if(lSrcCurrentCo == null) lSrcCurrentCo = fJeuFc.fContenuMgr.fUnivers.hGetEspaceSources().findNodeByUri(lNameCo);
					lDoc = xGetDocument(lDoc, lSrcCurrentCo);
					if (lDoc != null) {
						for (int iCurrentCompTypes = 0; iCurrentCompTypes < lNewCompTypes.length; iCurrentCompTypes++) {
							lNewCompTypes[iCurrentCompTypes].hCreateComposantPrinc(lDoc, lSrcCurrentCo, this);
						}
					} else {
						// xGetDocument returns null when the source gives no input stream; the
						// file is then skipped and an error is published.
						HLogMgr.hPublishException("La lecture du contenu " + lSrcCurrentCo + " a échouée.");
					}
				} else if (lChargementCompleNecessaire) {
					lDoc = xGetDocument(lDoc, lSrcCurrentCo);
					for (int iCurrentCompTypes = 0; iCurrentCompTypes < lNewCompTypes.length; iCurrentCompTypes++) {
						if (!lCompTypeStillActive[iCurrentCompTypes]) {
							lNewCompTypes[iCurrentCompTypes].hCreateComposantPrinc(lDoc, lSrcCurrentCo, this);
						}
					}
				}
			}
			
			// The types and components are replaced together. fNewComp goes back to null, so
			// wAddComposant only works during a rebuild.
			Collections.sort(fNewComp, sComparartorComp);
			fCurrentCompTypes = lNewCompTypes;
			fCurrentComp = fNewComp;
			fNewComp = null;
		}
		IWComposant[] lReturnCompact = new IWComposant[fCurrentComp.size()];
		fCurrentComp.toArray(lReturnCompact);
		
		if(sTrace.hIsActive()) sTrace.hPublishDebug("Fin de la compilation des contenus.");
		if(sChrono != null) sChrono.hEnd();
		return lReturnCompact;
	}
	
	/**
	 * Fixed estimate of 80000 per cached component: 3 components give 240000. It is 0 before the
	 * first build.
	 */
	public long hEvalMemory() {
		long lSize = 0;
		if(fCurrentComp != null) {
			lSize = fCurrentComp.size() * 80000;
		}
		return lSize;
	}
	
	public void wAddComposant(IWComposant pComp) {
		fNewComp.add(pComp);
	}
	
	/**
	 * Parses only when pDoc is null. It returns null when the source has no stream. The stream is
	 * closed on success and on failure, and a failure is rethrown with a message naming the
	 * source.
	 */
	protected Document xGetDocument(Document pDoc, ISrcNode pSourceToRead) throws Exception {
		Document lDoc = pDoc;
		if(lDoc == null) {
			if (sTrace.hIsActive()) sTrace.hPublishDebug("Compilation du contenu : " + pSourceToRead);
			DOMParser lDomParser = xGetDomParser();
			InputSource lInSrcDocTarget = new InputSource();
			InputStream lPsInSrcDocTarget = pSourceToRead.newInputStream(false);
			if (lPsInSrcDocTarget != null) {
				try {
					// Entities resolve through the source space, and the system id taken from the
					// node lets relative references resolve.
					lDomParser.setEntityResolver(SrcFeaturePaths.newSrcNodeResolver(pSourceToRead, null));
					lInSrcDocTarget.setByteStream(lPsInSrcDocTarget);
					lInSrcDocTarget.setSystemId(SrcFeaturePaths.getXmlSystemId(pSourceToRead));
					lDomParser.parse(lInSrcDocTarget);
					lDoc = lDomParser.getDocument();
					lPsInSrcDocTarget.close();
				} catch (Exception e) {
					if (lPsInSrcDocTarget != null) {
						lPsInSrcDocTarget.close();
					}
					xFreeDomParser(lDomParser);
					throw (Exception) HLogMgr.hAddMessage(e, new StringBuffer("Le parsing du fichier ").append(pSourceToRead).append(" de l'espace source a échoué.").toString());
				}
			}
			xFreeDomParser(lDomParser);
		}
		return lDoc;
	}

	/**
	 * Creates a new Xerces DOM parser on each call. It does not validate, is namespace-aware,
	 * skips external DTDs and schemas, and builds the full DOM without deferred node expansion.
	 */
	protected final static DOMParser xGetDomParser() throws Exception {
		DOMParser lParser = new DOMParser();
		lParser.setFeature("http://xml.org/sax/features/validation", false);
		lParser.setFeature("http://xml.org/sax/features/namespaces", true);
		lParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		lParser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
		lParser.setFeature("http://apache.org/xml/features/validation/schema", false);
		return lParser;
	}

	protected final static void xFreeDomParser(DOMParser pParser) {
	}
	
	/**
	 * Renders the instance as an XML-like tag carrying fUriCo and the owner's fUriJeuFc.
	 */
	public String toString() {
		return new StringBuffer("<jeuCo uriCo=\"").append(fUriCo).append("\" uriFc=\"").append(fJeuFc.fUriJeuFc).append("\"/>").toString();
	}
}
