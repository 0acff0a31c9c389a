package eu.velvevo.wsp.pack;

import eu.velvevo.fw.initapp.ScVersion;

/**
 * Définition d'un type de wsp (ou d'une option, voir {@link IWspOptionDef}) fournie par un pack.
 */
public interface IWspTypeDef {

  /** Identité du type (ou de l'option) : "key_lang_version". */
  public String getUri();

  public String getKey();

  public String getLang();

  public ScVersion getVersion();

  public String getTitle();

  /** Vrai pour une option de type de wsp. */
  public boolean isOption();

}
