package com.velvevo.s.fw.mem;

import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import eu.velvevo.fw.mem.MemoryMgr;

/**
 * Gestionnaire de mémoire, API G1 : les {@link IHMemoryOwner} sont enregistrés auprès de
 * {@link MemoryMgr}, qui les sollicite après chaque garbage collection avec les autres
 * propriétaires de la JVM, vers un même objectif de libération.
 */
public class HMemoryMgr {

  /** Trace des purges faites par les propriétaires G1. */
  public static HTrace sTrace = HTraceMgr.hRegister(HMemoryMgr.class.getName(), "Trace les purges mémoire.");

  /**
   * Enregistre un client, sollicité ensuite via {@link IHMemoryOwner#hFreeMemory(int)} lors des
   * purges.
   */
  public static void hRegisterMemoryOwner(IHMemoryOwner pMemOwner) {
    // Only delegates. MemoryMgr calls the owner after each garbage collection, together with the
    // JVM's other owners.
    MemoryMgr.registerMemoryOwner(pMemOwner);
  }

  /**
   * Retire un client : il n'est plus sollicité.
   */
  public static void hUnregisterMemoryOwner(IHMemoryOwner pMemOwner) {
    // Once removed, the owner is no longer asked to free memory. Unregister it before dropping it.
    MemoryMgr.unregisterMemoryOwner(pMemOwner);
  }

}
