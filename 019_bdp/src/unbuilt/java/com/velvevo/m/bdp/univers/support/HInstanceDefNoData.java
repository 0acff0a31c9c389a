package com.velvevo.m.bdp.univers.support;

import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.genpresc.IHModuleGenPresc;
import com.velvevo.s.fw.log.HLogMgr;

/**
 * Etant donne que les instances sont regroupees par espace de travail et rangees dans
 * des strutures un peu compliquees, l'instance que donne la methode hGetInstance(String id)
 * de WInstancesMgrBdp n'est pas directement une instance de WInstance.<br />
 * Cette "enveloppe" (qui implémente IHInstance) contient un objet WInstance-Bdp.
 */
public class HInstanceDefNoData extends HInstanceDefBase {

   private static final long serialVersionUID = 8467614117881022926L;

   /**
    * Loads the workspace, item definition and generator code from the id, then builds the
    * prescription and instance through xLoad.
    */
   public HInstanceDefNoData(WInstancesMgrBdp fManager, String fIdInst) throws Exception {
      super(fManager,fIdInst);
      xLoad();
   }
   
   /** Creation 'from scratch' d'une instance */
   public HInstanceDefNoData(WInstancesMgrBdp fManager, String fIdInst, IHWorkspace fWsp, IHItemDef fItemDefPresc, String fCdGenPresc) throws Exception {
      // The fields must be set before xLoad, which reads fWsp, fItemDefPresc and fCdGenPresc.
      super(fManager);
      this.fIdInst = fIdInst;
      this.fWsp = fWsp;
      this.fItemDefPresc = fItemDefPresc;
      this.fCdGenPresc = fCdGenPresc;
      xLoad();
   }
   
   /**
    * The id can be set only once. A second call throws and leaves the current id in place. Any
    * parse or lookup failure is rethrown with the id added to the message.
    */
   protected final void xSetIdInst(String fIdInst) throws Exception {
      if(this.fIdInst == null) {
         try {
            this.fIdInst = fIdInst;
            int i = this.fIdInst.indexOf('*',0) + 1;
            int i2 = this.fIdInst.indexOf('*',i);
            String cdWsp = this.fIdInst.substring(i,i2);
            fWsp = fInstancesMgr.fRepos.hGetWorkspace(cdWsp, true);
            
            i = i2 + 1;
            i2 = this.fIdInst.indexOf('*',i);
            String cdItemDef = this.fIdInst.substring(i,i2);
            i = i2 + 1;
            i2 = this.fIdInst.indexOf('*',i);
            String ssItemDef = this.fIdInst.substring(i,i2);
            fCdGenPresc = this.fIdInst.substring(i2+1);
            fItemDefPresc = fWsp.hGetItemDef(cdItemDef, ssItemDef, null);
         } catch(Exception e) {
            throw (Exception)HLogMgr.hAddMessage(e, "Echec à la récupération de l'instance : " + fIdInst);
         }
      } else throw HLogMgr.hNewException("L'instance à générer d'id "+this.fIdInst +" a déjà été créée. Il est impossible de modifier son ID (nouvelle valeur='"+fIdInst+"')");
   }

   /**
    * The module is looked up by the generator code on the prescription item's type. If it is not
    * an IHModuleGenPresc, the cast throws.
    */
   protected void xLoad() throws Exception {
      fModuleGen = (IHModuleGenPresc)fWsp.hGetItemType(fItemDefPresc.hGetIdSs()).hGetModule(fCdGenPresc);
      this.fPresc = fModuleGen.hGetPrescription(fInstancesMgr.fUnivers, fItemDefPresc);
      // true makes the instance build a fresh DOM instead of waiting for a SAX load.
      this.fInst = new WInstanceBdp(this, this.fPresc, true);
   }
}
