/*
 * Binds a group-of-pages component to its links. During wInit, each link declared on the component
 * type is rebound to this component, the XML node and the resource source. The results are stored
 * in an array that agents made by hNewAgent can read through hGetLinks.
 */
package com.velvevo.m.ge.composant.grouppages;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.WComposant;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.ge.agent.grouppages.HAgentGroupPages;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.List;

import org.w3c.dom.Element;

public class WComposantGroupPages extends WComposant {

   /**
    * Null until wInit runs. Afterwards it holds one entry per type link, in the type's list order.
    */
   protected IAgentData[] fLinks             = null;

   public final IAgentData[] hGetLinks() {
      return fLinks;
   }

   public IWAgent hNewAgent(IWInstFormation instForm) throws Exception {
      return new HAgentGroupPages(this, instForm);
   }

   protected void wInit(Element node, IHSource resMgr) throws Exception {
      List linksTmp = ((HComposantTypeGroupPages)fComposantType).hGetLinks();
      fLinks = new IAgentData[linksTmp.size()];
      for (int i = 0; i < fLinks.length; i++) {
         try {
            IAgentData donnee = (IAgentData)linksTmp.get(i);
            fLinks[i] = donnee.wSetComposant(this, node, resMgr);
         } catch (Exception ex) {
            // The first failing link aborts wInit, and the rethrown exception carries the added
            // message.
            throw (Exception)HLogMgr.hAddMessage(ex, "Echec à l'initialisation d'un lien.");
         }
      }
   }
}
