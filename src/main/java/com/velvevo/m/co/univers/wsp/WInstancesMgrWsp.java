package com.velvevo.m.co.univers.wsp;

import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.HInstanceDef;
import com.velvevo.m.co.univers.IWContenuMgr;
import com.velvevo.m.co.univers.IWInstanceDef;
import com.velvevo.m.co.univers.IWInstancesMgr;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.univers.dyn.IContentMgrDyn;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.random.SrcFeatureRandom;

import eu.velvevo.fw.log.LogMgr;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Gestionnaire des instances de formation déclarées dans le paramétrage de l'univers : les
 * prescriptions (un jeu de feuilles de comportement appliqué à un contenu de l'espace des
 * sources, compilé par le gestionnaire de contenu des ateliers) et les définitions d'instance qui
 * les utilisent. Les instances sont enregistrées dans l'espace donné (voir {@link WInstanceWsp}).
 * <br>Prescriptions et instances sont construites à la première demande et oubliées au déchargement
 * de l'univers.
 */
public class WInstancesMgrWsp implements IWInstancesMgr {

  protected IWUnivers fUnivers = null;

  /** Code de l'espace où sont enregistrées les instances. */
  protected String fCodeEspace = null;

  /** Déclaration des prescriptions (jeu FC, contenu, sélection, exclusion), par identifiant. */
  protected Map<String, String[]> fDeclPrescriptions = new HashMap<String, String[]>();

  /** Définitions d'instance, par identifiant. */
  protected Map<String, IWInstanceDef> fInstanceDefs = new HashMap<String, IWInstanceDef>();

  /** Prescriptions compilées, par identifiant. */
  protected Map<String, IWPrescription> fPrescriptions = new HashMap<String, IWPrescription>();

  /** Instances chargées, par identifiant. */
  protected Map<String, IWInstFormation> fInstances = new HashMap<String, IWInstFormation>();

  public WInstancesMgrWsp(String pCodeEspace) {
    fCodeEspace = pCodeEspace;
  }

  /**
   * Déclare une prescription.
   * @param pSelectionFc motif des uri des feuilles de comportement retenues (null : toutes).
   * @param pExclureFc motif des uri des feuilles écartées (null : aucune).
   */
  public synchronized void wAddPrescription(String pId, String pUriJeuFc, String pUriContenu, String pSelectionFc, String pExclureFc) {
    // Index order, read back by hGetPrescription: jeu FC, contenu, selection, exclusion. A second
    // declaration with the same id replaces the first.
    fDeclPrescriptions.put(pId, new String[] {pUriJeuFc, pUriContenu, pSelectionFc, pExclureFc});
  }

  public synchronized void wAddInstanceDef(IWInstanceDef pInstanceDef) throws Exception {
    // A definition with the same id replaces the earlier one.
    fInstanceDefs.put(pInstanceDef.hGetID(), pInstanceDef);
  }

  /**
   * Instance de cet identifiant, lue ou créée à la première demande ; null si aucune instance de cet
   * identifiant n'est déclarée.
   */
  @Override
  public synchronized IWInstFormation hGetInstanceById(String pId) throws Exception {
    IWInstFormation vInstance = fInstances.get(pId);
    if (vInstance == null) {
      IWInstanceDef vDef = fInstanceDefs.get(pId);
      if (vDef == null) return null;
      // The prescription is resolved first. If it is not declared, this throws and no instance is
      // cached.
      vInstance = WInstanceWsp.wGetInstance(vDef, hGetPrescription(vDef.hGetPrescriptionId()), fUnivers.hGetEspace(fCodeEspace));
      fInstances.put(pId, vInstance);
    }
    return vInstance;
  }

  /**
   * Nouvelle définition d'instance de la prescription : son identifiant, "&lt;prescription&gt;.&lt;nombre&gt;", est le
   * nom du dossier qui lui est réservé sous "in/" dans l'espace des instances.
   */
  @Override
  public synchronized IWInstanceDef hNewInstanceDef(String pPrescriptionId, String[] pRolesCodes, String[][] pActeursId) throws Exception {
    HInstanceDef vDef = new HInstanceDef();
    // Prescription "a/b" reserves a folder "in/a.b.<random part>". The folder name, without "in/",
    // is the id.
    vDef.wSetId(SrcFeatureRandom.newRandomFolder(fUnivers.hGetEspace(fCodeEspace), "in/" + pPrescriptionId.replace('/', '.') + ".", "").getSrcName());
    vDef.wSetPrescriptionId(pPrescriptionId);
    // Roles and actors are set only when given.
    if (pRolesCodes != null) vDef.wSetRolesCodes(pRolesCodes);
    if (pActeursId != null) vDef.wSetActeursId(pActeursId);
    fInstanceDefs.put(vDef.hGetID(), vDef);
    return vDef;
  }

  /** La définition est oubliée, son instance aussi, et le dossier de l'instance supprimé. */
  @Override
  public synchronized void hDeleteInstanceDef(IWInstanceDef pInstanceDef) throws Exception {
    fInstanceDefs.remove(pInstanceDef.hGetID());
    fInstances.remove(pInstanceDef.hGetID());
    // Both maps are cleared before the folder is removed, so a removal failure still leaves the
    // definition forgotten.
    SrcFeaturePaths.findNodeByPath(fUnivers.hGetEspace(fCodeEspace), "in/" + pInstanceDef.hGetID(), false).removeSrc();
  }

  /**
   * Prescription déclarée de cet identifiant, compilée à la première demande par le gestionnaire de
   * contenu de l'univers.
   */
  public synchronized IWPrescription hGetPrescription(String pId) throws Exception {
    IWPrescription vPresc = fPrescriptions.get(pId);
    if (vPresc == null) {
      String[] vDecl = fDeclPrescriptions.get(pId);
      // An undeclared prescription throws, whereas hGetInstanceById returns null for an undeclared
      // instance.
      if (vDecl == null) throw LogMgr.newException("La prescription '%s' n'est pas déclarée dans le gestionnaire d'instances de l'univers '%s'.", pId, fUnivers.hGetCode());
      // The dynamic manager gets only the jeu FC and the contenu; the selection and exclusion
      // patterns are not passed to it.
      IWContenuMgr vContenuMgr = fUnivers.hGetContenuMgr();
      // Le gestionnaire dynamique relit à chaque demande les feuilles et les contenus modifiés : sa prescription n'est pas gardée.
      // Le noeud de départ est, comme pour les ateliers, le composant du type '_root'.
      if (vContenuMgr instanceof IContentMgrDyn) return ((IContentMgrDyn) vContenuMgr).hGetPrescriptionDyn(vDecl[0], vDecl[1], CompTypeSet.sCodeCompTypeRoot, null);
      if (!(vContenuMgr instanceof IContentMgrWsp)) throw LogMgr.newException("Les prescriptions de l'univers '%s' demandent un gestionnaire de contenu %s.", fUnivers.hGetCode(), IContentMgrWsp.class.getName());
      // Patterns are compiled only at the first request. An invalid regexp therefore fails here,
      // not when the universe is loaded.
      vPresc = ((IContentMgrWsp) vContenuMgr).hGetPrescriptionWsp(vDecl[0], vDecl[1], vDecl[2] != null ? Pattern.compile(vDecl[2]) : null, vDecl[3] != null ? Pattern.compile(vDecl[3]) : null, null);
      fPrescriptions.put(pId, vPresc);
    }
    return vPresc;
  }

  @Override
  public void wInitBegin(IWUnivers pUnivers) throws Exception {
    fUnivers = pUnivers;
  }

  /**
   * Fin du chargement de l'univers : chaque définition d'instance doit désigner une prescription
   * déclarée (une anomalie est signalée sinon).
   */
  @Override
  public synchronized void wInitEnd(IWUnivers pUnivers) throws Exception {
    // A definition naming an undeclared prescription is only logged, and loading goes on.
    for (IWInstanceDef vDef : fInstanceDefs.values()) {
      if (!fDeclPrescriptions.containsKey(vDef.hGetPrescriptionId())) {
        LogMgr.publishException("L'instance '" + vDef.hGetID() + "' de l'univers '" + pUnivers.hGetCode() + "' désigne une prescription non déclarée : '" + vDef.hGetPrescriptionId() + "'.");
      }
    }
  }

  @Override
  public synchronized void wRemoveUnivers() throws Exception {
    wUnloadUnivers();
  }

  /** Les instances et les prescriptions seront reconstruites à la prochaine demande. */
  @Override
  public synchronized void wUnloadUnivers() throws Exception {
    // Declarations and instance definitions are kept; only compiled prescriptions and loaded
    // instances are rebuilt.
    fInstances.clear();
    fPrescriptions.clear();
  }
}
