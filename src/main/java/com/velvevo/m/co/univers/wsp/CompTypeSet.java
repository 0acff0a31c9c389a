package com.velvevo.m.co.univers.wsp;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IHComposantTypeLoader;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.composant.LoadOnlyRootDefSaxException;
import com.velvevo.m.co.donnee.HContextDonnee;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.StreeDOMBuilder;
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic;

import eu.velvevo.fw.log.Chrono;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.log.TraceMgr;
import eu.velvevo.fw.log.TracePoint;
import eu.velvevo.fw.mem.MemoryMgr;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Holds the component types compiled from the FC files under one directory URI, plus the component
 * sets and root components built from them for each source URI.
 */
public class CompTypeSet {
	 
	static public boolean sLoadOnlyBsRootDefinition = false;
	
	static public TracePoint sTrace = TraceMgr.register(CompTypeSet.class.getName(), "Trace la compilation des composants-types.");
	static public String sCodeCompTypeRoot = "_root";
	
	protected WContenuMgrWsp fContenuMgr = null;
	protected String fUriJeuFc = null;
	protected String fUriFcs = null;
	protected String fUriReFo = null;
	protected List fCompTypes = null;
	protected IHComposantType fCompTypeRoot = null;
	protected HashMap fMapCompSetByUri = new HashMap();
	protected HashMap fMapUriById = new HashMap();
	protected HashMap fMapCompRootByUri = new HashMap();
	protected long fLastUsed = 0;	 
	protected long fLastId = 0;
	
	/**
	 * With "x/ws/" or "x/ws" alike, fUriFcs becomes "x/ws" and fUriReFo becomes "x/ws/_common".
	 */
	public CompTypeSet(WContenuMgrWsp pContenuMgr, String pUriJeuFc) throws Exception {
		fContenuMgr = pContenuMgr;
		fUriJeuFc = pUriJeuFc;
		if(fUriJeuFc.endsWith("/")) {
			fUriFcs = fUriJeuFc.substring(0, fUriJeuFc.length() - 1);
			fUriReFo = fUriJeuFc.concat("_common");
		} else {
			fUriFcs = fUriJeuFc;
			fUriReFo = fUriJeuFc.concat("/_common");
		}
	}
	
	/** Retourne le jeu de composant pour cet uri. La map peut associer à l'uri un id 
	 * au lieu de l'objet qd ce dernier a ete déréférencé. Cet id est alors utilisé pour remplacer à nouveau l'id par l'objet.
	 */
	public ComposantsSet hGetComposantsSet(String pUri) throws Exception {
		Object oCompSetOrId = null;
		String id;
		String uri;
		synchronized(fMapCompSetByUri) {
			uri = pUri;
			oCompSetOrId = fMapCompSetByUri.get(uri);
			if(oCompSetOrId != null) {
				if(oCompSetOrId instanceof ComposantsSet) {
					return (ComposantsSet) oCompSetOrId;
				} else {
					// The set was purged: it is rebuilt under its previous id.
					id = (String) oCompSetOrId;
				}
			} else {
				// Ids "c0", "c1", ... are generated under the fMapCompSetByUri lock, so they are
				// unique within this instance. The shown code only ever adds to fMapUriById, so an
				// id still resolves after its set is purged.
				id = "c" + fLastId ++;
				fMapUriById.put(id, pUri);
			}
			// A new set has fComps null and fSourceLastModif -1, so its first hGetComposants call
			// builds it.
			ComposantsSet composantSet = new ComposantsSet(); 
			composantSet.fId = id;
			composantSet.fSource = SrcFeaturePaths.findNodeByPath(fContenuMgr.fUnivers.hGetEspaceSources(), pUri, false);
			fMapCompSetByUri.put(uri, composantSet);
			return composantSet;
		}
	}
	
	/**
	 * Returns null for an unknown id. A purged set is rebuilt through hGetComposantsSet.
	 */
	public ComposantsSet hGetComposantsSetById(String pIdCompSet) throws Exception {
		String uri = (String) fMapUriById.get(pIdCompSet);
		if(uri != null) {
			return hGetComposantsSet(uri);
		} else {
			return null;
		}
	}
	
	/**
	 * Root components are removed on purge or when the root type is replaced, so a fresh one is
	 * created here on the next request.
	 */
	public ComposantRoot hGetComposantRoot(String pUri) throws Exception {
		String uri = pUri;
		synchronized(fMapCompRootByUri) {
			ComposantRoot composantRoot = (ComposantRoot) fMapCompRootByUri.get(uri);
			if(composantRoot != null) {
				return composantRoot;
			}
			composantRoot = new ComposantRoot();
			composantRoot.fSource = SrcFeaturePaths.findNodeByPath(fContenuMgr.fUnivers.hGetEspaceSources(), pUri, false);
			fMapCompRootByUri.put(uri, composantRoot);
			return composantRoot;
		}
	}
		
	/**Permet la recharge des FC uniquement si leur source (ou leurs différentes ressources) a ete modifié.
	 * @param pForceReload Force la vérification des FC même si elles sont déjà chargées
	 */
	public synchronized void hLoadComposantTypes(boolean pForceReload) throws Exception {
		// This is updated on every call, even when nothing is reloaded.
		fLastUsed = System.currentTimeMillis();
		if(pForceReload || fCompTypes == null) {
			Chrono chrono = sTrace.isEnabled() ? new Chrono().begin() : null;
			// Re-listage du répertoire, fichier parfois créé
			SrcFeatureRefresh.refresh(SrcFeaturePaths.findNodeByPath(fContenuMgr.fUnivers.hGetEspaceSources(), fUriJeuFc, false));
			// Liste des fichiers
			List listFiles = fContenuMgr.fUnivers.hGetEspaceSources().findContentByUri(fUriFcs).listChildrenNames(null, 1);
			List newCompsType = new ArrayList(listFiles.size());
			// Snapshot of the previous types, matched by file name while newCompsType is built.
			IHComposantType[] oCompTypes = fCompTypes != null ? (IHComposantType[]) fCompTypes.toArray(new IHComposantType[fCompTypes.size()]) : null;
			for(int iFile = 0; iFile < listFiles.size(); iFile++) {
				String fileName = (String) listFiles.get(iFile);
				// This length check plus endsWith matches exactly "<fUriFcs>/<fileName>". For
				// example, with fUriFcs "/a/fc" (5 chars) and "x.fc" (4), the length is 10, so
				// "/a/fc/x.fc" matches but "/a/fc/ax.fc" (11) does not.
				int uriLengthToMatch = fUriFcs.length() + fileName.length() + 1;
				boolean hasCreatedCompType = false;
				if(oCompTypes != null) {
					// Index -1 stands for fCompTypeRoot, which is kept outside fCompTypes, so the
					// root FC is matched and checked for changes like the others.
					for(int i = -1; i < oCompTypes.length; i++) {
						
						IHComposantType oCompType = (i == -1) ? fCompTypeRoot : oCompTypes[i];
						if(oCompType != null) {
							XInfoCompType info = (XInfoCompType) oCompType.wGetContenuMgrInfo();
							String uriFc = info.fSourceFc.getSrcUri();
							if(uriLengthToMatch == uriFc.length() && uriFc.endsWith(fileName)) {
								// A reload is needed if the FC itself or any resource it used is
								// updated or has an unknown date. The loop stops at the first such
								// resource.
								boolean mustReloadCompType = SrcFeatureRefresh.isUpdatedOrUnknown(info.fSourceFc, info.fSourceFcLastModif);
								if(!mustReloadCompType && info.fSourceResUsed != null) {
									for(int k = 0; k < info.fSourceResUsed.size(); k++) {
										mustReloadCompType = SrcFeatureRefresh.isUpdatedOrUnknown((ISrcNode) info.fSourceResUsed.get(k), info.fSourceResUsedLastModif[k]);
										if(mustReloadCompType) break;
									}
								}
								// This is set even when the reload fails, so an existing FC that
								// is no longer recognised is not parsed a second time as a new
								// file. Its old type is then dropped from the new list.
								hasCreatedCompType = true;
								if(mustReloadCompType) {
									IHComposantType compTypeCreated = xLoadCompType(info.fSourceFc);
									if(compTypeCreated != null) {
										xAddCompType(compTypeCreated, newCompsType, oCompType);
									} else {
										LogMgr.publishException("La feuille de comportement d'url '"+info.fSourceFc.getSrcUri()+"' n'a pas été reconnue (aucun composant-type créé).");
									}
								} else {
									// Composant-type inchangé : on le conserve.
									newCompsType.add(oCompType);
								}
								if(i > 0) {
									oCompTypes[i] = null;
								}
									
							}
						}
					}
				}
				// No previous type matched this file. A null old type makes each live set only
				// queue the new type.
				if(!hasCreatedCompType) {
					// Le composant-type n'existe pas encore: on le creé.
					String uriFc = fUriFcs + "/" + fileName;
					IHComposantType compTypeCreated = xLoadCompType(SrcFeaturePaths.findNodeByPath(fContenuMgr.fUnivers.hGetEspaceSources(), uriFc, false));
					if(compTypeCreated != null) {
						xAddCompType(compTypeCreated, newCompsType, null);
					} else {
						LogMgr.publishException("La feuille de comportement d'url '"+uriFc+"' n'a pas été reconnue (aucun composant-type créé).");
					}
				}
			}
			
			// On extrait le composant-type racine de la liste
			int i = 0;
			// The root type can reach this list through the unchanged branch above. It is moved
			// out here so that fCompTypes never holds it. After a removal, i is not advanced
			// because the next element has shifted into i.
			while (i < newCompsType.size()) {
				IHComposantType compType = (IHComposantType) newCompsType.get(i);
				if( compType.hGetCode().equals(sCodeCompTypeRoot)) {
					fCompTypeRoot=compType;
					newCompsType.remove(i);
					continue;
				}
				i++;
			}
			
			fCompTypes = newCompsType;
			if(chrono != null) {
				sTrace.publishDebug("Chrono LoadCompTypes : " + chrono.end().computeResults());
			}
		}
	}
	
	/**
	 * Rough estimate of 300000 per type; for example, 10 types give 3000000.
	 */
	public long hEvalMemory() {
		long size = 0;
		if(fCompTypes != null) {
			size = fCompTypes.size() * 300000;
		}
		return size;
	}
	
	public long hEvalMemoryAllComp() {
		long size = 0;
		synchronized (fMapCompSetByUri) {
			for(Iterator iterator = fMapCompSetByUri.values().iterator(); iterator.hasNext();) {
				Object compSetOrId = iterator.next();
				// Jeu déjà purgé : seul son id est conservé
				if(!(compSetOrId instanceof ComposantsSet)) continue;
				ComposantsSet compSet = (ComposantsSet) compSetOrId;
				size += compSet.hEvalMemory();
			}
		}
		// 100000 per root component, the same figure that ComposantRoot.hEvalMemory returns.
		size += fMapCompRootByUri.size() * 100000;
		return size;
	}
	
	/**
	 * Entries whose fLastUsedComp is 0 are never purged, and the threshold is strict. Component
	 * sets are replaced by their id, while root components are removed outright. Returns the
	 * estimated number of bytes freed.
	 */
	public long hFreeCompByLastUse(long pLastUsedThreashold) {
		long size = 0;
		synchronized (fMapCompSetByUri) {
			for(Iterator iterator = fMapCompSetByUri.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				// Jeu déjà purgé : seul son id est conservé
				if(!(entry.getValue() instanceof ComposantsSet)) continue;
				ComposantsSet compSet = (ComposantsSet) entry.getValue();
				if(compSet.fLastUsedComp < pLastUsedThreashold && compSet.fLastUsedComp != 0) {
					size += compSet.hEvalMemory();
					// Replace CompSet by its id for a news create if needed
					entry.setValue(compSet.fId); 
					if(MemoryMgr.sTrace.isEnabled()) {
						MemoryMgr.sTrace.publishDebug("Purge de "+compSet.toString()+" car non utilisé depuis : "+new Date(compSet.fLastUsedComp));
					}
				}
			}
		}
		synchronized (fMapCompRootByUri) {
			for(Iterator it = fMapCompRootByUri.values().iterator(); it.hasNext();) {
				ComposantRoot compSet = (ComposantRoot) it.next();
				if(compSet.fLastUsedComp < pLastUsedThreashold && compSet.fLastUsedComp != 0) {
					size += compSet.hEvalMemory();
					// Iterator.remove is the only way to drop an entry while iterating over the
					// map.
					it.remove(); 
					if(MemoryMgr.sTrace.isEnabled()) {
						MemoryMgr.sTrace.publishDebug("Purge de "+compSet.toString()+" car non utilisé depuis : "+new Date(compSet.fLastUsedComp));
					}
				}
			}
		}
		return size;
	}
	
	/**
	 * Returns null if the FC declares no component type. LoadOnlyRootDefSaxException ends parsing
	 * after the root definition, and the type is still marked loaded. The pooled reader is
	 * returned in every case.
	 */
	protected IHComposantType xLoadCompType(ISrcNode pSourceFc) throws Exception {
		// Initialiser le SaxHandler
		XMLReader xr = xGetXmlReader();
		XFcSaxHandler xParseFC = new XFcSaxHandler(this, sLoadOnlyBsRootDefinition );
		xParseFC.hSetXmlReader(xr);
        InputSource sourceFC = null;
		try {
			// Créer et configurer un entityResolver adapté à la feuille de comportement
			// pour qu'il puisse résoudre les URL relatives au fichier.
			SrcFeaturePaths.SrcNodeResolver resolver=SrcFeaturePaths.newSrcNodeResolver(pSourceFc, null);
			xParseFC.hSetDocSourceFc(resolver);
			sourceFC = new InputSource(pSourceFc.newInputStream(false));
			sourceFC.setSystemId(SrcFeaturePaths.getXmlSystemId(resolver));
	        xr.setEntityResolver(resolver);
	        xr.setContentHandler(xParseFC);
	        xr.parse(sourceFC);
	        if(xParseFC.fCompType != null) {
                ((XInfoCompType)xParseFC.fCompType.wGetContenuMgrInfo()).setLoaded();
            }
			if(sTrace.isEnabled()) {
				sTrace.publishDebug("Compilation de la FC : " + pSourceFc);
			}
		}	catch(LoadOnlyRootDefSaxException lord) {
            if(xParseFC.fCompType != null) {
                ((XInfoCompType)xParseFC.fCompType.wGetContenuMgrInfo()).setLoaded();
            }          
        } catch(Exception e) {
            if (sourceFC != null && sourceFC.getByteStream() != null) {
                // Fermeture du fichier exceptionnelle
                // La fermeture c'est faite dans le parser en condition normal. 
                sourceFC.getByteStream().close();
            }
			// The stream is closed here only on failure; a successful parse closes it itself.
			throw (Exception) LogMgr.addMessage(e,"Echec à la lecture de la feuille de comportement '"+pSourceFc+"'.");
		}	finally {
			// On recycle le XMLReader pour les prochains appel a FCParser.
			xFreeXmlReader(xr);
		}
		return xParseFC.fCompType;
	}
	
	/**
	 * A root type is not added to the list. Instead it clears every root component, so
	 * hGetComposantRoot creates new ones. A non-root type is pushed into every live set: with
	 * replaceCompType when wEqualsDefRoots holds, otherwise by removing the old type and queueing
	 * the new one. Purged sets, stored as ids, are skipped.
	 */
	protected void xAddCompType(IHComposantType pCompType, List pListCompTypes, IHComposantType pOldCompType) {
		if(pCompType.hGetCode().equals(sCodeCompTypeRoot)) {
			fCompTypeRoot = pCompType;
			synchronized (fMapCompRootByUri) {
				fMapCompRootByUri.clear();
			}
		} else {
			boolean restartInstance = false;
			if(pOldCompType != null) {
				// Y a-t-il une redéfinition d'une définition root
				restartInstance = pOldCompType.wEqualsDefRoots(pCompType);
			}
			pListCompTypes.add(pCompType);
			List compSets = new ArrayList();
			synchronized (fMapCompSetByUri) {
				for(Iterator it = fMapCompSetByUri.values().iterator(); it.hasNext();) {
					Object compSetOrId = it.next();
					// Jeu déjà purgé : seul son id est conservé
					if(compSetOrId instanceof ComposantsSet) compSets.add(compSetOrId);
				}
			}
			// Each set is changed under its own lock, taken outside the map's lock: hGetComposants
			// holds the set's lock while building components, which may take the map's lock.
			for(Iterator it = compSets.iterator(); it.hasNext();) {
				ComposantsSet compSet = (ComposantsSet) it.next();
				synchronized (compSet) {
					if(pOldCompType != null) {
						if(restartInstance) {
							compSet.replaceCompType(pOldCompType, pCompType);
						} else {
							compSet.removeCompType(pOldCompType);
							compSet.addNewCompType(pCompType);
						}
					} else {
						compSet.addNewCompType(pCompType);
					}
				}
			}
		}
	}
	
	/**
	 * Each reader taken here must be returned through xFreeXmlReader, which every caller does in a
	 * finally block.
	 */
	final static protected XMLReader xGetXmlReader() throws Exception {
		return HPoolXmlReader.hGet().hGetXmlReader(true, false);
	}

	final static protected void xFreeXmlReader(XMLReader pXr) {
		HPoolXmlReader.hGet().hFreeXmlReader(pXr);
	}
	
	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append("<jeuFc uri=\"").append(fUriJeuFc).append("\"/>");
		return ret.toString();
	}

	/**
	 * A cached DOM is used when available. Returns null when the source gives no stream. The
	 * document is marked complete only after a full parse.
	 */
	protected Document xGetDocument(ISrcNode pUri) throws Exception {
		Document doc = SrcFeatureCachedObjects.getDom(pUri, false);
		if(doc == null) {
			if(CompTypeSet.sTrace.isEnabled()) {
				CompTypeSet.sTrace.publishDebug("Compilation du contenu : " + pUri);
			}
			InputStream inStream = pUri.newInputStream(false);
			if(inStream != null) {
				XMLReader xr = xGetXmlReader();
				InputSource source = new InputSource();
				try {
					xr.setEntityResolver(SrcFeaturePaths.newSrcNodeResolver(pUri, null));
					source.setByteStream(inStream);
					source.setSystemId(SrcFeaturePaths.getXmlSystemId(pUri));
					doc = new DocumentImpl(false);
					StreeDOMBuilder strBuilder = new StreeDOMBuilder((DocumentImpl)doc);
					xr.setContentHandler(strBuilder);
					// Registering the builder as lexical handler passes comments, CDATA and DTD
					// events to the DOM as well.
					xr.setProperty("http://xml.org/sax/properties/lexical-handler", strBuilder);
					xr.parse(source);
					inStream.close();
					((DocumentImpl)doc).setComplete(true);
				} catch(Exception e) {
					if(inStream != null) {
						inStream.close();
					}
					throw (Exception) LogMgr.addMessage(e,"Le parsing du fichier "+pUri+" de l'espace source a échoué.");
				} finally {
					// On recycle le XMLReader pour les prochains appel a FCParser.
					xFreeXmlReader(xr);
				}
			}
		}
		return doc;
	}
	
	/**
	 * Completes a type that was loaded only up to its root definition. The previous loading is
	 * reset first, and setLoaded is called only after a successful parse.
	 */
	protected void xReLoadCompType(IHComposantType pCompType) throws Exception {
		// Initialiser le SaxHandler
		XMLReader xr = xGetXmlReader();
		IHComposantTypeLoader loaderCompType = (IHComposantTypeLoader) pCompType.hGetClasseComposant().hGetLoaderClasse().newInstance();
		XInfoCompType infoCompType = (XInfoCompType) pCompType.wGetContenuMgrInfo();
		// On efface le chargement présecedemment fait
		infoCompType.reset();
		
		SrcFeaturePaths.SrcNodeResolver resolverForFcC = SrcFeaturePaths.newSrcNodeResolver(infoCompType.fSourceFc, (ISrcAliasResolver) pCompType);
		HContextDonnee contexteCompoParseur = new HContextDonnee(resolverForFcC, new PrefixResolverStatic(null));
        InputSource sourceFC = null;
		try {
			loaderCompType.hSetCompType(pCompType);
			loaderCompType.hSetContextDonnee(contexteCompoParseur);
			loaderCompType.initSaxHandlerForRoot(xr);
			sourceFC = new InputSource(resolverForFcC.newInputStream(false));
			sourceFC.setSystemId(SrcFeaturePaths.getXmlSystemId(resolverForFcC));
	        xr.setEntityResolver(resolverForFcC);
	        xr.parse(sourceFC);
	        infoCompType.setLoaded();
	        if(sTrace.isEnabled()) {
				sTrace.publishDebug("Re-compilation de la FC : " + resolverForFcC);
			}
		} catch(Exception e) {
			throw (Exception) LogMgr.addMessage(e,"Echec à la lecture de la feuille de comportement '"+resolverForFcC+"'.");
		}	finally {
			// On recycle le XMLReader pour les prochains appel a FCParser.
			xFreeXmlReader(xr);
		}
	}
	
	/**
	 * Components built from one source document. fNewCompTypes queues the types added or replaced
	 * since the last build.
	 */
	public class ComposantsSet {
		protected ISrcNode fSource = null;		
		protected long fSourceLastModif = -1;
		protected String fId = null;
		protected List fComps = null;
		protected long fLastUsedComp = 0;
		protected List fNewCompTypes = null;
		
		public CompTypeSet getCompTypeSet() {
			return CompTypeSet.this;
		}
		
		public synchronized List hGetComposants(boolean pForceHRefresh) throws Exception {
			if(fComps == null || pForceHRefresh || fNewCompTypes != null) {
				// If the source changed, every type is rebuilt against the new document. Otherwise
				// only the types queued in fNewCompTypes are instantiated and appended to the
				// existing components.
				if(SrcFeatureRefresh.isUpdatedOrUnknown(fSource, fSourceLastModif)) {
					// On efface la precedente liste des composants de ce service
					if(fComps != null) {
						fComps.clear();
					} else {
						fComps = new ArrayList();
					}
					Document dom = xGetDocument(fSource);
					// A local reference keeps this loop on one list even if hLoadComposantTypes
					// assigns a new fCompTypes meanwhile.
					List compTypes = fCompTypes; // On prépare les composants pour ce service.
					if(dom != null) {
						for(int i = 0; i<compTypes.size(); i++) {
							IHComposantType compType = (IHComposantType) compTypes.get(i);
							if(compType.isOnlyRootDefinitionLoaded()) {
								// Doit-on créer un composant car imprtant le composant
								// ne doit a priori subir aucune modification ultérieure.
								if(compType.hIsComposantPrincCreatable(dom, fSource, this)) {
									// A type loaded only up to its root definition is fully
									// reloaded only when it will actually create a component for
									// this document.
									xReLoadCompType(compType);
									compType.hCreateComposantPrinc(dom, fSource, this);
								}
							} else {
								compType.hCreateComposantPrinc(dom, fSource, this);
							}
						}
					}
					// On sauve la date de la source.
					fSourceLastModif = fSource.getLastModif();	 
					// The full rebuild covered every type, so the queue is emptied.
					fNewCompTypes = null; // La liste des comptypes est la même qu'auparavant. 
				} else if(fNewCompTypes != null && fNewCompTypes.size() > 0) {
					Document dom = xGetDocument(fSource);
					for(int iNewCT = 0; iNewCT < fNewCompTypes.size(); iNewCT++ ) {
						IHComposantType compType = (IHComposantType) fNewCompTypes.get(iNewCT);
						if(compType.isOnlyRootDefinitionLoaded()) {
							// Doit-on créer un composant car imprtant le composant
							// ne doit a priori subir aucune modification ultérieure.
							if(compType.hIsComposantPrincCreatable(dom, fSource, this)) {
								xReLoadCompType(compType);
								compType.hCreateComposantPrinc(dom, fSource, this);
							}
						} else {
							compType.hCreateComposantPrinc(dom, fSource, this);
						}
					}
					// On sauve la date de la source.
					fSourceLastModif = fSource.getLastModif();	 
					fNewCompTypes = null; // La liste des comptypes est la même qu'auparavant. 
				}
			}
			return fComps;
		}
		
		/**
		 * fComps must already exist, since no null check is made.
		 */
		public void xAddComp(IWComposant pComp) {
			fComps.add(pComp);
		}
		 
		/**
		 * A utiliser si le composant-type vient d'etre ajouté.
		 * Cette méthode sera utilisée à hGetComposants pour déterminer s'il faut instancier ou non le
		 * CompType si le docSource du composan-set n'a pas été modifié.
		 */
		public void addNewCompType(IHComposantType pCompType) {
			if(fNewCompTypes == null) {
				fNewCompTypes = new ArrayList(); 
			}
			fNewCompTypes.add(pCompType);
		}
		
		/**
		 * A utiliser si le composant-type vient d'etre supprimé.
		 */
		public void removeCompType(IHComposantType pCompType) {
			if(fNewCompTypes != null) {
				// The index advances only when nothing is removed, because a removal shifts the
				// next element into i. Types are compared by identity.
				for(int i = 0; i < fNewCompTypes.size();) {
					if(fNewCompTypes.get(i) == pCompType) {
						// Si le compType devait etre remplacé alors il est 
						// traité comme s'il était inconnu car l'autre n'a jamais 
						// eu le temps d'être instancié.
						fNewCompTypes.remove(i);
					} else {
						i++;
					}
				}
			}
			if(fComps != null) {
				for(int i = 0; i < fComps.size();) {
					if (((IWComposant) fComps.get(i)).hGetComposantType() == pCompType) {
						fComps.remove(i);						
					} else {
						i++;
					}
				}
			}
		}
		
		/**
		 * A utiliser si le composant-type vient d'etre modifié.
		 */
		public void replaceCompType(IHComposantType pOldCompType, IHComposantType pNewCompType) {
			boolean isAlreadyReencoutreTheCompType = false;
			if(fNewCompTypes != null) {
				// Only the first queued occurrence is replaced, and then the existing components
				// are left alone.
				for(int i = 0; i < fNewCompTypes.size(); i++) {
					if(fNewCompTypes.get(i) == pOldCompType) {
						// Si le compType devait etre remplacé alors il est 
						// traité comme s'il était inconnu car l'autre n'a jamais 
						// eu le temps d'être instancié.
						fNewCompTypes.set(i, pNewCompType);
						isAlreadyReencoutreTheCompType = true;
						break;
					} 
				}
			}
			if(!isAlreadyReencoutreTheCompType && fComps != null) {
				for(int i = 0; i < fComps.size();) {
					if (((IWComposant) fComps.get(i)).hGetComposantType() == pOldCompType) {
						// A chaque intervention d'un composant-type on le réinstancie pour l'instant.
						fComps.remove(i);
						// One queue entry is added for each removed component.
						this.addNewCompType(pNewCompType);
					} else {
						i++;
					}
				}
			}
		}
		
		public long hEvalMemory() {
			long size = 0;
			if(fComps != null) {
				// 100000 per component.
				size = fComps.size() * 100000; 
			}
			return size;
		}
		
		public String toString() {
			StringBuffer ret = new StringBuffer();
			ret.append("Composants issus de ").append(fSource);
			return ret.toString();
		}
	}
	
	public class ComposantRoot {
		protected ISrcNode fSource = null;
		protected long fSourceLastModif = -1;
		protected IWComposant fComp = null;
		protected long fLastUsedComp = 0;
		
		public CompTypeSet getCompTypeSet() {
			return CompTypeSet.this;
		}
		
		public long hEvalMemory() {
			return 100000;
		}
		
		public String toString() {
			StringBuffer ret = new StringBuffer();
			ret.append("Composant racine issus de ").append(fSource);
			return ret.toString();
		}
		
		public IWComposant hGetComposantRoot(boolean pForceHRefresh) throws Exception {
			// A rebuild happens only if the component is missing or forced, a root type is known,
			// and the source changed or has an unknown date. The type sets fComp back through
			// xSetComp. Returns null while there is no root type.
			if(( fComp == null || pForceHRefresh) && fCompTypeRoot != null  && SrcFeatureRefresh.isUpdatedOrUnknown(fSource, fSourceLastModif)) {
				Document dom = xGetDocument(fSource);
				if(fCompTypeRoot.isOnlyRootDefinitionLoaded()) {
					// Doit-on créer un composant car imprtant le composant
					// ne doit a priori subir aucune modification ultérieure.
					if(fCompTypeRoot.hIsComposantPrincCreatable(dom, fSource, this)) {
						xReLoadCompType(fCompTypeRoot);
						fCompTypeRoot.hCreateComposantPrinc(dom, fSource, this);
					}
				} else {
					fCompTypeRoot.hCreateComposantPrinc(dom, fSource, this);
				}
				// On sauve la date de la source.
				fSourceLastModif = fSource.getLastModif();	 
			}
			return fComp;
		}
		
		public void xSetComp(IWComposant pComp) {
			fComp = pComp;
		}
	}
}
