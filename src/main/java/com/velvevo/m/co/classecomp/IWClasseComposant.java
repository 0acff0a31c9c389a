package com.velvevo.m.co.classecomp;

/**
 * Classe de composant déclarée dans un univers (éléments spul et composant) : son code, son urn
 * hiérarchique, les classes qui l'implémentent, ses pages résultat, ses paramètres et les classes
 * de composant qui lui sont associées.
 */
public interface IWClasseComposant {

  public String hGetCode();

  /** Urn de la classe : "/" + code, précédé de l'urn de la classe hébergeuse. */
  public String hGetUrn();

  /**
   * The agent, type, component, dialog and loader classes are set by name through the matching
   * wSet methods.
   */
  public Class hGetAgentClasse();

  public Class hGetCompTypeClasse();

  public Class hGetComposantClasse();

  public Class hGetDialogClasse();

  public Class hGetLoaderClasse();

  /** Classe de composant associée de ce code, null si absente. */
  public IWClasseComposant hGetClasseCompAssoc(String pCode);

  /** Page résultat déclarée pour cet état ; l'état lui-même si aucune ne l'est. */
  public String hGetPageResultat(String pState);

  public Object hGetParam(String pParamName);

  public void wAddClasseCompAssoc(IWClasseComposant pClasseComp);

  /**
   * Pages are stored as Object, but hGetPageResultat returns a String.
   */
  public void wAddPageResultat(String pState, Object pPage);

  public void wAddParam(String pKey, Object pValue);

  /** Place la classe sous sa classe hébergeuse (son urn en dépend). */
  public void wSetClasseComposantHebergeur(IWClasseComposant pClasseHebergeuse);

  public void wSetAgentClasse(String pNomClasse) throws Exception;

  public void wSetCompTypeClasse(String pNomClasse) throws Exception;

  public void wSetComposantClasse(String pNomClasse) throws Exception;

  public void wSetDialogClasse(String pNomClasse) throws Exception;

  public void wSetLoaderClasse(String pNomClasse) throws Exception;
}
