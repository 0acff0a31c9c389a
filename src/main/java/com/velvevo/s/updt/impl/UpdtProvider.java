/*
 * Loads an update-provider description from the XML document at fUrl and answers queries about the
 * resources it declares. UpdtContentHandler turns each res element into a ResDef, which holds its
 * versions, their deltas, links to other providers and description entries; the writeXml methods
 * write the same tags back out. A lookup finds the ResDef by key and narrows the requested version
 * range by the resource's own bounds. It then asks linked providers through fUpdtMgr, then takes
 * the highest matching declared version, and finally falls back to the manager's local search.
 * fLastLoad holds the load state, and lookForUpdates throws until xLoadOrRefresh has succeeded,
 * unless the provider was built as anonymous.
 */
package com.velvevo.s.updt.impl;

import com.bluecast.xml.Piccolo;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.IHXmlWriter;
import com.velvevo.s.updt.IUpdtContentHanlder;
import com.velvevo.s.updt.IUpdtProvider;
import com.velvevo.s.updt.IUpdtRes;
import com.velvevo.s.updt.IUpdtResInstaller;
import com.velvevo.s.updt.UpdtVersion;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class UpdtProvider implements IUpdtProvider{

  /**
   * One way to reach a version: a minimum starting version and the download to apply from it,
   * written as an empty from element whose attribute names match the ones the handler reads.
   */
  public static class Delta {
    public String fFromMinVersion = null;

    public String fUrlDownload = null;

    protected void writeXml(IHXmlWriter pWriter) throws Exception {

      pWriter.hWriteStartTag("from");
      pWriter.hWriteAttribut("minVersion", fFromMinVersion);
      pWriter.hWriteAttribut("urlJar", fUrlDownload);
      pWriter.hWriteEndEmptyTag();

    }
  }

  /**
   * Manager used both to load linked providers by URL and to search locally installed resources.
   */
  protected UpdtMgr fUpdtMgr;

  /**
   * Location of the XML description, and the base against which relative check and download URLs
   * are resolved.
   */
  protected URL fUrl;

  /**
   * Load state: -2 marks an anonymous provider that is never read from its URL, -1 means not yet
   * loaded or the last load failed, and any other value is the last-modified time recorded after a
   * successful parse.
   */
  protected long fLastLoad = -1;

  /**
   * ResDef entries in document order, filled by the content handler and cleared on each reload;
   * xGetResDef returns the first entry with a matching key.
   */
  protected List fListResDef = new ArrayList();
  
  /**
   * One res element. It is an inner class so that its lookups and versions can reach fUrl and
   * fUpdtMgr of the owning provider.
   */
  protected class ResDef {

    // Id
    protected String fKey = null;
 
    // Version max général
    protected UpdtVersion fMaxVersion = UpdtVersion.UNDEFINED_VERSION;

    // Version min générale
    protected UpdtVersion fMinVersion = UpdtVersion.UNDEFINED_VERSION;

    // Titre
    protected String fTitle = null;

    // Possibles URL vers d'autres Providers
    protected List fListChecks = null;

    // Liste des versions
    protected List fListVersions = null;
    
    /**
     * Set after the first sort in lookForRes so later lookups reuse the sorted list;
     * appendAllVersionsUpdtRes never sorts, so the order it yields depends on whether lookForRes
     * ran first.
     */
    protected boolean fVersionsSorted = false;

    // Features/Bugs
    protected List fListDesc = null;

    /**
     * Link to another provider whose answer is tried before this resource's own versions; its URL
     * may be relative to fUrl.
     */
    protected class Check {
      // Url d'un autre provider de mises à jour
      protected String fUrlProvider = null;

      protected void writeXml(IHXmlWriter pWriter) throws Exception {

        pWriter.hWriteStartTag("checkUpdate");
        pWriter.hWriteAttribut("url", fUrlProvider);
        pWriter.hWriteEndEmptyTag();

      }
    }

    /**
     * A version element; being an UpdtVersion it can be sorted with Collections.sort and
     * range-tested directly, and its accessors expose fields of the enclosing ResDef and provider.
     */
    protected class VersionDef extends UpdtVersion {

      // Status de la version
      protected String fStatus = null;
      // Url de téléchargement
      protected String fUrlDownload = null;
      // Jar doit être décompressé
      protected boolean fUncompress = false;
      // Liste des deltas permettant d'accéder à la version
      protected List fListDeltas = null;

      protected String getKey() {
        return fKey;
      }
      
      protected List getListDesc() {
        return fListDesc;
      }
      
      protected String getTitle() {
        return fTitle;
      }
      
      protected UpdtMgr getUpdtMgr() {
        return fUpdtMgr;
      }
      
      /**
       * A relative value such as lib/a.jar is resolved against the folder that holds the provider
       * XML; an absolute value is used as is.
       */
      protected URL getUrlDownload() throws MalformedURLException {
        return new URL(fUrl, fUrlDownload);
      }
      
      /**
       * Completes a partial number after the base parse: a component left at -1 is set to 0 along
       * with every lower one, so "2" becomes 2.0.0, "2.1" becomes 2.1.0 and a missing major gives
       * 0.0.0.
       */
      protected void parseVersion() {
        super.parseVersion();
        
        // On remplit la version quand il manque des identifiants majeurs ou mineurs
        if(fMajorVersion == -1) {
          setVersion(0, 0, 0);
        } else if(fMediumVersion == -1) {
          setVersion(fMajorVersion, 0, 0);
        } else if(fMinorVersion == -1) {
          setVersion(fMajorVersion, fMediumVersion, 0);
        }

      }
      
      /**
       * Status and uncompress are written only when set, so parsing the output gives back the same
       * defaults; deltas are nested in order, and a version without deltas is written as an empty
       * tag.
       */
      protected void writeXml(IHXmlWriter pWriter) throws Exception {

        pWriter.hWriteStartTag("version");
        pWriter.hWriteAttribut("num", this.toString());
        if(fStatus != null) {
          pWriter.hWriteAttribut("status", fStatus);
        }
        pWriter.hWriteAttribut("url", fUrlDownload);
        if(fUncompress) {
          pWriter.hWriteAttribut("uncompress", "true");
        }
        if(fListDeltas == null || fListDeltas.size() == 0) {
          pWriter.hWriteEndEmptyTag();
        } else {
          pWriter.hWriteEndOpenTag();
          for(int i = 0; i < fListDeltas.size(); i++) {
            Delta vDelta = (Delta) fListDeltas.get(i);
            vDelta.writeXml(pWriter);
          }
          pWriter.hWriteCloseTag("version");
        }

      }
    }
    
    /**
     * Searches in three steps: linked providers first, then this resource's own versions, then the
     * manager's local search if pLocalSearch is set. The first result found is returned. An
     * exception is thrown only when nothing is found and the last linked check failed.
     */
    protected IUpdtRes lookForRes(boolean pLocalSearch, boolean pScanLinkedUpdtProviders, UpdtVersion pMaxVersion, UpdtVersion pMinVersion) throws Exception {
      IUpdtRes vRes = null;
      
      // On restreint les versions min/max avec celles du provider
      pMaxVersion = pMaxVersion.restrictForMax(fMaxVersion);
      pMinVersion = pMinVersion.restrictForMin(fMinVersion);
      
      // Overwritten for each check: a provider that loads resets it, and a failed load or failed
      // lookup sets it. Only the outcome of the last check therefore decides the final exception.
      // For example, if check A fails and check B loads but finds nothing, no exception is thrown.
      String vUrlFailed = null;
      if(pScanLinkedUpdtProviders && fListChecks != null) {
        for(int i = 0; i < fListChecks.size(); i++) {
          Check vCheck = (Check) fListChecks.get(i);
          URL vUrl = null;
          IUpdtProvider vProvider = null;
          try {
            vUrl = new URL(fUrl, vCheck.fUrlProvider);
            // A bad URL or load error is logged here and leaves vProvider null, which then counts
            // as a failure for this check.
            vProvider = fUpdtMgr.loadProvider(vUrl, false);
          } catch (Exception e) {
            HLogMgr.hPublishException(e, "Echec pour accéder à l'URL '"+vCheck.fUrlProvider+"' résolue en URL absolue : '"+vUrl+".");
          }
          if(vProvider != null) {
            vUrlFailed = null;
            try {
              vRes = vProvider.lookForUpdates(fKey, pLocalSearch, pScanLinkedUpdtProviders, pMaxVersion, pMinVersion);
            } catch (Exception e) {
              HLogMgr.hPublishException(e);
              vUrlFailed = vProvider.getUrl().toExternalForm();
            }
            // The first linked provider that returns a result wins, and this resource's title,
            // when declared, is forced onto it.
            if(vRes != null) {
              xOverwriteRes(vRes);
              return vRes;
            }
          } else {
            vUrlFailed = vCheck.fUrlProvider;
          }
        }
      }
      
      if(fListVersions != null) {
        // Sorted once, ascending by UpdtVersion order, so that the backward scan below meets the
        // highest version first.
        if(!fVersionsSorted) {
          Collections.sort(fListVersions);
          fVersionsSorted = true;
        }
        // Scanning from the end returns the highest declared version inside the range; for
        // example, with 1.0, 1.5 and 2.0 and a maximum of 1.9, the result is 1.5.
        for(int i = fListVersions.size() - 1; i >= 0; i--) {
          VersionDef vVers = (VersionDef) fListVersions.get(i);
          if(vVers.isContainedIn(pMaxVersion, pMinVersion)) {
            vRes = new UpdtRes(vVers);
            return vRes;
          }
        }
      }
      
      // The local search runs only when neither a linked provider nor a declared version matched.
      if(vRes == null && pLocalSearch) {
        vRes = fUpdtMgr.searchLocalRes(fKey, pMaxVersion, pMinVersion);
      }
      
      if(vRes == null && vUrlFailed != null) {
        throw new Exception("Echec au chargement d'une URL : "+vUrlFailed);
      }
      
      return vRes;
      
    }
    
    /**
     * Lists every version in range instead of the best one. Linked providers are asked for all of
     * their versions. Their entries come first, followed by this resource's own versions from last
     * to first. Failures to load a linked provider are only logged.
     */
    protected void appendAllVersionsUpdtRes(List pList, boolean pScanLinkedUpdtProviders, UpdtVersion pMaxVersion, UpdtVersion pMinVersion) {
      
      // On restreint les versions min/max avec celles du provider
      pMaxVersion = pMaxVersion.restrictForMax(fMaxVersion);
      pMinVersion = pMinVersion.restrictForMin(fMinVersion);

      if(pScanLinkedUpdtProviders && fListChecks != null) {
        for(int i = 0; i < fListChecks.size(); i++) {
          Check vCheck = (Check) fListChecks.get(i);
          URL vUrl = null;
          IUpdtProvider vProvider = null;
          try {
            vUrl = new URL(fUrl, vCheck.fUrlProvider);
            vProvider = fUpdtMgr.loadProvider(vUrl, false);
          } catch (Exception e) {
            HLogMgr.hPublishException(e, "Echec pour accéder à l'URL '"+vCheck.fUrlProvider+"' résolue en URL absolue : '"+vUrl+".");
          }
          if(vProvider != null) {
            // Passing true makes the linked provider list every version in range, not just its
            // best one per resource.
            vProvider.appendAllUpdtRes(pList, true, pScanLinkedUpdtProviders, pMaxVersion, pMinVersion);
          }
        }
      }
      
      if(fListVersions != null) {
        for(int i = fListVersions.size() - 1; i >= 0; i--) {
          VersionDef vVers = (VersionDef) fListVersions.get(i);
          if(vVers.isContainedIn(pMaxVersion, pMinVersion)) {
            pList.add(new UpdtRes(vVers));
          }
        }
      }
    }
    /**
     * Ecriture de la déclaration XML de la ressource
     */
    protected void writeXml(IHXmlWriter pWriter) throws Exception {

      // A single version attribute is written when both bounds are equal, which the handler reads
      // back into both bounds. Otherwise each bound is written only when it is defined. For
      // example, bounds of 1.2 and 1.2 give version="1.2", while 1.0 and 2.0 give both minVersion
      // and maxVersion.
      pWriter.hWriteStartTag("res");
      pWriter.hWriteAttribut("key", fKey);
      if(fMinVersion.equals(fMaxVersion)) {
        if(!fMinVersion.equals(UpdtVersion.UNDEFINED_VERSION)) {
          pWriter.hWriteAttribut("version", fMinVersion.toString());
        }
      } else {
        if(!fMaxVersion.equals(UpdtVersion.UNDEFINED_VERSION)) {
          pWriter.hWriteAttribut("maxVersion", fMaxVersion.toString());
        }
        if(!fMinVersion.equals(UpdtVersion.UNDEFINED_VERSION)) {
          pWriter.hWriteAttribut("minVersion", fMinVersion.toString());
        }
      }
      pWriter.hWriteEndOpenTag();

      // A description element appears only when there is a title or at least one entry; features
      // and bugs are written back in parse order inside it.
      if(fTitle != null || (fListDesc != null && fListDesc.size() > 0)) {
        pWriter.hWriteStartTag("description");
        if(fTitle != null) {
          pWriter.hWriteAttribut("title", fTitle);
        }
        if(fListDesc != null && fListDesc.size() > 0) {
          pWriter.hWriteEndOpenTag();
          for(int i = 0; i < fListDesc.size(); i++) {
            UpdtRes.Feature vFeature = (UpdtRes.Feature) fListDesc.get(i);
            vFeature.writeXml(pWriter);
          }
          pWriter.hWriteCloseTag("description");
        } else {
          pWriter.hWriteEndEmptyTag();
        }
      }
      // Checks are written before versions; the handler accepts them in either order.
      if(fListChecks != null) {
        for(int i = 0; i < fListChecks.size(); i++) {
          Check vCheck = (Check) fListChecks.get(i);
          vCheck.writeXml(pWriter);
        }
      }
      if(fListVersions != null) {
        for(int i = 0; i < fListVersions.size(); i++) {
          VersionDef vVers = (VersionDef) fListVersions.get(i);
          vVers.writeXml(pWriter);
        }
      }

      pWriter.hWriteCloseTag("res");
      
    }

    /*
     * Dans le cas où la description vient d'une URL externe, on peut forcer/compléter ces informations par ce qui est spécifié dans le descriptif du provider courant
     */
    protected void xOverwriteRes(IUpdtRes pRes) {
      // Only the title is forced; when this resource declares no title, the linked result keeps
      // its own.
      if(fTitle != null) {
        pRes.setTitle(fTitle);
      }
      
    }
  }
  
  // Implémentation SAX pour charger les fournisseurs de mises à jour à partir d'un XML
  protected class UpdtContentHandler extends DefaultHandler implements IUpdtContentHanlder {
    
    // Balise res
    public static final String TAG_RES = "res";
    // Attribut nom
    public static final String TAG_RES_ATT_KEY = "key";
    // Attribut version max
    public static final String TAG_RES_ATT_MAXVERSION = "maxVersion";
    // Attribut version min
    public static final String TAG_RES_ATT_MINVERSION = "minVersion";
    // Attribut version unique
    public static final String TAG_RES_ATT_VERSION = "version"; 

    // Balise description
    public static final String TAG_DESCRIPTION = "description";
    // Attribut titre
    public static final String TAG_DESCRIPTION_ATT_TITLE = "title";

    // Balise feature
    public static final String TAG_FEATURE = "feature";
    // Attribut version depuis laquelle la fonctionnalitée est présente
    public static final String TAG_FEATURE_ATT_SINCE = "since";
    // Attribut text
    public static final String TAG_FEATURE_ATT_TEXT = "text";

    // Balise bug
    public static final String TAG_BUG = "bug";
    // Attribut version depuis laquelle le bug est présent
    public static final String TAG_BUG_ATT_EXISTSINCE = "existSince";
    // Attribut version depuis laquelle le bug est résolu
    public static final String TAG_BUG_ATT_RESOLVEDSINCE = "resolvedSince";

    // Balise check
    public static final String TAG_CHECK = "checkUpdate";
    // Attribut url
    public static final String TAG_CHECK_ATT_URL = "url";

    // Balise version
    public static final String TAG_VERSION = "version";
    // Attribut numéro
    public static final String TAG_VERSION_ATT_NUM = "num";
    // Attribut status
    public static final String TAG_VERSION_ATT_STATUS = "status";
    // Attribut url
    public static final String TAG_VERSION_ATT_URL = "url";
    // Attribut uncompress
    public static final String TAG_VERSION_ATT_UNCOMPRESS = "uncompress";
    
      
    // Balise from
    public static final String TAG_FROM = "from";
    // Attribut version minimum
    public static final String TAG_FROM_ATT_MINVERSION = "minVersion";
    // Attribut urlJar
    public static final String TAG_FROM_ATT_URLJAR = "urlJar";
    
    // Definition de ressource courrante
    protected ResDef fCurrentResDef = null;
    
    // Version courrante
    protected ResDef.VersionDef fCurrentVersion = null;

    // Reader SAX de départ
    protected XMLReader fReader = null;
    
    // Handler SAX de départ
    protected ContentHandler fHandlerParent = null;
    
    // Profondeur courante de balise (pour rendre la main au handler parent)
    protected int fDepth = 0;
    
    /**
     * Takes over from a parent handler in the middle of a document. It installs itself on the
     * reader, resets the depth and replays the element that started the handoff, so that element
     * counts as depth 1. When the matching end tag brings the depth back to 0, the reader is given
     * back to the parent, which also receives that end event.
     */
    public void parseResourceDefinition(XMLReader pReader, ContentHandler pParentHandler, String pUri, String pLocalName, String pName, Attributes pAttributes) throws SAXException {
      fReader = pReader;
      fHandlerParent = pParentHandler;
      pReader.setContentHandler(this);
      fDepth = 0;
      startElement(pUri, pLocalName, pName, pAttributes);
    }
    
    /**
     * Clears the current resource or version when its element closes; when delegated, it also
     * counts the depth down and hands control back at depth 0.
     */
    public void endElement (String pUri, String pLocalName, String pName) throws SAXException {
      if(pLocalName == TAG_RES) {
        fCurrentResDef = null;
      } else if(pLocalName == TAG_VERSION) {
        fCurrentVersion = null;
      }
      // fReader stays null when the handler is installed directly as the top-level handler, as
      // xLoadOrRefresh does, so depth is tracked only in delegated mode.
      if(fReader != null) {
        fDepth--;
        if(fDepth == 0) {
          fReader.setContentHandler(fHandlerParent);
          fHandlerParent.endElement(pUri, pLocalName, pName);
        }
      }
    }
    
    /**
     * Each res element creates a new ResDef. The other known tags attach to the current ResDef,
     * and from attaches only to the current version. Unknown tags are ignored, but they still
     * count towards the depth.
     */
    public void startElement (String pUri, String pLocalName, String pName, Attributes pAttributes) throws SAXException {
      
      if(fReader != null) {
        fDepth++;
      }
      
      if(pName == TAG_RES) {
        (fCurrentResDef = new ResDef()).fKey = pAttributes.getValue(TAG_RES_ATT_KEY);
        // A non-empty version attribute takes precedence and sets both bounds to the same object.
        // Otherwise maxVersion and minVersion are read separately, and an absent or empty value
        // leaves that bound as UNDEFINED_VERSION.
        String vVers = pAttributes.getValue(TAG_RES_ATT_VERSION);
        if(vVers == null || vVers.length() == 0) {
          vVers = pAttributes.getValue(TAG_RES_ATT_MAXVERSION);
          if(vVers != null && vVers.length() != 0) {
            fCurrentResDef.fMaxVersion = new UpdtVersion(vVers);
          }
          vVers = pAttributes.getValue(TAG_RES_ATT_MINVERSION);
          if(vVers != null && vVers.length() != 0) {
            fCurrentResDef.fMinVersion = new UpdtVersion(vVers);
          }
        } else {
          fCurrentResDef.fMaxVersion = new UpdtVersion(vVers);
          fCurrentResDef.fMinVersion = fCurrentResDef.fMaxVersion;
        }
        // Registered as soon as the tag starts, so a resource with no versions can still be found
        // by key.
        fListResDef.add(fCurrentResDef);
        
      } else if(fCurrentResDef != null) {
        if(pName == TAG_DESCRIPTION) {
          // Features and bugs attach to the current resource whether or not they are nested inside
          // description.
          fCurrentResDef.fTitle = pAttributes.getValue(TAG_DESCRIPTION_ATT_TITLE);
        } else if(pName == TAG_FEATURE) {
          UpdtRes.Feature vFeature = new UpdtRes.Feature();
          vFeature.fSince = pAttributes.getValue(TAG_FEATURE_ATT_SINCE);
          vFeature.fText = pAttributes.getValue(TAG_FEATURE_ATT_TEXT);
          if(fCurrentResDef.fListDesc == null) {
            fCurrentResDef.fListDesc = new ArrayList();
          }
          fCurrentResDef.fListDesc.add(vFeature);
        } else if(pName == TAG_BUG) {
          UpdtRes.Bug vBug = new UpdtRes.Bug();
          vBug.fSince = pAttributes.getValue(TAG_BUG_ATT_EXISTSINCE);
          vBug.fResolvedSince = pAttributes.getValue(TAG_BUG_ATT_RESOLVEDSINCE);
          // Bugs use the same text attribute name as features.
          vBug.fText = pAttributes.getValue(TAG_FEATURE_ATT_TEXT);
          if(fCurrentResDef.fListDesc == null) {
            fCurrentResDef.fListDesc = new ArrayList();
          }
          fCurrentResDef.fListDesc.add(vBug);
        } else if(pName == TAG_CHECK) {
          // The qualified new binds the check to the current resource, so its URL later resolves
          // against this provider's fUrl.
          ResDef.Check vCheck = fCurrentResDef.new Check();
          vCheck.fUrlProvider = pAttributes.getValue(TAG_CHECK_ATT_URL);
          if(fCurrentResDef.fListChecks == null) {
            fCurrentResDef.fListChecks = new ArrayList();
          }
          fCurrentResDef.fListChecks.add(vCheck);
        } else if(pName == TAG_VERSION) {
          // Bound to the current ResDef so that the version's accessors return that resource's
          // key, title and description.
          fCurrentVersion = fCurrentResDef.new VersionDef();
          fCurrentVersion.setVersion(pAttributes.getValue(TAG_VERSION_ATT_NUM));
          fCurrentVersion.fStatus = pAttributes.getValue(TAG_VERSION_ATT_STATUS);
          fCurrentVersion.fUrlDownload = pAttributes.getValue(TAG_VERSION_ATT_URL);
          String vVal = pAttributes.getValue(TAG_VERSION_ATT_UNCOMPRESS);
          // Only the value "true", in any case, enables decompression; an absent or other value
          // leaves it off.
          fCurrentVersion.fUncompress = vVal!= null && vVal.equalsIgnoreCase("true");
          if(fCurrentResDef.fListVersions == null) {
            fCurrentResDef.fListVersions = new ArrayList();
          }
          fCurrentResDef.fListVersions.add(fCurrentVersion);
          
        } else if(fCurrentVersion != null && pName == TAG_FROM) {
          Delta vDelta = new Delta();
          vDelta.fFromMinVersion = pAttributes.getValue(TAG_FROM_ATT_MINVERSION);
          vDelta.fUrlDownload = pAttributes.getValue(TAG_FROM_ATT_URLJAR);
          if(fCurrentVersion.fListDeltas == null) {
            fCurrentVersion.fListDeltas = new ArrayList();
          }
          fCurrentVersion.fListDeltas.add(vDelta);
        }
      }
    }
  }

  /**
   * Anonymous providers start at -2, so xLoadOrRefresh never reads their URL and lookups are
   * allowed at once; others start at -1 and refuse lookups until a load succeeds.
   */
  protected UpdtProvider(UpdtMgr pMgr, URL pUrl, boolean pIsAnonymous) {
    fUpdtMgr = pMgr;
    fUrl = pUrl;
    fLastLoad = pIsAnonymous ? -2 : -1;
  }
  
  public URL getUrl() {
    return fUrl;
  }

  public IUpdtContentHanlder createContentHandler() {
    return new UpdtContentHandler();
  }

  /**
   * Refuses to answer while the provider is unloaded or its last load failed. It returns null for
   * an unknown key and treats a null bound as undefined before searching.
   */
  public IUpdtRes lookForUpdates(String pKey, boolean pLocalSearch, boolean pScanLinkedUpdtProviders, UpdtVersion pMaxVersion, UpdtVersion pMinVersion) throws Exception {
    if(fLastLoad == -1) {
      throw new Exception("Echec pour accéder au fournisseur de mises à jour : "+fUrl);
    }
    ResDef vResDef = xGetResDef(pKey);
    if(vResDef != null) {
      if(pMaxVersion == null) {
        pMaxVersion = UpdtVersion.UNDEFINED_VERSION;
      }
      if(pMinVersion == null) {
        pMinVersion = UpdtVersion.UNDEFINED_VERSION;
      }
      return vResDef.lookForRes(pLocalSearch, pScanLinkedUpdtProviders, pMaxVersion, pMinVersion);
    }
    return null;
  }
  
  /**
   * Adds results for every resource: either all versions in range or the single best one. The
   * local search is disabled here. A lookup that throws is logged and skipped, so one failing
   * resource does not stop the others.
   */
  public void appendAllUpdtRes(List pList, boolean pListAllVersions, boolean pScanLinkedUpdtProviders, UpdtVersion pMaxVersion, UpdtVersion pMinVersion) {
    
    for(int i = 0; i < fListResDef.size(); i++) {
      ResDef vResDef = (ResDef) fListResDef.get(i);
      if(pListAllVersions) {
        vResDef.appendAllVersionsUpdtRes(pList, pScanLinkedUpdtProviders, pMaxVersion, pMinVersion);
      } else {
        IUpdtRes vRes = null;
        try {
          vRes = vResDef.lookForRes(false, pScanLinkedUpdtProviders, pMaxVersion, pMinVersion);
        } catch (Exception e) {
          HLogMgr.hPublishException(e);
        }
        if(vRes != null) {
          pList.add(vRes);
        }
      }
    }
    
  }
  
  /**
   * Collects resources without version bounds and installs them in list order. It stops at the
   * first installer reporting phase 4, so later resources stay uninstalled while earlier ones keep
   * their installation.
   */
  public void installAllRes(boolean pInstallAllVersions, boolean pScanLinkedUpdtProviders, boolean pReplaceCurrentVersion) throws Exception {
    
    List vList = new ArrayList();
    appendAllUpdtRes(vList, pInstallAllVersions, pScanLinkedUpdtProviders, UpdtVersion.UNDEFINED_VERSION, UpdtVersion.UNDEFINED_VERSION);
    for(int i = 0; i < vList.size(); i++) {
      UpdtRes vUpdtRes = (UpdtRes) vList.get(i);
      IUpdtResInstaller vInstaller = vUpdtRes.install(true, pReplaceCurrentVersion);
      // Phase 4 : échec de l'installation
      if(vInstaller != null && vInstaller.getCurrentPhase() == 4) {
        throw new Exception("Echec à l'installation de la ressource "+vUpdtRes.getKey()+" ("+vUpdtRes.getTitleRes()+")");
      }
    }
  }

  /**
   * Returns null for an unknown key, and UNDEFINED_VERSION when the resource declared no maximum.
   */
  public UpdtVersion getMaxVersionForRes(String pKey) {
    ResDef vResDef = xGetResDef(pKey);
    if(vResDef != null) {
      return vResDef.fMaxVersion;
    }
    return null;
  }
  
  /**
   * Returns null for an unknown key, and UNDEFINED_VERSION when the resource declared no minimum.
   */
  public UpdtVersion getMinVersionForRes(String pKey) {
    ResDef vResDef = xGetResDef(pKey);
    if(vResDef != null) {
      return vResDef.fMinVersion;
    }
    return null;
  }

  public String getTitleRes(String pKey) {
    ResDef vResDef = xGetResDef(pKey);
    if(vResDef != null) {
      return vResDef.fTitle;
    }
    return null;
  }
  
  /**
   * Writes nothing and returns false when no resource has this key.
   */
  public boolean writeXml(String pKey, IHXmlWriter pWriter) throws Exception {
    ResDef vResDef = xGetResDef(pKey);
    if(vResDef != null) {
      vResDef.writeXml(pWriter);
      return true;
    }
    return false;
  }
  
  /**
   * Synchronized so that concurrent refreshes do not interleave clearing and parsing of
   * fListResDef.
   */
  protected synchronized void xLoadOrRefresh() throws Exception {
    if(fLastLoad == -2) {
      return;
    }
    long vPrevLoad = fLastLoad;
    // Set to -1 before any I/O, so an exception while connecting or parsing leaves the provider
    // marked as failed and lookForUpdates throws.
    fLastLoad = -1;
    URLConnection vCon = fUrl.openConnection();
    // A positive previous time equal to the server's current last-modified means the document is
    // unchanged; the old state is restored without downloading it again. When the server reports
    // 0, the document is reloaded on every call.
    if(vPrevLoad > 0 ) {
      if(vPrevLoad == vCon.getLastModified()) {
        fLastLoad = vPrevLoad;
        return;
      } else {
        fListResDef.clear();
      }
    }
    
    // Cleared before parsing, so a reload replaces the entries instead of appending duplicates.
    fListResDef.clear();
    InputSource vInput = new InputSource();
    vInput.setSystemId(fUrl.toExternalForm());
    vInput.setByteStream(vCon.getInputStream());
    XMLReader vReader = new Piccolo();
    // With namespace processing off, element names reach startElement as the raw tag names it
    // compares against.
    vReader.setFeature("http://xml.org/sax/features/namespaces", false);
    vReader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
    // Every external entity or DTD resolves to empty input, so the parser fetches nothing beyond
    // the provider document itself.
    vReader.setEntityResolver(new EntityResolver() {
      public InputSource resolveEntity(String pPublicId, String pSystemId) {
        return new InputSource(new StringReader(""));
      }
    });
    vReader.setContentHandler(new UpdtContentHandler());
    vReader.parse(vInput);
    // Recorded only after a complete parse; this value is what the next refresh compares against.
    fLastLoad = vCon.getLastModified();
  }
  
  /**
   * Linear scan in document order; when two resources share a key, the later one is never
   * returned.
   */
  protected ResDef xGetResDef(String pKey) {
    for(int i = 0; i < fListResDef.size(); i++) {
      ResDef vResDef = (ResDef) fListResDef.get(i);
      if(vResDef.fKey.equals(pKey)) {
        return vResDef;
      }
    }
    return null;
  }
}
