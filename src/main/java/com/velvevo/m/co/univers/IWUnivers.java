package com.velvevo.m.co.univers;

import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.IUserMgr;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.m.co.user.IWUserMgr;
import com.velvevo.src.ISrcNode;

import eu.velvevo.universe.execframe.IExecFrame;

/**
 * Interface d'accès à un univers
 * 
 */
public interface IWUnivers {
  /**
   * Codes accepted by hGetEspace; the default getters below each pass one of them. WUnivers throws
   * for a code the univers does not declare.
   */
  public final static String ESPACE_SOURCE = "Source";
  public final static String ESPACE_PUBLICATION = "Publication";
  public final static String ESPACE_FORMATIONS = "Formations";
  public final static String ESPACE_COMPOSANTS = "Composants";
  public final static String ESPACE_UNIVERS = "Univers";


  /**
   * WUnivers returns null when no user manager is set or the account is unknown.
   */
  public IUser getUser(String pLogin) throws Exception;

  /**
   * L'utilisateur de ce compte vu par les classes de l'ancienne génération (null s'il n'existe pas).
   */
  public default IWUser hGetUser(String pAccount) throws Exception {
    // A null user stays null; a user that is not an IWUser makes the cast throw
    // ClassCastException.
    return (IWUser) getUser(pAccount);
  }

  /**
   * @return the UserMgr for this univers
   */
  public IUserMgr getUserMgr();

  /**
   * Le gestionnaire d'utilisateurs de cet univers vu par les classes de l'ancienne génération.
   */
  public default IWUserMgr hGetUserMgr() {
    // Same cast rule: a null manager stays null, and one that is not an IWUserMgr throws
    // ClassCastException.
    return (IWUserMgr) getUserMgr();
  }

  /**
   * Retourne une classe composant principale à partir de l'urn de l'un de ses contextes.
   * 
   * @param pUrnContexte
   * @return
   */
  public IWClasseComposant hGetClasseComposantByUrn(String pUrnContexte) throws Exception;

  /**
   * Retourne une classe composant principale à partir son code.
   * 
   * @param pCodeClasseComposant
   * @return
   */
  public IWClasseComposant hGetClasseComposantPrincByCode(String pCodeClasseComposant) throws Exception;

  /**
   * Retourne le code de l'univers
   * 
   * @return
   */
  public String hGetCode();

  /**
   * Retourne le gestionnaire de contenu
   * 
   * @return
   * @throws Exception
   */
  public IWContenuMgr hGetContenuMgr() throws Exception;

  /**
   * WUnivers keys frames by their own code and returns null for an unknown one.
   */
  public IExecFrame getExecFrame(String pUrnCtx);

  /**
   * Retourne le contexte d'execution http-servlet des classes de l'ancienne génération (urls des
   * publications, des servlets et connecteur des dialogues), null s'il n'est pas déclaré.
   */
  public HContextExecHttpServlet hGetContextExecHttpServlet();

  /**
   * Fixe le contexte d'execution http-servlet de l'ancienne génération.
   */
  public void wSetContextExecHttpServlet(HContextExecHttpServlet pContextExec);
  /**
   * Retourne l'espace représenté par le code
   * 
   * @param pCode
   * @return
   * @throws Exception
   */
  public ISrcNode hGetEspace(String pCode) throws Exception;

  /**
   * Retourne l'espace des sources
   * 
   * @return
   * @throws Exception
   */
  public ISrcNode hGetEspaceSources() throws Exception;

  /** Noeud de départ de l'espace des formations (instances, ressources des services de prescription). */
  public default ISrcNode hGetEspaceFormations() throws Exception {
    // Throws in WUnivers when no "Formations" space is declared, rather than returning null.
    return hGetEspace(ESPACE_FORMATIONS);
  }

  /**
   * Retourne le Manager d'instances.
   * 
   * @return
   * @throws Exception
   */
  /** Espace où les gestionnaires de contenu sur fichiers rangent leurs compilations. */
  public default ISrcNode hGetEspaceComposants() throws Exception {
    return hGetEspace(ESPACE_COMPOSANTS);
  }

  public default ISrcNode hGetEspacePublications() throws Exception {
    // Uses the "Publication" space code.
    return hGetEspace(ESPACE_PUBLICATION);
  }

  /** Espace des index de l'univers (instances des gestionnaires sur fichiers). */
  public default ISrcNode hGetEspaceUnivers() throws Exception {
    // Throws in WUnivers when no "Univers" space is declared.
    return hGetEspace(ESPACE_UNIVERS);
  }

  /**
   * WUnivers throws instead of returning null when no instances manager is declared.
   */
  public IWInstancesMgr hGetInstancesMgr() throws Exception;

  /**
   * Retourne l'intitulé de l'univers
   * 
   * @return
   */
  public String hGetIntitule();

  /**
   * Retourne le service de code donné
   * 
   * @param pCode
   * @return
   */
  public IWService hGetService(String pCode);

  /**
   * Retourne le service d'accueil de l'univers (attribut serviceAccueil de l'élément univers), null s'il n'est pas
   * déclaré.
   * 
   * @return
   */
  public IWService hGetServiceAccueil();

  /**
   * Ajoute une classe composant secondaire.
   * 
   * @param pClasseComposant
   */
  public void wAddClasseComposant(IWClasseComposant pClasseComposant);

  /**
   * Ajoute une classe composant principale.
   * 
   * @param pClasseComposant
   */
  public void wAddClasseComposantPrincipal(IWClasseComposant pClasseComposant);

  /**
   * Ajoute un contexte d'exécution.
   * 
   * @param pExecFrame
   */
  public void wAddContextExec(IExecFrame pExecFrame);

  /**
   * Ajoute un service à l'univers
   * 
   * @param pService
   */
  public void wAddService(IWService pService) throws Exception;

  /**
   * Fixe le gestionnaire de contenu de l'univers
   * 
   * @param pContenuMgr
   */
  public void wSetContenuMgr(IWContenuMgr pContenuMgr) throws Exception;

  /**
   * Fixe le gestionnaire d'instances de l'univers
   * 
   * @param pInstancesMgr
   */
  public void wSetInstancesMgr(IWInstancesMgr pInstancesMgr) throws Exception;

  /**
   * Fixe le gestionnaire d'utilisateurs de l'univers
   * 
   * @param pUserMgr
   * @throws Exception
   */
  public void wSetUserMgr(IUserMgr pUserMgr) throws Exception;
}
