package com.velvevo.s.co.indexeur;

/**
 * Une table de l'indexeur : ses lignes (raws) sont repérées par leur id et valuées par ses index.
 */
public interface IWTable {

   String hGetCode();

   /**
    * Unlike hGetOrCreateIndex, this method does not create the index.
    */
   IWIndex hGetIndex(String pNomIndex) throws Exception;

   /** L'index de ce nom, créé s'il n'existe pas ; son type ne peut plus changer. */
   IWIndex hGetOrCreateIndex(String pTypeIndex, String pNomIndex) throws Exception;

}
