package eu.velvevo.wsp.pack;

import eu.velvevo.fw.initapp.ScVersion;

import java.util.List;

/**
 * Option d'un type de wsp : elle s'applique aux types de la clé parente, dans l'intervalle de
 * versions donné.
 */
public interface IWspOptionDef extends IWspTypeDef {

  public String getNature();

  /**
   * The option applies to types of this parent key and language whose version lies between the
   * parent min and max versions.
   */
  public String getParentKey();

  public String getParentLang();

  public ScVersion getParentMinVersion();

  public ScVersion getParentMaxVersion();

  /**
   * Option keys, to be read with getRequireOptionsKeys and getIncompatibleOptionsKeys when options
   * are combined.
   */
  public List<String> getRequireOptionsKeys();

  public List<String> getIncompatibleOptionsKeys();

  public List<String> getApplyOnOptionsKeys();

  /** Type parent parmi les packs installés, null s'il n'y en a pas. */
  public IWspTypeDef findParent();

}
