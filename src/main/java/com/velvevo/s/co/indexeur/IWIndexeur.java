package com.velvevo.s.co.indexeur;

import java.util.List;

/**
 * Un indexeur : des tables de lignes valuées par des index, des rôles qui lient les lignes entre
 * tables, et des requêtes qui les sélectionnent.
 */
public interface IWIndexeur {

   /**
    * Unlike hGetOrCreateTable, this method does not create the table.
    */
   IWTable hGetTable(String pCode) throws Exception;

   IWTable hGetOrCreateTable(String pCode) throws Exception;

   /**
    * A role is identified by its source table, its urn and its target table together.
    */
   IWRole hGetRole(IWTable pTableFrom, String pRoleUrn, IWTable pTableTo) throws Exception;

   IWRole hGetOrCreateRole(IWTable pTableFrom, String pRoleUrn, IWTable pTableTo) throws Exception;

   IWRawDef hCreateRawDef(IWTable pTable) throws Exception;

   /** Ajoute la ligne définie ; un id déjà présent dans la table est refusé. */
   void hAddRaw(IWRawDef pRawDef) throws Exception;

   /** Ajoute une ligne sans valeur. */
   void hAddRaw(IWTable pTable, String pId) throws Exception;

   /** Lie la ligne pIdFrom à la ligne pIdTo par le rôle. */
   void hAddLink(String pIdFrom, IWRole pRole, String pIdTo) throws Exception;

   /**
    * The request starts on pTable. Constraints are posed on the returned object, then hSelectList
    * runs it.
    */
   IWRequest hCreateRequest(IWTable pTable) throws Exception;

   /** Les ids des lignes que sélectionne la requête. */
   List hSelectList(IWRequest pRequest) throws Exception;

}
