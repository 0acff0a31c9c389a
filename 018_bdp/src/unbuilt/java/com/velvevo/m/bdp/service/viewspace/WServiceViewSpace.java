package com.velvevo.m.bdp.service.viewspace;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.service.repos.WServiceRepos;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IWSDonnee;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;
import com.velvevo.s.fw.log.HLogMgr;

/**
 * Ce service affiche le résumé et les références d'un espace logique.<br/>
 */
public class WServiceViewSpace extends WService {

   protected IWSDonnee fCodeServiceRepos = IWSDonnee.NULL;

   /**
    * Transient: null again after deserialization, then resolved on the next hGetRepository call.
    */
   protected transient IHRepository fRepos = null;

   private static final long serialVersionUID = -918628364422195778L;

   public final IWSDialog hNewDialog() {
      return new HSDialogViewSpace(this);
   }

   /**
    * @return Le repository utilisé par ce service.
    * @throws Exception 
    */
   public final IHRepository hGetRepository(IHDialog pDialog) throws Exception {
      // Cached after the first success; pDialog only matters for that first resolution.
      if (fRepos == null) {
         String vCode = null;
         try {
            vCode = fCodeServiceRepos.hGetValue(pDialog, this, null);
            // A null service, or one that is not a WServiceRepos, throws here and is reported with
            // the wrong-type message.
            fRepos = ((WServiceRepos) hGetUnivers().hGetService(vCode)).hGetRepository();
         } catch (Exception e) {
            throw (Exception) HLogMgr.hAddMessage(e, "Le code de service '" + vCode + "' défini dans " + this
                  + " n'est pas du type '" + WServiceRepos.class.getName() + "'.");
         }
         // Only when the repository service returned null. fRepos stays null, so the lookup is
         // retried next time.
         if (fRepos == null) {
            throw HLogMgr.hNewException("Le service de code '" + vCode + "' défini dans " + this
                  + " n'existe pas dans cet univers.");
         }
      }
      return fRepos;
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
}
