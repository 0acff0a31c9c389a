package com.velvevo.m.ge.composant.pages;

import com.velvevo.m.co.composant.HComposantType;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * Parsed definition of a pages component type. It holds the default page key, the URL, step and
 * outline data, and the declared XPages in order.
 */
public class HComposantTypePages extends HComposantType {

  /**
   * Donnée contenant la clef de XPage de la page par défaut. Permet au générateur de faire un branchement sur la bonne page par défaut. La clef pointe vers le code d'une XPage de ce composant.
   */
  protected IAgentData fPageDefaut = IAgentData.NULL;

  /**
   * Donnée contenant l'URL à traiter pour savoir quelle XPage est à traiter.
   */
  protected IAgentData fUrlPage = IAgentData.NULL;

  /**
   * Donnée contenant le style d'intégration d'une page dans l'outline.
   */
  protected IAgentData fOutlineStatus = IAgentData.NULL;

  /**
   * La liste des pages de ce composant.
   */
  protected ArrayList fPageList = new ArrayList();

  /**
   * Donnée contenant le nom de base du fragment de la page.
   */
  protected IAgentData fStep = IAgentData.NULL;


  public HComposantTypePages() {
  }

  /**
   * Linear search in declaration order. Returns the first page whose code equals pCode, or null if
   * there is none.
   */
  public XPage hGetPage(String pCode) {
    for (int i = 0; i < fPageList.size(); i++)
      if (((XPage) fPageList.get(i)).hGetCode().equals(pCode)) return (XPage) fPageList.get(i);
    return null;
  }

  /**
   * @return {@link #fPageDefaut}
   */
  public IAgentData hGetPageDefaut() {
    return fPageDefaut;
  }

  /**
   * @return {@link #fUrlPage}
   */
  public IAgentData hGetUrlPage() {
    return fUrlPage;
  }

  public IAgentData hGetStep() {
    return fStep;
  }

  public IAgentData hGetOutlineStatus() {
    return fOutlineStatus;
  }

  /**
   * La liste des pages de ce composant.
   *
   * @return {@link #fPageList}
   */
  public List hGetPages() {
    // Returns the internal list itself, not a copy.
    return fPageList;
  }

  /**
   * Ajoute une page (donnée de type xpage) à la liste des pages du composant type Pages.
   *
   * @param pPage la page à ajouter dans la liste des pages du composant pages.
   */
  void xAddPage(XPage pPage) {
    // A duplicate code is reported through hPublishException but does not stop parsing.
    if (hGetPage(pPage.hGetCode()) != null) HLogMgr.hPublishException("Deux pages avec le même code '" + pPage.hGetCode() + "' ont été déclarées dans le composant type '" + this
        + ". Seule la dernière page a été préservée.");
    fPageList.add(pPage);
  }

  protected Class xGetClassComposant() {
    return WComposantPages.class;
  }

  void xSetPageDefaut(IAgentData pDonnee) {
    fPageDefaut = pDonnee;
  }

  void xSetUrlPage(IAgentData pDonnee) {
    fUrlPage = pDonnee;
  }

  void xSetOutlineStatus(IAgentData pDonnee) {
    fOutlineStatus = pDonnee;
  }

  /**
   * Overwrites any earlier step. Unlike the other setters, this one is public.
   */
  public void xSetStep(IAgentData pDonnee) {
    fStep = pDonnee;
  }

}
