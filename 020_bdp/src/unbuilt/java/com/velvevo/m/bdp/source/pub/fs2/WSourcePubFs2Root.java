/*
 * Exposes the public workspaces of a repository as the children of a read-only root source. The
 * repository comes from a service of the universe, found through fCdServiceRepos and the universe
 * code of fStockSpace. It is resolved on first use and cached, and every child lookup and listing
 * goes through it, so the stock space must be an HEspaceUnivers and the service code must be set
 * before that first use. A lookup by name can check the thread user's Read right, and it returns a
 * filesystem child or a front-end child depending on the workspace's generation folder. Content,
 * write, creation and removal operations return null, false, 0 or -1.
 */
package com.velvevo.m.bdp.source.pub.fs2;

import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import eu.velvevo.wsp.repos.IRepositoryHandler;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.univespace.HEspaceUnivers;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.m.co.user.ThreadUser;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.source.WNotAllowedException;
import com.velvevo.s.co.sourcerel.IWSourceRel;
import com.velvevo.s.co.sourcerel.WSourceRel;
import com.velvevo.s.co.sourcerel.WSourceRelFrontEndWithRights;
import com.velvevo.s.co.sourcerel.fs.HSourceRelFsWithRights;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WSourcePubFs2Root extends WSourceRel implements Cloneable {

   // Code du service de repository qui fournit la liste des wsp
   protected String fCdServiceRepos = null;
   /**
    * Cached repository, filled once by wGetRepository and never reset afterwards.
    */
   protected HRepositoryFs2 fRepository = null;
   protected String fNameFolder = null;
   /**
    * When true, wGetChild refuses a workspace that the current thread user cannot Read; the loader
    * sets it from configuration.
    */
   protected boolean fCheckUserWspRights = false;

   /**
    * A null or empty name is normalised to "", so wGetName never returns null.
    */
   public WSourcePubFs2Root(String pNameFolder) {
      if (pNameFolder == null || pNameFolder.length() == 0) {
         fNameFolder = "";
      } else {
         fNameFolder = pNameFolder;
      }
   }

   public WSourcePubFs2Root(String pNameFolder, IHAliasResolver pAlias) {
      super(pAlias);
      if (pNameFolder == null || pNameFolder.length() == 0) {
         fNameFolder = "";
      } else {
         fNameFolder = pNameFolder;
      }
   }
   
   /**
    * Synchronized so that concurrent first calls resolve and store the repository only once. It
    * throws if the service code is undeclared in the universe or is not an IRepositoryHandler, and
    * the cast assumes that handler's repository is an HRepositoryFs2.
    */
   protected synchronized final HRepositoryFs2 wGetRepository() throws Exception {
      if (fRepository == null) {
         // Requires fStockSpace to be an HEspaceUnivers, because its universe code selects where
         // the service is looked up.
         IWUnivers    vUnivers = HUniversMgr.hGetUnivers(((HEspaceUnivers)fStockSpace).hGetCodeUnivers());
         IWService vService = vUnivers.hGetService(fCdServiceRepos);
         if (vService == null) throw HLogMgr.hNewException("Le code du service de repository '"+fCdServiceRepos+"' défini dans l'espace source n'est pas déclaré.");
         if (!(vService instanceof IRepositoryHandler)) throw HLogMgr.hNewException("Le code du service de repository '"+fCdServiceRepos+"' défini dans l'espace source n'est pas du type '"+IRepositoryHandler.class.getName()+"'.");
         fRepository = (HRepositoryFs2)((IRepositoryHandler)vService).hGetRepository();
      }
      return fRepository;
   }

   /**
    * Returns IWSourceRel.NULL when the repository has no workspace named pName.
    */
   protected final IWSourceRel wGetChild(String pName) throws Exception {
      HRepositoryFs2.WspHandler vWsp = wGetRepository().wGetWspHandler(pName);
      if (vWsp!=null) {
         if (fCheckUserWspRights) {
            // With no user bound to the thread, the rights check is skipped and the child is
            // returned.
            IWUser vUser = ThreadUser.getUser();
            if (vUser!=null) {
               if (!vWsp.checkRight(vUser, "Read")) throw new WNotAllowedException();
            }
         }
         IHSource vSrc = vWsp.getFolderGeneration(); // filesystem ou FrontEnd
         String vFilePath = vSrc.hGetUrlFileFormat();
         // A non-null file URL means the generation folder is on the filesystem, so it is wrapped
         // by path; otherwise the source itself is wrapped for front-end access.
         if (vFilePath!=null) {
            return new HSourceRelFsWithRights(vFilePath, vWsp.fCode, fAliasResolver, 131).wInit(fStockSpace, this);
         } else {
            return new WSourceRelFrontEndWithRights(vSrc, vWsp.fCode, fAliasResolver, 131).wInit(fStockSpace, this);
         }
      }
      return IWSourceRel.NULL;
   }

   protected final int wGetStatus() throws Exception {
      return 2;
   }

   protected final String wGetName() {
      return fNameFolder;
   }

   /**
    * Appends one child per public workspace and returns how many were added. Unlike wGetChild, it
    * does no rights check and always builds a filesystem child from fPathGeneration.
    */
   public final int hListSourceChilds(List pListToAppend) throws Exception {
      HRepositoryFs2.WspHandler[] vList = wGetRepository().wListPublicWsp();
      int vNb=0;
      for (int i=0; i<vList.length; i++) {
         HRepositoryFs2.WspHandler vWsp = vList[i];
         IWSourceRel vSourceChild = new HSourceRelFsWithRights(vWsp.fPathGeneration, vWsp.fCode, fAliasResolver, 131).wInit(fStockSpace, this);
         pListToAppend.add(vSourceChild);
         vNb++;
      }
      return vNb;
   }

   public final InputStream hGetInputStream() throws Exception {
     return null;
   }

   /**
    * When pStatusChilds is 1 the result is empty; otherwise it holds the codes of public
    * workspaces that pass the filter, and a null filter accepts all of them.
    */
   public final List hGetNameChilds(int pStatusChilds, IHSourceFilterName pFilter) throws Exception {
      if (pStatusChilds == 1) return Collections.EMPTY_LIST;
      List vList = new ArrayList();
      HRepositoryFs2.WspHandler[] vWspList = wGetRepository().wListPublicWsp();
      for (int i = 0; i < vWspList.length; i++) {
         String vCodeWsp = vWspList[i].fCode ;
         if (pFilter == null || pFilter.hIsAccepted(this, vCodeWsp)) {
            vList.add(vCodeWsp);
         }
      }
      return vList;
  }

   public final long hGetLastModifWithChilds() throws Exception {
      return -1;
   }

   public final int hGetSize() throws Exception {
     return 0;
   }

   public final int hGetStatus() throws Exception {
     return 2;
   }

   public final IHStream hTransform(HTransformParams pTransform) throws Exception {
      return null;
   }

   /**
    * On serialization the instance is replaced by the stock space's replacement for its URI and
    * timestamp; without a stock space, null is written instead.
    */
   protected final Object writeReplace() throws ObjectStreamException {
      if (fStockSpace != null) return fStockSpace.wWriteReplace(fUri, fTimeStamp);
      else return null;
   }

   public OutputStream hGetOutputStream() throws Exception {
      return null;
   }

   public OutputStream hGetOutputStreamAppend() throws Exception {
      return null;
   }

   public String hGetUrlFileFormat() throws Exception {
      return null;
   }

   public String hGetUrlHttpFormat() throws Exception {
      return null;
   }

   public boolean hNewFile() throws Exception {
      return false;
   }

   public boolean hNewFolder() throws Exception {
      return false;
   }

   public boolean hRemove() throws Exception {
      return false;
   }

}
