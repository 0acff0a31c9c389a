/*
 * Reads an XML update catalogue from a URL into a list of resource definitions and answers lookups
 * against it. For a resource key it picks a version inside a requested range. It may first
 * delegate to other catalogues named in the entry, may fall back to locally installed jars, and
 * can install or write back what it found. A SAX handler, which also works as a sub-handler inside
 * a larger parse, builds ResDef objects with VersionDef, Check and Delta children into the shared
 * fListResDef. fLastLoad holds the load state, and lookups go through xGetResDef.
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

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class UpdtProvider implements IUpdtProvider{

  /**
   * Manager used to load the delegate providers named by checkUpdate entries and to search locally
   * installed resources.
   */
  protected UpdtMgr fUpdtMgr;
  /**
   * Base URL of the catalogue; relative provider and download URLs in the entries resolve against
   * it.
   */
  protected URL fUrl;

  /**
   * Load state: -1 means not loaded or the last load failed, and -2 means fixed. Any other value
   * is the last-modified time recorded by xLoadOrRefresh; 0, when the connection reports no date,
   * forces a full reparse next time.
   */
  protected long fLastLoad=-1;
  /**
   * ResDef entries in document order, filled by the content handler and cleared before each full
   * reload.
   */
  protected List fListResDef = new ArrayList();

  /**
   * pValid true marks a fixed provider that xLoadOrRefresh never reads from the URL; here its
   * definitions arrive through a handler from createContentHandler. false leaves lookForUpdates
   * refusing until a load succeeds.
   */
  protected UpdtProvider(UpdtMgr pUpdtMgr, URL pUrl, boolean pValid){
    fUpdtMgr = pUpdtMgr;
    fUrl = pUrl;
    fLastLoad = pValid ? -2 : -1; 
  }

  public URL getUrl(){
    return fUrl;
  }

  /**
   * The handler is an inner instance, so every res element it parses is appended to this
   * provider's fListResDef, also when it runs as a sub-handler through parseResourceDefinition.
   */
  public IUpdtContentHanlder createContentHandler(){
    return new UpdtContentHandler();
  }

  /**
   * Refuses to answer while the state is -1, uses the first definition with this key, and returns
   * null rather than throwing for an unknown key.
   */
  public IUpdtRes lookForUpdates(String pResKey, boolean pSearchInstallJars, boolean pCheckRemoteUpdates, UpdtVersion pVersionMin, UpdtVersion pVersionMax) throws Exception{
    if (fLastLoad == -1){
      throw new Exception("Echec pour accéder au fournisseur de mises à jour : "+fUrl);
    }
    ResDef resDef = xGetResDef(pResKey);
    if (resDef != null) {
      // Null bounds become UNDEFINED_VERSION because lookForRes calls methods on both bounds.
      if (pVersionMin==null)pVersionMin = UpdtVersion.UNDEFINED_VERSION;
      if (pVersionMax==null)pVersionMax = UpdtVersion.UNDEFINED_VERSION;
      return resDef.lookForRes(pSearchInstallJars, pCheckRemoteUpdates, pVersionMin, pVersionMax);
    } else return null;
  }

  /**
   * With pCheckAllVersions, collects every in-range version plus whatever delegate providers list.
   * Otherwise it takes the single lookForRes pick, without local jar search. A definition that
   * throws is logged and skipped, so one bad entry does not stop the rest.
   */
  public void appendAllUpdtRes(List pList, boolean pCheckAllVersions, boolean pCheckRemoteUpdates, UpdtVersion pVersionMin, UpdtVersion pVersionMax){
    for(int i=0; i<fListResDef.size(); i++){
      ResDef resDef = (ResDef)fListResDef.get(i);
      if (pCheckAllVersions){
        resDef.appendAllVersionsUpdtRes(pList, pCheckRemoteUpdates, pVersionMin, pVersionMax);
      } else{
        IUpdtRes res = null;
        try{
          res = resDef.lookForRes(false, pCheckRemoteUpdates, pVersionMin, pVersionMax);
        }catch(Exception ex){
          HLogMgr.hPublishException(ex);
        }
        if (res != null)pList.add(res);
      }
    }
  }

  /**
   * pSearchInstallJars is forwarded as the all-versions flag of appendAllUpdtRes, so true installs
   * every listed version in range and false installs one pick per definition; each collected item
   * is cast to UpdtRes.
   */
  public void installAllRes(boolean pSearchInstallJars, boolean pCheckRemoteUpdates, boolean pCheckDependencies)throws Exception{
    List listRes = new ArrayList();
    appendAllUpdtRes(listRes, pSearchInstallJars, pCheckRemoteUpdates, UpdtVersion.UNDEFINED_VERSION, UpdtVersion.UNDEFINED_VERSION);
    for(int i=0; i<listRes.size(); i++){
      UpdtRes res = (UpdtRes)listRes.get(i);
      IUpdtResInstaller installer = res.install(true, pCheckDependencies);
      // phase 4 : installation failed
      if (installer != null && installer.getCurrentPhase() == 4){
        // Stops at the first failed install; the loop does not undo resources handled before it.
        throw new Exception("Echec à l'installation de la ressource "+res.getKey()+" ("+res.getTitleRes()+")");
      }
    }
  }

  /**
   * These getters return the declared values, UNDEFINED_VERSION when a bound was not given, and
   * null only for an unknown key.
   */
  public UpdtVersion getMaxVersionForRes(String pResKey) {
    ResDef resDef = xGetResDef(pResKey);
    if (resDef != null) {
      return resDef.fMaxVersion;
    } else return null;
  }

  public UpdtVersion getMinVersionForRes(String pResKey) {
    ResDef resDef = xGetResDef(pResKey);
    if (resDef != null) {
      return resDef.fMinVersion;
    } else return null;
  }

  public String getTitleRes(String pResKey) {
    ResDef resDef = xGetResDef(pResKey);
    if (resDef != null) {
      return resDef.fTitle;
    } else return null;
  }

  /**
   * Returns false for an unknown key so the caller can tell that nothing was written.
   */
  public boolean writeXml(String pResKey, IHXmlWriter pWriter) throws Exception {
    ResDef resDef = xGetResDef(pResKey);
    if (resDef != null) {
      resDef.writeXml(pWriter);
      return true;
    } else return false;
  }





  //----------------------------------------------------------------------------------
  //  Implementation
  //----------------------------------------------------------------------------------
  protected synchronized void xLoadOrRefresh() throws Exception{
    if (fLastLoad == -2)return; // provider fixe
    long lastLoad = fLastLoad;
    // The state drops to -1 before any I/O, so if opening, reading or parsing throws, the provider
    // stays marked as failed.
    fLastLoad = -1;
    URLConnection connection = fUrl.openConnection();
    // A positive stored time equal to the current last-modified means the source is unchanged: the
    // old list is kept and the state restored. A stored 0 never matches, so sources without a date
    // are reparsed every time.
    if (lastLoad>0 && lastLoad == connection.getLastModified()){
      fLastLoad = lastLoad;
      return;
    }
    // Emptied before parsing, so a parse that fails midway leaves only the definitions read up to
    // that point.
    fListResDef.clear();
    InputSource inputSource = new InputSource();
    inputSource.setSystemId(fUrl.toExternalForm());
    inputSource.setByteStream(connection.getInputStream());
    // Lecture de l'arbre xml
    XMLReader parser = new Piccolo();
    // Namespace processing is off and external entities are not fetched; the handler matches on
    // qualified names.
    parser.setFeature("http://xml.org/sax/features/namespaces", false);
    parser.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    parser.setContentHandler(new UpdtContentHandler());
    parser.parse(inputSource);
    // Recorded only after the parse completes, and compared on the next call.
    fLastLoad = connection.getLastModified();
  }


  /**
   * Linear search that returns the first definition whose key equals pResKey, so a later duplicate
   * key is never reached.
   */
  protected ResDef xGetResDef(String pResKey){
    for(int i=0; i<fListResDef.size(); i++){
      ResDef resDef = (ResDef)fListResDef.get(i);
      if (resDef.fKey.equals(pResKey))return resDef;
    }
    return null;
  }

  /**
   * Keeps the open res and version as context: child elements apply only while a res is open, and
   * from applies only while a version is open. Tag names are compared with ==, so a match needs
   * the parser to pass the same interned String instance as the constant.
   */
  protected class UpdtContentHandler extends DefaultHandler implements IUpdtContentHanlder{

    public static final String TAG_RES = "res";
    public static final String TAG_RES_ATT_KEY = "key";
    public static final String TAG_RES_ATT_MAXVERSION = "maxVersion";
    public static final String TAG_RES_ATT_MINVERSION = "minVersion";
    public static final String TAG_RES_ATT_VERSION = "version";

    public static final String TAG_DESCRIPTION = "description";
    public static final String TAG_DESCRIPTION_ATT_TITLE = "title";

    public static final String TAG_FEATURE = "feature";
    public static final String TAG_FEATURE_ATT_SINCE = "since";
    public static final String TAG_FEATURE_ATT_TEXT = "text";

    public static final String TAG_BUG = "bug";
    public static final String TAG_BUG_ATT_EXISTSINCE = "existSince";
    public static final String TAG_BUG_ATT_RESOLVEDSINCE = "resolvedSince";

    public static final String TAG_CHECK = "checkUpdate";
    public static final String TAG_CHECK_ATT_URL = "url";

    public static final String TAG_VERSION = "version";
    public static final String TAG_VERSION_ATT_NUM = "num";
    public static final String TAG_VERSION_ATT_STATUS = "status";
    public static final String TAG_VERSION_ATT_URL = "url";
    public static final String TAG_VERSION_ATT_UNCOMPRESS = "uncompress";

    public static final String TAG_FROM = "from";
    public static final String TAG_FROM_ATT_MINVERSION = "minVersion";
    public static final String TAG_FROM_ATT_URLJAR = "urlJar";

    /**
     * Context for child elements, set by the opening res and version tags.
     */
    protected ResDef fCurrentResDef = null;
    protected ResDef.VersionDef fCurrentVersion = null;

    // Multiplexage d'un éventuel sous parseur
    protected XMLReader fReader = null;
    protected ContentHandler fHandlerParent = null;
    /**
     * Element depth, counted only in sub-parser mode; returning to 0 means the element that
     * started the hand-over has closed.
     */
    protected int fDepth = 0;

    // Lecture de l'arbre xml.
    public void parseResourceDefinition(XMLReader xmlReader, ContentHandler pParentHandler, String pUri, String pLocaName, String pQName, Attributes pAttribs) throws SAXException{
      fReader = xmlReader;
      fHandlerParent = pParentHandler;
      fReader.setContentHandler(this);
      fDepth = 0;
      startElement(pUri, pLocaName, pQName, pAttribs);
    }

    public void endElement(String pUri, String pLocaName, String pQName) throws SAXException{
      if (pLocaName==TAG_RES){
        fCurrentResDef = null;
      }else if (pLocaName==TAG_VERSION){
        fCurrentVersion = null;
      }
      // In sub-parser mode, when the first element closes and depth is back to 0, the reader
      // returns to the parent and that end tag is forwarded, so the parent sees a balanced
      // element. Without fReader, as in xLoadOrRefresh, no depth is kept.
      if (fReader!=null){
        fDepth--;
        if (fDepth==0){
          fReader.setContentHandler(fHandlerParent);
          fHandlerParent.endElement(pUri, pLocaName, pQName);
        }
      }
    }

    public void startElement(String pUri, String pLocaName, String pQName, Attributes pAttribs) throws SAXException{
      if (fReader!=null){
        fDepth++;
      }
      // A res entry joins the list at its start tag, before its children are read. A version
      // attribute sets min and max to the same value, and then minVersion and maxVersion are
      // ignored; an empty attribute counts as absent.
      if (pQName==TAG_RES){
        fCurrentResDef = new ResDef();
        fCurrentResDef.fKey = pAttribs.getValue(TAG_RES_ATT_KEY);
        String att = pAttribs.getValue(TAG_RES_ATT_VERSION);
        if (att != null && att.length()!=0){
          fCurrentResDef.fMaxVersion = new UpdtVersion(att);
          fCurrentResDef.fMinVersion = fCurrentResDef.fMaxVersion;
        }else{
          att = pAttribs.getValue(TAG_RES_ATT_MAXVERSION);
          if (att != null && att.length()!=0)fCurrentResDef.fMaxVersion = new UpdtVersion(att);
          att = pAttribs.getValue(TAG_RES_ATT_MINVERSION);
          if (att != null && att.length()!=0)fCurrentResDef.fMinVersion = new UpdtVersion(att);
        }
        fListResDef.add(fCurrentResDef);
      }else if (fCurrentResDef!=null){
        if (pQName==TAG_DESCRIPTION){
          fCurrentResDef.fTitle = pAttribs.getValue(TAG_DESCRIPTION_ATT_TITLE);
        } else if (pQName==TAG_FEATURE){
          UpdtRes.Feature desc = new UpdtRes.Feature();
          desc.fSince = pAttribs.getValue(TAG_FEATURE_ATT_SINCE);
          desc.fText = pAttribs.getValue(TAG_FEATURE_ATT_TEXT);
          if(fCurrentResDef.fListDesc == null) fCurrentResDef.fListDesc = new ArrayList();
          fCurrentResDef.fListDesc.add(desc);
        } else if (pQName==TAG_BUG){
          UpdtRes.Bug desc = new UpdtRes.Bug();
          desc.fSince = pAttribs.getValue(TAG_BUG_ATT_EXISTSINCE);
          desc.fResolvedSince = pAttribs.getValue(TAG_BUG_ATT_RESOLVEDSINCE);
          desc.fText = pAttribs.getValue(TAG_FEATURE_ATT_TEXT);
          if(fCurrentResDef.fListDesc == null) fCurrentResDef.fListDesc = new ArrayList();
          fCurrentResDef.fListDesc.add(desc);
        } else if (pQName==TAG_CHECK){
          // Check is an inner class of ResDef, so it is created through the current definition.
          ResDef.Check check = fCurrentResDef.new Check();
          check.fUrlProvider = pAttribs.getValue(TAG_CHECK_ATT_URL);
          if(fCurrentResDef.fListChecks == null) fCurrentResDef.fListChecks = new ArrayList();
          fCurrentResDef.fListChecks.add(check);
        } else if (pQName==TAG_VERSION){
          // Besides joining the list, the version becomes the context for the following from
          // elements.
          fCurrentVersion = fCurrentResDef.new VersionDef();
          fCurrentVersion.setVersion(pAttribs.getValue(TAG_VERSION_ATT_NUM));
          fCurrentVersion.fStatus = pAttribs.getValue(TAG_VERSION_ATT_STATUS);
          fCurrentVersion.fUrlDownload = pAttribs.getValue(TAG_VERSION_ATT_URL);
          String s = pAttribs.getValue(TAG_VERSION_ATT_UNCOMPRESS);
          // Only the text true, in any letter case, turns on uncompressing; absent or other values
          // leave it off.
          fCurrentVersion.fUncompress = (s!=null && s.equalsIgnoreCase("true"));
          if(fCurrentResDef.fListVersions == null) fCurrentResDef.fListVersions = new ArrayList();
          fCurrentResDef.fListVersions.add(fCurrentVersion);
        } else if (fCurrentVersion!=null){
          // from is taken only inside an open version; other unknown tags are ignored.
          if (pQName==TAG_FROM){
            Delta version = new Delta();
            version.fFromMinVersion = pAttribs.getValue(TAG_FROM_ATT_MINVERSION);
            version.fUrlDownload = pAttribs.getValue(TAG_FROM_ATT_URLJAR);
            if(fCurrentVersion.fListDeltas == null) fCurrentVersion.fListDeltas = new ArrayList();
            fCurrentVersion.fListDeltas.add(version);
          }
        }
      }
    }
  }

  //Définition d'une ressource
  protected class ResDef{
    protected String fKey = null;
    /**
     * Declared bounds of the resource, left at UNDEFINED_VERSION when the catalogue gave none.
     */
    protected UpdtVersion fMaxVersion = UpdtVersion.UNDEFINED_VERSION;
    protected UpdtVersion fMinVersion = UpdtVersion.UNDEFINED_VERSION;
    protected String fTitle = null;
    protected List fListChecks = null;
    protected List fListVersions = null;
    /**
     * Set after the first sort in lookForRes, so the sort runs once; appendAllVersionsUpdtRes
     * never sorts.
     */
    protected boolean fVersionsSorted = false;

    protected List fListDesc = null;

    /**
     * Searches delegate providers from checkUpdate entries first, then the versions listed here,
     * then installed jars when pSearchInstallJars is set. The requested bounds first pass through
     * restrictForMax and restrictForMin with the declared bounds, and the narrowed values are used
     * at every step and passed to delegates.
     */
    protected IUpdtRes lookForRes(boolean pSearchInstallJars, boolean pCheckRemoteUpdates, UpdtVersion pVersionMin, UpdtVersion pVersionMax)throws Exception{
      IUpdtRes resOnline = null;
      pVersionMin = pVersionMin.restrictForMax(fMaxVersion);
      pVersionMax = pVersionMax.restrictForMin(fMinVersion);
      // Each provider that loads clears this, so only failures after the last loaded provider
      // remain. Example: the first check fails to load, which sets errUrl, and the second loads
      // and returns null, which clears it, so nothing is thrown at the end.
      String errUrl = null;
      //Chercher une mise à jour
      if (pCheckRemoteUpdates && fListChecks != null) {
        for(int i = 0; i<fListChecks.size(); i++){
          // give hand to another provider
          Check check = (Check)fListChecks.get(i);
          URL urlProvider = null;
          IUpdtProvider provider = null;
          try{
            // Relative check URLs resolve against this catalogue's URL.
            urlProvider = new URL(fUrl, check.fUrlProvider);
            provider = fUpdtMgr.loadProvider(urlProvider, false);
          }catch(Exception ex){
            HLogMgr.hPublishException(ex, "Echec pour accéder à l'URL '"+check.fUrlProvider+"' résolue en URL absolue : '"+urlProvider+".");
          }
          if(provider != null){
            errUrl = null;
            try{
              resOnline = provider.lookForUpdates(fKey, pSearchInstallJars, pCheckRemoteUpdates, pVersionMin, pVersionMax);
            }catch(Exception ex){
              HLogMgr.hPublishException(ex);
              errUrl = provider.getUrl().toExternalForm();
            }
            if (resOnline != null){
              // A delegate's answer is returned as soon as it is non-null, with the local title
              // replacing the delegate's when one is set.
              xOverwriteRes(resOnline);
              return resOnline;
            }
          } else errUrl = check.fUrlProvider;
        }
      }
      // Chercher une version online
      if (fListVersions != null)  {
        if (!fVersionsSorted) {
          // Sorts by the natural order VersionDef inherits from UpdtVersion. The scan below starts
          // from the end of the sorted list and returns the first version in range.
          Collections.sort(fListVersions);
          fVersionsSorted = true;
        }
        for (int i=fListVersions.size()-1; i>=0; i--) {
          VersionDef ver = (VersionDef)fListVersions.get(i);
          // A match here returns before errUrl is checked, so a failed delegate does not hide a
          // version listed locally.
          if (ver.isContainedIn(pVersionMin, pVersionMax))return new UpdtRes(ver);
        }
      }
      // Chercher une version offline
      if (resOnline == null && pSearchInstallJars) resOnline = fUpdtMgr.searchLocalRes(fKey, pVersionMin, pVersionMax);
      // Throws only when nothing was found and the last check attempt left an error.
      if (resOnline == null && errUrl != null) throw new Exception("Echec au chargement d'une URL : "+errUrl);
      return resOnline;
    }

    /**
     * Applies the same narrowing and delegation as lookForRes but gathers every match: delegates
     * append all their in-range versions, then each listed version in range is added, scanning
     * from the end. Load failures are logged and skipped, and the list order is file order unless
     * lookForRes has already sorted it.
     */
    protected void appendAllVersionsUpdtRes(List pList, boolean pCheckOnlineUpdates, UpdtVersion pVersionMin, UpdtVersion pVersionMax) {
      pVersionMin = pVersionMin.restrictForMax(fMaxVersion);
      pVersionMax = pVersionMax.restrictForMin(fMinVersion);
      //Chercher une mise à jour
      if (pCheckOnlineUpdates && fListChecks != null) {
        for(int i = 0; i<fListChecks.size(); i++){
          // give hand to another provider
          Check check = (Check)fListChecks.get(i);
          URL urlProvider = null;
          IUpdtProvider provider = null;
          try{
            urlProvider = new URL(fUrl, check.fUrlProvider);
            provider = fUpdtMgr.loadProvider(urlProvider, false);
          }catch(Exception ex){
            HLogMgr.hPublishException(ex, "Echec pour accéder à l'URL '"+check.fUrlProvider+"' résolue en URL absolue : '"+urlProvider+".");
          }
          if(provider != null){
            provider.appendAllUpdtRes(pList, true, pCheckOnlineUpdates, pVersionMin, pVersionMax);
          }
        }
      }
      // Liste les versions
      if (fListVersions != null) {
        for (int i=fListVersions.size()-1; i>=0; i--) {
          VersionDef ver = (VersionDef)fListVersions.get(i);
          if (ver.isContainedIn(pVersionMin, pVersionMax)){
            pList.add(new UpdtRes(ver));
          }
        }
      }
    }

    /**
     * Writes the definition back in the shape the handler reads. Equal bounds produce the single
     * version attribute, so a res read with equal minVersion and maxVersion comes back with
     * version instead; undefined bounds are left out.
     */
    protected void writeXml(IHXmlWriter pWriter) throws Exception{
      pWriter.hWriteStartTag(UpdtContentHandler.TAG_RES);
      pWriter.hWriteAttribut(UpdtContentHandler.TAG_RES_ATT_KEY, fKey);
      if (fMinVersion.equals(fMaxVersion)) {
        if (!fMinVersion.equals(UpdtVersion.UNDEFINED_VERSION))pWriter.hWriteAttribut(UpdtContentHandler.TAG_RES_ATT_VERSION, fMinVersion.toString());
      } else {
        if (!fMaxVersion.equals(UpdtVersion.UNDEFINED_VERSION))pWriter.hWriteAttribut(UpdtContentHandler.TAG_RES_ATT_MAXVERSION, fMaxVersion.toString());
        if (!fMinVersion.equals(UpdtVersion.UNDEFINED_VERSION))pWriter.hWriteAttribut(UpdtContentHandler.TAG_RES_ATT_MINVERSION, fMinVersion.toString());
      }
      pWriter.hWriteEndOpenTag();

      // The description element is written when there is a title or any entry; with no entries it
      // is self-closing.
      if (fTitle != null || (fListDesc!=null && fListDesc.size()>0)){
        pWriter.hWriteStartTag(UpdtContentHandler.TAG_DESCRIPTION);
        if (fTitle != null) pWriter.hWriteAttribut(UpdtContentHandler.TAG_DESCRIPTION_ATT_TITLE, fTitle);
        if (fListDesc != null && fListDesc.size()>0) {
      	  pWriter.hWriteEndOpenTag();
          for(int i = 0; i<fListDesc.size(); i++){
            UpdtRes.Feature desc = (UpdtRes.Feature)fListDesc.get(i);
            desc.writeXml(pWriter);
          }
          pWriter.hWriteCloseTag(UpdtContentHandler.TAG_DESCRIPTION);
        } else pWriter.hWriteEndEmptyTag();
      }
      if (fListChecks!=null){
        for(int i = 0; i<fListChecks.size(); i++){
          Check check = (Check)fListChecks.get(i);
          check.writeXml(pWriter);
        }
      }
      // Versions are written in the current list order, which is sorted once lookForRes has run.
      if (fListVersions!=null){
        for (int i=0; i<fListVersions.size(); i++) {
          VersionDef ver = (VersionDef)fListVersions.get(i);
          ver.writeXml(pWriter);
        }
      }
      pWriter.hWriteCloseTag(UpdtContentHandler.TAG_RES);
    }

    protected void xOverwriteRes(IUpdtRes pResOnline){
      // The local catalogue title wins over the delegate's; with no local title the delegate's
      // result is left as it is.
      if (fTitle != null) pResOnline.setTitle(fTitle);
    }

    // Définition d'une version d'une ressource
    protected class VersionDef extends UpdtVersion{
      /**
       * Status text from the catalogue, written back only when present.
       */
      protected String fStatus = null;
      protected String fUrlDownload = null;   // url of a jar or a zip of a folder
      protected boolean fUncompress = false; // if must uncompress the download
      protected List fListDeltas = null; // deltas to apply when update

      /**
       * As an inner class of ResDef, these getters read the enclosing definition and provider
       * rather than copies kept per version.
       */
      protected String getKey(){
        return fKey;
      }
      protected List getListDesc(){
        return fListDesc;
      }
      protected String getTitle(){
        return fTitle;
      }
      protected UpdtMgr getUpdtMgr(){
        return fUpdtMgr;
      }
      /**
       * Resolves the download path against the catalogue URL, so a relative value such as
       * lib/a.jar points beside the catalogue file.
       */
      protected URL getUrlDownload() throws MalformedURLException{
        return new URL(fUrl, fUrlDownload);
      }
      /**
       * After the parent's parse, components left at -1 become 0 from the first missing one
       * onward. For example, a version with only major part 2 set becomes 2.0.0, and one with no
       * major part becomes 0.0.0.
       */
      protected void parseVersion(){
        super.parseVersion();
        // normalisation des chiffres non renseignés dans le txt
        if (fMajorVersion==-1){
          setVersion(0,0,0);
        }else if (fMediumVersion==-1){
          setVersion(fMajorVersion,0,0);
        }else if (fMinorVersion==-1){
          setVersion(fMajorVersion,fMediumVersion,0);
        }
      }
      /**
       * num and url are always written, while status, uncompress and deltas appear only when set;
       * without deltas the element is self-closing.
       */
      protected void writeXml(IHXmlWriter pWriter) throws Exception{
        pWriter.hWriteStartTag(UpdtContentHandler.TAG_VERSION);
        pWriter.hWriteAttribut(UpdtContentHandler.TAG_VERSION_ATT_NUM, toString());
        if (fStatus != null) pWriter.hWriteAttribut(UpdtContentHandler.TAG_VERSION_ATT_STATUS, fStatus);
        pWriter.hWriteAttribut(UpdtContentHandler.TAG_VERSION_ATT_URL, fUrlDownload);
        if (fUncompress) pWriter.hWriteAttribut(UpdtContentHandler.TAG_VERSION_ATT_UNCOMPRESS, "true");
        if(fListDeltas != null && fListDeltas.size()!=0){
          pWriter.hWriteEndOpenTag();
          for (int i = 0; i<fListDeltas.size(); i++) {
            Delta delta = (Delta)fListDeltas.get(i);
            delta.writeXml(pWriter);
          }
          pWriter.hWriteCloseTag(UpdtContentHandler.TAG_VERSION);
        }else pWriter.hWriteEndEmptyTag();
      }
    }

    protected class Check{
      protected String fUrlProvider = null;

      /**
       * Writes the URL as it was read, not the absolute URL resolved in lookForRes.
       */
      protected void writeXml(IHXmlWriter pWriter) throws Exception{
        pWriter.hWriteStartTag(UpdtContentHandler.TAG_CHECK);
        pWriter.hWriteAttribut(UpdtContentHandler.TAG_CHECK_ATT_URL, fUrlProvider);
        pWriter.hWriteEndEmptyTag();
      }
    }

  }

  //Définition d'un delta à appliquer
  public static class Delta{
    /**
     * Version text this delta applies from, kept as read and not parsed.
     */
    public String fFromMinVersion = null;
    /**
     * Download location as read; this class does not resolve it.
     */
    public String fUrlDownload = null;

    /**
     * Writes a self-closing from element carrying both attributes, the reverse of the handler's
     * from branch.
     */
    protected void writeXml(IHXmlWriter pWriter) throws Exception{
      pWriter.hWriteStartTag(UpdtContentHandler.TAG_FROM);
      pWriter.hWriteAttribut(UpdtContentHandler.TAG_FROM_ATT_MINVERSION, fFromMinVersion);
      pWriter.hWriteAttribut(UpdtContentHandler.TAG_FROM_ATT_URLJAR, fUrlDownload);
      pWriter.hWriteEndEmptyTag();
    }
  }

}
