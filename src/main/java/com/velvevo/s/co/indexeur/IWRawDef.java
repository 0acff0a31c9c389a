package com.velvevo.s.co.indexeur;

/**
 * La définition d'une ligne à ajouter à une table : son id et ses valeurs par index.
 */
public interface IWRawDef {

   /**
    * hAddRaw refuses the definition if this id is already in the table.
    */
   void hSetId(String pId);

   /** Ajoute une valeur à un index qui en accepte plusieurs. */
   void hAddValeurAlpha(IWIndex pIndex, String pValeur) throws Exception;

   /** Fixe la valeur de rang pRang d'un index. */
   void hSetValeurAlpha(IWIndex pIndex, int pRang, String pValeur) throws Exception;

   /** Ajoute une valeur bornée par un intervalle d'entiers à un index "alphaborneint". */
   void hAddValeurAlphaBorneInt(IWIndex pIndex, String pValeur, int pBorneMin, int pBorneMax) throws Exception;

}
