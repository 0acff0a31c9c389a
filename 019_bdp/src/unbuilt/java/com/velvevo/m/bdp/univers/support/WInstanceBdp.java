/*
 * Holds a prescription-based instance in memory and tracks whether it changed since the last save.
 * Changes to its state or to its agents' production raise a volatile modified flag.
 * wSaveIfNecessary clears that flag and asks the wrapping definition to persist the instance. The
 * SAX handler used to reload the saved XML depends on the prescription's concrete type.
 */
package com.velvevo.m.bdp.univers.support;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.instance.HInstanceInMem;
import com.velvevo.m.co.instance.HInstanceSaxHandlerMini;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.wsp.WPrescription;
import com.velvevo.s.fw.chrono.HChrono;
import com.velvevo.s.fw.chrono.HChronoMgr;

import org.xml.sax.ContentHandler;

public class WInstanceBdp extends HInstanceInMem implements IWInstFormation {
   
   /** Chrono de l'instance */
   public static HChrono sChrono = HChronoMgr.hRegister(WInstanceBdp.sClassWInstanceBdp == null ? (WInstanceBdp.sClassWInstanceBdp = classForName("com.velvevo.m.bdp.univers.support.WInstanceBdp")) : WInstanceBdp.sClassWInstanceBdp, "sChrono");
   
   /**
    * Wrapping definition that supplies the ID and performs the actual save in wSaveIfNecessary.
    */
   protected HInstanceDefBase fInstanceDef = null;
   
   /**
    * Indique si l'instance a été modifiée depuis la dernière sauvegarde.
    */
   protected volatile boolean fIsModified = false;
   
   /**
    * With pNew true, a fresh DOM is created before wDefinitionUpdated runs, so that call sees an
    * initialised document.
    */
   public WInstanceBdp(HInstanceDefBase pInstanceDef, IWPrescription pPrescr, boolean pNew) throws Exception{
      super();
      fInstanceDef = pInstanceDef;
      fID = pInstanceDef.hGetID();
      fPrescr = pPrescr;
      if(pNew) xCreateDom();
      wDefinitionUpdated(pInstanceDef);
   }

   public void hSetEtat(String attr, String valeur) {
      super.hSetEtat(attr, valeur);
      fIsModified = true;
   }

   public void wProductionUpdated(IWAgent fAgentRoot) {
      fIsModified = true;
   }
   
   /**
    * Synchronized so that two concurrent callers cannot both see the flag set, and a modification
    * is saved at most once; the flag is reset before hSave is called.
    */
   public synchronized void wSaveIfNecessary(IHDialog fD) throws Exception {   
      if(fIsModified){
         fIsModified = false;
         fInstanceDef.hSave(fD);
      }
   }
   
   /**
    * Workspace prescriptions get the handler that can resolve the _src, _suffix and _path
    * identifiers written by HInstanceSaxHandlerWsp.hSerialize.
    */
   public ContentHandler wGetSaxHandlerForLoadInstance() {
      if(fPrescr instanceof WPrescription){
         return new HInstanceSaxHandlerWsp(this);
      }
      else{
         return new HInstanceSaxHandlerMini(this);
      }
   }
   /** Classe mise en cache pour l'enregistrement du chrono */
   static Class sClassWInstanceBdp;
   /** Charge une classe par son nom */
   static Class classForName(String pName) {
      try { 
         return Class.forName(pName);
      } catch (ClassNotFoundException e) {
         // Rethrown as an unchecked error so the method can be called from the static field
         // initialiser.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
