/*
 * Runtime group-pages component. wInit copies the type's link list into an array and binds each
 * link to this component with the XPath context. hNewAgent builds an HAgentGroupPages around this
 * component.
 */
package com.velvevo.m.ge.composant.grouppages;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.WComposant;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.ge.agent.grouppages.HAgentGroupPages;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.xsldom.xpath.XPathContext;

import java.util.List;

public class WComposantGroupPages extends WComposant {
  
  /**
   * Null until wInit runs.
   */
  protected IAgentData[] fLinks = null;

  public WComposantGroupPages() {
  }
  
  /**
   * Returns the array itself, so callers see null before wInit.
   */
  public final IAgentData[] hGetLinks() {
    return fLinks;
  }

  public IWAgent hNewAgent(IWInstFormation pInstance) throws Exception {
    return new HAgentGroupPages(this, pInstance);
  }
  
  protected void wInit(XPathContext pXPC) throws Exception {
    List vList = ((HComposantTypeGroupPages)fComposantType).hGetLinks();
    // The array is sized from the list, so an empty list gives a zero-length array.
    fLinks = new IAgentData[vList.size()];
    for (int i = 0; i < fLinks.length; i++) {
      try {
        fLinks[i] = ((IAgentData)vList.get(i)).wSetComposant(this, pXPC);
      } catch (Exception e) {
        // The first failing link aborts initialisation, and every slot after it stays null.
        throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'initialisation d'un lien.");
      }
    }
  }

}
