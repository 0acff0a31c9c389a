/*
 * Forwards every read to another data item of the same component type, found again by reference at
 * each call. The constructor turns the target data into an integer reference through the component
 * type. Each getter, along with compute and writeValue, looks that reference up again and hands
 * the call to the data it finds. The setters that would change a value throw, the mime setter does
 * nothing, and the SAX setter returns false. Only the component and the integer reference are
 * kept, not the target data itself.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.src.ISrcNode;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import java.io.Serializable;
import java.io.Writer;

import org.w3c.dom.Node;

/**<p>
 * Cette donnée fait un renvoi vers une autre donnée du type de composant,
 * désignée par sa référence.
 * 
 */
public class XDonneeRenvoi implements IAgentData, Serializable {

   /** Composant associé */
   protected IWComposant fComposant = null;

   /** référence de donnée à laquelle on renvoi */
   protected int fRefDonnee = -1;

   /**
    * Crée une donnée de renvoi liée à une autre donnée. 
    * @param pComposant Composant contenant la donnée.
    * @param pDonnee Donnée où l'on renvoi.
    */
   public XDonneeRenvoi(IWComposant pComposant, IAgentData pDonnee) throws Exception {
      super();
      fComposant = pComposant;
      // The reference is computed once, here. A null component, or an exception from
      // wGetRefDonnee, makes the constructor fail.
      fRefDonnee = fComposant.hGetComposantType().wGetRefDonnee(pDonnee);
   }

   private static final long serialVersionUID = 2384805521021694333L;

   public IComputedData compute(IHDialog pDialog, Object pScope, Object pParams, boolean pDebug) throws Exception {
      // The lookup is not cached, so the forward follows whatever data the component type holds
      // under fRefDonnee when the call is made.
      return fComposant.hGetComposantType().wGetDonneeParRef(fRefDonnee).compute(pDialog, pScope, pParams, pDebug);
   }

   public final int getLevel() throws Exception {
      return fComposant.hGetComposantType().wGetDonneeParRef(fRefDonnee).getLevel();
   }

   public final String getMime(IHDialog pDialog, Object pScope, Object pParams) throws Exception {
      return fComposant.hGetComposantType().wGetDonneeParRef(fRefDonnee).getMime(pDialog, pScope, pParams);
   }

   public final String getUrlRes(IHDialog pDialog, Object pScope, Object pParams) throws Exception {
      return fComposant.hGetComposantType().wGetDonneeParRef(fRefDonnee).getUrlRes(pDialog, pScope, pParams);
   }

   public final String getString(IHDialog pDialog, Object pScope, Object pParams) throws Exception {
      return fComposant.hGetComposantType().wGetDonneeParRef(fRefDonnee).getString(pDialog, pScope, pParams);
   }

   public final Node getNode(IHDialog pDialog, Object pScope, Object pParams) throws Exception {
      return fComposant.hGetComposantType().wGetDonneeParRef(fRefDonnee).getNode(pDialog, pScope, pParams);
   }

   public final boolean isResRef(IHDialog pDialog, Object pScope, Object pParams) throws Exception {
      return fComposant.hGetComposantType().wGetDonneeParRef(fRefDonnee).isResRef(pDialog, pScope, pParams);
   }

   public void writeValue(Writer pWriter, IHDialog pDialog, Object pScope, Object pParams) throws Exception {
      fComposant.hGetComposantType().wGetDonneeParRef(fRefDonnee).writeValue(pWriter, pDialog, pScope, pParams);
   }

   public String toString() {
      String lString = "";
      // The simple class name is taken after the last dot. For example,
      // com.velvevo.m.co.donnee.XDonneeRenvoi gives XDonneeRenvoi. With no dot, lastIndexOf
      // returns -1, and the +1 keeps the whole name.
      lString += "<donnee type=\"" + this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1) + "\">";
      lString += "<refdonnee>" + fRefDonnee + "</refdonnee>";
      if (fComposant != null) {
         lString += "<composant code=\"" + fComposant.hGetCode() + "\"></composant>";
      }
      lString += "</donnee>";
      return lString;
   }

   public final IAgentData wSetComposant(IWComposant pComposant, XPathContext pContext) throws Exception {
      // The value belongs to the target data, so setting or binding one through the forward is
      // refused with an exception.
      throw HLogMgr.hNewException("Méthode sans objet pour une donnée de renvoi.");
   }

   /**
    * Unlike the other setters, a mime is silently ignored; getMime always answers from the target.
    */
   public void wSetMime(String pMime) {
   }

   public void wSetValue(IHComposantType pCompType, String pValue, IHContextDonnee pContext) throws Exception {
      throw HLogMgr.hNewException("Méthode sans objet pour une donnée de renvoi.");
   }

   public void wSetValueParRef(IHComposantType pCompType, ISrcNode pSourceComposant) throws Exception {
      throw HLogMgr.hNewException("Méthode sans objet pour une donnée de renvoi.");
   }

   public boolean wSetValueParSaxHandler(IHComposantType pCompType, FragmentSaxHandlerBase pSaxHandler, IHContextDonnee pContext) throws Exception {
      // Returning false signals that this data takes no value from the SAX stream.
      return false;
   }

}
