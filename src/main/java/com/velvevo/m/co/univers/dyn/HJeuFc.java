/*
 * Holds one set of component types loaded from the XML files under "<fUriJeuFc>/fc", together with
 * the HJeuCo content loaders that use them. hGetComposantTypes rebuilds the type list
 * incrementally, reparsing a file with a SAX handler only when the file or a resource it used has
 * changed; HJeuCo calls it on each of its own rebuilds. hGetJeuCo hands out one HJeuCo per content
 * URI. The memory methods estimate sizes and drop HJeuCo instances idle since a given time, and
 * every access to fJeuxCo is synchronized on that list.
 */
package com.velvevo.m.co.univers.dyn;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.s.fw.chrono.HChrono;
import com.velvevo.s.fw.chrono.HChronoMgr;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.mem.HMemoryMgr;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class HJeuFc {
	public static HTrace sTrace = HTraceMgr.hRegister(HJeuFc.class.getName(), "Trace la compilation des composants-types.");
	public static HChrono sChrono = HChronoMgr.hRegister(HJeuFc.class);
	protected static ArrayList sPoolSaxParsers = new ArrayList();

	protected WContenuMgrDyn fContenuMgr = null;
	protected java.lang.String fUriJeuFc = null;
	/**
	 * Derived at construction: fUriJeuFc "/x" gives "/x/fc".
	 */
	protected java.lang.String fUriFcs  = null;
	protected java.lang.String fUriReFo = null;
	protected java.util.List fCompTypes = null;
	protected java.util.List fJeuxCo = new ArrayList();
	protected long fLastUsed = 0;

	public HJeuFc(WContenuMgrDyn pContenuMgrDyn, String pUriJeuFc) throws Exception {
		fContenuMgr = pContenuMgrDyn;
		fUriJeuFc = pUriJeuFc;
		fUriFcs = pUriJeuFc.concat("/fc");
		fUriReFo = pUriJeuFc.concat("/re_fo");
	}

	/**
	 * Looks up the loader by exact URI and creates and registers one on the first request, so
	 * later calls share its cache. The lock on fJeuxCo keeps lookup and purge from interleaving.
	 */
	public HJeuCo hGetJeuCo(String pUri) throws Exception {
		synchronized (fJeuxCo) {
			HJeuCo lJeuCo = null;
			for (int i = 0; i < fJeuxCo.size(); i++) {
				lJeuCo = (HJeuCo)fJeuxCo.get(i);
				if(lJeuCo.fUriCo.equals(pUri)) {
					return lJeuCo;
				}
			}
			lJeuCo = new HJeuCo(this, pUri);
			fJeuxCo.add(lJeuCo);
			return lJeuCo;
		}
	}
	
	/**
	 * This method locks the instance, not fJeuxCo. It rebuilds when pReset is true or nothing has
	 * been loaded yet; otherwise it returns the cached list as a new array.
	 */
	public synchronized IHComposantType[] hGetComposantTypes(boolean pReset) throws Exception {
		fLastUsed = System.currentTimeMillis();
		if(pReset || fCompTypes == null) {
			if(sChrono != null) sChrono.hBegin();
			SrcFeatureRefresh.refresh(fContenuMgr.fUnivers.hGetEspaceSources().findNodeByUri(fUriJeuFc));
			List lListFcs = fContenuMgr.fUnivers.hGetEspaceSources().findContentByUri(fUriFcs).listChildrenNames(null, 1);
			List lNewCompType = new java.util.ArrayList(lListFcs.size());
			for (int iListFc = 0; iListFc < lListFcs.size(); iListFc++) {
				String lNameFc = (String) lListFcs.get(iListFc);
				// Same length-plus-suffix match as HJeuCo: fUriFcs + "/" + name must equal the
				// recorded source URI.
				int lCodeLength = fUriFcs.length() + lNameFc.length() + 1;
				boolean lCompRecreate = true;
				if (fCompTypes != null) {
					for (int iFileCompacts = 0; iFileCompacts < fCompTypes.size(); iFileCompacts++) {
						IHComposantType lCurrentCompType = (IHComposantType) fCompTypes.get(iFileCompacts);
						if (lCurrentCompType != null) {
							XInfoCompType lCurrentCompTypeInfo = (XInfoCompType) lCurrentCompType.wGetContenuMgrInfo();
							String lUriSrc = lCurrentCompTypeInfo.fSourceFc.getSrcUri();
							if (lCodeLength == lUriSrc.length() && lUriSrc.endsWith(lNameFc)) {
								boolean lUpdated = SrcFeatureRefresh.isUpdatedOrUnknown(lCurrentCompTypeInfo.fSourceFc, lCurrentCompTypeInfo.fSourceFcLastModif);
								if (!lUpdated && lCurrentCompTypeInfo.fSourceResUsed != null) {
									for (int iResUsed = 0; iResUsed < lCurrentCompTypeInfo.fSourceResUsed.size(); iResUsed++) {
										if (SrcFeatureRefresh.isUpdatedOrUnknown((ISrcNode) lCurrentCompTypeInfo.fSourceResUsed.get(iResUsed), ((Long) lCurrentCompTypeInfo.fSourceResUsedLastModif.get(iResUsed)).longValue())) {
											lUpdated = true;
											break;
										}
									}
								}
								// A changed file is reparsed. If that yields no type, the problem
								// is logged and the type is dropped from the new list.
								if (lUpdated) {
									IHComposantType lReloaded = xLoadCompType(lCurrentCompTypeInfo.fSourceFc);
									if (lReloaded != null) lNewCompType.add(lReloaded);
									else HLogMgr.hPublishException("La feuille de comportement d'url '" + lUriSrc + "' n'a pas été reconnue (aucun composant-type créé).");
								} else {
									lNewCompType.add(lCurrentCompType);
								}
								lCompRecreate = false;
								// Clearing the slot stops one previous type from being matched by
								// a second name. Types whose files are no longer listed are not
								// carried into the new list.
								fCompTypes.set(iFileCompacts, null);
							}
						}
					}
				}
				if(lCompRecreate) {
					String lUriFc = fUriFcs + "/" + lNameFc;
					IHComposantType lComposantType = xLoadCompType(fContenuMgr.fUnivers.hGetEspaceSources().findNodeByUri(lUriFc));
					if (lComposantType != null) {
						lNewCompType.add(lComposantType);
					} else {
						HLogMgr.hPublishException("La feuille de comportement d'url '" + lUriFc + "' n'a pas été reconnue (aucun composant-type créé).");
					}
				}
			}
			// The new list holds only types from files listed in this pass, in listing order.
			fCompTypes = lNewCompType;
		}
		IHComposantType lRetour[] = new IHComposantType[fCompTypes.size()];
		fCompTypes.toArray(lRetour);
		if(sChrono != null) sChrono.hEnd();
		return lRetour;
	}

	/**
	 * Fixed estimate of 500000 per loaded type: 4 types give 2000000.
	 */
	public long hEvalMemory() {
		long lSize = 0;
		if(fCompTypes != null) {
			lSize = fCompTypes.size() * 500000;
		}
		return lSize;
	}
	
	/**
	 * Sums the estimates of all HJeuCo instances under the fJeuxCo lock.
	 */
	public long hEvalMemoryAllJeuCo() {
		long lSize = 0;
		synchronized (fJeuxCo) {
			for (int i = 0; i < fJeuxCo.size(); i++)
				lSize += ((HJeuCo)fJeuxCo.get(i)).hEvalMemory();
		}
		return lSize;
	}

	/**
	 * Removes each HJeuCo last used before pDateLimite and returns the sum of their estimates. A
	 * value of 0 means never used and is kept: with a limit of 1000, an instance at 500 is removed
	 * while ones at 0 and 1500 stay. The index only advances when nothing was removed, because
	 * remove shifts the later entries down.
	 */
	public long hFreeJeuCoByLastUse(long pDateLimite) {
		long lSize = 0;
		synchronized (fJeuxCo) {
			for (int i = 0; i < fJeuxCo.size();) {
				HJeuCo lJeucoTest = (HJeuCo)fJeuxCo.get(i);
				if (lJeucoTest.fLastUsed < pDateLimite && lJeucoTest.fLastUsed != 0) {
					lSize += lJeucoTest.hEvalMemory();
					fJeuxCo.remove(i);
					if(HMemoryMgr.sTrace.hIsActive()) HMemoryMgr.sTrace.hPublishDebug("Purge de " + lJeucoTest + " car non utilisé depuis : " + new Date(lJeucoTest.fLastUsed));
				} else {
					i++;
				}
			}
		}
		return lSize;
	}
	
	/**
	 * Parses one file with a new XFcSaxHandler bound to this set; the handler and the reader share
	 * one resolver. It returns the handler's fCompType, which is null when the file was not
	 * recognized. The stream is closed on both paths, and a failure is rethrown with a message
	 * naming the file.
	 */
	protected IHComposantType xLoadCompType(ISrcNode pSourceFc) throws Exception {
		XMLReader lXmlReader = xGetXmlReader();
		XFcSaxHandler lHandler = new XFcSaxHandler(this);
		lHandler.hSetXmlReader(lXmlReader);
		InputSource lInSrcFcUsr = null;
		try {
			SrcFeaturePaths.SrcNodeResolver lResolver = SrcFeaturePaths.newSrcNodeResolver(pSourceFc, null);
			lHandler.hSetDocSourceFc(lResolver);
			// La date de la feuille lue est retenue avant sa lecture : une modification pendant la lecture la fera relire.
			long lLastModif = pSourceFc.getLastModifWithChildren();
			lInSrcFcUsr = new InputSource(pSourceFc.newInputStream(false));
			lInSrcFcUsr.setSystemId(SrcFeaturePaths.getXmlSystemId(pSourceFc));
			lXmlReader.setEntityResolver(lResolver);
			lXmlReader.setContentHandler(lHandler);
			lXmlReader.parse(lInSrcFcUsr);
			lInSrcFcUsr.getByteStream().close();
			if (lHandler.fCompType != null) ((XInfoCompType) lHandler.fCompType.wGetContenuMgrInfo()).fSourceFcLastModif = lLastModif;
			
			if (sTrace.hIsActive()) sTrace.hPublishDebug("Compilation de la FC : " + pSourceFc);
		} catch (Exception e) {
			if (lInSrcFcUsr != null && lInSrcFcUsr.getByteStream() != null) {
				lInSrcFcUsr.getByteStream().close();
			}
			throw (Exception) HLogMgr.hAddMessage(e, new StringBuffer("Echec à la lecture de la feuille de comportement '").append(pSourceFc).append("'.").toString());
		} finally {
			xFreeXmlReader(lXmlReader);
		}
		return lHandler.fCompType;
	}

	/**
	 * Creates a new Xerces SAX parser on each call; external DTDs are not loaded.
	 */
	protected final static XMLReader xGetXmlReader() throws Exception {
		SAXParser lParser = new SAXParser();
		lParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return lParser;
	}

	protected final static void xFreeXmlReader(XMLReader pReader) {
	}

	public String toString() {
		return new StringBuffer("<jeuFc uri=\"").append(fUriJeuFc).append("\"/>").toString();
	}
}
