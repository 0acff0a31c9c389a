package eu.velvevo.wsp.service.adminwsp;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.security.ScSecurityError;
import com.velvevo.m.co.user.ThreadUser;
import eu.velvevo.commons.user.UserSystem;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.service.SvcWspBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SvcAdminWsp extends SvcWspBase {

  public enum EWspSenderStatus {
    ok,
    /**
     * ce wsp est en cours de (re)chargement.
     */
    loading,
    /**
     * ce wsp n'est pas charge et n'a pas encore fait de tentative de (re)chargement.
     */
    notLoaded,
    /**
     * le chargement ce cette version du wsp a plante.
     */
    failed,
    /**
     * le chargement ce cette version du wsp a plante car il n'y avait aucune donnee
     */
    failedNoData,
    /**
     * le wsp n'est pas trouve (ou n'a jamais ete charge)
     */
    noWsp
  }

  /**
   * The order of checks matters. A missing definition, then the no-data failure, win over any
   * handler state. Without a handler, pCanBeNotLoaded chooses notLoaded over noWsp. A handler
   * status other than ok or failed, null included, gives loading.
   */
  public static EWspSenderStatus buildWspSenderStatus(@Nullable IWspDefinition pWspDef, @Nullable IWspHandler pWspHandler, boolean pCanBeNotLoaded) {
    if(pWspDef == null) {
      // le wsp n'a pas ete trouve par la resolution
      return EWspSenderStatus.noWsp;
    } else try {
      // on verifie si on est en echec pour "absence de wsp"
      ISrcNode vSrcNode = pWspDef.getSrcRootContent();
      // Root content with a file-path aspect and content status -1 is reported as failed for lack
      // of data.
      if((vSrcNode.getAspect(SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE) != null) && (vSrcNode.getContentStatus() == -1)) {
        return EWspSenderStatus.failedNoData;
      }
    } catch (Exception e) { throw TunneledException.wrap(e); }
    if(!pCanBeNotLoaded && (pWspHandler == null)) {
      // le wsp n'a pas encore ete charge;
      return EWspSenderStatus.noWsp;
    }
    IWspHandler.EWspHandlerStatus vStatus = pWspHandler != null ? pWspHandler.getStatus() : null;
    if((vStatus == null) && pCanBeNotLoaded) {
      return EWspSenderStatus.notLoaded;
    }
    if(vStatus == IWspHandler.EWspHandlerStatus.failed) {
      return EWspSenderStatus.failed;
    } else if(vStatus == IWspHandler.EWspHandlerStatus.ok) {
      return EWspSenderStatus.ok;
    }
    return EWspSenderStatus.loading;
  }

  /**
   * A null definition means there is nothing to check. Outside enhanced security no check is made.
   * Under it, a super admin passes; otherwise the permission is checked against the roles on the
   * root content.
   */
  public static void checkPermOnWspDef(@Nullable IWspDefinition pWspDef, @NotNull IUniverse pUniverse, @NotNull IPermission pPerm) throws ScSecurityError {
    if(pWspDef == null) {
      return;
    }
    if(ScSecurity.isEnhancedSecurity()) {
      if(ThreadUser.getUser().isSuperAdmin()) {
        return;
      }
      try { pUniverse.getExtPoints().checkPermission(pPerm, SrcFeatureRoles.getRoles(pWspDef.getSrcRootContent()));
      } catch (ScSecurityError e) { throw e; } catch (Exception e) { throw TunneledException.wrap(e); }
    } 
  }

  protected UserSystem fMigrationUser = new UserSystem("migration");;

  protected String fResCacheControl = "";

  @Override
  public ISvcDialog newDialog() {
    return new SvcAdminWspDialog(this);
  }

  public UserSystem getMigrationUser() {
    return fMigrationUser;
  }

  /**
   * A null or empty account clears the user, so getMigrationUser may return null.
   */
  public void setMigrationSystemUser(String pAccount) {
    if((pAccount != null) && (pAccount.length() != 0)) {
      fMigrationUser = new UserSystem(pAccount);
    } else {
      fMigrationUser = null;
    }
  }

  public String getResCacheControl() {
    return fResCacheControl;
  }

  public void setResCacheControl(String pResCacheControl) {
    fResCacheControl = pResCacheControl;
  }

}
