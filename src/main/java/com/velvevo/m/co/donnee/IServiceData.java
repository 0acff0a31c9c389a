package com.velvevo.m.co.donnee;

import com.velvevo.m.co.service.IWService;
import com.velvevo.src.ISrcNode;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

/**
 * Service-side counterpart of IAgentData. Values come from a source node rather than from a
 * component type.
 */
public interface IServiceData extends IData {
  /**
   * The cast runs when the interface is initialized and fails if IData.NULL does not implement
   * IServiceData.
   */
  IServiceData NULL = (IServiceData) IData.NULL;

  /** Nom de la variable du service utilisée dans les scripts appliqués aux données */
  String NAMEVARINSCRIPT_SERVICE = "vService";

  /** Set la valeur recu depuis le Type déclaré sur le noeud source */
  void wSetValue(IWService pvService, String pvValeurNew, ISrcNode pvSource) throws Exception;

  /** Set la valeur recu par réference depuis le Type déclaré sur le noeud source */
  void wSetValueParRef(IWService pvService, ISrcNode pvRef) throws Exception;

  /** Set la valeur recu par notification depuis le Type déclaré sur le noeud source */
  boolean wSetValueParSaxHandler(IWService pvService, FragmentSaxHandlerBase pvSaxHandler, ISrcNode pvNode) throws Exception;

  /** Modifie le type mime de la donnée. */
  void wSetMime(String pvMime);

}
