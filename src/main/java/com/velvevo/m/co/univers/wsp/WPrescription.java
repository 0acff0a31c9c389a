package com.velvevo.m.co.univers.wsp;

import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.ISrcNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Prescription du gestionnaire de contenu des ateliers : un jeu de feuilles de comportement
 * (CompTypeSet) appliqué à un contenu de l'espace des sources.
 * <br>Son noeud de départ est le composant racine que le type "_root" du jeu crée sur le contenu ;
 * à défaut, le premier composant que les autres types créent sur ce contenu. Les autres composants
 * principaux sont ajoutés au fil des demandes par jeux de composants (voir
 * WContenuMgrWsp.hGetComposantPrincParCode).
 * <br>Les motifs de sélection filtrent, par l'uri de la feuille de comportement de leur type, les
 * composants retenus par la prescription.
 */
public class WPrescription implements IWPrescription {

  protected WContenuMgrWsp fContenuMgr = null;

  protected String fID = null;

  /** Uri du dossier des feuilles de comportement (jeu). */
  protected String fUriJeuFc = null;

  /** Uri du contenu d'où sont créés le composant racine et les premiers composants ; peut être null. */
  protected String fUriContenu = null;

  /** Feuilles retenues (null : toutes). */
  protected Pattern fSelectionSrcFc = null;

  /** Feuilles exclues (null : aucune). */
  protected Pattern fSelectionExclureSrcFc = null;

  /** Jeu de types de composant de la prescription. */
  protected CompTypeSet fCompTypeSet = null;

  /** Composants principaux connus de la prescription, par code. */
  protected Map fComps = new HashMap();

  /** Code du composant de départ. */
  protected String fCodeCompRoot = null;

  protected Map<String, IWService> fServices = new HashMap<String, IWService>();

  /**
   * Prescription sur un jeu de feuilles de comportement seul : ses composants ne sont atteints que
   * par leur code de jeu de composants.
   * @param pSourceJeuFc dossier des feuilles de comportement.
   */
  public WPrescription(WContenuMgrWsp pContenuMgr, String pID, ISrcNode pSourceJeuFc) {
    fContenuMgr = pContenuMgr;
    fID = pID;
    fUriJeuFc = pSourceJeuFc.getSrcUri();
  }

  /**
   * @param pUriSrcPresc uri du dossier des feuilles de comportement.
   * @param pUriContenu uri du contenu.
   * @param pSelectionSrcFc motif des uri des feuilles dont les composants sont retenus (null : toutes).
   * @param pSelectionExclureSrcFc motif des uri des feuilles dont les composants sont écartés (null : aucune).
   * @param pAlgoTri ordre des composants ; les composants de cette prescription sont atteints par leur
   *          code, cet ordre n'y intervient pas.
   */
  public WPrescription(WContenuMgrWsp pContenuMgr, String pID, String pUriSrcPresc, String pUriContenu, Pattern pSelectionSrcFc, Pattern pSelectionExclureSrcFc, String pAlgoTri) {
    fContenuMgr = pContenuMgr;
    fID = pID;
    fUriJeuFc = pUriSrcPresc;
    fUriContenu = pUriContenu;
    fSelectionSrcFc = pSelectionSrcFc;
    fSelectionExclureSrcFc = pSelectionExclureSrcFc;
  }

  /**
   * Charge le jeu de types de composant (relu si ses feuilles ont changé quand pCheckUpdates est
   * vrai), puis le composant racine et les composants du contenu.
   */
  public void wInit(boolean pCheckUpdates) throws Exception {
    fCompTypeSet = fContenuMgr.wGetJeuFc(fUriJeuFc);
    fCompTypeSet.hLoadComposantTypes(pCheckUpdates);
    if (fUriContenu == null) return;
    IWComposant vRoot = fCompTypeSet.hGetComposantRoot(fUriContenu).hGetComposantRoot(pCheckUpdates);
    if (vRoot != null) {
      synchronized (fComps) {
        fComps.put(vRoot.hGetCode(), vRoot);
      }
      fCodeCompRoot = vRoot.hGetCode();
    }
    List vComps = fCompTypeSet.hGetComposantsSet(fUriContenu).hGetComposants(pCheckUpdates);
    xAddComps(vComps);
    if (fCodeCompRoot == null) {
      for (int i = 0; i < vComps.size() && fCodeCompRoot == null; i++) {
        IWComposant vComp = (IWComposant) vComps.get(i);
        if (fComps.get(vComp.hGetCode()) == vComp) fCodeCompRoot = vComp.hGetCode();
      }
    }
  }

  /**
   * Ajoute à la prescription les composants retenus par ses motifs de sélection (un composant de même
   * code est remplacé).
   */
  public void xAddComps(List pComps) throws Exception {
    synchronized (fComps) {
      for (int i = 0; i < pComps.size(); i++) {
        IWComposant vComp = (IWComposant) pComps.get(i);
        if (xIsSelected(vComp)) fComps.put(vComp.hGetCode(), vComp);
      }
    }
  }

  protected boolean xIsSelected(IWComposant pComp) {
    if (fSelectionSrcFc == null && fSelectionExclureSrcFc == null) return true;
    Object vInfo = pComp.hGetComposantType().wGetContenuMgrInfo();
    String vUriFc = (vInfo instanceof XInfoCompType) ? ((XInfoCompType) vInfo).fSourceFc.getSrcUri() : pComp.hGetComposantType().hGetUrn();
    if (fSelectionSrcFc != null && !fSelectionSrcFc.matcher(vUriFc).matches()) return false;
    return fSelectionExclureSrcFc == null || !fSelectionExclureSrcFc.matcher(vUriFc).matches();
  }

  @Override
  public String hGetID() {
    return fID;
  }

  @Override
  public IWUnivers hGetUnivers() {
    return fContenuMgr.fUnivers;
  }

  @Override
  public String hGetIdNoeudDepart() throws Exception {
    return fCodeCompRoot;
  }

  /** La prescription n'a pas d'intitulé propre : elle est désignée par son identifiant. */
  @Override
  public String hGetDescriptionIntitule() {
    return fID;
  }

  @Override
  public IWService hGetService(String pCode) throws Exception {
    synchronized (fServices) {
      return fServices.get(pCode);
    }
  }

  @Override
  public void hAddService(IWService pService) throws Exception {
    synchronized (fServices) {
      fServices.put(pService.hGetCode(), pService);
    }
  }

  @Override
  public String toString() {
    return "<prescription id=\"" + fID + "\" jeuFc=\"" + fUriJeuFc + "\" contenu=\"" + fUriContenu + "\"/>";
  }
}
