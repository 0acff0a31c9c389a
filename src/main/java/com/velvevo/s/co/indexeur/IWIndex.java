package com.velvevo.s.co.indexeur;

/**
 * Un index d'une table : son code, son type ("alpha" ou "alphaborneint") et le nombre maximal de
 * valeurs qu'une ligne y porte.
 */
public interface IWIndex {

   String hGetCode();

   /**
    * The type is fixed when IWTable.hGetOrCreateIndex creates the index.
    */
   String hGetType();

   int hGetNbOccMax();

   void hSetNbOccMax(int pNbOccMax) throws Exception;

}
