/*
 * Describes one page of a page component and serves two roles. On the type side,
 * HCompTypeLoaderPages creates it and feeds child elements to xStartElement, which records actif,
 * modele, fScriptAvantEntree, fScriptAvantSortie and the keyed zone and info data. On the
 * component side, WComposantPages creates a fresh instance with the same code and calls wInit,
 * which rebinds each of the model's data to the parent component.
 */
package com.velvevo.m.ge.composant.pages;

import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;

public class XPage {

   /**
    * Never null or empty after construction.
    */
   protected String            fCode                = null;
   /**
    * These four stay IAgentData.NULL unless the matching element appears. When an element repeats,
    * the last one wins.
    */
   protected IAgentData         fActif               = IAgentData.NULL;
   protected IAgentData         fModele              = IAgentData.NULL;
   protected IAgentData         fScriptAvantEntree   = IAgentData.NULL;
   protected IAgentData         fScriptAvantSortie   = IAgentData.NULL;
   /**
    * Zone and info data are keyed by the cle attribute, and a repeated cle replaces the earlier
    * entry. HashMap gives no iteration order.
    */
   protected Map                fZoneList                         = new HashMap();
   protected Map                fInfoList                         = new HashMap();

   public XPage(String code) throws Exception {
      fCode = code;
      // Null or empty falls back to defaut. For example, a page element without a code attribute
      // is then found by hGetPage("defaut").
      if (fCode == null || fCode.equals("")) {
         fCode = "defaut";
      }
   }

   public final IAgentData hGetActif() {
      return fActif;
   }

   public final String hGetCode() {
      return fCode;
   }

   /**
    * An absent key returns IAgentData.NULL rather than null.
    */
   public final IAgentData hGetInfo(String cle) {
      IAgentData data = (IAgentData)fInfoList.get(cle);
      if (data == null) {
         data = IAgentData.NULL;
      }
      return data;
   }

   /**
    * Each entry pairs a cle string with its IAgentData and comes straight from the map, in no set
    * order.
    */
   public final Iterator hGetInfoEntries() {
      return fInfoList.entrySet().iterator();
   }

   public final Iterator hGetZoneEntries() {
      return fZoneList.entrySet().iterator();
   }

   public final IAgentData hGetModele() {
      return fModele;
   }

   public final IAgentData hGetScriptAvantEntree() {
      return fScriptAvantEntree;
   }

   public final IAgentData hGetScriptAvantSortie() {
      return fScriptAvantSortie;
   }

   public final IAgentData hGetZone(String cle) {
      IAgentData data = (IAgentData)fZoneList.get(cle);
      if (data == null) {
         data = IAgentData.NULL;
      }
      return data;
   }

   /**
    * Each single data of the model is rebound to wCompParent and pXPC in a fixed order: actif,
    * modele, the two scripts, then every zone and every info. A failure is rethrown with a message
    * naming the attribute or key and this page's code. It stops the remaining steps and leaves the
    * fields partly filled.
    */
   public final void wInit(XPage pageModel, IWComposant wCompParent, XPathContext pXPC) throws Exception {
      try {
         fActif = pageModel.hGetActif().wSetComposant(wCompParent, pXPC);
      } catch (Exception ex) {
         throw (Exception)HLogMgr.hAddMessage(ex, "Echec à l'initialisation de l'attribut '" + HCompTypeLoaderPages.TAG_PAGE_ACTIF + "' " + " de la page de code '" + fCode + "'.");
      }
      try {
         fModele = pageModel.hGetModele().wSetComposant(wCompParent, pXPC);
      } catch (Exception ex) {
         throw (Exception)HLogMgr.hAddMessage(ex, "Echec à l'initialisation de l'attribut '" + HCompTypeLoaderPages.TAG_PAGE_MODELE + "' " + " de la page de code '" + fCode + "'.");
      }
      try {
         fScriptAvantEntree = pageModel.hGetScriptAvantEntree().wSetComposant(wCompParent, pXPC);
      } catch (Exception ex) {
         throw (Exception)HLogMgr.hAddMessage(ex, "Echec à l'initialisation de l'attribut '" + HCompTypeLoaderPages.TAG_PAGE_SCRIPTAVANTENTREE + "' " + "de la page de code '" + fCode + "'.");
      }
      try {
         fScriptAvantSortie = pageModel.hGetScriptAvantSortie().wSetComposant(wCompParent, pXPC);
      } catch (Exception ex) {
         throw (Exception)HLogMgr.hAddMessage(ex, "Echec à l'initialisation de l'attribut '" + HCompTypeLoaderPages.TAG_PAGE_SCRIPTAVANTSORTIE + "' " + "de la page de code '" + fCode + "'.");
      }
      Map.Entry me;
      // Reads the model's maps directly, which is allowed because both objects are XPage. Zones
      // are bound in HashMap iteration order, which is not fixed.
      for (Iterator it = pageModel.fZoneList.entrySet().iterator(); it.hasNext();) {
         me = (Map.Entry)it.next();
         try {
            fZoneList.put(me.getKey(), ((IAgentData)me.getValue()).wSetComposant(wCompParent, pXPC));
         } catch (Exception ex) {
            throw (Exception)HLogMgr.hAddMessage(ex, "Echec à l'initialisation de l'élément '" + HCompTypeLoaderPages.TAG_PAGE_ZONE + "' " + "de clé '" + me.getKey() + "' dans la page de code '" + fCode + "'.");
         }
      }
      for (Iterator it = pageModel.fInfoList.entrySet().iterator(); it.hasNext();) {
         me = (Map.Entry)it.next();
         try {
            fInfoList.put(me.getKey(), ((IAgentData)me.getValue()).wSetComposant(wCompParent, pXPC));
         } catch (Exception ex) {
            throw (Exception)HLogMgr.hAddMessage(ex, "Echec à l'initialisation de l'élément '" + HCompTypeLoaderPages.TAG_PAGE_INFO + "' " + "de clé '" + me.getKey() + "' dans la page de code '" + fCode + "'.");
         }
      }
   }

   /**
    * Handles one child element of an open page and returns false for any tag it does not know.
    * zone and info need a non-empty cle attribute, otherwise it throws an exception naming the
    * page and the component type. The other tags replace the current value.
    */
   protected boolean xStartElement(HCompTypeLoaderPages loader, final String uri, final String localName, final String name, final Attributes attributes) throws Exception {
      boolean isOk = true;
      // Unlike the loader, this compares tags with equals, so string identity does not matter.
      if (HCompTypeLoaderPages.TAG_PAGE_ZONE.equals(localName)) {
         String cle = attributes.getValue(HCompTypeLoaderPages.TAG_XXX_ATT_CLE);
         if (cle == null || cle.equals("")) {
            throw HLogMgr.hNewException("Une zone de la page '" + fCode + "' n'a pas d'attribut '" + HCompTypeLoaderPages.TAG_XXX_ATT_CLE + "' défini dans le composant " + loader.hGetCompType() + ".");
         }
         fZoneList.put(cle, loader.xNewDonnee(attributes));
      } else if (HCompTypeLoaderPages.TAG_PAGE_INFO.equals(localName)) {
         String cle = attributes.getValue(HCompTypeLoaderPages.TAG_XXX_ATT_CLE);
         if (cle == null || cle.equals("")) {
            throw HLogMgr.hNewException("Une info de la page '" + fCode + "' n'a pas de '" + HCompTypeLoaderPages.TAG_XXX_ATT_CLE + "' défini dans le composant " + loader.hGetCompType() + ".");
         }
         fInfoList.put(cle, loader.xNewDonnee(attributes));
      } else if (HCompTypeLoaderPages.TAG_PAGE_MODELE.equals(localName)) {
         fModele = loader.xNewDonnee(attributes);
      } else if (HCompTypeLoaderPages.TAG_PAGE_ACTIF.equals(localName)) {
         fActif = loader.xNewDonnee(attributes);
      } else if (HCompTypeLoaderPages.TAG_PAGE_SCRIPTAVANTENTREE.equals(localName)) {
         fScriptAvantEntree = loader.xNewDonnee(attributes);
      } else if (HCompTypeLoaderPages.TAG_PAGE_SCRIPTAVANTSORTIE.equals(localName)) {
         fScriptAvantSortie = loader.xNewDonnee(attributes);
      } else {
         isOk = false;
      }
      return isOk;
   }
}
