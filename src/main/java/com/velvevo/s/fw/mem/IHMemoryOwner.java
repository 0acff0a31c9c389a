package com.velvevo.s.fw.mem;

import eu.velvevo.fw.mem.IMemoryOwner;

/**
 * Propriétaire capable de libérer de la mémoire quand la mémoire libre de la JVM devient
 * insuffisante : forme G1 de {@link IMemoryOwner}. Enregistré par {@link HMemoryMgr}, il est
 * sollicité par le même gestionnaire que les IMemoryOwner, par priorité croissante de 1 à 10.
 */
public interface IHMemoryOwner extends IMemoryOwner {

  /**
   * Libère de la mémoire pour la priorité demandée.
   * 
   * @param pPriority la priorité de la purge, de 1 à 10.
   * @return le nombre d'octets libérés, décompté de l'objectif du gestionnaire de mémoire.
   */
  public long hFreeMemory(int pPriority) throws Exception;

  /**
   * Maps the generic IMemoryOwner call onto the G1 name, so an implementer only writes
   * hFreeMemory. The returned byte count goes back unchanged.
   */
  @Override
  public default long freeMemory(int pPriority) throws Exception {
    return hFreeMemory(pPriority);
  }

}
