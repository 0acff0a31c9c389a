/*
 * Works out which of a workspace's item types fit an incoming file, given its source URI, its
 * content type and, optionally, a stream of its content. Each method first asks every item type's
 * identification module to score the file name. It then narrows the candidates by XML root tag and
 * an XPath test when some candidate is XML-typed and the stream yields a DOM, and finally by the
 * raw stream. A score of zero drops a candidate and Integer.MAX_VALUE marks a perfect match.
 * findItemTypeAndMutate keeps one best type and hands the stream to that type's mutation module,
 * findItemTypes returns every type tied at the top score, and findAllItemTypes returns all
 * survivors without scoring.
 */
package com.velvevo.m.bdp.module.identif;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.mutation.IMutationModule;
import com.velvevo.m.bdp.module.save.StreamHandler;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.log.TraceMgr;
import eu.velvevo.fw.log.TracePoint;
import eu.velvevo.wsp.objecttype.IItemType;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HTreatIdentif {

	/**
	 * When enabled, per-module exceptions are published with the file URI; otherwise
	 * findItemTypeAndMutate discards them through removeException, while the other two methods
	 * simply leave them unreported.
	 */
	public static final TracePoint sTrace = TraceMgr.register(HTreatIdentif.class.getName(), "Trace l'identification d'un item.");

	/** Contient une solution d'identification possible */
	protected static class XSol{
		/** Score de correspondance de la solution */
		protected int fResultMatch;
		/**
		 * A candidate holds the item type, the module that scores it in later passes, and a
		 * running score that later passes only raise, never lower or sum.
		 */
		protected IItemType fItemType;
		protected IHModuleIdentif fIdentif;
		public XSol(int pResMath, IItemType pItemType, IHModuleIdentif pIdentif){
			fResultMatch = pResMath;
			fItemType = pItemType;
			fIdentif = pIdentif;
		}
		/**
		 * Shows the type's source URI and current score, for example "uri(20)".
		 */
		@Override
		public String toString() {
			return fItemType.getItemHolder().getSrcUri() + "(" + fResultMatch + ")";
		}
	}
	
	/**
	 * Returns the best item type or null, and mutates the stream only when a type is found and a
	 * stream is given.
	 */
	public static final IItemType findItemTypeAndMutate(IHWorkspace pWsp, String pSrcUri, String pContentType, StreamHandler pStream){
		
		IItemType vResult = null;
		IHModuleIdentif vIdentif = null;
		try{
			// La liste de toutes les solutions "valides"
			ArrayList<XSol> vListSol = null;
			int vCountSol = 0;
			boolean vSomeAreXmlType = false;
			// The code taken from the URI is passed to hMatchName together with the full URI; it
			// is null when there is no URI.
			String vName = pSrcUri != null ? HQCode.hGetCodeFromUri(pSrcUri) : null;
			// Only the break after a complete scan of the item types leaves this loop; a
			// ConcurrentModificationException restarts the scan instead.
			while(true){
				try{
					loopItemTypes:
					for (final Iterator i = pWsp.getItemTypes(); i.hasNext(); ){
						IItemType vItemType = (IItemType) i.next();
						try{
							// On teste l'identification avec la méthode par défaut du module d'identification du type.
							vIdentif = vItemType.getModuleIdentif();
							// On prend aussi en compte l'ensemble des IHIdentif des mutation à faire
							List<IHModuleIdentif> vMutIdentif = vItemType.getModuleMutation() != null ? vItemType.getModuleMutation().getItemIdentifications() : null;
							// Points at the next mutation module to try once the current module
							// scores zero.
							int vMutIdx = 0;
							while(vIdentif != null){
								int vMatch = vIdentif.hMatchName(pSrcUri, vName, pContentType);
								// vIdentif is left on the module that matched, which may be a
								// mutation module, and that module is later given to mutateStream.
								if(vMatch == Integer.MAX_VALUE){
									// Solution parfaite, on s'en contentera
									vResult = vItemType;
									break loopItemTypes;
								} else {
									// On the first non-zero name score, the type's default module
									// and every mutation module are added with that same score,
									// even when the match came from a mutation module. The later
									// passes then test each of these entries separately.
									if(vMatch != 0){
										if(vListSol == null) 
											vListSol = new ArrayList<XSol>(32);
										// Sinon on ajoute l'une des solution
										vListSol.add(new XSol(vMatch, vItemType, vItemType.getModuleIdentif()));
										vCountSol++;
										if(!vSomeAreXmlType) 
											vSomeAreXmlType = vIdentif.hIsXmlType();
										if(vMutIdentif != null)
											for(IHModuleIdentif vMutIdent : vMutIdentif){
												vListSol.add(new XSol(vMatch, vItemType, vMutIdent));
												vCountSol++;
											}
										// One set of entries per type is enough, so no further
										// modules of this type are tried.
										break;
									}
									// A zero score moves on to the next mutation module; once they
									// are exhausted vIdentif becomes null and the type adds
									// nothing.
									vIdentif = vMutIdentif != null && vMutIdx < vMutIdentif.size() ? vMutIdentif.get(vMutIdx++) : null;
								}
							} 
						} catch (Exception e){
							// A failing module only loses its own type; the scan goes on with the
							// next type.
							if (sTrace.isEnabled()) LogMgr.publishException(e,"Anomalie lors de l'identification d'un item par son nom (" + pSrcUri + ") dans le module : " + vItemType);
							else LogMgr.removeException(e);
						}
					}
					break;
				}
				catch(ConcurrentModificationException ex){
					// Si changement en cours on boucle jusqu'à avoir un résultat
					vListSol = null;
					// Partial candidates and the count are discarded so the rescan builds them
					// from nothing.
					vCountSol = 0;
				}
			}
			// Il n'y a pas de solution parfaite, on va donc faire tous les autres critères. 
			// Tag racine xml ou xpath s'il y en a marqué comme xml.
			// La bonne solution se produit si le score est maximum. Le premier trouvé est validé. 
			if(vResult == null && pStream != null && vSomeAreXmlType && vListSol != null){

				// The XML passes run only with a stream, at least one XML-typed candidate and no
				// perfect name match.
				Document vDom = pStream.getDom(pSrcUri);
				if(vDom != null){
					Element vElemRoot = vDom.getDocumentElement();
					String vTagRoot = vElemRoot.getNodeName();
					String vTagRootNs = vElemRoot.getNamespaceURI();
					String vLocalName = vElemRoot.getLocalName();
					// No slot is null yet here. A tag score of MAX_VALUE ends the search;
					// otherwise the higher score is kept. For example, name 10 and tag 30 gives
					// 30, while name 20 and tag 15 keeps 20.
					for(int i = 0; i < vListSol.size(); i++){
						XSol vSol = vListSol.get(i);
						IItemType vItemType = vSol.fItemType;
						vIdentif = vSol.fIdentif;
						int vResMatch = 0;
						try{
							vResMatch = vIdentif.hMatchXmlTagRoot(vTagRoot, vTagRootNs, vLocalName);
						} catch (Exception e){
							if (sTrace.isEnabled()) LogMgr.publishException(e,"Echec à l'identification du type d'item par le tag racine de l'item "+pSrcUri+" avec le module "+vItemType);
							else LogMgr.removeException(e);
						}
						// Un score de 0 écarte la solution
						if(vResMatch == 0){
							// Nulling the slot instead of removing it keeps indices stable during
							// the loop, and vCountSol keeps track of how many candidates are still
							// live for the final step.
							vListSol.set(i, null);
							vCountSol--;
						} else {
							if(vResMatch == Integer.MAX_VALUE){
								vResult = vItemType;
								break;
							} else if(vResMatch > vSol.fResultMatch)
								vSol.fResultMatch = vResMatch;
						}
					}
					// The XPath pass tests only the candidates that survived the root-tag pass.
					if(vResult == null && vListSol != null){
						for(int i = 0; i < vListSol.size(); i++){
							XSol vSol = vListSol.get(i);
							if(vSol != null){
								IItemType vItemType = vSol.fItemType;
								vIdentif = vSol.fIdentif;
								int vResMatch = 0;
								try{
									// Le contexte xpath vient du stream.
									vResMatch = vIdentif.hMatchXpath(pStream.getXPathContext(), vDom);
								} catch (Exception e){
									if (sTrace.isEnabled()) LogMgr.publishException(e,"Echec à l'exécution de la requete XPath pour identifier l'item " + pSrcUri + " avec le module " + vItemType);
									else LogMgr.removeException(e);
								}
								if(vResMatch == 0){
									vListSol.set(i, null);
									vCountSol--;
								} else {
									if(vResMatch == Integer.MAX_VALUE){
										vResult = vItemType;
										break;
									} else if(vResMatch > vSol.fResultMatch)
										vSol.fResultMatch = vResMatch;
								}
							}
						}
					}
				} else {
					// Pas de DOM : on écarte les solutions xml
					for(int i = 0; i < vListSol.size(); i++){
						// Without a DOM no XML test can run, so XML-typed candidates are dropped
						// and only the others reach the stream pass.
						XSol vSol = vListSol.get(i);
						if(vSol.fIdentif.hIsXmlType()){
							vListSol.set(i, null);
							vCountSol--;
						}
					}
				}
			}
			// Il n'y a toujour pas de solutions parfaites, on va donc faire le stream, s'il est accessible.
			if(vResult == null && pStream != null && vListSol != null){
				// Unlike the earlier passes, an exception from hMatchStream is not caught per
				// candidate; it leaves through the outer catch and aborts identification.
				for(int i = 0; i < vListSol.size(); i++){
					XSol vSol = vListSol.get(i);
					if(vSol != null){
						IItemType vItemType = vSol.fItemType;
						vIdentif = vSol.fIdentif;
						int vResMatch = vIdentif.hMatchStream(pStream.getCachedInputStream());
						if(vResMatch == 0){
							vListSol.set(i, null);
							vCountSol--;
						} else if(vResMatch == Integer.MAX_VALUE){
							vResult = vItemType;
							break;
						} else if(vResMatch > vSol.fResultMatch)
							vSol.fResultMatch = vResMatch;
					}
				}
			}
			// Résultat final. On prend le score le plus élevé.
			if(vResult == null && vCountSol > 0 ){
				// Starting at -1 lets any remaining score win, and the strict comparison gives
				// ties to the earliest candidate in workspace iteration order. vIdentif is reset
				// to the winner's module.
				int vMaxRes = -1;
				for(int i = 0; i < vListSol.size(); i++){
					XSol vSol = vListSol.get(i);
					if(vSol != null && vSol.fResultMatch > vMaxRes){
						vMaxRes = vSol.fResultMatch;
						vResult = vSol.fItemType;
						vIdentif = vSol.fIdentif;
					}
				}
			}
		}
		catch (Exception e) {
			// Any other failure is rethrown wrapped with a message.
			throw LogMgr.wrapMessage(e, "Echec lors de l'identification de l'item.");
		}
		// A missing type is not an error for the caller; it is only traced.
		if (vResult == null) {
			if (sTrace.isEnabled()){
				sTrace.publishError("Aucun type d'item trouvé pour le fichier " + pSrcUri + ".");
			}
		} else if(pStream != null) {
			// Mutation uses the module that selected the type, which is not necessarily the type's
			// default module.
			IMutationModule vMutation = vResult.getModuleMutation();
			if(vMutation != null)
				vMutation.mutateStream(vIdentif, pSrcUri, pStream);
		}
		
		return vResult;
	}
	
	/**
	 * Runs the same passes with no early exit on MAX_VALUE, which counts as an ordinary high
	 * score. Discarded candidates are removed from the list, no mutation happens, and the result
	 * is an empty list when nothing matches.
	 */
	public static final List<IItemType> findItemTypes(IHWorkspace pWsp, String pUri, String pContentType, StreamHandler pStream) throws Exception{
		List<IItemType> vResult = new ArrayList<IItemType>();
		try{
			// La liste de toutes les solutions "valides"
			ArrayList<XSol> vListSol = null;
			boolean vSomeAreXmlType = false;
			String vName = pUri != null ? HQCode.hGetCodeFromUri(pUri) : null;
			
			// The list is created inside the try, so a ConcurrentModificationException sets it
			// back to null and the loop rebuilds it.
			while(vListSol == null){
				try{
					vListSol = new ArrayList<XSol>(64);
					for (final Iterator i = pWsp.getItemTypes(); i.hasNext(); ){
						IItemType vItemType = (IItemType) i.next();
						try{
							// On teste l'identification avec la méthode par défaut du module d'identification du type
							// On prend aussi en compte l'ensemble des IHIdentif des mutation à faire
							IHModuleIdentif vIdentif = vItemType.getModuleIdentif();
							List<IHModuleIdentif> vMutIdentif = vItemType.getModuleMutation() != null ? vItemType.getModuleMutation().getItemIdentifications() : null;
							int vMutIdx = 0;
							while(vIdentif != null){
								int vMatch = vIdentif.hMatchName(pUri, vName, pContentType);
								if(vMatch != 0){
									vListSol.add(new XSol(vMatch, vItemType, vItemType.getModuleIdentif()));
									if (!vSomeAreXmlType) vSomeAreXmlType = vIdentif.hIsXmlType();
									if(vMutIdentif != null)
										for(IHModuleIdentif vMutIdent : vMutIdentif)
											vListSol.add(new XSol(vMatch, vItemType, vMutIdent));
									// As in findItemTypeAndMutate, the first matching module adds
									// the default module and all mutation modules, and the rest
									// are skipped.
									break;
								}
								vIdentif = vMutIdentif != null && vMutIdx < vMutIdentif.size() ? vMutIdentif.get(vMutIdx++) : null;
							} 
						} catch (Exception e){
							if(sTrace.isEnabled()) LogMgr.publishException(e,"Anomalie lors de l'identification d'un item par son nom (" + pUri + ") dans le module : " + vItemType);
						}
					}
				}
				catch(ConcurrentModificationException ex){
					// Si changement en cours on boucle jusqu'à avoir un résultat
					vListSol = null;
				}
			}
			// On passe aux autres critères, s'il reste des solutions. 
			// Tag racine et xpath s'ils sont marqués comme xml.
			if(pStream != null && vSomeAreXmlType){

			// This branch is reached even when the name pass left no candidates; the loops then do
			// nothing.
			Document vDom = pStream.getDom(pUri);
			if(vDom != null){
				Element vElemRoot = vDom.getDocumentElement();
				String vTagRoot = vElemRoot.getNodeName();
				String vTagRootNs = vElemRoot.getNamespaceURI();
				String vLocalName = vElemRoot.getLocalName();
				// The index advances only when the entry stays, because remove(i) shifts the next
				// entry into slot i.
				for(int i = 0; i < vListSol.size();){
					XSol vSol = vListSol.get(i);
					IItemType vItemType = vSol.fItemType;
					int vResMatch = 0;
					try{
						vResMatch = vSol.fIdentif.hMatchXmlTagRoot(vTagRoot, vTagRootNs, vLocalName);
					} catch (Exception e){
						if (sTrace.isEnabled()) LogMgr.publishException(e,"Echec à l'identification du type d'item par le tag racine de l'item "+pUri+" avec le module "+vItemType);
					}
					// La solution n'est pas bonne
					if(vResMatch == 0)
						vListSol.remove(i);
					else{ 
						if(vResMatch > vSol.fResultMatch)
							vSol.fResultMatch = vResMatch;
						i++;
					}
				}
				for(int i = 0; i < vListSol.size();){
					XSol vSol = vListSol.get(i);
					IItemType vItemType = vSol.fItemType;
					int vResMatch = 0;
					try{
						// Le contexte xpath vient du stream.
						vResMatch = vSol.fIdentif.hMatchXpath(pStream.getXPathContext(), vDom);
					} catch (Exception e){
						if (sTrace.isEnabled()) LogMgr.publishException(e,"Echec à l'execution de la requete XPath pour identifier l'item " + pUri + " avec le module " + vItemType);
					}	
					// La solution n'est pas bonne
					if(vResMatch == 0)
						vListSol.remove(i);
					else{ 
						if(vResMatch > vSol.fResultMatch)
							vSol.fResultMatch = vResMatch;
						i++;
					}
				}
			} else 
				// Pas de DOM : on écarte les solutions xml
				for(int i = 0; i < vListSol.size();)
					if(vListSol.get(i).fIdentif.hIsXmlType())
						vListSol.remove(i);
					else
						i++;
			}
			// On fait ensuite le stream, s'il est accessible.
			if(pStream != null){
				// The stream pass runs whether or not XML candidates existed, and its exceptions
				// are not caught per candidate.
				for(int i = 0; i < vListSol.size();){
					XSol vSol = vListSol.get(i);
					int vResMatch = vSol.fIdentif.hMatchStream(pStream.getCachedInputStream());
					// La solution n'est pas bonne
					if(vResMatch == 0)
						vListSol.remove(i);
					else{
						if(vResMatch > vSol.fResultMatch)
							vSol.fResultMatch = vResMatch;
						i++;
					}
				}
			}
			// Résultat final. On garde la ou les plus haute(s) résolutions
			if(vListSol.size() > 0 ){
				// The first pass finds the top score and the second collects its types. For
				// example, A 30, B 30 and C 20 give [A, B].
				int vMaxRes = 0;
				for(int i = 0; i < vListSol.size(); i++){
					XSol vSol = vListSol.get(i);
					if(vSol.fResultMatch > vMaxRes)
						vMaxRes = vSol.fResultMatch;
				}
				for(int i = 0; i < vListSol.size(); i++){
					XSol vSol = vListSol.get(i);
					// A type's default and mutation entries share the type, so the contains check
					// adds each type only once.
					if(vSol.fResultMatch == vMaxRes && !vResult.contains(vSol.fItemType))
						vResult.add(vSol.fItemType);
				}
			}
		}
		catch (Exception e) {
			// The cause is rethrown with the message attached instead of being wrapped.
			throw (Exception) LogMgr.addMessage(e, "Echec lors de l'identification de l'item.");
		}
		return vResult;
	}
	
	/**
	 * Filters using only each type's default module: name, then root tag and XPath when XML-typed
	 * and a DOM exists, then the stream. A type survives as long as no test returns zero, scores
	 * are otherwise ignored, and workspace iteration order is kept.
	 */
	public static final List<IItemType> findAllItemTypes(IHWorkspace pWsp, String pUri, String pContentType, StreamHandler pStream) throws Exception{
		ArrayList<IItemType> vListItemTypes = null;
		try{
			boolean vSomeAreXmlType = false;
			String vName = pUri != null ? HQCode.hGetCodeFromUri(pUri) : null;
			while(vListItemTypes == null){
				try{
					vListItemTypes = new ArrayList<IItemType>(64);
					for (final Iterator<? extends IItemType> i = pWsp.getItemTypes(); i.hasNext();){
						IItemType vItemType = i.next();
						try{
							final IHModuleIdentif vIdentif = vItemType.getModuleIdentif();
							// Types without an identification module are skipped, so
							// getModuleIdentif() is non-null for every listed type in the later
							// passes.
							if((vIdentif != null) && (vIdentif.hMatchName(pUri, vName, pContentType) != 0)){
								vListItemTypes.add(vItemType);
								if (!vSomeAreXmlType) vSomeAreXmlType = vIdentif.hIsXmlType();
							}
						} catch (Exception e){
							if (sTrace.isEnabled()) LogMgr.publishException(e,"Anomalie lors de l'identification d'un item par son nom (" + pUri + ") dans le module : " + vItemType);
						}
					}
				}
				catch(ConcurrentModificationException ex){
					vListItemTypes = null;
				}
			}
			if(pStream != null && vSomeAreXmlType && vListItemTypes != null){
				Document vDom = pStream.getDom(pUri);
				if(vDom != null){
					Element vElemRoot = vDom.getDocumentElement();
					String vTagRoot = vElemRoot.getNodeName();
					String vTagRootNs = vElemRoot.getNamespaceURI();
					String vLocalName = vElemRoot.getLocalName();
					// A type survives this pass only with a non-zero root-tag score; a failing
					// module leaves the score at zero and drops the type.
					for(int i = 0; i < vListItemTypes.size();){
						IItemType vItemType = vListItemTypes.get(i);
						int vResMatch = 0;
						try{
							vResMatch = vItemType.getModuleIdentif().hMatchXmlTagRoot(vTagRoot, vTagRootNs, vLocalName);
						} catch (Exception e){
							if (sTrace.isEnabled()) LogMgr.publishException(e,"Echec à l'identification du type d'item par le tag racine de l'item "+pUri+" avec le module "+vItemType);
						}
						// La solution n'est pas bonne
						if(vResMatch == 0)
							vListItemTypes.remove(i);
						else
							i++;
					}
					for(int i = 0; i < vListItemTypes.size();){
						IItemType vItemType = vListItemTypes.get(i);
						int vResMatch = 0;
						try{
							// Le contexte xpath vient du stream.
							vResMatch = vItemType.getModuleIdentif().hMatchXpath(pStream.getXPathContext(), vDom);
						} catch (Exception e){
							if (sTrace.isEnabled()) LogMgr.publishException(e,"Echec à l'execution de la requete XPath pour identifier l'item " + pUri + " avec le module " + vItemType);
						}	
						// La solution n'est pas bonne
						if(vResMatch == 0)
							vListItemTypes.remove(i);
						else
							i++;
					}
				} else 
					// Pas de DOM : on écarte les types xml
					for(int i = 0; i < vListItemTypes.size();){
						IItemType vItemType = vListItemTypes.get(i);
						// Without a DOM, XML-typed entries are removed and the rest go on to the
						// stream test.
						if(vItemType.getModuleIdentif().hIsXmlType())
							vListItemTypes.remove(i);
						else
							i++;
					}
			}
			// The stream test applies to every remaining type, XML or not.
			if(pStream != null && vListItemTypes != null){
				for(int i = 0; i < vListItemTypes.size();){
					IItemType vItemType = vListItemTypes.get(i);
					int vResMatch = vItemType.getModuleIdentif().hMatchStream(pStream.getCachedInputStream());
					// La solution n'est pas bonne
					if(vResMatch == 0)
						vListItemTypes.remove(i);
					else
						i++;
				}
			}
		}
		catch (Exception e) {
			throw (Exception) LogMgr.addMessage(e, "Echec lors de l'identification de l'item.");
		}
		// The list is never null here, since the loop above ends only once it is built; it may be
		// empty.
		return vListItemTypes;
	}
	
	
}
