/*
 * Picks an item type for a file by putting the workspace's item types through a series of
 * narrowing tests run by their identification modules. Every type whose module answers the
 * file-name test with neither a sure yes nor a no becomes a candidate. If any candidate's module
 * is an XML type and a stream is given, the stream is parsed once into a DTM kept on the stream
 * handler. Candidates are then filtered by root tag, then by XPath, then by raw stream content.
 * Each stage drops the candidates that answer no and stops at the first sure yes; otherwise it
 * raises a candidate's score, and the highest score wins.
 */
package com.velvevo.m.bdp.module.identif;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.util.xml.HXPathContextDyn;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

import org.apache.xml.dtm.DTM;
import org.apache.xml.utils.WrappedRuntimeException;

public class HTreatIdentif {

	/**
	 * Caches the Class object looked up by classForName, so the lookup runs only while the cache
	 * is still null.
	 */
	static Class sTreatIdentifClassCache;

	/**
	 * Registered under this class's full name; every failure message in xFindItemType is published
	 * only while this trace is active.
	 */
	public static HTrace sTrace = HTraceMgr.hRegister(((sTreatIdentifClassCache == null) ? (sTreatIdentifClassCache = classForName("com.velvevo.m.bdp.module.identif.HTreatIdentif")) : sTreatIdentifClassCache).getName(), "Trace l'identification d'un item.");
	
	/**
	 * Returns null when no type is found. Exceptions from the per-module name, tag and XPath calls
	 * are logged and the module skipped. Anything else, including a failing hMatchStream, is
	 * rethrown with an added message.
	 */
	public static final IHItemType xFindItemType(IHWorkspace aWorkspace, String aMsgItem, String aMsgFichier, HStreamHandler aStream) throws Exception {
		IHItemType itemTypeTrouve = null;
		try {
			ArrayList reponses = null;
			boolean xmlType = false;
			// Restart the scan if the item types are modified during iteration
			while (reponses == null) {
				try {
					// Each pass starts with an empty list, so a restarted scan does not keep
					// candidates from the pass that was interrupted.
					reponses = new ArrayList();
					Iterator itTypeItems = aWorkspace.hGetItemTypes();
					while (itTypeItems.hasNext()) {
						IHItemType itemType = (IHItemType) itTypeItems.next();
						try {
							IHModuleIdentif moduleIdentif = itemType.hGetModuleIdentif();
							if (moduleIdentif != null) {
								int reponse = moduleIdentif.hMatchName(aMsgFichier);
								// MATCH_YES is 100, and a module's level defaults to 100, so a
								// module whose only rule is a file name answers a sure yes by
								// default.
								if (reponse == IHModuleIdentif.MATCH_YES) {
									itemTypeTrouve = itemType;
									break;
								} else if (reponse != IHModuleIdentif.MATCH_NO) {
									// MATCH_UNDEFINED (-1) is kept too, since only MATCH_NO
									// excludes a type; such a candidate starts with a score of -1.
									reponses.add(new XSol(reponse, itemType));
									// Works as a logical OR: the flag ends up true if any kept
									// candidate's module reports an XML type.
									xmlType = (!xmlType && !moduleIdentif.hIsXmlType()) ? false : true;
								}
							}
						} catch (Exception e) {
							if (sTrace.hIsActive()) HLogMgr.hPublishException(e, "Anomalie lors de l'identification d'un item par son nom ("+aMsgItem+"/"+aMsgFichier+") dans le module : "+itemType);
						}
					}
				} catch (ConcurrentModificationException cme) {
					reponses = null;
				}
			}
			if (itemTypeTrouve == null && aStream != null && xmlType && reponses != null) {
				// A DTM already on the handler is reused, so the stream is parsed at most once per
				// handler.
				if (aStream.fDtm == null) {
					aStream.fXPathCtx = new HXPathContextDyn();
					try {
						aStream.fDtm = aStream.fXPathCtx.hGetDtm(aStream.hGetCachedInputStream(), null, false);
					} catch (WrappedRuntimeException e) {
						if (sTrace.hIsActive()) {
							HLogMgr.hAddMessage(e, HLogMgr.hGetMessage(e.getException()));
							HLogMgr.hPublishException(e, "Echec au parsing XML du fichier "+aMsgFichier);
						}
						// A null DTM marks the parse as failed, which sends control to the branch
						// that drops XML-typed candidates.
						aStream.fDtm = null;
					} catch (Exception e) {
						if (sTrace.hIsActive()) HLogMgr.hPublishException(e, "Echec au parsing XML du fichier "+aMsgFichier);
						aStream.fDtm = null;
					}
				}
				if (aStream.fDtm != null) {
					// Skips leading non-element children of the document, such as comments or
					// processing instructions, to reach the root element.
					int root = aStream.fDtm.getFirstChild(aStream.fDtm.getDocument());
					while (root != DTM.NULL && aStream.fDtm.getNodeType(root) != DTM.ELEMENT_NODE) {
						root = aStream.fDtm.getNextSibling(root);
					}
					String nomRoot = aStream.fDtm.getNodeName(root);
					String uriRoot = aStream.fDtm.getNamespaceURI(root);
					String localnameRoot = aStream.fDtm.getLocalName(root);
					// The index advances only when a candidate is kept; remove(i) shifts the next
					// candidate into slot i, so the loop continues without incrementing.
					for (int i = 0; i < reponses.size();) {
						XSol reponse = (XSol) reponses.get(i);
						IHItemType itemType = reponse.fItemType;
						int reponseTag = IHModuleIdentif.MATCH_NO;
						try {
							reponseTag = itemType.hGetModuleIdentif().hMatchXmlTagRoot(nomRoot, uriRoot, localnameRoot);
						} catch (Exception ex) {
							if (sTrace.hIsActive()) HLogMgr.hPublishException(ex, "Echec à l'identification du type d'item par le tag racine de l'item "+aMsgItem+"/"+aMsgFichier+" avec le module "+itemType);
						}
						switch (reponseTag) {
							case IHModuleIdentif.MATCH_NO: reponses.remove(i); continue;
							// This break leaves only the switch; the break after the switch then
							// ends the loop with the found type.
							case IHModuleIdentif.MATCH_YES: itemTypeTrouve = itemType; break;
							case IHModuleIdentif.MATCH_PERHAPS:
							default: 
								// A candidate's score keeps the highest answer it has received
								// across all stages.
								if (reponseTag > reponse.fResultMatch) {
									reponse.fResultMatch = reponseTag;
								}
								i++;
								continue;
						}
						break;
					}
					if (itemTypeTrouve == null && reponses != null) { 
						for (int i = 0; i < reponses.size();) {
							XSol reponse = (XSol)reponses.get(i);
							IHItemType itemType = reponse.fItemType;
							int reponseXPATH = IHModuleIdentif.MATCH_NO;
							try {
								// Runs against the same XPath context and DTM that were built for
								// the root-tag stage.
								reponseXPATH = itemType.hGetModuleIdentif().hMatchXpath(aStream.fXPathCtx, aStream.fDtm);
							} catch (Exception e) {
								if (sTrace.hIsActive()) HLogMgr.hPublishException(e, "Echec à l'execution de la requete XPath pour identifier l'item "+aMsgItem+"/"+aMsgFichier+" avec le module "+itemType);
							}
							switch (reponseXPATH) {
								case IHModuleIdentif.MATCH_NO: reponses.remove(i); continue;
								case IHModuleIdentif.MATCH_YES: itemTypeTrouve = itemType; break;
								case IHModuleIdentif.MATCH_PERHAPS:
								default: 
									if (reponseXPATH > reponse.fResultMatch) {
										reponse.fResultMatch = reponseXPATH;
									}
									i++;
									continue;
							}
							break;
						}
					}
				} else {
					// With no DTM, the XML rules of XML-typed candidates cannot be checked, so
					// those candidates are removed and only non-XML ones remain.
					for (int i = 0; i < reponses.size();) {
						XSol reponse = (XSol)reponses.get(i);
						IHModuleIdentif moduleIdentif = reponse.fItemType.hGetModuleIdentif();
						if(moduleIdentif.hIsXmlType()) {
							reponses.remove(i);
							continue;
						}
						else {
							i++;
						}
					}
				}
			}
			// Runs whether or not the XML stages ran, on every candidate still in the list.
			if (itemTypeTrouve == null && aStream != null && reponses != null) {
				for (int i=0; i<reponses.size();) {
					XSol reponse = (XSol)reponses.get(i);
					IHItemType itemType = reponse.fItemType;
					int reponseStream = itemType.hGetModuleIdentif().hMatchStream(aStream.hGetCachedInputStream());
					switch (reponseStream) {
						case IHModuleIdentif.MATCH_NO: reponses.remove(i); continue;
						case IHModuleIdentif.MATCH_YES: itemTypeTrouve = itemType; break;
						case IHModuleIdentif.MATCH_PERHAPS:
						default: 
							if(reponseStream > reponse.fResultMatch) 
								reponse.fResultMatch = reponseStream;
							i++;
							continue;
					}
					break;
				}
			}
			// Only a strictly greater score replaces the current best, so ties go to the earlier
			// candidate. With scores [-1, 1, 1], index 1 wins; if every score is 0 or below, index
			// 0 is chosen.
			if (itemTypeTrouve == null && reponses != null && reponses.size() > 0) {
				int resultat = 0;
				int  idxMeilleur = 0;
				for (int i = 0; i < reponses.size(); i++) {
					XSol reponse = (XSol) reponses.get(i);
					if (reponse.fResultMatch > resultat) {
						idxMeilleur = i;
						resultat = reponse.fResultMatch;
					}
				}
				itemTypeTrouve = ((XSol)reponses.get(idxMeilleur)).fItemType;
			}
		} catch (Exception e) {
			throw (Exception)HLogMgr.hAddMessage(e, "Echec lors de l'identification de l'item.");
		}
		if (itemTypeTrouve == null && sTrace.hIsActive()) {
			sTrace.hPublishError("Aucun type d'item trouvé pour le fichier "+aMsgFichier+".");
		}
		return itemTypeTrouve;
	}
	
	/**
	 * Candidate entry pairing an item type with the best match score it has received so far.
	 */
	protected static class XSol {
		int fResultMatch = 0;
		IHItemType fItemType = null;
		public XSol(int aResultMatch, IHItemType aItemType) {
			fResultMatch = aResultMatch;
			fItemType = aItemType;
		}
	}
	
	
	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the static field
	 * initialiser can call it.
	 */
	static Class classForName(String arg0) {
		try {
			return Class.forName(arg0);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
