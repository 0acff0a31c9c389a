/*
 * A group-pages component that binds each link value of its type to itself when it is set up, and
 * creates an HAgentGroupPages as its agent. hGetLinks returns null until wInit has run.
 */
package com.velvevo.m.ge.composant.grouppages;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.WComposant;
import com.velvevo.m.co.donnee.IWADonnee;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.ge.agent.grouppages.HAgentGroupPages;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.List;

import org.w3c.dom.Element;

public class WComposantGroupPages extends WComposant {
  private static final long serialVersionUID = 2440664839944610296L;
  
  protected IWADonnee[] fLinks = null;
  
  public final IWADonnee[] hGetLinks() {
    return fLinks;
  }

  @Override
  public IWAgent hNewAgent(IWInstFormation pContexteInst) throws Exception {
    return new HAgentGroupPages(this, pContexteInst);
  }

  @Override
  protected void wInit(Element pElement, IHSource pSrcDir) throws Exception {
    List links = ((HComposantTypeGroupPages)fComposantType).hGetLinks();
    // The array has one entry per type link, in the same order; no links gives an empty array, not
    // null.
    fLinks = new IWADonnee[links.size()];
    for (int i = 0; i < fLinks.length; i++) {
      try {
        fLinks[i] = ((IWADonnee) links.get(i)).wSetComposant(this, pElement, pSrcDir);
      }catch (Exception exWrap) {
        // The first failing link stops the method: earlier entries stay bound and later ones stay
        // null.
        throw (Exception) HLogMgr.hAddMessage(exWrap, "Echec à l'initialisation d'un lien.");
      }
    }
  }
}
