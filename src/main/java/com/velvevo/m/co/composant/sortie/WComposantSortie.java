/*
 * A sortie component binds its type's shared source data to itself during wInit and hands each
 * instance an HAgentSortie built on this component.
 */
package com.velvevo.m.co.composant.sortie;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.sortie.HAgentSortie;
import com.velvevo.m.co.composant.WComposant;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.xsldom.xpath.XPathContext;

/**
 * Une sortie : sa source, à laquelle ses agents appliquent les feuilles XSL de son type.
 */
public class WComposantSortie extends WComposant {
  private static final long serialVersionUID = -2795630731587204613L;

  /** La source propre à ce composant. */
  private IAgentData fSource = IAgentData.NULL;

  public IAgentData hGetSource() {
    return fSource;
  }

  @Override
  public IWAgent hNewAgent(IWInstFormation pInstance) throws Exception {
    return new HAgentSortie(this, pInstance);
  }

  @Override
  protected void wInit(XPathContext pContext) throws Exception {
    try {
      // The result of wSetComposant, not the type's own source, becomes fSource, so hGetSource
      // returns IAgentData.NULL until wInit has run.
      fSource = ((HComposantTypeSortie) fComposantType).hGetSource().wSetComposant(this, pContext);
    } catch (Exception e) {
      // The original exception is rethrown with a message naming the field added.
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'initialisation du champ 'Source'");
    }
  }
}
