package eu.velvevo.wsp.pack.impl;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.fw.syntax.json.IJsonisable;
import eu.velvevo.fw.syntax.json.JsonSerializer;
import eu.velvevo.wsp.pack.IWspOptionDef;
import eu.velvevo.wsp.pack.IWspTypeDef;

import java.util.ArrayList;
import java.util.List;

/**
 * Définition d'un type de wsp fournie par un pack : sa clé, sa langue, sa version, son titre, ses
 * classes de skins, ses générateurs et les options qu'il absorbe.
 */
public class WspTypeDef implements IWspTypeDef, IJsonisable {

  protected Pack fPack;

  protected String fKey = null;

  protected String fLang = null;

  /**
   * The undefined version keeps buildUri and writeJson off a null version unless setVersion(null)
   * is called.
   */
  protected ScVersion fVersion = ScVersion.UNDEFINED_VERSION;

  protected String fTitle = null;

  /** Identité du type : clé, langue et version. */
  protected String fUri = null;

  protected List<SkinClassDef> fSkinClasses = new ArrayList<SkinClassDef>();

  protected List<GeneratorDef> fGeneratorDefs = new ArrayList<GeneratorDef>();

  protected List<String> fAbsorbOptions = new ArrayList<String>();

  public WspTypeDef(Pack pPack) {
    fPack = pPack;
  }

  public Pack getPack() {
    return fPack;
  }

  public String getKey() {
    return fKey;
  }

  public void setKey(String pKey) {
    fKey = pKey;
  }

  public String getLang() {
    return fLang;
  }

  public void setLang(String pLang) {
    fLang = pLang;
  }

  public ScVersion getVersion() {
    return fVersion;
  }

  public void setVersion(ScVersion pVersion) {
    fVersion = pVersion;
  }

  public String getTitle() {
    return fTitle;
  }

  public void setTitle(String pTitle) {
    fTitle = pTitle;
  }

  public String getUri() {
    return fUri;
  }

  /** Construit l'uri à partir de la clé, de la langue et de la version : "key_lang_version". */
  public void buildUri() {
    // The key must be set first: a StringBuilder built from a null String throws
    // NullPointerException.
    StringBuilder vUri = new StringBuilder(fKey);
    // A null or empty language is left out. Key "k" with language "fr" gives "k_fr_" followed by
    // the version, and with no language "k_" followed by the version.
    if (fLang != null && fLang.length() > 0) vUri.append('_').append(fLang);
    vUri.append('_').append(fVersion);
    // Nothing rebuilds the uri after setKey, setLang or setVersion; buildUri must be called again.
    fUri = vUri.toString();
  }

  public boolean isOption() {
    // Always false for a type; options report true.
    return false;
  }

  public List<SkinClassDef> getSkinClasses() {
    return fSkinClasses;
  }

  public SkinClassDef addSkinClassDef(String pClass) {
    SkinClassDef vDef = new SkinClassDef(pClass);
    fSkinClasses.add(vDef);
    // Returned so the caller can fill it. Order is kept and duplicate codes are not checked.
    return vDef;
  }

  public List<GeneratorDef> getGeneratorDefs() {
    return fGeneratorDefs;
  }

  public GeneratorDef addGeneratorDef(String pCode) {
    GeneratorDef vDef = new GeneratorDef(pCode);
    fGeneratorDefs.add(vDef);
    // Returned so the caller can fill it. Order is kept and duplicate codes are not checked.
    return vDef;
  }

  public List<IWspOptionDef> findOptions() {
    // Resolved on each call through the pack manager, like WspOptionDef.findParent().
    return fPack.fPackMgr.findWspOptionDefForParent(fKey, fLang, fVersion);
  }

  public List<String> getAbsorbOptions() {
    return fAbsorbOptions;
  }

  public void addAbsorbOption(String pKey) {
    fAbsorbOptions.add(pKey);
  }

  /**
   * Json du type quand un serializer l'écrit comme valeur (les senders des packs) : les types et les
   * options s'écrivent sur le {@link JsonSerializer} que ces senders utilisent.
   */
  @Override
  public void writeJson(IJsonSerializer pOut) throws Exception {
    // A serializer that is not a JsonSerializer makes this cast throw ClassCastException.
    writeJson((JsonSerializer) pOut);
  }

  public void writeJson(JsonSerializer pOut) throws Exception {
    pOut.startObject();
    // Written as a literal rather than through isOption().
    pOut.key("isOption").valBoolean(false);
    pOut.key("key").valString(fKey);
    pOut.key("lang").valStringOrNull(fLang);
    // Null if buildUri has not been called.
    pOut.key("uri").valString(fUri);
    pOut.key("title").valStringOrNull(fTitle);
    pOut.key("version").valString(fVersion.toString());
    pOut.endObject();
  }

  @Override
  public String toString() {
    return fUri;
  }

  /** Classe de skins d'un type de wsp et ses skins. */
  public static class SkinClassDef {
    protected String fClass;
    protected String fName;
    protected String fSgn;
    protected List<SkinSet> fSkinSets = new ArrayList<SkinSet>();

    public SkinClassDef(String pClass) {
      fClass = pClass;
    }

    public String getCode() {
      // A skin class's code is its class string.
      return fClass;
    }

    public void setName(String pName) {
      fName = pName;
    }

    public void setSgn(String pSgn) {
      fSgn = pSgn;
    }

    public List<SkinSet> getSkinSets() {
      return fSkinSets;
    }

    public SkinSet addSkinSet(String pCode) {
      SkinSet vSkin = new SkinSet(pCode);
      fSkinSets.add(vSkin);
      return vSkin;
    }
  }

  /** Skin d'une classe de skins : la ressource qui la porte et son chemin dans la ressource. */
  public static class SkinSet {
    protected String fCode;
    protected String fName;
    protected String fKeyRes;
    protected String fPath;
    protected String fIconPath;

    public SkinSet(String pCode) {
      fCode = pCode;
    }

    public String getCode() {
      return fCode;
    }

    public String getName() {
      return fName;
    }

    public void setName(String pName) {
      fName = pName;
    }

    public void setKeyRes(String pKeyRes) {
      fKeyRes = pKeyRes;
    }

    /** Chemin de l'icône du skin dans sa ressource, null s'il n'y en a pas. */
    public String getIconPath() {
      return fIconPath;
    }

    /** Clé de la ressource qui porte le skin, null si le skin n'est pas déployable. */
    public String getKeyRes() {
      return fKeyRes;
    }

    /** Chemin du skin dans sa ressource. */
    public String getPath() {
      return fPath;
    }

    public void setPath(String pPath) {
      fPath = pPath;
    }

    public void setIconPath(String pIconPath) {
      fIconPath = pIconPath;
    }
  }

  /** Générateur d'un type de wsp : la ressource qui le porte, sa classe de skins, ses modèles racines. */
  public static class GeneratorDef {
    protected String fCode;
    protected String fKeyRes;
    protected String fName;
    protected String fSgn;
    protected String fSkinClass;
    /**
     * Root models in the order they were added.
     */
    protected List<String> fRootModels = new ArrayList<String>();

    public GeneratorDef(String pCode) {
      fCode = pCode;
    }

    public String getCode() {
      return fCode;
    }

    public void setKeyRes(String pKeyRes) {
      fKeyRes = pKeyRes;
    }

    /** Clé de la ressource du générateur, null pour la clé par défaut. */
    public String getKeyRes() {
      return fKeyRes;
    }

    public void setName(String pName) {
      fName = pName;
    }

    public void setSgn(String pSgn) {
      fSgn = pSgn;
    }

    public void setSkinClass(String pSkinClass) {
      fSkinClass = pSkinClass;
    }

    public List<String> getRootModels() {
      return fRootModels;
    }

    public void addRootModel(String pModel) {
      fRootModels.add(pModel);
    }
  }
}
