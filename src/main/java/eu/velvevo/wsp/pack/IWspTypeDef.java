package eu.velvevo.wsp.pack;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.wsp.pack.impl.WspTypeDef;
import eu.velvevo.wsp.repos.wsptype.IWspTypeRef;

import java.util.List;

/**
 * Définition d'un type de wsp (ou d'une option, voir {@link IWspOptionDef}) fournie par un pack.
 */
public interface IWspTypeDef extends IWspTypeRef {

  /** Identité du type (ou de l'option) : "key_lang_version". */
  public String getUri();

  /**
   * Key, language and version together make the uri. Types sharing a key differ by language and
   * version.
   */
  public String getKey();

  public String getLang();

  public ScVersion getVersion();

  public String getTitle();

  /** Vrai pour une option de type de wsp. */
  public boolean isOption();

  /** Classes de skins du type, chacune avec ses jeux de skins. */
  public List<WspTypeDef.SkinClassDef> getSkinClasses();

  /** Générateurs du type. */
  public List<WspTypeDef.GeneratorDef> getGeneratorDefs();

  /** Options applicables à ce type parmi les packs installés (une liste vide s'il n'y en a pas). */
  public List<IWspOptionDef> findOptions();

}
