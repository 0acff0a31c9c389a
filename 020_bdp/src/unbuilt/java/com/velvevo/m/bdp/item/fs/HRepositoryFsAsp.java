package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.co.domain.IDomainMgr;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.m.co.user.ThreadUser;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.mem.HMemoryMgr;
import com.velvevo.s.fw.mem.IHMemoryOwner;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.utils.stream.HStream;
import com.velvevo.s.updt.IUpdtMgr;
import org.apache.xml.serialize.XMLSerializer;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Un repository File System App Server.
 */
public class HRepositoryFsAsp extends HRepositoryFs2 implements IHMemoryOwner, IDomainMgr {

   // Le nom de la clé utilisée dans les UserInfo
   public static String sUserAttDomainKey = "domain";
   // Le nom de fichier de la clé du domaine
   public static String sNameFileDomainKey = ".domainkey";
   // Le nom du dossier wsp
   public static String sNameFolderWsp = "wsp";
   // Le nombre de minutes d'inactivité du domaine avant d'être déchargé en priorité minimale
   public static int sTimeToUnloadForMinPriority = 120;
   // Le nombre de minutes d'inactivité du domaine avant d'être déchargé en priorité maximale
   public static int sTimeToUnloadForMaxPriority = 10;

   
   // Map contenant les domaines chargés (clé : le code du domaine)
   protected Map fLoadedDomains = new HashMap();
   
   // Dossier contenant les dossiers représentant les domaines
   protected IHSource fRootDomains = null;
   // Racine alternative pour les générations (sinon le générations sont dans les domaines)
   protected IHSource fRootGenerations = null;
   // Racine alternative pour les données privées (sinon elles sont dans les domaines)
   protected File fRootPrivateDatas = null;
   /**
    * Alternative root for transform caches; otherwise they live inside each domain.
    */
   protected File fRootTransfCache = null;

   protected String fTplDomainKey = null;
   /**
    * Rights given to the creating user on every workspace copied from the template domain.
    */
   protected String fTplDomainWspAccess = "AdminWsp Read UpdateWspType Write";
   
   
   // Faut-il filtrer les clé de domaines pour les utiliser comme nom des dossiers domaines.
   protected boolean fFilterDomainKey = false;
   
	// Workspaces déjà existant à créer pour un nouveau domaine.
   protected List fDefaultWspsForNewDomain = new ArrayList();   
   // Liste d'écouteur d'événement sur les domaines
   protected List fDomainListeners = new ArrayList();

   /**
    * Un domaine utilisé en mode asp.
    */
   public static class DomainAsp extends HRepositoryFs2.DomainFs2{
      // Le codeDomain, et donc le code du dossier représentant le domaine
      protected String fDomainKey;
      // Date de la dernière requête utilisant le domaine
      protected volatile long fLastUsed;
      public DomainAsp(String pDomainKey, HRepositoryFsAsp pRepos, IHSource pRootDomain){
         super(pRepos);
         fDomainKey = pDomainKey;
         // Stamped at creation so that a domain just loaded is not idle in the eyes of
         // hFreeMemory.
         fLastUsed = System.currentTimeMillis();
         fRootInternData = pRootDomain;
         fListWsp = new ArrayList();
      }
      
      protected void initSources() throws Exception {
         HRepositoryFsAsp vRepos = (HRepositoryFsAsp)fRepos; 
         fWspListSource = fRootInternData.hFindElemByPath(sWspListPath);
         fFolderWspContents = fRootInternData.hFindRootSource(sNameFolderWsp);
         String vDomainRelativePath = fRootInternData.hGetUri();
         // Keeps the last two segments of the URI. With a filtered key, ".../ab12cd/x7k" gives
         // "ab12cd/x7k". That path keys the domain under the alternative roots below.
         vDomainRelativePath = vDomainRelativePath.substring(vDomainRelativePath.lastIndexOf('/', vDomainRelativePath.lastIndexOf('/') - 1) + 1);
         if (vRepos.fRootGenerations != null){
            fFolderGenerations = vRepos.fRootGenerations.hFindRootSource(vDomainRelativePath);
         }else{
            fFolderGenerations = fRootInternData.hFindRootSource(sNameFolderGen);
         }
         if (vRepos.fRootPrivateDatas != null){
            fPrivateData = new File(vRepos.fRootPrivateDatas, vDomainRelativePath);
         }else{
            fPrivateData = new File(fRootInternData.hGetUrlFileFormat(), sPrivateDataPath);
         }
         if (vRepos.fRootTransfCache != null){
            fTransfCache = new File(vRepos.fRootTransfCache, vDomainRelativePath);
         }else{
            fTransfCache = new File(fRootInternData.hGetUrlFileFormat(), sTransformCachePath);
         }
      }
      
      /**
       * Returns a memory estimate: 200 per value returned by xRemoveWsp, 500 per handler and 500
       * for the domain. Two handlers, one loaded giving 10, come to 10*200+500+500+500 = 3500.
       */
      protected long xUnloadDomain() throws Exception {
         long vUnloadedMem = 0;
         synchronized(fListWsp){
            for (int i = 0; i < fListWsp.size(); i++) {
               HRepositoryFs2.WspHandlerSlave vWspHandler = (HRepositoryFs2.WspHandlerSlave)fListWsp.get(i);
               if (vWspHandler.fWsp != null) vUnloadedMem += fRepos.xRemoveWsp(vWspHandler.fWsp) * 200;
               vUnloadedMem += 500;
               // The i-- undoes the shift caused by remove, so every handler is visited and the
               // list ends up empty.
               fListWsp.remove(i--);
            }
         }
         return vUnloadedMem + 500;
      }
      
      /**
       * Unloads the items but keeps the handlers. Returns the total that the handlers report.
       */
      protected int xUnloadWspList()  throws Exception {
         int vUnloadedItem = 0;
         synchronized(fListWsp){
            for (int i = 0; i < fListWsp.size(); i++) {
               HRepositoryFs2.WspHandlerSlave vWspHandler = (HRepositoryFs2.WspHandlerSlave)fListWsp.get(i); 
               vUnloadedItem += vWspHandler.unload();
            }
         }
         return vUnloadedItem;
      }

      public String toString(){
         return "<domain key=\"" + fDomainKey + "\"/>";
      }
   }
   
   public HRepositoryFsAsp(){
      fServerMode = true;
   }
   
   protected DomainFs2 xGetDomain() {
      com.velvevo.m.co.user.IWUser vUser = ThreadUser.getUser();
      // On vérifie si l'utilisateur correspond à un domaine...
      if (vUser != null) {
         try {
            // The "domain" user attribute wins, and the account name is the fallback. Threads with
            // no user get the shared fDomain.
            String vDomainKey = (String)vUser.hGetAttribute(sUserAttDomainKey);
            if (vDomainKey == null)
               vDomainKey = vUser.hGetAccount();
            DomainFs2 vDomain = xGetDomain(vDomainKey);
            if (vDomain != null)
               return vDomain;
         } catch (Exception e) {
            // Rethrown as an Error because this method declares no checked exception.
            throw (Error)HLogMgr.hAddMessage(new Error(e), HLogMgr.hGetMessage(e));
         }
      }
      return fDomain;
   }

   /**
    * Charge le domaine en mémoire , et le retourne.
    * Si le domaine n'existe pas, le crée.
    * @param pDomainKey la clé du domaine
    * @return le Domain
    * @throws Exception si erreur lors du chargement du domaine
    */
   protected DomainAsp xGetDomain(String pDomainKey) throws Exception {
      // On cherche parmi les domaines déjà chargés
      synchronized(fLoadedDomains){
         DomainAsp vDomain = (DomainAsp)fLoadedDomains.get(pDomainKey);
         if (vDomain != null){
            // Each lookup refreshes fLastUsed, which keeps the domain out of hFreeMemory's idle
            // purge.
            vDomain.fLastUsed = System.currentTimeMillis();
            return vDomain;
         }
      }      
      // On synchronise sur fRootDomains afin de ne charger qu'un domaine
      synchronized (fRootDomains){
         // On cherche une deuxième fois, car un autre thread a pu charger le domaine
         // pendant que le Thread courant attendait
         synchronized(fLoadedDomains){
            // Second check after waiting on fRootDomains. Loading is serialised there, so a domain
            // is built once, while lookups of loaded domains go on under fLoadedDomains alone.
            DomainAsp vDomain = (DomainAsp)fLoadedDomains.get(pDomainKey);
            if (vDomain != null){
               vDomain.fLastUsed = System.currentTimeMillis();
               return vDomain;
            }
         }
         IHSource vDomainSource;
         String vPathDomain;
         // Recherche d'un domaine dans l'arborescence
         if (fFilterDomainKey){
            // Cas d'une domainsource qui est un sous dossier du root comprenant un fichier dont le contenu est la clé complète
            vPathDomain = xFilterDomainKey(pDomainKey);
            // Different keys can filter to the same folder name. Each subfolder holds a .domainkey
            // file with the full key, and only an exact match is loaded.
            vDomainSource = fRootDomains.hFindSource(vPathDomain);
            if (vDomainSource.hGetStatus() == 2){
               List vListDomain = new ArrayList();
               vDomainSource.hListSourceChilds(vListDomain);
               for (int i = 0; i < vListDomain.size(); i++) {
                  IHSource vDomainRoot = (IHSource)vListDomain.get(i);
                  try{
                     // Subfolders whose name starts with "~" are never candidates.
                     if (vDomainRoot.hGetName().startsWith("~")) continue;
                     IHSourceElem vDomainKeyFile = vDomainRoot.hFindElemByPath(sNameFileDomainKey);
                     String vDomainKey = HStream.hGetString(new InputStreamReader(vDomainKeyFile.hGetInputStream(),"UTF-8"));
                     if (! vDomainKey.equals(pDomainKey)) continue;               
                     return xLoadDomain(pDomainKey, vDomainRoot);
                  }catch(Exception e){
                     // An unreadable candidate is logged and the search goes on. If nothing
                     // matches, a new domain is created below.
                     HLogMgr.hPublishException(e, "Domain '" + vDomainRoot.hGetName() + "' is invalid.");
                  }
               }
            }
         }else{
            // Cas d'une domainsource qui est un sous dossier du root dont le nom est la clé complète
            vPathDomain = pDomainKey;
            vDomainSource = fRootDomains.hFindSource(vPathDomain);
            if (vDomainSource.hGetStatus() == 2){
               return xLoadDomain(pDomainKey, vDomainSource);
            }
         }
         return xCreateNewDomain(pDomainKey, vDomainSource);
      }
   }
   
   protected DomainAsp xLoadDomain(String pDomainKey, IHSource pRootDomain) throws Exception {
      DomainAsp vNewDomain = new DomainAsp(pDomainKey, this, pRootDomain);
      vNewDomain.initSources();
      // The workspace list is loaded before the domain goes into the map, so other threads never
      // see it half built.
      vNewDomain.xLoadWspList();
      synchronized(fLoadedDomains){
         fLoadedDomains.put(pDomainKey, vNewDomain);
      }
      return vNewDomain;
   }   
   
   protected DomainAsp xCreateNewDomain(String pDomainKey, IHSource pDomainSource) throws Exception {
      IHSource vRootDomain;
      if (fFilterDomainKey){
         // The subfolder gets a random name. The key is written in UTF-8, the same charset the
         // lookup reads it with.
         String vRootDomainPath = pDomainSource.hNewRandomFolder("");
         vRootDomain = pDomainSource.hFindSource(vRootDomainPath);
         IHSource vDomainKeyFile = vRootDomain.hFindSource(sNameFileDomainKey);
         vDomainKeyFile.hNewFile();
         Writer vStream = new OutputStreamWriter(vDomainKeyFile.hGetOutputStream(), "UTF-8");
         try{
            vStream.write(pDomainKey);
         }finally{
            vStream.close();
         }
      }else{
         vRootDomain = pDomainSource;
         vRootDomain.hNewFolder();         
      }      
      DomainAsp vNewDomain = new DomainAsp(pDomainKey, this, vRootDomain);
      vNewDomain.initSources();
      // The map lock is held while the template is copied. The template lookup re-enters it and
      // fRootDomains on this same thread.
      synchronized(fLoadedDomains){
         fLoadedDomains.put(pDomainKey, vNewDomain);
         xBuildDefaultDomainContent(vNewDomain);
         vNewDomain.xLoadWspList();
      }
      return vNewDomain;
   }
   
	protected void xBuildDefaultDomainContent(final DomainAsp pNewDomain) {
		// Nothing is copied when there is no template, or when the new domain is the template
		// itself, which would otherwise look itself up.
		if ((fTplDomainKey == null) || fTplDomainKey.equals(pNewDomain.fDomainKey))
			return;
		try {
			DomainAsp vTplDomain = xGetDomain(fTplDomainKey);
			if (vTplDomain != null) {
				pNewDomain.fFolderWspContents.hCopyFrom(vTplDomain.fFolderWspContents);
				java.io.OutputStream vOut = pNewDomain.fWspListSource.hGetOutputStream();
				try {
					InputStream vIn = vTplDomain.fWspListSource.hGetInputStream();
					if (vIn != null) {
						XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(false,false);
						try {
							XMLSerializer vSerializer = new XMLSerializer(vOut, null) {
								protected boolean fInAccess = false;
			
				    			public void startElement(String pNamespaceURI,
				    			String pLocalName,
				    			String pRawName,
				    			Attributes pAtts) throws SAXException {
									// The contents of every access element are dropped. Each
									// access element becomes one user entry for the current
									// account with fTplDomainWspAccess as rights. When either of
									// those is null, the access element is left out entirely.
									if (fInAccess)
										return;
									if (pRawName.equals("access")) {
										fInAccess = true;
										if (fTplDomainWspAccess != null) {
											com.velvevo.m.co.user.IWUser vUser = com.velvevo.m.co.user.ThreadUser.getUser();
											if (vUser != null) {
												AttributesImpl vAtts = new AttributesImpl();
												super.startElement(pNamespaceURI, pLocalName, pRawName, vAtts);
												vAtts.addAttribute(null, "account", "account", "CDATA", vUser.hGetAccount());
												vAtts.addAttribute(null, "rights", "rights", "CDATA", fTplDomainWspAccess);
												super.startElement(pNamespaceURI, "user", "user", vAtts);
												super.endElement(pNamespaceURI, "user", "user");
												super.endElement(pNamespaceURI, pLocalName, pRawName);
											}
										}
									} else
										super.startElement(pNamespaceURI, pLocalName, pRawName, pAtts);
								}
			
				    			public void endElement(String pNamespaceURI,
				    			String pLocalName,
				    			String pRawName) throws SAXException {
									// End tags inside an access element are swallowed. The access
									// end tag itself ends the skipping.
									if (fInAccess){
										if (pRawName.equals("access"))
											fInAccess = false;
									}else
										super.endElement(pNamespaceURI, pLocalName, pRawName);
								}
							};
							vReader.setContentHandler(vSerializer);
							vReader.parse(new InputSource(vIn));
						} catch (Exception e) {
							// Parse failures are only logged, so the domain is still created with
							// whatever was written.
							HLogMgr.hPublishException(e, "Echec à la création par défaut des ateliers du domaine " + pNewDomain);
						} finally {
							vIn.close();
							HPoolXmlReader.hGet().hFreeXmlReader(vReader);
						}
					}
				} finally {
					vOut.close();
				}
			}
		} catch (Exception e) {
			HLogMgr.hPublishException(e, "Création des ateliers apr défaut en échec du domaine.");
		}
	}
   
   protected String xFilterDomainKey(String pDomainKey){
      StringBuilder vBuf = new StringBuilder(16);
      // Keeps the last 16 letters or digits, in lower case. "user_0123456789ABCDEF" gives
      // "0123456789abcdef". A key with no letters or digits gives "_".
      for (int i = pDomainKey.length() - 1; i >= 0; i--) {
         char vCh = pDomainKey.charAt(i);
         if (Character.isLetterOrDigit(vCh)){
            vBuf.append(Character.toLowerCase(vCh));
            if (vBuf.length() == 16) break;
         }
      }
      if (vBuf.length() == 0)
         vBuf.append('_');
      else
         vBuf.reverse();
      return vBuf.toString();
   }
   
   
   
   
   public void wInitAsp(IHSource pRootDomains, IHSource pSsOfSsFolder, IUpdtMgr pUpdtMgr, 
         IHSource pRootGenerations, File pRootPrivateData, File pRootTransfCache, boolean pModeAllItensLoaded, boolean pCheckUpdateItems) throws Exception {
      fRootDomains = pRootDomains;
      // The domain root, and the generations root when given, are created as folders up front.
      // Registering with HMemoryMgr makes hFreeMemory and xUnloadItems reachable by the memory
      // manager.
      fRootDomains.hNewFolder();
      fFolderSsOfSs = pSsOfSsFolder;
      fUpdtMgr = pUpdtMgr;
      
      fRootGenerations = pRootGenerations;
      if (fRootGenerations != null)
         fRootGenerations.hNewFolder();
      fRootPrivateDatas = pRootPrivateData;
      fRootTransfCache = pRootTransfCache;
      
      fSharedWspType = true;
      
      fModeAllItemsLoaded = pModeAllItensLoaded;
      fCheckUpdateItems = pCheckUpdateItems;
      
      // Fallback domain for threads that have no user.
      fDomain = new HRepositoryFs2.DomainFs2(this);
      fItems = new XItemCache[sNbItemsInCache];
      HMemoryMgr.hRegisterMemoryOwner(this);
   }
   
   /**
    * Non supporté par ce repository : lève toujours une exception.
    */
   public void wCleanupMasters() throws Exception {
      throw HLogMgr.hNewException("wCleanupMasters() non implémenté dans ReposAsp");
   }
   
   
   public synchronized void wUnload() throws Exception {      
      // Order: stop being a memory owner, unload and forget every domain, notify removal of master
      // workspaces, then drop the cache.
      HMemoryMgr.hUnregisterMemoryOwner(this);
      synchronized(fLoadedDomains){
         Iterator vIt = fLoadedDomains.values().iterator();
         while(vIt.hasNext()){
            DomainAsp vDomain = (DomainAsp)vIt.next();
            vDomain.xUnloadDomain();
         }
         fLoadedDomains.clear();
      }
      if (fListWspMaster != null) {
         synchronized(fListWspMaster){
            int vSize = fListWspMaster.size();
            for (int i = 0; i < vSize; i++) {
               HRepositoryFs2.WspHandler vWspHandler = (HRepositoryFs2.WspHandler) fListWspMaster.get(i);
               if (vWspHandler.fWsp != null){
                  xFireWspRemoved(vWspHandler.fWsp);
               }
            }
         }
      }
      fItems = null;
      fListWspMaster = null;
   }
   
   public synchronized void wReload() throws Exception {
      this.wUnload();
      // Domains are not reloaded here. xGetDomain loads them again on demand.
      fItems = new XItemCache[sNbItemsInCache];
      HMemoryMgr.hRegisterMemoryOwner(this);
   }
   
   public long hFreeMemory(int pPriority) throws Exception {
      long vUnloadedMem = 0;
      // Linear from 120 minutes at priority 1 down toward 10 at priority 10. Integer division
      // turns -110/9 into -12, so priority 10 gives 12 minutes and priority 5 gives 72.
      int vDuration = ((sTimeToUnloadForMaxPriority - sTimeToUnloadForMinPriority) / 9) * (pPriority - 1) + sTimeToUnloadForMinPriority;
      long vLimit = System.currentTimeMillis() - vDuration*60000;
      synchronized(fLoadedDomains){
         Iterator vIt = fLoadedDomains.values().iterator();
         while(vIt.hasNext()){
            DomainAsp vDomain = (DomainAsp)vIt.next();
            if (vDomain.fLastUsed < vLimit){
               vUnloadedMem += vDomain.xUnloadDomain();
               // Removed through the iterator while the map lock is held.
               vIt.remove();
               if (HMemoryMgr.sTrace.hIsActive())
                  HMemoryMgr.sTrace.hPublishDebug("Purge du domaine : " + vDomain.fDomainKey);
            }
         }
      }
      return vUnloadedMem;
   }
   
   protected int xUnloadItems(final int pItemsToUnload) throws Exception {
	   int vItemsToUnload = pItemsToUnload;
	   // Only domains idle for more than one hour (3600000 ms) have their workspace items
	   // unloaded.
	   long vLimit = System.currentTimeMillis() - 3600000;
      while (true){
         try{
               // Walks the map without its lock. A concurrent change restarts the walk, and counts
               // already subtracted carry over. Returns what is still to unload, which is 0 or
               // less once the request is met.
               Iterator vIt = fLoadedDomains.values().iterator();
               while(vIt.hasNext()){
               	DomainAsp vDomain = (DomainAsp)vIt.next();
                  if (vDomain.fLastUsed < vLimit){
                  	vItemsToUnload -= vDomain.xUnloadWspList();
                  	if (vItemsToUnload <= 0) return vItemsToUnload;
                  }
               }
               return vItemsToUnload;
         }catch(java.util.ConcurrentModificationException e){}
      }
	}
   
   /**
    * Retourne la clé du domaine template.
    */
   public String getTemplateDomainKey(){
      return fTplDomainKey;
   }
   
   /**
    * Modifie la clé du domaine template. Tout nouveau domain sera a créée à l'image de ce domain.
    * Par défaut c'est null. C'est à dire qu'aucun domaine n'est à utilisé à l'image.
    */
   public void setTemplateDomainKey(String pTemplateDomainKey){
      fTplDomainKey = pTemplateDomainKey;
   }
   
   
   /**
    * With null, every access element is dropped from the copied workspace list.
    */
   public void setTemplateDomainWspAccess(String pTemplateDomainWspAccess){
      fTplDomainWspAccess = pTemplateDomainWspAccess;
   }
   
   
   /**
    * Retourne la clé du domaine de cet utilisateur d'une session.
    * Designe donc le domain par defaut d'une session.
    */
	public String getCurrentDomainKey() {
		// Same resolution as xGetDomain(): the "domain" attribute, else the account. Returns null
		// when the thread has no user.
		com.velvevo.m.co.user.IWUser vUser = com.velvevo.m.co.user.ThreadUser.getUser();
		// On vérifie si l'utilisateur correspond à un domaine...
		if (vUser != null) {
			try {
				String vDomainKey = (String) vUser.hGetAttribute(sUserAttDomainKey);
				if (vDomainKey == null)
					vDomainKey = vUser.hGetAccount();
				return vDomainKey;
			} catch (Exception e) {
				throw (Error) HLogMgr.hAddMessage(new Error(e), HLogMgr.hGetMessage(e));
			}
		}
		return null;
	}

}
