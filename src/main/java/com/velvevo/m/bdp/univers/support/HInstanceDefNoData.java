package com.velvevo.m.bdp.univers.support;

import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.genpresc.IHModuleGenPresc;
import com.velvevo.s.fw.log.HLogMgr;

/**
 * Instance ne se basant sur aucunes données, ni prescriptions particulière.
 * <p>Cette implémentation est prévue pour les générateurs de pièces et autres
 * elements ne se basant sur aucunes données particulières.</p>
 * <p>L'identifiant d'instance de ce type ce décompose en cinq zones, chacune séparées par
 * le caractère étoile : <code>X*WspCd*SmItdSpace*SmItdCode*GenCode</code> par exemple <code>N*dev*bdp*Assist-Home*dvpt:debug</code>.</p>
 * <dl>
 *   <dt>Première zone, instance en 'mémoire'</dt>
 *   <dd>code de l'instance contenant toutes les instances.</dd>
 *   <dt>Seconde zone, code du workspace</dt>
 *   <dd>Workspace contenant la prescription de la données</dd>
 *   <dt>Troisième zone, space et code de la prescription</dt>
 *   <dd>Space et code (rnr) de l'item contenant la prescription de la données</dd>
 *   <dt>Dernière zone, code du générateur</dt>
 *   <dd>Code du générateur défini dans la prescription contenant les préférences de genérations.</dd>
 * </dl>
 */
public class HInstanceDefNoData extends HInstanceDefBase {
  
  /**
   * The id is parsed first because xLoad needs the workspace, item and generator code that the
   * parser fills in.
   */
  public HInstanceDefNoData(WInstancesMgrBdp pInstancesMgr, String pIdInst) throws Exception{
    super(pInstancesMgr, pIdInst);
    xLoad();
  }
  /**
   * Skips parsing. The id should still follow the N* layout so that the factory can rebuild the
   * same definition from it later.
   */
  public HInstanceDefNoData(WInstancesMgrBdp pInstancesMgr, String pIdInst, IHWorkspace pWsp, IHItemDef pItemDef, String pCdGen) throws Exception{
    super(pInstancesMgr);
    this.fIdInst = pIdInst;
    this.fWsp = pWsp;
    this.fItemDefPresc = pItemDef;
    this.fCdGenPresc = pCdGen;
    xLoad();
  }
  
  /**
   * An id can only be parsed once; a second call throws. For example,
   * "N*dev*bdp*Assist-Home*dvpt:debug" gives workspace "dev", space "bdp", code "Assist-Home" and
   * generator "dvpt:debug". The first zone is skipped.
   */
  protected final void xSetIdInst(String pId) throws Exception{
    if(fIdInst == null){
      try{
        this.fIdInst = pId;
        int vBegin = 0;
        int vEnd;
        // Code de l'instance
        vEnd = fIdInst.indexOf('*', vBegin);
        // Code du workspace de la prescription
        vEnd = fIdInst.indexOf('*', vBegin = vEnd + 1);
        String vWspCd = fIdInst.substring(vBegin, vEnd);
        this.fWsp = fInstancesMgr.fRepos.hGetWorkspace(vWspCd, false);
        // Code du space item de la prescription
        vEnd = fIdInst.indexOf('*', (vBegin = vEnd + 1));
        String vSp = fIdInst.substring(vBegin, vEnd);
        // Code de l'item de la prescription
        vEnd = fIdInst.indexOf('*', (vBegin = vEnd + 1));
        String vCd = fIdInst.substring(vBegin, vEnd);
        // The generator code is the whole remainder, so it may itself contain '*'.
        this.fCdGenPresc = fIdInst.substring((vEnd + 1));      
        this.fItemDefPresc = this.fWsp.hGetItemDef(vSp, vCd, null);
      } catch(Exception e){
        // Any failure, including a missing separator or an unknown workspace, is rethrown with the
        // id attached.
        throw (Exception)HLogMgr.hAddMessage(e, "Echec à la récupération de l'instance : "+pId);
      }
    }else{
      throw HLogMgr.hNewException("L'instance à générer d'id "+this.fIdInst+" a déjà été créée. Il est impossible de modifier son ID (nouvelle valeur='"+pId+"')");
    }
  }
  
  /**
   * The order matters: item type, then generator module, then prescription, then instance. fInst
   * is created last, and the setters depend on it.
   */
  protected void xLoad() throws Exception{
    IHItemType vItemTypePresc = this.fWsp.hGetItemType(this.fItemDefPresc.getUriSs());
    this.fModuleGen = (IHModuleGenPresc) vItemTypePresc.hGetModule(this.fCdGenPresc);
    this.fPresc = this.fModuleGen.hGetPrescription(fInstancesMgr.fUnivers, fItemDefPresc);
    this.fInst = new WInstanceBdp(this, fPresc, true);    
  }

  private static final long serialVersionUID = 8467614117881022926L;
}
