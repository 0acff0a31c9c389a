/*
 * Gives each user a private domain: the user's "domain" attribute, or else the account name, is
 * the key to a folder under fRootDomains, and that folder holds its own workspaces, generations,
 * private data and transform cache. Domains are loaded on first use and kept in fLoadedDomains. A
 * key with no folder gets a new domain, which can be seeded from a template domain; the copied
 * workspace list then grants access to the creating user. wInitAsp must run before any lookup,
 * because xGetDomain locks on fRootDomains. Domains left idle are purged by freeMemory, and
 * xUnloadItems trims the workspace caches of domains idle for over an hour.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.co.domain.IDomainMgr;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.m.co.user.ThreadUser;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.utils.stream.HStream;
import com.velvevo.s.updt.IUpdtMgr;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.random.SrcFeatureRandom;
import com.velvevo.src.feature.relocate.SrcFeatureRelocate;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.mem.IMemoryOwner;
import eu.velvevo.fw.mem.MemoryMgr;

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

import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Un référentiel de workspaces destiné à être utilisé comme socle via un ASP, organisé en domaines.
 * 
 * Les domaines sont liés à un identifiant d'utilisateur, soit via l'attribut "domain" du IWUser, soit par défaut le nom de compte de l'utilisateur.<br />
 * Chaque domaine maintient sa liste d'ateliers, le contenu de ses ateliers, ses générations, ses données privées et son cache de transformation.
 */
public class HRepositoryFsAsp extends HRepositoryFs2 implements IMemoryOwner, IDomainMgr {

  /**
   * User attribute holding the domain key; when it is null, the account name is used instead, both
   * in xGetDomain and in getCurrentDomainKey.
   */
  public static String sUserAttDomainKey = "domain";
  
  /**
   * In filtered mode, each random domain folder holds this file with the full, unfiltered domain
   * key in UTF-8, so keys that filter to the same folder can be told apart.
   */
  public static String sNameFileDomainKey = ".domainkey";
  
  public static String sNameFolderWsp = "wsp";
  
  /**
   * Idle minutes before a domain is purged at priority 1; freeMemory interpolates between this
   * value and sTimeToUnloadForMaxPriority.
   */
  public static int sTimeToUnloadForMinPriority = 120;
  
  public static int sTimeToUnloadForMaxPriority = 10;
  
  
  /**
   * Représentation des informations connues d'un domaine de ce repository.<br />
   * Surcharge la classe de base pour ajouter la clé du domaine et sa date de dernière utilisation.
   */
  public static class DomainAsp extends DomainFs2 {
    
    /**
     * Key under which this domain is stored in fLoadedDomains, and which freeMemory logs when it
     * purges the domain.
     */
    protected String fDomainKey;
    
    /**
     * Set to now on every cache hit in xGetDomain; freeMemory and xUnloadItems compare it against
     * their idle limits.
     */
    protected volatile long fLastUsed;
    
    /**
     * fLastUsed starts at now so a freshly built domain is not purged at once; fListWsp stays
     * empty until xLoadWspList runs after initSources.
     */
    public DomainAsp(String pDomainKey, HRepositoryFsAsp pRepos, ISrcNode pRootDomain) {
      super(pRepos);
      fDomainKey = pDomainKey;
      fLastUsed = System.currentTimeMillis();
      fRootInternData = pRootDomain;
      fListWsp = new ArrayList();
    }
    
    protected void initSources() throws Exception {
      HRepositoryFsAsp vRepos = (HRepositoryFsAsp)fRepos;
      fWspListSource = SrcFeaturePaths.findContentByPath(fRootInternData, sWspListPath, false);
      fFolderWspContents = SrcFeatureRelocate.relocateAsRoot(fRootInternData.findNodeChild(sNameFolderWsp));
      String vDomainRelativePath = fRootInternData.getSrcUri();
      // Garde les deux derniers segments de l'uri du domaine
      vDomainRelativePath = vDomainRelativePath.substring(vDomainRelativePath.lastIndexOf('/', vDomainRelativePath.lastIndexOf('/') - 1) + 1);
      // Shared roots given to wInitAsp take precedence; when they are null, each folder lives
      // inside the domain's own root.
      if(vRepos.fRootGenerations != null) {
        fFolderGenerations = SrcFeatureRelocate.relocateAsRoot(SrcFeaturePaths.findNodeByPath(vRepos.fRootGenerations, vDomainRelativePath, false));
      } else {
        fFolderGenerations = SrcFeatureRelocate.relocateAsRoot(fRootInternData.findNodeChild(sNameFolderGen));
      }
      if(vRepos.fRootPrivateDatas != null) {
        fPrivateData = new File(vRepos.fRootPrivateDatas, vDomainRelativePath);
      } else {
        fPrivateData = new File(SrcFeatureAlternateUrl.getFilePath(fRootInternData), sPrivateDataPath);
      }
      if(vRepos.fRootTransfCache != null) {
        fTransfCache = new File(vRepos.fRootTransfCache, vDomainRelativePath);
      } else {
        fTransfCache = new File(SrcFeatureAlternateUrl.getFilePath(fRootInternData), sTransformCachePath);
      }
    }
    
    /**
     * Returns an estimate of the memory freed: 600 per cached item of each loaded workspace, 500
     * per handler and 500 for the domain. Example: one workspace with 10 items gives
     * 10*600+500+500 = 7000. The caller must remove the domain from fLoadedDomains.
     */
    protected long xUnloadDomain() throws Exception {
      long vUnloadedMem = 0;
      synchronized (fListWsp) {
        for (int i = 0; i < fListWsp.size(); i++) {
          WspHandlerSlave vWspHandler = (WspHandlerSlave) fListWsp.get(i);
          if(vWspHandler.fWsp != null) {
            vUnloadedMem += fRepos.xRemoveWsp(vWspHandler.fWsp) * 600;
          }
          vUnloadedMem += 500;
          // The i-- keeps the index on the element that slid into the removed slot, so every
          // handler is visited and the list ends empty.
          fListWsp.remove(i--);
        }
      }
      return vUnloadedMem+500;
    }
    
    
    /**
     * @return le nombre d'items décharger du cache des ateliers
     * @throws Exception
     */
    protected int xUnloadWspList() throws Exception {
      int vUnloadedItem = 0;
      synchronized (fListWsp) {
        for (int i = 0; i < fListWsp.size(); i++) {
          WspHandlerSlave vWspHandler = (WspHandlerSlave) fListWsp.get(i);
          vUnloadedItem += vWspHandler.unload();
        }
      }
      return vUnloadedItem;
    }
    
    @Override
    public String toString() {
      return "<domain key=\"" + fDomainKey + "\"/>"; //$NON-NLS-1$ //$NON-NLS-2$
    }
  }
  
  
  /**
   * Domain key to DomainAsp. Guarded by locking the map itself, except in xUnloadItems, which
   * iterates without the lock and retries when it gets a ConcurrentModificationException.
   */
  protected Map fLoadedDomains = new HashMap();
  
  /**
   * Set by wInitAsp and also used as the lock that serializes loading and creating domains, so it
   * must not be null when xGetDomain runs.
   */
  protected ISrcNode fRootDomains = null;
  
  /**
   * Optional shared roots; when one of them is null, initSources falls back to a folder inside
   * each domain root.
   */
  protected ISrcNode fRootGenerations = null;
  
  protected File fRootPrivateDatas = null;
  
  protected File fRootTransfCache = null;
  
  /**
   * Key of the domain copied into every new domain; null disables seeding.
   */
  protected String fTplDomainKey = null;
  
  /**
   * Rights granted to the creating user in the seeded workspace list; with null, the template's
   * access elements are dropped and nothing replaces them.
   */
  protected String fTplDomainWspAccess = "AdminWsp Read UpdateWspType Write"; //$NON-NLS-1$

  /**
   * When true, keys go through xFilterDomainKey and a random subfolder with a .domainkey file;
   * when false, the raw key is used as the path under fRootDomains.
   */
  protected boolean fFilterDomainKey = false;
  
  protected List fDefaultWspsForNewDomain = new ArrayList();
  
  protected List fDomainListeners = new ArrayList();
  
  public HRepositoryFsAsp(IWUnivers pUniverse) {
    super(pUniverse);
    fServerMode = true;
  }

  /**
   * Without an IWUser on the thread, or when no domain is found, falls back to fDomain, the master
   * domain built in wInitAsp. Checked exceptions are wrapped in an Error, since this override
   * cannot throw them.
   */
  @Override
  protected DomainFs2 xGetDomain() {
    IWUser vUser = ThreadUser.getUser() instanceof IWUser ? (IWUser) ThreadUser.getUser() : null;
    if(vUser != null) {
      try {
        String vDomainKey = vUser.hGetAttribute(sUserAttDomainKey);
        if(vDomainKey == null) {
          vDomainKey = vUser.hGetAccount();
        }
        DomainFs2 vDomain = xGetDomain(vDomainKey);
        if(vDomain != null) {
          return vDomain;
        }
      } catch (Exception e) {
        throw (Error)LogMgr.addMessage(new Error(e), LogMgr.getMessage(e));
      }
    }
    return fDomain;
  }
  
  
  /**
   * Lit des infos sur le domaine. Essai de le charger depuis le cache, sinon le charge ou le crée.
   * @param pDomainKey la clé du domaine
   */
  protected DomainAsp xGetDomain(String pDomainKey) throws Exception {
    
    // Fast path: a cache hit needs only the map lock.
    synchronized (fLoadedDomains) {
      DomainAsp vDomain = (DomainAsp)fLoadedDomains.get(pDomainKey);
      if(vDomain != null) {
        vDomain.fLastUsed = System.currentTimeMillis();
        return vDomain;
      }
    }

    // Lock order is fRootDomains, then fLoadedDomains. The second lookup catches a domain that
    // another thread loaded between the two blocks, so one key is never loaded or created twice.
    synchronized (fRootDomains) {
      synchronized (fLoadedDomains) {
        DomainAsp vDomain = (DomainAsp)fLoadedDomains.get(pDomainKey);
        if(vDomain != null) {
          vDomain.fLastUsed = System.currentTimeMillis();
          return vDomain;
        }
      } 
      ISrcNode vDomainSource;
      // Several keys can filter to the same folder, so each child folder is a candidate whose
      // .domainkey content is compared with the full key.
      if(fFilterDomainKey) {
        String vPathDomain = xFilterDomainKey(pDomainKey);
        vDomainSource = SrcFeaturePaths.findNodeByPath(fRootDomains, vPathDomain, false);
        // The candidates are scanned only when the filtered folder's content status is 2;
        // otherwise the code falls through to create a new domain under that node.
        if(vDomainSource.getContentStatus() == 2) {
          List vListDomain = new ArrayList();
          vDomainSource.listChildrenNodes(vListDomain);
          for (int i = 0; i < vListDomain.size(); i++) {
            ISrcNode vDomainRoot = (ISrcNode)vListDomain.get(i);
            try {
              // Children whose names start with "~" are never taken as domains.
              if(vDomainRoot.getSrcName().startsWith("~")) { //$NON-NLS-1$
                continue;
              }
              ISrcContent vDomainKeyFile = SrcFeaturePaths.findContentByPath(vDomainRoot, sNameFileDomainKey, false);
              String vDomainKey = HStream.hGetString(new InputStreamReader(vDomainKeyFile.newInputStream(false), "UTF-8")); //$NON-NLS-1$
              if(!vDomainKey.equals(pDomainKey)) continue;
              return xLoadDomain(pDomainKey,vDomainRoot);
            } catch(Exception e) {
              // An unreadable candidate is logged and skipped. If no candidate matches, a new
              // random folder is created beside the others.
              LogMgr.publishException(e, "Domain '"+vDomainRoot.getSrcName()+"' is invalid.", new String[] {}); //$NON-NLS-1$ //$NON-NLS-2$
            }
          }
        }
      } else {
        String vPathDomain = pDomainKey;
        vDomainSource = SrcFeaturePaths.findNodeByPath(fRootDomains, vPathDomain, false);
        if(vDomainSource.getContentStatus() == 2) {
          return xLoadDomain(pDomainKey,vDomainSource);
        }
      }
      return xCreateNewDomain(pDomainKey,vDomainSource);
    }
  }
  
  
  /**
   * The domain is fully initialized before it is put in the map, so other threads never see it
   * half built.
   */
  protected DomainAsp xLoadDomain(String pDomainKey, ISrcNode pRootDomain) throws Exception {
    DomainAsp vNewDomain = new DomainAsp(pDomainKey, this, pRootDomain);
    vNewDomain.initSources();
    vNewDomain.xLoadWspList();
    synchronized (fLoadedDomains) {
      fLoadedDomains.put(pDomainKey, vNewDomain);
    }
    return vNewDomain;
  }
  
  
  
  /**
   * In filtered mode, a random folder is created under the filtered path and the key file is
   * written into it; otherwise the folder at the key's path is created.
   */
  protected DomainAsp xCreateNewDomain(String pDomainKey, ISrcNode pDomainSource) throws Exception {
    ISrcNode vRootDomain;
    if(fFilterDomainKey) {
      
      vRootDomain = SrcFeatureRandom.newRandomFolder(pDomainSource, "", "");
      ISrcNode vDomainKeyFile = vRootDomain.findNodeChild(sNameFileDomainKey);
      vDomainKeyFile.createAsFile();
      Writer vStream = new OutputStreamWriter(vDomainKeyFile.newOutputStream(false), "UTF-8"); //$NON-NLS-1$
      try {
        vStream.write(pDomainKey);
      } finally {
        vStream.close();
      }
    } else {
      vRootDomain = pDomainSource;
      vRootDomain.createAsFolder();
    }
    
    DomainAsp vNewDomain = new DomainAsp(pDomainKey, this, vRootDomain);
    vNewDomain.initSources();
    synchronized (fLoadedDomains) {
      // The domain is registered before seeding, so the nested xGetDomain call for the template
      // does not reach this key again. The locks are reentrant, since this thread already holds
      // both of them. xLoadWspList runs last so it reads the copied list.
      fLoadedDomains.put(pDomainKey, vNewDomain);
      xBuildDefaultDomainContent(vNewDomain);
      vNewDomain.xLoadWspList();
    }
    return vNewDomain;
  }
  
  protected void xBuildDefaultDomainContent(DomainAsp pNewDomain) {
    // Also skips the template domain itself, which would otherwise copy onto itself.
    if(fTplDomainKey == null || fTplDomainKey.equals(pNewDomain.fDomainKey)) return;
    try {
      // Récupère le domaine template
      DomainAsp vTplDomain = xGetDomain(fTplDomainKey);
      if(vTplDomain == null) return;
      // Copie sur le futur domaine tous les items
      SrcFeatureCopyMove.copy(vTplDomain.fFolderWspContents, pNewDomain.fFolderWspContents);
      // On va construire la liste des ateliers du nouveau domaine pour qu'ils soient avec le user connecté
      OutputStream vOut = pNewDomain.fWspListSource.newOutputStream(false);
      try {
        InputStream vIn = vTplDomain.fWspListSource.newInputStream(false);
        if(vIn != null) {
          XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(false, false);
          try {
            // Streams the template's workspace list into the new one through SAX, passing every
            // element through except the content of each access element.
            XMLSerializer vSerializer = new XMLSerializer(vOut, null) {
              protected boolean fInAccess  = false;
              public void startElement(String pNamespaceURI, String pLocalName, String pRawName, Attributes pAtts) throws SAXException {
                if(fInAccess) return;
                // An access element is replaced by an empty access element wrapping one user
                // element. Example: with account "u1", the output is <access><user account="u1"
                // rights="AdminWsp Read UpdateWspType Write"/></access>. The template's own access
                // content is lost.
                if(pRawName.equals("access")) { //$NON-NLS-1$
                  fInAccess = true;
                  // Si des droits sont à donner sur le wsp
                  if(fTplDomainWspAccess != null) {
                    // On met les droits en faisant en sorte que se soit l'utilisateur courant qui ait les droits
                    IWUser vUser = ThreadUser.getUser() instanceof IWUser ? (IWUser) ThreadUser.getUser() : null;
                    if(vUser != null) {
                      AttributesImpl vAtts = new AttributesImpl();
                      super.startElement(pNamespaceURI, pLocalName, pRawName, vAtts);
                      vAtts.addAttribute(null, "account", "account", "CDATA", vUser.hGetAccount()); //$NON-NLS-1$ //$NON-NLS-2$
                      vAtts.addAttribute(null, "rights", "rights", "CDATA", fTplDomainWspAccess); //$NON-NLS-1$ //$NON-NLS-2$
                      super.startElement(pNamespaceURI, "user", "user", vAtts); //$NON-NLS-1$ //$NON-NLS-2$
                      super.endElement(pNamespaceURI, "user", "user"); //$NON-NLS-1$ //$NON-NLS-2$
                      super.endElement(pNamespaceURI, pLocalName, pRawName);
                    }
                  }
                } else {
                  super.startElement(pNamespaceURI, pLocalName, pRawName, pAtts);
                }
              }

              public void endElement(String pNamespaceURI, String pLocalName, String pRawName) throws SAXException {
                // The replacement is already closed, so end tags inside access are dropped, and
                // the closing access tag only clears the flag.
                if(fInAccess) {
                  if(pRawName.equals("access")) { //$NON-NLS-1$
                    fInAccess = false;
                  }
                } else {
                  super.endElement(pNamespaceURI, pLocalName, pRawName);
                }
              }
            };
            vReader.setContentHandler(vSerializer);
            vReader.parse(new InputSource(vIn));
          } catch (Exception e) {
            // A parse failure is only logged, so creating the domain still succeeds.
            LogMgr.publishException(e, "Echec à la création par défaut des ateliers du domaine "+pNewDomain, new String[] {}); //$NON-NLS-1$
          } finally {
            vIn.close();
            // The reader goes back to the shared pool even when parsing fails.
            HPoolXmlReader.hGet().hFreeXmlReader(vReader);
          }
        }
      } finally {
        vOut.close();
      }
    } catch (Exception e) {
      LogMgr.publishException(e, "Création des ateliers apr défaut en échec du domaine.", new String[] {}); //$NON-NLS-1$
    }
  }
  
  
  /**
   * Keeps the last 16 letters or digits, lowercased, scanning from the end and then reversing.
   * Example: "x1.Abcdefghijklmnop9" gives "bcdefghijklmnop9". A key with no letters or digits
   * gives "_".
   */
  protected String xFilterDomainKey(String pDomainKey) {
    StringBuilder vBuf = new StringBuilder(16);
    for (int i = pDomainKey.length()-1; i >= 0; i--) {
      char vCh = pDomainKey.charAt(i);
      if(Character.isLetterOrDigit(vCh)) {
        vBuf.append(Character.toLowerCase(vCh));
        if(vBuf.length() == 16) break;
      }
    }
    if(vBuf.length()==0) {
      vBuf.append('_'); // nom vide pas possible
    } else {
      vBuf.reverse();
    }
    return vBuf.toString();
  }
  
  
  /**
   * Must be called before any domain lookup. It creates the root folders, marks workspace types as
   * shared and registers this repository with MemoryMgr.
   */
  public void wInitAsp(ISrcNode pRootDomains, ISrcNode pSsOfSsFolder, IUpdtMgr pUpdtMgr, ISrcNode pRootGenerations, File pRootPrivateData, File pRootTransfCache, boolean pModeAllItensLoaded, boolean pCheckUpdateItems) throws Exception {
    fRootDomains = pRootDomains;
    fRootDomains.createAsFolder();
    fFolderSsOfSs = pSsOfSsFolder;
    fUpdtMgr = pUpdtMgr;
    fRootGenerations = pRootGenerations;
    if(fRootGenerations != null) {
      fRootGenerations.createAsFolder();
    }
    fRootPrivateDatas = pRootPrivateData;
    fRootTransfCache = pRootTransfCache;
    fSharedWspType = true;
    fModeAllItemsLoaded = pModeAllItensLoaded;
    fCheckUpdateItems = pCheckUpdateItems;
    // This fresh DomainFs2 becomes fDomain, returned by xGetDomain() when the thread has no IWUser
    // or no domain is found.
    fDomain = new DomainFs2(this); // Pour les modèles maitres, on ne veut pas le domaine courant.
    MemoryMgr.registerMemoryOwner(this);
  }
  
  @Override
  public void wCleanupMasters() throws Exception {
    // Always throws.
    throw LogMgr.newException("wCleanupMasters() non implémenté dans ReposAsp"); //$NON-NLS-1$
  }
  
  /**
   * Fermeture du référentiel : décharge les domaines chargés et ferme les ateliers maîtres ouverts.
   */
  @Override
  public synchronized void wUnload() throws Exception {
    // Unregistered first, so no memory purge runs on the domains while they are being unloaded.
    MemoryMgr.unregisterMemoryOwner(this);
    synchronized (fLoadedDomains) {
      Iterator vIt = fLoadedDomains.values().iterator();
      while(vIt.hasNext()) {
        DomainAsp vDomain = (DomainAsp)vIt.next();
        vDomain.xUnloadDomain();
      }
      fLoadedDomains.clear();
    }
    // Master workspaces are only notified as removed; the whole list is then dropped.
    if(fListWspMaster != null) {
      synchronized (fListWspMaster) {
        int vSize = fListWspMaster.size();
        for (int i = 0; i < vSize; i++) {
          WspHandler vWspHandler = (WspHandler)fListWspMaster.get(i);
          if(vWspHandler.fWsp != null) {
            xFireWspRemoved(vWspHandler.fWsp);
          }
        }
      }
    }
    fListWspMaster = null;
  }
  
  @Override
  public synchronized void wReload() throws Exception {
    // wUnload unregistered the repository, so it is registered again; domains are then reloaded
    // lazily on their next lookup.
    wUnload();
    MemoryMgr.registerMemoryOwner(this);
  }
  
  
  public long freeMemory(int pPriority) throws Exception {
    // évalue l'ancienneté pour cette priorité
    long vUnloadedMem = 0;
    // Integer arithmetic: the step (10-120)/9 truncates to -12. Priority 1 gives 120 minutes,
    // priority 5 gives 72, and priority 10 gives 12, not 10.
    int vDuration = (sTimeToUnloadForMaxPriority-sTimeToUnloadForMinPriority)/9*(pPriority-1)+sTimeToUnloadForMinPriority;
    long vLimit = System.currentTimeMillis()-vDuration*60000;
    synchronized (fLoadedDomains) {
      Iterator vIt = fLoadedDomains.values().iterator();
      while(vIt.hasNext()) {
        DomainAsp vDomain = (DomainAsp)vIt.next();
        if(vDomain.fLastUsed < vLimit) {
          vUnloadedMem += vDomain.xUnloadDomain();
          // Removing through the iterator is required while iterating the map's values.
          vIt.remove();
          if(MemoryMgr.sTrace.isEnabled()) {
            MemoryMgr.sTrace.publishDebug("Purge du domaine : "+vDomain.fDomainKey); //$NON-NLS-1$
          }
        }
      }
    }
    return vUnloadedMem;
  }
  
  /**
   * Returns how many items are still to unload; zero or less means the request was met. Only
   * domains idle for over an hour are touched.
   */
  @Override
  protected int xUnloadItems(int pItemsToUnload)  throws Exception {
    int vItemsToUnload = pItemsToUnload;
    long vLimit = System.currentTimeMillis()-60*60*1000;
    while(true) {
      try {
        Iterator vIt = fLoadedDomains.values().iterator();
        while(vIt.hasNext()) {
          DomainAsp vDomain = (DomainAsp)vIt.next();
          if(vDomain.fLastUsed < vLimit) {
            vItemsToUnload -= vDomain.xUnloadWspList();
            if(vItemsToUnload <= 0) return vItemsToUnload;
          }
        }
        break;
      } catch (ConcurrentModificationException e) {
        // C'est pas grave si ça se décale un peu
      }
    }
    return vItemsToUnload;
  }
  
  /**
   * La clé du domaine qui servira de "modéle" pour la création de tout nouveau domaine.
   */
  public String getTemplateDomainKey() {
    return fTplDomainKey;
  }
  
  /**
   * fixe la clé du domaine qui servira de "modéle" pour la création de tout nouveau domaine.
   */
  public void setTemplateDomainKey(String pTemplateDomainKey) {
    fTplDomainKey = pTemplateDomainKey;
  }
  
  /**
   * Pour le domaine de modèle, donne l'accès sur le workspace à l'utilisateur courant avec ces droits. Si <code>null</code> aucun.
   * @param pTemplateDomainWspAccess
   */
  public void setTemplateDomainWspAccess(String pTemplateDomainWspAccess) {
    fTplDomainWspAccess = pTemplateDomainWspAccess;
  }
  
  
  /**
   * Resolves the key exactly as xGetDomain does, without loading anything; null when the thread
   * has no IWUser.
   */
  public String getCurrentDomainKey() {
    IWUser vUser = ThreadUser.getUser() instanceof IWUser ? (IWUser) ThreadUser.getUser() : null;
    if(vUser != null) {
      try {
        String vDomainKey = vUser.hGetAttribute(sUserAttDomainKey);
        if(vDomainKey == null) {
          vDomainKey = vUser.hGetAccount();
        }
        return vDomainKey;
      } catch (Exception e) {
        throw (Error)LogMgr.addMessage(new Error(e), LogMgr.getMessage(e));
      }
    }
    return null;
  }
  
}
