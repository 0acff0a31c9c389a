/*
 * Builds the runtime page component from its HComposantTypePages definition. wInit rebinds the
 * default page, step, outline status and URL data to this component, the XML node and the resource
 * source. It then creates one fresh XPage per page model and initialises it from that model, so
 * the results live in this component's own objects rather than in the type. hNewAgent hands this
 * component to an HAgentPages.
 */
package com.velvevo.m.ge.composant.pages;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.WComposant;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.ge.agent.pages.HAgentPages;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.List;

import org.w3c.dom.Element;

public class WComposantPages extends WComposant {

   protected IAgentData         fUrlPage             = IAgentData.NULL;
   protected IAgentData         fOutlineStatus       = IAgentData.NULL;
   protected IAgentData         fPageDefaut          = IAgentData.NULL;
   /**
    * Null until wInit has run, so hGetPage and hGetPages need wInit first. Afterwards it mirrors
    * the type's page list in the same order.
    */
   protected XPage[]            fPages                            = null;

   protected IAgentData         fStep                = IAgentData.NULL;

   /**
    * Returns the first page whose code equals the argument, or null. A null argument never
    * matches, because equals is called on the stored code, which XPage never leaves null.
    */
   public final XPage hGetPage(String code) {
      for (int i = 0; i < fPages.length; i++) {
         if (fPages[i].hGetCode().equals(code)) {
            return fPages[i];
         }
      }
      return null;
   }

   public IAgentData hGetPageDefaut() {
      return fPageDefaut;
   }

   public IAgentData hGetUrlPage() {
      return fUrlPage;
   }

   public IAgentData hGetStep() {
      return fStep;
   }

   public IAgentData hGetOutlineStatus() {
      return fOutlineStatus;
   }

   public final XPage[] hGetPages() {
      return fPages;
   }

   public IWAgent hNewAgent(IWInstFormation instForm) throws Exception {
      return new HAgentPages(this, instForm);
   }

   protected void wInit(Element node, IHSource resMgr) throws Exception {
      // Each binding is wrapped so the rethrown exception names the part that failed. The first
      // failure stops wInit and leaves the later fields at their previous values.
      try {
         fPageDefaut = ((HComposantTypePages)fComposantType).hGetPageDefaut().wSetComposant(this, node, resMgr);
      } catch (Exception ex) {
         throw (Exception)HLogMgr.hAddMessage(ex, "Echec à l'initialisation de la page par défaut.");
      }
      try {
         fStep = ((HComposantTypePages)fComposantType).hGetStep().wSetComposant(this, node, resMgr);
      } catch (Exception ex) {
         throw (Exception)HLogMgr.hAddMessage(ex, "Echec à l'initialisation de l'étape (step) de la page.");
      }
      try {
         fOutlineStatus = ((HComposantTypePages)fComposantType).hGetOutlineStatus().wSetComposant(this, node, resMgr);
      } catch (Exception ex) {
         throw (Exception)HLogMgr.hAddMessage(ex, "Echec à l'initialisation du statut de la page dans l'outline.");
      }
      try {
         fUrlPage = ((HComposantTypePages)fComposantType).hGetUrlPage().wSetComposant(this, node, resMgr);
      } catch (Exception ex) {
         throw (Exception)HLogMgr.hAddMessage(ex, "Echec à l'initialisation de l'URL de la page.");
      }
      List pagesTmp = ((HComposantTypePages)fComposantType).hGetPages();
      fPages = new XPage[pagesTmp.size()];
      XPage curPageModel = null;
      XPage curPage = null;
      for (int i = 0; i < fPages.length; i++) {
         curPageModel = (XPage)pagesTmp.get(i);
         // A new XPage with the model's code keeps the type's shared model untouched while this
         // component's copy is bound.
         curPage = new XPage(curPageModel.hGetCode());
         curPage.wInit(curPageModel, this, node, resMgr);
         fPages[i] = curPage;
      }
   }
}
