/*
 * Serves admin requests on the workspaces of a file-system repository. xExecute gets the
 * repository from the owning service and picks a branch by action code to create, replace, remove,
 * update or inspect a workspace. It stores what it produces in fields: the workspace handler, the
 * list of downloaded updates, or the message of a caught error. The result page reads these back
 * through the getters. hGetParamsInitializer returns the same fParamEntree for any class, so
 * whatever fills that object supplies the content path, generation path and stream that the
 * actions read.
 */
package com.velvevo.m.bdp.service.adminwsp2;

import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.IHLogMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HSDialogAdminWsp2 extends HSDialog {

   public static final String   CDACTION_LIST                               = "List";
   public static final String   CDACTION_INFOWSP                            = "InfoWsp";
   public static final String   CDACTION_CREATE                             = "Create";
   public static final String   CDACTION_MODIFY                             = "Modify";
   public static final String   CDACTION_DROP                               = "Drop";
   public static final String   CDACTION_DELETE                             = "Delete";
   public static final String   CDACTION_CHECKUPDATES                       = "CheckUpdates";
   public static final String   CDACTION_DOWNLOAD_UPDATES                   = "DownloadUpdates";
   public static final String   CDACTION_INSTALL_UPDATES                    = "InstallUpdates";
   public static final String   CDACTION_INSTALL_RES                        = "InstallRes";
   public static final String   CDACTION_ACTIVATE_MODE_LOAD_ALL_ITEMS       = "ActivateModeLoadAllItems";
   public static final String   CDACTION_DEACTIVATE_MODE_LOAD_ALL_ITEMS     = "DectivateModeLoadAllItems";
   public static final String   CDACTION_STATUS_LOADED_ALL_ITEMS            = "StatusLoadedAllItems";
   public static final String   CDACTION_LIST_USERS                         = "ListUsers";
   public static final String   CDACTION_SAVE_LIST_USERS                    = "SaveListUsers";
   public static final String   CDACTION_GET_SPACE_PATH                     = "GetSpacePath";

   /**
    * Static and non-final, so a change here applies to every dialog of this class at once.
    */
   public static String         sPageResultat                               = "/serv/adminwsp.jsp";

   /**
    * Created once in the constructor and never replaced, so the values written into it are the
    * ones xExecute reads.
    */
   protected HParamEntreeAdminWsp2   fParamEntree                               = null;
   protected HRepositoryFs2      fRepository                                = null;
   /**
    * Set by every action that looks up or creates a workspace. It stays null for InstallRes, Drop,
    * Delete and the default branch, so hGetUpdater must not be called after those actions.
    */
   protected HRepositoryFs2.WspHandler fWspHanler                           = null;
   /**
    * Only DownloadUpdates assigns this; after any other action it stays null.
    */
   protected List               fListUpdates                               = null;
   /**
    * Non-null only when xExecute caught an exception; the page checks this instead of getting a
    * thrown error.
    */
   protected IHLogMessage       fMessageException                          = null;

   public HSDialogAdminWsp2(WServiceAdminWsp2 pService) {
      super(pService);
      fParamEntree = new HParamEntreeAdminWsp2();
   }

   public final Object hGetPageResultat() {
      return sPageResultat;
   }

   public final HRepositoryFs2 hGetRepository(){
      return fRepository;
   }

   /**
    * No branch of xExecute matches List, so this default is handled by super.xExecute.
    */
   protected final String wGetDefaultCdAction() {
      return CDACTION_LIST;
   }

   /**
    * Any exception from a branch, including a refused access check, is caught and stored, and the
    * dialog itself is still returned. Only a failure in the repository lookup, which sits before
    * the try, reaches the caller.
    */
   protected final IHDialog xExecute() throws Exception {
      IHDialog vResult = this;
      String vCdAction = hGetCdAction();
      // The service resolves the repository on first use and caches it, so repeated dialogs share
      // one instance.
      fRepository = ((WServiceAdminWsp2) fService).hGetRepository(this);
      try {
         if (CDACTION_CREATE.equals(vCdAction)) {
            // Create, Modify, Drop and Delete require the repository-wide right. The update,
            // install and user-list actions instead check the per-workspace "AdminUsers" right.
            if (!fRepository.hCheckRightAdminListWsp(hGetUser()))
               throw HLogMgr.hNewException("Accès refusé.");
            fWspHanler = fRepository.hCreateWsp(hGetParam(), fParamEntree.fContentPath, fParamEntree.fGenPath, fParamEntree.fStream, null);
         } else if (CDACTION_MODIFY.equals(vCdAction)) {
            if (!fRepository.hCheckRightAdminListWsp(hGetUser()))
               throw HLogMgr.hNewException("Accès refusé.");
            // Modify removes the workspace, then creates it again under the same name with the new
            // inputs. If creation throws, the catch below stores the error and the removal is not
            // undone.
            fRepository.hRemoveWsp(hGetParam(), false, false);
            fWspHanler = fRepository.hCreateWsp(hGetParam(), fParamEntree.fContentPath, fParamEntree.fGenPath, fParamEntree.fStream, null);
         } else if (CDACTION_INSTALL_RES.equals(vCdAction)) {
            String vPath = hGetParam();
            // With a path parameter the resources come from that file; without one they come from
            // the uploaded stream in fParamEntree.
            if (vPath != null) {
               fRepository.hInstallResFromJar(new File(vPath), true, true, true);
            } else {
               fRepository.hInstallResFromJar(fParamEntree.fStream, -1, true, true, true);
            }
         } else if (CDACTION_DROP.equals(vCdAction)) {
            if (!fRepository.hCheckRightAdminListWsp(hGetUser()))
               throw HLogMgr.hNewException("Accès refusé.");
            fRepository.hRemoveWsp(hGetParam(), false, false);
         } else if (CDACTION_DELETE.equals(vCdAction)) {
            if (!fRepository.hCheckRightAdminListWsp(hGetUser()))
               throw HLogMgr.hNewException("Accès refusé.");
            // Differs from Drop only in passing true for both flags.
            fRepository.hRemoveWsp(hGetParam(), true, true);
         } else if (CDACTION_CHECKUPDATES.equals(vCdAction)) {
            fWspHanler = fRepository.wGetWspHandler(hGetParam());
            fWspHanler.getUpdater().scanUpdates();
         } else if (CDACTION_DOWNLOAD_UPDATES.equals(vCdAction)) {
            fWspHanler = fRepository.wGetWspHandler(hGetParam());
            if (!fWspHanler.checkRight(hGetUser(), "AdminUsers"))
               throw HLogMgr.hNewException("Accès refusé.");
            // The new list is assigned to the field before downloadRes runs, so the page can read
            // it even if downloadRes throws.
            fWspHanler.getUpdater().downloadRes(fListUpdates = new ArrayList());
         } else if (CDACTION_INSTALL_UPDATES.equals(vCdAction)) {
            fWspHanler = fRepository.wGetWspHandler(hGetParam());
            if (!fWspHanler.checkRight(hGetUser(), "AdminUsers"))
               throw HLogMgr.hNewException("Accès refusé.");
            fWspHanler.getUpdater().switchNewWsp();
         } else if (CDACTION_ACTIVATE_MODE_LOAD_ALL_ITEMS.equals(vCdAction)) {
            fWspHanler = fRepository.wGetWspHandler(hGetParam());
            fWspHanler.getWsp().hSetModeLoadAllItems(true);
         } else if (CDACTION_DEACTIVATE_MODE_LOAD_ALL_ITEMS.equals(vCdAction)) {
            fWspHanler = fRepository.wGetWspHandler(hGetParam());
            fWspHanler.getWsp().hSetModeLoadAllItems(false);
         } else if (CDACTION_STATUS_LOADED_ALL_ITEMS.equals(vCdAction)) {
           // Only looks up the handler, so the page can read the workspace's current state.
           fWspHanler = fRepository.wGetWspHandler(hGetParam());
         } else if (CDACTION_LIST_USERS.equals(vCdAction)) {
            fWspHanler = fRepository.wGetWspHandler(hGetParam());
           if (!fWspHanler.checkRight(hGetUser(), "AdminUsers"))
               throw HLogMgr.hNewException("Accès refusé.");
         } else if (CDACTION_SAVE_LIST_USERS.equals(vCdAction)) {
            fWspHanler = fRepository.wGetWspHandler(hGetParam());
            if (!fWspHanler.checkRight(hGetUser(), "AdminUsers"))
               throw HLogMgr.hNewException("Accès refusé.");
            // The handler fetched above serves only the rights check; saving goes through the
            // repository by workspace name.
            fRepository.hSaveListUsersWsp(hGetParam(), fParamEntree.fStream);
         } else {
            // Every other code, including List, is handled by the parent.
            vResult = super.xExecute();
         }
      } catch (Exception e) {
         fMessageException = HLogMgr.hGetMessage(e);
      }
      return vResult;
   }

   public Object hGetParamsInitializer(Class pClass) {
      return fParamEntree;
   }

   public IHLogMessage hGetMessageException() {
      return fMessageException;
   }

   public HRepositoryFs2.WspHandler hGetWspHanler() {
      return fWspHanler;
   }

   public HRepositoryFs2.WspHandler.WspTypeUpdater hGetUpdater() {
      return fWspHanler.getUpdater();
   }

   public List hGetListDownloadUpdates() {
      return fListUpdates;
   }
}
