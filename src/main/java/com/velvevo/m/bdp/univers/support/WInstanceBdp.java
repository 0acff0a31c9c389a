/*
 * Keeps an in-memory instance bound to an HInstanceDefBase definition, which does the actual
 * saving. hSetEtat and wProductionUpdated only raise a modified flag, and wSaveIfNecessary later
 * turns that flag into a single call to the definition's hSave. The constructor takes its ID from
 * the definition, so the definition must already know its ID when it builds this object.
 */
package com.velvevo.m.bdp.univers.support;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.instance.HInstanceInMem;
import com.velvevo.m.co.instance.HInstanceSaxHandlerMini;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.wsp.WPrescription;
import com.velvevo.s.fw.chrono.HChrono;
import com.velvevo.s.fw.chrono.HChronoMgr;

import org.xml.sax.ContentHandler;

public class WInstanceBdp extends HInstanceInMem implements IWInstFormation {
  /**
   * classWInstanceBdp has no initializer of its own, so the Class cached here on first use is not
   * reset when the later static fields are initialized.
   */
  public static HChrono sChrono = HChronoMgr.hRegister(WInstanceBdp.classWInstanceBdp != null ? WInstanceBdp.classWInstanceBdp : (WInstanceBdp.classWInstanceBdp = classForName("com.velvevo.m.bdp.univers.support.WInstanceBdp")), "sChrono");

  /**
   * Définition de l'instance.
   * <p>Cette définition est responsable de l'enregistrement
   * de l'instance.</p>
   */
  protected HInstanceDefBase fInstanceDef = null;

  /**
   * Indique si l'instance a été modifiée et qu'elle doit être enregistrée
   */
  protected boolean fIsModified = false;
  
  /**
   * Sets ID, prescription and the optional minimal DOM before handing the definition to
   * wDefinitionUpdated, so that call sees a fully set-up instance.
   */
  public WInstanceBdp(HInstanceDefBase pInstDef, IWPrescription pPresc, boolean pStructMini) throws Exception{
    this.fInstanceDef = pInstDef;
    this.fID = pInstDef.hGetID();
    this.fPrescr = pPresc;
    if(pStructMini) xCreateDom();
    wDefinitionUpdated(pInstDef);
  }  
  
  public void hSetEtat(String pCodeEtat, String pValeurEtat){
    super.hSetEtat(pCodeEtat, pValeurEtat);
    fIsModified = true;
  }

  
  public void wProductionUpdated(IWAgent pAgent){
    fIsModified = true;
  }
  
  /**
   * Unsynchronized fast path: when nothing changed, no lock is taken.
   */
  public void wSaveIfNecessary() throws Exception{
    if(fIsModified){
      xSaveInstance();
    }
  }
  
  /**
   * Checks the flag again under the lock, so concurrent callers save only once. The flag is
   * cleared only after hSave returns; if hSave throws, it stays true and the next call retries.
   */
  private final synchronized void xSaveInstance() throws Exception{
    if(fIsModified){
      this.fInstanceDef.hSave();
      this.fIsModified = false;
    }
  }
  
  /**
   * The handler class follows the prescription's runtime type: WPrescription gets the workspace
   * handler, and any other prescription gets the mini handler.
   */
  public ContentHandler wGetSaxHandlerForLoadInstance(){
    if(fPrescr instanceof WPrescription){
      return new HInstanceSaxHandlerWsp(this);
    }else{
      return new HInstanceSaxHandlerMini(this);
    }    
  }
  
  static Class classWInstanceBdp;
  static Class classForName(String pClassName){
    try{
      return Class.forName(pClassName);
    }catch(ClassNotFoundException e){
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
