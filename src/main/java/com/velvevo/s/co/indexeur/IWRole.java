package com.velvevo.s.co.indexeur;

/**
 * Un rôle : le type des liens d'une table vers une autre. Un rôle de composition lie une ligne à
 * ses parties.
 */
public interface IWRole {

   /**
    * Marks links of this role as linking a row to its parts.
    */
   void hSetComposition(boolean pComposition);

}
