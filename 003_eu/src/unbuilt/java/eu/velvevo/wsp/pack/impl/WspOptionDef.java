/*
 * Describes a workspace option: a type definition whose isOption is true and that points to a
 * parent type by key, language and a version range. The setters are filled while a pack descriptor
 * is parsed. findParent looks the parent up through the manager of the owning pack, and writeJson
 * extends the base type JSON with the option fields.
 */
package eu.velvevo.wsp.pack.impl;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.wsp.pack.IWspOptionDef;
import eu.velvevo.wsp.pack.IWspTypeDef;

import java.util.List;

public class WspOptionDef extends WspTypeDef implements IWspOptionDef {
  protected String fNature = null;
  protected String fParentKey = null;
  /**
   * Both bounds start as UNDEFINED_VERSION rather than null, so writeJson can test isUndefined
   * without a null check unless a setter stores null.
   */
  protected ScVersion fParentMinVersion = ScVersion.UNDEFINED_VERSION;
  protected ScVersion fParentMaxVersion = ScVersion.UNDEFINED_VERSION;
  protected String fParentLang = null;
  /**
   * These three key lists stay null until they are set, and their getters then return null, not an
   * empty list.
   */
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

  @Override
  public boolean isOption() {
    return true;
  }

  @Override
  public IWspTypeDef findParent() {
    // Passes the max bound before the min bound, matching the parameter order of findWspTypeDef,
    // and passes true so that packs in error are searched too.
    return fPack.fPackMgr.findWspTypeDef(fParentKey, fParentLang, fParentMaxVersion, fParentMinVersion, true);
  }
  
  @Override
  public void writeJson(IJsonSerializer pJson) {
    pJson.startObject();
    // The base fields are written first into the same object, then the option fields are appended
    // before the object is closed.
    writeJsonInObject(pJson);
    pJson.key("isOption").valBoolean(true);
    // Nature and parent key are passed to the serializer even when null, while the version bounds
    // and the language below are written only when set.
    pJson.key("nature").valString(fNature);
    pJson.key("parentKey").valString(fParentKey);
    if(!fParentMinVersion.isUndefined())
      pJson.key("parentMinVersion").valString(fParentMinVersion.toString());
    if(!fParentMaxVersion.isUndefined())
      pJson.key("parentMaxVersion").valString(fParentMaxVersion.toString());
    if(this.fParentLang != null)
      pJson.key("parentLang").valString(this.fParentLang);
    pJson.endObject();    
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
