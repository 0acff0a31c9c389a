/*
 * Keeps an in-memory index of instance definitions and persists it by Java-serializing the whole
 * manager to "IndexUnivers.obj" in the universe space. It holds three maps: definitions by id,
 * lists by actor id and lists by prescription id. Each method that adds, deletes or reindexes a
 * definition updates the maps, then rewrites the file through xSaveIndex. wGetInstancesMgr reads
 * the file back, or starts empty, and reattaches the transient universe. After wRemoveUnivers or
 * wUnloadUnivers the maps are null, so a new manager must be obtained from wGetInstancesMgr.
 */
package com.velvevo.m.co.univers.fs;

import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWInstanceDef;
import com.velvevo.m.co.univers.IWInstancesMgr;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.random.SrcFeatureRandom;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class XInstancesMgr implements IWInstancesMgr, Serializable{

  private static final String URI = "IndexUnivers.obj"; //$NON-NLS-1$

  /**
   * Not serialized; wGetInstancesMgr sets it again after reading the index.
   */
  protected transient IWUnivers fUnivers = null;

  // Map des definitions d'instances, accessibles par leur Id
  protected HashMap fInstancesDefMap = new HashMap();
  // Map des definitions d'instances, accessibles par les acteurs de ses roles
  protected HashMap fInstancesDefByActeurMap = new HashMap();
  // Map des definitions d'instances, accessibles par les prescriptions
  protected HashMap fInstancesDefByPrescrMap = new HashMap();
  
  /**
   * Private: managers come only from wGetInstancesMgr.
   */
  private XInstancesMgr(IWUnivers univers) throws Exception{
    fUnivers = univers;
  }

  /**
   * The definition leaves all three maps before its instance data is deleted, and the index is
   * saved last.
   */
  public synchronized void hDeleteInstanceDef(IWInstanceDef instanceDef) throws Exception {
    // Il faut la supprimer des trois index
    fInstancesDefMap.remove(instanceDef.hGetID());
    // Index des prescr
    xRemoveInIndexPrescr(instanceDef);
    xRemoveInIndexActeurs(instanceDef);
    // On supprime effectivement la definition
    ((XInstanceDef)instanceDef).wDeleteInstance();
    xSaveIndex();
  }

  /**
   * The loop runs until one full pass finishes without a ConcurrentModificationException. Entries
   * already removed through iter.remove are not visited again on a retry. The prescription key
   * stays in the map with an empty list.
   */
  public synchronized void hDeleteInstanceDefByPrescr(String prescId) throws Exception {
    boolean exit = false;
    do{
      try{
        Collection coll = (Collection)fInstancesDefByPrescrMap.get(prescId);
        if(coll != null){
          Iterator iter = coll.iterator();
          // On les supprime une par une
          while(iter.hasNext()){
            XInstanceDef instance = (XInstanceDef)iter.next();
            // Maj des hashs
            fInstancesDefMap.remove(instance.hGetID());
            iter.remove();
            xRemoveInIndexActeurs(instance);
            // Ménage
            instance.wDeleteInstance();
          }
        }
        exit = true;
      }catch(ConcurrentModificationException ex){
        // On recommence le parcours
      }
    } while(!exit);    
    xSaveIndex();
  }
  
  public IWInstFormation hGetInstanceById(String id) throws Exception {
    XInstanceDef inst = (XInstanceDef)fInstancesDefMap.get(id);
    if(inst == null) return null;
    return inst.wGetInstance();
  }

  public Collection hGetInstancesDefByActeur(String acteurId) {
    Collection coll = (Collection)fInstancesDefByActeurMap.get(acteurId);
    // The stored list itself is returned, not a copy, so changing it changes the index.
    return (coll == null)?Collections.EMPTY_LIST:coll;
  }

  public IWInstanceDef hGetInstancesDefById(String instanceId) {
    return (IWInstanceDef)fInstancesDefMap.get(instanceId);
  }

  public Collection hGetInstancesDefByPrescr(String prescId) {
    Collection coll = (Collection)fInstancesDefByPrescrMap.get(prescId);
    return (coll == null)?Collections.EMPTY_LIST:coll;
  }

  /**
   * A definition matches when it has the same number of roles and, for each given role, the same
   * number of actors with every given actor present; order does not matter. acteursId[i] must be
   * the row for rolesCodes[i]. Given {"tut"} and {{"u1","u2"}}, a definition with tut→{"u2","u1"}
   * matches and one with tut→{"u1"} does not.
   */
  public synchronized Collection hGetInstancesDefByValues(String prescId, String[] rolesCodes, String[][] acteursId) {
    Collection coll = (Collection)fInstancesDefByPrescrMap.get(prescId);
    if(coll != null){
      Iterator iter = coll.iterator();
      // Collection des resultats
      coll = new ArrayList();
      boolean proprietesEquals = false;
      while(iter.hasNext()){
        IWInstanceDef instanceTester = (IWInstanceDef)iter.next();
        if(rolesCodes.length == instanceTester.hGetRolesCodes().length){
          proprietesEquals = true;
          for(int i = 0; i < rolesCodes.length; i++){
            String[] acteurs = instanceTester.hGetActeursIdByRole(rolesCodes[i]);
            // Pas le meme nombre de relateurs
            if(acteurs == null || acteurs.length != acteursId[i].length){
              proprietesEquals = false;
              break;
            }
            // Mérite vérification acteur à acteur
            for(int j=0;j<acteursId[i].length;j++){
              boolean acteurNafound = true;
              for(int k=0;k<acteurs.length;k++){
                if(acteurs[k].equals(acteursId[i][j])){
                  acteurNafound = false;
                  break;
                }
              }
              // Cet acteur n'a pas été trouvé dans la defInst courante
              if(acteurNafound){
                proprietesEquals = false;
                break;
              }
            }
          }
          // Si les propriété sont toujours égales
          if(proprietesEquals) coll.add(instanceTester);
        }
      }
    }
    // For a known prescription this is a new list, possibly empty; otherwise it is the shared
    // empty list.
    return (coll == null)?Collections.EMPTY_LIST:coll;
  }

  public synchronized IWInstanceDef hNewInstanceDef(IWInstanceDef src) throws Exception {
    // Creation de la nouvelle definition
    XInstanceDef instanceDef = new XInstanceDef(this);
    // Creation d'un id unique
    String newIdFormation = SrcFeatureRandom.newRandomFolder(fUnivers.hGetEspaceFormations(), "in/".concat(src.hGetPrescriptionId()).concat("/"), null).getSrcName(); //$NON-NLS-1$ //$NON-NLS-2$
    String instId = src.hGetPrescriptionId().replace('/', '.').concat(".").concat(newIdFormation); //$NON-NLS-1$
    
    String intitule = src.hGetIntitule();
    // With no title given, the prescription's description title is used, or generated text if the
    // prescription is unknown.
    if(intitule == null){
      IWPrescription presc = fUnivers.hGetContenuMgr().hGetPrescription(src.hGetPrescriptionId());
      if(presc == null) intitule = new StringBuffer()
        .append("Instance de la prescription de code '") //$NON-NLS-1$
        .append(src.hGetPrescriptionId())
        .append("' (id='") //$NON-NLS-1$
        .append(instId)
        .append("').") //$NON-NLS-1$ 
        .toString();
      else intitule = presc.hGetDescriptionIntitule();
    }
    // The source's id is ignored; only the newly built id is used.
    instanceDef.xSetValues(
        instId,
        src.hGetPrescriptionId(),
        src.hGetRolesCodes(),
        src.hGetActeursId(),
        intitule,
        src.hGetIcone());
    // Ajout dans les maps
    fInstancesDefMap.put(instanceDef.hGetID(), instanceDef);
    // Index des acteurs
    xInsertInIndexActeurs(instanceDef);
    // Index des prescr
    xInsertInIndexPrescr(instanceDef);
    xSaveIndex();
    return instanceDef;
  }

  public synchronized IWInstanceDef hNewInstanceDef(String prescriptionId,
      String[] rolesCodes,
      String[][] acteursId) throws Exception{
    // Creation de la nouvelle definition
    XInstanceDef instanceDef = new XInstanceDef(this);
    // Creation d'un id unique
    String newIdFormation = SrcFeatureRandom.newRandomFolder(fUnivers.hGetEspaceFormations(), "in/".concat(prescriptionId).concat("/"), null).getSrcName(); //$NON-NLS-1$ //$NON-NLS-2$
    // The title is fixed as "Instance d'id " plus the prescription id, and no icon is set.
    instanceDef.xSetValues(
        prescriptionId.replace('/', '.').concat(".").concat(newIdFormation), //$NON-NLS-1$
        prescriptionId,
        rolesCodes,
        acteursId,
        new StringBuffer().append("Instance d'id ").append(prescriptionId).toString(), //$NON-NLS-1$
        null);
    // Ajout dans les maps
    fInstancesDefMap.put(instanceDef.hGetID(), instanceDef);
    // Index des acteurs
    xInsertInIndexActeurs(instanceDef);
    // Index des prescr
    xInsertInIndexPrescr(instanceDef);
    xSaveIndex();
    return instanceDef;
  }

  /**
   * Indexe une définition d'instance déclarée avec son id (fichier de déclaration d'une
   * prescription), si cet id n'est pas déjà indexé.
   */
  public synchronized void wAddInstanceDef(IWInstanceDef src) throws Exception {
    // An existing entry with the same id is kept as it is.
    if(src.hGetID() == null || fInstancesDefMap.containsKey(src.hGetID())) return;
    XInstanceDef instanceDef = new XInstanceDef(this);
    instanceDef.xSetValues(src.hGetID(), src.hGetPrescriptionId(), src.hGetRolesCodes(), src.hGetActeursId(), src.hGetIntitule(), src.hGetIcone());
    fInstancesDefMap.put(instanceDef.hGetID(), instanceDef);
    xInsertInIndexActeurs(instanceDef);
    xInsertInIndexPrescr(instanceDef);
    xSaveIndex();
  }

  /**
   * Only the loaded instance is dropped; the index is not changed or saved.
   */
  public synchronized void hPurgeInstanceById(String id) {
    XInstanceDef instance = (XInstanceDef)fInstancesDefMap.get(id);
    if(instance != null){
      instance.wPurgeInstance();      
    }
  }

  public synchronized void hPurgeInstanceByPrescr(String prescId) {
    List collInstance = (List)fInstancesDefByPrescrMap.get(prescId);
    if(collInstance != null){
      for(XInstanceDef instanceCur : (List<XInstanceDef>)collInstance){
        instanceCur.wPurgeInstance();
      }
    }
  }

  /**
   * The instance data is deleted, but the definition stays indexed, so the next wGetInstance loads
   * it again.
   */
  public synchronized IWInstanceDef hResetInstanceById(String id) throws Exception {
    XInstanceDef instance = (XInstanceDef)fInstancesDefMap.get(id);
    if(instance != null) instance.wDeleteInstance();
    return instance;
  }

  public static IWInstancesMgr wGetInstancesMgr(IWUnivers univers) throws Exception {
    InputStream in = null;
    try{
      // Recuperation du contenu de l'index
      in = SrcFeaturePaths.findNodeByPath(univers.hGetEspaceUnivers(), URI, false).newInputStream(false);
      if(in != null){
        XInstancesMgr mgr;
        try{
          ObjectInputStream objIn = new ObjectInputStream(in);
          mgr = (XInstancesMgr)objIn.readObject();
        }finally{
          in.close();
        }
        mgr.fUnivers = univers;
        return mgr;
      }else{
        return new XInstancesMgr(univers);        
      }
    }catch(Exception ex){
      // The stream may already be closed by the inner finally; the error is rethrown with the
      // universe in its message.
      if(in != null) in.close();
      throw (Exception)HLogMgr.hAddMessage(ex, new StringBuffer().append("Echec au rechargement des index de l'univers : '").append(univers).append("'.").toString());  //$NON-NLS-1$//$NON-NLS-2$
    }
  }

  public synchronized void wInstanceDefUpdated(
      IWInstanceDef instanceDef,
      int property) throws Exception {
    // Code 0 reindexes both actors and prescription, 1 reindexes actors, 2 reindexes the
    // prescription, and any other code only saves.
    if(property == 1 || property == 0){
      // On desindexe l'instance des acteurs
      xRemoveInIndexActeurs(instanceDef);
      // Puis on la reindexe
      xInsertInIndexActeurs(instanceDef);
    }
    if(property == 2 || property == 0){
      // On desindexe l'instance des prescription
      xRemoveInIndexPrescr(instanceDef);
      // Puis on la reindexe
      xInsertInIndexPrescr(instanceDef);
    }
    xSaveIndex();
  }

  public void wInitBegin(IWUnivers univers) throws Exception {
  }

  public void wInitEnd(IWUnivers univers) throws Exception {
  }

  public synchronized void wRemoveUnivers() throws Exception {
    // Desindexation des idInst
    fInstancesDefMap = null;
    fInstancesDefByActeurMap = null;
    fInstancesDefByPrescrMap = null;
    SrcFeaturePaths.findNodeByPath(fUnivers.hGetEspaceUnivers(), URI, false).removeSrc();
  }

  public synchronized void wUnloadUnivers() throws Exception {
    // On jette les hashs
    fInstancesDefMap = null;
    fInstancesDefByActeurMap = null;
    fInstancesDefByPrescrMap = null;
  }

  /**
   * An actor listed under several roles is indexed once. contains uses equals, which XInstanceDef
   * does not override, so the check is by identity.
   */
  public void xInsertInIndexActeurs(IWInstanceDef inst){
    // Acteurs
    String[][] acteurs = inst.hGetActeursId();
    if(acteurs != null){
      for(int i=0;i<acteurs.length;i++){
        for(int j=0;j<acteurs[i].length;j++){
          List collInstByActeur = (List)fInstancesDefByActeurMap.get(acteurs[i][j]);
          if(collInstByActeur == null){
            collInstByActeur = new ArrayList();
            collInstByActeur.add(inst);
            fInstancesDefByActeurMap.put(acteurs[i][j], collInstByActeur);
          }else{
            if(!collInstByActeur.contains(inst)) collInstByActeur.add(inst);
          }
        }
      }
    }
  }
  
  public void xInsertInIndexPrescr(IWInstanceDef inst){
    List collInstByPrescr = (List)fInstancesDefByPrescrMap.get(inst.hGetPrescriptionId());
    if(collInstByPrescr == null){
      collInstByPrescr = new ArrayList();
      fInstancesDefByPrescrMap.put(inst.hGetPrescriptionId(), collInstByPrescr);
    }
    if(!collInstByPrescr.contains(inst)) collInstByPrescr.add(inst);
  }
  
  /**
   * Removal uses the definition's current actor ids. Emptied lists stay in the map.
   */
  public void xRemoveInIndexActeurs(IWInstanceDef inst){
    // Acteurs
    String[][] acteurs = inst.hGetActeursId();
    if(acteurs != null){
      for(int i=0;i<acteurs.length;i++){
        for(int j=0;j<acteurs[i].length;j++){
          List collInstByActeur = (List)fInstancesDefByActeurMap.get(acteurs[i][j]);
          if(collInstByActeur != null){
            collInstByActeur.remove(inst);
          }
        }
      }
    }
  }
  
  public void xRemoveInIndexPrescr(IWInstanceDef inst){
    List collInstByPrescr = (List)fInstancesDefByPrescrMap.get(inst.hGetPrescriptionId());
    if(collInstByPrescr != null) collInstByPrescr.remove(inst);
  }

  /**
   * The whole manager, with every definition it holds, overwrites the index file each time. This
   * runs inside the callers' locks.
   */
  private final void xSaveIndex() throws Exception{
    // Serialisation
    ObjectOutputStream objOut = new ObjectOutputStream(SrcFeaturePaths.findNodeByPath(fUnivers.hGetEspaceUnivers(), URI, false).newOutputStream(false));
    try{objOut.writeObject(this);}finally{objOut.close();}
  }
  
  private static final long serialVersionUID = 1136476388842709228L;

}
