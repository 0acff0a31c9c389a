/*
 * Describes a workspace option: a type definition whose isOption is always true and which adds the
 * bounds of its parent type (key, version range, lang) and lists of related option keys. Setters
 * fill the fields and findParent uses the parent bounds to look the parent type up through the
 * pack's PackMgr. writeJson writes the fields, leaving out parent bounds that are unset.
 */
package eu.velvevo.wsp.pack.impl;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.fw.syntax.json.JsonSerializer;
import eu.velvevo.wsp.pack.IWspOptionDef;
import eu.velvevo.wsp.pack.IWspTypeDef;

import java.util.List;

public class WspOptionDef extends WspTypeDef implements IWspOptionDef {

  protected String fNature = null;

  protected String fParentKey = null;

  /**
   * Starts undefined, so writeJson leaves it out until a setter gives it a value; findParent
   * passes it as the lower version bound.
   */
  protected ScVersion fParentMinVersion = ScVersion.UNDEFINED_VERSION;

  protected ScVersion fParentMaxVersion = ScVersion.UNDEFINED_VERSION;

  /**
   * Null is scored as an empty lang by PackMgr.matchLang when FilterWspOptionForParent ranks
   * candidate options against a parent's lang.
   */
  protected String fParentLang = null;

  protected List<String> fRequireOptionsKeys = null;

  protected List<String> fIncompatibleOptionsKeys = null;

  protected List<String> fApplyOnOptionsKeys = null;

  public WspOptionDef(Pack pPack) {
    super(pPack);
  }

  @Override
  public String getNature() {
    return fNature;
  }

  @Override
  public String getParentKey() {
    return fParentKey;
  }

  @Override
  public ScVersion getParentMinVersion() {
    return fParentMinVersion;
  }

  @Override
  public ScVersion getParentMaxVersion() {
    return fParentMaxVersion;
  }

  @Override
  public String getParentLang() {
    return fParentLang;
  }

  @Override
  public List<String> getRequireOptionsKeys() {
    return fRequireOptionsKeys;
  }

  @Override
  public List<String> getIncompatibleOptionsKeys() {
    return fIncompatibleOptionsKeys;
  }

  @Override
  public List<String> getApplyOnOptionsKeys() {
    return fApplyOnOptionsKeys;
  }

  /**
   * Précise si l'option correspond ŕ un type de ressource ou non.
   * 
   * @return true si l'option est une option (i.e false lorsque cette instance correspond ŕ une ressource type)
   */
  @Override
  public boolean isOption() {
    // PackMgr's filters branch on this: FilterWspOptionForParent casts to IWspOptionDef only when
    // it is true, and FilterLatestWspTypeDef skips the definition unless fIncludeOptions is set.
    return true;
  }

  // Cherche la ressource type parente de l'option.
  @Override
  public IWspTypeDef findParent() {
    // Max is passed before min to match findWspTypeDef's order; packs with a fatal error are
    // skipped, and the result is null when no installed type matches.
    return fPack.fPackMgr.findWspTypeDef(fParentKey, fParentLang, fParentMaxVersion, fParentMinVersion);
  }

  // Ecriture json
  @Override
  public void writeJson(JsonSerializer pOut) throws Exception {
    pOut.startObject();
    pOut.key("isOption").valBoolean(true);
    pOut.key("key").valString(fKey);
    pOut.key("lang").valStringOrNull(fLang);
    pOut.key("uri").valString(fUri);
    pOut.key("title").valString(fTitle);
    pOut.key("version").valString(fVersion.toString());
    pOut.key("nature").valString(fNature);
    pOut.key("parentKey").valString(fParentKey);
    if (!fParentMinVersion.isUndefined()) pOut.key("parentMinVersion").valString(fParentMinVersion.toString());
    if (!fParentMaxVersion.isUndefined()) pOut.key("parentMaxVersion").valString(fParentMaxVersion.toString());
    if (fParentLang != null) pOut.key("parentLang").valString(fParentLang);
    pOut.endObject();
  }

  public void setNature(String pNature) {
    fNature = pNature;
  }

  public void setParentKey(String pParentKey) {
    fParentKey = pParentKey;
  }

  public void setParentMinVersion(ScVersion pParentMinVersion) {
    fParentMinVersion = pParentMinVersion;
  }

  public void setParentMaxVersion(ScVersion pParentMaxVersion) {
    fParentMaxVersion = pParentMaxVersion;
  }

  public void setParentLang(String pParentLang) {
    fParentLang = pParentLang;
  }

  public void setRequireOptionsKeys(List<String> pRequireOptionsKeys) {
    fRequireOptionsKeys = pRequireOptionsKeys;
  }

  public void setIncompatibleOptionsKeys(List<String> pIncompatibleOptionsKeys) {
    fIncompatibleOptionsKeys = pIncompatibleOptionsKeys;
  }

  public void setApplyOnOptionsKeys(List<String> pApplyOnOptionsKeys) {
    fApplyOnOptionsKeys = pApplyOnOptionsKeys;
  }

}
