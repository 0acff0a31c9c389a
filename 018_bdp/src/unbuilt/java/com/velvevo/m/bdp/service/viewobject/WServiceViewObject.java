package com.velvevo.m.bdp.service.viewobject;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.service.repos.WServiceRepos;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IWSDonnee;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;
import com.velvevo.s.fw.log.HLogMgr;

/**
 * Service whose settings are codes of other services and modules, each held as an IWSDonnee. Its
 * dialogs are HSDialogViewObject instances.
 */
public class WServiceViewObject extends WService {

   /**
    * Every code starts as IWSDonnee.NULL, so getters return a non-null value unless a setter was
    * given null.
    */
   protected IWSDonnee fCodeServiceRepos = IWSDonnee.NULL;

   protected IWSDonnee fCodeServiceViewSpace = IWSDonnee.NULL;

   protected IWSDonnee fCodeServiceEnregDav = IWSDonnee.NULL;

   protected IWSDonnee fCodeModule = IWSDonnee.NULL;

   protected IWSDonnee fCodeModulePreview = IWSDonnee.NULL;

   protected IWSDonnee fCodeServiceTabHisto = IWSDonnee.NULL;

   /**
    * Transient: after deserialization this is null again and is resolved anew on the next
    * hGetRepository call.
    */
   protected transient IHRepository fRepos = null;

   private static final long serialVersionUID = -918628364422195778L;

   /**
    * @return le code du module désigné pour servir à la visualisation de l'objet
    */
   public final IWSDonnee hGetCodeModule() {
      return fCodeModule;
   }

   /**
    * @return le code du module désigné pour servir à la prévisualisation de l'objet
    */
   public final IWSDonnee hGetCodeModulePreview() {
      return fCodeModulePreview;
   }

   @Override
   public IWSDialog hNewDialog() {
      return new HSDialogViewObject(this);
   }

   /**
    *  @return Le repository utilisé par ce service.
    * @throws Exception 
    */
   public final IHRepository hGetRepository(IHDialog pDialog) throws Exception {
      // Resolved once and cached. pDialog is read only on the first successful call; later callers
      // get the same repository whatever dialog they pass.
      if (fRepos == null) {
         String vCode = null;
         try {
            vCode = fCodeServiceRepos.hGetValue(pDialog, this, null);
            // Any failure here, including a ClassCastException or a null service, is rethrown with
            // the wrong-type message. vCode is still null in that message if evaluating the code
            // threw.
            fRepos = ((WServiceRepos) hGetUnivers().hGetService(vCode)).hGetRepository();
         } catch (Exception e) {
            throw (Exception) HLogMgr.hAddMessage(e, "Le code de service '" + vCode + "' défini dans " + this
                  + " n'est pas du type '" + WServiceRepos.class.getName() + "'.");
         }
         // Reached only when the service resolved but returned no repository. fRepos stays null,
         // so the next call retries the lookup.
         if (fRepos == null) {
            throw HLogMgr.hNewException("Le service de code '" + vCode + "' défini dans " + this
                  + " n'existe pas dans cet univers.");
         }
      }
      return fRepos;
   }

   public final IWSDonnee hGetCodeServiceViewSpace() {
      return fCodeServiceViewSpace;
   }

    public final IWSDonnee hGetCodeServiceTabHisto() {
        return fCodeServiceTabHisto;
    }

    public final IWSDonnee hGetCodeServiceEnregDav() {
        return fCodeServiceEnregDav;
    }

   /**
    * Définit le service de chargement du repository stocké.
    *
    * @param pCodeServiceRepos Le service de Repository connu de M.
    * @throws Exception 
    */
   public final void xSetCodeServiceRepository(IWSDonnee pCodeServiceRepos) throws Exception {
      fCodeServiceRepos = pCodeServiceRepos;
   }

   /**
    * Définit le service de visualisation des objet de l'espace de travail.
    *
    * @param pCodeServiceViewSpace Le service de visualisation l'espace de travail connu de M.
    * @throws Exception 
    */
   public final void xSetCodeServiceViewSpace(IWSDonnee pCodeServiceViewSpace) throws Exception {
      fCodeServiceViewSpace = pCodeServiceViewSpace;
   }

   /**
    * Définit le service d'enregistrement du dav.
    *
    * @param pCodeServiceEnregDav Le service d'enregistrement du dav connu de M.
    * @throws Exception 
    */
   public final void xSetCodeServiceEnregDav(IWSDonnee pCodeServiceEnregDav) throws Exception {
      fCodeServiceEnregDav = pCodeServiceEnregDav;
   }
   
    public final void xSetCodeServiceTabHisto(IWSDonnee pCodeServiceTabHisto) throws Exception {
        fCodeServiceTabHisto = pCodeServiceTabHisto;
    }

   /**
    * Définit le module chargé de visualiser les meta-données de l'objet.
    *
    * @param pCodeModule le module connu de M.
    */
   public final void xSetCodeModule(IWSDonnee pCodeModule) throws Exception {
      fCodeModule = pCodeModule;
   }

   /**
    * Définit le module chargé de prévisualiser le contenu interne de l'objet.
    *
    * @param pCodeModule le module connu de M.
    */
   public final void xSetCodeModulePreview(IWSDonnee pCodeModule) throws Exception {
      fCodeModulePreview = pCodeModule;
   }

}
