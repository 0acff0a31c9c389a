/*
 * Holds the serializable definition of one training instance: its id, prescription id, role codes
 * with a matching actor-id row per role, a title and an icon. The loaded instance is transient and
 * loaded lazily through WInstFormation; delete and purge clear it. Every setter except wSetId
 * first reports a property code to the owning manager, which reindexes and saves, then tells the
 * loaded instance that its definition changed. xSetValues fills a new, unloaded definition in one
 * step and notifies nobody.
 */
package com.velvevo.m.co.univers.fs;

import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.univers.IWInstanceDef;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.Serializable;

public class XInstanceDef implements IWInstanceDef, Serializable {

  private static String[] sVide = new String[0];
  
  /**
   * A single empty row, returned when no actors are set, so callers can loop without null checks.
   */
  private static String[][] sVide2 = new String[][]{sVide};
  
  protected String fId = null;
  protected String fIcone = null;
  protected String fIntitule = null;
  protected String fPrescriptionId = null;
  protected String[] fRolesCodes = null;
  protected String[][] fActeursId = null;
  protected XInstancesMgr fInstancesMgr = null;
  
  /**
   * Transient, so a deserialized definition starts with no loaded instance and loads it again on
   * demand.
   */
  protected transient IWInstFormation fInst = null;
  
  public XInstanceDef(XInstancesMgr instancesMgr){
    fInstancesMgr = instancesMgr;
    fId = null;
  }
  
  public XInstanceDef(XInstancesMgr instancesMgr, String id){
    fInstancesMgr = instancesMgr;
    fId = id;
  }
 

  public String[][] hGetActeursId() {
    return (fActeursId==null)?sVide2:fActeursId;
  }

  /**
   * fRolesCodes and fActeursId are parallel by index. Returns null when there are no actors or the
   * role is unknown, and an empty array when the role's row is missing or null. With roles
   * {"a","b"} and actors {{"u1"}}, "a" gives {"u1"}, "b" gives {} and "c" gives null.
   */
  public String[] hGetActeursIdByRole(String role) {
    if(fActeursId!=null){
      int index = -1;
      for(int i=0;i<fRolesCodes.length;i++){
        if(fRolesCodes[i].equals(role)){
          index = i;
          break;
        }
      }
      if(index>=0){
        if(index<fActeursId.length){
          return (fActeursId[index] == null)?sVide:fActeursId[index];
        } else return sVide;
      } else return null;
    } else return null;
  }

  public String hGetIcone() {
    return fIcone;
  }

  public String hGetID() throws Exception {
    return fId;
  }

  public String hGetIntitule() {
    return fIntitule;
  }

  public String hGetPrescriptionId() {
    return fPrescriptionId;
  }

  public String[] hGetRolesCodes() {
    return (fRolesCodes==null)?sVide:fRolesCodes;
  }

  /**
   * True only when a non-null userId is found in that role's actor row.
   */
  public boolean hIsUserRole(String roleCode, String userId) {
    if(userId != null) {
      String[] ids = hGetActeursIdByRole(roleCode);
      // Role inconnu ou aucun acteur
      if(ids == null) return false;
      for(int i=0;i<ids.length;i++)
        if(userId.equals(ids[i])) return true;
    }
    return false;
  }

  public synchronized void wDeleteInstance() throws Exception {
    WInstFormation.wDeleteInstance(this, fInstancesMgr.fUnivers);
    fInst = null;
  }

  /**
   * This check is not locked, but wLoadInstance checks again under the lock, so the instance is
   * loaded only once.
   */
  public IWInstFormation wGetInstance() throws Exception {
    if(fInst == null) wLoadInstance();
    return fInst;
  }
  
  public synchronized IWInstFormation wLoadInstance() throws Exception {
    if(fInst == null) {
      fInst = WInstFormation.wGetInstance(this, fInstancesMgr.fUnivers);
    }
    return fInst;
  }

  public void wPurgeInstance() {
    fInst = null;
  }

  /**
   * Code 1 makes the manager reindex actors, code 2 reindexes the prescription, and codes 3 and 4
   * only save the index. Calling wGetInstance may load the instance just so it can be notified.
   */
  public void wSetActeursId(String[][] acteurs) throws Exception {
    fActeursId = acteurs;
    fInstancesMgr.wInstanceDefUpdated(this, 1);
    wGetInstance().wDefinitionUpdated(this);
  }

  public void wSetIcone(String icone) throws Exception {
    fIcone = icone;
    fInstancesMgr.wInstanceDefUpdated(this, 4);
    wGetInstance().wDefinitionUpdated(this);
  }

  /**
   * Unlike the other setters, this one does not notify the manager, so indexes keyed by id are not
   * updated.
   */
  public void wSetId(String id) throws Exception {
    // L'ID ne peut etre défini qu'une seule fois
    if(fId == null) fId = id;
    else throw HLogMgr.hNewException(new StringBuffer()
            .append("L'instance de génération d'id ")
            .append(fId)
            .append(" a déjà été créée. Il est impossible de modifier son ID.")
            .toString());
    
  }

  public void wSetIntitule(String intitule) throws Exception {
    fIntitule = intitule;
    fInstancesMgr.wInstanceDefUpdated(this, 3);
    wGetInstance().wDefinitionUpdated(this);
  }

  public void wSetPrescriptionId(String prescriptionId) throws Exception {
    fPrescriptionId = prescriptionId;
    fInstancesMgr.wInstanceDefUpdated(this, 2);
    wGetInstance().wDefinitionUpdated(this);
  }

  public void wSetRolesCodes(String[] rolesCodes) throws Exception {
    fRolesCodes = rolesCodes;
    fInstancesMgr.wInstanceDefUpdated(this, 1);
    wGetInstance().wDefinitionUpdated(this);
  }
  
  void xSetValues(String id,
      String prescrId,
      String[] rolesCodes,
      String[][] acteursId,
      String intitule,
      String icone) throws Exception {
    // Refuses once an id exists or an instance is loaded, which limits it to fresh definitions;
    // the caller must index the result itself.
    if(fId != null || fInst != null) throw HLogMgr.hNewException("Cette méthode ne peut etre appelee qu'au cours de la création d'une nouvelle instanceDef.");
    fId = id;
    fPrescriptionId = prescrId;
    fRolesCodes = rolesCodes;
    fActeursId = acteursId;
    fIntitule = intitule;
    fIcone = icone;
  }

  private static final long serialVersionUID = 8467661411788102226L;
}
