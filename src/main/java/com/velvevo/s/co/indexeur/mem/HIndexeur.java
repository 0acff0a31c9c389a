package com.velvevo.s.co.indexeur.mem;

import com.velvevo.s.co.indexeur.IWIndexeur;
import com.velvevo.s.co.indexeur.IWRawDef;
import com.velvevo.s.co.indexeur.IWRequest;
import com.velvevo.s.co.indexeur.IWRole;
import com.velvevo.s.co.indexeur.IWTable;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.utils.HCollections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

public abstract class HIndexeur implements IWIndexeur {

  /**
   * L'objet trace associé
   */
  public static HTrace sTrace;
  
  // static initializer
  static {
    // The trace is registered under the HIndexeurFs class name rather than HIndexeur. The Class
    // object is cached in classHIndexeurFs, so the name lookup runs only while that field is still
    // null.
    Class tFsClass = HIndexeur.classHIndexeurFs == null ? HIndexeur.classHIndexeurFs = classForName("com.velvevo.s.co.indexeur.mem.HIndexeurFs") : HIndexeur.classHIndexeurFs;
    String tClassName = tFsClass.getName();
    sTrace = HTraceMgr.hRegister(tClassName, "Serveur d'index FileSystem."); 
  }

  /**
   * Le tableau des tables indexées par les identifiants de table.
   */
  protected HTable[] fTableIdx;

  /**
   * Le tableau des roles indexés par les tables de début et les identifiants de role.
   */
  protected HRole[][] fRoleFromIdx;
  
  /**
   * Le tableau des roles indexés par les tables de fin et les identifiants de role.
   */
  protected HRole[][] fRoleToIdx;
  
  /**
   * Le tableau des raws indexés par les tables et les identifiants des Raw.
   */
  protected List[] fRawsById;
  
  /**
   * Le comparateur de raw
   */
  protected XRawComparator fRawComparator;
  
  public HIndexeur() throws Exception {
    fRawComparator = new XRawComparator();
  }
  
  /**
   * Ajoute un lien
   */
  public synchronized void hAddLink(String pIdRawFrom, IWRole pRole, String pIdRawTo) throws Exception {
    xAddLink(pIdRawFrom, (HRole) pRole, pIdRawTo);
    xStckSave();
  }

  /**
   * Ajoute une raw si elle n'existe pas, sinon met à jour les index de la raw.
   */
  public synchronized void hAddOrUpdateRaw(IWRawDef pRaw) throws Exception {
    WRawDef lRaw = (WRawDef)pRaw;
    int lInsIdx = lRaw.fTable.fIdx;
    int lIdx;
    lIdx = Collections.binarySearch(fRawsById[lInsIdx], lRaw.fId, fRawComparator);
    // An existing raw keeps its links; only its index values are replaced.
    if (lIdx >= 0) {
      XRaw lOldRaw = (XRaw)fRawsById[lInsIdx].get(lIdx);
      XRaw lNewValRaw = new XRaw(lInsIdx, lRaw.fId);
      xSetIndex(lRaw, lNewValRaw);
      lOldRaw.fValeurs = lNewValRaw.fValeurs;
    }
    else {
      XRaw lRawStr = new XRaw(lInsIdx, lRaw.fId);
      // Values are checked before xAddRaw, so a rejected definition adds no raw.
      xSetIndex(lRaw, lRawStr);
      xAddRaw(lRawStr);
    }
    xStckSave();
  }
  
  /**
   * Ajoute une raw.
   */
  public synchronized void hAddRaw(IWRawDef pRaw) throws Exception {
    WRawDef lRaw = (WRawDef)pRaw;
    XRaw lRawStr = new XRaw(lRaw.fTable.fIdx, lRaw.fId);
    xSetIndex(lRaw, lRawStr);
    xAddRaw(lRawStr);
    xStckSave();
  }
  
  /**
   * Ajoute une raw avec le type spécifié.
   */
  public synchronized void hAddRaw(IWTable pTable, String pId) throws Exception {
    xAddRaw(new XRaw(((HTable)pTable).fIdx, pId));
    xStckSave();
  }
  
  /**
   * Crée un objet servant à définir une raw.
   */
  public IWRawDef hCreateRawDef(IWTable pTable) {
    return new WRawDef((HTable)pTable);
  }
  
  /**
   * Crée une requête sur la table spécifiée.
   */
  public IWRequest hCreateRequest(IWTable pTable) {
    return new WRequestFs((HTable)pTable);
  }
  
  /**
   * Retourne un rôle de la table spécifiée en récupérant le rôle dans la liste, ou le crée si il n'existe pas.
   */
  public IWRole hGetOrCreateRole(IWTable pTableFrom, String pRoleCode, IWTable pTableTo) throws Exception {
    // On cherche le role a partir de la table from
    IWRole lRole = hGetRole(pTableFrom, pRoleCode, pTableTo);
    // First lookup runs without the lock. It is repeated inside the lock so two threads cannot
    // both create the same role.
    if(lRole != null) {
      return lRole;
    }
    // Si on l'a pas trouvé, on fait la même chose mais en synchronisant.
    synchronized(this) {
      lRole = hGetRole(pTableFrom, pRoleCode, pTableTo);
      if(lRole != null) {
        return lRole;
      }
      // Si on ne l'a vraiment pas trouvé, on crée tout.
      int lIdxTable = ((HTable)pTableFrom).fIdx;
      int lIdxToTable = ((HTable)pTableTo).fIdx;
      
      HRole lRoleStr = new HRole(pRoleCode, (HTable)pTableFrom, (HTable)pTableTo);
      HRole lRoleCur = lRoleStr;
      // Registers the new role, then walks its fPere chain, skipping parents already in the
      // from-index of this table. Each remaining parent is appended to the from-index of lIdxTable
      // and the to-index of lIdxToTable. The returned object is always the new role, never a
      // parent.
      do {
        // Insertion pour les rôles from
        HRole[] lNewTab = new HRole[fRoleFromIdx[lIdxTable].length + 1];
        System.arraycopy(fRoleFromIdx[lIdxTable], 0, lNewTab, 0, fRoleFromIdx[lIdxTable].length);
        lNewTab[fRoleFromIdx[lIdxTable].length] = lRoleCur;
        fRoleFromIdx[lIdxTable] = lNewTab;
        
        // Insertion pour les rôles to
        lNewTab = new HRole[fRoleToIdx[lIdxToTable].length + 1];
        System.arraycopy(fRoleToIdx[lIdxToTable], 0, lNewTab, 0, fRoleToIdx[lIdxToTable].length);
        lNewTab[fRoleToIdx[lIdxToTable].length] = lRoleCur;
        fRoleToIdx[lIdxToTable] = lNewTab;
        
        // Pour les références au pères
        lRoleCur = lRoleCur.fPere;
        
        while (lRoleCur != null && xGetRoleFromIdx(lIdxTable, lRoleCur) >= 0) {
          lRoleCur = lRoleCur.fPere;
        }
      }
      while (lRoleCur != null);
      // Sauvegarde du modèle.
      xStckSaveModele();
      return lRoleStr;
    }
  }
  
  /**
   * Retourne la table du code spécifié, ou la crée si elle n'existe pas.
   */
  public IWTable hGetOrCreateTable(String pTableCode) throws Exception {
    // On cherche la table dans les table connues
    IWTable lTable = hGetTable(pTableCode);
    // Same double lookup as for roles: unlocked first, then again under the lock before creating.
    if (lTable != null) {
      return lTable;
    }
    // Si on ne l'a pas trouvé, on synchronise.
    synchronized (this) {
      // On cherche la table dans les table connues
      lTable = hGetTable(pTableCode);
      if (lTable != null) {
        return lTable;
      }
      // The new table's fIdx is the current table count. For example, with 3 tables it gets 3,
      // which is the slot added at the end of every per-table array below.
      HTable lNewTable = new HTable(pTableCode, fTableIdx.length);
      // Redimentionnement du tableau des raws par identifiants
      List[] lRawsByIdNewTabs = new List[fRawsById.length + 1];
      System.arraycopy(fRawsById, 0, lRawsByIdNewTabs, 0, fRawsById.length);
      lRawsByIdNewTabs[fRawsById.length] = new ArrayList();
      fRawsById = lRawsByIdNewTabs;

      // Redimentionnement du tableau des roles from
      HRole[][] lRoleFromNewTabs = new HRole[fRoleFromIdx.length + 1][];
      System.arraycopy(fRoleFromIdx, 0, lRoleFromNewTabs, 0, fRoleFromIdx.length);
      lRoleFromNewTabs[fRoleFromIdx.length] = new HRole[0];
      fRoleFromIdx = lRoleFromNewTabs;

      // Redimentionnement du tableau des roles to
      HRole[][] lRoleToNewTabs = new HRole[fRoleToIdx.length + 1][];
      System.arraycopy(fRoleToIdx, 0, lRoleToNewTabs, 0, fRoleToIdx.length);
      lRoleToNewTabs[fRoleToIdx.length] = new HRole[0];
      fRoleToIdx = lRoleToNewTabs;
      
      // Ajout de la table
      HTable[] lTableIdxNewTabs = new HTable[fTableIdx.length + 1];
      System.arraycopy(fTableIdx, 0, lTableIdxNewTabs, 0, fTableIdx.length);
      lTableIdxNewTabs[fTableIdx.length] = lNewTable;
      fTableIdx = lTableIdxNewTabs;
      
      xStckAddTable(lNewTable);
      // On sauve le modèle.
      xStckSaveModele();
      
      return lNewTable;
    }
  }
  
  /**
   * Retourne un rôle de la table spécifiée.
   * Si le rôle ne peut pas être trouvé, retourne null.
   */
  public IWRole hGetRole(IWTable pTableFrom, String pRoleCode, IWTable pTableTo) throws Exception {
    int lIdxTable = ((HTable)pTableFrom).fIdx;
    HRole[] lARoleFrom = fRoleFromIdx[lIdxTable];
    for (int lRoleIdx = 0; lRoleIdx < lARoleFrom.length; lRoleIdx++) {
      // Matches on the identity of the target table plus the role code, so the same code toward
      // two different tables gives two roles.
      if (lARoleFrom[lRoleIdx].hGetTableTo() == pTableTo && lARoleFrom[lRoleIdx].hGetUrn().equals(pRoleCode)) {
        return lARoleFrom[lRoleIdx];
      }
    }
    return null;
  }
  

  /**
   * Retourne une table du code spécifié, ou null si elle n'est pas trouvée.
   */
  public IWTable hGetTable(String pTableCode) throws Exception {
    for (int lTableIdx = 0; lTableIdx < fTableIdx.length; lTableIdx++) {
      if (fTableIdx[lTableIdx].hGetCode().equals(pTableCode)) {
        return fTableIdx[lTableIdx];
      }
    }
    return null;
  }

  /**
   * Supprime un lien
   */
  public synchronized int hRemoveLink(String pIdRawFrom, IWRole pRole, String pIdRawTo) throws Exception {
    HRole lRole = (HRole) pRole;
    
    int lFromTable = lRole.fTableFrom.fIdx;
    int lToTable = lRole.fTableTo.fIdx;
    
    int lFromIdx = xGetRoleFromIdx(lFromTable, lRole);
    int lToIdx = xGetRoleToIdx(lToTable, lRole);
    
    // Recherche des 2 objets XRaw.
    int lRawFromIdx = -1;
    XRaw lRawFromStr = null;
    int lRawToIdx = -1;
    XRaw lRawToStr = null;
    
    lRawFromIdx = Collections.binarySearch(fRawsById[lFromTable], pIdRawFrom, fRawComparator);
    // A missing raw here is only traced and counted as 0 removed, whereas xAddLink throws in the
    // same case.
    if (lRawFromIdx < 0) {
      if (sTrace.hIsActive()) {
        HLogMgr.hPublishTrace("Id '" + pIdRawFrom + "' in table " + lRole.hGetTableFrom().hGetCode() + " is missing.");
      }
      return 0;
    }
    else {
      lRawFromStr = (XRaw) fRawsById[lFromTable].get(lRawFromIdx);
    }
    
    lRawToIdx = Collections.binarySearch(fRawsById[lToTable], pIdRawTo, fRawComparator);
    if (lRawToIdx < 0) {
      if (sTrace.hIsActive()) {
        HLogMgr.hPublishTrace("Id '" + pIdRawTo + "' in table " + lRole.hGetTableTo().hGetCode() + " is missing.");
      }
      return 0;
    }
    else {
      lRawToStr = (XRaw) fRawsById[lToTable].get(lRawToIdx);
    }
    int lNb = xRemoveLink(lRawFromStr, lRawToStr, lFromIdx, lToIdx);
    xStckSave();
    return lNb;
  }

  /**
   * Supprime une Raw.
   */
  public synchronized int hRemoveRaw(IWTable pTable, String pId) throws Exception {
    int lIdRawIdx = Collections.binarySearch(fRawsById[((HTable)pTable).fIdx], pId, fRawComparator);
    if (lIdRawIdx < 0) {
      if (sTrace.hIsActive()) {
        HLogMgr.hPublishTrace("Id '" + pId + "' in table " + pTable.hGetCode() + " is missing.");
      }
      return 0;
    }
    else {
      int lNb = xRemoveRaw((XRaw) fRawsById[((HTable)pTable).fIdx].get(lIdRawIdx), lIdRawIdx);
      xStckSave();
      return lNb;
    }
  }

  /**
   * Not synchronized; hSelectList handles concurrent changes by retrying.
   */
  public Iterator hSelectIterator(IWRequest pRequest) throws Exception {
    return new XIteratorRawToString(xGetRequestRawIterator(pRequest));
  }
  
  public List hSelectList(IWRequest pRequest) throws Exception {
    List lResult = null;
    
    // En cas de modification concurrente, on relance la requête.
    boolean lRelancerRequete = true;
    while (lRelancerRequete) {
      lRelancerRequete = false;
      try {
        lResult = new ArrayList();
        HCollections.hAppendCollection(lResult, hSelectIterator(pRequest));
      }
      catch (ConcurrentModificationException e) {
        lRelancerRequete = true;
      }
    }
    return lResult;
  }

  /**
   * Si tout s'est bien passé : Crée le lien, sinon génère une erreur.
   */
  protected final void xAddLink(String pIdRawFrom, HRole pRole, String pIdRawTo) throws Exception {
    
    XRaw lRawFromStr = null;
    XRaw lRawToStr = null;
    
    int lFromIdx = pRole.fTableFrom.fIdx;
    int lToIdx = pRole.fTableTo.fIdx;
    
    // Récupération du role
    int lRoleFromIdx = xGetRoleFromIdx(lFromIdx, pRole);
    int lRoleToIdx = xGetRoleToIdx(lToIdx, pRole);

    int lRawFromIdx = -1;
    lRawFromIdx = Collections.binarySearch(fRawsById[lFromIdx], pIdRawFrom, fRawComparator);
    if (lRawFromIdx < 0) {
      throw new Exception("Id '" + pIdRawFrom + "' in table " + pRole.hGetTableFrom().hGetCode() + " is missing.");
    }
    else {
      lRawFromStr = (XRaw) fRawsById[lFromIdx].get(lRawFromIdx);
    }
    
    int lRawToIdx = -1;
    lRawToIdx = Collections.binarySearch(fRawsById[lToIdx], pIdRawTo, fRawComparator);
    if (lRawToIdx < 0) {
      throw new Exception("Id '" + pIdRawTo + "' in table " + pRole.hGetTableTo().hGetCode() + " is missing.");
    }
    else {
      lRawToStr = (XRaw) fRawsById[lToIdx].get(lRawToIdx);
    }
    
    // Création du lien.
    if (lRawFromStr.fToLies.length <= lRoleFromIdx) {
      List[] lNewTabsTo = new List[lRoleFromIdx + 1]; 
      System.arraycopy(lRawFromStr.fToLies, 0, lNewTabsTo, 0, lRawFromStr.fToLies.length);
      // Création de la liste pour le rôle en cours
      lNewTabsTo[lRoleFromIdx] = new ArrayList();
      lRawFromStr.fToLies = lNewTabsTo;
    }
    
    if (lRawFromStr.fToLies[lRoleFromIdx] == null) {
      lRawFromStr.fToLies[lRoleFromIdx] = new ArrayList();
    }
    // Si le lien existe déjà entre les deux objets XRaw, on lance une exception
    List lLiensTo = lRawFromStr.fToLies[lRoleFromIdx];
    // Uses the natural ordering of XRaw, not fRawComparator. A duplicate link throws before either
    // raw has been modified.
    int lFromToIdx = Collections.binarySearch(lLiensTo, lRawToStr);
    if (lFromToIdx >= 0) {
      throw new Exception("Le role '" + pRole.hGetUrn() + "'"
          + " entre les raws d'id '" 
              + pIdRawFrom + "' et '"
              + pIdRawTo + "'"
          + " existe déjà.");
    }
    
    // Insertion triée du lien
    lLiensTo.add(-lFromToIdx-1, lRawToStr);
    
    // Création du lien.
    if (lRawToStr.fFromLies.length <= lRoleToIdx) {
      List[] lNewTabsFrom = new List[lRoleToIdx + 1]; 
      System.arraycopy(lRawToStr.fFromLies, 0, lNewTabsFrom, 0, lRawToStr.fFromLies.length);
      // Création de la liste pour le rôle en cours
      lNewTabsFrom[lRoleToIdx] = new ArrayList();
      lRawToStr.fFromLies = lNewTabsFrom;
      
    }
    
    if (lRawToStr.fFromLies[lRoleToIdx] == null) {
      lRawToStr.fFromLies[lRoleToIdx] = new ArrayList();
    }
    List lLiensFrom = lRawToStr.fFromLies[lRoleToIdx];
    // The reverse side has no duplicate check; it relies on the forward check above having passed.
    int lToFromIdx = Collections.binarySearch(lLiensFrom, lRawFromStr);
    lLiensFrom.add(-lToFromIdx-1, lRawFromStr);
    xStckAddLink(lRawFromStr, lRoleFromIdx, lRoleToIdx, lRawToStr);
  }

  /**
   * Si tout s'est bien passé : Création d'une nouvelle Raw, sinon génère une erreur.
   */
  protected final void xAddRaw(XRaw pRaw) throws Exception {
    // Turns a search result into an insertion point: not found with result -3 gives 2. An existing
    // raw found at position 3 gives -4, which takes the exception branch.
    int lIdx = -Collections.binarySearch(fRawsById[pRaw.fTableIdx], pRaw) - 1;
    if (lIdx >= 0) {
      fRawsById[pRaw.fTableIdx].add(lIdx, pRaw);
    }
    else {
      throw HLogMgr.hNewException("Id '" + pRaw.fId + "' in table " + fTableIdx[pRaw.fTableIdx] + " already exist.");
    }
    xStckAddRaw(pRaw, lIdx);
  }

  /**
   * Retourne un itérateur sur les raws satisfaisant les contraintes de la requête.
   */
  protected final Iterator xGetRequestRawIterator(IWRequest pRequest) throws Exception {
    WRequestFs lRequest = (WRequestFs) pRequest;
    int lTableIdx = lRequest.fTable.fIdx;
    Iterator lItTmp = null;

    // With no constraints the request returns every raw of the table, in id order.
    if (lRequest.fConstraints.size() == 0) {
      lItTmp = fRawsById[lTableIdx].iterator();
    }
    else {
      // Sélection du 1er constraint
      XConstraint lConstraint = (XConstraint) lRequest.fConstraints.get(0);
      // For a first constraint with operator 2, the whole table iterator is passed in. Any other
      // first constraint gets null and must build its own iterator. Operator 3 is refused in first
      // position.
      if (lConstraint.fOperator == 2) {
        lItTmp = fRawsById[lTableIdx].iterator();
      }
      else if (lConstraint.fOperator == 3) {
        throw HLogMgr.hNewException("A union operation can not be the first constraint in a IWRequest.");
      }
      
      lItTmp = lConstraint.xGetConstraintRawIterator(this, lItTmp, lTableIdx);
      for (int lConstraintIdx = 1; lConstraintIdx < lRequest.fConstraints.size(); lConstraintIdx++) {
        lConstraint = (XConstraint) lRequest.fConstraints.get(lConstraintIdx);
        lItTmp = lConstraint.xGetConstraintRawIterator(this, lItTmp, lTableIdx);
      }
    }
    return lItTmp;
  }

  /**
   * Retourne l'index du rôle ou -1 si le rôle est inexistant.
   */
  protected final int xGetRoleFromIdx(int pIdxTable, HRole pRole) {
    HRole[] lTabRole = fRoleFromIdx[pIdxTable];
    for (int lIdx = 0; lIdx < lTabRole.length; lIdx++) {
      if (lTabRole[lIdx] == pRole) {
        return lIdx;
      }
    }
    // Les roles commencent à 0.
    return -1;
  }

  /**
   * Retourne l'index du rôle ou -1 si le rôle est inexistant.
   */
  protected final int xGetRoleFromIdx(HRole pRole) {
    return xGetRoleFromIdx(pRole.fTableFrom.fIdx, pRole);
  }

  /**
   * Retourne l'index du rôle ou -1 si le rôle est inexistant.
   */
  protected final int xGetRoleToIdx(int pIdxTable, HRole pRole) {
    HRole[] lTabRole = fRoleToIdx[pIdxTable];
    for (int lIdx = 0; lIdx < lTabRole.length; lIdx++) {
      if (lTabRole[lIdx] == pRole) {
        return lIdx;
      }
    }
    // Les roles commencent à 0.
    return -1;
  }

  /**
   * Retourne l'index du rôle ou -1 si le rôle est inexistant.
   */
  protected final int xGetRoleToIdx(HRole pRole) {
    return xGetRoleToIdx(pRole.fTableTo.fIdx, pRole);
  }

  /**
   * Appelé lors de la création de l'objet.
   */
  protected void xInit() throws Exception {
    xStckInit();
  }

  /**
   * Starts with zero tables, so fRawsById is empty and the loop body never runs.
   */
  protected void xRaz() throws Exception {
    fTableIdx = new HTable[0];
    fRoleFromIdx = new HRole[0][0];
    fRoleToIdx = new HRole[0][0];
    fRawsById = new List[fTableIdx.length];
    for (int lRawsByIdIdx = fRawsById.length - 1; lRawsByIdIdx >= 0; lRawsByIdIdx--) {
      fRawsById[lRawsByIdIdx] = new ArrayList();
    }
    xStckRaz();
  }

  /**
   * Suppression du lien et des liens inverses entre pRawFromStr et 
   * pRawToStr de role pFromIdx et pToIdx.
   * @return 0 si l'opération n'est pas réalisable, autre valeur sinon.
   */
  protected final int xRemoveLink(XRaw pRawFromStr, XRaw pRawToStr, int pFromIdx, int pToIdx) throws Exception {
    
    /* Suppression du lien. */
    int lLienToIdx = (pFromIdx >= pRawFromStr.fToLies.length || pRawFromStr.fToLies[pFromIdx] == null) ? -1 : Collections.binarySearch(pRawFromStr.fToLies[pFromIdx], pRawToStr);
    // Si le lien n'existe pas, on le trace et on ne fait rien.
    if (lLienToIdx < 0) {
      if (sTrace.hIsActive()) {
        HLogMgr.hPublishTrace("The role '" + fRoleFromIdx[pRawFromStr.fTableIdx][pFromIdx] + "' between Id '" + pRawFromStr.fId + "' in " + fTableIdx[pRawFromStr.fTableIdx] + " and Id '"
            + pRawToStr.fId + "' in " + fTableIdx[pRawToStr.fTableIdx] + " does not exist.");
      }
      return 0;
    }
    
    // Suppression du lien dans les deux raws.
    pRawFromStr.fToLies[pFromIdx].remove(lLienToIdx);
    int lLienFromIdx = Collections.binarySearch(pRawToStr.fFromLies[pToIdx], pRawFromStr);
    pRawToStr.fFromLies[pToIdx].remove(lLienFromIdx);

    xStckRemoveLink(pRawFromStr, pFromIdx, pToIdx, pRawToStr);
    return 1;
  }

  /**
   * Supprime le XRaw de l'indexeur avec ses liens ; les raws liées par composition sont aussi supprimées.
   * Un pIdRawIdx négatif indique que la position de la raw est inconnue.
   */
  protected final int xRemoveRaw(XRaw pRawStr, int pIdRawIdx) throws Exception {
    boolean lDeplacement = false;
    int lRoleIdx;
    int lTableIdx = pRawStr.fTableIdx;
    XRaw lRawTmp = null;
    // Links are always taken from the end of each list. Every removal shrinks that same list,
    // which is what ends each while loop.
    for (lRoleIdx = 0; lRoleIdx < pRawStr.fToLies.length; lRoleIdx++) {
      if (pRawStr.fToLies[lRoleIdx] == null) {
        continue;
      }
      // Targets linked through a composition role are removed recursively with index -1. Removing
      // the child also removes its inverse link, which shrinks this list.
      if (fRoleFromIdx[lTableIdx][lRoleIdx].hIsComposition()) {
        while (pRawStr.fToLies[lRoleIdx].size() > 0) {
          xRemoveRaw((XRaw) pRawStr.fToLies[lRoleIdx].get(pRawStr.fToLies[lRoleIdx].size() - 1), -1);
          lDeplacement = true;
        }
      }
      else {
        while(pRawStr.fToLies[lRoleIdx].size() > 0) {
          lRawTmp = (XRaw) pRawStr.fToLies[lRoleIdx].get(pRawStr.fToLies[lRoleIdx].size() - 1);
          // Appeler suppression du lien.
          xRemoveLink(pRawStr, lRawTmp, lRoleIdx, xGetRoleToIdx(lRawTmp.fTableIdx, fRoleFromIdx[lTableIdx][lRoleIdx]));
        }
      }
    }
    for (lRoleIdx = 0; lRoleIdx < pRawStr.fFromLies.length; lRoleIdx++) {
      if (pRawStr.fFromLies[lRoleIdx] == null) {
        continue;
      }
      while (pRawStr.fFromLies[lRoleIdx].size() > 0) {
        lRawTmp = (XRaw) pRawStr.fFromLies[lRoleIdx].get(pRawStr.fFromLies[lRoleIdx].size() - 1);
        // Appeler suppression du lien
        xRemoveLink(lRawTmp, pRawStr, xGetRoleFromIdx(lRawTmp.fTableIdx, fRoleToIdx[lTableIdx][lRoleIdx]), lRoleIdx);
      }
    }
    // Nested removals may have shifted positions in the same table's list, so pIdRawIdx is then no
    // longer reliable and the raw is located again by id.
    if (lDeplacement || pIdRawIdx < 0) {
      /* Lorsqu'un objet est en cour de suppression, il doit pouvoir se déplacer
       * dans l'ordonnancement de la liste des lies, et pour éviter les conflits
       * avec le pIdRawIdx spécifié, une recherche dichotomique est appliquée
       * dans ce cas.
       * Exemple d'utilisation : un XRaw possède un lien "composite" vers un autre
       *  XRaw, ce qui entraine la suppression de ce dernier. Par contre, le XRaw 
       *  ne peut pas se supprimer lui-même de l'indexeur, il ne connais pas son
       *  index.
       */
      int lIdRawIdx = Collections.binarySearch(fRawsById[lTableIdx], pRawStr.fId, fRawComparator);
      if (lIdRawIdx >= 0) {
        fRawsById[lTableIdx].remove(lIdRawIdx);
      }
    } else {
      fRawsById[lTableIdx].remove(pIdRawIdx);
    }

    // The storage layer receives the original pIdRawIdx, which can be -1 or stale when the branch
    // above searched again.
    xStckRemoveRaw(pRawStr, pIdRawIdx);
    return 1;
  }

  public static class XIteratorRawToString implements Iterator {
    Iterator fItRaws = null;

    public XIteratorRawToString(Iterator pItRaws) {
      fItRaws = pItRaws;
    }

    public boolean hasNext() {
      return fItRaws.hasNext();
    }

    /**
     * Yields the raw ids, not the XRaw objects.
     */
    public Object next() {
      return ((XRaw) fItRaws.next()).fId;
    }
    
    /**
     * Removes from the underlying iterator, which for an unconstrained request is the table's raw
     * list itself.
     */
    public void remove() {
      fItRaws.remove();
    }
  }
  
  // + Modèles & raws
  
  /**
   * Recopie les valeurs d'index de la définition dans la raw, en contrôlant les occurrences.
   */
  protected final void xSetIndex(WRawDef pDefRaw, XRaw pRawStr) throws Exception {
    // Recopie et contrôle des index
    Object[] lTableIndexs = pDefRaw.fValeurs;
    if (lTableIndexs != null) {
      pRawStr.fValeurs = new Object[lTableIndexs.length];
      for (int i = 0; i < lTableIndexs.length; i++) {
        // A null value is accepted only when the index's fNbOccMin is 0.
        if (lTableIndexs[i] == null) {
          if (pDefRaw.fTable.fIndex[i].fNbOccMin > 0) {
            throw HLogMgr.hNewException("L'index '" + pDefRaw.fTable.fIndex[i].fNom + "' de la table '" + pDefRaw.fTable.fCode + "' est obligatoire.");
          }
        }
        else {
          // Only an ArrayList is checked against the occurrence bounds and copied into an
          // Object[]. Any other value is stored as is, with no occurrence check.
          if (lTableIndexs[i] instanceof ArrayList) {
            HIndex lIndex = pDefRaw.fTable.fIndex[i];
            ArrayList lTmp = (ArrayList) lTableIndexs[i];
            if (lTmp.size() < lIndex.fNbOccMin) {
              throw HLogMgr.hNewException("Le nombre d'occurence minimum de l'index '" + lIndex.fNom + "' de la table '" + pDefRaw.fTable.fCode + "' est de '" + lIndex.fNbOccMin
                  + "'. La 'raw' à insérer n'en contient que '" + lTmp.size() + "'.");
            }
            // An fNbOccMax of 0 means no upper bound. For example, with min 1 and max 3, a list of
            // 4 values throws, while a list of 0 throws through the min check.
            if (lTmp.size() > lIndex.fNbOccMax && lIndex.fNbOccMax > 0) {
              throw HLogMgr.hNewException("Le nombre d'occurence maximum de l'index '" + lIndex.fNom + "' de la table '" + pDefRaw.fTable.fCode + "' est de '" + lIndex.fNbOccMax
                  + "'. La 'raw' à insérer en contient '" + lTmp.size() + "'.");
            }
            Object[] lTabTmp = new Object[lTmp.size()];
            pRawStr.fValeurs[i] = lTabTmp;
            for (int lIndex2 = 0; lIndex2 < lTmp.size(); lIndex2++) {
              lTabTmp[lIndex2] = lTmp.get(lIndex2);
            }
          }
          else {
            pRawStr.fValeurs[i] = lTableIndexs[i];
          }
        }
      }
    }
  }

  // + Stockage
  
  /**
   * Appelé lorsqu'un lien a été créé.
   */
  protected abstract void xStckAddLink(XRaw pRawFromStr, int pRoleFromIdx, int pRoleToIdx, XRaw pRawToStr) throws Exception;

  /**
   * Appelé lorsqu'une Raw a été créée.
   */
  protected abstract void xStckAddRaw(XRaw pRawStr, int pIdRawIdx) throws Exception;

  /**
   * Appelé lors d'une création de table.
   */
  protected abstract void xStckAddTable(HTable pTable) throws Exception;

  /**
   * Appelé lors de la création de l'objet.
   */
  protected abstract void xStckInit() throws Exception;

  /**
   * Appelé lors de la remise à zéro de l'indexeur.
   */
  protected abstract void xStckRaz() throws Exception;

  /**
   * Appelé lorsque des liens ont été supprimés.
   */
  protected abstract void xStckRemoveLink(XRaw pRawFromStr, int pRoleFromIdx, int pRoleToIdx, XRaw pRawToStr) throws Exception;

  /**
   * Appelé lorsqu'un XRaw a été supprimé.
   */
  protected abstract void xStckRemoveRaw(XRaw pRawStr, int pIdRawIdx) throws Exception;
  
  /**
   * Sauvegarde la table et ses raws.
   */
  protected abstract void xStckSave() throws Exception;

  /**
   * Sauvegarde le modèle.
   */
  protected abstract void xStckSaveModele() throws Exception;
  static Class classHIndexeurFs;

  /*synthetic*/ static Class classForName(String pClassName) {
    try {
      try {
        // A ClassNotFoundException is wrapped in a NoClassDefFoundError, so the static initializer
        // fails with an Error.
        return Class.forName(pClassName);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError().initCause(e);
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * The unchecked cast lets any Throwable, checked or not, be rethrown without being declared. The
   * return type only lets callers write "throw rethrow(t)".
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable pThrown) throws T {
      throw (T) pThrown;
  }

}
