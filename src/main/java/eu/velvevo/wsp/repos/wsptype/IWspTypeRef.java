package eu.velvevo.wsp.repos.wsptype;

import eu.velvevo.fw.initapp.ScVersion;

import org.jetbrains.annotations.NotNull;

/**
 * Identifie un type de wsp dans la plateforme,
 * c'est un type de métier localisé, donc affichable dans une liste (par la langue+titre)<br>
 * Il a un code (identifiant composé de caractères simples)<br>
 * Il a un numéro de version.<br>
 */
public interface IWspTypeRef {
  /**
   * Identity of a type or option. isSameWspType compares types and options by this value only.
   */
  public String getUri();

  /** Le code du métier */
  @NotNull
  public String getKey();

  /** Langue "principale" du métier*/
  public String getLang();

  /** Titre de présentation du métier dans une liste. Dans la langue déclarée.*/
  public String getTitle();

  /** Version du métier*/
  @NotNull
  public ScVersion getVersion();

  /** Si le type est une option*/
  public boolean isOption();

  /**
   * Resource key derived from the code, e.g. key "myType" gives "myType.wsp".
   */
  public default String getWspTypeKeyRes() {
    return getKey()+".wsp";
  }

}
