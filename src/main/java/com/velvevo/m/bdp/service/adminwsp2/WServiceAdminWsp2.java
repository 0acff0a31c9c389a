/*
 * Defines the admin workspace service: it creates one dialog per request and resolves its
 * file-system repository through another service. The code of that other service is set by the
 * loader. On first use it is looked up in the universe and the resulting repository is cached.
 */
package com.velvevo.m.bdp.service.adminwsp2;

import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.m.bdp.service.repos.WServiceRepos;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;
import com.velvevo.s.fw.log.HLogMgr;

public class WServiceAdminWsp2 extends WService {

   /**
    * Stays IServiceData.NULL until the loader finds a codeServiceRepository element.
    */
   protected IServiceData          fCodeServiceRepos = IServiceData.NULL;
   /**
    * Transient, so it is not serialized; after deserialization it is null and hGetRepository
    * resolves it again.
    */
   protected transient HRepositoryFs2 fRepos            = null;

   private static final long serialVersionUID = -1;
   
   /**
    * Filled the first time the error message below needs it, then reused.
    */
   static Class sWServiceReposClass;

   public final IWSDialog hNewDialog() {
      return new HSDialogAdminWsp2(this);
   }

   public final void xSetCodeServiceRepository(IServiceData pCodeServiceRepos) throws Exception {
      fCodeServiceRepos = pCodeServiceRepos;
   }

   public final HRepositoryFs2 hGetRepository(IHDialog pDialog) throws Exception {
      if (fRepos == null) {
         String vCode = null;
         try {
            vCode = fCodeServiceRepos.getString(pDialog, this, null);
            // Throws ClassCastException when the named service is not a WServiceRepos. The catch
            // rethrows any failure here with the type message added.
            fRepos = (HRepositoryFs2) ((WServiceRepos) hGetUnivers().hGetService(vCode)).hGetRepository();
         } catch (Exception e) {
            throw (Exception) HLogMgr.hAddMessage(e, "Le code de service '" + vCode + "' défini dans " + this  + " n'est pas du type '"+ (sWServiceReposClass == null? sWServiceReposClass = classForName("com.velvevo.m.bdp.service.repos.WServiceRepos") : sWServiceReposClass).getName() + "'.");
         }
         // Reached when the lookup succeeded but produced no repository. fRepos stays null, so the
         // next call tries again.
         if (fRepos == null) {
            throw HLogMgr.hNewException("Le service de code '" + vCode + "' défini dans " + this + " n'existe pas dans cet univers.");
         }
      }
      return fRepos;
   }
   
   /**
    * Turns the checked ClassNotFoundException into NoClassDefFoundError, so callers need not
    * declare it.
    */
   static Class classForName(String pClassName){
	    try {
	    	return Class.forName(pClassName);
	    } catch (ClassNotFoundException e) {
	    	throw new NoClassDefFoundError(e.getMessage());
	    }
   }

}
