package eu.velvevo.wsp.lifecycle.actions;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.wsp.item.IWspSrc;

/**
 * Pour ouvrir le wsp associé à une resource avant d'executer une action res.
 *
 */
public interface ILcWspProvider {
  
  /**
   * Ouvre le workspace associé à une ressource donnée.
   * @param pNode la resource dont on veut le workspace
   * @return le workspace dans lequel se trouve la resource, ou null
   */
  IHWorkspace getWsp(IWspSrc pNode);
  
}
