/*
 * Holds the full, mutable description of a workspace type: its identity fields, resource system
 * spaces, overlays, content-root source system, definition properties and options. The fields are
 * filled through setters and protected access, then read back by the XML and JSON writers.
 * fillWspDefProperties merges the type's own properties with those of each option in list order.
 * isUnknown flags a type that has no resource manager, or has neither system spaces nor overlays.
 */
package eu.velvevo.wsp.repos.wsptype;

import com.velvevo.src.system.ISrcSystem;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.fw.syntax.json.IJsonisable;
import com.velvevo.serializer.simple.IXmlWriter;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResMgr;
import eu.velvevo.wsp.res.IResMgrHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class WspTypeFull  implements IWspTypeFull, IResMgrHolder, IJsonisable {
  
  protected IResMgr fResMgr;
  
  protected String fUri;
  protected String fKey;
  protected String fLang;
  protected String fTitle;
  protected String fDescription;
  
  /**
   * One resource space of the type, serialized as a systemSpace element.
   */
  public static class SystemSpace {
    /** Le nom de l'espace */
    public String fSpace;
    /** La ressource */
    public IRes fRes;
    /** Le sourceSystem de l'espace */
    public ISrcSystem fSourceSystem;
    /** 
     * La déclaration xml de la source, écrite à la place de la ressource si elle est définie.
     */
    public String fSourceXmlDef;
    /** Recharge les données modifiées à chaque accès */
    public boolean fStrictReload = false;
    
    
    /** Déclenchement du déploiement automatique.*/
    public boolean fAutoDownload = true;
    
    /** Espace en lecture seule.*/
    public boolean fReadOnly = true;
    
    /** 
     * L'espace est optionnel.
     **/
    public boolean fOptional = false;
    
    /**
     * Indique si l'espace de ressources pourra être remplacé.
     */
    public boolean fOverwrite = false;
    
    /**
     * An attribute is written only when it differs from the field's default, so a space with every
     * flag at its default yields just the space attribute.
     */
    protected void writeXml(IXmlWriter pWriter) throws Exception {
      pWriter.writeStartTag("systemSpace");
      pWriter.writeAttribute("space", fSpace);
      if(fStrictReload) 
        pWriter.writeAttribute("strictReload", "true");
      if(!fAutoDownload) 
        pWriter.writeAttribute("autoDownLoad", "false");
      if(!fReadOnly) 
        pWriter.writeAttribute("readOnly", "false");
      if(fOptional) 
        pWriter.writeAttribute("optional", "true");
      if(fOverwrite) 
        pWriter.writeAttribute("overwrite", "true");
      pWriter.writeEndOpenTag();
      // A non-null fSourceXmlDef replaces the resource's own XML. Otherwise fRes must be set, or
      // writeXml fails.
      if(fSourceXmlDef != null) {
        pWriter.writeXmlFragment(fSourceXmlDef);
      } else {
        fRes.writeXml(pWriter);
      }
      pWriter.writeCloseTag("systemSpace");
    }
    
  }
  
  /**
   * Starts as UNDEFINED_VERSION, so getVersion has a value before setWspVersion is called.
   */
  protected ScVersion fWspVersion = ScVersion.UNDEFINED_VERSION;
  
  protected String fConfig;
  
  /** Le système de source de la racine du contenu */
  protected ISrcSystem fContentRootSrcSystem;
  
  /** Les espaces de ressources (espace dans un wsp et {@link ISrcSystem}) */
  protected List<SystemSpace> fSystemSpaces = new ArrayList<>();
  
  public static class SsOverlay {
    public String fSsUri = null;
    public String fContentOverlay = null;
  }
  /**
   * Null until assigned, and getOverlaysSs returns this same list. A non-null but empty list still
   * makes the type count as known.
   */
  protected List<SsOverlay> fOverlaysSs;
  
  /** Propriétés de la définition */
  protected Map<String,Object> fWspDefProperties;
  
  /** Les options du type de wsp */
  protected List<WspOptionFull> fOptions;
 
  /**
   * The uri and key start as empty strings, so getKey and the getUri().equals comparison in
   * isSameWspType do not meet null before loading.
   */
  public WspTypeFull(IResMgr pResMgr) {
    fResMgr = pResMgr;
    fUri = "";
    fKey = "";
  }
  
  
  public IResMgr getResMgr() {
    return fResMgr;
  }

  
  protected String getTagRoot() {
    return "wspType";
  }
  
  public WspTypeFull getWspTypeRoot() {
    return this;
  }
  
  @Override
  public ISrcSystem getContentRootSrcSystem() {
    return fContentRootSrcSystem;
  }

  /**
   * @param pContentRootSource
   */
  public void setContentRootSrcSystem(ISrcSystem pContentRootSource) {
    fContentRootSrcSystem = pContentRootSource;
  }
  
  /**
   * Writes nothing when no content-root system is set. Otherwise the system publishes its own
   * definition inside contentRoot; for example, a DefaultWspSrcSystem writes a source element with
   * type and target attributes.
   */
  public void writeXmlContentRoot(IXmlWriter pWriter) throws  Exception {
    if(fContentRootSrcSystem != null) {
      pWriter.writeStartTag("contentRoot");
      if(fContentRootSrcSystem != null) {
        pWriter.writeEndOpenTag();
        fContentRootSrcSystem.publishDefinition(pWriter);
        pWriter.writeCloseTag("contentRoot");
      } else {
        pWriter.writeEndEmptyTag();
      }
    }
  }
  
  /**
   * Produces {"wspType":{...},"wspOptions":[...]} from the fields directly, replacing the default
   * in IWspTypeInst. The options array is always written, and it is empty when fOptions is null.
   */
  @Override
  public void writeJson(IJsonSerializer pJson) {
    pJson.startObject();
    pJson.key("wspType");
    writeJsonWspType(pJson);
    pJson.key("wspOptions").startArray();
     if(fOptions != null) {
       for(WspOptionFull vOption : fOptions) {
         vOption.writeJsonWspType(pJson);
       }
     }
    pJson.endArray();
    pJson.endObject();
  }
  
  /**
   * Lang and desc are left out when null, but title is always written.
   */
  public void writeJsonWspType(IJsonSerializer pJson) {
    pJson.startObject();
    pJson.key("key").valString(fKey);
    pJson.key("version").valString(fWspVersion);
    if(fLang != null) {
      pJson.key("lang").valString(fLang);
    }
    pJson.key("title").valString(fTitle);
    if(fDescription != null) {
      pJson.key("desc").valString(fDescription);
    }
    pJson.endObject();
  }
  
  
  @Override
  public boolean isUnknown() {
    // For example, a type with a resource manager, no system spaces and null overlays is unknown,
    // while one with an empty overlay list is not.
    return fResMgr == null || (fSystemSpaces.isEmpty() && fOverlaysSs == null);
  }

  
  @Override
  public String getUri() {
    return fUri;
  }

  @Override
  public @NotNull String getKey() {
    return fKey;
  }

  @Override
  public String getLang() {
    return fLang;
  }

  @Override
  public String getTitle() {
    return fTitle;
  }


  @Override
  public @NotNull ScVersion getVersion() {
    return fWspVersion;
  }
  
  public void setWspVersion(ScVersion pWspCurrentVersion) {
    fWspVersion = pWspCurrentVersion;
  }

  /**
   * Returns the live list, so spaces added by callers become part of this type and of its XML.
   */
  public List<SystemSpace> getSystemSpaces() {
    return fSystemSpaces;
  }


  public List<SsOverlay> getOverlaysSs() {
    return fOverlaysSs;
  }


  @Override
  public List<WspOptionFull> getOptions() {
    return fOptions;
  }
  
  public void setOptions(List<WspOptionFull> pOptions) {
    fOptions = pOptions;
  }
  
  
  /**
   * The type's own properties go in first, then each option fills the same map in list order, so
   * an option writing a key already present replaces the earlier value.
   */
  @Override
  public Map<String,Object> fillWspDefProperties(Map<String,Object> pProps) {
    if(pProps == null) {
      // With no caller map and no options, the stored map itself is returned, not a copy, so
      // changes to it write through to this type. An empty stored map gives an immutable empty
      // map.
      if(fOptions == null) return fWspDefProperties == null ? Collections.emptyMap():fWspDefProperties;
      // Options exist, so a fresh HashMap collects the merge and the stored properties are never
      // modified.
      pProps = new HashMap<>();
    }
    if(fWspDefProperties != null) {
      pProps.putAll(fWspDefProperties);
    }
    if(fOptions  != null) {
      for(WspOptionFull vWspOptionFull : fOptions ) {
        vWspOptionFull.fillWspDefProperties(pProps);
      }
    }
    return pProps;
  }


  @Override
  public boolean isOption() {
    return false;
  }
  
}
