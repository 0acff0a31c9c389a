package com.velvevo.s.co.indexeur;

/**
 * Une requête sur une table de l'indexeur : ses contraintes s'appliquent dans l'ordre où elles
 * sont posées.
 */
public interface IWRequest {

   IWTable hGetTable();

   void hRestrictId(String pId);

   /**
    * Keeps rows whose value for the index equals pValue.
    */
   void hRestrictAlpha(IWIndex pIndex, String pValue);

   /** Valeur égale à l'une des valeurs données. */
   void hRestrictAlpha(IWIndex pIndex, String[] pValues);

   void hRestrictAlphaBorneInt(IWIndex pIndex, String pValue, int pBorneMin, int pBorneMax);

   void hRestrictAlphaBorneInt(IWIndex pIndex, String[] pValues, int[] pBornesMin, int[] pBornesMax);

   /** Lignes liées par le rôle à la ligne d'id donné. */
   void hRestrictFrom(IWRole pRole, String pId);

   /** Lignes liées par le rôle aux lignes de la requête donnée. */
   void hRestrictFrom(IWRole pRole, IWRequest pRequest);

   /** Lignes qui lient par le rôle la ligne d'id donné. */
   void hRestrictTo(String pId, IWRole pRole);

   /** Lignes qui lient par le rôle les lignes de la requête donnée. */
   void hRestrictTo(IWRequest pRequest, IWRole pRole);

   /**
    * Combining requests follows the constraint order of the request. Intersect keeps rows found in
    * both, union adds rows, and exclude removes them.
    */
   void hIntersect(IWRequest pRequest);

   void hUnion(IWRequest pRequest);

   void hExclude(IWRequest pRequest);

}
