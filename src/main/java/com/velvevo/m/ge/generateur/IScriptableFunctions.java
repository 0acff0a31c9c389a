package com.velvevo.m.ge.generateur;

import com.velvevo.m.co.agent.IWAgent;

/**
 * Une instance propre à la transformation.
 * <br/><br/>
 */
public interface IScriptableFunctions {

  /**
   * Variable name for this object in scripts.
   */
  public static final String NAMEVARINSCRIPT_GENERATOR_UTILS = "vGeneratorUtils";

  /**
   * Appel une transformation xsl sur le composant courant
   * 
   * @param ptUri l'uri de la feuille de style
   * @param pNomMode le mode retenu en entrée
   * @return la chaine résultat de la transfo
   * @throws Exception
   */
  public String executeXsl(String ptUri, String pNomMode, Object pAutoPaths) throws Exception;

  public Object getGeneratorProperty(String pPropertyName);

  public String getIdAgentHier() throws Exception;

  /**
   * Produit le résultat d'un traitement sur le montage en cours de génération
   * 
   * @param pNomIdResultat id du résultat
   * @return le résultat
   */
  public String resultatDialog(String pNomIdResultat, Object pParam) throws Exception;

  /**
   * Produit le résultat d'un traitement sur le composant courant
   * 
   * @param pNomIdResultat id du résultat
   * @return le résultat
   */
  public String resultatAgent(String pNomIdResultat, Object pParam) throws Exception;

  public String resolveDestUri2DestUrl(String pDestUri) throws Exception;

  /**
   * Takes a pub URI, while translatePubPath2DestUrl takes a pub path.
   */
  public String translatePubUri2DestUrl(String pPubUri) throws Exception;

  /**
   * Traduit un chemin pub par l'Url destination correspondante
   */
  public String translatePubPath2DestUrl(String pPubPath) throws Exception;

  /**
   * Résoud le titre du composant par appel du résultat 'main:composant/titre' ou "public:??????/titre" si non disponible
   */
  public String getTitleAgent(IWAgent pAgentInSession) throws Exception;

  /**
   * typeNoeud de la table libellé NC ou typeRessource de la table libellé MTCOM_EXT_RESCOM ou extension prise dans l'uri
   */
  public String getTypeAgent(IWAgent pAgentInSession) throws Exception;

}
