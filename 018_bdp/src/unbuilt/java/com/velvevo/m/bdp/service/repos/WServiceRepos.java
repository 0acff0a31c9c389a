/*
 * Service that only exposes a repository set by its loader: it offers no dialog, since hNewDialog
 * returns null, and on removal it unloads the repository after the parent's removal steps.
 */
package com.velvevo.m.bdp.service.repos;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;

public class WServiceRepos extends WService {

   protected transient IHRepository fRepos = null;

   private static final long serialVersionUID = -918628364422195778L;

   public IWSDialog hNewDialog() {
      return null;
   }
   
   public final IHRepository hGetRepository(){
      return fRepos;
   }
   
   public void wRemoveService() throws Exception {
      super.wRemoveService();
      fRepos.wUnload();
   }
}
