package com.velvevo.m.bdp.univers.support;

import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.genpresc.IHModuleGenPresc;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWInstanceDef;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class HInstanceDefBase implements IWInstanceDef, Serializable {
  
  /**
   * Ids starting with "D*" build a data-in-item definition. Any other id goes to
   * HInstanceDefNoData, whose parser expects the "N*wsp*space*code*gen" layout. A null id throws
   * NullPointerException.
   */
  public static HInstanceDefBase createInstanceFromId(WInstancesMgrBdp pMgr, String pId) throws Exception{
    if(pId.startsWith("D*")){
      return new HInstanceDefDataInItem(pMgr, pId);
    }else{
      return new HInstanceDefNoData(pMgr, pId);
    }
  }
  
  /**
   * Returns the text after the last '_', for example "x_y_12" gives "12". A uri without '_' is
   * returned whole.
   */
  public static String getCdGenFromUriSubInst(String uri) {
    if (uri != null) {
      return uri.substring(uri.lastIndexOf('_') + 1);
    }
    return null;
  }

  /**
   * Shared empty arrays. sVide2 holds one empty row, so getters can return them instead of null.
   * Callers must never write into them.
   */
  private static String[] sVide = new String[0];
  private static String[][] sVide2 = {sVide};
  
  /**
   * Transient fields are null after deserialization. Only the ids, codes, roles and actors survive
   * it.
   */
  protected transient WInstancesMgrBdp fInstancesMgr = null;
  protected IWPrescription fPresc = null;
  protected transient WInstanceBdp fInst = null;
  protected transient IHModuleGenPresc fModuleGen = null;
  
  /**
   * ID de l'instance
   */
  protected String fIdInst = null;

  /**
   * Workspace de la prescription recachée au sein de l'instance
   */
  protected IHWorkspace fWsp = null;

  /**
   * Icone (url) associée à cette instance
   */
  protected String fIcone = null;

  /**
   * Intitulé associé à cette instance
   */
  protected String fIntitule = null;

  /**
   * Space de l'item contenant la prescription associée à cette instance
   */
  protected String fSpPresc = null;
  
  /**
   * Code de l'item contenant la prescription associée à cette instance
   */
  protected String fCdPresc = null;
  /**
   * Code du module générateur de prescription
   */
  protected String fCdGenPresc = null;
  
  /**
   * ItemDef contenant la prescription associée à cette instance
   */
  protected transient IHItemDef fItemDefPresc = null;
  
  /**
   * Codes des différents rôles de cette instance
   */
  protected String[] fRolesCodes = sVide;
  
  /**
   * Identifiants des différents acteurs de cette instance.<br/>
   * Ce tableau parallèle au tableau des codes de rôles
   * permet d'avoir un tableau d'acteurs pour chacun des rôles.
   * <pre>
   * Exemple :
   * 
   * instance à rôles dynamiques, définir le rôle d'auteur : 
   *   - setRolesCodes(["aut"]);
   *   - setActeursId([["acteur1;acteur2"]]);
   *   
   * instance ayant chemin, définir un acteur pour le rôle d'auteur (non dynamique)
   *   - setRolesCodes(["aut"]);
   *   - setActeursId([]["acteur1"]]);
   *   
   * instance définissant un chemin, définir un acteur pour le rôle d'auteur, et deux pour celui de reviewer
   *   - setRolesCodes(["aut", "revi"]);
   *   - setActeursId([["acteur1"],[acteur2;acteur3]]);   *   
   * </pre> 
   */
  protected String[][] fActeursId = sVide2;
    
  public HInstanceDefBase(WInstancesMgrBdp pInstancesMgr){
    this.fInstancesMgr = pInstancesMgr;
  }
  public HInstanceDefBase(WInstancesMgrBdp pInstancesMgr, String pIdInst) throws Exception{
    this.fInstancesMgr = pInstancesMgr;
    xSetIdInst(pIdInst);
  }
  

  /**
   * Retourne les Ids des acteurs des différents rôles
   * @return Tableau parallèle à {@link #hGetRolesCodes()}, retourne toujours un tableau (ce n'est jamais null)
   */
  public final String[][] hGetActeursId(){
    // Never null. A missing table yields sVide2, which holds one empty row.
    return fActeursId == null ? sVide2 : fActeursId;
  }
  
  /**
   * Retourne les ids des acteurs d'un rôle.
   * @param pRole Code du rôle (élément de {@link #hGetRolesCodes()})
   * @return null si le rôle n'existe pas (non attendu), le retour toujours tableau (eventuellement de 0 éléments.) 
   */
  public final String[] hGetActeursIdByRole(String pRole){
    // Returns null when there is no actor table or the role code is absent. Returns sVide when the
    // role's index is past the actor table or its row is null.
    if(fActeursId != null){
      int vCol = -1;
      for(int i = 0 ; i < fRolesCodes.length; i++){
        if(fRolesCodes[i].equals(pRole)){
          vCol = i;
          if(vCol < fActeursId.length){
            String[] vActeurs = fActeursId[vCol];
            return vActeurs == null ? sVide : vActeurs;
          }
          return sVide;
        }
      }
    }
    return null;
  }
  
  
  public final String hGetIcone(){
    return fIcone;
  }
  
  public final String hGetID() throws Exception{
    return fIdInst;
  }
  
  public final String hGetIntitule(){
    // With no explicit title, the title is derived from the generator module as "code : title".
    if(fIntitule == null && fModuleGen != null){
      return fModuleGen.hGetCodeModule()+" : "+fModuleGen.hGetIntitule();
    }
    return fIntitule;
  }
  
  public final String hGetPrescriptionId(){
    // Always null for this family of definitions.
    return null;
  }

  public final String[] hGetRolesCodes(){
    return fRolesCodes == null ? sVide : fRolesCodes;
  }
  
  public final IHModuleGenPresc hGetModuleGenPresc(){
    return fModuleGen;
  }
  
  public final String hGetSpPresc(){
    return fSpPresc;
  }
  
  public final String hGetCdPresc(){
    return fCdPresc;
  }

  public String hGetCdGen(){
    return fCdGenPresc;
  }
  
  /**
   * Returns an empty list when the workspace, the prescription item or its item type is missing.
   * The interface Class is resolved once and cached in a static field.
   */
  public final List hListModuleGenPresc() throws Exception{
    List vResult = new ArrayList();
    if(fWsp != null){
      if(fItemDefPresc != null){
        IHItemType vItemType = fWsp.hGetItemType(fItemDefPresc.getUriSs());
        if(vItemType != null){
          vItemType.hListModulesByClass(vResult, classIHModuleGenPresc != null ? classIHModuleGenPresc : (classIHModuleGenPresc = classForName("com.velvevo.m.bdp.module.genpresc.IHModuleGenPresc")));
        }
      }
    }
    return vResult;
  }

  /**
   * Indique si l'acteur 'pAccount' occupe  le rôle 'pRole'.
   * <p>Méthode de commodité qui devrait pouvoir être la plus
   * optimisée possible.</p>
   * @param pRole Code du rôle (élément de {@link #hGetRolesCodes()})
   * @param pAccount Identifiant de l'acteur (élément d'un de tableaux de {@link #hGetActeursId()})
   * @return true si l'acteur occupe le rôle, false sinon.
   */
  public final boolean hIsUserRole(String pRole, String pAccount){
    // A null account is never in a role.
    if(pAccount != null){
      String[] vActeurs = hGetActeursIdByRole(pRole);
      for(int i = 0; vActeurs != null && i < vActeurs.length; i++){
        if(pAccount.equals(vActeurs[i])) return true;
      }
    }
    return false;
  }
  
  public final IWInstFormation hGetInstance() throws Exception{
    return fInst;
  }
  
  /**
   * The array is kept as given and must stay parallel to the role codes. fInst must already exist,
   * because the instance is notified at once.
   */
  public final void wSetActeursId(String[][] pActeursId) throws Exception{
    fActeursId = pActeursId;
    fInst.wDefinitionUpdated(this);
  }
  
  public final void wSetIcone(String pIcone) throws Exception{
    fIcone = pIcone;
    fInst.wDefinitionUpdated(this);
  }

  /**
   * Décode l'id de l'instance et initialise la définition à partir de celui-ci.
   * @param pId Id encodé de l'instance.
   */
  protected abstract void xSetIdInst(String pId) throws Exception;

  /**
   * Every setter notifies the instance so it reflects the new definition.
   */
  public final void wSetIntitule(String pIntitule) throws Exception{
    fIntitule = pIntitule;
    this.hGetInstance().wDefinitionUpdated(this);
  }
  
  public final void wSetPrescriptionId(String pPrescriptionId) throws Exception{
    throw HLogMgr.hNewException(
      "Méthode non implémentée pour cet InstanceDef de type " + this.getClass().getName()
      );
  }

  /**
   * Définition des différents rôles possibles.
   * <p>Attention, si le tableau des codes de rôles contient des éléments,
   * le tableau des acteurs doit remplit son rôle et être cohérent par rapport
   * à ce tableau de codes.<br/>
   * Par exemple si ce tableau définit deux rôles "A1" et "A2", il ne doit pas
   * y avoir de difference de taille avec celui des acteurs.<br/>
   * Un éventuel acteur désignant le rôle "A1" se trouvera à pArteurs[0].</p>
   * @param pRolesCodes Tableau des codes des rôles.
   */
  public final void wSetRolesCodes(String[] pRolesCodes) throws Exception{
    // Roles and actors are stored separately. Set both so that index i of each still refers to the
    // same role.
    fRolesCodes = pRolesCodes;
    fInst.wDefinitionUpdated(this);
  }

  /**
   * No-op by default. WInstanceBdp calls it whenever a modified instance has to be saved.
   */
  public void hSave() throws Exception{

  }
  
  /**
   * Replaces the instance with a fresh minimal one. Any state held by the previous instance is
   * dropped.
   */
  public final void hResetInstance() throws Exception{
    fInst = new WInstanceBdp(this, fPresc, true);
  }
  
  
  /**
   * Hook called by the manager when a definition is purged, replaced or unloaded with its univers.
   */
  protected void xUnload(){

  }
  
  // Classe du module générateur, résolue au premier besoin.
  static Class classIHModuleGenPresc;
  /**
   * Turns the checked lookup failure into an Error, so it can be used in field initialisers.
   */
  static Class classForName(String pClassName){
    try{
      return Class.forName(pClassName);
    }catch(ClassNotFoundException e){
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  private static final long serialVersionUID = 846766141178812226L;
}
