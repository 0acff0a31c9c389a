package com.velvevo.m.co.univers.dyn;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.composant.HComposantType;
import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IHComposantTypeLoader;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.HUpdates;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.mem.HMemoryMgr;
import com.velvevo.s.fw.mem.IHMemoryOwner;
import com.velvevo.src.ISrcNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.transform.Transformer;

import org.w3c.dom.Element;

/**
 * Content manager that builds prescriptions on the fly from a functional set URI and a coordinated
 * set URI. Registered with HMemoryMgr, so hFreeMemory can run while other threads use fJeuFc;
 * every access to that list holds its lock.
 */
public class WContenuMgrDyn implements IContentMgrDyn, IHMemoryOwner {

  /** Age minimal de non utilisation des jeux fonctionnels, avant d'être purgés de la mémoire.
   * (prendre en compte qu'une prescription étant un diffusable, le jeu fonctionnel est réutilisé à chaque rafraichissement de sa date de dernière utilisation.
   * Donc la durée entre un debut d'utilisation d'un jeu fonctionnel et sa fin d'utilisation peut être beaucoup plus longue que la durée d'une session, ou d'une diffusion
   * si les utilisateurs des prescriptions sont dans des situations et rôles différents.
   * */
  static public long sAgeForFreeMem = 12 * 9000000L;
  
  /** Donnée composant type 
   * */
  protected int fMaxSizeInMemCompType = Integer.MAX_VALUE;
  /** Donnée composant 
   * */
  protected int fMaxSizeInMemComp = Integer.MAX_VALUE;
  /** Donnée service 
   * */
  protected int fMaxSizeInMemService = Integer.MAX_VALUE;

  /** Lien vers l'univers. */
  protected IWUnivers fUnivers = null;

  /** Liste des instances de jeux fonctionnels gérés en mémoire. */
  protected List fJeuFc = new ArrayList();
  
  /** Type de racine utilisé pour l'alias 'reun:'. */
  protected String fTypeReUn = null;
  
  public WContenuMgrDyn() {
    // From here on, hFreeMemory may be called at any time.
    HMemoryMgr.hRegisterMemoryOwner(this);
  }
  
  public final void wInitBegin(IWUnivers pUnivers) throws Exception {
    fUnivers = pUnivers;
  }

  public final void wInitEnd(IWUnivers pUnivers) throws Exception {
  }
  
  public final void hCheckUpdate(HUpdates pUpdates) throws Exception {
  }

  public final IWComposant hGetComposantParRef(IWPrescription pPrescription, String pLocalisationLocal) throws Exception {
    IWComposant comp = null;
    if (pLocalisationLocal != null && pLocalisationLocal.length() > 0) {
      String strCompPrinc = pLocalisationLocal;
      int deb = 0;
      if (pLocalisationLocal.charAt(deb) == '/')
        deb++;
      if (pLocalisationLocal.length() > deb && pLocalisationLocal.charAt(deb) == '@')
        deb++;
      int fin = pLocalisationLocal.indexOf('/', deb);
      if (fin > 0)
        strCompPrinc = pLocalisationLocal.substring(deb, fin);
      else if (deb > 0)
        strCompPrinc = pLocalisationLocal.substring(deb);
      comp = hGetComposantPrincParCode(pPrescription, strCompPrinc);
      if (comp != null && fin > 0) {
        deb = fin + 1;
        fin = pLocalisationLocal.indexOf('/', deb);
        int lng = pLocalisationLocal.length() - 1;
        // Stops before the last segment; the code after the loop resolves that segment when there
        // is no trailing '/'.
        while (fin > 0 && fin < lng && comp != null) {
          comp = comp.hGetCompAssoc(pLocalisationLocal.substring(deb, fin));
          deb = fin + 1;
          fin = pLocalisationLocal.indexOf('/', deb);
        }
        if (deb > 0 && fin < lng && comp != null)
          comp = comp.hGetCompAssoc(pLocalisationLocal.substring(deb));
      }
    }
    return comp;
  }

  /**
   * Binary search, so fComps must be sorted by hGetCode in String.compareTo order. Only
   * WPrescription instances built by this manager are accepted.
   */
  public final IWComposant hGetComposantPrincParCode(IWPrescription pPrescription, String pCodeComp) throws Exception {
    if (pCodeComp == null)
      return null;
    WPrescription presc = (WPrescription)pPrescription;
    IWComposant[] comps = presc.fComps;
    int i0 = 0;
    int fin = comps.length - 1;
    while (i0 <= fin) {
      int milieu = (i0 + fin) >> 1;
      int ret = comps[milieu].hGetCode().compareTo(pCodeComp);
      if (ret < 0)
        i0 = milieu + 1;
      else if (ret > 0)
        fin = milieu - 1;
      else
        return comps[milieu];
    }
    return null;
  }

  public final IHComposantType hGetComposantTypeParUrn(String pUrn) throws Exception {
    throw HLogMgr.hNewException("Fonction non implémentée dans le ContenuMgr Dynamique.");
  }

  public final int hGetMaxSizeDonneeInMem(IHComposantType pCompType) {
    return fMaxSizeInMemCompType;
  }

  public final int hGetMaxSizeDonneeInMem(IWComposant pComp) {
    return fMaxSizeInMemComp;
  }

  public final int hGetMaxSizeDonneeInMem(IWService pService) {
    return fMaxSizeInMemService;
  }

  public String hGetIdSrcFromUri(String pUri, Object pContexte) throws Exception {
    // Only a '/' past index 0 counts, so "a/b/doc" gives "doc" but "/doc" is returned whole.
    int i = pUri.lastIndexOf('/');
    if (i > 0)
      return pUri.substring(i + 1);
    return pUri;
  }

  public boolean hIsComposantsSerializable(IWComposant pComposant) {
    return false;
  }

  public boolean hIsComposantsSerializable(IHComposantType pCompType) {
    return false;
  }

  /**
   * Only the null ID is accepted. Each call builds and loads a new prescription; nothing is
   * cached.
   */
  public final IWPrescription hGetPrescription(String pIdPrescription, ISrcNode pSousHierarchie) throws Exception {
    WPrescription presc = null;
    if (pIdPrescription != null)
      throw HLogMgr.hNewException("Fonction de récupération d'une prescription avec ID non nul n'est pas implémentée dans le ContenuMgr Dynamique.");
    else{
      presc = new WPrescription(this,"presc",pSousHierarchie);
      presc.wInit();
    }
    return presc;
  }

  public final WPrescription hGetPrescriptionDyn(String pUriJeuFc, String pUriJeuCo, String pCodeCompTypeRoot, String pIntitule) throws Exception {
    WPrescription presc = null;
    presc = new WPrescription(this,"presc",pUriJeuFc, pUriJeuCo, pCodeCompTypeRoot, pIntitule);
    presc.wInit();
    return presc;
  }

  public final IWPrescription hGetPrescription(String pIdPrescription) throws Exception {
    throw HLogMgr.hNewException("Fonction de récupération d'une prescription avec ID non nul n'est pas implémentée dans le ContenuMgr Dynamique.");
  }

  /**
   * The association shares its parent's info and publication URL, so 'reco:' resolves against the
   * main component's folder. The parent must already be set.
   */
  public final void hInitComposantAssoc(IWComposant pCompAssoc, Element pSchemaXml, ISrcNode pSourceSousHD) throws Exception {
    IWComposant compPere = pCompAssoc.hGetComposantPere();
    pCompAssoc.wSetContenuMgrInfo(compPere.wGetContenuMgrInfo());
    pCompAssoc.wSetUrlPublication(compPere.wGetUrlPublication());
  }

  public final void hInitComposantAssocEnd(IWComposant pCompAssoc, Element pSchemaXml, ISrcNode pSourceSousHD) throws Exception {
  }

  /**
   * peJeuxCompDef must be an HJeuCo.
   */
  public final void hInitComposantPrinc(IWComposant pCompPrinc, Element pSchemaXml, ISrcNode pSourceSousHD, Object peJeuxCompDef) throws Exception {
    XInfoComp infoComp = new XInfoComp();
    pCompPrinc.wSetContenuMgrInfo(infoComp);
    // Enregistre la source de contenu de composant.
    infoComp.fSourceCo = pSourceSousHD;
    infoComp.fSourceCoLastModif = pSourceSousHD.getLastModifWithChildren();
    // Calcul alias reco:
    String strUrn = infoComp.fSourceCo.getSrcUri();
    // fUrlSourceReCo is the folder of the source URI. Example: "/a/b/doc.xml" gives "/a/b" and
    // publication URL "/.cache/a/b/". With no '/' past index 0 it is "", giving "/.cache/".
    int ind = strUrn.lastIndexOf('/');
    if (ind > 0)
      infoComp.fUrlSourceReCo = strUrn.substring(0,ind);
    else
      infoComp.fUrlSourceReCo = "";
    // Met en place l'alias d'URI
    pCompPrinc.wSetUrlPublication("/.cache" + infoComp.fUrlSourceReCo + "/");
    // Ajoute le composant au jeu de composant.
    ((HJeuCo)peJeuxCompDef).wAddComposant(pCompPrinc);
  }

  public final void hInitComposantPrincEnd(IWComposant pCompPrinc, Element pSchemaXml, ISrcNode pSourceSousHD, Object peJeuxCompDef) throws Exception {
  }

  public final void hInitServicePrecsription(IWPrescription pPrescription, IWService pService) throws Exception {
    throw HLogMgr.hNewException("Fonction non implémentée dans le ContenuMgr Dynamique.");

  }

  public final void hInitServiceUnivers(IWService pService) throws Exception {
    // Creer le lien par défaut avec le code (/se/)
    pService.wSetUrlPublication(new StringBuffer(pService.hGetCode().length()+5).append("/se/").append(pService.hGetCode()).append('/').toString());
  }

  public final IHComposantTypeLoader hNewCompTypeAssocLoader(IWClasseComposant pClasseCompPere, String pCode, IHComposantType pCompTypePere) throws Exception {
    IHComposantTypeLoader loader = (IHComposantTypeLoader)pClasseCompPere.hGetLoaderClasse().newInstance();
    // The class given by the component class wins over the loader's default. It must extend
    // HComposantType.
    Class classe = pClasseCompPere.hGetCompTypeClasse();
    if(classe == null)
      classe = loader.xGetClassComposantType();
    IHComposantType compTypeNouv = (HComposantType)classe.newInstance();
    compTypeNouv.wInit(fUnivers, pClasseCompPere, pCode);
    // URL publication.
    compTypeNouv.wSetUrlPublication(pCompTypePere.wGetUrlPublication());
    // URN
    StringBuffer strBuf = new StringBuffer(pCompTypePere.hGetUrn().length() + 1 + pCode.length() );
    // The child URN is the parent URN + '/' + code, e.g. "x/y" and "z" give "x/y/z". The child
    // also inherits the parent's publication URL and info.
    strBuf.append(pCompTypePere.hGetUrn()).append('/').append(pCode);
    compTypeNouv.wSetUrn(strBuf.toString());
    // Info
    compTypeNouv.wSetContenuMgrInfo(pCompTypePere.wGetContenuMgrInfo());
    // Ajout au pere.
    pCompTypePere.wAddCompTypeChild(compTypeNouv);
    loader.hSetCompType(compTypeNouv);
    return loader;
  }

  public final boolean hRemovePrescription(IWPrescription pPrescription) throws Exception {
    throw HLogMgr.hNewException("Fonction non implémentée dans le ContenuMgr Dynamique.");
  }

  public final String hResolveUrl(String pUrlToResolve, Object pContexte) throws Exception {
    String url = pUrlToResolve;
    XInfoCompType infoCompType = null;
    XInfoComp infoComp = null;
    boolean contexteAgent = false;
    // Info sur le composant type
    if(pContexte instanceof IWAgent) {
      contexteAgent = true;
      infoComp = (XInfoComp)((IWAgent)pContexte).hGetComposant().wGetContenuMgrInfo();
      infoCompType = (XInfoCompType)((IWAgent)pContexte).hGetComposant().hGetComposantType().wGetContenuMgrInfo();
    } else if (pContexte instanceof IWComposant) {
      infoComp = (XInfoComp)((IWComposant)pContexte).wGetContenuMgrInfo();
      infoCompType = (XInfoCompType)((IWComposant)pContexte).hGetComposantType().wGetContenuMgrInfo();
    } else if (pContexte instanceof IHComposantType) {
      infoCompType = (XInfoCompType)((IHComposantType)pContexte).wGetContenuMgrInfo();
    }
    // Aliases are 5 characters ("reun:", "refo:", "refc:", "reco:"), and at least one character
    // must follow. Another "re??:" prefix leaves prefix null, so the URL stays unchanged but is
    // still recorded below.
    if(url.length() > 5 && url.charAt(0) == 'r' && url.charAt(1) == 'e' &&  url.charAt(4) == ':') {
      String prefix = null;
      char charA = url.charAt(2);
      char charB = url.charAt(3);
      if (charA == 'u' && charB == 'n') {
        // With fTypeReUn "1erDossierFc", only the first folder of the functional source is kept,
        // e.g. "/a/b/c" gives "/a". Otherwise 'reun:' maps to the site root.
        if(infoCompType != null && fTypeReUn != null && fTypeReUn.equals("1erDossierFc")) {
          // On recupere le premier dossier du dossier fc.
          prefix = infoCompType.fUrlSourceReFc;
          int i = prefix.indexOf('/',1);
          if(i > 0)
            prefix = prefix.substring(0, i);
        } else {
          // La racine du site.
          prefix = "";
        }
      } else if (charA == 'f' && charB == 'o') {
        if(infoCompType == null)
          throw HLogMgr.hNewException("L'alias 'refo:' ne peut être utilisé dans le contexte : " + pContexte);
        prefix = infoCompType.fUrlSourceReFo;
      } else if (charA == 'f' && charB == 'c') {
        if(infoCompType == null)
          throw HLogMgr.hNewException("L'alias 'refc:' ne peut être utilisé dans le contexte : " + pContexte);
        prefix = infoCompType.fUrlSourceReFc;
      } else if (charA == 'c' && charB == 'o') {
        if(infoComp == null)
          throw HLogMgr.hNewException("L'alias 'reco:' ne peut être utilisé dans le contexte : " + pContexte);
        prefix = infoComp.fUrlSourceReCo;
      }
      if (prefix != null) {
        // Remplacé.
        StringBuffer strBufUrl = new StringBuffer(pUrlToResolve.length() - 5 + prefix.length());
        strBufUrl.append(prefix);
        // Adds a '/' only when needed. Example: "reco:img/x.png" with "/a/b" gives
        // "/a/b/img/x.png".
        if (pUrlToResolve.charAt(5) != '/')
          strBufUrl.append('/');
        strBufUrl.append(pUrlToResolve.substring(5));
        url = strBufUrl.toString();
      }
      // Used resources are recorded on the component if known, else on its type. They are not
      // recorded for an agent context.
      if(!contexteAgent) {
        if(infoComp != null)
          infoComp.hAddSourceResUsed(url);
        else if(infoCompType != null)
          infoCompType.hAddSourceResUsed(url);
      }
    }
    return url;
  }

  public final void hSetAliasPublic(Transformer pTfm, Object pContext) throws Exception {
  }

  public final boolean hUnloadPrescription(IWPrescription pPrescription) throws Exception {
    throw HLogMgr.hNewException("Fonction non implémentée dans le ContenuMgr Dynamique.");
  }

  /**
   * Unregistered first so the memory manager stops calling hFreeMemory. fJeuFc is null afterwards,
   * so this manager must not be used again.
   */
  public final void wRemoveUnivers() throws Exception {
    HMemoryMgr.hUnregisterMemoryOwner(this);
    fJeuFc = null;
  }
  
  public final void wUnloadUnivers() throws Exception {
    fJeuFc.clear();
  }

  public final HJeuFc wGetJeuFc(String pUriFc) throws Exception {
    // Lookup and creation happen under the same lock, so each URI gets a single HJeuFc.
    synchronized (fJeuFc) {
      for (int i = 0; i < fJeuFc.size(); i++) {
        HJeuFc jeuFc = (HJeuFc)fJeuFc.get(i);
        if (jeuFc.fUriJeuFc.equals(pUriFc))
          return jeuFc;
      }
      HJeuFc jeuFc = new HJeuFc(this, pUriFc);
      fJeuFc.add(jeuFc);
      return jeuFc;
    }
  }

  public final HJeuCo wGetJeuCo(String pUriFc, String pUriCo) throws Exception {
    return wGetJeuFc(pUriFc).hGetJeuCo(pUriCo);
  }

  public final long hFreeMemory(int pPriorite) throws Exception {
    long freeMem = 0;
    long maintenant = System.currentTimeMillis();
    // Priorite sur l'age.
    if (pPriorite <= 6) {
      // On compare avec l'age max des jeux fonctionnels divisé par la priorité.
      long ageForFreeMem = maintenant - sAgeForFreeMem / pPriorite;
      // Parcours de la liste des jeux fonctionnels.
      synchronized (fJeuFc) {
        int ind = 0;
        // The index only advances when nothing is removed, because remove shifts the next set into
        // place. A fLastUsed of 0 is never purged by age.
        while (ind < fJeuFc.size()) {
          HJeuFc jeuFc = (HJeuFc)fJeuFc.get(ind);
          // le jeu fonctionnel est jugé trop vieux, on le vire.
          if ((jeuFc.fLastUsed < ageForFreeMem) && (jeuFc.fLastUsed != 0)) {
            // On compte la mémoire libérée.
            freeMem += jeuFc.hEvalMemory() + jeuFc.hEvalMemoryAllJeuCo();
            // On enleve le jeu fonctionnel de la liste.
            fJeuFc.remove(ind);
            // Trace.
            if (HMemoryMgr.sTrace.hIsActive())
              HMemoryMgr.sTrace.hPublishDebug(new StringBuffer().append("Purge de ").append(jeuFc).append(" issue d'une priorité ").append(pPriorite).append(
                  " car non utilisé depuis : ").append(new Date(jeuFc.fLastUsed)).toString());
          } else {
            // Supprime les vieux jeux coordonné du jeu fonctionnel (sinon ne serait jamais virable).
            freeMem += jeuFc.hFreeJeuCoByLastUse(ageForFreeMem);
            // On passe au suivant.
            ind++;
          }
        }
      }
    } else if (pPriorite == 10) {
      // On supprime même l'obsolescence.
      synchronized (fJeuFc) {
        // Priority 10 drops every set, whatever its age.
        while (fJeuFc.size() > 0) {
          HJeuFc jeuFc = (HJeuFc)fJeuFc.get(0);
          // On compte la mémoire libérée.
          freeMem += jeuFc.hEvalMemory() + jeuFc.hEvalMemoryAllJeuCo();
          // On enleve le jeu fonctionnel de la liste.
          fJeuFc.remove(0);
          if (HMemoryMgr.sTrace.hIsActive())
            HMemoryMgr.sTrace.hPublishDebug(new StringBuffer().append("Purge de ").append(jeuFc).append(" issue d'une priorité maximale(10).").toString());
        }
      }
    } else {
      // En fonction du nombre de JeuCo en mémoire éliminer les plus vieux.

      // Décompte du nombre de JeuCo.
      int nbJeuCo = fJeuFc.size();
      synchronized (fJeuFc) {
        for (int i = 0; i < fJeuFc.size(); i++) {
          HJeuFc jeuFc = (HJeuFc)fJeuFc.get(i);
          if (jeuFc.fCompTypes != null)
            nbJeuCo += jeuFc.fCompTypes.size();
        }
      }
      // Combien en supprimer.
      int nbToDel = 0;
      if (pPriorite == 7)
        nbToDel = nbJeuCo / 3;
      else if (pPriorite == 8)
        nbToDel = nbJeuCo / 2;
      else if (pPriorite == 9)
        nbToDel = (int)(nbJeuCo * 0.75);
      // Supprime ou pas.
      if (nbToDel > 0) {
        // Holds the nbToDel least recently used sets, functional and coordinated mixed.
        Object[] jeuACoPurge = new Object[nbToDel];
        long[] lastUsedPurge = new long[nbToDel];
        int nbCoPurge = 0;
        // Parcours de la liste des jeux fonctionnels.
        synchronized (fJeuFc) {
          int ind = 0;
          while (ind < fJeuFc.size()) {
            HJeuFc jeuFc = (HJeuFc)fJeuFc.get(ind);
            // Ajoute le JeuFn à la liste.
            nbCoPurge = xAddForPurge(jeuACoPurge, lastUsedPurge, nbCoPurge, jeuFc, jeuFc.fLastUsed);
            // Evaluer tout les jeuCo.
            synchronized (jeuFc.fJeuxCo) {
              for (int ind2 = 0; ind2 < jeuFc.fJeuxCo.size(); ind2++) {
                HJeuCo jeuCo = (HJeuCo)jeuFc.fJeuxCo.get(ind2);
                nbCoPurge = xAddForPurge(jeuACoPurge, lastUsedPurge, nbCoPurge, jeuCo, jeuCo.fLastUsed);
              }
            }
            // Index du prochain JeuFc à tester.
            ind++;
          }
        }
        // Purge des jeux Co
        for (int i = 0; i < jeuACoPurge.length; i++) {
          if (jeuACoPurge[i] != null) {
            if (jeuACoPurge[i] instanceof HJeuFc) {
              HJeuFc jeuFc = (HJeuFc)jeuACoPurge[i];
              // Enleve le jeuFc.
              synchronized (fJeuFc) {
                freeMem += jeuFc.hEvalMemory() + jeuFc.hEvalMemoryAllJeuCo();
                // Clearing fJeuxCo makes the later remove of any of its JeuCo from this array
                // fail. Their memory, already counted here, is then not counted twice.
                jeuFc.fJeuxCo.clear();
                fJeuFc.remove(jeuFc);
                if (HMemoryMgr.sTrace.hIsActive())
                  HMemoryMgr.sTrace.hPublishDebug(new StringBuffer().append("Purge de ").append(jeuFc).append(" issue d'une priorité : ").append(pPriorite)
                      .append(" car non utilisé depuis : ").append(new Date(jeuFc.fLastUsed)).toString());
              }
            } else {
              // C'est un jeuCo.
              HJeuCo jeuCo = (HJeuCo)jeuACoPurge[i];
              // Protection par le bloc synchronnisé.
              synchronized (jeuCo.fJeuFc.fJeuxCo) {
                // Effectivement contenu encore dedans.
                if (jeuCo.fJeuFc.fJeuxCo.remove(jeuCo)) {
                  // On enleve.
                  freeMem += jeuCo.hEvalMemory();
                  // La on y va.
                  if (HMemoryMgr.sTrace.hIsActive())
                    HMemoryMgr.sTrace.hPublishDebug(new StringBuffer().append("Purge de ").append(jeuCo).append(" issue d'une priorité : ").append(pPriorite)
                        .append(" car non utilisé depuis : ").append(new Date(jeuCo.fLastUsed)).toString());
                }
              }
            }
          }
        }
      }
    }
    return freeMem;
  }

  /** Ajoute ou non le jeu à tester à la liste de purge, qui conserve les jeux les plus anciennement utilisés.
   * @return le nombre d'éléments remplis dans la liste de purge.
   */
  protected int xAddForPurge(Object[] pJeuxCoPurge, long[] pLastUsedPurge, int pNbCoPurge, Object pJeuToTest, long pLastUsedJeuToTest) {
    // Le jeu fonctionnel n'est pas chargé ou jeu jamais utilisé.
    if (pLastUsedJeuToTest == 0)
      return pNbCoPurge;
    if (pNbCoPurge < pJeuxCoPurge.length) {
      pJeuxCoPurge[pNbCoPurge] = pJeuToTest;
      pLastUsedPurge[pNbCoPurge] = pLastUsedJeuToTest;
      return pNbCoPurge + 1;
    }
    // Tout les éléments de la liste sont plus vieux.
    int indEcrase = 0;
    long indLastUsed = pLastUsedPurge[indEcrase];
    for (int i = 1; i < pLastUsedPurge.length; i++) {
      if (pLastUsedPurge[i] > indLastUsed) {
        indLastUsed = pLastUsedPurge[i];
        indEcrase = i;
      }
    }
    if (indLastUsed > pLastUsedJeuToTest) {
      pJeuxCoPurge[indEcrase] = pJeuToTest;
      pLastUsedPurge[indEcrase] = pLastUsedJeuToTest;
    }
    return pNbCoPurge;
  }
  
}
