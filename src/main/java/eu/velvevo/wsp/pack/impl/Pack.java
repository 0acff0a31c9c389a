package eu.velvevo.wsp.pack.impl;

import eu.velvevo.commons.syntax.json.IJsonSerializer;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.fw.util.collections.ListFilterBase;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.pack.IWspTypeDef;
import eu.velvevo.wsp.res.IRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Un pack chargé par le {@link PackMgr} depuis sa description (packdesc.xml) : ses ressources (et
 * leur chemin dans l'archive du pack), ses types et options de wsp et ses chargeurs de classes.
 */
public class Pack implements IPack {

  protected String fIdPack;

  protected PackMgr fPackMgr;

  /**
   * Volatile because the status and error can be changed by a background install while other
   * threads read them.
   */
  protected volatile InstallStatus fInstallStatus;

  protected volatile ErrorPack fError = ErrorPack.noError;

  protected long fInstallDate = 0;

  /** Sorte de pack système, null si le pack a été installé depuis une archive. */
  protected SystemPackTypes fSystemPack = null;

  protected String fTitlePack = null;

  protected String fCodePack = null;

  protected String fBuildIdPack = null;

  protected ScVersion fFrameworkVersion = null;

  protected ScVersion fFrameworkMinServerVersion = null;

  /** Chemin, dans l'archive du pack, de chaque ressource à installer. */
  protected Map<IRes, String> fSourceUrlRes = new HashMap<IRes, String>();

  protected List<IRes> fRes = new ArrayList<IRes>();

  protected List<WspTypeDef> fWspTypeDefs = new ArrayList<WspTypeDef>();

  protected List<JavaClassLoaderDef> fJavaClassLoaderDefs = new ArrayList<JavaClassLoaderDef>();

  public Pack(String pIdPack, PackMgr pPackMgr, InstallStatus pInstallStatus) {
    fIdPack = pIdPack;
    fPackMgr = pPackMgr;
    fInstallStatus = pInstallStatus;
  }

  public String getIdPack() {
    return fIdPack;
  }

  public InstallStatus getInstallStatus() {
    return fInstallStatus;
  }

  public void setInstallStatus(InstallStatus pInstallStatus) {
    fInstallStatus = pInstallStatus;
  }

  public ErrorPack getError() {
    return fError;
  }

  /** Garde l'erreur la plus grave rencontrée. */
  public void setErrorIfHigher(ErrorPack pError) {
    // Enum compareTo follows declaration order, so an error never lowers. malformedPack followed
    // by versionPackUnknown keeps malformedPack, and noError can never reset a recorded error.
    if (pError.compareTo(fError) > 0) fError = pError;
  }

  public long getInstallDate() {
    return fInstallDate;
  }

  public void setInstallDate(long pInstallDate) {
    fInstallDate = pInstallDate;
  }

  public void setTitlePack(String pTitlePack) {
    fTitlePack = pTitlePack;
  }

  public void setCodePack(String pCodePack) {
    fCodePack = pCodePack;
  }

  public void setBuildIdPack(String pBuildIdPack) {
    fBuildIdPack = pBuildIdPack;
  }

  /** Version du framework visée par le pack, et version minimale du serveur. */
  public void setFrameworkCompat(ScVersion pVersion, ScVersion pMinServerVersion) {
    fFrameworkVersion = pVersion;
    fFrameworkMinServerVersion = pMinServerVersion;
  }

  /**
   * A resource added twice appears twice in the list, while the path map keeps only the last url.
   */
  public void addRes(IRes pRes, String pUrl) {
    fRes.add(pRes);
    fSourceUrlRes.put(pRes, pUrl);
  }

  /** Passe chaque ressource au filtre donné ; sans filtre, retourne une liste de toutes. */
  public List<IRes> listRes(ListFilterBase<IRes> pFilter) {
    // With a list given, the resources are appended to it and that same list is returned.
    // Otherwise a new list sized to fit is made.
    List<IRes> vResult = pFilter != null ? pFilter : new ArrayList<IRes>(fRes.size());
    vResult.addAll(fRes);
    return vResult;
  }

  public void addWspTypeDef(WspTypeDef pWspTypeDef) {
    fWspTypeDefs.add(pWspTypeDef);
  }

  /** Passe chaque type et option de wsp au filtre donné ; sans filtre, retourne une liste de tous. */
  public List<IWspTypeDef> listWspTypeDef(List<IWspTypeDef> pFilter) {
    // Same rule as listRes: the given list is filled and returned, and a new one is made only for
    // null.
    List<IWspTypeDef> vResult = pFilter != null ? pFilter : new ArrayList<IWspTypeDef>(fWspTypeDefs.size());
    vResult.addAll(fWspTypeDefs);
    return vResult;
  }

  public SystemPackTypes isSystemPack() {
    return fSystemPack;
  }

  public void setSystemPack(SystemPackTypes pSystemPack) {
    fSystemPack = pSystemPack;
  }

  public void addJavaClassLoaderDef(JavaClassLoaderDef pDef) {
    fJavaClassLoaderDefs.add(pDef);
  }

  public List<JavaClassLoaderDef> getJavaClassLoaderDefs() {
    // The live list is returned. Callers that add to it change the pack.
    return fJavaClassLoaderDefs;
  }

  public void writeJson(IJsonSerializer pJson) throws Exception {
    pJson.startObject();
    pJson.key("idPack").valString(fIdPack);
    pJson.key("code").valStringOrNull(fCodePack);
    pJson.key("title").valStringOrNull(fTitlePack);
    pJson.key("buildId").valStringOrNull(fBuildIdPack);
    // Assumes a non-null status, which the constructor sets.
    pJson.key("installStatus").valString(fInstallStatus.name());
    // The error key is written only when the pack has an error.
    if (fError != ErrorPack.noError) pJson.key("error").valString(fError.name());
    pJson.key("installDate").valNumber(fInstallDate);
    pJson.key("wspTypes").startArray();
    for (WspTypeDef vDef : fWspTypeDefs) {
      pJson.startObject();
      pJson.key("key").valString(vDef.getKey());
      pJson.key("lang").valStringOrNull(vDef.getLang());
      pJson.key("version").valString(vDef.getVersion().toString());
      pJson.key("title").valStringOrNull(vDef.getTitle());
      pJson.key("isOption").valBoolean(vDef.isOption());
      pJson.endObject();
    }
    pJson.endArray();
    pJson.endObject();
  }

  @Override
  public String toString() {
    // For example "p1 (code)", or just the id when no code is set.
    return fIdPack + (fCodePack != null ? " (" + fCodePack + ")" : "");
  }
}
