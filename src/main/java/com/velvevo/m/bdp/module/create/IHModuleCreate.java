package com.velvevo.m.bdp.module.create;

import com.velvevo.m.bdp.module.IHModule;

/**
 * Contrat de base d'un module de création des items à partir d'un modèle enregistré en pré chargement par un TypeItem.
 */
public interface IHModuleCreate extends IHModule {

  /** Création réalisée. */
  public static final int CREATE_OK = 0;  
  /** Item déjà éxistant à l'espace/code spécifiée. */
  public static final int CREATE_NOK_ALREADYEXIST = -1;       
  /** CodeItem impossible selon le type d'item à créer. */
  public static final int CREATE_NOK_ITEMCODEIMPOSSIBLE = -2;
  
  /**
   * Crée un nouvel item à l'emplacement spécifié en mettant ses propriétés à la signature spécifiée.
   * 
   * @param pCodeSpaceParent l'espace de l'item à créer.
   * @param pCodeItem le code de l'item à créer.
   * @param pCodeUtilisateur le code utilisateur de l'auteur de la création.
   * @param pSignatureDocument La signature métier de création associée à cette préparation de document.
   * @param pListeSignatures permet de cumuler des signatures en plus afin de rester interopérable avec des formats standards.
   * 
   * @return 0 si succés, < 0 si une erreur à eu lieu (cf contantes).
   */
  public int hCreateItem(String pCodeSpaceParent, String pCodeItem, String pCodeUtilisateur, int pSignatureDocument, Object pListeSignatures) throws Exception;
  
  /**
   * retourne la description des contraintes sur le code item
   */
  public String hGetDescCodeConstraint();
}
