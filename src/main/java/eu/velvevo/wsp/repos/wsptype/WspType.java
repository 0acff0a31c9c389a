package eu.velvevo.wsp.repos.wsptype;

import com.velvevo.m.bdp.item.fs.XSsOverlay;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.system.ISrcSystem;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResMgr;
import eu.velvevo.wsp.res.IResMgrHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Une version d'espace de travail
 */
public class WspType implements IResMgrHolder, IWspTypeFull {


  /** Le gestionnaire de ressources mis à disposition pour la version */
  protected IResMgr fResMgr = null;
  /** Le code de l'espace de travail à utiliser par défaut à la création d'un espace */
  protected String  fDefaultCode = null;
  /**Un uri du cahier des charges auquel correspond le type d'espace de travail, ou un uri indiquant l'espace de travail produit par le type d'espace */
  protected String  fUri = null;
  /**Une clé qui permet de retrouver le type d'espace de travail parmi l'ensemble des espaces de travail */
  protected String  fKey = null;
  /** La langue du type d'espace de travail qui correspond au cahier des charges ou à l'espace de travail */
  protected String  fLang = null;
  /** Le titre du type d'espace de travail */
  protected String  fTitle = null;
  /** Une description du type d'espace de travail */
  protected String  fDescription = null;
  /** Les ressources qui permettent de fabriquer la ressource de mise à jour du type de l'espace de travail */
  protected IRes    fWspUpdateRes = null;
  /** La version du type d'espace de travail */
  protected ScVersion fWspVersion = ScVersion.UNDEFINED_VERSION;
  /** La configuration du type d'espace de travail(XML) */
  protected String  fConfig = null;
  /** La chaîne qui permet de paramétrer pour la version la mise à jour automatique locale */
  protected String  fLocalAutoUpdate = null;
  /** Un tableau de description des espaces systèmes constituants le type d'espace de travail  */
  protected List    fSystemSpaces = new ArrayList();
  /**
   * Un tableau de définition de fiches d'édition contenues dans l'espace
   */
  protected List fEditionSheets = new ArrayList();
  /**
   * Un tableau de feuilles de style associées à l'espace de travail utilisée pour modifier la génération des ressources Web.
   */
  protected List<XSsOverlay> fOverlaysSs = null;
  
  /** Les type d'espaces de travail optionnels */
  protected List fOptions = null;
  /**
   * Un ISrcSystem qui pointe sur l'arborescence de documents de la racine du contenu
   */
  protected ISrcSystem fContentRootSrcSystem = null;
  
  
  /**
   * Constructeur
   * @param pResMgr le gestionnaire de ressources mis à disposition par la version d'espace de travail
   */
  public WspType(IResMgr pResMgr) {
    fResMgr = pResMgr;
  }

  /**
   * Sérialise en XML l'objet
   * @param pSerializer
   * @throws Exception
   */
  public void writeXml(IXmlWriter pSerializer) throws Exception {
    // All attributes must be written before writeEndOpenTag. Child order: config, wspUpdate,
    // contentRoot, system spaces, style overlays, options, edition sheets.
    pSerializer.writeStartTag(getTagRoot());
    if (fDefaultCode != null) pSerializer.writeAttribute("defaultCode", fDefaultCode);
    // The title and description are not guarded by a null test, unlike the optional attributes
    // around them.
    pSerializer.writeAttribute("title", fTitle);
    pSerializer.writeAttribute("description", fDescription);
    if (fUri != null) pSerializer.writeAttribute("uri", fUri);
    if (fKey != null) pSerializer.writeAttribute("key", fKey);
    if (fLang != null) pSerializer.writeAttribute("lang", fLang);
    pSerializer.writeAttribute("version", fWspVersion.toString());
    pSerializer.writeEndOpenTag();
    // fConfig holds raw XML, inserted as is.
    if (fConfig != null) pSerializer.writeXmlFragment(fConfig);
    // The wspUpdate element, with its localAutoUpdate setting, appears only when an update
    // resource is set.
    if (fWspUpdateRes != null) {
      pSerializer.writeStartTag("wspUpdate");
      if (fLocalAutoUpdate != null) pSerializer.writeAttribute("localAutoUpdate", fLocalAutoUpdate);
      pSerializer.writeEndOpenTag();
      fWspUpdateRes.writeXml(pSerializer);
      pSerializer.writeCloseTag("wspUpdate");
    }
    writeXmlContentRoot(pSerializer);
    // The list is untyped; its elements must be SystemSpace instances.
    for (int i = 0; i < fSystemSpaces.size(); i++) {
      ((WspType.SystemSpace) fSystemSpaces.get(i)).writeXml(pSerializer);
    }
    if(fOverlaysSs != null){
      for (int i = 0; i < fOverlaysSs.size(); i++) {
        XSsOverlay vSsOverlay = (XSsOverlay) fOverlaysSs.get(i);
        pSerializer.writeStartTag("ssOverlay");
        pSerializer.writeAttribute("ssUri", vSsOverlay.fSsUri);
        pSerializer.writeEndOpenTag();
        pSerializer.writeXmlFragment(vSsOverlay.fContentOverlay);
        pSerializer.writeCloseTag("ssOverlay");
      }
    }
    // Options are nested inside this element, each under its own root tag ("wspOption" for
    // WspOption).
    if (fOptions != null) for (int i = 0; i < fOptions.size(); i++) {
      ((WspType) fOptions.get(i)).writeXml(pSerializer);
    }
    for (int i = 0; i < fEditionSheets.size(); i++) {
      ((WspType.EditionSheet) fEditionSheets.get(i)).writeXml(pSerializer);
    }
    pSerializer.writeCloseTag(getTagRoot());
  }

  /**
   * Ecrit en XML la définition de la ressource racine du contenu
   */
  public void writeXmlContentRoot(IXmlWriter pSerializer) throws Exception{
    // Reads the field rather than getContentRootSrcSystem(). An option whose content root was set
    // through its setter stores it on the root, so it writes no contentRoot element of its own.
    if(fContentRootSrcSystem != null){
      pSerializer.writeStartTag("contentRoot");
      if (fContentRootSrcSystem != null) {
        pSerializer.writeEndOpenTag();
        fContentRootSrcSystem.publishDefinition(pSerializer);
        pSerializer.writeCloseTag("contentRoot");
      } else{
        pSerializer.writeEndEmptyTag();
      }
    }
  }

  
  /**
   * Compare entre elles les définitions de la version d'espace de travail "master" et non celles des options
   * @param pObj objet de type {@link WspType} avec lequel on compare
   * @return <code>true</code> si les versions des types d'espaces de travail sont égales <code>false</code>
   */
  public boolean isSameMaster(WspType pObj) {
    // fUri must be non-null on this object. Options are compared pairwise in list order, and a
    // null list matches only a null list, so null and an empty list differ.
    if (fUri.equals(pObj.fUri) && fWspVersion.equals(pObj.fWspVersion)) {
      if (fOptions == null && pObj.fOptions == null) {
        return true;
      }
      if (fOptions == null || pObj.fOptions == null || fOptions.size() != pObj.fOptions.size()) {
        return false;
      }
      for (int i = 0, ni = fOptions.size(); i < ni; i++) {
        // Elements must be WspOption; the comparison recurses into each option's own options.
        if (!((WspOption) fOptions.get(i)).isSameMaster((WspOption) pObj.fOptions.get(i))) {
          return false;
        }
      }
      return true;
    }
    return false;
  }
  
  
  /**
   * @return l'uri auquel fait référence la version d'espace de travail
   */
  public String getUri() {
    return fUri;
  }

  /**
   * @return la clé qui permet de retrouver le type d'espace de travail parmi l'ensemble des espaces de travail
   */
  public String getKey() {
    return fKey;
  }
  
  /**
   * @return la langue de la version d'espace de travail
   */
  public String getLang() {
    return fLang;
  }

  /**
   * @return le titre la version d'espace de travail
   */
  public String getTitle() {
    return fTitle;
  }

  /**
   * @return la ressource de mise à jour de l'espace de travail
   */
  public IRes getWspUpdateRes() {
    return fWspUpdateRes;
  }

  /**
   * @return le numéro de version de l'espace de travail
   */
  public ScVersion getWspVersion() {
    return fWspVersion;
  }
  @Override
  public ScVersion getVersion() {
    return fWspVersion;
  }

  /** Type inconnu : sans ressources, ou sans espace système ni surcharge. */
  @Override
  public boolean isUnknown() {
    return fResMgr == null || (fSystemSpaces.isEmpty() && fOverlaysSs == null);
  }

  /**
   * Le type ne porte pas de propriétés de définition propres : seules celles de ses options sont
   * fusionnées, dans leur ordre.
   */
  @Override
  public Map<String, Object> fillWspDefProperties(Map<String, Object> pProps) {
    if (fOptions == null) return pProps == null ? Collections.<String, Object>emptyMap() : pProps;
    for (WspOption vOption : getOptions()) pProps = vOption.fillWspDefProperties(pProps);
    return pProps;
  }

  /**
   * @param pVersion le numéro de version de l'espace de travail
   */
  public void setWspVersion(ScVersion pVersion) {
    fWspVersion = pVersion;
  }

  /**
   * @return le paramètre de mise à jour automatique à utilisé pour cette version
   */
  public String getLocalAutoUpdate() {
    return fLocalAutoUpdate;
  }
  
  /**
   * @return les espaces systèmes contenus dans la version d'espace de travail
   */
  public List getSystemSpaces() {
    // Returns the field itself, so changes made by callers affect this type.
    return fSystemSpaces;
  }

  /**
   * May be null when no overlays are defined; writeXml then skips them.
   */
  public List<XSsOverlay> getOverlaysSs() {
    return fOverlaysSs;
  }

  /**
   * @return les type d'espaces de travail optionels
   */
  public List<WspOption> getOptions() {
    // May be null when the type has no options.
    return fOptions;
  }
  /**
   * @param pOptions les type d'espaces de travail optionels
   */
  public void setOptions(List pOptions) {
    // Elements must be WspType for writeXml and WspOption for isSameMaster.
    fOptions = pOptions;
  }

  @Override
  public IResMgr getResMgr() {
    return fResMgr;
  }
  
  protected String getTagRoot(){
    return "wspType";
  }
  
  public WspType getWspTypeParent(){
    return null;
  }
  /**
   * Overridden by WspOption to return the topmost ancestor.
   */
  public WspType getWspTypeRoot(){
    return this;
  }
  
  public ISrcSystem getContentRootSrcSystem() {
    return fContentRootSrcSystem;
  }
  
  public void setContentRootSrcSystem(ISrcSystem pContentRootSrcSystem) {
    fContentRootSrcSystem = pContentRootSrcSystem;
  }
  
  public boolean isOption(){
    return false;
  }
  
  /**
   * Représente un espace système contenu dans la version d'espace de travail
   *
   */
  public static class SystemSpace {

    /** Le codage de l'espace */
    public String fSpace = null;
    /** La ressource permettant de réinialiser le contenue de l'espace */
    public IRes fRes = null;
    /** Le système source de l'espace */
    public ISrcSystem fSourceSystem = null;
    /** La description XML de la source du contenue de l'espace système */
    public String fSourceXmlDef = null;
    /** La version de l'espace */
    private String fCurrentVersion = null;
    /** Une chaîne qui décrit le paramètre de mise à jour automatique de l'espace */
    public String  fLocalAutoUpdate = null;
    /** Indique si l'espace doit être rechargé si le numéro de version de l'espace donné par le cahier des charges est différent du notre */
    public boolean fStrictReload = false;
    /** Indique si l'espace doit être rechargé par le repository si il n'est pas trouvé */
    public boolean fAutoDownload = true;
    /** Indique si l'espace système peut être modifié ou pas */
    public boolean  fReadOnly = true;
    /**
     * Indique si l'espace système doit être écrasé
     */
    public boolean fOverwrite = false;
    /**
     * Indique si l'espace système est optionnel.
     */
    public boolean fOptional = false;
    /** La liste ordonnées des WspType auquelles appartient l'espace système */
    public ArrayList fWspOptions = new ArrayList();
    
    /**
     * Boolean attributes are written only when they differ from the field defaults, so a reader
     * must apply the same defaults. The body is fSourceXmlDef when set; otherwise it is fRes,
     * which must then be non-null.
     */
    protected void writeXml(IXmlWriter pSerializer) throws Exception {
      pSerializer.writeStartTag("systemSpace");
      pSerializer.writeAttribute("space", fSpace);
      if (fCurrentVersion != null) pSerializer.writeAttribute("currentVersion", fCurrentVersion);
      if (fStrictReload) pSerializer.writeAttribute("strictReload", "true");
      if (!fAutoDownload) pSerializer.writeAttribute("autoDownLoad", "false");
      if (fLocalAutoUpdate != null) pSerializer.writeAttribute("localAutoUpdate", fLocalAutoUpdate);
      if (!fReadOnly) pSerializer.writeAttribute("readOnly", "false");
      if (fOptional) pSerializer.writeAttribute("optional", "true");
      if (fOverwrite) pSerializer.writeAttribute("overwrite", "true");
      pSerializer.writeEndOpenTag();
      if (fSourceXmlDef != null) {
        pSerializer.writeXmlFragment(fSourceXmlDef);
      } else {
        fRes.writeXml(pSerializer);
      }
      pSerializer.writeCloseTag("systemSpace");
    }

    /**
     * @param pVersion Le numéro de version du système
     */
    public void setCurrentVersion(WspType pWspType, String pVersion) {
      // A version equal to the type's own is stored as null, so it follows the type and is left
      // out of the XML. If the type's version prints as "2.1", passing "2.1" stores null, while
      // "2.0" is kept.
      if (pVersion != null && pVersion.equals(String.valueOf(pWspType.getWspVersion()))) fCurrentVersion = null;
      else fCurrentVersion = pVersion;
    }

    /**
     * @return le numéro actuelle de la version système de l'espace
     */
    public ScVersion getCurrentVersion(WspType pWspType) {
      // Parses the stored string on each call; null means the type's version.
      return fCurrentVersion != null ? new ScVersion(fCurrentVersion) : pWspType.getWspVersion();
    }
  }

  /**
  * Représente une fiche d'édition contenue dans la version d'espace de travail
   *
   */
  public static class EditionSheet {
    public String fPack = null;
    public String fXpi = null;
    /** Une version de la fiche d'édition */
    private String fVersion = null;

    protected void writeXml(IXmlWriter pSerializer) throws Exception {
      pSerializer.writeStartTag("editionSheet");
      pSerializer.writeAttribute("pack", fPack);
      pSerializer.writeAttribute("xpi", fXpi);
      if (fVersion != null) pSerializer.writeAttribute("version", fVersion);
      pSerializer.writeEndEmptyTag();
    }

     /**
     * @param pVersion Le numéro de version de la fiche
     */
    public void setVersion(WspType pWspType, String pVersion) {
      // Same rule as SystemSpace.setCurrentVersion: a version equal to the type's own is stored as
      // null and not written.
      if (pVersion != null && pVersion.equals(String.valueOf(pWspType.getWspVersion()))) fVersion = null;
      else fVersion = pVersion;
    }

    /**
     * @return le numéro actuelle de la version de la fiche
     */
    public ScVersion getVersion(WspType pWspType) {
      // Null falls back to the type's version.
      return fVersion != null ? new ScVersion(fVersion) : pWspType.getWspVersion();
    }
  }
}
