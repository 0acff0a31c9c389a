/*
 * Holds the definition of a page component type as filled by HCompTypeLoaderPages. It keeps the
 * default page, URL, step and outline-status data, plus the ordered list of declared XPage models.
 * WComposantPages reads these through the getters in its wInit to build per-component copies.
 * xGetClassComposant names that class as the component to create.
 */
package com.velvevo.m.ge.composant.pages;

import com.velvevo.m.co.composant.HComposantType;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.ArrayList;
import java.util.List;

public class HComposantTypePages extends HComposantType {

   /**
    * Each data field starts as IAgentData.NULL and stays so unless the loader meets the matching
    * tag.
    */
   protected IAgentData         fPageDefaut          = IAgentData.NULL;
   protected IAgentData         fUrlPage             = IAgentData.NULL;
   protected IAgentData         fOutlineStatus       = IAgentData.NULL;
   protected ArrayList        fPageList                         = new ArrayList();

   protected IAgentData         fStep                = IAgentData.NULL;

   /**
    * Linear scan in declaration order. The first page whose code equals the argument wins, and
    * null means no match.
    */
   public XPage hGetPage(String code) {
      for (int i = 0; i < fPageList.size(); i++) {
         if (((XPage)fPageList.get(i)).hGetCode().equals(code)) {
            return (XPage)fPageList.get(i);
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
   
   public List hGetPages() {
      return fPageList;
   }

   void xAddPage(XPage page) {
      // A repeated code is only reported. The page is still appended, so the list keeps both pages
      // and lookups by code return the earlier one.
      if (hGetPage(page.hGetCode()) != null) {
         HLogMgr.hPublishException("Deux pages avec le même code '" + page.hGetCode() + "' ont été déclarées dans le composant type '" + this + ". Seule la dernière page a été préservée.");
      }
      fPageList.add(page);
   }

   protected Class xGetClassComposant() {
      return composantClass == null ? (composantClass = classForName("com.velvevo.m.ge.composant.pages.WComposantPages")) : composantClass;
   }
   
   void xSetPageDefaut(IAgentData data) {
     fPageDefaut = data;
   }

   void xSetUrlPage(IAgentData data) {
     fUrlPage = data;
   }
   
   void xSetOutlineStatus(IAgentData data) {
      fOutlineStatus = data;
   }
   
   public void xSetStep(IAgentData data) {
     fStep = data;
   }   
   
   static Class composantClass;
   
   static Class classForName(String className) {
     try {
      return Class.forName(className);
     } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
     }
   }
}
