package com.velvevo.m.ge.composant.pages;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.WComposant;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.ge.agent.pages.HAgentPages;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.xsldom.xpath.XPathContext;

import java.util.List;

/**
 * Component instance of a pages type. wInit builds its own XPage array from the type's pages.
 */
public class WComposantPages extends WComposant {


  /**
   * Donnée contenant l'URL de la page.
   */
  protected IAgentData fUrlPage = IAgentData.NULL;
  /**
   * Donnée contenant le style d'intégration d'une page dans l'outline.
   */
  protected IAgentData fOutlineStatus = IAgentData.NULL;
  /**
   * Donnée contenant la clef de XPage de la page par défaut.
   * Permet au générateur de faire un branchement sur la bonne page par défaut.
   */
  protected IAgentData fPageDefaut = IAgentData.NULL;


  /**
   * La liste des pages de ce composant.
   */
  protected XPage[] fPages = null;

  /**
   * Donnée contenant le nom de base du fragment de la page.
   */
  protected IAgentData fStep = IAgentData.NULL;


  public WComposantPages() {
  }

  /**
   * Cette fonction renvoie la page à la clef demandée.
   * Elle retourne null si aucune page n'a été trouvée.
   *
   * @return null ou la page correspondant à la clef demandée.
   */
  public final XPage hGetPage(String pCode) {
    // Linear search in declaration order. Returns the first match, or null.
    for (int i = 0; i < fPages.length; i++) {
      if (fPages[i].hGetCode().equals(pCode)) {
        return fPages[i];
      }
    }
    return null;
  }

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

  /**
   * @return {@link #fOutlineStatus}
   */
  public IAgentData hGetOutlineStatus() {
    return fOutlineStatus;
  }

  /**
   * La liste des pages de ce composant.
   *
   * @return {@link #fPages}
   */
  public final XPage[] hGetPages() {
    return fPages;
  }

  public IWAgent hNewAgent(IWInstFormation pInstance) throws Exception {
    return new HAgentPages(this, pInstance);
  }

  /**
   * The four data objects are bound before the pages are built. A failure there is rethrown with a
   * message and leaves fPages null.
   */
  protected void wInit(XPathContext pXPC) throws Exception {
    try {
      fPageDefaut = ((HComposantTypePages) fComposantType).hGetPageDefaut().wSetComposant(this, pXPC);
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'initialisation de la page par défaut.");
    }

    try {
      fStep = ((HComposantTypePages) fComposantType).hGetStep().wSetComposant(this, pXPC);
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'initialisation de l'étape (step) de la page.");
    }

    try {
      fOutlineStatus = ((HComposantTypePages) fComposantType).hGetOutlineStatus().wSetComposant(this, pXPC);
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'initialisation du statut de la page dans l'outline.");
    }

    try {
      fUrlPage = ((HComposantTypePages) fComposantType).hGetUrlPage().wSetComposant(this, pXPC);
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à l'initialisation de l'URL de la page.");
    }

    List vList = ((HComposantTypePages) fComposantType).hGetPages();
    fPages = new XPage[vList.size()];
    XPage vPageCompType = null;
    XPage vPageComposant = null;
    for (int i = 0; i < fPages.length; i++) {
      vPageCompType = (XPage) vList.get(i);
      // Each slot gets a new XPage with the type page's code, so this component does not share
      // XPage objects with its type.
      vPageComposant = new XPage(vPageCompType.hGetCode());
      // Exceptions from XPage.wInit propagate without an added message. Slots after the failing
      // one stay null.
      vPageComposant.wInit(vPageCompType, this, pXPC);
      fPages[i] = vPageComposant;
    }
  }

}
