package com.velvevo.s.co.indexeur.mem;

import java.util.Iterator;

/**
 * Une contrainte d'une requête. fOperator : 1 intersection avec les lignes déjà retenues,
 * 2 exclusion, 3 union. fType : 0 la ligne elle-même, 1 liée depuis la cible d'un rôle, 2 liée
 * vers la source d'un rôle (contraintes de liens) ; 1 pour les contraintes d'index.
 */
public abstract class XConstraint {

   /**
    * The default 0 targets the row itself. Index constraints use 1.
    */
   protected int fType = 0;

   /**
    * The default 1 intersects with the rows already kept.
    */
   protected int fOperator = 1;

   /**
    * Itérateur des lignes de la table pNumTable retenues après cette contrainte, pPrec étant celui
    * des lignes retenues par les contraintes précédentes (null pour la première).
    */
   protected abstract Iterator xGetConstraintRawIterator(HIndexeur pIdx, Iterator pPrec, int pNumTable) throws Exception;

}
